/*
 * Shows a matching result per row: the task text, the "selected text" value and the
 * "correctPosition" value. The row turns green when the values under the first two keys of from
 * are equal, and red otherwise.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterMatchingDetailedResult extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private String[] from;
    private int[] to;
    int resource;

    public AdapterMatchingDetailedResult(Context context, LinkedList<TreeMap<String, String>> list,
                                         int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        this.context = context;
        this.list = list;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, parent, false);

        TextView tvTask = convertView.findViewById(R.id.tvTask);
        TextView tvSelected = convertView.findViewById(R.id.tvSelected);
        TextView tvCorrect = convertView.findViewById(R.id.tvCorrect);
        LinearLayout llSelectedTask = convertView.findViewById(R.id.llSelectedTask);

        tvTask.setText(list.get(position).get("task_text"));
        tvSelected.setText(list.get(position).get("selected text"));
        tvCorrect.setText((list.get(position).get("correctPosition")));

        // The comparison is on the strings under from[0] and from[1], so from needs at least two
        // keys. For example, values "2" and "2" give green, while "2" and "3" give red.
        if(list.get(position).get(from[0]).equals(list.get(position).get(from[1]))) {
            llSelectedTask.setBackground(context.getDrawable(R.drawable.button_green));
        } else {
            llSelectedTask.setBackground(context.getDrawable(R.drawable.button_red));
        }

        return convertView;
    }
}

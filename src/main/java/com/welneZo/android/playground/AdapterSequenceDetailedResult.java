/*
 * Shows one row per sequence task, with the task text and its correct position. The row is green
 * when the values under the first two from keys are equal and red otherwise. Each call inflates a
 * new row view.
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

public class AdapterSequenceDetailedResult extends SimpleAdapter {

    /**
     * Only from[0] and from[1] are read. They name the two keys compared in getView, so from needs
     * at least two entries.
     */
    private String[] from;
    private int[] to;

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    int resource;

    public AdapterSequenceDetailedResult(Context context,
                                         LinkedList<TreeMap<String, String>> list, int resource,
                                         String[] from, int[] to) {
        super(context, list, resource, from, to);

        this.context = context;
        this.list = list;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(resource, parent, false);

        TextView tvTask = item.findViewById(R.id.tvTask);
        TextView tvCorrect = item.findViewById(R.id.tvCorrect);
        LinearLayout llSequenceResultItem = item.findViewById(R.id.llSequenceResultItem);

        tvTask.setText(list.get(position).get("task_text"));
        tvCorrect.setText(list.get(position).get("correctPosition"));

        // For example, if the row holds "3" under both from keys, it is green, and "3" against "1"
        // gives red. A null value under from[0] throws when equals is called on it.
        if(list.get(position).get(from[0]).equals(list.get(position).get(from[1]))){
            llSequenceResultItem.setBackgroundResource(R.drawable.button_green);
        }else {
            llSequenceResultItem.setBackgroundResource(R.drawable.button_red);
        }

        return item;
    }
}

/*
 * Shows one row per answered sorting task, with the task text coloured green or red by whether the
 * selected answer matches the correct one. For answer "2", the weights of the two tab views are
 * set so that all the spare width goes to the start tab. Each call inflates a new row view.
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

public class AdapterSortingTasksResults extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    int resource;
    int [] to;

    public AdapterSortingTasksResults(Context context, LinkedList<TreeMap<String, String>> list,
                                      int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);

        this.context = context;
        this.list = list;
        this.resource = resource;
        this.to = to;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(resource, parent, false);

        // The task text view uses the first id in to, while the two tabs use fixed ids.
        TextView tvTask = item.findViewById(to[0]);
        TextView tvStartTab = item.findViewById(R.id.tvStartTab);
        TextView tvEndTab = item.findViewById(R.id.tvEndTab);

        final float weight = 1.0f;
        final float weight2 = 0.0f;

        tvTask.setText(list.get(position).get("task_text"));

        // Only the answer "2" changes the weights, giving the start tab a weight of 1 and the end
        // tab 0. For other answers the inflated weights stay.
        if(list.get(position).get("selected_answer").equals("2")) {
            ((LinearLayout.LayoutParams) tvStartTab.getLayoutParams()).weight = weight;
            ((LinearLayout.LayoutParams) tvEndTab.getLayoutParams()).weight = weight2;
        }

        // Compares the answers as strings, so "2" against "2" is green and anything else is red. A
        // null selected_answer throws.
        if(list.get(position).get("selected_answer").equals(list.get(position).get("correct_answer"))) {
            tvTask.setBackground(context.getDrawable(R.drawable.button_green));
        }else {
            tvTask.setBackground(context.getDrawable(R.drawable.button_red));
        }

        return item;
    }
}

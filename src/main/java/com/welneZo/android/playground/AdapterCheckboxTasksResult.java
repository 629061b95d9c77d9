/*
 * Renders checkbox tasks read-only to show an outcome, with each row's text placed on a CheckBox.
 * Rows whose id is in correct get a green background, and rows whose id is in selected are shown
 * ticked. A row can be both, either or neither.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class AdapterCheckboxTasksResult extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private int resource;
    private List<String> correct;
    private List<String> selected;

    AdapterCheckboxTasksResult(Context context, LinkedList<TreeMap<String, String>> list,
                               int resource, String[] from, int[] to, List<String> selected,
                               List<String> correct) {
        super(context, list, resource, from, to);
        this.context = context;
        this.list = list;
        this.resource = resource;
        this.selected = selected;
        this.correct = correct;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, parent, false);
        TextView tvId = convertView.findViewById(R.id.tvId);
        CheckBox cbTask = convertView.findViewById(R.id.cbTask);
        LinearLayout llCheckboxResultsItem = convertView.findViewById(R.id.llCheckboxResultsItem);

        final String id = list.get(position).get("id");

        tvId.setText(id);
        cbTask.setText(list.get(position).get("task_text"));
        // Taps leave the check state alone, so the box reflects only the selected list.
        cbTask.setClickable(false);

        // Both lists are matched by id string, not by position. A row not in correct keeps the
        // layout's own background.
        if(correct.contains(id)) {
            llCheckboxResultsItem.setBackgroundResource(R.drawable.button_green);
        }

        if(selected.contains(id)) {
            cbTask.setChecked(true);
        }

        return convertView;
    }
}

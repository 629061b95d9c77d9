/*
 * Lets a player tick checkbox tasks, keeping the ids of ticked rows in answers. Each row's check
 * state is rebuilt from answers whenever the row is drawn. Tapping the row flips the box and adds
 * or removes that row's id.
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterPlayCheckbox extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private int resource;
    /**
     * Holds task ids, not per-row flags, so it does not depend on row order and starts empty.
     */
    ArrayList<String> answers = new ArrayList<>();

    AdapterPlayCheckbox(Context context, LinkedList<TreeMap<String, String>> list,
                        int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        this.context = context;
        this.list = list;
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, parent, false);
        TextView tvTask = convertView.findViewById(R.id.tvTask);
        final CheckBox cbTask = convertView.findViewById(R.id.cbTask);
        LinearLayout llCheckbox = convertView.findViewById(R.id.llCheckbox);

        cbTask.setChecked(answers.contains(list.get(position).get("id")));
        tvTask.setText(list.get(position).get("task_text"));

        llCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn){Data.mpButton.start();}

                // The box is flipped first so its new state decides whether the id is added or
                // removed. ArrayList.remove(Object) drops one matching entry.
                cbTask.setChecked(!cbTask.isChecked());

                if(cbTask.isChecked()) {
                    answers.add(list.get(position).get("id"));
                } else {
                    answers.remove(list.get(position).get("id"));
                }
            }
        });

        return convertView;
    }


}

/*
 * Shows the checkbox tasks of a FragmentCreateCheckbox, one row per map in the list. A parallel
 * "1"/"0" flag per row in answers marks which tasks are ticked. The constructor seeds the flags
 * from the fragment's correctAnswers, recordAdded appends a slot for a new row, and each row's
 * checkbox writes its flag back by position. Row taps hand the row's id, text and position to the
 * fragment's editTask, and the delete button hands its position to delete.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterCheckboxTasks extends SimpleAdapter {

    private Context context;
    private FragmentCreateCheckbox checkbox;
    private LinkedList<TreeMap<String, String>> list;
    private int resource;
    /**
     * Indexed by row position, so it must hold at least as many entries as the list has rows, or
     * getView fails on get(position).
     */
    ArrayList<String> answers = new ArrayList<>();

    AdapterCheckboxTasks(FragmentCreateCheckbox checkbox, Context context, LinkedList<TreeMap<String, String>> list,
                         int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        this.context = context;
        this.list = list;
        this.checkbox = checkbox;
        this.resource = resource;

        // Flags are built from Data.checkboxTasksList, not from the list passed in, so the two
        // must hold the same tasks in the same order. A task whose id is in correctAnswers starts
        // as "1".
        for(int i = 0; i< Data.checkboxTasksList.size(); i++) {
            if(checkbox.correctAnswers.contains(Data.checkboxTasksList.get(i).get("id"))) {
                answers.add("1");
            } else {
                answers.add("0");
            }
        }
    }

    /**
     * Call after a row is appended to the list, so the new last position has a flag, unticked.
     */
    public void recordAdded() {
        answers.add("0");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh view is inflated on every call and convertView is never reused, so listeners are
        // always attached to a new CheckBox.
        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, parent, false);
        TextView tvId = convertView.findViewById(R.id.tvId);
        TextView tvTask = convertView.findViewById(R.id.tvTask);
        final CheckBox cbTask = convertView.findViewById(R.id.cbTask);
        ImageButton textPop = convertView.findViewById(R.id.textPop);
        LinearLayout llCheckbox = convertView.findViewById(R.id.llCheckbox);
        final String recordId = list.get(position).get("id");

        tvId.setText(recordId);
        tvTask.setText(list.get(position).get("task_text"));
        // The stored state is set before the change listener is attached, so restoring it does not
        // write back into answers.
        cbTask.setChecked(answers.get(position).equals("1"));

        llCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn){Data.mpButton.start();}
                checkbox.editTask(recordId, list.get(position).get("task_text"), position);
            }
        });

        textPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn){Data.mpButton.start();}
                checkbox.delete(position);
            }
        });

        cbTask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(Data.isAudioOn){Data.mpButton.start();}

                if(isChecked) {
                    answers.set(position, "1");
                } else {
                    answers.set(position, "0");
                }
            }
        });

        return convertView;
    }
}

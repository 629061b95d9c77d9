/*
 * Shows sorting tasks one per row, each with a two-way answer chosen by radio buttons. Changes to
 * the answer, edits of a task and deletions are all passed to FragmentCreateSorting along with the
 * row position. The fragment owns the change, and this adapter only reads the shared list when
 * binding.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterSortingTasks extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private FragmentCreateSorting sorting;
    private int resource;

    AdapterSortingTasks(FragmentCreateSorting sorting, Context context, LinkedList<TreeMap<String, String>> list, int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);

        this.context = context;
        this.list = list;
        this.sorting = sorting;
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(resource, parent, false);

        TextView tvId = item.findViewById(R.id.tvSortTaskId);
        TextView tvName = item.findViewById(R.id.tvSortTaskName);
        TextView tvAnswer = item.findViewById(R.id.tvSortTaskAnswer);
        LinearLayout llTask = item.findViewById(R.id.llTask);
        ImageButton ibPopUp = item.findViewById(R.id.textPop);

        RadioButton rb1 = item.findViewById(R.id.rbSort1);
        RadioButton rb2 = item.findViewById(R.id.rbSort2);

        // Only rb2 is set, and only when the answer is "2". Any other value leaves both buttons as
        // the layout defines them, and a null "correct" throws.
        if(list.get(position).get("correct").equals("2")) {
            rb2.setChecked(true);
        }

        // The listener is attached after the initial setChecked, so showing the stored answer does
        // not call changeAnswer. Checking rb1 reports "1", and unchecking it reports "2".
        rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Data.isAudioOn){Data.mpButton.start();}
                sorting.changeAnswer(position, (isChecked?"1":"2"));
            }
        });

        tvId.setText(list.get(position).get("id"));
        tvName.setText(list.get(position).get("task_text"));
        tvAnswer.setText(list.get(position).get("correct"));

        // Passes the row's current id, text and answer together with its position, so the fragment
        // can edit that entry in place.
        llTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sorting.editTask(list.get(position).get("id"), list.get(position).get("task_text"),
                        list.get(position).get("correct"), position);

            }
        });

        ibPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is requested by position only, and the list itself is left to the
                // fragment.
                sorting.delete(position);
            }
        });

        return item;
    }
}

/*
 * Lists matching tasks for a FragmentCreateMatching, showing each row's id, task text and answer.
 * The delete button passes the row position to the fragment's delete. Tapping the row passes the
 * id, text, answer and position to editTask.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterMatching extends SimpleAdapter {

    private Context context;
    private FragmentCreateMatching matching;
    private LinkedList<TreeMap<String, String>> list;
    private String[] from;
    private int[] to;
    private int resource;

    AdapterMatching(FragmentCreateMatching matching, Context context, LinkedList<TreeMap<String, String>> list,
                    int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        this.context = context;
        this.list = list;
        this.matching = matching;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row and ignores convertView, so the listeners below always
        // bind to new views.
        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, parent, false);
        TextView tvTaskId = convertView.findViewById(R.id.tvTaskId);
        TextView tvTask = convertView.findViewById(R.id.tvTask);
        TextView tvAnswer = convertView.findViewById(R.id.tvAnswer);
        LinearLayout llTasks = convertView.findViewById(R.id.llTasks);
        ImageButton ivDelete = convertView.findViewById(R.id.ivDelete);

        tvTaskId.setText(list.get(position).get("id"));
        tvTask.setText(list.get(position).get("task_text"));
        tvAnswer.setText(list.get(position).get("answer"));

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn){Data.mpButton.start();}
                // The position is the one captured when this row was bound, so it stays current
                // only until the list changes and the row is redrawn.
                matching.delete(position);
            }
        });

        llTasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn){Data.mpButton.start();}
                // All three values are read from the list at tap time, not from the TextViews.
                matching.editTask(list.get(position).get("id"), list.get(position).get("task_text"),
                        list.get(position).get("answer"), position);
            }
        });

        return convertView;
    }
}

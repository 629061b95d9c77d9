/*
 * Fills each row of a list with the "id" and "task_text" values of the map at that position. The
 * empty from and to arrays given to SimpleAdapter leave all binding to getView, which inflates
 * item_play_matching itself.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterPlayMatching extends SimpleAdapter {
    private Context context;
    private LinkedList<TreeMap<String, String>> list;

    AdapterPlayMatching(Context context, LinkedList<TreeMap<String, String>> l) {
        super(context, l, R.layout.item_play_matching, new String[]{}, new int[]{});
        this.context = context;
        list = l;
    }

    // создаем View для каждого элемента списка
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is never reused, so each row gets
        // its own fresh TextViews.
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_play_matching, parent, false);

        TextView id =  (TextView) view.findViewById(R.id.tvId);
        TextView task = (TextView) view.findViewById(R.id.tvTask);

        id.setText(list.get(position).get("id"));
        task.setText(list.get(position).get("task_text"));

        return view;
    }
}

/*
 * Fills one row per purchased-test record, taking the text of three views from the record's
 * "name", "buyCount" and "buySum" values. The from and to arrays go only to the SimpleAdapter
 * constructor, and getView binds the views itself, inflating a new row view on every call.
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

public class AdapterPurchasedTests extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private int resource;

    AdapterPurchasedTests(Context context, LinkedList<TreeMap<String, String>> list, int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);

        this.context = context;
        this.list = list;
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(resource, parent, false);

        TextView tvTestName = item.findViewById(R.id.tvTestName);
        TextView tvBuyCount = item.findViewById(R.id.tvBuyCount);
        TextView tvBuySum = item.findViewById(R.id.tvBuySum);

        // Each value is looked up by key in the row's map. A missing key gives null, which setText
        // shows as empty text.
        tvTestName.setText(list.get(position).get("name"));
        tvBuyCount.setText(list.get(position).get("buyCount"));
        tvBuySum.setText(list.get(position).get("buySum"));

        return item;
    }
}

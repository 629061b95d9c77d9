/*
 * Lists friends to share a lesson with, showing each friend's id, name and photo. The photo is
 * taken from Data.friendsImages at the same position as the row.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterShareLesson extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private int resource;

    AdapterShareLesson(Context context, LinkedList<TreeMap<String, String>> list, int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);

        this.context = context;
        this.list = list;
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(resource, parent, false);

        TextView tvUserId = item.findViewById(R.id.tvUserId);
        TextView tvUserName = item.findViewById(R.id.tvUserName);
        ImageView ivPhoto = item.findViewById(R.id.ivPhoto);
        LinearLayout llShareTest = item.findViewById(R.id.llShareTest);

        tvUserId.setText(list.get(position).get("friendId"));
        tvUserName.setText(list.get(position).get("name"));
        try {
            // The row's position also indexes Data.friendsImages, so both lists must be in the
            // same order. When available() reports 0, no bitmap is set and the layout's own image
            // stays. After decoding, reset() is called so a later getView can read the same stream
            // again. An IOException is only printed.
            if(Data.friendsImages.get(position).available() > 0) {
                ivPhoto.setImageBitmap(BitmapFactory.decodeStream(Data.friendsImages.get(position)));
                Data.friendsImages.get(position).reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return item;
    }
}

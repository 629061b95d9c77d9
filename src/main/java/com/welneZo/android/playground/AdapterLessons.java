/*
 * Lists lessons with an optional image, id and name, and routes user actions to FragmentLessons.
 * Tapping a row records its id in Data.lessonId and opens its tasks. The menu area shows a popup
 * whose items copy, delete, test, describe or share the lesson through the fragment. Images are
 * decoded on each updateImages call from Data.testImages and looked up by row position.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterLessons extends SimpleAdapter {

    private Context context;
    private FragmentLessons lessons;
    private LinkedList<TreeMap<String, String>> list;
    private int resource;
    /**
     * One entry per stream in Data.testImages, in the same order as the rows. A null entry means
     * that stream could not be decoded.
     */
    LinkedList<Bitmap> images = new LinkedList<>();

    AdapterLessons(FragmentLessons lessons, Context context, LinkedList<TreeMap<String, String>> list,
                   int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        this.context = context;
        this.list = list;
        this.lessons = lessons;
        this.resource = resource;
        updateImages();
    }

    /**
     * Streams are decoded from their current position without being reset, so a stream already
     * read to its end yields null.
     */
    public void updateImages() {
        images = new LinkedList<>();

        for (InputStream image : Data.testImages) {
            Bitmap bmp = BitmapFactory.decodeStream(image);
            images.add(bmp);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, parent, false);
        TextView tvLessonId = convertView.findViewById(R.id.tvLessonId);
        TextView tvLessonTitle = convertView.findViewById(R.id.tvLessonTitle);
        LinearLayout llLesson = convertView.findViewById(R.id.llLesson);
        LinearLayout llMenu = convertView.findViewById(R.id.llMenu);
        ImageView imageView = convertView.findViewById(R.id.imageTest);

        // With a null bitmap, the ImageView keeps whatever the layout gives it.
        if(images.get(position) != null) {
            imageView.setImageBitmap(images.get(position));
        }

        tvLessonId.setText(list.get(position).get("id"));
        tvLessonTitle.setText(list.get(position).get("name"));

        llLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn){Data.mpButton.start();}
                // Data.lessonId is written first, so it already holds this row's id when
                // openTestTasks runs.
                Data.lessonId = list.get(position).get("id");
                lessons.openTestTasks(list.get(position).get("id"));
            }
        });

        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if(Data.isAudioOn){Data.mpButton.start();}

                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                popupMenu.inflate(R.menu.lessons_popup_menu);
                // Icons are inserted before show() so the menu appears with them.
                FileUtils.insertMenuItemIcons(v.getContext(), popupMenu);
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if(Data.isAudioOn){Data.mpButton.start();}

                        // Id and name are read from the list when an item is picked, using the
                        // position captured when the row was bound.
                        String id = list.get(position).get("id");
                        String testName = list.get(position).get("name");

                        switch (item.getItemId()) {
                            case R.id.popLessonCopy:
                                lessons.copyTest(id);
                                return true;
                            case R.id.popLessonDelete:
                                lessons.delete(id);
                                return true;
                            case R.id.popLessonTest:
                                lessons.testLesson(id);
                                return true;
                            case R.id.popLessonInfo:
                                lessons.info(id);
                                return true;
                            case R.id.popLessonShare:
                                lessons.share(id, testName);
                                return true;
                            // Unknown items are still reported as handled by returning true.
                            default:
                                return true;
                        }
                    }
                });
            }
        });

        return convertView;
    }
}

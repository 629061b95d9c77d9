/*
 * Lists per-task lesson results, each with an image, the mapped text columns and a green or red
 * background from the row's "correct" value. The constructor decodes Data.lessonResultsImages into
 * the static images list, which holds one Bitmap or null per stream and is indexed by row
 * position. Tapping a row opens ActivityShowTestResult with the row position as the "taskPosition"
 * extra.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterLessonDetailedResult extends SimpleAdapter {

    private ActivityLessonDetailedResults activity;
    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private String[] from;
    private int[] to;
    int resource;
    /**
     * Static, so every instance shares it, and the whole list is replaced each time updateImages
     * runs.
     */
    static LinkedList<Bitmap> images = new LinkedList<>();

    public AdapterLessonDetailedResult(ActivityLessonDetailedResults activity, Context context, LinkedList<TreeMap<String, String>> list,
                                       int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        this.activity = activity;
        this.context = context;
        this.list = list;
        this.resource = resource;
        this.from = from;
        this.to = to;
        updateImages();
    }

    /**
     * Rebuilds the bitmaps from the shared streams. images must end up with an entry for each list
     * row, or getView fails on get(position).
     */
    public void updateImages() {
        images = new LinkedList<>();

        for (InputStream image : Data.lessonResultsImages) {
            try {
                // Rewinds each stream to its mark so it can be decoded again on a later call. If
                // reset throws, the trace is printed and decoding starts from wherever the stream
                // stands.
                image.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // decodeStream returns null when the bytes cannot be decoded, and getView then shows
            // the no_image_2 placeholder.
            Bitmap bmp = BitmapFactory.decodeStream(image);
            images.add(bmp);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, parent, false);

        LinearLayout llLessonTask = convertView.findViewById(R.id.llLessonTask);
        ImageView imageView = convertView.findViewById(R.id.imageTest);

        if(images.get(position) != null) {
            imageView.setImageBitmap(images.get(position));
        } else {
            imageView.setImageDrawable(activity.getDrawable(R.drawable.no_image_2));
        }

        // from[i] and to[i] pair a map key with a TextView id, so both arrays need the same length
        // and each id must exist in the layout.
        for (int i = 0; i < from.length; i++) {
            TextView txt = convertView.findViewById(to[i]);
            txt.setText(list.get(position).get(from[i]));
        }

        int buttonColor;

        // Only "1" gives green; any other value gives red.
        if(list.get(position).get("correct").equals("1")) {
            buttonColor = context.getResources().getColor(R.color.green);
        } else {
            buttonColor = context.getResources().getColor(R.color.red);
        }

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.button_background_primary);
        drawable.setColorFilter(new PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_IN));
        llLessonTask.setBackgroundDrawable(drawable);

        llLessonTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn){Data.mpButton.start();}
                Intent intent = new Intent(activity, ActivityShowTestResult.class);
                intent.putExtra("taskPosition", position);
                activity.startActivity(intent);
            }
        });

        return convertView;
    }

}

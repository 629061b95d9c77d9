/*
 * Shows the user's completed tests in a list, one row per map with name, teacher, times and a
 * correct/total count, plus a decoded image or a placeholder avatar. The constructor decodes every
 * stream in Data.myCompletedTestImages once into images, and getView looks up both the row map and
 * the bitmap by the same position. The list passed in must therefore have the same length and
 * order as those streams. Tapping a row's result area passes that row's id and the current user id
 * to the owning fragment's startLoadInfo.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TreeMap;

public class MyCompletedTestsAdapter extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private FragmentMyCompletedTests myCompleted;
    private int resource;
    /**
     * Bitmaps index-aligned with list; entries are null where decoding failed.
     */
    LinkedList<Bitmap> images = new LinkedList<Bitmap>();

    MyCompletedTestsAdapter(FragmentMyCompletedTests myCompleted, Context context, LinkedList<TreeMap<String, String>> list,
                            int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        this.context = context;
        this.list = list;
        this.myCompleted = myCompleted;
        this.resource = resource;
        updateImages();
        System.out.println(this.list.toString());
    }

    /**
     * Clears first, so a repeated call rebuilds the list instead of appending a second copy.
     */
    public void updateImages() {
        images.clear();
        Bitmap bitmap;
        for (InputStream inputStream: Data.myCompletedTestImages) {
            // undecodable images stay as null so positions keep matching the list
            bitmap = BitmapFactory.decodeStream(inputStream);
            images.add(bitmap);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(resource, parent, false);

        TextView tvResLessonId = itemView.findViewById(R.id.tvResLessonId);
        final TextView tvResLesson = itemView.findViewById(R.id.tvResLesson);
        TextView tvResUser = itemView.findViewById(R.id.tvResUser);
        TextView tvResStart = itemView.findViewById(R.id.tvResStart);
        final TextView tvCorrectCount = itemView.findViewById(R.id.tvCorrectCount);
        TextView tvResEnd = itemView.findViewById(R.id.tvResEnd);
        final TextView tvResStudentId = itemView.findViewById(R.id.tvResStudentId);
        ImageView ivStudentPhoto = itemView.findViewById(R.id.ivStudentPhoto);
        LinearLayout llTestResult = itemView.findViewById(R.id.llTestResult);
        TextView tvUserType = itemView.findViewById(R.id.tvUserType);

        // A null bitmap from a failed decode falls back to the placeholder avatar.
        if (images.get(position) != null) {
            ivStudentPhoto.setImageBitmap(images.get(position));
        } else {
            ivStudentPhoto.setImageDrawable(context.getDrawable(R.drawable.no_avatar));
        }

        tvResLessonId.setText(list.get(position).get("id"));
        tvResStudentId.setText(list.get(position).get("teacher"));
        tvResUser.setText(list.get(position).get("teacher"));
        tvResLesson.setText(list.get(position).get("name"));
        tvResStart.setText(list.get(position).get("dt_begin"));
        tvResEnd.setText(list.get(position).get("dt_end"));
        // Builds "correct/total", e.g. count_correct "7" and count_all "10" give "7/10"; a null
        // correct count shows as "0/10".
        tvCorrectCount.setText(list.get(position).get("count_correct") == null ? "0/" + list.get(position).get("count_all") : list.get(position).get("count_correct") + "/" + list.get(position).get("count_all"));

        tvUserType.setText(R.string.available_provided);



        // Only the result area reacts to taps, not the whole row view.
        llTestResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the shared button sound only when audio is enabled.
                if (Data.isAudioOn)
                    Data.mpButton.start();
                // position is captured as final, so each row's listener opens the test whose id
                // was shown in that row.
                myCompleted.startLoadInfo(list.get(position).get("id"), Data.userId);
            }
        });

        return itemView;
    }

    private String getPassageTime(String dt_begin, String dt_end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            date = format.parse(dt_begin);
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = null;
            date1 = format1.parse(dt_end);
            long diff = date1.getTime() - date.getTime();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;

            return (context.getString(R.string.passage_time) + diffHours + context.getString(R.string.time_hours) +  diffMinutes + context.getString(R.string.time_minutes)  + diffSeconds + context.getString(R.string.time_seconds));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}

/*
 * Shows one row per available test, filling each row from the map at the same position in the list
 * and from a bitmap decoded from Data.availableTestImages at the same index. The constructor
 * stores the data list and decodes the images once. getView reads both by position and turns the
 * numeric status code into a label. On tap it hands the test id, a mode code and the raw status to
 * the owning fragment's startTest. The labels come from Constants, so those must be filled before
 * rows are drawn.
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
import java.util.LinkedList;
import java.util.TreeMap;

public class StudentsAvailableAdapter extends SimpleAdapter {

    private Context context;
    private LinkedList<TreeMap<String, String>> list;
    private FragmentStudentTests available;
    private int resource;
    /**
     * Decoded pictures indexed like the rows; an entry is null when its stream could not be
     * decoded.
     */
    LinkedList<Bitmap> images = new LinkedList<>();

    StudentsAvailableAdapter(FragmentStudentTests available, Context context, LinkedList<TreeMap<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.list = data;
        this.available = available;
        this.resource = resource;
        updateImages();
    }

    /**
     * Rebuilds the bitmap list from the shared streams. BitmapFactory.decodeStream yields null for
     * undecodable data, and that null is still added, so later positions stay aligned with the
     * rows.
     */
    public void updateImages() {
        images = new LinkedList<>();
        for (InputStream is : Data.availableTestImages) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            images.add(bitmap);
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewParent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row from resource.
        View rowView = inflater.inflate(this.resource, viewParent, false);

        TextView idView = rowView.findViewById(R.id.tvPlayLessonId);
        LinearLayout testLayout = rowView.findViewById(R.id.llTestAvailable);
        TextView nameView = rowView.findViewById(R.id.tvPlayLessonTitle);
        TextView statusView = rowView.findViewById(R.id.tvPlayLessonStatus);
        TextView teacherView = rowView.findViewById(R.id.tvPlayTeacher);
        TextView modeView = rowView.findViewById(R.id.tvPlayLessonMode);
        ImageView imageView = rowView.findViewById(R.id.imageTest);

        // A null bitmap leaves the layout's own image in place.
        if (images.get(position) != null) {
            imageView.setImageBitmap(images.get(position));
        }

        TreeMap<String, String> item = list.get(position);

        idView.setText(item.get("id"));
        teacherView.setText(item.get("teacher"));
        modeView.setText(item.get("mode"));
        nameView.setText(item.get("name"));
        String status = "";
        // Codes "1", "2" and "3" map to in progress, not started and completed; any other code
        // leaves the label empty.
        switch (item.get("status")) {
            case "1":
                status = Constants.LESSON_STATUS_IN_PROGRESS;
                break;
            case "2":
                status = Constants.LESSON_STATUS_NOT_STARTED;
                break;
            case "3":
                status = Constants.LESSON_STATUS_COMPLETED;
                break;
        }
        statusView.setText(status);

        testLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                // The mode label is turned back into a code: exam mode gives "1" and anything else
                // gives "2", so an exam row starts as (id, "1", status).
                available.startTest(
                        idView.getText().toString(),
                        list.get(position).get("mode")
                                .equals(Constants.TEST_MODE_EXAM) ? "1" : "2",
                        list.get(position).get("status")
                );
            }
        });
        return rowView;
    }
}

/*
 * Lists test results for a teacher in a RecyclerView that supports drag to reorder and swipe to
 * delete. Row data lives in the static list and avatar bitmaps in the static images list, both
 * indexed by position, while mItems holds only the ids and sets the item count. A drag is tracked
 * across the holder's onItemSelected, the adapter's onItemMove and the holder's onItemClear, which
 * applies the net move to list and images once the drag ends. A swipe asks for confirmation, then
 * sends a request through SQLExecutor and drops the row from all three lists.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class TeacherResultsAdapter extends RecyclerView.Adapter<TeacherResultsAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Shared by all instances and by the static holder; refilled from Data.testResultAvatar and
     * kept in step with list by itemMove and deleteTask.
     */
    static LinkedList<Bitmap> images = new LinkedList<>();
    private static LinkedList<TreeMap<String, String>> list;
    private FragmentTeacherResults results;
    /**
     * The drag start and latest target positions, set when a row is picked up and read when it is
     * released.
     */
    private static int taskStartPosition;
    private static int taskEndPosition;
    private static String taskId;
    /**
     * Ids in display order; its size is the item count, so it must change together with list and
     * images.
     */
    private final List<String> mItems = new ArrayList<>();
    private int resource;
    private Context context;

    public TeacherResultsAdapter(FragmentTeacherResults results, Context context, int resource, LinkedList<TreeMap<String, String>> data) {
        this.results = results;
        this.resource = resource;
        list = data;
        this.context = context;
        // Seeds mItems with the ids of the incoming rows, in order.
        for (TreeMap<String, String> item : list) {
            mItems.add(item.get("id"));
        }
        updateImages();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        holder.id.setText(list.get(position).get("id"));
        holder.studentId.setText(list.get(position).get("studentId"));
        holder.lessonName.setText(list.get(position).get("lesson"));
        holder.name.setText(list.get(position).get("user"));
        holder.lessonStatus.setText(list.get(position).get("status"));
        holder.start.setText(list.get(position).get("dt_begin"));
        holder.end.setText(list.get(position).get("dt_end"));

        // Status "1", "2" and "3" select the in progress, not started and done icon, each tinted
        // with its own color through SRC_IN; other values leave the icon as it was.
        switch (list.get(position).get("status")) {
            case "1":
                holder.status.setImageDrawable(context.getDrawable(R.drawable.test_status_inprogres));
                holder.status.setColorFilter(ContextCompat.getColor(context, R.color.test_status_in_progress), PorterDuff.Mode.SRC_IN);
                break;
            case "2":
                holder.status.setImageDrawable(context.getDrawable(R.drawable.test_status_no_started));
                holder.status.setColorFilter(ContextCompat.getColor(context, R.color.test_status_not_started), PorterDuff.Mode.SRC_IN);
                break;
            case "3":
                holder.status.setImageDrawable(context.getDrawable(R.drawable.test_status_done));
                holder.status.setColorFilter(ContextCompat.getColor(context, R.color.test_status_done), PorterDuff.Mode.SRC_IN);
                break;
        }

        // A missing correct count reads as zero: count_correct "7" with count_all "10" shows
        // "7/10", and no count_correct shows "0/10".
        String correctCount = (list.get(position).get("count_correct") == null ? "0/": list.get(position).get("count_correct") + "/") + list.get(position).get("count_all");
        holder.correctCount.setText(correctCount);

        // Null entries, from avatars that failed to decode, fall back to the no_avatar drawable.
        if (images.get(position) != null) {
            holder.avatar.setImageBitmap(images.get(position));
        } else {
            holder.avatar.setImageDrawable(context.getDrawable(R.drawable.no_avatar));
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                // The position is read from the holder at click time, so a row moved since binding
                // still opens its current entry.
                int position = holder.getAdapterPosition();
                results.startLoadInfo(list.get(position).get("id"), list.get(position).get("studentId"));
            }
        });
    }

    private String getPassageTime(String begin, String end) {
        try {
            Date d1;
            Date d2;
            d1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(begin);
            d2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(end);
            long diff = d2.getTime() - d1.getTime();
            long s = diff / 1000 % 60;
            long m = diff / 60000 % 60;
            long h = diff / 3600000 % 24;
            return context.getString(R.string.passage_time) + h + context.getString(R.string.time_hours) + m + context.getString(R.string.time_minutes) + s + context.getString(R.string.time_seconds);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Switches the static list to Data.resultList, rebuilds the ids and avatars from it, then
     * redraws every row.
     */
    public void updateData () {
        list = Data.resultList;
        List<String> ids = new ArrayList<>();
        for (TreeMap<String, String> item : list) {
            ids.add(item.get("id"));
        }
        mItems.clear();
        mItems.addAll(ids);
        updateImages();
        notifyDataSetChanged();
    }

    /**
     * Clears and refills the shared bitmap list in stream order. decodeStream gives null for
     * unreadable data, and that null is kept so indexes still match the rows.
     */
    public void updateImages() {
        images.clear();
        for (InputStream is : Data.testResultAvatar) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            images.add(bitmap);
        }
    }

    /**
     * Sets the flag first, so the onItemClear that follows this swipe skips the reorder step.
     */
    @Override
    public void onItemDismiss(int position, int dir) {
        isRecordDeleting = true;
        delete(list.get(position).get("id"), list.get(position).get("studentId"), position);
    }

    /**
     * During the drag only mItems and the on-screen order change; the row data and avatars are
     * moved once, on release.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        final String prev = mItems.remove(fromPosition);
        mItems.add(toPosition > fromPosition ? toPosition - 1 : toPosition, prev);
        notifyItemMoved(fromPosition, toPosition);
        // Keeps the latest target, so after dragging from 0 to 1 and then to 2, the release moves
        // the row from 0 to 2.
        taskEndPosition = toPosition;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final TextView id;
        TextView name;
        TextView topicId;
        TextView studentId;
        TextView lessonName;
        TextView lessonStatus;
        TextView start;
        TextView end;
        ImageView avatar;
        TextView correctCount;
        LinearLayout itemLayout;
        ImageView status;

        public ItemViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.tvResLessonId);
            name = itemView.findViewById(R.id.tvResUser);
            topicId = itemView.findViewById(R.id.tvResTopic);
            studentId = itemView.findViewById(R.id.tvResStudentId);
            lessonName = itemView.findViewById(R.id.tvResLesson);
            lessonStatus = itemView.findViewById(R.id.tvResStatus);
            start = itemView.findViewById(R.id.tvResStart);
            end = itemView.findViewById(R.id.tvResEnd);
            avatar = itemView.findViewById(R.id.ivStudentPhoto);
            correctCount = itemView.findViewById(R.id.tvCorrectCount);
            itemLayout = itemView.findViewById(R.id.llTestResult);
            status = itemView.findViewById(R.id.ivTestStatus);
        }

        @Override
        public void onItemSelected() {
            // Both positions start at the picked-up row, so a drag released where it began is
            // ignored by onItemClear.
            taskStartPosition = getLayoutPosition();
            taskEndPosition = getLayoutPosition();
            taskId = id.getText().toString();
        }

        @Override
        public void onItemClear() {
            // A swipe also ends with this callback; the flag makes it return before any move is
            // applied, and is reset for the next gesture.
            if (isRecordDeleting) {
                isRecordDeleting = false;
                return;
            }
            if (taskStartPosition == taskEndPosition) {
                return;
            }
            itemMove(taskStartPosition, taskEndPosition);
        }

        /**
         * Moves the map and bitmap at fromPosition to toPosition; for a move from 3 to 1, the
         * entry at 3 ends up at 1 and the entries formerly at 1 and 2 move to 2 and 3.
         */
        public void itemMove(int fromPosition, int toPosition) {
            TreeMap<String, String> item = list.get(fromPosition);
            list.remove(fromPosition);
            list.add(toPosition, item);
            Bitmap bitmap = images.get(fromPosition);
            images.remove(fromPosition);
            images.add(toPosition, bitmap);
        }
    }
    /**
     * Static so the static holder can read and clear it.
     */
    private static boolean isRecordDeleting = false;

    private void delete(String id, String studentId, int position) {
        deleteConfirmation(id, studentId, position);
    }

    /**
     * Sends the request coded "43" with the result id and student id, and waits on get() before
     * changing local state. The row is then removed from mItems, list and images at the same
     * index. If the wait throws, the error is printed and the removal still happens.
     */
    private void deleteTask(String id, String studentId, int position) {
        SQLExecutor executor = new SQLExecutor();
        executor.execute("43", id, studentId);
        try {
            executor.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mItems.remove(position);
        list.remove(position);
        images.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * OK deletes the row. Cancel rebinds the swiped position so the row is drawn back in place,
     * then closes the dialog.
     */
    private void deleteConfirmation(final String id, final String studentId, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id0) {
                        deleteTask(id, studentId, position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        notifyItemChanged(position);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}

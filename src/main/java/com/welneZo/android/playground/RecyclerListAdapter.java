/*
 * Shows a lesson's tasks in a drag-and-drop RecyclerView and keeps several shared lists in step
 * when a row is moved or swiped away. Rows come from the static list of TreeMaps with keys "id",
 * "name" and "type". mItems holds their ids and sets the item count, and images holds decoded
 * bitmaps at the same positions as Data.testTasksImages. A drag starts in onItemSelected, which
 * records the start row, and onItemMove records each target row. onItemClear then reorders the
 * main list, the task images and the per-type lists in Data, and sends the move to the database. A
 * swipe sets isRecordDeleting and opens a dialog whose OK button removes the task from the
 * database and from every list.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter{

    /**
     * Task ids in display order; its size is the item count, so it must stay as long as list or
     * binding reads past the end.
     */
    private List<String> mItems = new ArrayList<>();
    private int resource;
    private ActivityLessonTasks tasks;
    /**
     * Static so the inner holder and the adapter share it; the constructor and addItem store the
     * caller's list itself, so changes made here reach that list too.
     */
    private static LinkedList<TreeMap<String, String>> list;
    /**
     * Row where the current drag began, set by onItemSelected and read by onItemClear.
     */
    private static int taskStartPosition;
    /**
     * Last target row of the current drag, set by onItemMove; equals the start when the row was
     * not moved.
     */
    private static int taskEndPosition;
    private static String taskId;
    /**
     * Direction codes sent with a move: MOVE_DOWN when the task went to a higher row index,
     * MOVE_UP otherwise.
     */
    private static final String MOVE_DOWN = "1";
    private static final String MOVE_UP = "2";
    private int editTaskPosition;
    private Context context;
    /**
     * One bitmap per row, in the order of Data.testTasksImages; an entry is null when its stream
     * could not be decoded.
     */
    static LinkedList<Bitmap> images = new LinkedList<>();
    static Drawable drawable;

    /**
     * The n-th entry of a type's list belongs to the n-th task of that type in list order, so
     * moves and deletes count the same-type rows above a position to find it.
     */
    static HashMap<String, LinkedList<TreeMap<String, String>>> taskTypeListMap;
    /**
     * Types mapped to null (quiz, words, info) have no subtask list and are skipped on move and
     * delete.
     */
    static HashMap<String, LinkedList<LinkedList<TreeMap<String, String>>>> taskTypeSubtaskListMap;
    HashMap<String, LinkedList<InputStream>> taskTypeFileMap;
    HashMap<String, LinkedList<InputStream>> taskTypeImageMap;
    HashMap<String, LinkedList<InputStream>> taskTypeAudioMap;

    String taskType;
    /**
     * Set by a swipe so the onItemClear that ends the same gesture skips the reorder once.
     */
    private static boolean isRecordDeleting = false;

    public RecyclerListAdapter(ActivityLessonTasks activityLessonTasks, Context context, int resource, LinkedList<TreeMap<String, String>> list) {
        this.tasks = activityLessonTasks;
        this.resource = resource;
        RecyclerListAdapter.list = list;
        this.context = context;

        for (TreeMap<String, String> m : list) {
            mItems.add(m.get("id")); // add id task for identification
        }
        // Bitmaps are decoded before the first bind, because onBindViewHolder reads images by row
        // position.
        updateImages();
        initTaskTyListMap();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(this.resource, parent, false);
        return new ItemViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // Text comes from list while the count comes from mItems, so both must hold the same rows.
        holder.id.setText(list.get(position).get("id"));
        holder.name.setText(list.get(position).get("name"));
        holder.taskType.setText(list.get(position).get("type"));
        // check for valid image
        if (images.get(position) != null) {
            // A null bitmap falls back to the no_image_task drawable.
            holder.testImage.setImageBitmap(images.get(position));
        }
        else
            holder.testImage.setImageDrawable(tasks.getResources().getDrawable(R.drawable.no_image_task));

        // click edits element
        holder.editTask.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }

                System.out.println("position " + position);
                // Read at click time, so the saved row and the task id in Data.taskId follow moves
                // made since the row was bound.
                editTaskPosition = holder.getAdapterPosition(); // saves position for delete / edit
                // Call edit activity
                Data.taskId = list.get(holder.getAdapterPosition()).get("id"); // remembers task id
                tasks.editTask(position);
            }
        });

        // setup touch listener for ImageView with move arrows to catching it for move
        holder.moveArrows.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN on the arrows starts a drag; returning false leaves the event
                // to other listeners.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    tasks.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * Takes the last entry of Data.lessonTasksList as the new task, decodes all images again and
     * appends its id at the end.
     */
    public void addItem(){
        list = Data.lessonTasksList;
        updateImages();
        mItems.add(list.get(list.size()-1).get("id"));
        notifyItemInserted(mItems.size() -1);
    }

    /**
     * Maps each task type to its lists in Data, so move and delete handle every type on one path;
     * the maps hold those Data lists themselves, so removing or adding through them changes Data.
     */
    public void initTaskTyListMap(){

        taskTypeListMap = new HashMap<>();
        taskTypeListMap.put(Constants.TASK_TYPE_QUIZ, Data.quizList);
        taskTypeListMap.put(Constants.TASK_TYPE_SORTING, Data.sortingList);
        taskTypeListMap.put(Constants.TASK_TYPE_WORDS, Data.wordsList);
        taskTypeListMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxList);
        taskTypeListMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceList);
        taskTypeListMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingList);
        taskTypeListMap.put(Constants.TASK_TYPE_INFO, Data.infoList);

        taskTypeSubtaskListMap = new HashMap<>();
        taskTypeSubtaskListMap.put(Constants.TASK_TYPE_QUIZ, null);
        taskTypeSubtaskListMap.put(Constants.TASK_TYPE_SORTING, Data.test_sorting_tasks);
        taskTypeSubtaskListMap.put(Constants.TASK_TYPE_WORDS, null);
        taskTypeSubtaskListMap.put(Constants.TASK_TYPE_CHECKBOX, Data.test_checkbox_tasks);
        taskTypeSubtaskListMap.put(Constants.TASK_TYPE_SEQUENCE, Data.test_sequence_tasks);
        taskTypeSubtaskListMap.put(Constants.TASK_TYPE_MATCHING, Data.test_matching_tasks);
        taskTypeSubtaskListMap.put(Constants.TASK_TYPE_INFO, null);

        taskTypeImageMap = new HashMap<>();
        taskTypeImageMap.put(Constants.TASK_TYPE_QUIZ, Data.quizImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_SORTING, Data.sortingImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_WORDS, Data.wordsImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_INFO, Data.infoImages);

        taskTypeAudioMap = new HashMap<>();
        taskTypeAudioMap.put(Constants.TASK_TYPE_QUIZ, Data.quizAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_SORTING, Data.sortingAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_WORDS, Data.wordsAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_INFO, Data.infoAudio);

        taskTypeFileMap = new HashMap<>();
        taskTypeFileMap.put(Constants.TASK_TYPE_QUIZ, Data.quizFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_SORTING, Data.sortingFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_WORDS, Data.wordsFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_INFO, Data.infoFile);
    }


    /**
     * Inner, not static, so it can call updateData on the adapter.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final TextView id;
        TextView name;
        TextView taskType;
        LinearLayout editTask; // LinearLayout that can be clicked
        ImageView moveArrows;
        ImageView testImage;
        ImageButton delete;

        public ItemViewHolder(View itemView) {
            super(itemView);

            id = (TextView) itemView.findViewById(R.id.tvTaskId);
            name = (TextView) itemView.findViewById(R.id.tvTaskName);
            taskType = (TextView) itemView.findViewById(R.id.tvSortTaskType);
            editTask = (LinearLayout) itemView.findViewById(R.id.llLessonTask);
            moveArrows = (ImageView) itemView.findViewById(R.id.imageArrowsMove);
            testImage = (ImageView) itemView.findViewById(R.id.imageTest);
        }

        @Override
        public void onItemSelected() {
            if (Data.isAudioOn) {
                Data.mpButton.start();
            }
            // Both ends start at the picked row, so a drag that changes nothing leaves them equal
            // and onItemClear returns early.
            taskStartPosition = getLayoutPosition();
            taskEndPosition = getLayoutPosition();

            taskId = id.getText().toString();
        }

        @Override
        public void onItemClear() {
            if (Data.isAudioOn) {
                Data.mpUnpress.start();
            }

            // check for record delete!
            if (isRecordDeleting) {
                // A swipe also ends the drag gesture; clearing the flag here lets the next drag
                // reorder normally.
                isRecordDeleting = false;
                return;
            }

            // check for drag & drop
            if (taskStartPosition == taskEndPosition)
                return;

            // Type is read from the start row before the list is reordered.
            String type = list.get(taskStartPosition).get("type");

            int countOfStartType = 0;
            int countOfEndType = 0;

            try {
                // Same-type tasks above the start row give the task's index in its type lists. For
                // example, types quiz, sorting, quiz, quiz with start row 3 give countOfStartType
                // 2.
                for (int i = 0; i < taskStartPosition; i++) {
                    String tempType = list.get(i).get("type");
                    if (tempType.equals(type)) {
                        countOfStartType++;
                    }
                }

                // UPDATE IMAGES
                InputStream item = Data.testTasksImages.get(taskStartPosition);
                // The image stream moves with its row so Data.testTasksImages keeps the same order
                // as list.
                Data.testTasksImages.remove(taskStartPosition);
                Data.testTasksImages.add(taskEndPosition, item);

                // UPDATE LIST
                TreeMap<String, String> temp = list.get(taskStartPosition);
                list.remove(taskStartPosition);
                list.add(taskEndPosition, temp);
                // Counted after the row sits at its end position, so same-type tasks above it give
                // its new index. Moving that quiz from row 3 to row 0 gives 0, and its entries
                // move from index 2 to 0.
                for (int i = 0; i < taskEndPosition; i++){
                    String tempType = list.get(i).get("type");
                    if (tempType.equals(type)){
                        countOfEndType++;
                    }
                }

                System.out.println(countOfStartType + " " + countOfEndType + " " + type + "\n" + taskStartPosition + " " + taskEndPosition);

                // move the task inside the lists of its type
                TreeMap<String, String> matchingTaskStart = taskTypeListMap.get(type).get(countOfStartType);
                // All entries are read before any removal, since removing shifts the later
                // indexes.
                InputStream matchingFileStart = taskTypeFileMap.get(type).get(countOfStartType);
                InputStream matchingAudioStart = taskTypeAudioMap.get(type).get(countOfStartType);
                InputStream matchingImageStart = taskTypeImageMap.get(type).get(countOfStartType);

                LinkedList<TreeMap<String, String>> matchingSubList = null;
                // Subtasks move only for types that have a subtask list.
                if (taskTypeSubtaskListMap.get(type) != null) {
                    matchingSubList = taskTypeSubtaskListMap.get(type).get(countOfStartType);
                }

                taskTypeFileMap.get(type).remove(countOfStartType);
                taskTypeListMap.get(type).remove(countOfStartType);
                taskTypeAudioMap.get(type).remove(countOfStartType);
                taskTypeImageMap.get(type).remove(countOfStartType);
                if (matchingSubList != null) {
                    taskTypeSubtaskListMap.get(type).remove(countOfStartType);
                }

                // insert at the end position inside the lists of its type
                taskTypeListMap.get(type).add(countOfEndType, matchingTaskStart);
                taskTypeFileMap.get(type).add(countOfEndType, matchingFileStart);
                taskTypeAudioMap.get(type).add(countOfEndType, matchingAudioStart);
                taskTypeImageMap.get(type).add(countOfEndType, matchingImageStart);
                if (matchingSubList != null) {
                    taskTypeSubtaskListMap.get(type).add(countOfEndType, matchingSubList);
                }

                // Rebuilds mItems and images from the reordered data and redraws every row.
                updateData();

            } catch (Exception e) {
                // An exception stops the remaining steps of the block and is only printed; the
                // database call below runs either way.
                e.printStackTrace();
            }

            // Equal start and end rows never reach here, so MOVE_UP means the task went to a lower
            // row index.
            String act = (taskStartPosition < taskEndPosition) ? MOVE_DOWN : MOVE_UP;
            SQLExecutor sqlExecutor = new SQLExecutor();
            // Sends the lesson id, both row positions and the direction as strings to the async
            // SQL task.
            sqlExecutor.execute("67", Data.lessonId, taskStartPosition + "", taskEndPosition + "", act);
            try {
                // get() waits on this thread until the task finishes before the method returns.
                sqlExecutor.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

        }

        /**
         * Moves a row in list and its bitmap in images by remove then insert, keeping both in the
         * same order; mItems is left as it is.
         */
        public void itemMove(int start_pos, int end_pos)
        {
            TreeMap<String, String> temp = list.get(start_pos);
            list.remove(start_pos);
            list.add(end_pos, temp);
            // keep images in the same order
            Bitmap tempImg = images.get(start_pos);
            images.remove(start_pos);
            images.add(end_pos, tempImg);
        }
    }

    /**
     * Rebuilds the id list from list, so it matches list after a reorder.
     */
    public void updateData() {
        // add items with ids to List
        mItems = new ArrayList<>();
        for (TreeMap<String, String> m : list) {
            mItems.add(m.get("id")); // add id task for identification
        }
        updateImages();
        this.notifyDataSetChanged();
    }

    /**
     * Each stream is reset before decoding, so a stream already read by an earlier call is decoded
     * again from its start. A failed reset is only printed and decoding still goes on.
     * decodeStream gives null for data it cannot decode, which the bind shows as the placeholder.
     */
    public void updateImages() {
        images = new LinkedList<>();
        for (InputStream i : Data.testTasksImages) {
            try {
                i.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
            images.add(BitmapFactory.decodeStream(i));
        }
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        if (Data.isAudioOn) {
            Data.mpSwipe.start();
        }
        isRecordDeleting = true;
        // The flag is set before the dialog opens, so the drag clear that follows the swipe sees
        // it.
        delete(list.get(position).get("id"), position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Runs for each step of a drag and changes only mItems and the animation; list is
        // reordered later in onItemClear. A downward move inserts one slot lower: ids a, b, c, d
        // moved from 1 to 3 become a, c, b, d.
        String prev = mItems.remove(fromPosition);
        mItems.add(toPosition > fromPosition ? toPosition - 1 : toPosition, prev);
        notifyItemMoved(fromPosition, toPosition);
        taskEndPosition = toPosition;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Deletion always goes through the confirmation dialog first.
     */
    private void delete(final String id, final int position) {
        deleteConfirmation(id, position);
    }

    private void deleteTask(String id, int position) {
        // delete in DB
        SQLExecutor sqlExecutor = new SQLExecutor();
        // Deletes the row in the database first and waits for it before any list changes.
        sqlExecutor.execute("59", Data.lessonId, position + "");
        try {
            sqlExecutor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        // The type is read before the row is removed.
        String type = list.get(position).get("type");
        int count = 0;
        // Same-type tasks above the row in Data.lessonTasksList give the task's index in its type
        // lists: types info, quiz, info with position 2 give count 1.
        for (int i = 0; i < position; i++){
            String tempType = Data.lessonTasksList.get(i).get("type");
            if(tempType.equals(type))
                count++;
        }

        taskTypeListMap.get(type).remove(count);
        taskTypeImageMap.get(type).remove(count);
        taskTypeFileMap.get(type).remove(count);
        taskTypeAudioMap.get(type).remove(count);
        if(taskTypeSubtaskListMap.get(type) != null)
            taskTypeSubtaskListMap.get(type).remove(count);

        // The same row is removed from mItems, list, images and Data.testTasksImages so all four
        // keep the same positions.
        mItems.remove(position);
        list.remove(position);
        images.remove(position);
        Data.testTasksImages.remove(position);
        notifyDataSetChanged();
    }

    /**
     * OK deletes the task; Cancel redraws the swiped row so it shows in place again, and nothing
     * is removed.
     */
    private void deleteConfirmation(final String id, final int position) {

        // On OK listener, that call delete method
        // On cancel returns delete icon, like nothing happened
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Data.isAudioOn) {
                            Data.mpButton.start();
                        }
                        deleteTask(id, position);

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Data.isAudioOn) {
                            Data.mpButton.start();
                        }
                        notifyItemChanged(position);
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();

        alert.show();
    }

}

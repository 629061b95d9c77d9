/*
 * Backs the sequence editor, binding rows from the shared Data.sequenceTasksList while mItems
 * keeps their ids in display order and sets the row count. Row buttons hand editing and deleting
 * to the fragment, and the arrows handle starts a drag. A drag reorders mItems on each step; when
 * it ends, the holder moves the task in Data.sequenceTasksList once and renumbers every task's
 * "position". addItem, updateData and deleteItem bring mItems back in step with the shared list
 * after it changes.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class RecyclerSequenceListAdapter extends RecyclerView.Adapter<RecyclerSequenceListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    public List<String> mItems = new ArrayList<>();
    private int resource;
    /**
     * Static and set by each constructor, so the most recent adapter's fragment is used by every
     * instance and by the static holder.
     */
    private static FragmentCreateSequence fragment = null;
    public static String sequenceId;
    private Context context;
    static Drawable drawable;
    /**
     * Start and end rows of the current gesture, shared by all instances; taskId keeps the id of
     * the row picked up.
     */
    private static int taskStartPosition;
    private static int taskEndPosition;
    /**
     * Row last opened for editing, taken when its row is clicked.
     */
    private int editTaskPosition;

    private static final String MOVE_DOWN = "1";
    private static final String MOVE_UP = "2";

    private static String taskId;

    public RecyclerSequenceListAdapter(FragmentCreateSequence fragment, Context context, int resourceId, LinkedList<TreeMap<String, String>> objects, String sequenceId) {

        RecyclerSequenceListAdapter.fragment = fragment;
        resource = resourceId;
        RecyclerSequenceListAdapter.sequenceId = sequenceId;

        this.context = context;
        // Loaded by each constructor into a static field shared by every instance.
        drawable = context.getDrawable(R.drawable.button_background);

        for (TreeMap tm : objects) {
            mItems.add((String) tm.get("id"));
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new RecyclerSequenceListAdapter.ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        // Rows bind from Data.sequenceTasksList by position, so it must hold at least getItemCount
        // entries in display order.
        holder.id.setText(Data.sequenceTasksList.get(position).get("id"));
        holder.name.setText(Data.sequenceTasksList.get(position).get("task_text"));

        // Listeners read getAdapterPosition when clicked rather than the bound position, so they
        // act on the row's place after any drag or delete since binding.
        holder.editTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Data.isAudioOn) Data.mpButton.start();
                editTaskPosition = holder.getAdapterPosition();
                fragment.taskEditor(Data.sequenceTasksList.get(holder.getAdapterPosition()).get("id"), Data.sequenceTasksList.get(holder.getAdapterPosition()).get("task_text"), holder.getAdapterPosition());
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Data.isAudioOn) Data.mpButton.start();
                    fragment.delete(holder.getAdapterPosition());
                }
        });

        holder.moveArrows.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    fragment.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    public void addItem() {

        // Expects the new task already appended to Data.sequenceTasksList; an empty list makes the
        // index -1 and get throws IndexOutOfBoundsException.
        int position = Data.sequenceTasksList.size() - 1;
        mItems.add(Data.sequenceTasksList.get(position).get("id"));
        notifyDataSetChanged();
    }

    public void updateData() {

        // Rebuilt from scratch, so mItems takes the shared list's current order.
        mItems = new LinkedList<>();
        for (TreeMap tm : Data.sequenceTasksList) {
            mItems.add((String) tm.get("id"));
        }
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {

        // Both lists lose the same index, which keeps them aligned; the position must be valid for
        // both.
        mItems.remove(position);
        Data.sequenceTasksList.remove(position);
        notifyItemRemoved(position);
        // Renumbers from 1: deleting the second of three tasks gives the former third "position"
        // "2". Any task with "action" "0" becomes "2"; other action values stay as they are.
        for (int i=0; i < Data.sequenceTasksList.size(); i++) {
            TreeMap<String, String> tm = Data.sequenceTasksList.get(i);
            tm.put("position", "" + (i+1));
            if (Data.sequenceTasksList.get(i).get("action").equals("0")) Data.sequenceTasksList.get(i).put("action", "2");
        }
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // A swipe deletes the row as its delete button does, so Data.sequenceTasksList and the
        // server follow too.
        fragment.delete(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Only mItems moves per step; Data.sequenceTasksList follows once, when the holder's
        // onItemClear runs.
        String prev = mItems.remove(fromPosition);
        mItems.add(toPosition, prev);
        notifyItemMoved(fromPosition, toPosition);

        taskEndPosition = toPosition;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final TextView id;
        TextView name;
        ImageButton delete;
        ImageView moveArrows;
        LinearLayout editTask;

        public ItemViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.tvId);
            name = itemView.findViewById(R.id.tvTask);
            delete = itemView.findViewById(R.id.textPop);
            editTask = itemView.findViewById(R.id.llSeqTask);
            moveArrows = itemView.findViewById(R.id.imageArrowsMove);
        }

        @Override
        public void onItemSelected() {
            if (Data.isAudioOn) Data.mpButton.start();
            taskStartPosition = getLayoutPosition();
            taskEndPosition = getLayoutPosition();

            // Taken from the row's id text when the row is picked up.
            taskId = id.getText().toString();
        }

        @Override
        public void onItemClear() {

            if (Data.isAudioOn) Data.mpUnpress.start();
            // A swipe, or a drag that ends where it began, skips the move and the renumbering.
            if (taskStartPosition == taskEndPosition) return;
            itemMove(taskStartPosition, taskEndPosition);
        }

        /**
         * Example: tasks A, B, C dragged from 0 to 2 become B, C, A with positions "1", "2", "3",
         * and any "action" "0" among them becomes "2".
         */
        public void itemMove(int fromPosition, int toPosition) {
            TreeMap<String, String> task = Data.sequenceTasksList.get(fromPosition);
            Data.sequenceTasksList.remove(fromPosition);
            Data.sequenceTasksList.add(toPosition, task);

            for (int i=0; i < Data.sequenceTasksList.size(); i++) {
                TreeMap<String, String> tm = Data.sequenceTasksList.get(i);
                tm.put("position", "" + (i+1));
                if (Data.sequenceTasksList.get(i).get("action").equals("0")) Data.sequenceTasksList.get(i).put("action", "2");
            }
        }
    }
 }

/*
 * Shows an ordering exercise as rows the user drags into order, then reads the chosen order back
 * as text. The constructor and updateAdapter copy each row's "id" into mItems, which sets the row
 * count and the answer, while list keeps the full rows used for binding. During a drag onItemMove
 * reorders only mItems, one step at a time. When the gesture ends, the holder's onItemClear
 * applies the whole move to list at once, using the start and end positions kept in the shared
 * static fields. getSelectedAnswer joins mItems in its current order.
 */
package com.welneZo.android.playground;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class RecyclerPlaySequenceAdapter extends RecyclerView.Adapter<RecyclerPlaySequenceAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Ids in display order; its size is the row count.
     */
    private static List<String> mItems;
    private FragmentPlaySequence fragmentPlaySequence = null;
    /**
     * Static because the static ItemViewHolder has no adapter instance and reaches it in itemMove;
     * every instance of this adapter shares it, and each constructor or updateAdapter call
     * replaces it.
     */
    private static LinkedList<TreeMap<String, String>> list;
    private int resource;

    /**
     * Set by the picked-up holder when a gesture starts and moved on by onItemMove after each
     * step; package-wide static, so all instances share them.
     */
    static int taskStartPosition;
    static int taskEndPosition;

    public RecyclerPlaySequenceAdapter(FragmentPlaySequence fragment, int resourceId, LinkedList<TreeMap<String, String>> objects) {

        this.fragmentPlaySequence = fragment;
        resource = resourceId;

        list = objects;
        mItems = new ArrayList<>();
        for (TreeMap tm : objects) {
            mItems.add((String) tm.get("id"));
        }
    }

    public void updateAdapter(LinkedList<TreeMap<String, String>> objects){
        list = objects;
        mItems = new ArrayList<>();
        for (TreeMap tm : objects) {
            mItems.add((String) tm.get("id"));
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // resource is the row layout given to the constructor; it must contain tvId, tvTask,
        // llSeqTask and imageArrowsMove.
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new RecyclerPlaySequenceAdapter.ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // Binds from list by position; during a drag rows are moved without rebinding, so list may
        // trail mItems until the gesture ends.
        holder.id.setText(list.get(position).get("id"));
        holder.name.setText(list.get(position).get("task_text"));
        // Pressing the row starts a drag through the fragment; returning false leaves the event
        // unconsumed for other handlers.
        holder.editTask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    fragmentPlaySequence.onStartDrag(holder);
                }
                return false;
            }
        });
    }


    /**
     * Removes the id and its row in list, so later positions in list still line up with mItems.
     */
    @Override
    public void onItemDismiss(int position, int direction) {
        mItems.remove(position);
        list.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Only mItems moves here; list catches up once, in onItemClear.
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
        ImageView moveArrows;
        LinearLayout editTask;

        public ItemViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.tvId);
            name = itemView.findViewById(R.id.tvTask);
            editTask = itemView.findViewById(R.id.llSeqTask);
            moveArrows = itemView.findViewById(R.id.imageArrowsMove);

        }

        @Override
        public void onItemSelected() {
            if (Data.isAudioOn) Data.mpButton.start();
            // Start and end both begin at the pressed row, so a press that never moves leaves them
            // equal.
            taskStartPosition = getLayoutPosition();
            taskEndPosition = getLayoutPosition();
        }

        @Override
        public void onItemClear() {

            if (Data.isAudioOn) Data.mpUnpress.start();
            // Example: dragging the row at 0 down two places calls onItemMove(0,1) then (1,2),
            // leaving the end at 2; this then moves list's row from 0 to 2, matching mItems.
            itemMove(taskStartPosition, taskEndPosition);
        }

        public void itemMove(int fromPosition, int toPosition) {
            TreeMap<String, String> task = list.get(fromPosition);
            list.remove(fromPosition);
            list.add(toPosition, task);
        }
    }

    /**
     * Ids "4", "7", "2" in that order give "4;7;2"; the last separator is cut off, and no rows
     * give an empty string.
     */
    public String getSelectedAnswer(){
        String selectedAnswers = "";
        for (String id : mItems) {
            selectedAnswers += id + ";";
        }
        if (!selectedAnswers.equals("")) {
            selectedAnswers = selectedAnswers.substring(0, selectedAnswers.length() - 1);
        }
        return selectedAnswers;
    }

 }

/*
 * Runs a sorting exercise in which each subtask row is swiped one of two ways, and the choices are
 * scored once every row is gone. correct keeps the ids in their starting order and subtaskList
 * keeps the matching rows; mItems holds the ids still shown, in their current order. A swipe
 * records its direction for that id in selectedAnswerMap and drops the id from mItems. When mItems
 * is empty, the choices are joined in the order of correct and passed to the fragment's
 * checkAnswer. Drags only reorder mItems.
 */
package com.welneZo.android.playground;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class RecyclerSortingListAdapter extends RecyclerView.Adapter<RecyclerSortingListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Built only when the last row is swiped; cleared only by updateAdapter.
     */
    String answer = "";

    /**
     * Maps an id to "1" or "2"; static and public, and replaced by each constructor and
     * updateAdapter call.
     */
    public static TreeMap<String, String> selectedAnswerMap;

    private FragmentPlaySorting fragment = null;
    private LinkedList<TreeMap<String, String>> subtaskList;

    public RecyclerSortingListAdapter(FragmentPlaySorting fragment, LinkedList<TreeMap<String, String>> subtasks) {

        this.fragment = fragment;
        subtaskList = subtasks;
        selectedAnswerMap = new TreeMap<>();
        mItems = new ArrayList<>();
        correct = new ArrayList<>();
        for (TreeMap tm : subtasks) {
            mItems.add((String) tm.get("id"));
            correct.add((String) tm.get("id"));
        }
    }

    /**
     * Resets all round state, including the answer, before loading the new subtasks, then redraws
     * every row.
     */
    public void updateAdapter(LinkedList<TreeMap<String, String>> subtasks) {
        answer = "";
        selectedAnswerMap = new TreeMap<>();
        mItems = new ArrayList<>();
        correct = new ArrayList<>();
        subtaskList = subtasks;
        for (TreeMap tm : subtasks) {
            mItems.add((String) tm.get("id"));
            correct.add((String) tm.get("id"));
        }
        notifyDataSetChanged();
    }


    /**
     * Static, so all instances share them and the latest constructor or updateAdapter call sets
     * them; with duplicate ids, indexOf finds the first match and both rows bind the same entry.
     */
    private static List<String> correct;
    private static List<String> mItems;

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sorting_play_answer, parent, false);
        return new RecyclerSortingListAdapter.ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        // subtaskList is never shortened on swipe (it stays in the order of correct), so the row
        // binds the entry of the item now at this position in mItems.
        TreeMap<String, String> item = subtaskList.get(correct.indexOf(mItems.get(position)));
        holder.id.setText(item.get("id"));
        holder.name.setText(item.get("task_text"));
        holder.correct.setText(item.get("correctId"));

    }

    @Override
    public void onItemDismiss(int position, int direction) {

        if (Data.isAudioOn) Data.mpSwipe.start();

        // a swipe towards the start marks the item as "1", the other direction as "2"
        String answer = (direction == ItemTouchHelper.START) ? "1" : "2";
        // The id is read before its removal from mItems below, which shifts later positions down
        // by one.
        selectedAnswerMap.put(mItems.get(position), answer);
        mItems.remove(position);

        notifyItemRemoved(position);

        // Example: ids a, b, c swiped start, end, start give "1;2;1;", in the order of correct
        // whatever order they were swiped in, with the last separator kept.
        if (mItems.size() == 0) {
            for (String id : correct) {
                RecyclerSortingListAdapter.this.answer += selectedAnswerMap.get(id) + ";";
            }
            fragment.checkAnswer(RecyclerSortingListAdapter.this.answer);
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        String prev = mItems.remove(fromPosition);
        // The item goes to toPosition, where the view was told it moved; nothing rebuilds mItems
        // after a drag, so it follows each step.
        mItems.add(toPosition, prev);
        notifyItemMoved(fromPosition, toPosition);


    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final TextView id;
        TextView correct;
        TextView name;

        public ItemViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.tvId);
            correct = itemView.findViewById(R.id.tvCorrectId);
            name = itemView.findViewById(R.id.tvAnswer);
        }

        /**
         * No gesture state is kept, so the callback's select and clear hooks do nothing for this
         * list.
         */
        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }
 }

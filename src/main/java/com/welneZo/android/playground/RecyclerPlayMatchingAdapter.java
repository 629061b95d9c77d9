/*
 * Shows the answer rows of a matching task, which the player puts in order by dragging, and
 * reports that order as a string of ids. Rows come from the static list of TreeMaps with keys "id"
 * and "answer". mItems holds the ids in display order and sets the item count. onItemMove reorders
 * mItems while the drag goes on, and onItemClear then moves the same entry in list from the start
 * row to the last target row. getSelectedAnswer joins mItems with semicolons.
 */
package com.welneZo.android.playground;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class RecyclerPlayMatchingAdapter extends RecyclerView.Adapter<RecyclerPlayMatchingAdapter.ItemViewHolder> implements ItemTouchHelperAdapter
{
    /**
     * Static so the static holder class can reorder it in itemMove.
     */
    private static LinkedList<TreeMap<String, String>> list;
    private static List<String> mItems;
    private FragmentPlayMatching fragmentPlayMatching;
    /**
     * Start row and last target row of the current drag, shared between the holder and the
     * adapter.
     */
    static int taskStartPosition;
    static int taskEndPosition;

    public RecyclerPlayMatchingAdapter(FragmentPlayMatching fragmentPlayMatching, LinkedList<TreeMap<String, String>> list) {
        this.fragmentPlayMatching = fragmentPlayMatching;
        RecyclerPlayMatchingAdapter.list = list;

        mItems = new ArrayList<>();
        for (TreeMap<String, String> m : list) {
            mItems.add(m.get("id"));
        }
    }

    /**
     * Replaces the rows and rebuilds the id list from them, then redraws every row.
     */
    public void updateAdapter(LinkedList<TreeMap<String, String>> list)
    {
        RecyclerPlayMatchingAdapter.list = list;
        mItems = new ArrayList<>();

        for(TreeMap<String, String> val : list)
        {
            mItems.add(val.get("id"));
        }
        this.notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_play_matching2, parent, false);
        return new ItemViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position)
    {
        holder.id.setText(list.get(position).get("id"));
        holder.name.setText(list.get(position).get("answer"));

        // A touch down anywhere on the row layout starts the drag.
        holder.editTask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    fragmentPlayMatching.onStartDrag(holder);

                }
                return false;
            }
        });
    }

    @Override
    public void onItemDismiss(int position, int direction) {

        // Removes the id only from mItems; list keeps the entry.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The id is inserted right at toPosition: a, b, c moved from 0 to 1 become b, a, c.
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
        LinearLayout editTask; // LinearLayout that can be clicked
        ImageView moveArrows;


        public ItemViewHolder(View itemView) {
            super(itemView);

            id = (TextView) itemView.findViewById(R.id.tvId);
            name = (TextView) itemView.findViewById(R.id.tvTask);
            editTask = (LinearLayout) itemView.findViewById(R.id.llSeqTask);
            moveArrows = (ImageView) itemView.findViewById(R.id.imageArrowsMove);
        }

        @Override
        public void onItemSelected() {

            if (Data.isAudioOn) {
                Data.mpButton.start();
            }

            // Both ends start at the picked row, so a drop without a move leaves list unchanged.
            taskStartPosition = this.getLayoutPosition();
            taskEndPosition = this.getLayoutPosition();
        }

        @Override
        public void onItemClear() {

            if (Data.isAudioOn) {
                Data.mpUnpress.start();
            }
            // Applies the whole drag to list at once, using the start row and the last target row.
            itemMove(taskStartPosition, taskEndPosition);
        }

        public void itemMove(int start_pos, int end_pos)
        {
            TreeMap<String, String> temp = list.get(start_pos);
            list.remove(start_pos);
            list.add(end_pos, temp);
        }
    }

    /**
     * For ids 3, 1, 2 gives "3;1;2"; with no rows it gives "" and the trailing-semicolon trim is
     * skipped.
     */
    public String getSelectedAnswer()
    {
        String curAnswer = "";

        for(String item : mItems)
        {
            curAnswer += item + ";";
        }
        if (!curAnswer.equals(""))
            curAnswer = curAnswer.substring(0, curAnswer.length() - 1);

        return curAnswer;
    }


}

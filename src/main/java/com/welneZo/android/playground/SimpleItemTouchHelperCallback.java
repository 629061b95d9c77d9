/*
 * Connects ItemTouchHelper gestures to an ItemTouchHelperAdapter and to holders that implement
 * ItemTouchHelperViewHolder. Moves and swipes are forwarded with adapter positions; when a gesture
 * starts the holder's onItemSelected is called, and clearView calls its onItemClear when the
 * gesture ends. Rows drag up and down. Swipes must be switched on with setSwipeEnabled and go both
 * ways unless setSwipeFlags or a row tag limits them to the start side. While a row is swiped, a
 * decorator paints a coloured background and an icon behind it.
 */
package com.welneZo.android.playground;

import android.graphics.Canvas;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    /**
     * Defaults: long-press drag on, swipe off, swipes both ways, decorated drawing on;
     * ItemTouchHelper reads them when a gesture begins.
     */
    private boolean isDragEnabled = true;
    private boolean isSwipeEnabled = false;
    private boolean swipeForDelete = false;
    private boolean isNeedChildDraw = true;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags;
        if (swipeForDelete) {
            swipeFlags = ItemTouchHelper.START;
        } else {
            swipeFlags = ItemTouchHelper.END | ItemTouchHelper.START;
        }

        // items tagged as not confirmable may only be swiped towards the start
        if ("can't_confirm".equalsIgnoreCase((String)viewHolder.itemView.getTag()) ) {
            // The tag must be a String or null; a null tag does not match, and a match overrides
            // either choice above.
            swipeFlags = ItemTouchHelper.START;
        }

        // Drags stay vertical in every mode.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }


    public void setDragEnabled(boolean isDragEnabled){
        this.isDragEnabled = isDragEnabled;
    }

    public void setSwipeEnabled(boolean isSwipeEnabled){
        this.isSwipeEnabled = isSwipeEnabled;
    }

    /**
     * Cannot be undone; once called, swipes go only towards the start.
     */
    public void setSwipeFlags(){
        swipeForDelete = true;
    }

    public void setNeedChildDraw(boolean isNeedChildDraw){
        this.isNeedChildDraw = isNeedChildDraw;
    }


    @Override
    public boolean isLongPressDragEnabled() {
        return isDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return isSwipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move happened, so the dragged row stays at the
        // target.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is passed on unchanged; RecyclerSortingListAdapter compares it with START.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition(), direction);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe reaches the holder; the end is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Every holder used with this callback must implement ItemTouchHelperViewHolder, or this
        // cast fails.
        ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
        itemViewHolder.onItemClear();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // With decoration off, only the default translation is drawn.
        if(!isNeedChildDraw){
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        // Left swipes show the not-started colour with a delete icon, right swipes the done colour
        // with a confirm icon; colours resolve through Data.activContext, which must be set.
        new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addSwipeLeftBackgroundColor(ContextCompat.getColor(Data.activContext, R.color.test_status_not_started))
                .addSwipeRightBackgroundColor(ContextCompat.getColor(Data.activContext, R.color.test_status_done))
                .addSwipeLeftActionIcon(R.drawable.delete_white_2)
                .addSwipeRightActionIcon(R.drawable.swipe_confirm)
                .create()
                .decorate();

        // super runs last, so the row is moved by dX and dY after its background is painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}

/*
 * Connects ItemTouchHelper gestures to an ItemTouchHelperAdapter as SimpleItemTouchHelperCallback
 * does, except that every row may swipe either way and both sides look alike. Moves and swipes
 * reach the adapter with adapter positions. When a gesture starts the holder's onItemSelected is
 * called, and onItemClear follows when it ends. With decoration on, both swipe directions paint
 * the same not-started colour with a delete icon.
 */
package com.welneZo.android.playground;

import android.graphics.Canvas;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

public class SimpleItemTouchHelperCallbackTasks extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    /**
     * Defaults: long-press drag on, swipe off, decorated drawing on; ItemTouchHelper reads them
     * when a gesture begins.
     */
    private boolean isDragEnabled = true;
    private boolean isSwipeEnabled = false;
    private boolean swipeForDelete = false;
    private boolean isNeedChildDraw = true;

    public SimpleItemTouchHelperCallbackTasks(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags;
        // Both swipe directions for every row, whatever its tag.
        swipeFlags = ItemTouchHelper.END | ItemTouchHelper.START;

        // Drags stay vertical.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }


    public void setDragEnabled(boolean isDragEnabled){
        this.isDragEnabled = isDragEnabled;
    }

    public void setSwipeEnabled(boolean isSwipeEnabled){
        this.isSwipeEnabled = isSwipeEnabled;
    }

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
        // The direction is passed on unchanged, and the adapter decides what each side means.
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

            // Left and right swipes look the same, with the not-started colour and a delete icon;
            // colours resolve through Data.activContext, which must be set.
            new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    .addSwipeLeftBackgroundColor(ContextCompat.getColor(Data.activContext, R.color.test_status_not_started))
                    .addSwipeRightBackgroundColor(ContextCompat.getColor(Data.activContext, R.color.test_status_not_started))
                    .addSwipeLeftActionIcon(R.drawable.delete_white_2)
                    .addSwipeRightActionIcon(R.drawable.delete_white_2)
                    .create()
                    .decorate();

        // super runs last, so the row is moved by dX and dY after its background is painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}

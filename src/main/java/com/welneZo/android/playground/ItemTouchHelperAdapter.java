/*
 * Receives swipe-dismiss and drag-move events for list positions from a touch helper.
 */
package com.welneZo.android.playground;

public interface ItemTouchHelperAdapter {

    void onItemDismiss(int position, int direction);
    void onItemMove(int fromPosition, int toPosition);
}

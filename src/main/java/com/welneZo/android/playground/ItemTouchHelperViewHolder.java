/*
 * Lets a list row react when a drag or swipe selects it and ends.
 */
package com.welneZo.android.playground;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}

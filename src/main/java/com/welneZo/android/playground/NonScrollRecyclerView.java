/*
 * A RecyclerView that measures itself at the height of all its items and stores that height in its
 * own layout params, so a scrolling parent can show every item without nested scrolling.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class NonScrollRecyclerView extends RecyclerView {

    /*=========================================================================
        Constructor
      =========================================================================*/

    public NonScrollRecyclerView(Context context) {
        super(context);
    }

    public NonScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*=========================================================================
    Overrides
    =========================================================================*/

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // measure with the largest possible height so every item is laid out
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The parent's height spec is replaced; shifting right by two keeps the size within the
        // size bits of a MeasureSpec.
        super.onMeasure(widthMeasureSpec, heightSpec);

        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // Needs existing layout params, so the view must be attached to a parent before it is
        // measured.
        params.height = getMeasuredHeight();
    }
}

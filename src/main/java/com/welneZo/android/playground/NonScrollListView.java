/*
 * A ListView that measures itself at the full height of all its rows and writes that height into
 * its own layout params, so inside a scrolling parent it shows every row instead of scrolling on
 * its own.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    /*=========================================================================
        Constructor
      =========================================================================*/

    public NonScrollListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public NonScrollListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(final Context context) {
        super(context);
    }


    /*=========================================================================
        Overrides
      =========================================================================*/

    @Override
    public void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {

        // measure with the largest possible height so every row is laid out
        final int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The height spec offered by the parent is ignored; shifting right by two keeps the size
        // within the bits MeasureSpec reserves for size, below the two mode bits.
        super.onMeasure(widthMeasureSpec, heightSpec);

        final ViewGroup.LayoutParams params = getLayoutParams();
        // Fixes the layout height to the measured content height; this requires the view to
        // already have layout params, that is, to be attached to a parent.
        params.height = getMeasuredHeight();
    }
}

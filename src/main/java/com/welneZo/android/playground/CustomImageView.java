/*
 * An image view whose height always follows its measured width at a 16:9 ratio. Its three
 * constructors pass straight to AppCompatImageView, so it can be built in code or inflated from
 * layout XML.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImageView extends AppCompatImageView {
    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so getMeasuredWidth holds a width. The height is then
        // width*9/16, truncated, so a width of 1080 gives 607, and this replaces whatever height
        // heightMeasureSpec allowed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get the width measurement
        int width = getMeasuredWidth();

        // Set the height : correct aspect ratio
        int height = (width * 9) / 16;

        // Set the width and the height
        setMeasuredDimension(width, height);
    }
}

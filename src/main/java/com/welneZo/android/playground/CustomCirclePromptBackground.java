package com.welneZo.android.playground;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.CirclePromptBackground;

/**
 * Circle background for tutorial prompts. It overrides update() to fix the initial radius.
 */
public class CustomCirclePromptBackground extends CirclePromptBackground {

    @Override
    public void prepare(PromptOptions options, boolean animating, Rect focalBounds) {
        super.prepare(options, animating, focalBounds);
    }

    @Override
    public void update(PromptOptions options, float focalRadiusFraction, float initialRadiusFraction) {
        // The caller's initialRadiusFraction is ignored, and 0.80 is passed instead, so every
        // prompt starts from 80% of its full radius.
        super.update(options, focalRadiusFraction, 0.80F);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Показывает подсказку на вью по его viewId, с фоном colorPrimaryDark
     * @param activity - Activity с вью
     * @param viewId - viewId вью
     * @param textResId - textResId подсказки из resource
     */
    public static void drawCustomCircleHint(Activity activity, int viewId, int textResId) {
        // Shows the prompt right away. The view with viewId must be found in this activity's
        // layout, or the prompt has no target.
        new MaterialTapTargetPrompt.Builder(activity)
                .setTarget(viewId)
                .setPrimaryText(activity.getString(textResId))
                .setPrimaryTextColour(activity.getResources().getColor(R.color.tutorial_text_color))
                .setSecondaryTextColour(activity.getResources().getColor(R.color.tutorial_text_color))
                .setBackgroundColour(activity.getResources().getColor(R.color.colorPrimaryDark))
                .setPromptBackground(new CustomCirclePromptBackground())
                .show();
    }

    /**
     * Показывает подсказку на вью по его viewId, с фоном colorPrimary и фокусом colorPrimaryDark
     * @param activity - Activity с вью
     * @param viewId - viewId вью
     * @param textResId - textResId подсказки из resource
     */
    public static void drawCustomCircleHintDark(Activity activity, int viewId, int textResId) {
        // Same as drawCustomCircleHint, with the colors swapped: the background is colorPrimary
        // and the focal circle is colorPrimaryDark.
        new MaterialTapTargetPrompt.Builder(activity)
                .setTarget(viewId)
                .setPrimaryText(activity.getString(textResId))
                .setPrimaryTextColour(activity.getResources().getColor(R.color.tutorial_text_color))
                .setSecondaryTextColour(activity.getResources().getColor(R.color.tutorial_text_color))
                .setBackgroundColour(activity.getResources().getColor(R.color.colorPrimary))
                .setFocalColour(activity.getResources().getColor(R.color.colorPrimaryDark))
                .setPromptBackground(new CustomCirclePromptBackground())
                .show();
    }

    /**
     * Показывает подсказку на вью, с фоном colorPrimaryDark
     * @param activity - Activity с вью
     * @param view - вью
     * @param textResId - textResId подсказки из resource
     */
    public static void drawCustomCircleHint(Activity activity, View view, int textResId) {
        // Takes the View itself, for views that have no id or live outside the activity's layout.
        new MaterialTapTargetPrompt.Builder(activity)
                .setTarget(view)
                .setPrimaryText(activity.getString(textResId))
                .setPrimaryTextColour(activity.getResources().getColor(R.color.tutorial_text_color))
                .setSecondaryTextColour(activity.getResources().getColor(R.color.tutorial_text_color))
                .setBackgroundColour(activity.getResources().getColor(R.color.colorPrimaryDark))
                .setPromptBackground(new CustomCirclePromptBackground())
                .show();
    }

}

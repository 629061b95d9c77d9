/*
 * Fills the label fields of Constants from string resources and creates the shared sound players
 * in Data, all inside the constructor. Adapters compare row data against these labels and play
 * Data.mpButton on taps, so this must run before them, with a context that can resolve the
 * resources.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.media.MediaPlayer;

public class SystemInitialization {

    public SystemInitialization (Context context) {
        // The status and mode labels set here are the values the adapters match against; for
        // example, a row whose mode equals TEST_MODE_EXAM starts as code "1".
        Constants.LESSON_STATUS_IN_PROGRESS = context.getString(R.string.lesson_status_in_progress);
        Constants.LESSON_STATUS_COMPLETED = context.getString(R.string.lesson_status_completed);
        Constants.LESSON_STATUS_NOT_STARTED = context.getString(R.string.lesson_status_not_starter);
        Constants.TEST_MODE_EXAM = context.getString(R.string.test_mode_check_of_knowledge);
        Constants.TEST_MODE_TRAINING = context.getString(R.string.test_mode_training);
        Constants.FILTER_ITEM_ALL = context.getString(R.string.filter_all);
        Constants.FILTER_ITEM_NOT_SELECTED = context.getString(R.string.not_selected_filter);
        Constants.TASK_TYPE_SORTING = context.getString(R.string.task_type_sorting);
        Constants.TASK_TYPE_QUIZ = context.getString(R.string.task_type_quiz);
        Constants.TASK_TYPE_WORDS = context.getString(R.string.task_type_words);
        Constants.TASK_TYPE_CHECKBOX = context.getString(R.string.task_type_checkbox);
        Constants.TASK_TYPE_SEQUENCE = context.getString(R.string.task_type_sequence);
        Constants.TASK_TYPE_MATCHING = context.getString(R.string.task_type_matching);
        Constants.TASK_TYPE_INFO = context.getString(R.string.task_type_info);

        // Each player is created once and stored statically; callers only start them, such as
        // mpButton when Data.isAudioOn is set.
        Data.mpButton = MediaPlayer.create(context, R.raw.knopka1);
        Data.mpSwipe = MediaPlayer.create(context, R.raw.swipe);
        Data.mpUnpress = MediaPlayer.create(context, R.raw.unpress);
        Data.mpCorrectAnswer = MediaPlayer.create(context, R.raw.correct);
        Data.mpIncorrectAnswer = MediaPlayer.create(context, R.raw.incorrect);
        Data.mpPublic = MediaPlayer.create(context, R.raw.public_music);
        Data.mpPlayTest = MediaPlayer.create(context, R.raw.play_test);
        Data.mpResult5 = MediaPlayer.create(context, R.raw.result_5);
        Data.mpResult4 = MediaPlayer.create(context, R.raw.result_4);
        Data.mpResultBad = MediaPlayer.create(context, R.raw.result_bad);
    }
}

/*
 * Shows a typed-answer task taken from Data.wordsList at activityPlayLesson.wordsIterator.
 * initData clears the field and switches the keyboard to numbers or text according to
 * "answer_type". checkAnswer hides the keyboard, trims the input, records a result that ignores
 * letter case, and then either submits it and continues play (MODE_PLAY) or shows the correct
 * result.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import java.util.TreeMap;

public class FragmentPlayWord extends FragmentBasePlay {

    EditText answer;
    String correctAnswer;
    /**
     * A value of "1" selects numeric input; any other value selects text input.
     */
    String answerType;
    String selected;

    public FragmentPlayWord(ActivityPlayLesson_v2 _activityPlayLesson) {
        super(_activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView;
        fragmentView = inflater.inflate(R.layout.activity_play_words, container, false);
        super.initMediaResources(fragmentView);
        answer = fragmentView.findViewById(R.id.etAnswer);
        return fragmentView;
    }

    @Override
    public void initData() {
        // The same EditText is reused across tasks, so the previous answer is cleared first.
        answer.setText("");
        TreeMap<String,String> mapData =  Data.wordsList.get(activityPlayLesson.wordsIterator);
        basePlayQuestion.setText(mapData.get("question"));
        correctAnswer = mapData.get("answer");
        answerType = mapData.get("answer_type");
        taskId = mapData.get("tasks_id");
        // With "1" the field takes digits only; otherwise it takes multi-line text and capitalises
        // each word.
        if (answerType.equals("1")) {
            answer.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            answer.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
        }
        // Media for this task is selected by the same wordsIterator index as the question.
        activityPlayLesson.initMedia(Data.wordsImages.get(activityPlayLesson.wordsIterator),
                Data.wordsAudio.get(activityPlayLesson.wordsIterator),
                Data.wordsFile.get(activityPlayLesson.wordsIterator),
                mapData.get("file_name"),
                mapData.get("youtube"));
    }

    @Override
    public void checkAnswer() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(answer.getWindowToken(), 0);
        // Surrounding spaces are removed; for example, "  Paris " becomes "Paris".
        selected = answer.getText().toString().trim();


        saveTempResult();
        if (activityPlayLesson.mode == ActivityPlayLesson_v2.MODE_PLAY) {

            SQLExecutor executor = new SQLExecutor();
            // The fields after the leading code are: the trimmed input, the expected answer, user
            // id, task id and lesson id.
            String[] args = {"69", selected, correctAnswer, Data.userId, taskId, activityPlayLesson.lessonId};
            executor.execute(args);
            activityPlayLesson.continuePlay();
        } else {
            activityPlayLesson.showCorrectResult();
            if (activityPlayLesson.isCooperate) {
                updateCooperateUserScore(activityPlayLesson);
            }
        }
    }



    public void saveTempResult(){
        TreeMap<String,String> temp = new TreeMap<>();
        temp.put("tasks_id",taskId);
        temp.put("name", basePlayQuestion.getText().toString());
        // Letter case is ignored; for example, "paris" against "Paris" stores "1". Inner spacing
        // must still match exactly.
        temp.put("correct", selected.equalsIgnoreCase(correctAnswer) ? "1" : "0");
        temp.put("type", Constants.TASK_TYPE_WORDS);
        temp.put("selected",""+selected);
        Data.lessonResults.add(temp);
        // Keeps the image list index-aligned with lessonResults.
        Data.lessonResultsImages.add(Data.wordsImages.get(activityPlayLesson.wordsIterator));
    }


}

/*
 * Shows the review of one free-text word task. onCreateView binds the views for the selected and
 * correct answers, and initData fills them from Data.wordsList and the saved lesson result. An
 * answer counts as right when it matches the expected text with case ignored. That same test
 * chooses the sound, played only when audio is on and correct answers are shown, and the green or
 * red background. The task's media is then handed to the hosting activity.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TreeMap;

public class FragmentResultWords extends FragmentBaseResult {
    TextView selectedAnswer;
    TextView correctAnswer;
    String selected;
    String correct;

    public FragmentResultWords(BaseMultimediaPlay activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_words_detail_result, container, false);
        super.initMediaResources(view);

        selectedAnswer = (TextView) view.findViewById(R.id.tvResDetSelected);
        correctAnswer = (TextView) view.findViewById(R.id.tvResDetCorrect);

        return view;
    }

    @Override
    public void initData(int currentTaskNum, int currentAnswerNum) {

        TreeMap<String, String> currentTask = Data.wordsList.get(currentTaskNum);

        baseResultsQuestion.setText(currentTask.get("question"));
        selected = Data.lessonResults.get(currentAnswerNum).get("selected");
        correct = currentTask.get("answer");
        selectedAnswer.setText(selected);
        correctAnswer.setText(correct);
        // An empty explanation hides the block; any other text is shown inside it.
        if (!currentTask.get("explanation").equals("")){
            baseExplanationLayout.setVisibility(View.VISIBLE);
            basePlayExplanation.setText(currentTask.get("explanation"));
        }else{
            baseExplanationLayout.setVisibility(View.GONE);
        }

        if (Data.isAudioOn && Data.showResultMode == MODE_SHOW_CORRECT) {
            // The match ignores only case: "Paris" equals "paris", but "Paris " with a trailing
            // space does not match.
            if (selected.equalsIgnoreCase(correct)) {
                Data.mpCorrectAnswer.start();
            } else {
                Data.mpIncorrectAnswer.start();
            }
        }

        // The background is chosen whatever the audio setting, so the answer is always coloured.
        if (selected.equalsIgnoreCase(correct)) {
            selectedAnswer.setBackground(getContext().getDrawable(R.drawable.button_green));
        } else {
            selectedAnswer.setBackground(getContext().getDrawable(R.drawable.button_red));
        }

        activityPlayLesson.initMedia(
                Data.wordsImages.get(currentTaskNum),
                Data.wordsAudio.get(currentTaskNum),
                Data.wordsFile.get(currentTaskNum),
                currentTask.get("file_name"),
                currentTask.get("youtube")
        );
    }

}

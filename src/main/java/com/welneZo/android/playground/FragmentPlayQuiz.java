/*
 * Shows a four-choice quiz task taken from Data.quizList at activityPlayLesson.quizIterator. Each
 * answer button's listener turns its view id into a choice number from 1 to 4, stores a result
 * row, and then either submits it and continues play (MODE_PLAY) or shows the correct result.
 * Choices are compared with correctAnswer as integers. The no-argument checkAnswer is empty
 * because answers arrive only through button clicks.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import java.util.TreeMap;

public class FragmentPlayQuiz extends FragmentBasePlay {

    /**
     * Button ids in choice order; a position plus one gives the choice number that is stored and
     * submitted.
     */
    int[] answers;

    Button answer1, answer2, answer3, answer4;
    /**
     * Overwritten by each click; it stays 0 until some button has been pressed.
     */
    int selected = 0;


    public FragmentPlayQuiz(ActivityPlayLesson_v2 _activityPlayLesson) {
        super(_activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView;
        fragmentView = inflater.inflate(R.layout.activity_play_quiz, container, false);
        super.initMediaResources(fragmentView);

        answers = new int[]{R.id.btAnsw1, R.id.btAnsw2, R.id.btAnsw3, R.id.btAnsw4};

        answer1 = fragmentView.findViewById(R.id.btAnsw1);
        answer2 = fragmentView.findViewById(R.id.btAnsw2);
        answer3 = fragmentView.findViewById(R.id.btAnsw3);
        answer4 = fragmentView.findViewById(R.id.btAnsw4);

        for (int id : answers) {
            // The enhanced-for variable is effectively final, so each listener captures its own
            // button id.
            fragmentView.findViewById(id).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkAnswer(id);
                }
            });
        }


        return fragmentView;
    }


    @Override
    public void initData() {
        // Any failure here is printed and swallowed, for example a missing row or a "quiz_correct"
        // value that Integer.parseInt rejects. Fields set before the failure keep their new
        // values, and the rest keep the previous task's values.
        try {


            TreeMap<String, String> mapData = Data.quizList.get(activityPlayLesson.quizIterator);
            basePlayQuestion.setText(mapData.get("quiz_question"));
            answer1.setText(mapData.get("quiz_answer1"));
            answer2.setText(mapData.get("quiz_answer2"));
            answer3.setText(mapData.get("quiz_answer3"));
            answer4.setText(mapData.get("quiz_answer4"));
            // The stored value is the 1-based button number; for example, "3" means btAnsw3 is
            // correct.
            correctAnswer = Integer.parseInt(mapData.get("quiz_correct"));
            taskId = mapData.get("tasks_id");

            activityPlayLesson.initMedia(Data.quizImages.get(activityPlayLesson.quizIterator),
                    Data.quizAudio.get(activityPlayLesson.quizIterator),
                    Data.quizFile.get(activityPlayLesson.quizIterator),
                    mapData.get("file_name"),
                    mapData.get("youtube"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void checkAnswer(int id) {
        // The click sound plays only when audio is enabled in Data.
        if (Data.isAudioOn) {
            Data.mpButton.start();
        }
        // Maps the clicked id to its 1-based position; for example, R.id.btAnsw2 sits at index 1,
        // so selected becomes 2. If no id matches, selected keeps its previous value.
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] == id) {
                selected = i + 1;
            }
        }

        saveTempResult();
        if (activityPlayLesson.mode == ActivityPlayLesson_v2.MODE_PLAY) {

            SQLExecutor executor = new SQLExecutor();
            // The integers are turned into strings by concatenation, because the executor takes a
            // String array.
            String[] args = {"10", selected + "", correctAnswer + "", Data.userId, taskId, activityPlayLesson.lessonId + ""};
            executor.execute(args);
            activityPlayLesson.continuePlay();
        } else {
            activityPlayLesson.showCorrectResult();
            if (activityPlayLesson.isCooperate) {
                updateCooperateUserScore(activityPlayLesson);
            }
        }
    }


    public void saveTempResult() {
        TreeMap<String, String> temp = new TreeMap<>();
        temp.put("tasks_id", taskId);
        temp.put("name", basePlayQuestion.getText().toString());
        // This is a plain int comparison; for example, selected 2 against correctAnswer 2 stores
        // "1".
        temp.put("correct", selected == correctAnswer ? "1" : "0");
        temp.put("type", Constants.TASK_TYPE_QUIZ);
        temp.put("selected", "" + selected);
        Data.lessonResults.add(temp);
        Data.lessonResultsImages.add(Data.quizImages.get(activityPlayLesson.quizIterator));
    }

    /**
     * Left empty on purpose: the quiz is checked through checkAnswer(int), which each button
     * calls.
     */
    @Override
    public void checkAnswer() {
    }
}

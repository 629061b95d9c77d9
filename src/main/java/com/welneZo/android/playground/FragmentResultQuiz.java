/*
 * Shows the detailed result of one four-answer quiz question: the answers are set on four buttons,
 * whose backgrounds show the correct answer in green and a wrong choice in red. The stored
 * selection and quiz_correct are both 1-based answer numbers held as strings and compared with
 * string equality. initData needs the buttons found by onCreateView first, and it ends by handing
 * the question's media to the playing activity.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.TreeMap;

public class FragmentResultQuiz extends FragmentBaseResult {

    Button answer1, answer2, answer3, answer4;
    Button[] answers;

    public FragmentResultQuiz(BaseMultimediaPlay activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_quiz_detail_result, container, false);
        super.initMediaResources(v);
        answer1 = v.findViewById(R.id.btResAnsw1);
        answer2 = v.findViewById(R.id.btResAnsw2);
        answer3 = v.findViewById(R.id.btResAnsw3);
        answer4 = v.findViewById(R.id.btResAnsw4);

        // Order matters: answers[i] is the button for answer number i+1.
        answers = new Button[]{answer1, answer2, answer3, answer4};

        return v;
    }

    @Override
    public void initData(int index, int indexResult) {
        TreeMap<String, String> treeMap = Data.quizList.get(index);
        baseResultsQuestion.setText(treeMap.get("quiz_question"));
        answer1.setText(treeMap.get("quiz_answer1"));
        answer2.setText(treeMap.get("quiz_answer2"));
        answer3.setText(treeMap.get("quiz_answer3"));
        answer4.setText(treeMap.get("quiz_answer4"));

        if (!treeMap.get("explanation").equals("")) {
            baseExplanationLayout.setVisibility(View.VISIBLE);
            basePlayExplanation.setText(treeMap.get("explanation"));
        } else {
            baseExplanationLayout.setVisibility(View.GONE);
        }

        String select = Data.lessonResults.get(indexResult).get("selected");
        String correct = treeMap.get("quiz_correct");

        if (Data.isAudioOn && Data.showResultMode == MODE_SHOW_CORRECT) {
            if (select.equals(correct)) {
                Data.mpCorrectAnswer.start();
            } else {
                Data.mpIncorrectAnswer.start();
            }
        }

        // Example with correct "2" and selection "4": button 2 turns green, button 4 red, and
        // buttons 1 and 3 get the plain background. When the selection equals the correct number,
        // that button is set green twice. A selection outside "1" to "4", or an empty one, marks
        // no button red and leaves only the correct one green.
        for (int i = 0; i < answers.length; i++) {
            if (("" + (i + 1)).equals(correct)) {
                answers[i].setBackgroundResource(R.drawable.button_green);
            }
            if (("" + (i + 1)).equals(select)) {
                answers[i].setBackgroundResource(select.equals(correct) ? R.drawable.button_green : R.drawable.button_red);
            }
            if (!("" + (i + 1)).equals(select) && !("" + (i + 1)).equals(correct)) {
                answers[i].setBackgroundResource(R.drawable.button_background);
            }
        }

        activityPlayLesson.initMedia(Data.quizImages.get(index),
                Data.quizAudio.get(index), Data.quizFile.get(index),
                treeMap.get("file_name"), treeMap.get("youtube"));
    }
}

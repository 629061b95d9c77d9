/*
 * Shows the detailed result of one checkbox question: the question, an optional explanation, and a
 * list of its tasks that AdapterCheckboxTasksResult marks against the learner's selected ids and
 * the correct ids. onCreateView finds the views and sets the column mapping; initData, which must
 * come after it, fills them from the static Data lists and hands the question's media to the
 * playing activity.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class FragmentResultCheckbox extends FragmentBaseResult {

    ListView listView;
    String[] from;
    int[] to;

    public FragmentResultCheckbox(BaseMultimediaPlay activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_checkbox_detailed_result, container, false);
        super.initMediaResources(v);
        listView = v.findViewById(R.id.lvPlayCheckTasks);

        // Maps the "id" and "task_text" keys of each task map to the row's id text and its
        // checkbox.
        from = new String[]{
                "id", "task_text"
        };
        to = new int[]{
                R.id.tvId, R.id.cbTask
        };

        listView.setDividerHeight(0);

        return v;
    }

    @Override
    public void initData(int index, int indexResult) {
        // index picks the question from the per-question lists in Data and indexResult picks the
        // learner's answer in Data.lessonResults; they are separate indexes and need not be equal.
        TreeMap<String, String> treeMap = Data.checkboxList.get(index);
        baseResultsQuestion.setText(treeMap.get("question"));
        if (!treeMap.get("explanation").equals("")) {
            baseExplanationLayout.setVisibility(View.VISIBLE);
            basePlayExplanation.setText(treeMap.get("explanation"));
        } else {
            baseExplanationLayout.setVisibility(View.GONE);
        }

        // Both are ';'-separated id lists, e.g. "3;7" becomes [3, 7]; an empty string gives a list
        // holding one empty string, not an empty list.
        List<String> correctList = Arrays.asList(treeMap.get("correct").split(";"));
        List<String> selectList = Arrays.asList(Data.lessonResults.get(indexResult).get("selected").split(";"));

        LinkedList<TreeMap<String, String>> tasksList = Data.test_checkbox_tasks.get(index);
        // Outside MODE_LOAD_RESULTS the shuffled copy of the tasks is shown instead of the stored
        // order.
        if (ActivityLessonDetailedResults.mode != ActivityLessonDetailedResults.MODE_LOAD_RESULTS){
            tasksList = Data.test_checkbox_tasks_shuffled.get(index);
        }

        AdapterCheckboxTasksResult adapter = new AdapterCheckboxTasksResult(getContext(), tasksList, R.layout.item_checkbox_tasks_result,
                from, to, selectList, correctList);

        listView.setAdapter(adapter);

        // The sound follows the result's stored "correct" flag, with "1" meaning right, rather
        // than comparing the two lists here.
        if (Data.isAudioOn && Data.showResultMode == MODE_SHOW_CORRECT) {
            if (Data.lessonResults.get(indexResult).get("correct").equals("1")) {
                Data.mpCorrectAnswer.start();
            } else {
                Data.mpIncorrectAnswer.start();
            }
        }

        activityPlayLesson.initMedia(Data.checkboxImages.get(index),
                Data.checkboxAudio.get(index), Data.checkboxFile.get(index),
                treeMap.get("file_name"), treeMap.get("youtube"));
    }
}

/*
 * Shows the detailed result of one sequence question as a list in the learner's order: each row
 * holds the id placed at that position, the id that belongs there, the placed task's text and its
 * correct position. initData reads the question from Data.sequenceList and the selection from
 * Data.lessonResults, and matches selected ids to task maps. It then gives the rows to
 * AdapterSequenceDetailedResult, plays a right or wrong sound and passes the media to the playing
 * activity.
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

public class FragmentResultSequence extends FragmentBaseResult {
    static final String COLUMN_SELECTED_ID = "selectedId";
    static final String COLUMN_CORRECT_ID = "correctId";
    static final String COLUMN_CORRECT_POSITION = "correctPosition";

    ListView listView;
    String[] from;
    int[] to;

    public FragmentResultSequence(BaseMultimediaPlay activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_sequence_detailed_result, container, false);
        super.initMediaResources(v);
        listView = v.findViewById(R.id.lvTasks);

        from = new String[]{
                COLUMN_SELECTED_ID, COLUMN_CORRECT_ID, "task_text", COLUMN_CORRECT_POSITION};
        to = new int[]{
                R.id.tvId, R.id.cbTask
        };

        listView.setDividerHeight(0);

        return v;
    }

    @Override
    public void initData(int index, int indexResult) {
        TreeMap<String, String> treeMap = Data.sequenceList.get(index);
        baseResultsQuestion.setText(treeMap.get("question"));
        if (!treeMap.get("explanation").equals("")) {
            baseExplanationLayout.setVisibility(View.VISIBLE);
            basePlayExplanation.setText(treeMap.get("explanation"));
        } else {
            baseExplanationLayout.setVisibility(View.GONE);
        }

        List<String> correctList = Arrays.asList(treeMap.get("correct").split(";"));
        List<String> selectList = Arrays.asList(Data.lessonResults.get(indexResult).get("selected").split(";"));

        // The stored order is used only in MODE_LOAD_RESULTS; other modes read the shuffled copy.
        LinkedList<TreeMap<String, String>> tasks = Data.test_sequence_tasks.get(index);
        if (ActivityLessonDetailedResults.mode != ActivityLessonDetailedResults.MODE_LOAD_RESULTS) {
            tasks = Data.test_sequence_tasks_shuffled.get(index);
        }

        LinkedList<TreeMap<String, String>> sequenceToAdapter = new LinkedList<>();

        TreeMap<String, String> selected;

        // Walks selections only while a correct id exists at the same place, so there are never
        // more rows than entries in the shorter list; a selected id found in no task adds no row,
        // which shifts later rows up. Example: selection "7;5", correct "5;7", task 5 with
        // position "1" and task 7 with "2": row 0 holds 7, 5, task 7's text and "2"; row 1 holds
        // 5, 7, task 5's text and "1".
        for (int i = 0; i < selectList.size(); i++) {
            if (i < correctList.size()) {
                selected = new TreeMap<>();
                for (int j = 0; j < tasks.size(); j++) {
                    TreeMap<String, String> taskMap = tasks.get(j);
                    if (taskMap.get("id").equals(selectList.get(i))) {
                        selected.put(COLUMN_SELECTED_ID, selectList.get(i));
                        selected.put(COLUMN_CORRECT_ID, correctList.get(i));
                        selected.put("task_text", taskMap.get("task_text"));
                        selected.put(COLUMN_CORRECT_POSITION, taskMap.get("position"));

                        sequenceToAdapter.add(selected);

                        // Stops at the first task with that id, so with duplicate ids the earliest
                        // one is used.
                        break;
                    }
                }
            }
        }

        AdapterSequenceDetailedResult adapter = new AdapterSequenceDetailedResult(getContext(),
                sequenceToAdapter, R.layout.item_sequence_task_result, from, to);

        listView.setAdapter(adapter);

        if (Data.isAudioOn && Data.showResultMode == MODE_SHOW_CORRECT) {
            // Exact order matters: in the example above both lists hold the same ids in a
            // different order, so the wrong-answer sound plays.
            if (correctList.equals(selectList)) {
                Data.mpCorrectAnswer.start();
            } else {
                Data.mpIncorrectAnswer.start();
            }
        }

        activityPlayLesson.initMedia(Data.sequenceImages.get(index),
                Data.sequenceAudio.get(index), Data.sequenceFile.get(index),
                treeMap.get("file_name"), treeMap.get("youtube"));
    }
}

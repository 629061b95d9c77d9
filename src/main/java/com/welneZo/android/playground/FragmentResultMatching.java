/*
 * Shows the detailed result of one matching question: for each task in order it pairs the task's
 * text with the answer text of the task id the learner set against it, along with the chosen and
 * correct ids and the chosen task's 1-based position. initData builds these rows with
 * getSelectedTaskInfo, which returns its results through the selectedText and
 * selectedCorrectPosition fields, so each row must be stored right after its lookup. The rows go
 * to AdapterMatchingDetailedResult, and a sound plays according to whether the whole selection
 * equals the correct list in order.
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

public class FragmentResultMatching extends FragmentBaseResult {
    /**
     * Row keys shared by the maps built in initData and the from array given to the adapter.
     */
    static final String COLUMN_SELECTED_ID = "selectedId";
    static final String COLUMN_CORRECT_ID = "correctId";
    static final String COLUMN_CORRECT_POSITION = "correctPosition";

    ListView listView;
    String[] from;
    int[] to;
    /**
     * Outputs of getSelectedTaskInfo, overwritten on every call.
     */
    String selectedText;
    String selectedCorrectPosition;

    public FragmentResultMatching(BaseMultimediaPlay activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_sequence_detailed_result, container, false);
        super.initMediaResources(v);
        listView = v.findViewById(R.id.lvTasks);

        from = new String[]{
                COLUMN_SELECTED_ID, COLUMN_CORRECT_ID, "task_text", "answer", COLUMN_CORRECT_POSITION
        };
        to = new int[]{
                R.id.tvId, R.id.cbTask
        };

        listView.setDividerHeight(0);

        return v;
    }

    @Override
    public void initData(int index, int indexResult) {
        TreeMap<String, String> treeMap = Data.matchingList.get(index);

        baseResultsQuestion.setText(treeMap.get("question"));

        // explanation

        if (!treeMap.get("explanation").equals("")) {
            baseExplanationLayout.setVisibility(View.VISIBLE);
            basePlayExplanation.setText(treeMap.get("explanation"));
        } else {
            baseExplanationLayout.setVisibility(View.GONE);
        }

        // correct answers

        final List<String> correctList = Arrays.asList(treeMap.get("correct").split(";"));
        // Both are ';'-separated task ids; the code treats entry j of each as the id set against
        // task j, the learner's and the correct one.
        final List<String> selectList = Arrays.asList(Data.lessonResults.get(indexResult).get("selected").split(";"));

        // tasks_matching

        LinkedList<TreeMap<String, String>> matchingTasks = new LinkedList<>();

        TreeMap<String, String> tasks;

        // One row per task, but only while selections remain, so there are min(task count,
        // selection count) rows. Example: tasks with ids 10, 11, 12 and selection "12;10": row 0
        // holds task 10's text with task 12's answer and position "3", row 1 holds task 11's text
        // with task 10's answer and position "1", and task 12 gets no row.
        for (int j = 0; j < Data.test_matching_tasks.get(index).size(); j++) {
            tasks = new TreeMap<>();
            if (j < selectList.size()){
                // Sets selectedText and selectedCorrectPosition as fields; if no id matches, both
                // are empty.
                getSelectedTaskInfo(selectList.get(j), index);
                tasks.put(COLUMN_SELECTED_ID, selectList.get(j));
                // Assumes correctList has at least as many entries as selectList, else this throws.
                tasks.put(COLUMN_CORRECT_ID, correctList.get(j));
                tasks.put("task_text", Data.test_matching_tasks.get(index).get(j).get("task_text"));
                tasks.put("selected text", selectedText);
                tasks.put(COLUMN_CORRECT_POSITION, selectedCorrectPosition);
                matchingTasks.add(tasks);
            }
        }

        AdapterMatchingDetailedResult adapter = new AdapterMatchingDetailedResult(getContext(), matchingTasks, R.layout.item_matching_task_result_v2,
                from, to);

        listView.setAdapter(adapter);

        if (Data.isAudioOn && Data.showResultMode == MODE_SHOW_CORRECT) {
            // List equality compares element by element in order, so the same ids in a different
            // order count as wrong.
            if (correctList.equals(selectList)) {
                Data.mpCorrectAnswer.start();
            } else {
                Data.mpIncorrectAnswer.start();
            }
        }

        activityPlayLesson.initMedia(Data.matchingImages.get(index),
                Data.matchingAudio.get(index), Data.matchingFile.get(index), treeMap.get("file_name"), treeMap.get("youtube"));
    }

    /**
     * Searches the question's tasks for taskId and stores that task's "answer" and its 1-based
     * index as a string. The loop does not stop at a match, so with duplicate ids the last one
     * wins. Any exception, such as a task with no "id", is printed and keeps whatever was set
     * before it.
     */
    public void getSelectedTaskInfo(String taskId, int questionIndex) {
        selectedText = "";
        selectedCorrectPosition = "";
        try {
            for (int i = 0; i < Data.test_matching_tasks.get(questionIndex).size(); i++) {
                TreeMap<String, String> matchTasksMap = Data.test_matching_tasks.get(questionIndex).get(i);
                if (matchTasksMap.get("id").equals(taskId)) {
                    selectedCorrectPosition = "" + (i+1);
                    selectedText = matchTasksMap.get("answer");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


}

/*
 * Shows the review screen for one sorting task, where each item was placed into one of two groups.
 * onCreateView inflates the layout and binds the list and the two group headers, and initData then
 * fills them from the shared Data store, so initData needs the view to exist first. initData
 * splits the semicolon-separated correct and selected groupings and builds one row per item for
 * AdapterSortingTasksResults. When audio is on and correct answers are shown, it plays a right or
 * wrong sound, and it passes the task's media to the hosting activity.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class FragmentResultSorting extends FragmentBaseResult {
    ListView lvFirstAnswer;
    TextView header1, header2;
    /**
     * Matches correctAnswersList by index: entry i holds the group chosen for sorting item i,
     * taken from a semicolon-separated string.
     */
    List<String> correctAnswersList;
    List<String> selectedAnswersList;
    String[] from;
    int[] to;

    public FragmentResultSorting(BaseMultimediaPlay activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_sorting_answers, container, false);
        super.initMediaResources(view);
        lvFirstAnswer = (ListView) view.findViewById(R.id.lvDetailSortTask);

        header1 = (TextView) view.findViewById(R.id.tvHeader1);
        header2 = (TextView) view.findViewById(R.id.tvHeader2);

        return view;
    }

    @Override
    public void initData(int currentTaskNum, int currentAnswerNum) {

        // получаем задание
        TreeMap<String, String> currentTask = Data.sortingList.get(currentTaskNum);

        baseResultsQuestion.setText(currentTask.get("sort_question"));
        // An empty explanation hides the whole explanation block instead of showing a blank one.
        if (!currentTask.get("explanation").equals("")){
            baseExplanationLayout.setVisibility(View.VISIBLE);
            basePlayExplanation.setText(currentTask.get("explanation"));
        }else{
            baseExplanationLayout.setVisibility(View.GONE);
        }

        LinkedList<TreeMap<String,String>> listDetail = new LinkedList<TreeMap<String,String>>();
        header1.setText(currentTask.get("sort_answer1"));
        header2.setText(currentTask.get("sort_answer2"));

        // Splitting "1;2;1" gives ["1","2","1"], one group per item by position; Arrays.asList
        // returns a fixed-size list over that array.
        correctAnswersList = Arrays.asList(currentTask.get("correct").split(";"));
        selectedAnswersList = Arrays.asList(Data.lessonResults.get(currentAnswerNum).get("selected").split(";"));

        // Rows follow the task's item list, so correctAnswersList needs at least as many entries
        // as there are items, while a shorter selectedAnswersList falls back to "1".
        for (int i=0; i<Data.test_sorting_tasks.get(currentTaskNum).size();i++){
            TreeMap<String, String> item = new TreeMap<String, String>();
            item.put("task_text", Data.test_sorting_tasks.get(currentTaskNum).get(i).get("task_text"));
            // если ответа нет, по умолчанию первая группа
            item.put("selected_answer", i < selectedAnswersList.size() ? selectedAnswersList.get(i) : "1");
            item.put("correct_answer", correctAnswersList.get(i));
            listDetail.add(item);
        }

        from = new String[]{"task_text"};
        to = new int[]{R.id.tvSortTaskText1};

        AdapterSortingTasksResults adapterSortingTasks = new AdapterSortingTasksResults(getContext(), listDetail, R.layout.item_adapter_sort_tasks_result_v2, from, to);

        lvFirstAnswer.setAdapter(adapterSortingTasks);
        lvFirstAnswer.setDividerHeight(0);

        if (Data.isAudioOn && Data.showResultMode == MODE_SHOW_CORRECT) {
            // List equality compares the entries in order, so the correct sound plays only when
            // both lists have the same length and every item sits in its expected group.
            if (correctAnswersList.equals(selectedAnswersList)) {
                Data.mpCorrectAnswer.start();
            } else {
                Data.mpIncorrectAnswer.start();
            }
        }

        activityPlayLesson.initMedia( Data.sortingImages.get(currentTaskNum),
                                        Data.sortingAudio.get(currentTaskNum),
                                        Data.sortingFile.get(currentTaskNum),
       currentTask.get("file_name"), currentTask.get("youtube"));
    }

}

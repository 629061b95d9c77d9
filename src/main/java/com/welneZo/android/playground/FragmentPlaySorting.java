/*
 * Shows a sorting task: two category labels and a list of items that the player sorts by swiping.
 * initData splits the semicolon-separated "correct" value and writes each part into the matching
 * item's map as "correctId", by position, before passing the items to RecyclerSortingListAdapter.
 * The answer arrives through checkAnswer(String); the trailing character is removed from that
 * string and the result is compared exactly with the stored correct value. The result is then
 * submitted with play continuing (MODE_PLAY), or the correct result is shown.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class FragmentPlaySorting extends FragmentBasePlay {


    /**
     * Labels for the two categories, filled from "sort_answer1" and "sort_answer2".
     */
    TextView first, second;
     RecyclerView recyclerView;
     RecyclerSortingListAdapter recyclerAdapter;

    String subtasksId;
    String correctAnswer;
    /**
     * One entry per item, in item order, taken from correctAnswer; it is public, so other classes
     * can read it.
     */
    public List<String> correctAnswers;
    String selected;



    public FragmentPlaySorting(ActivityPlayLesson_v2 _activityPlayLesson) {
        super(_activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView;
        fragmentView = inflater.inflate(R.layout.activity_play_sorting, container, false);
        super.initMediaResources(fragmentView);

        first = fragmentView.findViewById(R.id.tvSortCorrect);
        second = fragmentView.findViewById(R.id.tvSortIncorrect);
        recyclerView = fragmentView.findViewById(R.id.listViewAnswers);



        return fragmentView;
    }


    @Override
    public void initData() {
        
        TreeMap<String,String> mapData =  Data.sortingList.get(activityPlayLesson.sortIterator);
        basePlayQuestion.setText(mapData.get("sort_question"));
        first.setText(mapData.get("sort_answer1"));
        second.setText(mapData.get("sort_answer2"));
        subtasksId = mapData.get("id");
        taskId = mapData.get("tasks_id");
        correctAnswer = mapData.get("correct");
        // For example, "1;2;1" becomes ["1","2","1"], a fixed-size list backed by the split array.
        correctAnswers = Arrays.asList(correctAnswer.split(";"));

        activityPlayLesson.initMedia(Data.sortingImages.get(activityPlayLesson.sortIterator),
                Data.sortingAudio.get(activityPlayLesson.sortIterator),
                Data.sortingFile.get(activityPlayLesson.sortIterator),
                mapData.get("file_name"),
                mapData.get("youtube"));

        // With no items, play continues at once, but the method does not return, so the adapter is
        // still set up or updated with the empty list.
        if (Data.test_sorting_tasks.get(activityPlayLesson.sortIterator).size() == 0) {
            activityPlayLesson.continuePlay();
        }

        // Item i gets the i-th part of correctAnswer; with "1;2;1", item 0 gets "1" and item 1
        // gets "2". If there are more items than parts, get throws IndexOutOfBoundsException. The
        // maps in Data are changed in place.
        for (int i = 0; i < Data.test_sorting_tasks.get(activityPlayLesson.sortIterator).size(); i++) {
            Data.test_sorting_tasks.get(activityPlayLesson.sortIterator).get(i).put("correctId", correctAnswers.get(i));
        }


        // Only the first task shown builds the adapter and swipe helper; later tasks just swap data
        // into the same adapter.
        if (recyclerAdapter == null) {

            // The shared context is set only on the first call, when the adapter is built.
            Data.activContext = getContext();

            recyclerAdapter = new RecyclerSortingListAdapter(this, Data.test_sorting_tasks.get(activityPlayLesson.sortIterator));

            // This callback is set up for swiping, not dragging, so items are moved into a
            // category rather than reordered.
            ItemTouchHelper.Callback touchCallback = new SimpleItemTouchHelperCallback(recyclerAdapter);
            ((SimpleItemTouchHelperCallback) touchCallback).setSwipeEnabled(true);
            ((SimpleItemTouchHelperCallback) touchCallback).setDragEnabled(false);
            ((SimpleItemTouchHelperCallback) touchCallback).setNeedChildDraw(false);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);

            recyclerView.setAdapter(recyclerAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            itemTouchHelper.attachToRecyclerView(recyclerView);

        } else {
            // Later tasks reuse the adapter and swipe helper that already exist and only swap the
            // item list.
            recyclerAdapter.updateAdapter(Data.test_sorting_tasks.get(activityPlayLesson.sortIterator));
        }

    }



    public void checkAnswer(String resultData){
        // Drops the last character of the result; for example, "1;2;1;" becomes "1;2;1", which
        // matches the form of correctAnswer. An empty result stays empty.
        selected = !resultData.equals("") ? resultData.substring(0, resultData.length() - 1) : "";

        saveTempResult();
            if (activityPlayLesson.mode == ActivityPlayLesson_v2.MODE_PLAY) {

                SQLExecutor executor = new SQLExecutor();
                // The fields after the leading code are: selected, correct, user id, task id and
                // lesson id.
                String[] args = {"53", selected, correctAnswer, Data.userId, taskId, activityPlayLesson.lessonId};
                executor.execute(args);
                activityPlayLesson.continuePlay();
            } else {
                activityPlayLesson.showCorrectResult();
                if(activityPlayLesson.isCooperate)
                {
                    updateCooperateUserScore(activityPlayLesson);
                }
            }
    }



    public void saveTempResult(){
        TreeMap<String,String> temp = new TreeMap<>();
        temp.put("tasks_id",taskId);
        temp.put("name", basePlayQuestion.getText().toString());
        // The comparison is exact; for example, "1;2;1" against "1;2;2" stores "0".
        temp.put("correct", selected.equals(correctAnswer) ? "1" : "0");
        temp.put("type", Constants.TASK_TYPE_SORTING);
        temp.put("selected",""+selected);
        Data.lessonResults.add(temp);
        Data.lessonResultsImages.add(Data.sortingImages.get(activityPlayLesson.sortIterator));
    }

    /**
     * Left empty on purpose: sorting results come in through checkAnswer(String).
     */
    @Override
    public void checkAnswer() {

    }
}

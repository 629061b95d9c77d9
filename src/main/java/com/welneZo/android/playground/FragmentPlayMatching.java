/*
 * Shows one matching task: the left ListView lists the task's items in their stored order, and the
 * right RecyclerView shows a shuffled copy that the player reorders by dragging. The task is
 * picked by activityPlayLesson.matchingIterator, and the same index selects the question row, the
 * item list and the media lists in Data. onCreateView must run before initData, because initData
 * fills the views it binds. checkAnswer reads the order the adapter reports, stores a result row
 * through saveTempResult, and then either submits it and continues play (MODE_PLAY) or shows the
 * correct result.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.TreeMap;

public class FragmentPlayMatching extends FragmentBasePlay implements OnStartDragListener {

    /**
     * Replaced on every initData call with a new adapter over the unshuffled items of the current
     * task.
     */
    AdapterPlayMatching firstListAdapter;

    /**
     * Taken from the "correct" key and compared with selected using equals, so the adapter's
     * answer string must match it exactly.
     */
    String correctAnswer;
    /**
     * Set at the start of checkAnswer, before saveTempResult reads it.
     */
    String selected;
    String matchingId;

     RecyclerView recyclerView;

     RecyclerPlayMatchingAdapter adapter;

     ListView lvFirst;

    public FragmentPlayMatching(ActivityPlayLesson_v2 _activityPlayLesson) {
        super(_activityPlayLesson);
    }


     /**
      * Assigned only on the first initData call and reused for later tasks, since the RecyclerView
      * keeps the same adapter.
      */
     ItemTouchHelper touchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView;
        fragmentView = inflater.inflate(R.layout.activity_play_matching, container, false);
        super.initMediaResources(fragmentView);

         // These views are filled later by initData; this method only binds them.
         recyclerView = fragmentView.findViewById(R.id.rvMatchingSecond);

         lvFirst = fragmentView.findViewById(R.id.lvMatchingFirst);

        return fragmentView;
    }


    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Reached through the OnStartDragListener passed to RecyclerPlayMatchingAdapter, so a drag
        // gesture from an item is handed to the ItemTouchHelper attached in initData.
        touchHelper.startDrag(viewHolder);
    }


    @Override
    public void initData() {
        TreeMap<String,String> mapData =  Data.matchingList.get(activityPlayLesson.matchingIterator);
        basePlayQuestion.setText(mapData.get("question"));
        correctAnswer = mapData.get("correct");
        taskId = mapData.get("tasks_id");
        matchingId = mapData.get("id");

        // The items are copied before shuffling so the list held in Data keeps its order, which
        // the left ListView shows.
        LinkedList<TreeMap<String, String>> shuffledMatchingTasks = new LinkedList<>();
        shuffledMatchingTasks.addAll(Data.test_matching_tasks.get(activityPlayLesson.matchingIterator));
        Collections.shuffle(shuffledMatchingTasks);

        // The recycler adapter and touch helper are built only for the first task shown; later
        // tasks reuse them.
        if (adapter == null) {

            // The left column uses the original, unshuffled list so that it lines up with the
            // stored task order.
            firstListAdapter = new AdapterPlayMatching(getContext(), Data.test_matching_tasks.get(activityPlayLesson.matchingIterator));
            lvFirst.setAdapter(firstListAdapter);

             adapter = new RecyclerPlayMatchingAdapter(this, shuffledMatchingTasks);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The callback keeps its default settings here, unlike the sorting screen, which turns
            // swipe on and drag off.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);

        } else {
            firstListAdapter = new AdapterPlayMatching(getContext(), Data.test_matching_tasks.get(activityPlayLesson.matchingIterator));
            lvFirst.setAdapter(firstListAdapter);
            // Later tasks keep the same RecyclerView adapter and only swap in the new shuffled
            // items.
            adapter.updateAdapter(shuffledMatchingTasks);
        }



        // Media for this task comes from the same matchingIterator index as the question and
        // items.
        activityPlayLesson.initMedia(Data.matchingImages.get(activityPlayLesson.matchingIterator),
                Data.matchingAudio.get(activityPlayLesson.matchingIterator),
                Data.matchingFile.get(activityPlayLesson.matchingIterator),
                mapData.get("file_name"),
                mapData.get("youtube"));

    }


    @Override
    public void checkAnswer() {
        // The answer is whatever order the player has left the right-hand list in when this is
        // called.
        selected = adapter.getSelectedAnswer();

        // The result is saved before the branch, so it is recorded in both play and review modes.
        saveTempResult();
        if (activityPlayLesson.mode == ActivityPlayLesson_v2.MODE_PLAY) {

            SQLExecutor executor = new SQLExecutor();
            // The submitted values are, in order: a leading code (other task types send different
            // codes), the selected answer, the correct answer, the user id, the task id and the
            // lesson id.
            String[] args = {"106", selected, correctAnswer, Data.userId, taskId, activityPlayLesson.lessonId};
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
        // The comparison is exact and case-sensitive; for example, "a;b" against "A;B" stores "0".
        temp.put("correct", selected.equals(correctAnswer) ? "1" : "0");
        temp.put("type", Constants.TASK_TYPE_MATCHING);
        temp.put("selected",""+selected);
        Data.lessonResults.add(temp);
        // The image list grows by one entry alongside lessonResults, so the two lists stay
        // index-aligned.
        Data.lessonResultsImages.add(Data.matchingImages.get(activityPlayLesson.matchingIterator));
    }
}

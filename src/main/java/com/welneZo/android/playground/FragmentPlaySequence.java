/*
 * Shows one sequence task: the task's items are shuffled into a RecyclerView, and the player drags
 * them into order. initData reads the task at activityPlayLesson.sequenceIterator, records the
 * shuffled order in Data.test_sequence_tasks_shuffled, and builds the adapter and drag helper only
 * once, passing later tasks to the same adapter. checkAnswer takes the adapter's answer string,
 * compares it exactly with the stored "correct" value through saveTempResult, and then either
 * submits it and continues play (MODE_PLAY) or shows the correct result.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.TreeMap;

public class FragmentPlaySequence extends FragmentBasePlay implements OnStartDragListener {


    /**
     * Compared with selected using equals, so the answer string from RecyclerPlaySequenceAdapter
     * must have exactly the same form.
     */
    String correctAnswer;
    String selected;
    String sequenceId;
    RecyclerView recyclerView;

    /**
     * Created on the first initData call; onStartDrag relies on it being set.
     */
    ItemTouchHelper touchHelper;

    RecyclerPlaySequenceAdapter adapter;

    public FragmentPlaySequence(ActivityPlayLesson_v2 _activityPlayLesson) {
        super(_activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView;
        fragmentView = inflater.inflate(R.layout.activity_play_sequence, container, false);
        super.initMediaResources(fragmentView);
        // The RecyclerView is only bound here; the adapter is attached later in initData.
        recyclerView = fragmentView.findViewById(R.id.rvSequenceTasks);
        return fragmentView;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter through the OnStartDragListener passed into it, so a drag started
        // on an item is handed to the attached ItemTouchHelper.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void initData() {
        TreeMap<String,String> mapData =  Data.sequenceList.get(activityPlayLesson.sequenceIterator);
        basePlayQuestion.setText(mapData.get("question"));
        correctAnswer = mapData.get("correct");
        taskId = mapData.get("tasks_id");
        sequenceId = mapData.get("id");



            // The items are copied before shuffling, so the list in Data.test_sequence_tasks keeps
            // its stored order.
            LinkedList<TreeMap<String, String>> shuffledSequenceTasks = new LinkedList<>();
            shuffledSequenceTasks.addAll(Data.test_sequence_tasks.get(activityPlayLesson.sequenceIterator));
            Collections.shuffle(shuffledSequenceTasks);

            // Each initData call appends one shuffled list, so this list grows by one entry for
            // every sequence task shown.
            Data.test_sequence_tasks_shuffled.add(shuffledSequenceTasks);

            // Adapter and drag helper are created only for the first task shown and reused
            // afterwards.
            if (adapter == null) {


                // The item layout is passed in explicitly; the RecyclerView is wired to this
                // adapter only on the first task.
                adapter = new RecyclerPlaySequenceAdapter(this,
                        R.layout.item_play_sequence, shuffledSequenceTasks);

                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // The callback keeps its default settings, which the drag-to-reorder behaviour
                // here depends on.
                ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
                touchHelper = new ItemTouchHelper(callback);
                touchHelper.attachToRecyclerView(recyclerView);



            } else {
                // Later tasks reuse the existing adapter and touch helper and only replace the
                // items.
                adapter.updateAdapter(shuffledSequenceTasks);
            }

        activityPlayLesson.initMedia(Data.sequenceImages.get(activityPlayLesson.sequenceIterator),
                Data.sequenceAudio.get(activityPlayLesson.sequenceIterator),
                Data.sequenceFile.get(activityPlayLesson.sequenceIterator),
                mapData.get("file_name"),
                mapData.get("youtube"));
    }

    @Override
    public void checkAnswer() {
        // The answer reflects the order the player has dragged the items into when this is called.
        selected = adapter.getSelectedAnswer();
        saveTempResult();
        if (activityPlayLesson.mode == ActivityPlayLesson_v2.MODE_PLAY) {
            SQLExecutor executor = new SQLExecutor();
            // The fields after the leading code are: selected, correct, user id, task id and
            // lesson id.
            String[] args = {"83", selected, correctAnswer, Data.userId, taskId, activityPlayLesson.lessonId};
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
        // The comparison is exact string equality, so an order differing in even one position
        // stores "0".
        temp.put("correct", selected.equals(correctAnswer) ? "1" : "0");
        temp.put("type", Constants.TASK_TYPE_SEQUENCE);
        temp.put("selected",""+selected);
        Data.lessonResults.add(temp);
        // Keeps the image list index-aligned with lessonResults.
        Data.lessonResultsImages.add(Data.sequenceImages.get(activityPlayLesson.sequenceIterator));
    }
}

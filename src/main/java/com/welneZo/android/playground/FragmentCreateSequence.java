/*
 * Lets the user build or edit an ordering task, made of a question plus text items whose list
 * order is saved as the answer. Items live in Data.sequenceTasksList, are shown by
 * RecyclerSequenceListAdapter and are reordered by dragging through ItemTouchHelper. Each item
 * carries an "action" flag: "1" for new, "2" for an edited saved item, and "0" otherwise;
 * saveAnswers turns these into per-item requests, and the ids of deleted saved items wait in
 * answersToDelete. saveTask writes the task row, runs saveAnswers, and stores the ids joined by
 * ";" as the task's correct value, then updates the Data caches. initData must follow
 * onCreateView, since it refreshes the adapter.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentCreateSequence extends Fragment implements ICreateTestTask, OnStartDragListener {

    /**
     * Cached row for the task. In edit mode it is the entry object from Data.sequenceList, so puts
     * change that cache directly.
     */
    TreeMap<String, String> taskInfoMap;
    /**
     * Ids of saved items the user removed. initData resets it, and saveAnswers deletes each one
     * with request "90".
     */
    ArrayList<String> answersToDelete;
    RecyclerView recyclerView;
    RecyclerSequenceListAdapter recyclerAdapter;
    /**
     * Attached in onCreateView; onStartDrag hands view holders to it when a drag begins.
     */
    ItemTouchHelper touchHelper;
    FloatingActionButton fab;
    ActivityCreateTest activityCreateTest;

    // Task id that marks a new, not yet saved subtask in taskEditor
    String firstTask = "0";

    /** For the framework, which re-creates the fragment with this constructor. */
    public FragmentCreateSequence() {
    }

    public FragmentCreateSequence(ActivityCreateTest activityCreateTest) {
        this.activityCreateTest = activityCreateTest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sequence, container, false);
        recyclerView = view.findViewById(R.id.rvSequenceTasks);
        // The adapter gets this fragment as its callback target, plus the list and task id current
        // at creation.
        recyclerAdapter = new RecyclerSequenceListAdapter(this, getContext(), R.layout.item_sequence_tasks, Data.sequenceTasksList, ActivityCreateTest.taskId);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The callback routes drag moves to the adapter, and the helper attaches that behaviour to
        // the list.
        SimpleItemTouchHelperCallback simpleItemTouchHelper = new SimpleItemTouchHelperCallback(recyclerAdapter);
        touchHelper = new ItemTouchHelper(simpleItemTouchHelper);
        touchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void initData() {
        ActivityCreateTest.taskTypeTableName = "sequence";
        if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD) {
            activityCreateTest.deleteMedia();
            ActivityCreateTest.baseCreateExplanation.setText("");
            ActivityCreateTest.baseQuestion.setText("");
            // Add mode starts from an empty item list.
            Data.sequenceTasksList = new LinkedList<>();
        } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT) {
            taskInfoMap = Data.sequenceList.get(ActivityCreateTest.taskIterator);
            // Each cached item map is copied, so edits never touch Data.test_sequence_tasks. That
            // lets isNeedUpdateTask compare the edited list against the untouched original.
            Data.sequenceTasksList = new LinkedList<>();
            for (TreeMap<String, String> item : Data.test_sequence_tasks.get(ActivityCreateTest.taskIterator))
                Data.sequenceTasksList.add(new TreeMap<>(item));
            ActivityCreateTest.taskId = taskInfoMap.get("id");
            ActivityCreateTest.baseCreateExplanation.setText(taskInfoMap.get("explanation"));
            ActivityCreateTest.baseQuestion.setText(taskInfoMap.get("question"));
            activityCreateTest.initMedia(
                    Data.sequenceImages.get(ActivityCreateTest.taskIterator),
                    Data.sequenceAudio.get(ActivityCreateTest.taskIterator),
                    Data.sequenceFile.get(ActivityCreateTest.taskIterator),
                    taskInfoMap.get("file_name"),
                    taskInfoMap.get("youtube"));
        }
        // Reset on every init, so ids queued while another task was open are not deleted.
        answersToDelete = new ArrayList<>();
        // Runs in both modes, after the list has been replaced.
        recyclerAdapter.updateData();
    }

    @Override
    public boolean isCanSaveTask() {
        if (ActivityCreateTest.baseQuestion.getText().toString().equals("")) {
            Toast.makeText(getContext(), R.string.toast_question_empty, Toast.LENGTH_LONG).show();
            return false;
        } else if (Data.sequenceTasksList.size() <= 1) {
            Toast.makeText(getContext(), R.string.hint_checkbox_no_tasks, Toast.LENGTH_LONG).show();
            return false;
        } else return true;
    }

    @Override
    public void addSubtask() {
        // firstTask marks the dialog result as a new item. For example, with 3 items the new one
        // gets "4" as both its temporary id and its position.
        taskEditor(firstTask, "", Data.sequenceTasksList.size() + 1);
    }

    /**
     * Walks the items in list order, giving each a 1-based position. It inserts new items, updates
     * edited ones and leaves saved ones unsent, then deletes the queued ids. For example, items A
     * (saved, id "17", "0") and B ("1", returned id "42") give "17;42". Request failures are
     * rethrown to the caller.
     */
    public String saveAnswers() throws ExecutionException, InterruptedException {
        String correct = "";
        TreeMap <Integer, String> variantsForSQLSorted = new TreeMap<>();

        try {
            int listPosition = 0;
            for (TreeMap<String, String> item : Data.sequenceTasksList) {
                // The position is the item's place in the list, which the adapter shows in this
                // order. A temporary id (and text) may repeat another item's, so neither the id nor
                // the item can be looked up.
                int taskPosition = ++listPosition;
                // A new item is inserted with request "88" under the current task id, and it takes
                // the returned id. Setting action to "0" stops a later save from inserting it
                // again.
                if (item.get("action").equals("1")) {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    sqlExecutor.execute("88",
                            ActivityCreateTest.taskId,
                            item.get("task_text"),
                            "" + taskPosition);
                    String id = sqlExecutor.get();
                    item.put("id", id);
                    item.put("action", "0");
                    // The TreeMap is keyed by position, so items end up sorted by position
                    // regardless of list order.
                    variantsForSQLSorted.put(taskPosition, id);
                } else if (item.get("action").equals("2")) {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    sqlExecutor.execute("89",
                            item.get("id"),
                            item.get("task_text"),
                            "" + taskPosition
                    );
                    sqlExecutor.get();
                    item.put("action", "0");
                    variantsForSQLSorted.put(taskPosition, item.get("id"));
                } else if (item.get("action").equals("0")) {
                    variantsForSQLSorted.put(taskPosition, item.get("id"));
                }
            }

            // Deletions run after all inserts and updates, one blocking request per queued id.
            for (String id : answersToDelete) {
                SQLExecutor sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("90", id);
                sqlExecutor.get();
            }

        } catch (ExecutionException e) {
            // Passed on, so saveTask writes no partial answers.
            e.printStackTrace();
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        }

        // Ids in position order, separated by ";"
        for (Map.Entry entry : variantsForSQLSorted.entrySet()) {
            correct += entry.getValue() + ";";
        }
        if (!correct.equals("")) {
            correct = correct.substring(0, correct.length() - 1);
        }

        return correct;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }


    /**
     * Valid only in edit mode. It reports a change if any base field differs, or if the item list
     * differs or the subtask flag is set.
     */
    private boolean isNeedUpdateTask() {
        if (activityCreateTest.isNeedUpdateBaseFields(
                taskInfoMap.get("question"),
                taskInfoMap.get("explanation"),
                taskInfoMap.get("youtube"),
                taskInfoMap.get("file_name"))) {
            return true;
        } else if(!Data.sequenceTasksList.equals(Data.test_sequence_tasks.get(ActivityCreateTest.taskIterator))
            || ActivityCreateTest.isNeedUpdateSubtasks) {
            return true;
        } else return false;
    }

    @Override
    public void saveTask() {
        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD) {
                // Add mode first creates the task row with request "82" and an empty correct
                // value. saveAnswers needs the resulting taskId for its "88" inserts, so this
                // request must finish first.
                sqlExecutor.execute("82",
                        activityCreateTest.lessonId,
                        "" + Data.lessonTasksList.size(),
                        "5",
                        ActivityCreateTest.baseQuestion.getText().toString(),
                        "",
                        ActivityCreateTest.youtubeId,
                        ActivityCreateTest.baseCreateExplanation.getText().toString());
                ActivityCreateTest.taskId = sqlExecutor.get();
                String correct = saveAnswers();
                System.out.println("correct = " + correct);
                sqlExecutor = new SQLExecutor();
                // Request "87" then writes the question, the ids string just built, the task id,
                // the YouTube id and the explanation.
                sqlExecutor.execute("87",
                        ActivityCreateTest.baseQuestion.getText().toString(),
                        correct,
                        ActivityCreateTest.taskId,
                        ActivityCreateTest.youtubeId,
                        ActivityCreateTest.baseCreateExplanation.getText().toString());
                taskInfoMap = new TreeMap<>();
                taskInfoMap.put("id", ActivityCreateTest.taskId);
                taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
                taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                // YouTube id and file name are cached only when the activity flags them; otherwise
                // "" is stored.
                taskInfoMap.put("youtube", ActivityCreateTest.isNeedUpdateYouTube ? ActivityCreateTest.youtubeId : "");
                taskInfoMap.put("file_name", ActivityCreateTest.isNeedUpdateFile ? ActivityCreateTest.attachedFileName : "");
                taskInfoMap.put("correct", correct);
                Data.sequenceList.add(taskInfoMap);
                // Empty streams keep the sequence media lists index-aligned with sequenceList.
                Data.sequenceImages.add(new ByteArrayInputStream("".getBytes()));
                Data.sequenceFile.add(new ByteArrayInputStream("".getBytes()));
                Data.sequenceAudio.add(new ByteArrayInputStream("".getBytes()));
                Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                // The live item list itself is cached, and the next edit's initData copies from
                // it.
                Data.test_sequence_tasks.add(Data.sequenceTasksList);
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("method", "create_sequence");
                analytics.logEvent("create_sequence", bundle);
            } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT) {
                if (isNeedUpdateTask()) {
                    // saveAnswers runs before "87" so that the ids of items inserted in this save
                    // are included in correct.
                    String correct = saveAnswers();
                    sqlExecutor.execute("87",
                            ActivityCreateTest.baseQuestion.getText().toString(),
                            correct,
                            ActivityCreateTest.taskId,
                            ActivityCreateTest.youtubeId,
                            ActivityCreateTest.baseCreateExplanation.getText().toString());
                    taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
                    taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                    taskInfoMap.put("correct", correct);
                    if (ActivityCreateTest.isNeedUpdateYouTube)
                        taskInfoMap.put("youtube", ActivityCreateTest.youtubeId);
                    if (ActivityCreateTest.isNeedUpdateFile)
                        taskInfoMap.put("file_name", ActivityCreateTest.attachedFileName);
                    Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                    // Replaces the cached item list at taskIterator in place, so its index still
                    // matches sequenceList.
                    Data.test_sequence_tasks.remove(ActivityCreateTest.taskIterator);
                    Data.test_sequence_tasks.add(ActivityCreateTest.taskIterator, Data.sequenceTasksList);
                }
            }

            // Runs in both modes, including when nothing in the task changed.
            activityCreateTest.updateMedia(ActivityCreateTest.taskIterator);
        } catch (ExecutionException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
        }
    }

    public void delete(int position) {
        // Data.isShowConfirmation decides whether the user must confirm first.
        if (Data.isShowConfirmation) deleteConfirmation(position);
        else deleteTask(position);
    }

    private void deleteTask(int position) {
        // The id is queued for deletion before the item is removed. An item that was never saved
        // ("1") has only a temporary id, which may be another row's.
        if (!Data.sequenceTasksList.get(position).get("action").equals("1"))
        answersToDelete.add(Data.sequenceTasksList.get(position).get("id"));
        // The adapter is told to remove the row at this position.
        recyclerAdapter.deleteItem(position);
        // Marks the subtasks as changed, so the edit-mode save runs even if list comparison alone
        // would miss it.
        ActivityCreateTest.isNeedUpdateSubtasks = true;
    }

    /**
     * position is final because the dialog's listener uses it after this method has returned.
     */
    public void deleteConfirmation(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Data.isAudioOn) Data.mpButton.start();
                        deleteTask(position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Data.isAudioOn) Data.mpButton.start();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * A taskId equal to firstTask appends a new item; any other id edits the item at position in
     * place.
     */
    public void taskEditor(final String taskId, final String taskText, final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        View dialogView = View.inflate(getContext(), R.layout.dialog_edit_checkbox_task, null);
        dialogBuilder.setView(dialogView);
        final EditText etTask = dialogView.findViewById(R.id.etTask);
        etTask.setText(taskText);
        etTask.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is toggled open here, and toggled again after OK or Cancel to close
        // it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        dialogBuilder
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Data.isAudioOn) Data.mpButton.start();
                    // Empty text shows a toast and reopens the dialog with the original arguments,
                    // so the typed text is not kept.
                    if (etTask.getText().toString().equals("")) {
                        Toast.makeText(getContext(), R.string.toast_error_add_answer_option, Toast.LENGTH_LONG).show();
                        taskEditor(taskId, taskText, position);
                    } else {
                        if (taskId.equals(firstTask)) {
                            TreeMap<String, String> taskRecord = new TreeMap<>();
                            // The temporary id equals the position. saveAnswers replaces it with
                            // the id returned by the server.
                            taskRecord.put("id", "" + position);
                            taskRecord.put("task_text", etTask.getText().toString());
                            taskRecord.put("action", "1");
                            taskRecord.put("position", "" + position);
                            Data.sequenceTasksList.add(taskRecord);
                            recyclerAdapter.addItem();
                            ActivityCreateTest.isNeedUpdateSubtasks = true;
                        } else {
                            Data.sequenceTasksList.get(position).put("task_text", etTask.getText().toString());
                            // Only saved items move to "2". An item still marked "1" stays new, so
                            // it is inserted rather than updated.
                            if (Data.sequenceTasksList.get(position).get("action").equals("0"))
                                Data.sequenceTasksList.get(position).put("action", "2");
                            ActivityCreateTest.isNeedUpdateSubtasks = true;
                            recyclerAdapter.updateData();
                        }
                        // Closes the keyboard opened when the dialog started.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (Data.isAudioOn) Data.mpButton.start();
                    dialog.cancel();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

}

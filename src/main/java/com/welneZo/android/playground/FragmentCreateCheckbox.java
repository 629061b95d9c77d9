/*
 * Editor for a checkbox task inside ActivityCreateTest: it shows the answer options of
 * Data.checkboxTasksList in a list, adds and edits them through a dialog, removes them, and writes
 * the task and its options to the server. onCreateView must run before initData. initData fills
 * the working list, empty for a new task or a copy of the stored options when editing, and creates
 * the adapter, whose answers list holds a "1" or "0" correct flag for each option at the same
 * index. Each option map carries an action flag that saveAnswers reads to decide whether to
 * insert, update or keep it. saveTask waits on the server replies it needs, such as the new task
 * id, and then mirrors the result into the shared Data lists and the task's info map.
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
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentCreateCheckbox extends Fragment implements ICreateTestTask {

    /**
     * Host activity; most shared editor state is read from its static fields.
     */
    ActivityCreateTest activityCreateTest;
    /**
     * Sentinel taskId: taskEditor treats this value as a request to add a new option rather than
     * edit one.
     */
    String firstTask = "0";
    ListView listView;
    /**
     * Ids of the correct options as stored, split from the ";"-joined correct field when editing.
     */
    public List<String> correctAnswers;
    AdapterCheckboxTasks adapter;
    /**
     * Server ids of removed options, collected by deleteCheckboxTask and deleted by saveAnswers;
     * initData replaces it with an empty list.
     */
    ArrayList<String> answersToDelete;
    /**
     * The task's stored fields (id, question, explanation, youtube, file_name, correct); in edit
     * mode it is the very map held in Data.checkboxList, so puts here change that list.
     */
    TreeMap<String, String> taskInfoMap;

    /** For the framework, which re-creates the fragment with this constructor. */
    public FragmentCreateCheckbox() {
    }

    public FragmentCreateCheckbox(ActivityCreateTest activityCreateTest) {
        this.activityCreateTest = activityCreateTest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_create_checkbox, container, false);

        listView = v.findViewById(R.id.lvCheckTasks);
        // initData later sets the divider height to 0, replacing this value.
        listView.setDividerHeight(5);

        return v;
    }

    @Override
    public void initData() {

        ActivityCreateTest.taskTypeTableName = "checkbox";

        // Add mode clears the host's media and text fields and starts with no options.
        if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD) {
            activityCreateTest.deleteMedia();
            ActivityCreateTest.baseCreateExplanation.setText("");
            ActivityCreateTest.baseQuestion.setText("");

            Data.checkboxTasksList = new LinkedList<>();

        } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT) {
            taskInfoMap = Data.checkboxList.get(ActivityCreateTest.taskIterator);
            Data.checkboxTasksList = new LinkedList<>();
            // Each option map is copied, so edits touch only the working list and the stored list
            // stays intact for the equals check in isNeedUpdateTask.
            for (TreeMap<String, String> option : Data.test_checkbox_tasks.get(ActivityCreateTest.taskIterator))
                Data.checkboxTasksList.add(new TreeMap<>(option));

            ActivityCreateTest.taskId = taskInfoMap.get("id");
            ActivityCreateTest.baseCreateExplanation.setText(taskInfoMap.get("explanation"));
            ActivityCreateTest.baseQuestion.setText(taskInfoMap.get("question"));
            // For example, a stored correct field of "12;20" gives ["12", "20"].
            correctAnswers = Arrays.asList(taskInfoMap.get("correct").split(";"));

            activityCreateTest.initMedia(Data.checkboxImages.get(ActivityCreateTest.taskIterator),
                    Data.checkboxAudio.get(ActivityCreateTest.taskIterator),
                    Data.checkboxFile.get(ActivityCreateTest.taskIterator), taskInfoMap.get("file_name"),
                    taskInfoMap.get("youtube"));
        }

        // The adapter binds each option's id and task_text keys to the tvId and tvTask views.
        activityCreateTest.from = new String[] {"id", "task_text"};
        activityCreateTest.to = new int[] {R.id.tvId, R.id.tvTask};

        adapter = new AdapterCheckboxTasks(this,getContext(), Data.checkboxTasksList, R.layout.item_checkbox_tasks,
                activityCreateTest.from, activityCreateTest.to);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        // A fresh list each time, so deletions gathered before an earlier initData are not carried
        // over.
        answersToDelete = new ArrayList<>();
    }

    @Override
    public void saveTask() {
        try {
            SQLExecutor sqlExecutor = new SQLExecutor();

            if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD) {

                // The new task is created first and its id awaited with get(), because saveAnswers
                // needs ActivityCreateTest.taskId to attach the options; the task's position is
                // the current size of Data.lessonTasksList.
                sqlExecutor.execute("72", activityCreateTest.lessonId, "" + Data.lessonTasksList.size(),
                        "4", ActivityCreateTest.baseQuestion.getText().toString(), "",
                        ActivityCreateTest.youtubeId, ActivityCreateTest.baseCreateExplanation.getText().toString());
                ActivityCreateTest.taskId = sqlExecutor.get();
                String correctAnswers = saveAnswers();
                // This second request, carrying the correct-answer ids, is started without waiting
                // for its reply.
                new SQLExecutor().execute("77", ActivityCreateTest.baseQuestion.getText().toString(),
                        correctAnswers, ActivityCreateTest.taskId, ActivityCreateTest.youtubeId,
                        ActivityCreateTest.baseCreateExplanation.getText().toString());

                taskInfoMap = new TreeMap<>();
                taskInfoMap.put("id", ActivityCreateTest.taskId);
                taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
                taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                // The youtube and file_name entries are stored only when the host flags them as
                // changed; otherwise they are left empty.
                taskInfoMap.put("youtube", ActivityCreateTest.isNeedUpdateYouTube ? ActivityCreateTest.youtubeId : "");
                taskInfoMap.put("file_name",
                        ActivityCreateTest.isNeedUpdateFile ? ActivityCreateTest.attachedFileName : "");
                taskInfoMap.put("correct", correctAnswers);
                Data.checkboxList.add(taskInfoMap);

                // Empty streams keep Data.checkboxImages, Data.checkboxFile and Data.checkboxAudio
                // the same length as Data.checkboxList, so one taskIterator indexes all four.
                Data.checkboxImages.add(new ByteArrayInputStream("".getBytes()));
                Data.checkboxFile.add(new ByteArrayInputStream("".getBytes()));
                Data.checkboxAudio.add(new ByteArrayInputStream("".getBytes()));

                Data.lessonTasksList.get(ActivityCreateTest.taskPosition)
                        .put("name", ActivityCreateTest.baseQuestion.getText().toString());

                // The working list itself is stored, not a copy.
                Data.test_checkbox_tasks.add(Data.checkboxTasksList);

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "create_checkbox");
                mFirebaseAnalytics.logEvent("create_checkbox", bundle);
            } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT) {

                // Nothing is sent when no base field, option or correct flag has changed.
                if (isNeedUpdateTask()) {

                    String correctAnswers = saveAnswers();

                    // Started after saveAnswers has synced the options, so the correct ids it
                    // sends are server ids.
                    sqlExecutor.execute("77", ActivityCreateTest.baseQuestion.getText().toString(),
                            correctAnswers, ActivityCreateTest.taskId, ActivityCreateTest.youtubeId,
                            ActivityCreateTest.baseCreateExplanation.getText().toString());

                    taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
                    taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                    if (ActivityCreateTest.isNeedUpdateYouTube)
                        taskInfoMap.put("youtube", ActivityCreateTest.youtubeId);
                    if (ActivityCreateTest.isNeedUpdateFile)
                        taskInfoMap.put("file_name", ActivityCreateTest.attachedFileName);
                    taskInfoMap.put("correct", correctAnswers);

                    Data.lessonTasksList.get(ActivityCreateTest.taskPosition)
                            .put("name", ActivityCreateTest.baseQuestion.getText().toString());

                    // Removing and then adding at the same index replaces the stored option list
                    // with the working one.
                    Data.test_checkbox_tasks.remove(ActivityCreateTest.taskIterator);
                    Data.test_checkbox_tasks.add(ActivityCreateTest.taskIterator, Data.checkboxTasksList);
                }
            }

            // Runs in both modes, even when the edit branch skipped the update.
            activityCreateTest.updateMedia(ActivityCreateTest.taskIterator);

        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isCanSaveTask() {
        // A question is required, and so are at least two options; with one or none the save is
        // refused.
        if (ActivityCreateTest.baseQuestion.getText().toString().equals("")) {
            Toast.makeText(getContext(), R.string.toast_question_empty, Toast.LENGTH_LONG).show();
            return false;
        } else if (Data.checkboxTasksList.size() <= 1) {
            Toast.makeText(getContext(), R.string.hint_checkbox_no_tasks, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;

    }

    @Override
    public void addSubtask() {
        // Passing firstTask marks the dialog as adding; the random number from 0 to 9999 becomes
        // the new option's temporary id until saveAnswers replaces it.
        taskEditor(firstTask, "", (int)(Math.random() * 10000));
    }

    private boolean isNeedUpdateTask() {
        // Checks in order: first the base fields via the host, then whether the option list
        // differs from the stored copy or the host has flagged option changes, and last whether
        // the correct flags differ.
        if (activityCreateTest.isNeedUpdateBaseFields(taskInfoMap.get("question"), taskInfoMap.get("explanation"),
                taskInfoMap.get("youtube"), taskInfoMap.get("file_name"))) {
            return true;
        } else if (!Data.checkboxTasksList.equals(Data.test_checkbox_tasks.get(ActivityCreateTest.taskIterator))
                || ActivityCreateTest.isNeedUpdateSubtasks) {
            return true;
        } else {
            return isSubtasksChanged();
        }
    }

    /**
     * Here position is the option's index in Data.checkboxTasksList, which taskEditor edits in
     * place.
     */
    public void editTask(String taskId, String task, int position) {
        taskEditor(taskId, task, position);
    }

    public void delete(int position) {
        // Data.isShowConfirmation chooses between a confirmation dialog and deleting at once.
        if (Data.isShowConfirmation) {
            deleteConfirmation(position);
        } else {
            deleteCheckboxTask(position);
        }
    }

    /**
     * Builds the ";"-joined ids of the options flagged "1" in adapter.answers and compares them
     * with the stored correct field. With ids 12, 15 and 20 and flags 1, 0 and 1, the loop gives
     * "12;20;", which is trimmed to "12;20".
     */
    private boolean isSubtasksChanged() {
        String correctAnswers = "";
        for (int i = 0; i < Data.checkboxTasksList.size(); i++) {
            if (adapter.answers.get(i).equals("1")) {
                correctAnswers += Data.checkboxTasksList.get(i).get("id") + ";";
            }
        }
        if (!correctAnswers.equals("")) {
            // Drops the trailing separator; an empty string, meaning no option is marked correct,
            // is left as it is.
            correctAnswers = correctAnswers.substring(0, correctAnswers.length() - 1);
        }
        return !correctAnswers.equals(taskInfoMap.get("correct"));
    }

    /**
     * Syncs each option with the server according to its action, deletes the removed ones, and
     * returns the ids of the correct options joined by ";". idAnswers is built in list order so
     * that index i lines up with adapter.answers at i.
     */
    public String saveAnswers() throws ExecutionException, InterruptedException {
        ArrayList<String> idAnswers = new ArrayList<>();

        try {
            for (TreeMap<String, String> map: Data.checkboxTasksList) {
                // action "1" = new option, "2" = edited option, "0" = unchanged
                if (map.get("action").equals("1")) {
                    // A new option is inserted under the current taskId and the server's id
                    // replaces the temporary one; resetting action to "0" stops a later save from
                    // inserting it again.
                    SQLExecutor subTasksExecutor = new SQLExecutor();
                    subTasksExecutor.execute("78", ActivityCreateTest.taskId, map.get("task_text"));
                    String subTaskId = subTasksExecutor.get();
                    map.put("id", subTaskId);
                    map.put("action", "0");

                    idAnswers.add(subTaskId);

                } else if (map.get("action").equals("2")) {

                    SQLExecutor subTasksExecutor = new SQLExecutor();
                    subTasksExecutor.execute("79", map.get("id"), map.get("task_text"));
                    // get() waits for the update, so a failure is thrown here rather than lost.
                    subTasksExecutor.get();
                    map.put("action", "0");

                    idAnswers.add(map.get("id"));

                } else if (map.get("action").equals("0")) {
                    idAnswers.add(map.get("id"));
                }

            }

            // Removed options are deleted only after the kept ones are synced.
            for (String id: answersToDelete) {
                SQLExecutor subTasksExecutor = new SQLExecutor();
                subTasksExecutor.execute("80", id);
                subTasksExecutor.get();
            }


        } catch (ExecutionException | InterruptedException e) {
            // Passed on, so saveTask writes no partial answers.
            e.printStackTrace();
            throw e;
        }

        String correctAnswers = "";
        for (int i = 0; i < idAnswers.size(); i++) {
            // adapter.answers is read by the same index as idAnswers; for example, flags 1 and 0
            // over ids 31 and 32 give "31".
            if (adapter.answers.get(i).equals("1")) {
                correctAnswers += idAnswers.get(i) + ";";
            }
        }
        // The same trailing-separator trim as in isSubtasksChanged.
        if (!correctAnswers.equals("")) {
            correctAnswers = correctAnswers.substring(0, correctAnswers.length() - 1);
        }

        return correctAnswers;
    }

    public void taskEditor(String taskId, String task, int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = View.inflate(getContext(), R.layout.dialog_edit_checkbox_task, null);
        builder.setView(view);
        final EditText etTask = view.findViewById(R.id.etTask);
        etTask.setText(task);
        etTask.requestFocus();
        // The keyboard is toggled open here and toggled again on OK or Cancel to close it.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }

                // An empty option is refused and the dialog reopens with the text and position it
                // was first given.
                if (etTask.getText().toString().equals("")) {
                    Toast.makeText(getContext(), R.string.toast_error_add_answer_option, Toast.LENGTH_LONG).show();
                    taskEditor(taskId, task, position);
                } else {
                    // The firstTask id means add: the new map gets the temporary id and action
                    // "1".
                    if (taskId.equals(firstTask)) {
                        TreeMap<String, String> map = new TreeMap<>();
                        map.put("id", "" + position);
                        map.put("task_text", etTask.getText().toString());
                        map.put("action", "1");
                        Data.checkboxTasksList.add(map);
                        adapter.recordAdded();
                        adapter.notifyDataSetChanged();

                        // Flags the host so isNeedUpdateTask reports a change even if the lists
                        // compare equal.
                        ActivityCreateTest.isNeedUpdateSubtasks = true;

                    } else {
                        Data.checkboxTasksList.get(position).put("task_text", etTask.getText().toString());
                        // Only an unchanged option becomes "2"; a new one stays "1" so it is still
                        // inserted, not updated.
                        if (Data.checkboxTasksList.get(position).get("action").equals("0"))
                            Data.checkboxTasksList.get(position).put("action", "2");
                        adapter.notifyDataSetChanged();

                        ActivityCreateTest.isNeedUpdateSubtasks = true;
                    }
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }

                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteCheckboxTask(int position) {
        // Saves the id before removal so saveAnswers can delete it on the server. A never-saved
        // option ("1") has only a temporary id, which may be another row's.
        if (!Data.checkboxTasksList.get(position).get("action").equals("1"))
        answersToDelete.add(Data.checkboxTasksList.get(position).get("id"));
        Data.checkboxTasksList.remove(position);
        // The correct flag is removed at the same index so the flags stay paired with their
        // options.
        adapter.answers.remove(position);
        adapter.notifyDataSetChanged();

        ActivityCreateTest.isNeedUpdateSubtasks = true;
    }

    /**
     * Returns true as soon as the dialog is shown, before the user chooses; only OK deletes.
     */
    public boolean deleteConfirmation(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (Data.isAudioOn) {
                            Data.mpButton.start();
                        }

                        deleteCheckboxTask(position);
                    }
                }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }

                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        return true;
    }
}

/*
 * Lets the user build or edit a sorting task: a question, two answer labels, and a list of
 * subtasks that are each marked with one of the two labels. initData fills the form and puts a
 * working list of subtask rows into the shared Data.sortTasksList, which the adapter shows.
 * taskEditor, delete and changeAnswer then edit that list and tag each row with an "action" code
 * ("1" new, "2" edited, "0" saved and unchanged). saveTask writes the task through SQLExecutor,
 * and saveAnswers syncs the tagged rows with the server; the results are then mirrored into the
 * static Data lists. initData uses the views found in onCreateView, so it must run after it.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentCreateSorting extends Fragment implements ICreateTestTask {
    ActivityCreateTest activityCreateTest;
    AdapterSortingTasks adapter;
    /**
     * Server ids of saved subtask rows removed in the editor; saveAnswers deletes each of them on
     * the server.
     */
    ArrayList<String> answersToDelete;
    /**
     * The task's stored row, as loaded in edit mode or built in add mode; isNeedUpdateTask
     * compares the form against it.
     */
    TreeMap<String, String> taskInfoMap;
    public List<String> correctAnswers;

    EditText sortFirstAnsw, sortSecondAnsw;
    ListView listView;
    FloatingActionButton fab;

    /**
     * Values kept in a row's "correct" key: "1" picks the first label and "2" the second.
     * firstTask is the id that makes taskEditor add a new row instead of editing one.
     */
    String firstAnswer = "1";
    String secondAnswer = "2";
    String firstTask = "0";

    /** For the framework, which re-creates the fragment with this constructor. */
    public FragmentCreateSorting() {
    }

    /**
     * Keeps the activity whose mode, media helpers and static form fields every method here uses.
     */
    public FragmentCreateSorting(ActivityCreateTest activityCreateTest){
        this.activityCreateTest = activityCreateTest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.activity_create_sorting_v2, container, false);
        sortFirstAnsw = v.findViewById(R.id.etSortAnswer1);
        sortSecondAnsw = v.findViewById(R.id.etSortAnswer2);
        listView = v.findViewById(R.id.lvSortingTasks);
        listView.setDividerHeight(0);
        // Lets the list's rows open a context menu registered on this fragment.
        registerForContextMenu(listView);
        return v;
    }

    @Override
    public void initData() {
        // Set on every call, because the activity holds one static table name for whichever task
        // type is open.
        ActivityCreateTest.taskTypeTableName = "sorting";
        if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD){
            activityCreateTest.deleteMedia();
            ActivityCreateTest.baseCreateExplanation.setText("");
            ActivityCreateTest.baseQuestion.setText("");
            sortFirstAnsw.setText("");
            sortSecondAnsw.setText("");
            // Add mode starts from an empty working list, so rows left over from a previously
            // opened task are not carried in.
            Data.sortTasksList = new LinkedList<>();
        } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT){
            taskInfoMap = Data.sortingList.get(ActivityCreateTest.taskIterator);
            // Each stored row is copied into a new TreeMap, so edits to the working list leave
            // Data.test_sorting_tasks untouched. isNeedUpdateTask relies on this to detect changes
            // by comparing the two lists.
            Data.sortTasksList = new LinkedList<>();
            for (TreeMap<String, String> row : Data.test_sorting_tasks.get(ActivityCreateTest.taskIterator))
                Data.sortTasksList.add(new TreeMap<>(row));
            ActivityCreateTest.taskId = taskInfoMap.get("id");
            ActivityCreateTest.baseCreateExplanation.setText(taskInfoMap.get("explanation"));
            ActivityCreateTest.baseQuestion.setText(taskInfoMap.get("sort_question"));
            sortFirstAnsw.setText(taskInfoMap.get("sort_answer1"));
            sortSecondAnsw.setText(taskInfoMap.get("sort_answer2"));
            // The stored "correct" string is ';'-joined, one entry per subtask in list order, e.g.
            // "1;2;1". A shorter string than the subtask list makes get(i) throw. The stored rows
            // get it too, so that the copy equals them until it is edited.
            correctAnswers = Arrays.asList(taskInfoMap.get("correct").split(";"));
            for (int i = 0; i < Data.sortTasksList.size(); i++) {
                Data.sortTasksList.get(i).put("correct", correctAnswers.get(i));
                Data.test_sorting_tasks.get(ActivityCreateTest.taskIterator).get(i).put("correct", correctAnswers.get(i));
            }
            activityCreateTest.initMedia(Data.sortingImages.get(ActivityCreateTest.taskIterator), Data.sortingAudio.get(ActivityCreateTest.taskIterator),
                    Data.sortingFile.get(ActivityCreateTest.taskIterator), taskInfoMap.get("file_name"), taskInfoMap.get("youtube"));
        }
        // Maps the row keys id, task_text and correct to the three text views of each list item,
        // in that order.
        activityCreateTest.from = new String[]{"id", "task_text", "correct"};
        activityCreateTest.to = new int[]{R.id.tvSortTaskId, R.id.tvSortTaskName, R.id.tvSortTaskAnswer};
        adapter  = new AdapterSortingTasks(this, getContext(), Data.sortTasksList, R.layout.item_sorting_task_list_v2, activityCreateTest.from, activityCreateTest.to);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        // Cleared on each init, so deletions made while editing another task are not sent with
        // this one.
        answersToDelete = new ArrayList<>();
    }

    @Override
    public void saveTask() {
        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD){
                // In add mode the task row must be created first, because saveAnswers inserts the
                // new subtasks under the id this call returns.
                sqlExecutor.execute("16", activityCreateTest.lessonId, "" + Data.lessonTasksList.size(), "2",
                        ActivityCreateTest.baseQuestion.getText().toString(), sortFirstAnsw.getText().toString(),
                            sortSecondAnsw.getText().toString(), ActivityCreateTest.youtubeId,
                            ActivityCreateTest.baseCreateExplanation.getText().toString());
                // Waits for the call's result, the new task id. Any server failure surfaces here
                // as an exception and skips the rest of the save.
                ActivityCreateTest.taskId = sqlExecutor.get();
                String answers = saveAnswers();
                // Each executor here is used for a single execute, so a fresh one is made for the
                // second call.
                sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("21", ActivityCreateTest.baseQuestion.getText().toString(), sortFirstAnsw.getText().toString(),
                        sortSecondAnsw.getText().toString(), ActivityCreateTest.taskId, ActivityCreateTest.youtubeId, answers,
                        ActivityCreateTest.baseCreateExplanation.getText().toString());
                taskInfoMap = new TreeMap<String, String>();
                taskInfoMap.put("id", ActivityCreateTest.taskId);
                taskInfoMap.put("sort_question", ActivityCreateTest.baseQuestion.getText().toString());
                taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                // The YouTube id and file name are kept only when the activity flags them for
                // update; otherwise they are stored as empty strings.
                taskInfoMap.put("youtube", ActivityCreateTest.isNeedUpdateYouTube ? ActivityCreateTest.youtubeId : "");
                taskInfoMap.put("file_name", ActivityCreateTest.isNeedUpdateFile ? ActivityCreateTest.attachedFileName : "");
                taskInfoMap.put("correct", answers);
                taskInfoMap.put("sort_answer1", sortFirstAnsw.getText().toString());
                taskInfoMap.put("sort_answer2", sortSecondAnsw.getText().toString());
                Data.sortingList.add(taskInfoMap);
                // Empty streams keep the image, file and audio lists index-aligned with
                // Data.sortingList, which initData reads by taskIterator.
                Data.sortingImages.add(new ByteArrayInputStream("".getBytes()));
                Data.sortingFile.add(new ByteArrayInputStream("".getBytes()));
                Data.sortingAudio.add(new ByteArrayInputStream("".getBytes()));
                Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                // Stores the working list itself, not a copy. initData always starts with a new
                // list, so later edits don't reach this stored one.
                Data.test_sorting_tasks.add(Data.sortTasksList);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("method", "create_sorting");
                mFirebaseAnalytics.logEvent("create_sorting", bundle);
            } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT){
                // In edit mode nothing is written unless isNeedUpdateTask finds a change.
                if (isNeedUpdateTask()) {
                    String answers = saveAnswers();
                    // Uses the executor made at the top of saveTask, which this branch has not run
                    // yet.
                    sqlExecutor.execute("21", ActivityCreateTest.baseQuestion.getText().toString(), sortFirstAnsw.getText().toString(),
                            sortSecondAnsw.getText().toString(), ActivityCreateTest.taskId, ActivityCreateTest.youtubeId, answers,
                            ActivityCreateTest.baseCreateExplanation.getText().toString());
                    taskInfoMap.put("sort_question", ActivityCreateTest.baseQuestion.getText().toString());
                    taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                    if (ActivityCreateTest.isNeedUpdateYouTube) taskInfoMap.put("youtube", ActivityCreateTest.youtubeId);
                    if (ActivityCreateTest.isNeedUpdateFile) taskInfoMap.put("file_name", ActivityCreateTest.attachedFileName);
                    taskInfoMap.put("correct", answers);
                    taskInfoMap.put("sort_answer1", sortFirstAnsw.getText().toString());
                    taskInfoMap.put("sort_answer2", sortSecondAnsw.getText().toString());
                    Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                    // Replaces the stored rows at this task's index with the working list, so the
                    // next comparison starts from the saved state.
                    Data.test_sorting_tasks.remove(ActivityCreateTest.taskIterator);
                    Data.test_sorting_tasks.add(ActivityCreateTest.taskIterator, Data.sortTasksList);
                }
            }
            // Runs in both modes, including an edit where nothing else changed.
            activityCreateTest.updateMedia(ActivityCreateTest.taskIterator);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isCanSaveTask() {
        // Checks in order: question, then both labels, then at least one subtask. The first
        // failure shows its toast and returns false.
        if (ActivityCreateTest.baseQuestion.getText().toString().equals("")) {
            Toast.makeText(getContext(), R.string.toast_question_empty, Toast.LENGTH_LONG).show();
            return false;
        } else System.out.println();
        if (sortFirstAnsw.getText().toString().equals("") || sortSecondAnsw.getText().toString().equals("")) {
            Toast.makeText(getContext(), R.string.hint_quiz_empty_answers, Toast.LENGTH_LONG).show();
            return false;
        }
        if (Data.sortTasksList.size() == 0){
            Toast.makeText(getContext(), R.string.hint_no_sorting_tasks, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
       }

    @Override
    public void addSubtask() {
        // Opens the editor for a new row, with empty text and the first label selected. The random
        // int from 0 to 9999 (0.4237 gives 4237) becomes the row's temporary id until saveAnswers
        // replaces it.
        taskEditor(firstTask, "", firstAnswer, (int)(Math.random() * 10000));
    }

    /**
     * True when base fields, labels or subtasks differ from what is stored. The list comparison
     * uses TreeMap equality by contents, so any changed text, answer, action code, or added or
     * removed row counts as a change.
     */
    private boolean isNeedUpdateTask () {
        if (activityCreateTest.isNeedUpdateBaseFields(taskInfoMap.get("sort_question"), taskInfoMap.get("explanation"),
                taskInfoMap.get("youtube"), taskInfoMap.get("file_name"))) return true;
        if (!Data.sortTasksList.equals(Data.test_sorting_tasks.get(ActivityCreateTest.taskIterator)) ||
                 isSubtasksChanged() || ActivityCreateTest.isNeedUpdateSubtasks ||
                 !sortFirstAnsw.getText().toString().equals(taskInfoMap.get("sort_answer1")) ||
                 !sortSecondAnsw.getText().toString().equals(taskInfoMap.get("sort_answer2"))) return true;
        return false;
    }

    /**
     * Opens the editor on the existing row at position. The id passed in differs from firstTask,
     * so the row is updated rather than added.
     */
    public void editTask(String id, String task, String answer, int position) {
        taskEditor(id, task, answer, position);
    }

    /**
     * Asks for confirmation first when Data.isShowConfirmation is set; otherwise deletes at once.
     */
    public void delete(int position) {
        if (Data.isShowConfirmation) {
            deleteConfirmation(position);
        } else {
            deleteSortTask(position);
        }
    }

    private void deleteSortTask(int position) {
        // Rows that were never saved ("1") have only a temporary random id, which may be another
        // row's.
        if (!Data.sortTasksList.get(position).get("action").equals("1"))
        answersToDelete.add(Data.sortTasksList.get(position).get("id"));
        // Removes by position, so the adapter is notified and the flag is set, making
        // isNeedUpdateTask report a change.
        Data.sortTasksList.remove(position);
        adapter.notifyDataSetChanged();
        ActivityCreateTest.isNeedUpdateSubtasks = true;
        System.out.println(answersToDelete.toString());
    }

    /**
     * Joins the rows' "correct" values with ';' in list order and drops the trailing ';'. Rows
     * marked 1, 2, 1 give "1;2;1", which is compared to the stored string. An empty list gives "".
     */
    private boolean isSubtasksChanged() {
        String correctAnswers = "";
        int size = Data.sortTasksList.size();
        for (int i = 0; i < size; i++) {
            correctAnswers += Data.sortTasksList.get(i).get("correct") + ";";
        }
        if (!correctAnswers.equals("")) correctAnswers = correctAnswers.substring(0, correctAnswers.length() - 1);
        return !correctAnswers.equals(taskInfoMap.get("correct"));
    }

    /**
     * Updates only the working row. A saved, unchanged row ("0") becomes "2"; a new row keeps "1"
     * so it is still inserted.
     */
    public void changeAnswer(int position, String correctAnswer) {
        Data.sortTasksList.get(position).put("correct", correctAnswer);
        if (Data.sortTasksList.get(position).get("action").equals("0"))
        Data.sortTasksList.get(position).put("action", "2");
    }

    /**
     * Walks the list in order and builds the same ';'-joined string as isSubtasksChanged,
     * returning for example "1;2". Only each row's text goes to the per-row calls; the correct
     * choices reach the server through the returned string, which saveTask sends with the task.
     */
    public String saveAnswers() throws ExecutionException, InterruptedException {
        String correctAnswer = "";
        // Any failure stops the loop and is passed on, so saveTask writes no partial answers.
        try {
            for (TreeMap<String, String> item : Data.sortTasksList) {
                correctAnswer += item.get("correct") + ";";
                // A new row is inserted under the current taskId. The server's id replaces the
                // temporary random id, and the row is marked "0" so a later save won't insert it
                // again.
                if (item.get("action").equals("1")) {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    sqlExecutor.execute("24", ActivityCreateTest.taskId, item.get("task_text"));
                    item.put("id", sqlExecutor.get());
                    item.put("action", "0");
                } else if (item.get("action").equals("2")) {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    sqlExecutor.execute("25", item.get("id"), item.get("task_text"));
                    sqlExecutor.get();
                    item.put("action", "0");
                }
            }
            // Removals run after the inserts and updates. Each call is awaited before the next.
            for (String item : answersToDelete) {
                SQLExecutor sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("23", item);
                sqlExecutor.get();
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            throw e;
        }
        if (!correctAnswer.equals("")) correctAnswer = correctAnswer.substring(0, correctAnswer.length() - 1);
        return correctAnswer;
    }

    /**
     * Shows a dialog with a text field and two radio buttons labelled with the current answer
     * labels. OK either appends a new row (when id equals firstTask) or updates the row at
     * position.
     */
    public void taskEditor(final String id, final String task, final String answer, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View formElementsView = View.inflate(getContext(), R.layout.dialog_edit_sort_task, null);
        builder.setView(formElementsView);
        RadioButton rbSortAnswer1 = formElementsView.findViewById(R.id.rbSort1);
        RadioButton rbSortAnswer2 = formElementsView.findViewById(R.id.rbSort2);
        final RadioGroup rgCorrect = formElementsView.findViewById(R.id.rgSortCorrect);
        final EditText editSortTask = formElementsView.findViewById(R.id.etSortTask);
        rgCorrect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Plays the button sound on each radio change when audio is on.
                if (Data.isAudioOn) Data.mpButton.start();
            }
        });
        editSortTask.setText(task);
        rbSortAnswer1.setText(sortFirstAnsw.getText());
        rbSortAnswer2.setText(sortSecondAnsw.getText());
        editSortTask.requestFocus();
        // Any answer other than "1" preselects the second button.
        if(answer.equals(firstAnswer)){
            rbSortAnswer1.setChecked(true);
        }else{
            rbSortAnswer2.setChecked(true);
        }
        // toggleSoftInput flips the keyboard, so it is shown here and flipped back when either
        // button closes the dialog.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn) Data.mpButton.start();
                int selected = rgCorrect.getCheckedRadioButtonId();
                String answer;
                // The checked button maps back to "1" or "2". Any id other than the first button
                // counts as the second.
                if (selected == R.id.rbSort1) answer = firstAnswer; else answer = secondAnswer;
                if (editSortTask.getText().toString().equals("")){
                    Toast.makeText(getContext(), R.string.toast_emty_sort_task, Toast.LENGTH_LONG).show();
                    // Empty text reopens the dialog with the answer just chosen. Its text field
                    // starts from the text originally passed in.
                    taskEditor(id, task, answer, position);
                    return;
                }else {
                    if (id.equals(firstTask)) {
                        TreeMap<String, String> temp = new TreeMap<String, String>();
                        // For a new row, position holds the random temporary id from addSubtask,
                        // not a list index.
                        temp.put("id", position + "");
                        temp.put("task_text", editSortTask.getText().toString());
                        temp.put("correct", answer);
                        temp.put("action", "1");//1 - добавить, 2 - изменить
                        Data.sortTasksList.add(temp);
                        adapter.notifyDataSetChanged();
                        ActivityCreateTest.isNeedUpdateSubtasks = true;
                    }else{
                        Data.sortTasksList.get(position).put("task_text", editSortTask.getText().toString());
                        Data.sortTasksList.get(position).put("correct", answer);
                        // Same action rule as changeAnswer: only an unchanged saved row becomes
                        // "2".
                        if (Data.sortTasksList.get(position).get("action").equals("0"))
                        Data.sortTasksList.get(position).put("action", "2");
                        adapter.notifyDataSetChanged();
                        ActivityCreateTest.isNeedUpdateSubtasks = true;
                    }
                }
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the OK button deletes; cancel leaves the list as it is.
     */
    public void deleteConfirmation(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSortTask(position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}

/*
 * Lets the user enter or edit a four-option quiz question with one correct option, send it through
 * SQLExecutor, and mirror it in the shared Data caches. The host ActivityCreateTest sets the mode
 * and task index and owns the question, explanation and media, which this fragment reads and
 * writes through its static fields. Calls follow the view lifecycle: onCreateView binds the views,
 * then initData fills or clears them, isCanSaveTask gates saving, and saveTask sends a new row or,
 * in edit mode, only a changed one. The radio listener keeps currentAnswer current, while correct
 * holds the value loaded for comparison.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentCreateQuiz extends Fragment implements ICreateTestTask {

    EditText answer1;
    EditText answer2;
    EditText answer3;
    EditText answer4;
    RadioGroup rg;
    /**
     * Row for the task being edited or just added. In edit mode it is the same map object held in
     * Data.quizList, so later puts change that cached entry directly.
     */
    TreeMap<String, String> taskInfoMap;
    /**
     * Selected option as a string from "1" to "4"; this is the value saveTask sends and caches.
     */
    String currentAnswer;
    /**
     * Option loaded by initData; isNeedUpdateTask compares it with currentAnswer to detect a
     * changed choice.
     */
    String correct;

    /**
     * Host activity supplying mode, lessonId and the media helpers; set only by the one-argument
     * constructor.
     */
    ActivityCreateTest activityCreateTest;

    /** For the framework, which re-creates the fragment with this constructor. */
    public FragmentCreateQuiz() {
    }

    public FragmentCreateQuiz(ActivityCreateTest activityCreateTest) {
        this.activityCreateTest = activityCreateTest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.activity_create_quiz_v2, container, false);
        answer1 = view.findViewById(R.id.etQuizAnswer1);
        answer2 = view.findViewById(R.id.etQuizAnswer2);
        answer3 = view.findViewById(R.id.etQuizAnswer3);
        answer4 = view.findViewById(R.id.etQuizAnswer4);
        rg = view.findViewById(R.id.rgCorrectAnsw);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (Data.isAudioOn) Data.mpButton.start();
                // Maps each of the four radio ids to its 1-based option number; any other id
                // leaves currentAnswer unchanged.
                switch (checkedId) {
                    case R.id.but1:
                        currentAnswer = "1";
                        break;
                    case R.id.but2:
                        currentAnswer = "2";
                        break;
                    case R.id.but3:
                        currentAnswer = "3";
                        break;
                    case R.id.but4:
                        currentAnswer = "4";
                        break;
                }
            }
        });
        return view;
    }

    @Override
    public void initData() {
        // Records in the activity's static field which task type is open, before either mode
        // branch runs.
        ActivityCreateTest.taskTypeTableName = "quiz";
        // Add mode clears the shared base fields, the media and all four answers, so nothing
        // carries over from a previously opened task.
        if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD) {
            activityCreateTest.deleteMedia();
            ActivityCreateTest.baseCreateExplanation.setText("");
            ActivityCreateTest.baseQuestion.setText("");
            answer1.setText("");
            answer2.setText("");
            answer3.setText("");
            answer4.setText("");
            ((RadioButton) rg.getChildAt(0)).setChecked(true);
            currentAnswer = "1";
            correct = "1";
        } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT) {
            // taskIterator indexes quizList and the parallel image, audio and file lists, which
            // are all kept at the same positions.
            taskInfoMap = Data.quizList.get(ActivityCreateTest.taskIterator);
            ActivityCreateTest.taskId = taskInfoMap.get("id");
            ActivityCreateTest.baseCreateExplanation.setText(taskInfoMap.get("explanation"));
            ActivityCreateTest.baseQuestion.setText(taskInfoMap.get("quiz_question"));
            ActivityCreateTest.youtubeId = taskInfoMap.get("youtube");
            activityCreateTest.initMedia(
                    Data.quizImages.get(ActivityCreateTest.taskIterator),
                    Data.quizAudio.get(ActivityCreateTest.taskIterator),
                    Data.quizFile.get(ActivityCreateTest.taskIterator),
                    taskInfoMap.get("file_name"),
                    taskInfoMap.get("youtube"));

            answer1.setText(taskInfoMap.get("quiz_answer1"));
            answer2.setText(taskInfoMap.get("quiz_answer2"));
            answer3.setText(taskInfoMap.get("quiz_answer3"));
            answer4.setText(taskInfoMap.get("quiz_answer4"));
            correct = taskInfoMap.get("quiz_correct");
            ((RadioButton) rg.getChildAt(Integer.parseInt(correct) - 1)).setChecked(true);
            // Starting with currentAnswer equal to correct means isNeedUpdateTask sees no change
            // until the user picks another option.
            currentAnswer = correct;
        }
    }

    @Override
    public boolean isCanSaveTask() {
        // The question is checked first, then all four answers must be non-empty. Each failing
        // case shows its own toast and returns false.
        if (ActivityCreateTest.baseQuestion.getText().toString().equals("")) {
            Toast.makeText(getContext(), R.string.toast_question_empty, Toast.LENGTH_LONG).show();
            return false;
        } else if (!answer1.getText().toString().equals("")
                && !answer2.getText().toString().equals("")
                && !answer3.getText().toString().equals("")
                && !answer4.getText().toString().equals("")) {
            return true;
        } else {
            Toast.makeText(getContext(), R.string.hint_quiz_empty_answers, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Valid only in edit mode, where initData has set taskInfoMap. It checks the base fields, then
     * each answer, then the chosen option, returning true at the first difference.
     */
    private boolean isNeedUpdateTask() {
        if(activityCreateTest.isNeedUpdateBaseFields(
                taskInfoMap.get("quiz_question"),
                taskInfoMap.get("explanation"),
                taskInfoMap.get("youtube"),
                taskInfoMap.get("file_name"))) {
            return true;
        } else if (!answer1.getText().toString().equals(taskInfoMap.get("quiz_answer1"))) {
            return true;
        } else if (!answer2.getText().toString().equals(taskInfoMap.get("quiz_answer2"))) {
            return true;
        } else if (!answer3.getText().toString().equals(taskInfoMap.get("quiz_answer3"))) {
            return true;
        } else if (!answer4.getText().toString().equals(taskInfoMap.get("quiz_answer4"))) {
            return true;
        } else if (!correct.equals(currentAnswer)) {
            return true;
        } else return false;
    }

    /**
     * Quiz tasks have no subtasks, so this does nothing.
     */
    @Override
    public void addSubtask() {

    }

    @Override
    public void saveTask() {
        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD) {
                // Add mode sends request "11" with the lesson id, the current count of lesson
                // tasks, the constant "1", the question, the four answers, the selected option,
                // the YouTube id and the explanation.
                sqlExecutor.execute("11",
                        activityCreateTest.lessonId,
                        "" + Data.lessonTasksList.size(),
                        "1",
                        ActivityCreateTest.baseQuestion.getText().toString(),
                        answer1.getText().toString(),
                        answer2.getText().toString(),
                        answer3.getText().toString(),
                        answer4.getText().toString(),
                        currentAnswer,
                        ActivityCreateTest.youtubeId,
                        ActivityCreateTest.baseCreateExplanation.getText().toString()
                );
                // get() waits for the request's result, which is stored as the new task id. A
                // failure surfaces here as ExecutionException or InterruptedException.
                ActivityCreateTest.taskId = sqlExecutor.get();
                taskInfoMap = new TreeMap<>();
                taskInfoMap.put("id", ActivityCreateTest.taskId);
                taskInfoMap.put("quiz_question", ActivityCreateTest.baseQuestion.getText().toString());
                taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                // YouTube id and file name are cached only when the activity flags them as set;
                // otherwise an empty string is stored.
                taskInfoMap.put("youtube", ActivityCreateTest.isNeedUpdateYouTube ? ActivityCreateTest.youtubeId : "");
                taskInfoMap.put("file_name", ActivityCreateTest.isNeedUpdateFile ? ActivityCreateTest.attachedFileName : "");
                taskInfoMap.put("quiz_answer1", answer1.getText().toString());
                taskInfoMap.put("quiz_answer2", answer2.getText().toString());
                taskInfoMap.put("quiz_answer3", answer3.getText().toString());
                taskInfoMap.put("quiz_answer4", answer4.getText().toString());
                taskInfoMap.put("quiz_correct", currentAnswer);
                Data.quizList.add(taskInfoMap);
                // Empty streams are appended so the image, file and audio lists stay index-aligned
                // with quizList.
                Data.quizImages.add(new ByteArrayInputStream("".getBytes()));
                Data.quizFile.add(new ByteArrayInputStream("".getBytes()));
                Data.quizAudio.add(new ByteArrayInputStream("".getBytes()));
                // Renames the lesson's task entry at taskPosition to the question text.
                Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("method", "create_quiz");
                analytics.logEvent("create_quiz", bundle);
            } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT) {
                // Edit mode sends request "13" only when something differs from the cached row;
                // the task id goes in the seventh argument.
                if (isNeedUpdateTask()) {
                    sqlExecutor.execute(
                            "13",
                            ActivityCreateTest.baseQuestion.getText().toString(),
                            answer1.getText().toString(),
                            answer2.getText().toString(),
                            answer3.getText().toString(),
                            answer4.getText().toString(),
                            currentAnswer,
                            ActivityCreateTest.taskId,
                            ActivityCreateTest.youtubeId,
                            ActivityCreateTest.baseCreateExplanation.getText().toString());
                    // These puts update the map that is already inside Data.quizList, so no list
                    // write is needed.
                    taskInfoMap.put("quiz_question", ActivityCreateTest.baseQuestion.getText().toString());
                    taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                    if (ActivityCreateTest.isNeedUpdateYouTube)
                        taskInfoMap.put("youtube", ActivityCreateTest.youtubeId);
                    if (ActivityCreateTest.isNeedUpdateFile)
                        taskInfoMap.put("file_name", ActivityCreateTest.attachedFileName);
                    taskInfoMap.put("quiz_answer1", answer1.getText().toString());
                    taskInfoMap.put("quiz_answer2", answer2.getText().toString());
                    taskInfoMap.put("quiz_answer3", answer3.getText().toString());
                    taskInfoMap.put("quiz_answer4", answer4.getText().toString());
                    taskInfoMap.put("quiz_correct", currentAnswer);
                    // Keeps the lesson's task name in step with an edited question.
                    Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                }
            }
            // Runs in both modes, including when the edit branch sent nothing.
            activityCreateTest.updateMedia(ActivityCreateTest.taskIterator);
        } catch (ExecutionException e) {
            // The cache changes made before the failure are kept; the user is told it failed.
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interrupted waits get the same connection-error toast as failed requests.
            Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
        }
    }
}

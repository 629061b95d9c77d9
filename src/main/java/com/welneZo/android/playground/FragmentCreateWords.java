/*
 * Lets the user create or edit a words task: a question plus one typed answer, which a spinner
 * sets to text or number input. initData clears the form in add mode, or fills it from
 * Data.wordsList at the activity's taskIterator in edit mode. saveTask writes through SQLExecutor
 * and mirrors the row into the static Data lists. In edit mode isNeedUpdateTask decides whether
 * anything needs writing. There are no subtasks.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentCreateWords extends Fragment implements ICreateTestTask {
    ActivityCreateTest activityCreateTest;
    /**
     * The task's stored row, as loaded in edit mode or built in add mode; isNeedUpdateTask
     * compares the form against it.
     */
    TreeMap<String, String> taskInfoMap;

    EditText answer;
    Spinner answerType;

    /** For the framework, which re-creates the fragment with this constructor. */
    public FragmentCreateWords() {
    }

    public FragmentCreateWords(ActivityCreateTest activityCreateTest){
        this.activityCreateTest = activityCreateTest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.activity_create_words, container, false);
        answer = v.findViewById(R.id.etAnswer);
        answerType = v.findViewById(R.id.spinAnswerType);
        // The spinner position sets the answer field's input: 0 gives multi-line text with
        // capitalized sentences, and 1 gives digits. Other positions leave the input type
        // unchanged. The same position is saved as "answer_type".
        answerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        answer.setSingleLine(false);
                        break;
                    case 1:
                        answer.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        return v;
    }

    @Override
    public void initData() {
        // Set on every call, because the activity holds one static table name for whichever task
        // type is open.
        ActivityCreateTest.taskTypeTableName = "words";
        if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD){
            activityCreateTest.deleteMedia();
            ActivityCreateTest.baseCreateExplanation.setText("");
            ActivityCreateTest.baseQuestion.setText("");
            answer.setText("");
            // Position 0 resets the answer field to text input through the spinner listener.
            answerType.setSelection(0);
        } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT){
            // Reads the row at the activity's taskIterator. That index must be valid for
            // Data.wordsList and the three media lists.
            taskInfoMap = Data.wordsList.get(ActivityCreateTest.taskIterator);
            ActivityCreateTest.taskId = taskInfoMap.get("id");
            ActivityCreateTest.baseCreateExplanation.setText(taskInfoMap.get("explanation"));
            ActivityCreateTest.baseQuestion.setText(taskInfoMap.get("question"));
            activityCreateTest.initMedia(Data.wordsImages.get(ActivityCreateTest.taskIterator), Data.wordsAudio.get(ActivityCreateTest.taskIterator),
                    Data.wordsFile.get(ActivityCreateTest.taskIterator), taskInfoMap.get("file_name"), taskInfoMap.get("youtube"));
            answer.setText(taskInfoMap.get("answer"));
            // The stored type must be a number string such as "1". A missing or non-numeric value
            // makes Integer.parseInt throw NumberFormatException.
            answerType.setSelection(Integer.parseInt(taskInfoMap.get("answer_type")));
        }
    }

    @Override
    public void saveTask() {
        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD){
                // In add mode the task is created first, and the id the call returns becomes
                // taskId.
                sqlExecutor.execute("60", activityCreateTest.lessonId, "" + Data.lessonTasksList.size(), "3",
                        ActivityCreateTest.baseQuestion.getText().toString(), answer.getText().toString(),
                        "" + answerType.getSelectedItemPosition(), ActivityCreateTest.youtubeId, ActivityCreateTest.baseCreateExplanation.getText().toString());
                // Waits for the call's result, the new task id. A server failure lands in the
                // catch below and skips the rest of the save.
                ActivityCreateTest.taskId = sqlExecutor.get();
                taskInfoMap = new TreeMap<String, String>();
                taskInfoMap.put("id", ActivityCreateTest.taskId);
                taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
                taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                // The YouTube id and file name are stored only when the activity flags them for
                // update; otherwise as empty strings.
                taskInfoMap.put("youtube", ActivityCreateTest.isNeedUpdateYouTube ? ActivityCreateTest.youtubeId : "");
                taskInfoMap.put("file_name", ActivityCreateTest.isNeedUpdateFile ? ActivityCreateTest.attachedFileName : "");
                taskInfoMap.put("answer", answer.getText().toString());
                // Stored as the position's string form, for example "1", matching how
                // isNeedUpdateTask and initData read it.
                taskInfoMap.put("answer_type", "" + answerType.getSelectedItemPosition());
                Data.wordsList.add(taskInfoMap);
                // Empty streams keep the image, file and audio lists index-aligned with
                // Data.wordsList, which initData reads by taskIterator.
                Data.wordsImages.add(new ByteArrayInputStream("".getBytes()));
                Data.wordsFile.add(new ByteArrayInputStream("".getBytes()));
                Data.wordsAudio.add(new ByteArrayInputStream("".getBytes()));
                Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("method", "create_words");
                mFirebaseAnalytics.logEvent("create_words", bundle);
            } else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT){
                // In edit mode nothing is written unless a field differs from the stored row.
                if (isNeedUpdateTask()) {
                    sqlExecutor.execute("62", ActivityCreateTest.baseQuestion.getText().toString(), answer.getText().toString(),
                            "" + answerType.getSelectedItemPosition(), ActivityCreateTest.taskId, ActivityCreateTest.youtubeId,
                            ActivityCreateTest.baseCreateExplanation.getText().toString());
                    taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
                    taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
                    if (ActivityCreateTest.isNeedUpdateYouTube) taskInfoMap.put("youtube", ActivityCreateTest.youtubeId);
                    if (ActivityCreateTest.isNeedUpdateFile) taskInfoMap.put("file_name", ActivityCreateTest.attachedFileName);
                    taskInfoMap.put("answer", answer.getText().toString());
                    taskInfoMap.put("answer_type", "" + answerType.getSelectedItemPosition());
                    Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
                }
            }
            // Runs in both modes, including an edit where nothing else changed.
            activityCreateTest.updateMedia(ActivityCreateTest.taskIterator);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when base fields change, when the answer text differs, or when the spinner position
     * differs from the stored type. Position 1 becomes "1" for the comparison.
     */
    private boolean isNeedUpdateTask () {
        if (activityCreateTest.isNeedUpdateBaseFields(taskInfoMap.get("question"), taskInfoMap.get("explanation"),
                taskInfoMap.get("youtube"), taskInfoMap.get("file_name"))) return true;
        if (!answer.getText().toString().equals(taskInfoMap.get("answer")) ||
                !(answerType.getSelectedItemPosition() + "").equals(taskInfoMap.get("answer_type"))) return true;
        return false;
    }

    @Override
    public boolean isCanSaveTask() {
        if (ActivityCreateTest.baseQuestion.getText().toString().equals("")) {
            Toast.makeText(getContext(), R.string.toast_question_empty, Toast.LENGTH_LONG).show();
            return false;
        }
        if (answer.getText().toString().equals("")) {
            Toast.makeText(getContext(), R.string.hint_words_no_correct, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void addSubtask() {

    }
}

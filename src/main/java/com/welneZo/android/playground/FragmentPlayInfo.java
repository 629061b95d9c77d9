/*
 * Shows an information-only task: a question text with media and nothing to answer. initData reads
 * the entry at infoIterator from the shared Data lists. checkAnswer always records the task as
 * correct and, only in play mode, reports it to the server before the activity moves on.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.TreeMap;

@SuppressWarnings("ALL")
public class FragmentPlayInfo extends FragmentBasePlay {

    public FragmentPlayInfo(ActivityPlayLesson_v2 lesson)
    {
        super(lesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.activity_play_info, container, false);

        super.initMediaResources(root);

        return root;
    }

    // обновляем данные при переходе на новое задание
    public void initData() {

        // infoIterator indexes the parallel lists infoList, infoImages, infoAudio and infoFile,
        // which must stay aligned.
        TreeMap<String, String> info = Data.infoList.get(activityPlayLesson.infoIterator);

        basePlayQuestion.setText(info.get("question"));

        taskId = info.get("tasks_id"); // id текущего выполняемого задания

        // Returning false leaves the touch unconsumed, so the view's normal touch handling still
        // runs.
        basePlayQuestion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // инициализация медиа-воспроизведения
        activityPlayLesson.initMedia(Data.infoImages.get(activityPlayLesson.infoIterator), Data.infoAudio.get(activityPlayLesson.infoIterator), Data.infoFile.get(activityPlayLesson.infoIterator), info.get("file_name"), info.get("youtube"));
    }

    // проверка ответов
    public void checkAnswer() {

        saveTempResult();

        // отправляем результат на сервер
        if(activityPlayLesson.mode == ActivityPlayLesson_v2.MODE_PLAY) {

            SQLExecutor executor = new SQLExecutor();

            // Command 123 is sent only in play mode and carries no answer, just the user, task and
            // lesson.
            executor.execute("123",
                    Data.userId,
                    taskId,
                    activityPlayLesson.lessonId);
        }

        // The flag is set in every mode, before the activity continues.
        activityPlayLesson.isNeedShowCooperateResult = true;

        activityPlayLesson.continuePlay();
    }

    public void saveTempResult() {

        TreeMap<String, String> treeMap = new TreeMap<>();

        treeMap.put("tasks_id", taskId);
        treeMap.put("name", basePlayQuestion.getText().toString());
        // An information task is always stored as correct, with an empty selection.
        treeMap.put("correct", "1");
        treeMap.put("type", Constants.TASK_TYPE_INFO);
        treeMap.put("selected", "");

        Data.lessonResults.add(treeMap);
        Data.lessonResultsImages.add(Data.infoImages.get(activityPlayLesson.infoIterator));
    }
}

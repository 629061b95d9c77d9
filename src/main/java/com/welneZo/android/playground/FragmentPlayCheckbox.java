/*
 * Shows a multiple-choice task whose answer options are shuffled and then checked against a stored
 * correct string. initData reads the entry at the activity's checkboxIterator from the shared Data
 * lists and fills the question, options and media. checkAnswer turns the chosen ids into a sorted,
 * semicolon-joined string, records a local result, and in play mode also sends it to the server
 * before moving on.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.TreeMap;

@SuppressWarnings("ALL")
public class FragmentPlayCheckbox extends FragmentBasePlay {

    ListView listView;
    AdapterPlayCheckbox adapterPlayCheckbox;

    String correctAnswer;
    String selected;

    String checkboxId;

    String[] from;
    int[] to;

    public FragmentPlayCheckbox(ActivityPlayLesson_v2 activityPlayLesson)
    {
        super(activityPlayLesson);
    }

    // for the framework, which re-creates a fragment with no arguments
    public FragmentPlayCheckbox()
    {
        super(null);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.activity_play_checkbox, container, false);

        super.initMediaResources(root);

        listView = (ListView) root.findViewById(R.id.lvPlayCheckTasks);

        from = new String[]{"id", "task_text"};
        to = new int[]{R.id.tvId, R.id.tvTask};

        return root;
    }

    // обновляем данные при переходе на новое задание
    public void initData() {

        // checkboxIterator indexes several parallel Data lists (checkboxList, test_checkbox_tasks,
        // checkboxImages, checkboxAudio, checkboxFile), so they must stay aligned.
        TreeMap<String, String> checkbox = Data.checkboxList.get(activityPlayLesson.checkboxIterator);

        basePlayQuestion.setText(checkbox.get("question"));
        correctAnswer = checkbox.get("correct");

        taskId = checkbox.get("tasks_id"); // id текущего выполняемого задания
        checkboxId = checkbox.get("id");

        //------------ подготовка списка вариантов ответов -----------------------------------
        LinkedList <TreeMap <String, String>> variants = new LinkedList<>();
        // Options are copied before shuffling so the order of the shared list is untouched. Each
        // shuffled copy is also appended to Data.test_checkbox_tasks_shuffled.
        variants.addAll(Data.test_checkbox_tasks.get(activityPlayLesson.checkboxIterator));
        Collections.shuffle(variants);
        Data.test_checkbox_tasks_shuffled.add(variants);

        adapterPlayCheckbox = new AdapterPlayCheckbox(getContext(), variants, R.layout.item_play_chackbox, from, to);

        listView.setAdapter(adapterPlayCheckbox);
        listView.setDividerHeight(0);

        // инициализация медиа-воспроизведения
        activityPlayLesson.initMedia(Data.checkboxImages.get(activityPlayLesson.checkboxIterator), Data.checkboxAudio.get(activityPlayLesson.checkboxIterator), Data.checkboxFile.get(activityPlayLesson.checkboxIterator), checkbox.get("file_name"), checkbox.get("youtube"));

    }

    // проверка ответов
    public void checkAnswer() {

        selected = "";

        Collections.sort(adapterPlayCheckbox.answers, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b)); // ids in the editor's order, as "correct"

        // The answers are sorted in place first, so ids "10" and "2" give "2;10;" here and "2;10"
        // after trimming. With nothing chosen, selected stays "".
        for(int i=0; i<adapterPlayCheckbox.answers.size(); i++) {

            selected += adapterPlayCheckbox.answers.get(i) + ";";
        }

        if(selected.length() > 1) selected = selected.substring(0, selected.length() - 1); // убираем последний разделитель
        else selected = "";

        // сохранение результата выбора
        saveTempResult();

        // отправляем результат на сервер
        if(activityPlayLesson.mode == ActivityPlayLesson_v2.MODE_PLAY) {

            // Play mode sends command 73 with the chosen and correct strings, the user, the task
            // and the lesson, then moves on without waiting for it.
            SQLExecutor executor = new SQLExecutor();
            executor.execute("73",
                    selected,
                    correctAnswer,
                    Data.userId,
                    taskId,
                    activityPlayLesson.lessonId);

            activityPlayLesson.continuePlay();

        } else {

            // Other modes show the correct answer instead of advancing.
            activityPlayLesson.showCorrectResult();

            // для режима совместной работы отображаем рейтинг
            if(activityPlayLesson.isCooperate) updateCooperateUserScore(activityPlayLesson);
        }
    }

    public void saveTempResult() {

        TreeMap<String, String> treeMap = new TreeMap<>();

        treeMap.put("tasks_id", taskId);
        treeMap.put("name", basePlayQuestion.getText().toString());

        // Exact string equality: "2;10" matches only a correct value written in the same sorted,
        // semicolon-separated form.
        if(selected.equals(correctAnswer)) treeMap.put("correct", "1");
        else treeMap.put("correct", "0");

        treeMap.put("type", Constants.TASK_TYPE_CHECKBOX);
        treeMap.put("selected", "" + selected);

        // The result and its image are appended to two parallel lists, so their indexes match.
        Data.lessonResults.add(treeMap);
        Data.lessonResultsImages.add(Data.checkboxImages.get(activityPlayLesson.checkboxIterator));
    }

}

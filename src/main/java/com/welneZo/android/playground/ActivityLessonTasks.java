/*
 * Lists the tasks of the current lesson in a RecyclerView that supports drag and swipe, backed by
 * the shared Data.lessonTasksList, and starts the editors for them. The floating button opens a
 * type picker. addTask appends a placeholder map to that list and opens ActivityCreateTest in add
 * mode at the new index, while editTask opens it in edit mode at an existing index. When the
 * editor returns, onActivityResult refreshes the adapter and may show tutorial hints. The menu
 * either launches the lesson in play mode or opens the share dialog, and both use Data.lessonId.
 */
package com.welneZo.android.playground;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class ActivityLessonTasks extends AppCompatActivity implements OnStartDragListener, IStartActivity {

    /**
     * PLAY_TEST_COMPLETED and CREATE_TASK_OK are passed as request codes, but onActivityResult
     * switches on the result code, matching CREATE_TASK_OK, UPDATE_TASK_OK and 4.
     */
    static final int PLAY_TEST_COMPLETED = 2;
    static final int CREATE_TASK_OK = 3;
    static final int UPDATE_TASK_OK = 1;

    LinearLayout layout;
    FloatingActionButton fab;
    RecyclerView recyclerView;

    /**
     * Id of the empty-list message view, kept so checkIsEmptyList can find and remove it; it stays
     * 0 until the message has been added.
     */
    int emptyTextId = 0;

    RecyclerListAdapter recyclerAdapter;
    ItemTouchHelper touchHelper;

    /**
     * Chooses what start launches; it defaults to true, which opens the play screen.
     */
    boolean isCheckTest = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_tasks);

        setTitle(R.string.title_lesson_tasks);

        layout = (LinearLayout) findViewById(R.id.llLessonTasksList);
        recyclerView = (RecyclerView) findViewById(R.id.listViewLessonTasks);
        fab = (FloatingActionButton) findViewById(R.id.fabLessonTasks);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                selectTaskType();
            }
        });

        refreshLessonsTasksList();

        // The adapter receives this activity both as drag starter and as IStartActivity, and is
        // built over Data.lessonTasksList.
        recyclerAdapter = new RecyclerListAdapter(this, this, R.layout.item_lesson_tasks_list_v3, Data.lessonTasksList);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        Data.activContext = getApplicationContext();

        // Swipe is enabled and its flags set before the helper is attached to the list.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallbackTasks(recyclerAdapter);
        ((SimpleItemTouchHelperCallbackTasks) callback).setSwipeEnabled(true);
        ((SimpleItemTouchHelperCallbackTasks) callback).setSwipeFlags();
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Lets the adapter begin a drag for a row through the shared ItemTouchHelper.
     */
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Plays the button sound for any menu item, including up navigation.
        if (Data.isAudioOn) Data.mpButton.start();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_play_lesson:
                playLesson();
                return true;
            case R.id.menu_share_test:
                shareLesson();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lesson_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void playLesson() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        String eventName = "check_test";
        bundle.putString("method", eventName);
        mFirebaseAnalytics.logEvent(eventName, bundle);
        start(Data.lessonId);
    }

    public void start(String recordId) {

        // When isCheckTest is set, the lesson opens in the play screen with status not-started and
        // mode 2, and its result comes back under PLAY_TEST_COMPLETED. Otherwise
        // ActivityCreateTest opens without a result.
        if (isCheckTest) {
            Intent intent = new Intent(this, ActivityPlayLesson_v2.class);
            intent.putExtra("recordId", Data.lessonId);
            intent.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
            intent.putExtra("mode", ActivityPlayLesson_v2.MODE_TEST);
            startActivityForResult(intent, PLAY_TEST_COMPLETED);
        } else {
            startActivity(new Intent(this.getApplicationContext(), ActivityCreateTest.class));
        }
    }

    public void shareLesson() {
        DialogShareTest shareDialog = new DialogShareTest(this, Data.lessonId, Data.lessonName);
        shareDialog.showShareDialog();
    }

    /**
     * Reloads the tasks of Data.lessonId with a blocking executor call, then updates the
     * empty-state view. After an exception it still updates from whatever the list holds.
     */
    public void refreshLessonsTasksList() {

        SQLExecutor sqlExc = new SQLExecutor();
        sqlExc.execute("55", Data.lessonId);
        try {
            sqlExc.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        checkIsEmptyList();

    }

    /**
     * When the list is empty, the RecyclerView shrinks to its content height and a centred message
     * is appended below it; when hints are on, a hint also points at the floating button. When the
     * list is not empty, the message found by emptyTextId is removed and the list fills the layout
     * again.
     */
    public void checkIsEmptyList() {

        if (Data.lessonTasksList.size() == 0) {
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView textView = new TextView(this);
            textView.setText(R.string.empty_list_task);
            // A generated id cannot clash with ids from the layout, and it is kept so the later
            // removal can find this view.
            emptyTextId = View.generateViewId();
            textView.setId(emptyTextId);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            layout.addView(textView);

            if (Data.isShowHints)
                CustomCirclePromptBackground.drawCustomCircleHint(this, fab, R.string.tutorial_create_task);

        }
        else {
            layout.removeView(layout.findViewById(emptyTextId));
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Opens the editor in mode 2 for the task at the given list index; the result comes back
     * through onActivityResult.
     */
    public void editTask(int position) {

        try {
            Intent intent = new Intent(this.getApplicationContext(), ActivityCreateTest.class);
            intent.putExtra("mode", ActivityCreateTest.MODE_EDIT);
            intent.putExtra("task_position", position);
            startActivityForResult(intent, CREATE_TASK_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The dialog is created before the listeners are set, so each type handler can close it after
     * calling addTask with its own type constant.
     */
    public void selectTaskType() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_select_task_type, null);
        alert.setView(dialogView);

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
            }
        });

        AlertDialog alertToShow = alert.create();

        View qView = dialogView.findViewById(R.id.tvTypeQuiz);
        qView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                addTask(Constants.TASK_TYPE_QUIZ);
                alertToShow.cancel();
            }
        });

        View sView = dialogView.findViewById(R.id.tvTypeSequence);
        sView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                addTask(Constants.TASK_TYPE_SEQUENCE);
                alertToShow.cancel();
            }
        });

        View tsView = dialogView.findViewById(R.id.tvTypeSorting);
        tsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                addTask(Constants.TASK_TYPE_SORTING);
                alertToShow.cancel();
            }
        });

        View cView = dialogView.findViewById(R.id.tvTypeCheckbox);
        cView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                addTask(Constants.TASK_TYPE_CHECKBOX);
                alertToShow.cancel();
            }
        });

        View wView = dialogView.findViewById(R.id.tvTypeWords);
        wView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                addTask(Constants.TASK_TYPE_WORDS);
                alertToShow.cancel();
            }
        });

        View mView = dialogView.findViewById(R.id.tvTypeMatching);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                addTask(Constants.TASK_TYPE_MATCHING);
                alertToShow.cancel();
            }
        });

        View iView = dialogView.findViewById(R.id.tvTypeInfo);
        iView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                addTask(Constants.TASK_TYPE_INFO);
                alertToShow.cancel();
            }
        });

        alertToShow.show();
    }

    /**
     * Appends the new task map before the editor opens, so the editor can reach it in the shared
     * list at the index passed. Position is 1-based: with two tasks, the new map gets position
     * "3", sits at index 2, and index 2 is passed as task_position.
     */
    private void addTask(String type) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("type", type);
        map.put("id", "000");
        map.put("name", "");
        map.put("position", (Data.lessonTasksList.size() + 1)+"");
        Data.lessonTasksList.add(map);

        // An empty stream is appended so that Data.testTasksImages gains an entry at the same
        // index as the new task.
        Data.testTasksImages.add(new ByteArrayInputStream("".getBytes()));

        Intent intent = new Intent(this.getApplicationContext(), ActivityCreateTest.class);
        intent.putExtra("task_position", Data.lessonTasksList.size()-1);
        intent.putExtra("mode", ActivityCreateTest.MODE_ADD);
        startActivityForResult(intent, CREATE_TASK_OK);

    }

    /**
     * Switches on resultCode, not requestCode. Create and update both refresh the adapter. Create
     * also logs an analytics event and, when this is the lesson's only task and hints are on,
     * points at the play menu item. Result 4 with a single task points at the share item instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case CREATE_TASK_OK:
                System.out.println("create ok");
                recyclerAdapter.updateData();
                if (!Data.lessonTasksList.isEmpty()) checkIsEmptyList();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();
                String eventName = "create_task";
                bundle.putString("method", eventName);
                mFirebaseAnalytics.logEvent(eventName, bundle);
                if ((Data.lessonTasksList.size() == 1) && Data.isShowHints)
                    CustomCirclePromptBackground.drawCustomCircleHintDark(this, R.id.menu_play_lesson, R.string.tutorial_check_test);
                break;
            case UPDATE_TASK_OK:
                recyclerAdapter.updateData();
                break;
            case 4:
                if ((Data.lessonTasksList.size() == 1) && Data.isShowHints)
                    CustomCirclePromptBackground.drawCustomCircleHintDark(this, R.id.menu_share_test, R.string.tutorial_test_share);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

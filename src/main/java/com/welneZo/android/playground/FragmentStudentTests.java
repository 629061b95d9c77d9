/*
 * Lists the tests a student can open and lets them add, filter, refresh and start tests. The list
 * is drawn by StudentsAvailableAdapter from the shared Data.AvailableTestsList. refreshLessonList
 * reloads it through SQLExecutor request "8" using the user, status and play-mode filters.
 * onRefresh reloads it on a background thread by calling a stored procedure directly, then
 * rebuilds the adapter on the main thread. Tests are added from a typed code or from
 * Data.shareLinkCode after database checks. startTest passes the test to LoadTestTasks with this
 * fragment as its IStartActivity, and start opens ActivityPlayLesson_v2, whose return reloads the
 * list.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FragmentStudentTests extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IStartActivity {

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it 0.
     */
    int workMode;
    ListView listView;
    String lessonId = "";
    /**
     * The filters go to request "8" and to the stored procedure as strings, and "0" is the value
     * the filter dialog uses for all (filterAll).
     */
    String userFilter = "0";
    String statusFilter = "0";
    String playModeFilter = "0"; // "Passage mode"
    String[] from;
    int[] to;
    LinearLayout playLayout;
    String lessStatus;
    String testPlayMode;
    int emptyTextId = 0;
    SwipeRefreshLayout mSwipeRefreshLayout;
    StudentsAvailableAdapter adapter;
    /**
     * This is the "all" row that fillUserSpinnerData puts first in the user spinner, and
     * applyFilter reads position 0 as "no user filter".
     */
    TreeMap<String, String> allItem;
    FloatingActionButton fab;
    String filterAll = "0";

    static final int MODE_AVAILABLE = 1;
    static final int MODE_RESULTS = 2;

    public FragmentStudentTests() {
    }

    public FragmentStudentTests(int workMode) {
        this.workMode = workMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_student_cabinet, container, false);

        listView = (ListView) view.findViewById(R.id.lvLessons);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        fab = (FloatingActionButton) view.findViewById(R.id.fabAddTest);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTest();
            }
        });

        // from and to pair up by index: "id" fills tvPlayLessonId, "name" fills tvPlayLessonTitle,
        // and so on, so both arrays must keep the same length and order.
        from = new String[]{"id", "name", "status", "teacher", "topic", "mode"};
        to = new int[]{R.id.tvPlayLessonId, R.id.tvPlayLessonTitle, R.id.tvPlayLessonStatus, R.id.tvPlayTeacher, R.id.tvPlayTopic, R.id.tvPlayLessonMode};

        adapter = new StudentsAvailableAdapter(this, getContext(), Data.AvailableTestsList, R.layout.item_play_lesson_v2, from, to);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        registerForContextMenu(listView);

        allItem = new TreeMap<>();
        allItem.put("name", Constants.FILTER_ITEM_ALL);

        //Если пришли по ссылке на тест, запускаем проверку кода
        if (Data.shareLinkCode != null) {
            // Runs after listView and adapter are set, because adding a test can call
            // refreshLessonList, which replaces the adapter on listView.
            addTestByLink();
        }

        return view;
    }

    /**
     * Status and mode are saved in fields because start receives only the id and reads them there
     * when it builds the intent.
     */
    public void startTest(String homeworkId, String mode, String lessStatus) {
        this.lessStatus = lessStatus;
        this.lessonId = homeworkId;
        this.testPlayMode = mode;

        LoadTestTasks loadTestTasks = new LoadTestTasks(getActivity(), this);
        loadTestTasks.execute("55", homeworkId);
    }

    @Override
    public void start(String id) {
        Intent intent = new Intent(getContext(), ActivityPlayLesson_v2.class);
        intent.putExtra("recordId", id);
        intent.putExtra("status", lessStatus);
        // Mode "1" opens in MODE_PLAY, and any other value, including "2", opens in MODE_TEST.
        intent.putExtra("mode", testPlayMode.equals("1") ? ActivityPlayLesson_v2.MODE_PLAY : ActivityPlayLesson_v2.MODE_TEST);

        // Request code 4; onActivityResult reloads the list whatever result comes back.
        startActivityForResult(intent, 4);
    }

    /*Добавление теста по ссылке передачи*/
    public void addTestByLink() {
        // The last three path segments are homework id, teacher id and mode: "a/57/9/1" gives
        // "57", "9" and "1". The link must have at least three segments.
        String[] temp = Data.shareLinkCode.split("/");
        String homeworkID = temp[temp.length - 3];
        String teacherId = temp[temp.length - 2];
        String mode = temp[temp.length - 1];

        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            sqlExecutor.execute("143", Data.userId, homeworkID, teacherId, mode);
            // get() blocks until the request ends; "1" means the test was already added, and any
            // other result is shown after the added-test text.
            String result = sqlExecutor.get();
            if (result.equals("1")) {
                Toast.makeText(getContext(), R.string.share_lesson_already_shared, Toast.LENGTH_SHORT).show();
            } else {

                refreshLessonList();
                Toast.makeText(getContext(), getString(R.string.toast_test_added) + result, Toast.LENGTH_LONG).show();

                //Аналитика
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "test_added_by_user");
                mFirebaseAnalytics.logEvent("test_added_by_user", bundle);
            }

            // Runs in both branches, so a test that was already added still opens, with status
            // "2".
            startTest(homeworkID, mode, "2");


        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void addTest() {
        AlertDialog.Builder addBuilder = new AlertDialog.Builder(getContext());
        View view = View.inflate(getContext(), R.layout.dialog_add_test_by_code, null);
        addBuilder.setView(view);

        final EditText code = (EditText) view.findViewById(R.id.etTestCode);
        code.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open for the code field; the OK and Cancel handlers toggle it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        addBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty code shows a hint and opens a fresh dialog through addTest.
                if (code.getText().toString().equals("")) {
                    Toast.makeText(getContext(), getString(R.string.hint_test_code_empty), Toast.LENGTH_SHORT).show();
                    addTest();
                    return;
                }

                // проверяем код
                try {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    sqlExecutor.execute("114", code.getText().toString());
                    String result = sqlExecutor.get();

                    // After a found code, the next requests read homework, teacher, mode and name
                    // from Data.sharedTestInfo, so that map must hold the found test at this
                    // point.
                    if (result.equals("1")) {
                        // код найден

                        // проверяем дубли
                        SQLExecutor sqlExecutor2 = new SQLExecutor();
                        sqlExecutor2.execute("41", Data.userId, Data.sharedTestInfo.get("homework_id"), Data.sharedTestInfo.get("mode"));
                        String result2 = sqlExecutor2.get();

                        // Any answer other than "0" counts as a duplicate, and the test is not
                        // added.
                        if (!result2.equals("0")) {

                            Toast.makeText(getContext(), R.string.share_lesson_already_shared, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // Вносим данные об ученике
                            SQLExecutor sqlExecutor3 = new SQLExecutor();
                            // Request "113" records the student for this homework, teacher and
                            // mode. Its result is ignored, and waiting for it means
                            // refreshLessonList runs after the insert.
                            sqlExecutor3.execute("113", Data.userId, Data.sharedTestInfo.get("homework_id"), Data.sharedTestInfo.get("teacher_id"), Data.sharedTestInfo.get("mode"));
                            sqlExecutor3.get();
                            refreshLessonList();
                            Toast.makeText(getContext(), getString(R.string.toast_test_added) + Data.sharedTestInfo.get("name"), Toast.LENGTH_LONG).show();

                            //Аналитика
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.METHOD, "test_added_by_user");
                            mFirebaseAnalytics.logEvent("test_added_by_user", bundle);
                        }
                    } else {
                        // код не найден
                        Toast.makeText(getContext(), R.string.toast_test_add_not_found, Toast.LENGTH_LONG).show();
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        addBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                dialogInterface.cancel();
            }
        });
        AlertDialog alertDialog = addBuilder.create();
        alertDialog.show();
    }

    /**
     * The adapter is built only after get() returns, so it reads Data.AvailableTestsList after
     * request "8" finishes; if the wait throws, the trace is printed and the adapter is rebuilt
     * anyway.
     */
    public void refreshLessonList() {
        SQLExecutor sqlExecutor = new SQLExecutor();
        sqlExecutor.execute("8", Data.userId, userFilter, statusFilter, playModeFilter);
        try {
            sqlExecutor.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        adapter = new StudentsAvailableAdapter(this, getContext(), Data.AvailableTestsList, R.layout.item_play_lesson_v2, from, to);
        listView.setAdapter(adapter);
    }

    /*Переписать список адаптера*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the lesson activity reloads the list and clears the share link, so a
        // later onCreateView does not add the same test again.
        refreshLessonList();
        Data.shareLinkCode = null;
    }

    /**
     * Formats the time between two timestamps as hours, minutes and seconds, and returns "" if
     * either string fails to parse.
     */
    private String getPassageTime(String dateStart, String dateStop) {
        String passageTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            // For 3,725,000 ms: 3725 s % 60 gives 5 s, 62 min % 60 gives 2 min, and 1 h % 24 gives
            // 1 h; whole days are dropped by the % 24.
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;

            passageTime = getString(R.string.passage_time) + diffHours + getString(R.string.time_hours) +
                    diffMinutes + getString(R.string.time_minutes) +
                    diffSeconds + getString(R.string.time_seconds);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return passageTime;
    }

    //  Test Filter **********************************
    public void applyFilter(boolean showPlayMode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        View view = View.inflate(getContext(), R.layout.dialog_student_filters, null);
        alertDialogBuilder.setView(view);

        final Spinner userSpinner = (Spinner) view.findViewById(R.id.studentFilterUser);
        fillUserSpinnerData(userSpinner);

        final Spinner playModeSpinner = (Spinner) view.findViewById(R.id.studentFilterPlayMode);

        String[] playModes = getResources().getStringArray(R.array.passage_mode);
        playModeSpinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, playModes));

        if (!showPlayMode) {
            ((ViewGroup) view).removeView(playModeSpinner);
        }

        if (!showPlayMode) {
            ((ViewGroup) view).removeView(view.findViewById(R.id.tvPassageMode));
        }

        // настраиваем сообщение
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 is allItem, so it becomes filterAll ("0"); any other position passes
                // that user's "id".
                if (userSpinner.getSelectedItemPosition() == 0) {
                    //Фильтр - все
                    userFilter = filterAll;
                } else {
                    TreeMap<String, String> user = (TreeMap<String, String>) userSpinner.getSelectedItem();
                    userFilter = user.get("id");
                }

                // The position becomes the filter text, so the third mode gives "2"; a removed
                // spinner stays on its first item and gives "0".
                playModeFilter = playModeSpinner.getSelectedItemPosition() + "";

                // получаем обновленный список уроков
                refreshLessonList();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // создаем диалоговое окно
        AlertDialog alertDialog = alertDialogBuilder.create();
        // показываем диалоговое окно
        alertDialog.show();
    }

    /**
     * Waits for request "133", then inserts allItem at index 0 of
     * Data.userForFilterMyCompletedTests so the spinner's first row is "all"; each row shows the
     * map's "name".
     */
    private void fillUserSpinnerData(Spinner userSpinner) {

        SQLExecutor sqlExecutor = new SQLExecutor();
        sqlExecutor.execute("133", Data.userId);
        try {
            sqlExecutor.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // добавляем значение по умолчанию
        Data.userForFilterMyCompletedTests.add(0, allItem);

        // заполняем спинер данными
        userSpinner.setAdapter(new SimpleAdapter(getContext(), Data.userForFilterMyCompletedTests,
                android.R.layout.simple_spinner_item,
                new String[]{"name"},
                new int[]{android.R.id.text1}));
    }

    //Refresh
    @Override
    public void onRefresh() {
        // A single-thread executor runs the query away from the main thread; shutdown lets the
        // task already submitted finish and then stops the executor.
        ExecutorService newExecutor = Executors.newSingleThreadExecutor();
        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

        newExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedList<TreeMap<String, String>> tests_list = new LinkedList<>();
                    LinkedList<InputStream> image_list = new LinkedList<>();

                    String sql;

                    // The procedure takes user id, user filter, status filter and play-mode filter
                    // in that order, matching setString indexes 1 to 4.
                    sql = "CALL getUserHomeworks_v3(?, ?, ?, ?);";

                    PreparedStatement preparedStatement = Data.connection.prepareStatement(sql);
                    preparedStatement.setString(1, Data.userId);
                    preparedStatement.setString(2, userFilter);
                    preparedStatement.setString(3, statusFilter);
                    preparedStatement.setString(4, playModeFilter);

                    ResultSet resultSet = preparedStatement.executeQuery();
                    while (resultSet.next()) {

                        TreeMap<String, String> item = new TreeMap<String, String>();
                        item.put("id", resultSet.getString("id"));
                        item.put("name", resultSet.getString("name"));
                        item.put("teacher", resultSet.getString("teacher"));
                        item.put("topic", resultSet.getString("topic"));

                        // Images are collected in row order, so a test's index in
                        // AvailableTestsList is also its index in availableTestImages.
                        Blob blob = resultSet.getBlob("image");
                        InputStream is = blob.getBinaryStream(1, blob.length());
                        image_list.add(is);

                        int status = resultSet.getInt("status");
                        // Status values 1 to 3 are stored as text, and any other number becomes
                        // "".
                        switch (status) {
                            case 1:
                                item.put("status", "1");
                                break;
                            case 2:
                                item.put("status", "2");
                                break;
                            case 3:
                                item.put("status", "3");
                                break;
                            default:
                                item.put("status", "");
                        }

                        int mode = resultSet.getInt("mode");
                        // Mode 1 maps to the exam text, 2 to the training text, and any other
                        // value to "".
                        switch (mode) {
                            case 1:
                                item.put("mode", Constants.TEST_MODE_EXAM);
                                break;
                            case 2:
                                item.put("mode", Constants.TEST_MODE_TRAINING);
                                break;
                            default:
                                item.put("mode", "");
                        }


                        tests_list.add(item);
                    }
                    preparedStatement.close();

                    // Both lists are replaced only after every row is read, so a failure partway
                    // through keeps the previous lists.
                    Data.AvailableTestsList = tests_list;
                    Data.availableTestImages = image_list;

                } catch (CommunicationsException communicationsException) {
                    // Соединение разорвано. Переподключаемся и повторяем.
                    try {
                        // On a dropped connection, opens a new one, replaces Data.connection and
                        // Data.statement, and calls onRefresh again, which starts another executor
                        // with its own main-thread post.
                        Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                        Data.statement = Data.connection.createStatement();

                        onRefresh();
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                // Posted whether or not the query worked, so the refresh spinner always stops and
                // the adapter is rebuilt over whatever lists Data holds.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        adapter = new StudentsAvailableAdapter(FragmentStudentTests.this, getContext(), Data.AvailableTestsList, R.layout.item_play_lesson_v2, from, to);
                        listView.setAdapter(adapter);

                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
        newExecutor.shutdown();
    }
}

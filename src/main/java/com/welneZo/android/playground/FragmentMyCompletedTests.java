/*
 * Shows the current user's homework tests in a swipe-to-refresh list, filtered to status "3" from
 * the start, and lets the user narrow it by user and play mode. Rows live in the shared list
 * Data.myCompletedTestsList. SQLExecutor commands and onRefresh's background query fill or replace
 * that list, and after each load the adapter is rebuilt over it rather than notified. addTest
 * attaches a test by its code through a dialog. applyFilter changes the filter fields and reloads.
 * start opens detailed results for a lesson, using the studentId that startLoadInfo stored
 * earlier. The filter strings, studentId and adapter are fragment state shared by all these paths.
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
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("ALL")
public class FragmentMyCompletedTests extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IStartActivity {

    ListView listView;
    MyCompletedTestsAdapter adapter;

    /**
     * Data keys shown in each row, listed in the same order as the view ids in to; both arrays are
     * built in onCreateView with six entries each.
     */
    String[] from;
    int[] to;

    FloatingActionButton fab;

    SwipeRefreshLayout mSwipeRefreshLayout;

    //region Activity Parameters
    int workMode;
    String testPlayMode;
    String lessonId = "";
    LinearLayout playLayout;

    /**
     * The three filters are sent as strings, in this order, after the user id. filterAll "0" is
     * what userFilter gets when the first ("all") spinner item is chosen.
     */
    String userFilter = "0";
    String statusFilter = "0";
    String playModeFilter = "0";
    String studentId;

    /**
     * Result code that onActivityResult compares against to decide whether to open the exam
     * results screen.
     */
    static final int PLAY_FINISHED = 5;
    String filterAll = "0";

    String lessStatus;

    /**
     * The single "all" entry put at position 0 of the user spinner, which is why position 0 maps
     * to filterAll in applyFilter.
     */
    TreeMap <String, String> allItem;
    //endregion

    public FragmentMyCompletedTests(){
    }

    /**
     * FragmentMyResults creates this tab with workMode 2.
     */
    public FragmentMyCompletedTests(int workMode){
        this.workMode = workMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.activity_student_cabinet, container, false);
        listView = (ListView) root.findViewById(R.id.lvLessons);

        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        fab = (FloatingActionButton) root.findViewById(R.id.fabAddTest);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                addTest();
            }
        });

        fab.setVisibility(View.INVISIBLE); // не отображем кнопку добавления теста

        statusFilter = "3";  // по-умолчанию отображаем только завершенные тесты


        from = new String[]{"id", "name", "status", "teacher", "topic", "mode"};
        to = new int[]{R.id.tvPlayLessonId, R.id.tvPlayLessonTitle, R.id.tvPlayLessonStatus, R.id.tvPlayTeacher, R.id.tvPlayTopic, R.id.tvPlayLessonMode};

        // The adapter is built over whatever Data.myCompletedTestsList holds at this moment;
        // nothing here loads data, so earlier contents show until a refresh.
        adapter = new MyCompletedTestsAdapter(this, getContext(), Data.myCompletedTestsList, R.layout.item_teacher_results_2, from, to);

        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        // добавление контекстного меню к списку
        registerForContextMenu(listView);

        // allItem is created here, so fillUserSpinnerData can only run after onCreateView.
        allItem = new TreeMap<>();
        allItem.put("name", Constants.FILTER_ITEM_ALL);

        return root;
    }

    /**
     * Opens the detailed results in load-results mode for the given lesson. The student is the
     * studentId last set by startLoadInfo, which is null if that has not run yet.
     */
    @Override
    public void start(String lessonId) {

        Intent intent = new Intent(getContext(), ActivityLessonDetailedResults.class);
        intent.putExtra("showMode", ActivityLessonDetailedResults.MODE_LOAD_RESULTS);
        intent.putExtra("studentId", studentId); // id ученика
        intent.putExtra("lessonId", lessonId);

        startActivity(intent);
    }

    public void startLoadInfo(String lessonId, String studentId) {

        this.studentId = studentId; // задаем id ученика (либо свой id либо id из списка учеников учителя)

        // studentId must be set before this call, because start() reads it when the results screen
        // opens.
        new LoadTestTasks(getActivity(), this).execute("55", lessonId);
    }

    public void addTest() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getContext());

        final View view = View.inflate(getContext(), R.layout.dialog_add_test_by_code, null);
        alertBuilder.setView(view);
        final EditText code = (EditText) view.findViewById(R.id.etTestCode);
        // The keyboard is toggled here and toggled again on OK or Cancel, so each toggle pair
        // opens and then closes it.
        code.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // отображаем клавиатуру

        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty code shows a hint and opens a fresh dialog by calling addTest again.
                // The return skips the keyboard toggle at the end, so the new dialog's own toggle
                // pair handles the keyboard.
                if(code.getText().toString().equals("")) {

                    Toast.makeText(getContext(), getString(R.string.hint_test_code_empty), Toast.LENGTH_SHORT).show();

                    addTest();
                    return;

                } else {

                    try {
                        // проверка кода

                        SQLExecutor executor = new SQLExecutor();
                        executor.execute("114", code.getText().toString());

                        String s = executor.get();

                        // A result of "1" goes on to the duplicate check. Any other value shows
                        // the not-found toast and then closes the keyboard.
                        if(s.equals("1")) {

                            // код найден - параметры теста уже сохранены в Data

                            // проверка, нет ли уже такого задания у ученика

                            executor = new SQLExecutor();
                            // Query 41 uses the current user id plus the homework_id and mode left
                            // in Data.sharedTestInfo by the previous command. A result of "0"
                            // allows the add.
                            executor.execute("41", Data.userId, Data.sharedTestInfo.get("homework_id"), Data.sharedTestInfo.get("mode"));

                            s = executor.get();

                            if (s.equals("0")) {

                                // добавляем ученику переданный ему учителем тест

                                executor = new SQLExecutor();
                                executor.execute("113", Data.userId, Data.sharedTestInfo.get("homework_id"), Data.sharedTestInfo.get("teacher_id"), Data.sharedTestInfo.get("mode"));
                                // The result is ignored, but get() is still called before the list
                                // is refreshed.
                                executor.get();

                                // обновляем список тестов
                                refreshLessonList();

                                Toast.makeText(getContext(), getString(R.string.toast_test_added) + Data.sharedTestInfo.get("name"), Toast.LENGTH_LONG).show();

                                //Firebase
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.METHOD, "test_added_by_user");
                                mFirebaseAnalytics.logEvent("test_added_by_user", bundle);

                            } else {

                                Toast.makeText(getContext(), R.string.share_lesson_already_shared, Toast.LENGTH_SHORT).show();
                                // Returning here leaves the keyboard toggle below unexecuted for
                                // the already-shared case.
                                return;
                            }

                        } else {

                            Toast.makeText(getContext(), R.string.toast_test_add_not_found, Toast.LENGTH_LONG).show();
                        }

                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // закрываем клавиатуру
            }

        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // закрываем клавиатуру

                dialog.cancel();
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Runs command 134 with the user id and the three filters, then builds a new adapter over
     * Data.myCompletedTestsList. A new adapter is used because onRefresh swaps in a new list
     * object, so an old adapter could still hold the previous list.
     */
    public void refreshLessonList() {

        SQLExecutor executor = new SQLExecutor();

        executor.execute("134", Data.userId, userFilter, statusFilter, playModeFilter);

        try {
            // Errors are printed and the list is rebuilt from whatever Data already holds.
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }


        adapter = new MyCompletedTestsAdapter(this, getContext(), Data.myCompletedTestsList, R.layout.item_teacher_results_2, from, to);

        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list reloads after any returning activity, whatever the requestCode or resultCode.
        refreshLessonList();

        // The exam results screen opens only when resultCode is 5 and testPlayMode equals the exam
        // mode constant. It is shown for the current user rather than for studentId.
        if(resultCode == PLAY_FINISHED) {
            // при выполнении тестов в режиме ЭКЗАМЕН отображаем форму результатов

            if(Constants.TEST_MODE_EXAM.equals(testPlayMode)) {

                Intent intent = new Intent(getContext(), ActivityLessonDetailedResults.class);
                intent.putExtra("lessonId", lessonId);
                intent.putExtra("studentId", Data.userId); // добавляем текущего пользователя в параметры активити
                startActivity(intent);
            }
        }
    }

    /**
     * showPlayMode false, as FragmentMyResults passes, removes the play-mode spinner and its label
     * from the dialog before it is shown.
     */
    public void applyFilter(boolean showPlayMode) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());

        final View view = View.inflate(this.getContext(), R.layout.dialog_student_filters, null);
        alertBuilder.setView(view);

        final Spinner userSpinner = (Spinner) view.findViewById(R.id.studentFilterUser);

        // Loads the user list with query 133 before the dialog appears.
        fillUserSpinnerData(userSpinner);

        final Spinner playModeSpinner = (Spinner) view.findViewById(R.id.studentFilterPlayMode);

        // адаптируем список режимов прохождения теста
        String[] items = getResources().getStringArray(R.array.passage_mode);
        ArrayAdapter<String> playModeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
        playModeSpinner.setAdapter(playModeAdapter);


        // если не нужно показывать режим прохождения, убираем соответствующие настройки
        if(!showPlayMode) ((ViewGroup) view).removeView(playModeSpinner);

        // если не нужно показывать режим прохождения, убираем текст "Режим"
        if(!showPlayMode) ((ViewGroup) view).removeView(view.findViewById(R.id.tvPassageMode));

        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // определяем параметры, которые нужно передать процедуре
                        if(userSpinner.getSelectedItemPosition() == 0) userFilter = filterAll;
                        else {

                            TreeMap treeMap = (TreeMap) userSpinner.getSelectedItem();
                            userFilter = (String) treeMap.get("id");
                        }

                        // The play-mode filter is the spinner index as a string, so the third
                        // passage_mode entry gives "2". statusFilter is not changed by this
                        // dialog.
                        playModeFilter = "" + playModeSpinner.getSelectedItemPosition();

                        refreshLessonList();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Runs query 133 for the current user, then inserts allItem at index 0 so that position 0
     * means all users. The spinner shows each map's "name" value.
     */
    private void fillUserSpinnerData(Spinner spinner) {

        SQLExecutor executor = new SQLExecutor();
        executor.execute("133", Data.userId);

        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        Data.userForFilterMyCompletedTests.add(0, allItem);

        SimpleAdapter userConstructorStudentSpinnerAdapter = new SimpleAdapter(getContext(),  Data.userForFilterMyCompletedTests, android.R.layout.simple_spinner_item, new String[]{"name"}, new int[]{android.R.id.text1});
        spinner.setAdapter(userConstructorStudentSpinnerAdapter);
    }

    /**
     * Called on swipe. It queries on a single-thread executor, builds rows and image streams,
     * replaces the shared Data lists, then posts to the main thread to rebuild the adapter and
     * stop the refresh indicator.
     */
    @Override
    public void onRefresh() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                try{

                    // Rows and images are built side by side, so index i of
                    // Data.myCompletedTestImages belongs to row i of Data.myCompletedTestsList.
                    LinkedList<TreeMap<String, String>> list = new LinkedList<>();
                    LinkedList <InputStream> imageList = new LinkedList<>();

                    PreparedStatement query = Data.connection.prepareStatement("CALL getUserHomeworks_v4(?, ?, ?, ?);");
                    // Parameters are bound in the same order refreshLessonList passes to command
                    // 134: user id, then the user, status and play-mode filters.
                    query.setString(1, Data.userId);
                    query.setString(2, userFilter);
                    query.setString(3, statusFilter);
                    query.setString(4, playModeFilter);

                    ResultSet reSet = query.executeQuery();

                    while (reSet.next()) {

                        TreeMap<String, String> treeMap = new TreeMap<>();

                        treeMap.put("id", reSet.getString("id"));
                        treeMap.put("name", reSet.getString("name"));
                        treeMap.put("teacher", reSet.getString("teacher"));
                        treeMap.put("topic", reSet.getString("topic"));
                        treeMap.put("count_correct", reSet.getString("count_correct"));
                        treeMap.put("count_all", reSet.getString("count_all"));

                        // A null dt_begin becomes "". Otherwise the last two characters are
                        // dropped, so a value 21 characters long keeps its first 19. A value
                        // shorter than two characters would make substring throw, and the row
                        // would be lost to the catch below.
                        String dt = reSet.getString("dt_begin") == null ? "" : reSet.getString("dt_begin").substring(0, reSet.getString("dt_begin").length() - 2);
                        treeMap.put("dt_begin", dt);

                        dt = reSet.getString("dt_end") == null ? "" : reSet.getString("dt_end").substring(0, reSet.getString("dt_end").length() - 2);
                        treeMap.put("dt_end", dt);

                        Blob blob = reSet.getBlob("image");
                        // JDBC blob positions start at 1, so this reads the whole blob.
                        InputStream is = blob.getBinaryStream(1, blob.length());
                        imageList.add(is);

                        list.add(treeMap);
                    }
                    query.close();

                    // Both lists are published only after the loop completes. On any exception the
                    // previous Data lists stay, and the UI update below rebuilds from them.
                    Data.myCompletedTestsList = list;
                    Data.myCompletedTestImages = imageList;

                }  catch(CommunicationsException cex) {

                    try {
                        Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                        Data.statement = Data.connection.createStatement();
                        onRefresh();

                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Views are touched only through a Handler on the main looper. This post runs
                // after success or any caught error, so the refresh indicator always stops.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        adapter = new MyCompletedTestsAdapter(FragmentMyCompletedTests.this, getContext(), Data.myCompletedTestsList, R.layout.item_teacher_results_2, from, to);
                        listView.setAdapter(adapter);

                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
        // shutdown lets the submitted task finish and then lets the thread end, because no more
        // tasks can be queued.
        executor.shutdown();
    }
}

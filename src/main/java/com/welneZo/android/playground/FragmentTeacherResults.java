/*
 * Shows a teacher the lesson results of their students, lets them narrow the list by student and
 * status, delete a result, swipe rows and pull to refresh. All list data lives in shared Data
 * fields: SQLExecutor requests and the background refresh fill Data.resultList and
 * Data.testResultAvatar, and TeacherResultsAdapter reads them when updateData is called. The three
 * filter fields persist between calls, so applyFilter sets them once and every later reload,
 * blocking or pull-to-refresh, sends the same values. Each confirmed or direct delete ends in a
 * blocking reload of the list.
 */
package com.welneZo.android.playground;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements IStartActivity so a lesson id can open its detailed results, and listens for
 * pull-to-refresh gestures on the swipe layout.
 */
public class FragmentTeacherResults extends Fragment implements IStartActivity, SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    String studentId;
    /**
     * Filter values sent with each results query; "0" is also what applyFilter stores for the
     * "all" choice, so the first load uses the same values as choosing "all".
     */
    String userFilter = "0";
    String statusFilter = "0";
    String topicFilter = "0";
    /**
     * Value written to userFilter when the first spinner entry, the "all" row, is picked.
     */
    String filterAll = "0";

    TeacherResultsAdapter recyclerAdapter;
    String[] from;
    int[] to;
    ItemTouchHelper touchHelper;
    /**
     * Single-entry row whose "name" is the "all" label, placed at the head of the user spinner
     * list.
     */
    TreeMap<String, String> allItem;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teacher_results, container, false);
        recyclerView = view.findViewById(R.id.listViewTestResults);
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Keys and view ids pair up by index: the value under from[i] belongs in the view to[i].
        from = new String[] {"id", "studentId", "lesson", "user", "status", "topic", "dt_begin", "dt_end"};
        to = new int[] {R.id.tvResLessonId, R.id.tvResStudentId, R.id.tvResLesson, R.id.tvResUser,
                R.id.tvResStatus, R.id.tvResTopic, R.id.tvResStart, R.id.tvResEnd};

        // The adapter reads Data.resultList and gets this fragment as its callback target.
        recyclerAdapter = new TeacherResultsAdapter(this, getContext(), R.layout.item_teacher_results_2, Data.resultList);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Data.activContext = getContext();
        // Swipe must be enabled and its flags set on the callback before ItemTouchHelper is built
        // from it and attached to the list.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallbackTasks(recyclerAdapter);
        ((SimpleItemTouchHelperCallbackTasks)callback).setSwipeEnabled(true);
        ((SimpleItemTouchHelperCallbackTasks)callback).setSwipeFlags();
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        allItem = new TreeMap<>();
        allItem.put("name", Constants.FILTER_ITEM_ALL);
        return view;
    }

    @Override
    public void start(String id) {
        // Within this class studentId is set only by startLoadInfo, so this carries the student
        // from the latest such call, or null if none has run.
        Intent intent = new Intent(getContext(), ActivityLessonDetailedResults.class);
        intent.putExtra("showMode", ActivityLessonDetailedResults.MODE_LOAD_RESULTS);
        intent.putExtra("studentId", studentId);
        intent.putExtra("lessonId", id);
        startActivity(intent);
    }

    /**
     * Stores the student first so a later start call carries it, then runs LoadTestTasks with
     * request "55" and the lesson id.
     */
    public void startLoadInfo(String id, String studentId) {
        this.studentId = studentId;
        LoadTestTasks loadTestTasks = new LoadTestTasks(getActivity(), this);
        loadTestTasks.execute("55", id);
    }

    /**
     * Reloads results synchronously: get() blocks until the SQLExecutor request with the user id
     * and current filters has finished, and only then is the adapter told to redraw. If the wait
     * fails, the error is printed and the adapter still redraws from whatever the list holds.
     */
    public void refreshResultList() {
        SQLExecutor executor = new SQLExecutor();
        executor.execute("14", Data.userId, userFilter, statusFilter, topicFilter);
        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        recyclerAdapter.updateData();

    }

    /**
     * Data.isShowConfirmation decides whether the user is asked first or the result is removed at
     * once.
     */
    public void delete(String lessonId, String studentId) {
        if (Data.isShowConfirmation)
            deleteConfirmation(lessonId, studentId);
        else
            deleteLessonResult(lessonId, studentId);
    }

    public void deleteConfirmation(String lessonId, String studentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteLessonResult(lessonId, studentId);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Waits for the delete request to finish before reloading, so the reloaded list no longer
     * holds the removed row.
     */
    private void deleteLessonResult(String lessonId, String studentId) {
        SQLExecutor executor = new SQLExecutor();
        executor.execute("43", lessonId, studentId);
        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        refreshResultList();
    }

    /**
     * Both spinners are filled before the dialog shows; the filter fields change, followed by a
     * reload, only when OK is pressed, and Cancel leaves the previous filters in effect.
     */
    public void applyFilter() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View applyFiltersView = View.inflate(getContext(), R.layout.dialog_teacher_results_filters, null);
        builder.setView(applyFiltersView);

        final Spinner userSpinner = applyFiltersView.findViewById(R.id.filterUser);
        fillUserSpinnerData(userSpinner);

        final Spinner statusSpinner = applyFiltersView.findViewById(R.id.filterStatus);
        fillStatusSpinnerData(statusSpinner);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Position 0 is the "all" row inserted by fillUserSpinnerData; any other entry is
                // a row map whose "id" becomes the filter.
                if (userSpinner.getSelectedItemPosition() == 0)
                    userFilter = filterAll;
                else {
                    TreeMap<String, String> selectedUser = (TreeMap<String, String>) userSpinner.getSelectedItem();
                    userFilter = selectedUser.get("id");
                }
                // The status filter is the spinner index as text: "all" gives "0", in progress
                // "1", not started "2", completed "3", following the order built in
                // fillStatusSpinnerData.
                statusFilter = statusSpinner.getSelectedItemPosition() + "";
                refreshResultList();
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void fillUserSpinnerData(Spinner userSpinner) {
        SQLExecutor executor = new SQLExecutor();
        // Blocks until the request has filled Data.userForFilterProvidedTests, then puts the "all"
        // row at index 0 so positions match the check in applyFilter.
        executor.execute("132", Data.userId);
        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        Data.userForFilterProvidedTests.add(0, allItem);

        // Each row shows its "name" value in the platform's single-line spinner item.
        SimpleAdapter adapter = new SimpleAdapter(getContext(), Data.userForFilterProvidedTests,
                android.R.layout.simple_spinner_item, new String[] {"name"},
                new int[] {android.R.id.text1});
        userSpinner.setAdapter(adapter);
    }

    private void fillStatusSpinnerData(Spinner statusSpinner) {
        // The order here fixes the numeric status codes read back in applyFilter; reordering
        // changes what each choice sends.
        List<String> statuses = new ArrayList<>();
        statuses.add(Constants.FILTER_ITEM_ALL);
        statuses.add(Constants.LESSON_STATUS_IN_PROGRESS);
        statuses.add(Constants.LESSON_STATUS_NOT_STARTED);
        statuses.add(Constants.LESSON_STATUS_COMPLETED);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, statuses);

        statusSpinner.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        // Runs the query on one background thread so the pull gesture does not block the UI, then
        // posts the adapter update back to the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {

        try {
            // New lists are filled first and swapped into Data only after every row is read, so a
            // failure part-way leaves the previous results in place.
            LinkedList<TreeMap<String, String>> testResults = new LinkedList<>();
            LinkedList<InputStream> testResultAvatars = new LinkedList<>();
            // The stored procedure takes user id, user filter, status filter and topic filter in
            // that order, the same values refreshResultList sends.
            String sql = "CALL getResults3(?, ?, ?, ?);";
            PreparedStatement preparedStatement = Data.connection.prepareStatement(sql);
            preparedStatement.setString(1, Data.userId);
            preparedStatement.setString(2, userFilter);
            preparedStatement.setString(3, statusFilter);
            preparedStatement.setString(4, topicFilter);
            ResultSet resultSet = preparedStatement.executeQuery();
            TreeMap<String, String> resultItem;
            InputStream inputStream;
            while (resultSet.next()) {
                resultItem = new TreeMap<>();

                resultItem.put("id", resultSet.getString("id"));
                resultItem.put("lesson", resultSet.getString("lesson"));
                resultItem.put("user", resultSet.getString("user"));
                resultItem.put("studentId", resultSet.getString("studentId"));
                resultItem.put("topic", resultSet.getString("topic"));
                resultItem.put("count_all", resultSet.getString("count_all"));
                resultItem.put("count_correct", resultSet.getString("count_correct"));

                // Null times become empty strings; others lose their last two characters, so a
                // 21-character value keeps its first 19.
                resultItem.put("dt_begin", resultSet.getString("dt_begin") == null ? "" :
                        resultSet.getString("dt_begin").substring(0, resultSet.getString("dt_begin").length() - 2) );
                resultItem.put("dt_end", resultSet.getString("dt_end") == null ? "" :
                        resultSet.getString("dt_end").substring(0, resultSet.getString("dt_end").length() - 2));

                // Each row's image stream goes into a separate list at the same index as its row,
                // so avatars and results stay aligned by position.
                Blob blob = resultSet.getBlob("image");
                inputStream = blob.getBinaryStream(1, blob.length());

                testResultAvatars.add(inputStream);
                resultItem.put("status", resultSet.getString("status"));
                testResults.add(resultItem);
            }
            preparedStatement.close();
            Data.resultList = testResults;
            Data.testResultAvatar = testResultAvatars;

            } catch (CommunicationsException cex) {
                try {
                    Data.connection = DriverManager.getConnection(Data.urlConnection,"DB_USER", "DB_PASSWORD");
                    Data.statement = Data.connection.createStatement();
                    onRefresh();
                } catch (SQLException repeatException) {
                    repeatException.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted whether the query succeeded or not, so the refresh spinner stops and the
            // adapter redraws from whatever Data.resultList holds.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    recyclerAdapter.updateData();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });

        }
        });
        // shutdown lets the submitted task finish and then ends the thread.
        executor.shutdown();
    }
}

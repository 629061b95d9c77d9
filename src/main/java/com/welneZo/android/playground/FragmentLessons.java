/*
 * Shows the teacher's homework lessons in a pull-to-refresh list and handles the actions on them:
 * create, edit, delete, copy, share, filter by topic and opening a test. Lesson rows come from the
 * shared Data.lessonsList. Most actions run a coded query through SQLExecutor, wait on get(), and
 * then rebuild the adapter from Data.lessonsList. A swipe refresh instead queries the database on
 * a background thread and posts the adapter rebuild back to the main looper. start, the
 * IStartActivity callback, reads isOpenTestTasks to choose which activity to open. openTestTasks,
 * testLesson and onActivityResult set that flag before running LoadTestTasks with this fragment.
 */
package com.welneZo.android.playground;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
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

/** Homeworks list */
public class FragmentLessons extends Fragment implements IStartActivity, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Rebuilt with a fresh adapter after every reload rather than having its adapter notified.
     */
    ListView listView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Map keys read from each lesson row, matched by index with the view ids in to: "id" goes to
     * tvLessonId and "name" to tvLessonTitle.
     */
    String[] from;
    int[] to;
    AdapterLessons adapter;
    /**
     * Copy target chosen in the copy dialog: 0 copies for the current user, 1 opens the share
     * screen for a friend, 2 copies to the account with the typed email.
     */
    int selectedCopyMode = 0;
    /**
     * Two fixed filter entries, "all" and "not selected", that fillTopicSpinnerData places in
     * front of the loaded topics.
     */
    LinkedList<TreeMap<String, String>> all = new LinkedList<>();
    TreeMap<String, String> allItem;
    /**
     * Id of the topic chosen in the filter dialog, sent with every lessons query. It starts at
     * "0", the id of the "all" entry.
     */
    String topicFilter = "0";
    /**
     * Decides what start opens: true opens the task list of the test, false plays the test in test
     * mode.
     */
    boolean isOpenTestTasks = false;
    FloatingActionButton fab;
    /**
     * Passed as request codes to startActivityForResult. onActivityResult compares
     * CREATE_LESSON_OK with the result code, not the request code.
     */
    static final int EDIT_LESSON_OK = 1;
    static final int CREATE_LESSON_OK = 2;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_lessons, container, false);

        listView = (ListView) view.findViewById(R.id.listViewLessons);
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        // The fragment itself handles the swipe gesture through onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        from = new String[]{"id", "name"};
        to = new int[]{R.id.tvLessonId, R.id.tvLessonTitle};

        fab = (FloatingActionButton) view.findViewById(R.id.fabLessons);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.isAudioOn) {
                    Data.mpButton.start();
                }
                Intent lessonInfo = new Intent(getContext(), ActivityLessonInfo.class);
                lessonInfo.putExtra("mode", ActivityLessonInfo.MODE_ADD);
                // The result comes back to onActivityResult, which reloads the list.
                startActivityForResult(lessonInfo, CREATE_LESSON_OK);
            }

        });

        // The adapter is given the fragment as well as the shared lesson list.
        adapter = new AdapterLessons(this, getContext(), Data.lessonsList, R.layout.item_lessons_list_v2, from, to);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        // Long-pressing a row can now open a context menu.
        registerForContextMenu(listView);

        // filters
        allItem = new TreeMap<>();
        // Every filter entry uses the same "name"/"id" keys as the topic rows, so one
        // SimpleAdapter can show both. The selected entry's "id" becomes topicFilter.
        allItem.put("name", Constants.FILTER_ITEM_ALL);
        allItem.put("id", "0");
        TreeMap<String, String> notSelectedItem = new TreeMap<>();
        notSelectedItem.put("name", Constants.FILTER_ITEM_NOT_SELECTED);
        notSelectedItem.put("id", "2");
        all.add(allItem);
        all.add(notSelectedItem);
        return view;
    }

    /**
     * Marks the flag first so that start opens the task list for this lesson once LoadTestTasks
     * calls back.
     */
    public void openTestTasks(String lessonId) {
        isOpenTestTasks = true;
        LoadTestTasks test = new LoadTestTasks(getActivity(), this);
        test.execute("55", lessonId);
    }

    public void delete(String lessonId) {
        // With confirmation turned on, the lesson is deleted only after OK in the dialog.
        if (Data.isShowConfirmation) deleteConfirmation(lessonId);
        else deleteLesson(lessonId);
    }

    public void copyTest(final String lessonId) {
        AlertDialog.Builder copy = new AlertDialog.Builder(getContext());
        View view = View.inflate(getContext(),R.layout.dialog_copy_test,null);
        copy.setView(view);

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reset on every opening, because the field outlives the dialog and the radio listener
        // only updates it when the checked option changes.
        selectedCopyMode = 0;
        final EditText email = (EditText) view.findViewById(R.id.etFriendEmail);
        final RadioGroup copyTestOption = (RadioGroup) view.findViewById(R.id.rgCopyMode);
        copyTestOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(Data.isAudioOn) {
                    Data.mpButton.start();
                }
                switch (checkedId) {
                    case R.id.rbCopyForMe:
                        // The email field is hidden and the keyboard closed for the two options
                        // that do not need an address.
                        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                        email.setVisibility(View.GONE);
                        selectedCopyMode = 0;
                        break;

                    case R.id.rbCopyForFriend:
                        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                        email.setVisibility(View.GONE);
                        selectedCopyMode = 1;
                        break;

                    case R.id.rbCopyByEmail:
                        // Only the email option shows the field, focuses it and opens the
                        // keyboard.
                        email.setVisibility(View.VISIBLE);
                        email.requestFocus();
                        imm.showSoftInput(email, 0);
                        selectedCopyMode = 2;
                        break;
                }
            }
        });

        copy.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) {
                    Data.mpButton.start();
                }

                // Logs a "copy_test" event each time OK is pressed, whichever mode is chosen.
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.METHOD, "copy_test");
                firebaseAnalytics.logEvent("copy_test", params);

                SQLExecutor sqlExecutor = new SQLExecutor();
                try {
                    // Only mode 0 uses sqlExecutor. Mode 1 hands off to ActivityShareLesson, and
                    // mode 2 runs its own executor.
                    switch (selectedCopyMode){
                        case 0:
                            sqlExecutor.execute("117", lessonId, Data.userId, getString(R.string.copy_suffix));
                            // Waits for the copy to finish so that the reload that follows
                            // includes it.
                            sqlExecutor.get();
                            refreshLessonsList();
                            Toast.makeText(getContext(),getString(R.string.toast_copy_created), Toast.LENGTH_LONG).show();
                            break;

                        case 1:
                            Intent shareLesson = new Intent(getContext(), ActivityShareLesson.class);
                            shareLesson.putExtra("recordId", lessonId);
                            shareLesson.putExtra("mode", ActivityShareLesson.MODE_COPY_TEST);
                            getContext().startActivity(shareLesson);
                            break;

                        case 2:
                            SQLExecutor sqlExecutor1 = new SQLExecutor();
                            sqlExecutor1.execute("147", email.getText().toString(), Data.userId, lessonId, getString(R.string.copy_suffix));
                            // The returned text decides the outcome. "emailNotExists" means no
                            // such account. Any other value counts as success, and a non-empty
                            // value is passed as the first argument to FcmNotificationsSender.
                            String result = sqlExecutor1.get();
                            switch (result) {
                                case "emailNotExists":
                                    Toast.makeText(getContext(), R.string.friends_user_not_found, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getContext(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                                    if(!result.equals("")) {
                                        // The notification text joins
                                        // Data.notificationTeacherName, a fixed phrase and
                                        // Data.notificationTestName in quotes.
                                        FcmNotificationsSender notification = new FcmNotificationsSender(result,
                                                getContext().getString(R.string.notification_new_test_access),
                                                Data.notificationTeacherName + getContext().getString(R.string.notification_test_copy) + "\"" + Data.notificationTestName + "\"",
                                                getContext());
                                        notification.sendNotifications();
                                    }
                                    break;
                            }
                            break;
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        copy.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) {
                    Data.mpButton.start();
                }
                dialog.cancel();
            }
        });
        AlertDialog copyDialog = copy.create();
        copyDialog.show();
    }

    public void info(String recordId) {
        Intent lessonInfo = new Intent(getContext(), ActivityLessonInfo.class);
        lessonInfo.putExtra("recordId", recordId);
        lessonInfo.putExtra("mode", ActivityLessonInfo.MODE_EDIT_DATA); // 2 - edit, 1 - create
        startActivityForResult(lessonInfo, EDIT_LESSON_OK);
    }

    public void share(String lessonId, String topicName) {
        DialogShareTest shareTest = new DialogShareTest(getContext(), lessonId, topicName);
        // Topic name is passed along with the lesson id for use by the share dialog.
        shareTest.showShareDialog();
    }

    public void testLesson(String lessonId) {

        // firebase analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "check_test");
        firebaseAnalytics.logEvent("check_test", params);

        // Clears the flag so the callback plays the lesson as a test instead of opening its tasks.
        isOpenTestTasks = false;
        LoadTestTasks test = new LoadTestTasks(getActivity(), this);
        test.execute("55", lessonId);
    }

    @Override
    public void start(String recordId) {
        // Each branch follows the flag set by whichever method last ran LoadTestTasks.
        if (isOpenTestTasks) { // открытый тест
            Intent lessonTasks = new Intent(getContext(), ActivityLessonTasks.class);
            startActivity(lessonTasks);
        } else { // тренировочный тест
            Intent playLesson = new Intent(getContext(), ActivityPlayLesson_v2.class);
            playLesson.putExtra("recordId", recordId);
            playLesson.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
            playLesson.putExtra("mode", ActivityPlayLesson_v2.MODE_TEST);
            // Request code 4 is neither of the two named constants, but any result other than a
            // cancel still reloads the list in onActivityResult.
            startActivityForResult(playLesson, 4);
        }
    }

    public void refreshLessonsList() {
        SQLExecutor sqlExecutor = new SQLExecutor();
        // Sends the current user id and topicFilter, then waits so that Data.lessonsList reflects
        // the query before a new adapter is built on it.
        sqlExecutor.execute("94", Data.userId, topicFilter);
        try {
            sqlExecutor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // A new adapter is created instead of notifying the old one, so the ListView picks up the
        // list object now held in Data.lessonsList.
        adapter = new AdapterLessons(this, getContext(), Data.lessonsList, R.layout.item_lessons_list_v2, from, to);
        listView.setAdapter(adapter);
    }

    private void deleteLesson(String id) {
        SQLExecutor sqlExecutor = new SQLExecutor();
        sqlExecutor.execute("5", id);
        try {
            sqlExecutor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        // The list is reloaded after the delete query has been waited on, so the removed row
        // disappears.
        refreshLessonsList();
    }

    public void deleteConfirmation(final String lessonId) {
        AlertDialog.Builder deleteWindow = new AlertDialog.Builder(getContext());
        deleteWindow.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Data.isAudioOn) {
                            Data.mpButton.start();
                        }
                        // The delete runs only from the OK button. Cancel just closes the dialog.
                        deleteLesson(lessonId);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Data.isAudioOn) {
                            Data.mpButton.start();
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = deleteWindow.create();
        alertDialog.show();
    }

    public void applyFilter() {
        AlertDialog.Builder filter = new AlertDialog.Builder(getContext());
        View view = View.inflate(getContext(),R.layout.dialog_teacher_lessons_filters,null);
        filter.setView(view);

        final Spinner topicSpinner = (Spinner) view.findViewById(R.id.filterTopic);
        fillTopicSpinnerData(topicSpinner);

        filter.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) {
                    Data.mpButton.start();
                }
                // Every spinner row is a TreeMap with "name" and "id", including the two fixed
                // entries, so the cast holds. Choosing "all" sets topicFilter back to "0".
                TreeMap<String,String> selectedTopic = (TreeMap<String,String>) topicSpinner.getSelectedItem();
                topicFilter = selectedTopic.get("id");
                refreshLessonsList();
            }
        });
        filter.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) {
                    Data.mpButton.start();
                }
                dialog.cancel();
            }
        });
        AlertDialog filterDialog = filter.create();
        filterDialog.show();
    }

    private void fillTopicSpinnerData(Spinner topicSpinner) {
        // getting data for topics spinner
        SQLExecutor topicsExecutor = new SQLExecutor();
        // Waits for the topics query, so Data.topicList is read only after it has run.
        topicsExecutor.execute("47", Data.userId);
        try {
            topicsExecutor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // заполняем спиннер
        Data.topicList.addAll(0, all);
        SimpleAdapter adapterTopic = new SimpleAdapter(getContext(), Data.topicList, android.R.layout.simple_spinner_item, new String[]{"name"}, new int[] {android.R.id.text1});
        // The closed spinner and its open list use different row layouts.
        adapterTopic.setDropDownViewResource(R.layout.text_view2);
        topicSpinner.setAdapter(adapterTopic);
    }

    @Override
    public void onRefresh() {
        // A new single-thread executor on each refresh keeps the query off the main thread. The
        // Handler on the main looper brings the result back to the UI.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedList<TreeMap<String,String>> test_lessons = new LinkedList<>();
                    LinkedList<InputStream> inputStreams = new LinkedList<>();
                    // Calls the stored procedure with the user id and the current topicFilter, so
                    // a swipe refresh honours the active filter.
                    PreparedStatement statement = Data.connection.prepareStatement("CALL getTeacherHomeworks4(?, ?)");
                    statement.setString(1, Data.userId);
                    statement.setString(2, topicFilter);
                    ResultSet resultSet = statement.executeQuery();
                    while (resultSet.next()) {
                        TreeMap<String, String> map = new TreeMap<>();
                        map.put("id", resultSet.getString("id"));
                        map.put("name", resultSet.getString("name"));

                        // Each row's preview blob is opened as a stream and added in the same
                        // order as its lesson, so index i of Data.testImages matches index i of
                        // Data.lessonsList.
                        Blob blob = resultSet.getBlob("preview");
                        InputStream inputStream = blob.getBinaryStream(1, blob.length());
                        inputStreams.add(inputStream);

                        test_lessons.add(map);
                    }
                    statement.close();
                    // Both shared lists are replaced only after every row has been read, so a
                    // failed read leaves the previous lists in place.
                    Data.lessonsList = test_lessons;
                    Data.testImages = inputStreams;
                } catch (CommunicationsException e) {
                    try {
                        // A dropped connection is reopened with the stored URL, a new shared
                        // Statement is made, and onRefresh is called again, which starts another
                        // executor to repeat the query.
                        Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                        Data.statement = Data.connection.createStatement();
                        onRefresh();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted whether or not the query succeeded, so the refresh spinner always stops
                // and the list shows whatever Data.lessonsList holds.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new AdapterLessons(FragmentLessons.this, getContext(), Data.lessonsList, R.layout.item_lessons_list_v2, from, to);
                        listView.setAdapter(adapter);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
        // Accepts no more tasks, but the queued refresh still runs to the end before the thread
        // exits.
        executorService.shutdown();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled screen leaves the list as it is. Any other result reloads it first.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        refreshLessonsList();

        if (resultCode == CREATE_LESSON_OK) {
            isOpenTestTasks = true; // открытый тест
            // Reads the first row of the list just reloaded and opens that test's tasks, with
            // Data.lessonId set for the screens that follow.
            Data.lessonId =  Data.lessonsList.get(0).get("id"); // берем первый тест
            LoadTestTasks test = new LoadTestTasks(getActivity(), this);
            test.execute("55", Data.lessonId);
        }
    }
}

/*
 * Robolectric tests of the results screens, built on an exam that a teacher gives to a student.
 * giveTest creates both users and a two-task test through the app's sql helper. playExam plays
 * that test through the UI with one right and one wrong answer, while other tests insert the
 * answers directly with the same calls. The tests then follow the summary screen, the teacher's
 * list with filters and swipe-delete, the student's completed list after the shared connection is
 * killed, and the per-task review screens. next and fragment locate started activities and hosted
 * fragments, and watchPrepared wraps Data.connection to check that a refresh closes its statement.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.android.controller.ActivityController;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/** Results (jobs 45-48): every result comes from the student's exam answers saved through the app's own SQL. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends TestSupport {

    /**
     * Set by giveTest, which every test runs directly or through playExam before reading them.
     */
    String teacher, student, teacherId, studentId, testId, testName;

    /** A teacher, a student and a test given to the student in exam mode: a quiz (right answer 2) and a words task ("Oslo"). */
    void giveTest() throws Exception {
        teacher = newUser("teacher", "pw1234");
        student = newUser("student", "pw1234");
        sql("1", teacher, "pw1234");
        // Each login through sql overwrites Data.userId, so the id is copied right after each one.
        teacherId = Data.userId;
        sql("1", student, "pw1234");
        studentId = Data.userId;
        // System.nanoTime() keeps the name unique in the shared database, so text assertions match
        // this run's row.
        testName = "Capitals " + System.nanoTime();
        testId = sql("4", testName, teacherId, "2", "info", "", "", "");
        sql("11", testId, "1", "1", "Capital of France?", "Rome", "Paris", "Oslo", "Bern", "2", "", "");
        sql("60", testId, "2", "3", "Capital of Norway?", "Oslo", "0", "", "");
        sql("113", studentId, testId, teacherId, "1");
    }

    /** Builds the activity of the given class that {@code from} starts next (other intents, such as permission requests, are skipped). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so non-matching ones are
            // consumed. Polling goes on until an intent for the wanted class appears.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    static <T extends Fragment> T fragment(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        // Returns the first fragment of the type, or null when the manager holds none.
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The student plays the test from the available list: quiz right, words wrong. Returns the cabinet and the results screen. */
    Activity[] playExam() throws Exception {
        giveTest();
        ActivityTeacherCabinet cabinet = openCabinet(student, "pw1234");
        ((BottomNavigationView) cabinet.findViewById(R.id.nav_view)).setSelectedItemId(R.id.tab_available);
        idle();
        ListView lv = fragment(cabinet.getSupportFragmentManager(), FragmentStudentTests.class).getView().findViewById(R.id.lvLessons);
        // The row view is built straight from the adapter for position 0, where the assigned test
        // is expected to be, and its tap starts the play screen.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.llTestAvailable).performClick();
        ActivityPlayLesson_v2 play = next(cabinet, ActivityPlayLesson_v2.class);
        play.findViewById(R.id.startPlayTest).performClick();
        idle();
        // The second option is the right answer set in giveTest, and "Bergen" is a wrong answer to
        // the words task, so the exam ends 1 of 2 right.
        play.findViewById(R.id.btAnsw2).performClick();
        idle();
        View words = fragment(play.getSupportFragmentManager(), FragmentPlayWord.class).getView();
        ((EditText) words.findViewById(R.id.etAnswer)).setText("Bergen");
        words.findViewById(R.id.btSave).performClick();
        // The play screen starts the results screen once the last answer is saved.
        return new Activity[]{cabinet, next(play, ActivityLessonDetailedResults.class)};
    }

    /**
     * Reads the resource id the drawable was created from, so tests can compare it with R.drawable
     * constants.
     */
    static int drawable(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void summaryAfterExamPlay() throws Exception {
        Activity results = playExam()[1];

        assertEquals(testName, text(results, R.id.tvTestName));
        // One of two answers right gives "1/2 (50.0%)".
        assertEquals(results.getString(R.string.results_correct_answers) + " 1/2 (50.0%)", text(results, R.id.tvCorrectPercent));
        // Real play time varies, so the hours and minutes must be 0 and the seconds may be any
        // number.
        assertTrue(text(results, R.id.tvPassageTime).matches(results.getString(R.string.passage_time) + "0" + results.getString(R.string.time_hours)
                + "0" + results.getString(R.string.time_minutes) + "\\d+" + results.getString(R.string.time_seconds)));
        assertEquals(R.drawable.result_03, drawable(results.findViewById(R.id.ivResultImage)));
        // The same object must be chosen as the sound to play, not just an equal one.
        assertSame(Data.mpResultBad, Data.mpShowResult);
        ListView rows = results.findViewById(R.id.lvLessonResults);
        assertEquals(2, rows.getAdapter().getCount());
        View wrong = rows.getAdapter().getView(1, null, rows);
        assertEquals("Capital of Norway?", text(wrong, R.id.tvTaskName));
        assertEquals(Constants.TASK_TYPE_WORDS, text(wrong, R.id.tvSortTaskType));
        wrong.findViewById(R.id.llLessonTask).performClick();
        // Tapping the wrong row opens a review showing the student's "Bergen" on a red background.
        View review = next(results, ActivityShowTestResult.class).activeFragment.getView();
        assertEquals("Bergen", text(review, R.id.tvResDetSelected));
        assertEquals(R.drawable.button_red, background(review.findViewById(R.id.tvResDetSelected)));
    }

    @Test
    public void teacherSeesAndDeletesTheResult() throws Exception {
        playExam();
        ActivityTeacherCabinet cabinet = openCabinet(teacher, "pw1234");
        FragmentTeacherResults given = givenResults(cabinet);
        RecyclerView list = given.getView().findViewById(R.id.listViewTestResults);
        // Without this measure and layout the RecyclerView has no child views, and getChildAt(0)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(testName, text(row, R.id.tvResLesson));
        assertEquals("1/2", text(row, R.id.tvCorrectCount));

        row.findViewById(R.id.llTestResult).performClick();
        Activity results = next(cabinet, ActivityLessonDetailedResults.class);
        assertEquals(results.getString(R.string.results_correct_answers) + " 1/2 (50.0%)", text(results, R.id.tvCorrectPercent));

        // filters: the student (getUsersForProvidedTests) and the status "completed"
        cabinet.findViewById(R.id.ivFilters).performClick();
        AlertDialog filters = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner users = filters.findViewById(R.id.filterUser);
        // Item 1 of the user spinner is the student, named by the part of the email before '@'.
        assertEquals(student.substring(0, student.indexOf('@')), ((java.util.Map<?, ?>) users.getAdapter().getItem(1)).get("name"));
        users.setSelection(1);
        ((Spinner) filters.findViewById(R.id.filterStatus)).setSelection(3);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());

        ((TeacherResultsAdapter) list.getAdapter()).onItemDismiss(0, ItemTouchHelper.START);
        ok();
        assertEquals(0, list.getAdapter().getItemCount());
        sql("14", teacherId, "0", "0", "0");
        // Data.resultList must be empty after the query runs again with the teacher's id, so the
        // delete reached the database.
        assertEquals(0, Data.resultList.size());
    }

    @Test
    public void studentSeesCompletedTestAfterReconnect() throws Exception {
        ActivityTeacherCabinet cabinet = (ActivityTeacherCabinet) playExam()[0];
        ((BottomNavigationView) cabinet.findViewById(R.id.nav_view)).setSelectedItemId(R.id.tab_results);
        idle();
        FragmentMyResults tabs = fragment(cabinet.getSupportFragmentManager(), FragmentMyResults.class);
        TabLayout tabLayout = tabs.getView().findViewById(R.id.sliding_tabs_results);
        tabLayout.getTabAt(1).select();
        idle();
        assertEquals(cabinet.getString(R.string.tab_completed_by_me), text(tabLayout.getTabAt(1).getCustomView(), R.id.tvTabName));
        assertEquals(R.drawable.test_status_done, drawable(tabLayout.getTabAt(1).getCustomView().findViewById(R.id.ivTabImage)));
        FragmentMyCompletedTests completed = fragment(tabs.getChildFragmentManager(), FragmentMyCompletedTests.class);

        // the shared connection drops: the swipe-refresh reconnects and loads the list
        ResultSet id = Data.connection.createStatement().executeQuery("SELECT CONNECTION_ID()");
        id.next();
        try (Connection admin = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD")) {
            admin.createStatement().execute("KILL " + id.getLong(1));
        }
        completed.onRefresh();
        ListView lv = completed.getView().findViewById(R.id.lvLessons);
        // The list loads asynchronously after the refresh, so the test polls until one row is
        // shown.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(testName, text(row, R.id.tvResLesson));
        assertEquals("1/2", text(row, R.id.tvCorrectCount));

        // filter by teacher (getUsersForMyCompletedTests)
        cabinet.findViewById(R.id.ivFilters).performClick();
        AlertDialog filters = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner teachers = filters.findViewById(R.id.studentFilterUser);
        // Item 1 of the teacher filter is the teacher, named by the part of the email before '@';
        // selecting it still leaves the one completed test.
        assertEquals(teacher.substring(0, teacher.indexOf('@')), ((java.util.Map<?, ?>) teachers.getAdapter().getItem(1)).get("name"));
        teachers.setSelection(1);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, lv.getAdapter().getCount());

        row.findViewById(R.id.llTestResult).performClick();
        Activity results = next(cabinet, ActivityLessonDetailedResults.class);
        assertEquals(results.getString(R.string.results_correct_answers) + " 1/2 (50.0%)", text(results, R.id.tvCorrectPercent));
    }

    @Test
    public void reviewEachTaskTypeAgainstTheCorrectAnswer() throws Exception {
        giveTest();
        // Each task-creating call returns the new task's id, and each item call returns the item's
        // id. The item ids are joined with ';' into the stored correct order, such as first + ";"
        // + second.
        String sort = sql("16", testId, "3", "2", "Sort", "Odd", "Even", "", "");
        sql("24", sort, "one");
        sql("24", sort, "two");
        sql("21", "Sort", "Odd", "Even", sort, "", "1;2", "");
        String box = sql("72", testId, "4", "4", "Pick", "", "", "");
        String a = sql("78", box, "a"), b = sql("78", box, "b"), c = sql("78", box, "c");
        sql("77", "Pick", a + ";" + c, box, "", "");
        String seq = sql("82", testId, "5", "5", "Order", "", "");
        String first = sql("88", seq, "first", "1"), second = sql("88", seq, "second", "2");
        sql("87", "Order", first + ";" + second, seq, "", "");
        String match = sql("99", testId, "6", "6", "Match", "", "", "");
        String m1 = sql("101", match, "L1", "R1"), m2 = sql("101", match, "L2", "R2");
        sql("104", "Match", m1 + ";" + m2, match, "", "");
        sql("119", testId, "7", "7", "Read me", "");

        // the student's exam, answered as the play screens send it: words and info right, the rest wrong
        boolean[] loaded = new boolean[1];
        // LoadTestTasks fills Data.lessonTasksList with the test's seven tasks in order, and its
        // callback sets the flag the test waits on.
        new LoadTestTasks(Robolectric.buildActivity(ActivityAuthorization.class).setup().get(), id -> loaded[0] = true).execute("55", testId);
        waitFor(() -> loaded[0]);
        String[] task = new String[7];
        for (int i = 0; i < 7; i++) task[i] = Data.lessonTasksList.get(i).get("id");
        // The start and end calls record times 65 seconds apart, which the summary later shows as
        // 0 hours, 1 minute, 5 seconds.
        sql("26", testId, studentId, "1", "2024-05-01 10:00:00", null);
        // Each answer call passes the student's answer and then the correct one. Only "oslo"
        // against "Oslo" and the info task count as right.
        sql("10", "3", "2", studentId, task[0], testId);
        sql("69", "oslo", "Oslo", studentId, task[1], testId);
        sql("53", "2;2", "1;2", studentId, task[2], testId);
        sql("73", a + ";" + b, a + ";" + c, studentId, task[3], testId);
        sql("83", second + ";" + first, first + ";" + second, studentId, task[4], testId);
        sql("106", m2 + ";" + m1, m1 + ";" + m2, studentId, task[5], testId);
        sql("123", studentId, task[6], testId);
        sql("26", testId, studentId, "3", null, "2024-05-01 10:01:05");

        // "completed by me" -> summary (from the DB) -> the first task's review
        ActivityTeacherCabinet cabinet = openCabinet(student, "pw1234");
        ((BottomNavigationView) cabinet.findViewById(R.id.nav_view)).setSelectedItemId(R.id.tab_results);
        idle();
        FragmentMyCompletedTests completed = fragment(fragment(cabinet.getSupportFragmentManager(), FragmentMyResults.class)
                .getChildFragmentManager(), FragmentMyCompletedTests.class);
        ListView lv = completed.getView().findViewById(R.id.lvLessons);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("2024-05-01 10:01:05", text(row, R.id.tvResEnd));
        row.findViewById(R.id.llTestResult).performClick();
        ActivityLessonDetailedResults results = next(cabinet, ActivityLessonDetailedResults.class);
        // Two right of seven gives 2/7 = 28.57%, which is shown as "28.6%".
        assertEquals(results.getString(R.string.results_correct_answers) + " 2/7 (28.6%)", text(results, R.id.tvCorrectPercent));
        assertEquals(results.getString(R.string.passage_time) + "0" + results.getString(R.string.time_hours) + "1"
                + results.getString(R.string.time_minutes) + "5" + results.getString(R.string.time_seconds), text(results, R.id.tvPassageTime));
        assertEquals(R.drawable.result_02, drawable(results.findViewById(R.id.ivResultImage)));
        ListView rows = results.findViewById(R.id.lvLessonResults);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.llLessonTask).performClick();
        ActivityShowTestResult review = next(results, ActivityShowTestResult.class);

        View v = review.activeFragment.getView();
        assertEquals(review.getString(R.string.results_task_number) + "1/7", text(review, R.id.tvResultsTaskNumber));
        // On the quiz, the correct option 2 is green, the chosen option 3 is red, and the unchosen
        // option 1 keeps the plain background.
        assertEquals(R.drawable.button_green, background(v.findViewById(R.id.btResAnsw2)));
        assertEquals(R.drawable.button_red, background(v.findViewById(R.id.btResAnsw3)));
        assertEquals(R.drawable.button_background, background(v.findViewById(R.id.btResAnsw1)));

        v = step(review);
        assertEquals("oslo", text(v, R.id.tvResDetSelected));
        assertEquals("Oslo", text(v, R.id.tvResDetCorrect));

        v = step(review);
        // The sort answer "2;2" against "1;2" marks the first item red and the second green.
        assertEquals(R.drawable.button_red, background(item(v, R.id.lvDetailSortTask, 0).findViewById(R.id.tvSortTaskText1)));
        assertEquals(R.drawable.button_green, background(item(v, R.id.lvDetailSortTask, 1).findViewById(R.id.tvSortTaskText1)));

        v = step(review);
        // The answer a;b against a;c leaves b checked and c unchecked, and c is still shown green
        // as a correct option.
        View optionB = item(v, R.id.lvPlayCheckTasks, 1), optionC = item(v, R.id.lvPlayCheckTasks, 2);
        assertTrue(((android.widget.CheckBox) optionB.findViewById(R.id.cbTask)).isChecked());
        assertFalse(((android.widget.CheckBox) optionC.findViewById(R.id.cbTask)).isChecked());
        assertEquals(R.drawable.button_green, background(optionC.findViewById(R.id.llCheckboxResultsItem)));

        v = step(review);
        // The sequence was answered second;first, so row 0 shows "second" with its correct place
        // "2" on red.
        assertEquals("second", text(item(v, R.id.lvTasks, 0), R.id.tvTask));
        assertEquals("2", text(item(v, R.id.lvTasks, 0), R.id.tvCorrect));
        assertEquals(R.drawable.button_red, background(item(v, R.id.lvTasks, 0).findViewById(R.id.llSequenceResultItem)));

        v = step(review);
        // The matching was answered m2;m1, so L1 is shown with R2 as the selected match.
        assertEquals("L1", text(item(v, R.id.lvTasks, 0), R.id.tvTask));
        assertEquals("R2", text(item(v, R.id.lvTasks, 0), R.id.tvSelected));

        v = step(review);
        // The seventh task is the info task, and it closes the review at 7/7.
        assertEquals("Read me", text(v, R.id.tvResultsQuestion));
        assertEquals(review.getString(R.string.results_task_number) + "7/7", text(review, R.id.tvResultsTaskNumber));
    }

    static View step(ActivityShowTestResult review) {
        // Moves to the next task, then runs idle so that the new fragment becomes active before
        // its view is returned.
        review.findViewById(R.id.ivNextTask).performClick();
        idle();
        return review.activeFragment.getView();
    }

    static View item(View fragment, int listId, int position) {
        // Builds the row view fresh from the adapter, so it does not depend on the list having
        // been laid out.
        ListView list = fragment.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void matchingReviewOfASkippedAnswerAndItsFullScreenVideo() throws Exception {
        giveTest();
        String first = sql("99", testId, "3", "6", "Match", "", "", "");
        String l1 = sql("101", first, "L1", "R1"), l2 = sql("101", first, "L2", "R2");
        sql("104", "Match", l1 + ";" + l2, first, "", "");
        String second = sql("99", testId, "4", "6", "Match again", "", "abc123", "");
        String k1 = sql("101", second, "K1", "S1"), k2 = sql("101", second, "K2", "S2");
        sql("104", "Match again", k1 + ";" + k2, second, "", "");
        boolean[] loaded = new boolean[1];
        new LoadTestTasks(Robolectric.buildActivity(ActivityAuthorization.class).setup().get(), id -> loaded[0] = true).execute("55", testId);
        waitFor(() -> loaded[0]);
        sql("26", testId, studentId, "1", "2024-05-01 10:00:00", null);
        // The first matching task is answered in reversed order, and the second one is left empty.
        sql("106", l2 + ";" + l1, l1 + ";" + l2, studentId, Data.lessonTasksList.get(2).get("id"), testId);
        sql("106", "", k1 + ";" + k2, studentId, Data.lessonTasksList.get(3).get("id"), testId);   // nothing matched
        sql("26", testId, studentId, "3", null, "2024-05-01 10:01:05");

        ActivityTeacherCabinet cabinet = openCabinet(student, "pw1234");
        ((BottomNavigationView) cabinet.findViewById(R.id.nav_view)).setSelectedItemId(R.id.tab_results);
        idle();
        ListView lv = fragment(fragment(cabinet.getSupportFragmentManager(), FragmentMyResults.class)
                .getChildFragmentManager(), FragmentMyCompletedTests.class).getView().findViewById(R.id.lvLessons);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.llTestResult).performClick();
        ActivityLessonDetailedResults results = next(cabinet, ActivityLessonDetailedResults.class);
        ListView rows = results.findViewById(R.id.lvLessonResults);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.llLessonTask).performClick();
        // The controller is kept so that the review screen can later be driven through its
        // lifecycle.
        ActivityController<ActivityShowTestResult> controller = Robolectric.buildActivity(ActivityShowTestResult.class,
                shadowOf(results).getNextStartedActivity()).setup();
        ActivityShowTestResult review = controller.get();
        // Because the answer was reversed, row 1 (L2) shows R1 as selected.
        assertEquals("R1", text(item(review.activeFragment.getView(), R.id.lvTasks, 1), R.id.tvSelected));
        View v = step(review);
        // With nothing matched, both the selected text and the correct text are empty.
        assertEquals("", text(item(v, R.id.lvTasks, 0), R.id.tvSelected));
        assertEquals("", text(item(v, R.id.lvTasks, 0), R.id.tvCorrect));

        TaskEditorsTest.playerReady(review.youTubePlayerView);         // full-screen video, leave the app, come back
        review.youTubePlayerView.enterFullScreen();
        assertSame(review.fragmentYouTube, review.activeFragment);
        // Leaving the app and coming back through the whole lifecycle must keep the video fragment
        // active.
        controller.pause().stop().restart().start().resume();
        assertSame(review.fragmentYouTube, review.activeFragment);
    }

    /** Wraps the shared connection so that each statement prepared on it from now on is kept. */
    /** The cabinet's results tab, on its page of the results the teacher gave. */
    private static FragmentTeacherResults givenResults(ActivityTeacherCabinet cabinet) {
        ((BottomNavigationView) cabinet.findViewById(R.id.nav_view)).setSelectedItemId(R.id.tab_results);
        idle();
        return fragment(fragment(cabinet.getSupportFragmentManager(), FragmentMyResults.class)
                .getChildFragmentManager(), FragmentTeacherResults.class);
    }

    /**
     * Replaces Data.connection with a dynamic proxy that forwards every call to the shared
     * connection and records each PreparedStatement it returns. The caller must restore
     * Data.connection afterwards.
     */
    private static List<PreparedStatement> watchPrepared(Connection shared) {
        List<PreparedStatement> prepared = new ArrayList<>();
        Data.connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (p, method, args) -> {
            try {
                Object made = method.invoke(shared, args);
                if (made instanceof PreparedStatement) prepared.add((PreparedStatement) made);
                return made;
            } catch (InvocationTargetException e) {
                // Rethrowing the cause means the app code sees the original SQLException, not the
                // reflection wrapper around it.
                throw e.getCause();
            }
        });
        return prepared;
    }

    @Test
    public void pullToRefreshOfGivenResultsClosesItsStatement() throws Exception {
        giveTest();
        ActivityTeacherCabinet cabinet = openCabinet(teacher, "pw1234");
        FragmentTeacherResults given = givenResults(cabinet);
        Connection shared = Data.connection;
        List<PreparedStatement> prepared = watchPrepared(shared);
        // Refreshing is set first, so waitFor can tell that the load has finished when the flag
        // goes back off.
        given.mSwipeRefreshLayout.setRefreshing(true);
        given.onRefresh();
        waitFor(() -> !given.mSwipeRefreshLayout.isRefreshing());
        // The real connection is restored before the assertions, so later code no longer goes
        // through the proxy.
        Data.connection = shared;
        assertEquals(1, given.recyclerAdapter.getItemCount());
        // The refresh must prepare exactly one statement, and that statement must be closed by the
        // time loading ends.
        assertEquals(1, prepared.size());
        assertTrue(prepared.get(0).isClosed());
    }
}

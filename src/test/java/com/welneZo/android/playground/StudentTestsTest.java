/*
 * Robolectric tests of the student's list of available tests. A Fixture logs in as a teacher,
 * inserts a test with one task of each kind through sql, and gets the share text from the
 * teacher's share dialog. A new student then adds that test by code or by deep link and opens it.
 * The static helpers keep the newest cabinet activity in the static field cabinet, so each call
 * that builds a cabinet replaces the one the later helpers read. Data's static link fields are
 * cleared before every test so each test starts with no link pending.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's "Available" tab: the list, adding a test by code and by link, taking a test. */
@RunWith(RobolectricTestRunner.class)
public class StudentTestsTest extends TestSupport {

    /**
     * The cabinet built by the last login or openLink call. Toast strings, playIntent and open all
     * read from it, so one of those calls must run first.
     */
    static ActivityTeacherCabinet cabinet;

    @Before
    public void noLinkPending() {
        // Data's fields are static and outlive a test, so the link fields and the guest flag are
        // reset before each test runs.
        Data.shareLinkCode = null;
        Data.sharePublicTest = null;
        Data.cooperatePlayTestLink = null;
        Data.addFriendLink = null;
        Data.isUserGuest = false;
    }

    @Test
    public void codeFromTheSharedMessageAddsTheTestOnce() throws Exception {
        Fixture test = new Fixture(null);
        // Mode 1 is the exam choice, so the shared message carries this test's exam code.
        String message = test.share(1);
        FragmentStudentTests tests = login(newUser("code", "secret1"));

        // An unknown code only shows the not-found toast. Passing the whole shared message next
        // shows that the dialog accepts the full text, not just a bare code.
        addByCode(tests, "no/such/code");
        assertEquals(cabinet.getString(R.string.toast_test_add_not_found), ShadowToast.getTextOfLatestToast());
        addByCode(tests, message);
        assertEquals(cabinet.getString(R.string.toast_test_added) + test.name, ShadowToast.getTextOfLatestToast());
        // The same code a second time is refused with the already-shared toast and adds no second
        // row.
        addByCode(tests, message);
        assertEquals(cabinet.getString(R.string.share_lesson_already_shared), ShadowToast.getTextOfLatestToast());
        // Codes take the form testId/teacherId/mode, as this hand-built one does.
        addByCode(tests, test.testId + "/" + test.teacherId + "/2");     // the same test for training is another
        assertEquals(List.of(test.name + "|Not started|Training|" + test.teacherName,
                test.name + "|Not started|Exam|" + test.teacherName), rows(tests));

        Object before = tests.listView.getAdapter();                   // pull to refresh (its own JDBC path)
        tests.onRefresh();
        // Refresh replaces the adapter, so a different adapter object means the reload has
        // finished. The reloaded rows must match those the add path produced.
        waitFor(() -> tests.listView.getAdapter() != before);
        assertEquals(List.of(test.name + "|Not started|Training|" + test.teacherName,
                test.name + "|Not started|Exam|" + test.teacherName), rows(tests));

        // Row 1 is the exam row, so the play screen must get this test's id and exam mode 1.
        ActivityPlayLesson_v2 play = open(tests, 1);
        assertEquals(test.testId, play.lessonId);
        assertEquals(1, play.mode);
        assertEquals("2", play.lessonStatus);
    }

    @Test
    public void shareLinkAddsTheTestAndStartsItOnce() throws Exception {
        Fixture test = new Fixture(null);
        // The second line of the share text is a URL whose link query parameter holds the deep
        // link. That inner URI is what the app is opened with below.
        Uri deepLink = Uri.parse(Uri.parse(test.share(2).split("\n")[1]).getQueryParameter("link"));
        login(newUser("link", "secret1"));
        Intent view = new Intent(Intent.ACTION_VIEW, deepLink);

        // The link both adds the test and starts its play screen in training mode 2, with exactly
        // one row listed.
        FragmentStudentTests tests = openLink(view);
        assertEquals(cabinet.getString(R.string.toast_test_added) + test.name, ShadowToast.getTextOfLatestToast());
        Intent play = playIntent(cabinet);
        assertEquals(test.testId, play.getStringExtra("recordId"));
        assertEquals(2, play.getIntExtra("mode", 0));
        assertEquals(List.of(test.name + "|Not started|Training|" + test.teacherName), rows(tests));

        // The same link opened again is refused as already shared. Clearing shareLinkCode
        // afterwards leaves no link pending.
        openLink(view);
        assertEquals(cabinet.getString(R.string.share_lesson_already_shared), ShadowToast.getTextOfLatestToast());
        Data.shareLinkCode = null;
    }

    // ---- helpers shared with PlayLessonTest and CooperatePlayTest ----

    /** A teacher and a test with one task of each type, saved with the editors' SQL codes as ActivityCreateTest saves. */
    static class Fixture {
        /**
         * The teacher's email, id and name as the login set them in Data, plus the new test's id
         * and name.
         */
        final String teacher, teacherId, teacherName, testId, name;
        /**
         * Keys must be unique across the fixture, since item() overwrites an id already stored
         * under the same text.
         */
        final Map<String, String> ids = new HashMap<>();             // item text -> item id

        Fixture(String minutes) throws Exception {
            teacher = newUser("teacher", "secret1");
            // Logging in with code 1 fills Data.userId and Data.userName. They are copied at once
            // because any later login overwrites them.
            sql("1", teacher, "secret1");
            teacherId = Data.userId;
            teacherName = Data.userName;
            // nanoTime keeps the name distinct from tests inserted by earlier runs into the same
            // database.
            name = "Capitals" + System.nanoTime();
            // The returned value is the new test's id. A null minutes is stored as an empty
            // string.
            testId = sql("4", name, teacherId, "2", "About capitals", "", minutes == null ? "" : minutes, "");
            // The argument after testId is the task's position: 1 to 7 across the constructor and
            // the two helpers, in order.
            sql("11", testId, "1", "1", "Capital of Italy?", "Paris", "Rome", "Oslo", "Bern", "2", "", "Rome it is");
            sorting(2);
            sql("60", testId, "3", "3", "Capital of France?", "Paris", "0", "", "");
            // The items must exist before the next call, which stores the chosen ids (Berlin and
            // Madrid) joined with ';'.
            String check = sql("72", testId, "4", "4", "Capitals?", "", "", "");
            item("78", check, "Berlin");
            item("78", check, "Milan");
            item("78", check, "Madrid");
            sql("77", "Capitals?", ids.get("Berlin") + ";" + ids.get("Madrid"), check, "", "");
            sequenceAndMatching(5);
            sql("119", testId, "7", "7", "Capitals are cities.", "");
        }

        /** A sorting task at position p (France, Spain: Country; Lyon: City). */
        void sorting(int p) throws Exception {
            String sort = sql("16", testId, "" + p, "2", "Country or city?", "Country", "City", "", "");
            item("24", sort, "France");
            item("24", sort, "Lyon");
            item("24", sort, "Spain");
            // Answers follow item order: France 1 (Country), Lyon 2 (City), Spain 1.
            sql("21", "Country or city?", "Country", "City", sort, "", "1;2;1", "");
        }

        /** A sequence task at p (Oslo, Paris, Rome) and a matching task at p + 1 (Japan-Tokyo, Peru-Lima). */
        void sequenceAndMatching(int p) throws Exception {
            String seq = sql("82", testId, "" + p, "5", "North to south?", "", "");
            item("88", seq, "Oslo", "1");
            item("88", seq, "Paris", "2");
            item("88", seq, "Rome", "3");
            // The correct order is the item ids joined with ';' as Oslo, Paris, Rome.
            sql("87", "North to south?", ids.get("Oslo") + ";" + ids.get("Paris") + ";" + ids.get("Rome"), seq, "", "");
            String match = sql("99", testId, "" + (p + 1), "6", "Match capitals", "", "", "");
            item("101", match, "Japan", "Tokyo");
            item("101", match, "Peru", "Lima");
            sql("104", "Match capitals", ids.get("Japan") + ";" + ids.get("Peru"), match, "", "");
        }

        /**
         * Builds the argument list code, parent, texts for sql and keeps the returned id under the
         * first text. For example, "Japan", "Tokyo" stores the id under Japan.
         */
        private void item(String code, String parent, String... text) throws Exception {
            String[] args = new String[text.length + 2];
            args[0] = code;
            args[1] = parent;
            System.arraycopy(text, 0, args, 2, text.length);
            ids.put(text[0], sql(args));
        }

        /** The teacher's share dialog, "link" with exam (1) or training (2): the text the student is sent. */
        String share(int mode) throws Exception {
            // Logs in as the teacher again, so Data holds the teacher's session no matter who
            // logged in last.
            sql("1", teacher, "secret1");
            Activity context = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
            // Resetting the shadow dialogs makes the dialogs found next the ones this share opens.
            ShadowDialog.reset();
            new DialogShareTest(context, testId, name).showShareDialog();
            // Any mode other than 2 keeps the dialog's default choice, which the exam rows in the
            // tests show to be exam.
            if (mode == 2) dialog().findViewById(R.id.rbTraining).performClick();
            ok();
            // OK in the dialog starts an activity; that intent's EXTRA_TEXT is the message
            // returned.
            return shadowOf(context).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        }
    }

    /** Starts the launcher, logs in and opens the "Available" tab. */
    static FragmentStudentTests login(String email) throws Exception {
        Activity auth = Robolectric.buildActivity(AppLauncher.launcherActivity(), AppLauncher.launcherIntent()).setup().get();
        ((EditText) auth.findViewById(R.id.etLogin)).setText(email);
        ((EditText) auth.findViewById(R.id.etPassword)).setText("secret1");
        auth.findViewById(R.id.btLogin).performClick();
        // The cabinet is built from the intent the login screen started. The fragment is fetched
        // before the tab click and only checked for visibility after it.
        FragmentStudentTests tests = cabinet(auth);
        cabinet.findViewById(R.id.tab_available).performClick();
        idle();
        assertTrue(tests.isVisible());
        return tests;
    }

    /** A link opened while logged in: the login screen hands it to the cabinet. */
    static FragmentStudentTests openLink(Intent link) {
        return cabinet(Robolectric.buildActivity(ActivityAuthorization.class, link).setup().get());
    }

    private static FragmentStudentTests cabinet(Activity auth) {
        // Replaces the static cabinet, so later helpers read the newest one. The available-tests
        // fragment is the one under tag "2".
        cabinet = Robolectric.buildActivity(ActivityTeacherCabinet.class, started(auth)).setup().get();
        idle();
        return (FragmentStudentTests) cabinet.getSupportFragmentManager().findFragmentByTag("2");
    }

    static void addByCode(FragmentStudentTests tests, String code) {
        // The fab opens the add-by-code dialog; the whole given text goes into its code field
        // before OK.
        tests.fab.performClick();
        ((EditText) dialog().findViewById(R.id.etTestCode)).setText(code);
        ok();
    }

    /** "name|status|mode|teacher" of each row the list shows. */
    static List<String> rows(FragmentStudentTests tests) {
        // Laying the list out at 480 by 1600 creates its row views. Only rows that fit that height
        // become children, so only they are read.
        ListView list = layout(tests.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.tvPlayLessonTitle) + "|" + text(row, R.id.tvPlayLessonStatus) + "|"
                    + text(row, R.id.tvPlayLessonMode) + "|" + text(row, R.id.tvPlayTeacher));
        }
        return rows;
    }

    /** Taps a row and starts the play screen the app starts. */
    static ActivityPlayLesson_v2 open(FragmentStudentTests tests, int row) {
        // The tap goes to the row's llTestAvailable view. The play activity is then built from the
        // intent the cabinet started.
        layout(tests.listView).getChildAt(row).findViewById(R.id.llTestAvailable).performClick();
        return Robolectric.buildActivity(ActivityPlayLesson_v2.class, playIntent(cabinet)).setup().get();
    }

    /** The play screen the activity starts next (skipping e.g. the cabinet's storage permission request). */
    static Intent playIntent(Activity from) {
        // Polls until the next activity started for result is the play screen. Each poll removes
        // one intent from the queue, so anything started before it is dropped.
        waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
            // A lambda can't assign a local, so the match is stored in the static played. The
            // assignment itself is never null, so it only records the intent.
            return next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(ActivityPlayLesson_v2.class.getName())
                    && (played = next.intent) != null;
        });
        return played;
    }

    static Intent played;

    static <T extends View> T layout(T view) {
        return layout(view, 1600);
    }

    static <T extends View> T layout(T view, int height) {
        // Both specs are EXACTLY, so the view gets this size whatever its layout params say;
        // layout then places its children.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
        return view;
    }
}

/*
 * Plays teacher tests as a student through ActivityPlayLesson_v2 under Robolectric, against the
 * shared database. Each test builds a Fixture, logs a student in, adds the test by code, opens it,
 * passes the intro with start and then answers task after task with answer. answer recognises the
 * task fragment on screen and gives it a right or wrong input its own way: taps, swipes, typing,
 * checkbox clicks, or drags through order. Outcomes are checked in the Data globals, in the
 * student list's rows, and in results read back with sql. Pushes go to an HTTP server that only
 * the exam test starts, whose URL lives in the fcm.url property until stopFcm clears it.
 */
package com.welneZo.android.playground;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jsibbold.zoomage.ZoomageView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.welneZo.android.playground.StudentTestsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentFactory;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;

/** Playing a test: intro, exam and training mode, an answer of each task type. */
@RunWith(RobolectricTestRunner.class)
public class PlayLessonTest extends TestSupport {

    /**
     * Only examSavesEachAnswerAndTrainingSavesNothing creates it, so it is null in the other
     * tests.
     */
    private HttpServer fcm;

    @Before
    public void noLinkPending() {
        // Runs StudentTestsTest's noLinkPending setup on a fresh instance before each test here.
        new StudentTestsTest().noLinkPending();
    }

    @After
    public void stopFcm() {
        // stop(0) closes the server at once, and clearing the property keeps later tests from
        // posting to the closed port.
        if (fcm != null) fcm.stop(0);
        System.clearProperty("fcm.url");
    }

    @Test
    public void examSavesEachAnswerAndTrainingSavesNothing() throws Exception {
        LinkedBlockingQueue<String> pushes = new LinkedBlockingQueue<>();
        fcm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" catches every path, and bodies are kept as raw strings that are parsed
        // later.
        fcm.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                pushes.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        fcm.start();
        System.setProperty("fcm.url", "http://127.0.0.1:" + fcm.getAddress().getPort() + "/fcm/send");
        Fixture test = new Fixture(null);
        // Gives the teacher the device token that the finishing push is expected to address.
        sql("146", test.teacherId, "teacher-device");
        // One share in exam mode (1) and one in training mode (2); both codes are added to the
        // same student's list.
        String exam = test.share(1), training = test.share(2);
        String student = newUser("player", "secret1");
        FragmentStudentTests tests = login(student);
        addByCode(tests, exam);
        addByCode(tests, training);

        // The list shows the training entry first, so index 1 opens the exam.
        ActivityPlayLesson_v2 play = open(tests, 1);                  // Exam
        start(play, test);
        boolean right = true;
        // right starts true and flips after each task, so tasks 1, 3, 5 and 7 are right: 4/7, and
        // correct() reads 1,0,1,0,1,0,1.
        for (int task = 0; task < 7; task++, right = !right) {
            assertEquals(play.getString(R.string.results_task_number) + (task + 1) + "/7",
                    play.taskPosition.getText().toString());
            answer(play, right);
        }
        assertTrue(play.isFinishing());
        // Finishing the exam starts the detailed results for a result.
        Intent local = shadowOf(play).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLessonDetailedResults.class.getName(), local.getComponent().getClassName());
        JSONObject push = new JSONObject(pushes.poll(10, TimeUnit.SECONDS));
        assertEquals("teacher-device", push.getString("to"));
        // The body is the student's name, the finished message and the test name in double quotes.
        assertEquals(Data.userName + play.getString(R.string.notification_test_finished_message) + "\"" + test.name + "\"",
                push.getJSONObject("notification").getString("body"));

        // Result code 4 delivered for the played request refreshes the list; the exam now reads
        // Completed.
        shadowOf(cabinet).receiveResult(played, 4, null);
        assertEquals(List.of(test.name + "|Not started|Training|" + test.teacherName,
                test.name + "|Completed|Exam|" + test.teacherName), rows(tests));
        ActivityLessonDetailedResults saved = Robolectric.buildActivity(ActivityLessonDetailedResults.class,
                new Intent().putExtra("showMode", 1).putExtra("lessonId", test.testId)
                        .putExtra("studentId", Data.userId)).setup().get();
        assertEquals(Arrays.asList("1", "0", "1", "0", "1", "0", "1"), correct());
        assertTrue(((TextView) saved.findViewById(R.id.tvCorrectPercent)).getText().toString().contains("4/7"));

        play = open(tests, 0);                                         // Training: the other answers
        start(play, test);
        // Training starts wrong, so task 2 (the word task) gets "Lyon", and the result screen
        // shows it next to the correct "Paris".
        right = false;
        for (int task = 0; task < 6; task++, right = !right) {
            answer(play, right);
            FragmentBaseResult result = (FragmentBaseResult) play.activeFragment;
            // Each result screen is the one fragmentResultTypeMap assigns to the task's type.
            assertEquals(play.fragmentResultTypeMap.get(Data.lessonTasksList.get(task).get("type")), result);
            assertEquals(Data.lessonTasksList.get(task).get("name"), result.baseResultsQuestion.getText().toString());
            assertEquals(right ? "1" : "0", Data.lessonResults.get(task).get("correct"));
            if (task == 2) {                                           // words: the given and the correct answer
                assertEquals("Lyon", text(result.getView(), R.id.tvResDetSelected));
                assertEquals("Paris", text(result.getView(), R.id.tvResDetCorrect));
            }
            // The result screen's button moves on to the next task.
            result.fab.performClick();
        }
        answer(play, true);                                            // info: no result screen
        assertTrue(play.isFinishing());
        // Reading results back still gives the exam's answers, so the training run stored none.
        sql("65", test.testId, Data.userId);
        assertEquals(Arrays.asList("1", "0", "1", "0", "1", "0", "1"), correct());
        shadowOf(cabinet).receiveResult(played, 4, null);
        // The training entry is still "Not started" after a full run.
        assertEquals(test.name + "|Not started|Training|" + test.teacherName, rows(tests).get(0));
    }

    @Test
    public void examResumesAfterTheAnsweredTasksAndEndsOnTimeout() throws Exception {
        Fixture test = new Fixture("1");
        // Tasks added to the fixture, bringing it to ten, as the later 8/10 position shows.
        test.sorting(8);
        test.sequenceAndMatching(9);
        FragmentStudentTests tests = login(newUser("resume", "secret1"));
        addByCode(tests, test.testId + "/" + test.teacherId + "/1");
        ActivityPlayLesson_v2 play = open(tests, 0);
        // The timer shows its starting value before the intro is left.
        assertEquals("1:00", play.timer.getText().toString());
        start(play, test);
        for (int task = 0; task < 7; task++) answer(play, true);
        // Leaving with seven answers keeps the run; result code 0 updates the list to In progress.
        play.onBackPressed();                                          // leave; the list shows it in progress
        shadowOf(cabinet).receiveResult(played, 0, null);
        assertEquals(List.of(test.name + "|In progress|Exam|" + test.teacherName), rows(tests));

        play = open(tests, 0);                                         // goes on after the 7 answered tasks
        // Reopening skips the intro and resumes at task 8 of 10.
        assertEquals(play.getString(R.string.results_task_number) + "8/10", play.taskPosition.getText().toString());
        // task < 9 answers tasks 8 and 9 right and task 10 wrong, giving a last result of 0.
        for (int task = 7; task < 10; task++) answer(play, task < 9);
        assertTrue(play.isFinishing());
        assertEquals(1, shadowOf(play).getNextStartedActivityForResult().intent.getIntExtra("showMode", 0));
        shadowOf(cabinet).receiveResult(played, 4, null);
        sql("65", test.testId, Data.userId);
        assertEquals(Arrays.asList("1", "1", "1", "1", "1", "1", "1", "1", "1", "0"), correct());

        play = open(tests, 0);                                         // a new run with the timer
        start(play, test);
        answer(play, false);
        // Idling 61 seconds passes the 1:00 timer, so the run ends with the timeout toast after
        // one wrong answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(play.getString(R.string.toast_test_play_timeout), ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
        shadowOf(cabinet).receiveResult(played, 4, null);
        assertEquals(List.of(test.name + "|Completed|Exam|" + test.teacherName), rows(tests));
        sql("65", test.testId, Data.userId);
        // The new run replaced the stored results, so the first task now reads 0.
        assertEquals("0", Data.lessonResults.get(0).get("correct"));
    }

    @Test
    public void guestFromAShareLinkSeesTheIntroWithItsMedia() throws Exception {
        Fixture test = new Fixture(null);
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // The media streams and sizes are set on Data before each sql call that stores them on the
        // homework row.
        Data.imageFileStream = new ByteArrayInputStream(png);          // media saved as ActivityLessonInfo saves them
        Data.imagePreviewStream = new ByteArrayInputStream(png);
        Data.imageFileSize = Data.imagePreviewSize = png.length;
        sql("92", "homework", test.testId);
        Data.audioFileStream = new ByteArrayInputStream(new byte[]{1, 2, 3});
        Data.audioFileSize = 3;
        sql("93", "homework", test.testId);
        Data.fileStream = new ByteArrayInputStream("notes".getBytes());
        Data.fileSize = 5;
        sql("116", "homework", test.testId, "notes.txt");
        // The second line of the share text is a URL whose link query parameter carries the deep
        // link opened below.
        Uri link = Uri.parse(Uri.parse(test.share(1).split("\n")[1]).getQueryParameter("link"));
        // With no user and no public test info, the link is opened as it would be on a fresh
        // install.
        Data.userId = null;
        Data.publicTestInfo = null;

        ActivityAuthorization auth = Robolectric.buildActivity(ActivityAuthorization.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The guest button of the dialog the link opens starts the player without a login.
        ShadowDialog.getLatestDialog().findViewById(R.id.btGuest).performClick();
        ActivityPlayLesson_v2 play = Robolectric.buildActivity(ActivityPlayLesson_v2.class, playIntent(auth)).setup().get();
        assertEquals(test.testId, play.lessonId);
        assertEquals(test.name, play.fragmentLessonInfoPlay.basePlayQuestion.getText().toString());
        assertEquals(View.VISIBLE, play.findViewById(R.id.startPlayTest).getVisibility());

        play.image.performClick();
        Intent full = shadowOf(play).getNextStartedActivity();
        ZoomageView zoom = Robolectric.buildActivity(FullScreenImage.class, full).setup().get()
                .findViewById(R.id.imageViewImageFullScreen);
        // The full-screen view shows the same Bitmap object held in Data.taskImage, not a copy.
        assertSame(Data.taskImage, ((BitmapDrawable) zoom.getDrawable()).getBitmap());
        assertEquals(1, Data.taskImage.getWidth());

        assertEquals(View.VISIBLE, play.audioLayout.getVisibility());
        play.playAudioButton.performClick();
        assertTrue(play.player.isPlaying());

        assertEquals("notes.txt", play.fileName.getText().toString());
        play.fileImage.performClick();
        Intent open = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The MIME type follows from the attachment's .txt name.
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void sortingRowsShowTheItemsLeftAfterSwipes() {
        Data.isAudioOn = false;                                        // no sounds are loaded here
        // Twelve rows minus six swipes leaves item6 onwards, rendered from position 0.
        RecyclerView list = swipeFirstRowSixTimes(new RecyclerSortingListAdapter(null, twelveRows(100, "item")));
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals("item" + (6 + i), text(list.getChildAt(i), R.id.tvAnswer));
    }

    /** The intro (name and description), then "play alone". */
    static void start(ActivityPlayLesson_v2 play, Fixture test) {
        FragmentLessonInfoPlay intro = play.fragmentLessonInfoPlay;
        // The intro fragment must be the active one, or the run already passed it.
        assertSame(intro, play.activeFragment);
        assertEquals(test.name, intro.basePlayQuestion.getText().toString());
        assertEquals("About capitals", intro.infoText.getText().toString());
        intro.getView().findViewById(R.id.startPlayTest).performClick();
        // idle runs the main-looper work the start button posted, so the first task is on screen.
        idle();
    }

    /**
     * One "correct" value per task, in the order of Data.lessonResults.
     */
    private static List<String> correct() {
        List<String> correct = new ArrayList<>();
        for (int i = 0; i < Data.lessonResults.size(); i++) correct.add(Data.lessonResults.get(i).get("correct"));
        return correct;
    }

    /** Answers the task on screen, right or wrong, the way its screen takes answers. */
    static void answer(ActivityPlayLesson_v2 play, boolean right) {
        Fragment task = play.activeFragment;
        if (task instanceof FragmentPlayQuiz) {
            FragmentPlayQuiz quiz = (FragmentPlayQuiz) task;
            // The right answer is the button reading Rome and the wrong one Oslo; the other
            // buttons are left alone.
            for (TextView button : new TextView[]{quiz.answer1, quiz.answer2, quiz.answer3, quiz.answer4})
                if (button.getText().toString().equals(right ? "Rome" : "Oslo")) button.performClick();
        } else if (task instanceof FragmentPlaySorting) {             // swipe: start = first group, end = second
            FragmentPlaySorting sorting = (FragmentPlaySorting) task;
            SimpleItemTouchHelperCallback swipe = new SimpleItemTouchHelperCallback(sorting.recyclerAdapter);
            // Always takes the row at position 0, since each swipe removes it until the list is
            // empty.
            while (sorting.recyclerAdapter.getItemCount() > 0) {
                RecyclerView.ViewHolder row = layout(sorting.recyclerView).findViewHolderForAdapterPosition(0);
                String item = text(row.itemView, R.id.tvAnswer);
                // A right answer swipes Lyon to END and every other row to START; a wrong one
                // flips both.
                boolean city = item.equals("Lyon") == right;
                swipe.onSwiped(row, city ? ItemTouchHelper.END : ItemTouchHelper.START);
            }
        } else if (task instanceof FragmentPlayWord) {
            ((EditText) task.getView().findViewById(R.id.etAnswer)).setText(right ? " paris " : "Lyon");
            ((FragmentPlayWord) task).fab.performClick();
        } else if (task instanceof FragmentPlayCheckbox) {
            // Laid out first so the option rows exist as children to click.
            ListView options = layout(((FragmentPlayCheckbox) task).listView);
            for (int i = 0; i < options.getChildCount(); i++) {
                String option = text(options.getChildAt(i), R.id.tvTask);
                // Berlin is always ticked, plus Madrid for a right answer or Milan for a wrong
                // one.
                if (option.equals("Berlin") || option.equals(right ? "Madrid" : "Milan"))
                    options.getChildAt(i).findViewById(R.id.llCheckbox).performClick();
            }
            ((FragmentPlayCheckbox) task).fab.performClick();
        } else if (task instanceof FragmentPlaySequence) {
            FragmentPlaySequence sequence = (FragmentPlaySequence) task;
            order(sequence.recyclerView, R.id.tvTask, right ? "Oslo;Paris;Rome" : "Paris;Oslo;Rome");
            sequence.fab.performClick();
        } else if (task instanceof FragmentPlayMatching) {
            FragmentPlayMatching matching = (FragmentPlayMatching) task;
            order(matching.recyclerView, R.id.tvTask, right ? "Tokyo;Lima" : "Lima;Tokyo");
            matching.fab.performClick();
        } else {
            ((FragmentPlayInfo) task).fab.performClick();
        }
        // Lets the main looper move on to the result or next task before the caller checks it.
        idle();
    }

    /** Drags the rows into the given order, one row at a time, as ItemTouchHelper reports a drag. */
    static void order(RecyclerView list, int textId, String wanted) {
        // The same callback the app attaches to its lists, so moves go through the adapter exactly
        // as a user's drag would.
        ItemTouchHelper.Callback drag = new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) list.getAdapter());
        String[] texts = wanted.split(";");
        // Each wanted text must be found at position i or later, since positions before i are
        // already placed.
        for (int i = 0; i < texts.length; i++) {
            RecyclerView.ViewHolder row = null;
            for (int p = i; p < texts.length; p++) {
                RecyclerView.ViewHolder candidate = layout(list).findViewHolderForAdapterPosition(p);
                if (text(candidate.itemView, textId).equals(texts[i])) row = candidate;
            }
            drag.onSelectedChanged(row, ItemTouchHelper.ACTION_STATE_DRAG);
            // Moves the row up one place at a time by swapping it with the row above, laying out
            // after each swap so the view holders match the adapter.
            while (row.getAdapterPosition() > i) {
                drag.onMove(list, row, list.findViewHolderForAdapterPosition(row.getAdapterPosition() - 1));
                layout(list);
            }
            // clearView ends the drag, as the touch helper does when the finger lifts.
            drag.clearView(list, row);
        }
    }

    @Test
    public void timerRunsOnAfterTheFullScreenVideoAndOnResumeButNotAfterTheScreenCloses() throws Exception {
        Fixture test = new Fixture("1");
        FragmentStudentTests tests = login(newUser("timer", "secret1"));
        addByCode(tests, test.testId + "/" + test.teacherId + "/1");
        String timeout = cabinet.getString(R.string.toast_test_play_timeout);

        ActivityPlayLesson_v2 play = open(tests, 0);                  // back from the full-screen video
        start(play, test);
        Fragment task = play.activeFragment;
        // Opening the full-screen video makes the YouTube fragment the active one.
        play.showFullYouTube("abcDEF12345", 0, null);
        assertSame(play.fragmentYouTube, play.activeFragment);
        // A proxy whose every method returns null serves as the ready player, so leaving the video
        // needs no web view.
        play.fragmentYouTube.youTubePlayer1 = (YouTubePlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{YouTubePlayer.class}, (proxy, method, args) -> null);   // the web player, ready
        play.fragmentYouTube.tracker = new YouTubePlayerTracker();
        // Back returns to the task, and the timer keeps running: 61 seconds later the run times
        // out.
        play.onBackPressed();
        assertSame(task, play.activeFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(timeout, ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
        shadowOf(cabinet).receiveResult(played, 4, null);

        layout(tests.listView).getChildAt(0).findViewById(R.id.llTestAvailable).performClick();
        // Started from the list row and built from the cabinet's last started intent, then paused,
        // stopped and destroyed after one answer.
        ActivityController<ActivityPlayLesson_v2> closed =            // closed by the app after one answer
                Robolectric.buildActivity(ActivityPlayLesson_v2.class, playIntent(cabinet)).setup();
        start(closed.get(), test);
        answer(closed.get(), true);
        closed.pause().stop().destroy();
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // No toast after 61 seconds means the timer ended with the destroyed screen.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(cabinet).receiveResult(played, 0, null);
        assertEquals(List.of(test.name + "|In progress|Exam|" + test.teacherName), rows(tests));

        play = open(tests, 0);                                         // resumed at the second task
        // Reopening resumes at the second task, and the timer runs again until it times out.
        assertEquals(play.getString(R.string.results_task_number) + "2/7", play.taskPosition.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(timeout, ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
    }

    @Test
    public void introAudioThatFailsToLoadOrStopsAfterAQuickResumeLeavesThePlayGoing() throws Exception {
        Fixture test = new Fixture(null);
        Data.audioFileStream = new ByteArrayInputStream(new byte[]{1, 2, 3});
        Data.audioFileSize = 3;
        sql("93", "homework", test.testId);
        FragmentStudentTests tests = login(newUser("audio", "secret1"));
        addByCode(tests, test.testId + "/" + test.teacherId + "/2");
        ActivityPlayLesson_v2 play = open(tests, 0);
        // The real stream is kept so it can be put back once the failures have been checked.
        InputStream audio = play.audioStream;

        // A stream whose every read throws makes copying the audio to the cache fail, leaving no
        // player.
        play.audioStream = new InputStream() {                          // its copy to the cache fails
            @Override
            public int read() throws IOException {
                throw new IOException("read error");
            }
        };
        play.playAudioButton.performClick();
        assertNull(play.player);

        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");    // the player can't prepare it
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("unreadable"));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->        // and, as on a device, won't start unprepared
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        play.audioStream = audio;
        play.playAudioButton.performClick();
        assertNull(play.player);

        DataSource.reset();                                            // a readable minute: play, pause, play
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // ByteArrayInputStream.reset rewinds to the start, so the bytes can be read again after
        // the earlier attempt.
        audio.reset();
        // Three taps play, pause and play again, so the player ends up playing.
        for (int tap = 0; tap < 3; tap++) play.playAudioButton.performClick();
        assertTrue(play.player.isPlaying());
        // Leaving the intro stops the audio; after two seconds of idling the player is released.
        start(play, test);                                             // leaving the intro stops it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(play.player);
        answer(play, true);
        // The quiz's result screen appears, showing the run went on normally after the audio
        // stopped.
        assertSame(play.fragmentResultQuiz, play.activeFragment);
    }

    @Test
    public void sequenceRowsShowTheItemsLeftAfterSwipes() {
        // Twelve steps minus six swipes leaves step6 onwards, rendered from position 0.
        RecyclerView list = swipeFirstRowSixTimes(new RecyclerPlaySequenceAdapter(null, R.layout.item_play_sequence, twelveRows(200, "step")));
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals("step" + (6 + i), text(list.getChildAt(i), R.id.tvTask));
    }

    /** Twelve rows: ids from firstId, texts prefix0 to prefix11. */
    private static LinkedList<TreeMap<String, String>> twelveRows(int firstId, String prefix) {
        LinkedList<TreeMap<String, String>> items = new LinkedList<>();
        for (int i = 0; i < 12; i++) {
            TreeMap<String, String> item = new TreeMap<>();
            // Ids count up from firstId, e.g. 100 to 111 for the sorting rows.
            item.put("id", "" + (firstId + i));
            item.put("task_text", prefix + i);
            items.add(item);
        }
        return items;
    }

    /** Shows the adapter in a list longer than the screen, swipes its first row away six times and lays it out again. */
    private static <A extends RecyclerView.Adapter<?> & ItemTouchHelperAdapter> RecyclerView swipeFirstRowSixTimes(A adapter) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // Without an item animator, removals take effect at once instead of waiting for
        // animations.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        for (int swiped = 0; swiped < 6; swiped++) {
            // Laid out before each swipe so the rows shown match the adapter after the previous
            // removal.
            layout(list, 150);
            adapter.onItemDismiss(0, ItemTouchHelper.START);
        }
        layout(list, 150);
        return list;
    }

    @Test
    public void checkboxAndVideoFragmentsCanBeRecreatedByTheFramework() {
        for (Class<?> type : Arrays.asList(FragmentPlayCheckbox.class, FragmentYouTube.class))
            assertEquals(type, new FragmentFactory().instantiate(getClass().getClassLoader(), type.getName()).getClass());
    }

    @Test
    public void aTestThatFailsToLoadShowsTheErrorAndIsNotStarted() throws Exception {
        Fixture test = new Fixture(null);
        FragmentStudentTests tests = login(newUser("load", "secret1"));
        addByCode(tests, test.testId + "/" + test.teacherId + "/2");
        while (shadowOf(cabinet).getNextStartedActivity() != null) ;
        try (Connection elsewhere = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD")) {
            // In the information_schema catalog the load's CALL fails, so the list click meets a
            // database error.
            elsewhere.setCatalog("information_schema");                // the load's CALL fails there
            // The app's shared connection and statement are swapped for this one for the duration
            // of the click.
            Data.connection = elsewhere;
            Data.statement = elsewhere.createStatement();
            layout(tests.listView).getChildAt(0).findViewById(R.id.llTestAvailable).performClick();
            // The error toast is shown once the background load fails, so the test waits for it.
            waitFor(() -> cabinet.getString(R.string.error_connection_to_server).equals(ShadowToast.getTextOfLatestToast()));
        }
        // No activity was started, so a failed load never opens the player.
        assertNull(shadowOf(cabinet).getNextStartedActivity());
    }
}

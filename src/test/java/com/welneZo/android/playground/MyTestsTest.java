/*
 * Robolectric tests that log in a fresh teacher, switch the cabinet to its test list and drive
 * each feature through real clicks, popups and dialogs, then check the outcome on screen, in
 * toasts and in the database. Helpers create rows directly with query and sql, such as a test or a
 * confirmed friend with a push token, and then reload the list. screen and back reproduce the
 * framework's start-for-result round trip: they drain the started intents, build the started
 * activity, and hand its result code back to the cabinet. An HTTP server on a loopback port
 * records each posted push message in a queue for assertPush. openMyTests must run first in every
 * test, because most helpers read cabinet, lessons and teacherId.
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The "My tests" tab (jobs D19-D26): list, create/edit, topics, delete, copy, try and share a test. */
@RunWith(RobolectricTestRunner.class)
public class MyTestsTest extends TestSupport {

    /**
     * Password of every user created here; openCabinet logs in with the same value.
     */
    static final String PW = "secret1";
    /**
     * Static because it is filled on the HTTP server's handler thread and drained by assertPush on
     * the test thread; LinkedBlockingQueue makes that hand-over thread-safe.
     */
    static final LinkedBlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<>();
    /**
     * Created by the first startPushReceiver call and reused by later calls, since nothing here
     * stops it.
     */
    static HttpServer fcm;

    /**
     * Set by openMyTests; back delivers results to this activity, so screens opened from it must
     * be finished through back.
     */
    ActivityTeacherCabinet cabinet;
    FragmentLessons lessons;
    String teacherId;
    /**
     * Intent of the last activity built by screen; back passes it to receiveResult to match the
     * pending request, so back must follow screen for the same activity.
     */
    Intent started;

    /** Log in as a new teacher and open the "My tests" tab. */
    void openMyTests() throws Exception {
        String email = newUser("teacher", PW);
        // query returns the first column of the first row as a string, here the new teacher's id.
        teacherId = query("SELECT id FROM users WHERE email = ?", email);
        cabinet = openCabinet(email, PW);
        ((BottomNavigationView) cabinet.findViewById(R.id.nav_view)).setSelectedItemId(R.id.tab_create);
        lessons = (FragmentLessons) cabinet.getSupportFragmentManager().findFragmentByTag("1");
        // Draining the started-intent queue here means the next screen() or lastStarted() sees
        // only activities started after the tab opened.
        lastStarted(); // the cabinet's storage permission request
    }

    /** The list's add button opens the info screen of a new test. */
    ActivityLessonInfo newTestInfo() {
        // The add button starts ActivityLessonInfo; screen fails unless that is the last activity
        // started.
        lessons.getView().findViewById(R.id.fabLessons).performClick();
        return screen(ActivityLessonInfo.class);
    }

    /** A test of the teacher (saveHomework_v4 as the app calls it), listed; returns its id. */
    String newTest(String name, String topicId) throws Exception {
        // sql returns the new row's id; the empty strings fill the remaining arguments of that
        // call.
        String id = sql("4", name, teacherId, topicId, "", "", "", "");
        // The list reads from the database only when reloaded, so a row inserted directly shows up
        // only after this call.
        lessons.refreshLessonsList();
        return id;
    }

    /** A confirmed friend of the teacher with a push token; returns the friend's e-mail. */
    String newFriend(String token) throws Exception {
        String email = newUser("friend", PW);
        String id = query("SELECT id FROM users WHERE email = ?", email);
        // The token is the address assertPush later expects in the message's "to" field.
        query("UPDATE users SET token = ? WHERE id = ?", token, id);
        // The teacher is the inviter, and status 1 is what this helper relies on for a confirmed
        // friendship.
        query("INSERT INTO friends (inviter, invitee, status) VALUES (?, ?, 1)", teacherId, id);
        return email;
    }

    /** Tests given to the user with this e-mail. */
    static String given(String email) throws Exception {
        // COUNT comes back as a string; for example, sharing a topic holding two tests turns it
        // into "2".
        return query("SELECT COUNT(*) FROM student_homework WHERE student_id = (SELECT id FROM users WHERE email = ?)", email);
    }

    /** A local stand-in of the push service: fcm.url points at it and each message lands in pushes. */
    static void startPushReceiver() throws Exception {
        if (fcm == null) {
            // Port 0 lets the system pick a free port, which getAddress().getPort() reads back
            // below.
            fcm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fcm.createContext("/fcm/send", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    // The body is parsed as JSON; the checked JSONException can't leave the
                    // handler lambda, hence the unchecked wrap.
                    pushes.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // A length of -1 sends the 200 with no body, and close ends the exchange so the
                // app's request returns.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            fcm.start();
        }
        // Set on every call, so each test posts to the same server, and pushes is emptied so a
        // message from an earlier test can't satisfy assertPush.
        System.setProperty("fcm.url", "http://127.0.0.1:" + fcm.getAddress().getPort() + "/fcm/send");
        pushes.clear();
    }

    /** The next push names the recipient's token, the title and a body holding each part. */
    static void assertPush(String token, String title, String... inBody) throws Exception {
        // The app posts pushes from a background thread, so this waits up to 15 seconds; null
        // means none arrived.
        JSONObject message = pushes.poll(15, TimeUnit.SECONDS);
        assertNotNull("no push", message);
        assertEquals(token, message.getString("to"));
        assertEquals(title, message.getJSONObject("notification").getString("title"));
        // Each expected part must appear somewhere in the body, e.g. the copy notice and the test
        // name in either order.
        for (String part : inBody) assertTrue(message.getJSONObject("notification").getString("body").contains(part));
    }

    /**
     * Pops every queued started-activity intent and returns the newest, or null if none; emptying
     * the queue is the point, since later calls then see only new starts.
     */
    static Intent lastStarted() {
        Intent last = null, next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) last = next;
        return last;
    }

    /** The activity the app started last, running. */
    <T extends Activity> T screen(Class<T> type) {
        // Kept in started so back can match this request when the screen finishes.
        started = lastStarted();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the intent the app built.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands a finished screen's result back to its caller, as the framework does. */
    void back(Activity screen) {
        // A screen that hasn't finished has no result to return, so this guards against saving
        // silently failing.
        assertTrue(screen.isFinishing());
        // Drops anything the finished screen started, so later screen calls see only what the
        // cabinet starts next.
        lastStarted();
        // The result code comes from the finished screen with null data, which is enough for the
        // cabinet to refresh its list.
        shadowOf(cabinet).receiveResult(started, shadowOf(screen).getResultCode(), null);
    }

    /** Answers the activity that `from` started last for a result. */
    static void answer(Activity from, int code, Intent data) {
        // The request is the application's last started intent, and the result with its data goes
        // to from; the queue is drained in the process.
        shadowOf(from).receiveResult(lastStarted(), code, data);
    }

    List<Map<?, ?>> shown(ListView list) {
        List<Map<?, ?>> rows = new ArrayList<>();
        // Each adapter item is cast to a Map, so this works only for adapters that hold map rows,
        // as the test list and topic list do.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((Map<?, ?>) list.getAdapter().getItem(i));
        return rows;
    }

    List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        // Ids are compared as strings, matching the string ids returned by sql and query.
        for (Map<?, ?> row : shown(lessons.listView)) ids.add(row.get("id").toString());
        return ids;
    }

    /** The row's menu button, an item of its popup, then clicks in the dialog it opens. */
    void popup(String testId, int item, int... dialogClicks) {
        ListView list = lessons.listView;
        // getView renders a fresh row for the test's position instead of an on-screen child, so no
        // layout pass is needed before clicking its menu button.
        list.getAdapter().getView(shownIds().indexOf(testId), null, list).findViewById(R.id.llMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        // Clicks happen in the given order on the current dialog, e.g. a radio button that picks a
        // share or copy mode before ok().
        for (int id : dialogClicks) dialog().findViewById(id).performClick();
    }

    static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Object owner, int id, String text) {
        // owner must be an Activity or an AlertDialog; any other type fails the cast.
        View v = owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((AlertDialog) owner).findViewById(id);
        ((EditText) v).setText(text);
    }

    static void clickDescribed(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Views are matched by content description; get(0) fails when none match, and the first
        // match wins when several do.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    static Uri shared(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The file goes into the app's cache directory so FileProvider can hand out a content URI
        // the app reads through its resolver, like a picked file.
        Files.write(file.toPath(), content);
        // The authority string must match the provider declared by the app, or getUriForFile
        // rejects the file.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.welneZo.android.playground.provider", file);
    }

    /** ActivityShareLesson: the friend's row, then the menu's send item (android:onClick allowHomework). */
    static void sendTo(ActivityShareLesson share, String friendEmail) {
        ListView list = share.findViewById(R.id.lvShareUsers);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (friendEmail.equals(Data.friendsList.get(i).get("email")))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // A menu built by hand and filled by onCreateOptionsMenu lets the test fire the send item
        // without an action bar.
        Menu menu = new MenuBuilder(share);
        share.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_allow_homework, 0);
    }

    @Test
    public void listShowsMyTestsWithPreviewAndRefreshes() throws Exception {
        openMyTests();
        // The nanoTime suffix keeps names distinct across runs that share one database.
        String first = newTest("first" + System.nanoTime(), "2");
        assertEquals(List.of(first), shownIds());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Created without a refresh, so only the pull-to-refresh below can make it appear.
        String second = sql("4", "second", teacherId, "2", "", "", "", "");
        // The PNG encodes a 40 by 20 bitmap; the width check at the end proves the list decoded
        // this preview.
        query("UPDATE homework SET preview = ? WHERE id = ?", png.toByteArray(), second);
        // the swipe refresh reads by JDBC; a dropped connection is opened again
        ResultSet connection = Data.connection.createStatement().executeQuery("SELECT CONNECTION_ID()");
        connection.next();
        query("KILL " + connection.getString(1));
        // The old reference is kept to prove afterwards that onRefresh replaced Data.connection
        // after the kill.
        Connection killed = Data.connection;
        lessons.onRefresh();
        // The refresh loads off the main thread, so the test waits; the newer test is listed
        // first.
        waitFor(() -> shownIds().equals(List.of(second, first)));
        assertTrue(killed != Data.connection);
        assertEquals(40, ((AdapterLessons) lessons.listView.getAdapter()).images.get(0).getWidth());
    }

    @Test
    public void createTestWithMediaThenEditIt() throws Exception {
        openMyTests();
        // Granted up front so attaching media doesn't stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityLessonInfo info = newTestInfo();
        // Mode 1 is the create screen; the edit screen opened later reports mode 2.
        assertEquals(1, info.mode);

        info.findViewById(R.id.btSaveLesson).performClick();
        // Saving with an empty name only toasts and leaves the screen open.
        assertEquals(info.getString(R.string.toast_test_title_empty), toast());
        String name = "created" + System.nanoTime();
        type(info, R.id.etLessonName, name);
        type(info, R.id.etLessonInfo, "about it");
        type(info, R.id.etLessonTimer, "15");
        clickDescribed(info, "Add topic");
        type(dialog(), R.id.etTopicTitle, "topic" + name);
        // Confirming the new topic dialog makes the spinner select that topic, as the next
        // assertion checks.
        ok();
        Map<?, ?> topic = (Map<?, ?>) ((Spinner) info.findViewById(R.id.spinTopic)).getSelectedItem();
        assertEquals("topic" + name, topic.get("name"));

        ((android.widget.Switch) info.findViewById(R.id.swPaidTest)).setChecked(true);
        assertEquals(info.getString(R.string.toast_add_paypal), toast());
        info.findViewById(R.id.btSaveLesson).performClick();
        assertEquals(info.getString(R.string.paid_test_no_price), toast());
        assertFalse(info.isFinishing());
        type(info, R.id.etTestPrice, "3");

        // image: the cropper picks a picture and returns it cropped
        File png = new File(info.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image click starts the cropper; the test builds it from that intent, has it answered
        // with the picture's file URI, then passes its result code and intent back to info with
        // the original request.
        info.findViewById(R.id.ivImage).performClick();
        Intent toCropper = lastStarted();
        Activity cropper = Robolectric.buildActivity(com.canhub.cropper.CropImageActivity.class, toCropper).setup().get();
        answer(cropper, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(info).receiveResult(toCropper, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(View.VISIBLE, info.findViewById(R.id.ivDeleteImage).getVisibility());
        // audio from the device, an attachment, a YouTube video
        info.findViewById(R.id.llAddAudio).performClick();
        // The local audio item starts a picker, answered with a content URI to a file in the
        // cache.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popAudioLocal, 0);
        answer(info, Activity.RESULT_OK, new Intent().setData(shared("voice.mp3", "sound".getBytes())));
        info.findViewById(R.id.llAddAttachment).performClick();
        answer(info, Activity.RESULT_OK, new Intent().setData(shared("notes.txt", "attached notes".getBytes())));
        // The attachment's display name comes from the URI's file name.
        assertEquals("notes.txt", text(info, R.id.tvFileName));
        info.findViewById(R.id.llAddVideo).performClick();
        type(dialog(), R.id.etYouTubeLink, "https://www.youtube.com/watch?v=abcDEF12345");
        ok();

        // After saving, back hands the result to the cabinet, which then opens the new test's task
        // list.
        info.findViewById(R.id.btSaveLesson).performClick();
        back(info);
        // the new test is listed first and its task list opens
        waitFor(() -> shadowOf(cabinet).peekNextStartedActivity() != null);
        screen(ActivityLessonTasks.class);
        String testId = shownIds().get(0);
        assertEquals(name, Data.lessonName);

        // second run: the edit screen shows what the first saved
        popup(testId, R.id.popLessonInfo);
        ActivityLessonInfo edit = screen(ActivityLessonInfo.class);
        assertEquals(2, edit.mode);
        assertEquals(name, text(edit, R.id.etLessonName));
        assertEquals("about it", text(edit, R.id.etLessonInfo));
        assertEquals("15", text(edit, R.id.etLessonTimer));
        assertEquals("3", text(edit, R.id.etTestPrice));
        assertEquals(topic.get("id"), ((Map<?, ?>) ((Spinner) edit.findViewById(R.id.spinTopic)).getSelectedItem()).get("id"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ivDeleteImage).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.cvYoutube).getVisibility());
        // The video id is taken from the watch?v= parameter of the saved link.
        assertEquals("abcDEF12345", edit.youtubeId);
        edit.findViewById(R.id.ivPlayAudio).performClick();
        assertTrue(edit.isPlaying());
        // The attachment opens as an ACTION_VIEW intent whose URI still yields the bytes written
        // before saving.
        edit.findViewById(R.id.tvFileName).performClick();
        Intent view = lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = edit.getContentResolver().openInputStream(view.getData())) {
            assertEquals("attached notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // edit: a new name, no image, saved from the menu's Save item
        type(edit, R.id.etLessonName, name + "!");
        edit.findViewById(R.id.ivDeleteImage).performClick();
        shadowOf(edit).clickMenuItem(R.id.menu_save_task);
        back(edit);
        // back triggers a reload, so the renamed test shows at the top without another refresh.
        assertEquals(name + "!", shown(lessons.listView).get(0).get("name"));
        popup(testId, R.id.popLessonInfo);
        ActivityLessonInfo again = screen(ActivityLessonInfo.class);
        assertEquals(name + "!", text(again, R.id.etLessonName));
        // With the image deleted, its delete icon is INVISIBLE instead of VISIBLE.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ivDeleteImage).getVisibility());
        assertEquals("notes.txt", text(again, R.id.tvFileName));
    }

    @Test
    public void topicsAddRenameDeleteInTestInfo() throws Exception {
        openMyTests();
        ActivityLessonInfo info = newTestInfo();
        Spinner topics = info.findViewById(R.id.spinTopic);
        String name = "topic" + System.nanoTime();
        clickDescribed(info, "Add topic");
        type(dialog(), R.id.etTopicTitle, name);
        ok();
        clickDescribed(info, "Rename topic");
        assertEquals(name, ((EditText) dialog().findViewById(R.id.etTopicTitle)).getText().toString());
        type(dialog(), R.id.etTopicTitle, name + "2");
        ok();
        // Two entries: the topic with id "2" used by newTest elsewhere, and the one just added and
        // renamed.
        assertEquals(2, topics.getCount());
        assertEquals(name + "2", ((Map<?, ?>) topics.getSelectedItem()).get("name"));

        // A second info screen loads topics again and lists the renamed topic at position 1.
        ActivityLessonInfo next = newTestInfo();
        Spinner nextTopics = next.findViewById(R.id.spinTopic);
        assertEquals(name + "2", ((Map<?, ?>) nextTopics.getItemAtPosition(1)).get("name"));
        nextTopics.setSelection(1);
        clickDescribed(next, "Delete topic");
        ok();
        assertEquals(1, nextTopics.getCount());
        // After deleting the selected topic, the spinner falls back to the remaining topic, whose
        // id is "2".
        assertEquals("2", ((Map<?, ?>) nextTopics.getSelectedItem()).get("id"));
    }

    @Test
    public void topicListAddDescribeShareDelete() throws Exception {
        openMyTests();
        String friend = newFriend("topic-token");
        FragmentTopic fragment = new FragmentTopic();
        // commitNow adds the fragment synchronously, so its view exists for the next lines.
        cabinet.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_main, fragment).commitNow();
        String name = "topic" + System.nanoTime();

        fragment.getView().findViewById(R.id.fabTopic).performClick();
        ActivityTopicInfo add = screen(ActivityTopicInfo.class);
        type(add, R.id.etTopicName, name);
        type(add, R.id.etTopicInfo, "first");
        add.findViewById(R.id.btSaveTopicInfo).performClick();
        back(add);
        // A new topic is listed at position 0, and its id is read from that row for the tests
        // below.
        assertEquals(name, shown(fragment.listView).get(0).get("name"));
        String topicId = shown(fragment.listView).get(0).get("id").toString();

        // The row is rendered once and reused; its menu button is clicked again for each later
        // action.
        View row = fragment.listView.getAdapter().getView(0, null, fragment.listView);
        row.findViewById(R.id.textPop).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popTopicInfo, 0);
        ActivityTopicInfo describe = screen(ActivityTopicInfo.class);
        assertEquals("first", text(describe, R.id.etTopicInfo));
        type(describe, R.id.etTopicInfo, "second");
        describe.findViewById(R.id.btSaveTopicInfo).performClick();
        back(describe);
        row.findViewById(R.id.textPop).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popTopicInfo, 0);
        assertEquals("second", text(screen(ActivityTopicInfo.class), R.id.etTopicInfo));

        // sharing the topic gives the friend its tests
        newTest("in topic", topicId);
        newTest("in topic too", topicId);
        row.findViewById(R.id.textPop).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popTopicShare, 0);
        ActivityShareLesson share = screen(ActivityShareLesson.class);
        sendTo(share, friend);
        assertTrue(share.isFinishing());
        // Sending finishes the share screen and leaves one student_homework row per test in the
        // topic.
        assertEquals("2", given(friend));

        row.findViewById(R.id.textPop).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popTopicDelete, 0);
        ok();
        // Confirming the delete leaves the topic list empty, since this teacher had only the one
        // topic.
        assertTrue(shown(fragment.listView).isEmpty());
    }

    @Test
    public void deleteAsksThenRemovesTheTest() throws Exception {
        openMyTests();
        String id = newTest("doomed", "2");
        popup(id, R.id.popLessonDelete);
        // The negative button cancels, so the test stays listed.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shownIds().contains(id));
        popup(id, R.id.popLessonDelete);
        ok();
        assertFalse(shownIds().contains(id));
        // query returns null when no row matches, showing the row was removed from homework too.
        assertNull(query("SELECT id FROM homework WHERE id = ?", id));
    }

    @Test
    public void copyForMeByEmailAndForAFriend() throws Exception {
        // Started before login so fcm.url is already set when the app sends its pushes.
        startPushReceiver();
        openMyTests();
        String token = "copy-token" + System.nanoTime();
        String friend = newFriend(token);
        String name = "original" + System.nanoTime();
        // Each copy is named after its source plus the copy_suffix string, which the count below
        // relies on.
        String copy = name + cabinet.getString(R.string.copy_suffix);
        String id = newTest(name, "2");

        popup(id, R.id.popLessonCopy);
        // With no mode clicked, ok copies the test into the teacher's own list, where it shows
        // first.
        ok();
        assertEquals(cabinet.getString(R.string.toast_copy_created), toast());
        assertEquals(copy, shown(lessons.listView).get(0).get("name"));

        popup(id, R.id.popLessonCopy, R.id.rbCopyByEmail);
        type(dialog(), R.id.etFriendEmail, "nobody" + System.nanoTime() + "@test.example");
        ok();
        // An unknown e-mail only toasts that the user wasn't found; no push is expected.
        assertEquals(cabinet.getString(R.string.friends_user_not_found), toast());
        popup(id, R.id.popLessonCopy, R.id.rbCopyByEmail);
        type(dialog(), R.id.etFriendEmail, friend);
        ok();
        assertEquals(cabinet.getString(R.string.toast_completed), toast());
        // Copying by e-mail to the friend pushes to the friend's token with the copy notice and
        // the test's name.
        assertPush(token, cabinet.getString(R.string.notification_new_test_access), cabinet.getString(R.string.notification_test_copy), name);

        popup(id, R.id.popLessonCopy, R.id.rbCopyForFriend);
        ok();
        ActivityShareLesson share = screen(ActivityShareLesson.class);
        sendTo(share, friend);
        assertTrue(share.isFinishing());
        assertPush(token, cabinet.getString(R.string.notification_new_test_access), name);
        // Two copies now belong to the friend: one from the e-mail copy and one from the share
        // screen.
        assertEquals("2", query("SELECT COUNT(*) FROM homework WHERE name = ? AND user_id = (SELECT id FROM users WHERE email = ?)", copy, friend));
        Menu menu = new MenuBuilder(share);                            // the menu's friends item opens the friends tab
        share.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_go_friends, 0);
        // The cabinet is built from the intent the share screen started; the selected tab shows
        // that the intent asked for the friends tab.
        ActivityTeacherCabinet friends = Robolectric.buildActivity(ActivityTeacherCabinet.class, started(share)).setup().get();
        assertEquals(R.id.tab_friends, ((BottomNavigationView) friends.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void tryMyTestPlaysItInTraining() throws Exception {
        openMyTests();
        String name = "tried" + System.nanoTime();
        String id = newTest(name, "2");
        // Adds a task whose question "2+2?" is read back from Data.quizList once the test loads.
        sql("11", id, "1", "1", "2+2?", "4", "5", "6", "7", "1", "", "");

        popup(id, R.id.popLessonTest);
        // The test loads in the background before the player starts, hence the wait.
        waitFor(() -> shadowOf(cabinet).peekNextStartedActivity() != null);
        ActivityPlayLesson_v2 play = screen(ActivityPlayLesson_v2.class);
        assertEquals(id, started.getStringExtra("recordId"));
        // The player gets the test id and mode 2 as extras.
        assertEquals(2, started.getIntExtra("mode", 0));
        assertEquals(name, Data.lessonName);
        assertEquals("2+2?", Data.quizList.get(0).get("quiz_question"));
        assertFalse(play.isFinishing());
    }

    @Test
    public void shareByLinkEmailFriendAndToPublic() throws Exception {
        startPushReceiver();
        openMyTests();
        String token = "share-token" + System.nanoTime();
        String friend = newFriend(token);
        String name = "shared" + System.nanoTime();
        String id = newTest(name, "2");

        popup(id, R.id.popLessonShare, R.id.rbTraining);
        // With the training mode chosen, ok starts an ACTION_SEND intent carrying a link to the
        // test.
        ok();
        Intent send = lastStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The link text is URL-encoded, so it is decoded before searching it.
        String text = Uri.decode(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(text.contains(name));
        // The decoded link names the package, the test id, the teacher id and 2, the mode matching
        // the training choice.
        assertTrue(text.contains("apn=com.welneZo.android.playground/" + id + "/" + teacherId + "/2"));

        popup(id, R.id.popLessonShare, R.id.rbEmail);
        type(dialog(), R.id.etFriendEmail, "nobody" + System.nanoTime() + "@test.example");
        ok();
        assertEquals(cabinet.getString(R.string.friends_user_not_found), toast());
        popup(id, R.id.popLessonShare, R.id.rbEmail);
        type(dialog(), R.id.etFriendEmail, friend);
        ok();
        assertEquals(cabinet.getString(R.string.toast_completed), toast());
        assertPush(token, cabinet.getString(R.string.notification_new_test_access), cabinet.getString(R.string.notification_test_share), name);
        popup(id, R.id.popLessonShare, R.id.rbEmail);
        type(dialog(), R.id.etFriendEmail, friend);
        ok();
        // Sharing to the same friend a second time only toasts that the test is already shared.
        assertEquals(cabinet.getString(R.string.share_lesson_already_shared), toast());

        popup(id, R.id.popLessonShare, R.id.rbTraining, R.id.rbFriend);
        ok();
        ActivityShareLesson share = screen(ActivityShareLesson.class);
        sendTo(share, friend);
        assertTrue(share.isFinishing());
        assertPush(token, cabinet.getString(R.string.notification_new_test_access), name);
        // The friend share in training mode stores a single row with mode 2 for this test.
        assertEquals("1", query("SELECT COUNT(*) FROM student_homework WHERE homework_id = ? AND mode = 2", id));
        // Two in total for the friend: the e-mail share above and this one.
        assertEquals("2", given(friend));

        // The same public share runs twice; the first toasts the verify message and the second
        // says the test is already under validation.
        for (int message : new int[] {R.string.toast_public_verify_message, R.string.toast_public_on_validation}) {
            popup(id, R.id.popLessonShare, R.id.rbPublic);
            ((Spinner) dialog().findViewById(R.id.spinLanguage)).setSelection(1);
            ((Spinner) dialog().findViewById(R.id.spinPublicTopic)).setSelection(2);
            ok();
            assertEquals(cabinet.getString(message), toast());
        }
        // Language position 1 and topic position 2 are stored as language 1 and public_topic_id
        // "3".
        assertEquals("3", query("SELECT public_topic_id FROM public_tests WHERE homework_id = ? AND language = 1", id));
    }

    @Test
    public void testInfoTakesAShortVideoLinkAndKeepsOpenWithAudioItCannotPlay() throws Exception {
        openMyTests();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityLessonInfo info = newTestInfo();
        info.findViewById(R.id.llAddVideo).performClick();
        type(dialog(), R.id.etYouTubeLink, "https://youtu.be/abcDEF12345?si=Xy3");
        ok();
        assertEquals("abcDEF12345", info.youtubeId);

        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");    // the player can't prepare it
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("unreadable"));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->        // and, as on a device, won't start unprepared
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        info.findViewById(R.id.llAddAudio).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popAudioLocal, 0);
        answer(info, Activity.RESULT_OK, new Intent().setData(shared("voice.mp3", "sound".getBytes())));
        info.findViewById(R.id.ivPlayAudio).performClick();
        assertNull(info.player);
        assertFalse(info.isFinishing());
    }

    @Test
    public void shareByEmailOrToPublicWithTheServerDownSaysSo() throws Exception {
        openMyTests();
        String id = newTest("offline" + System.nanoTime(), "2");
        // The working URL is saved and the connection closed, so the next access must reconnect to
        // port 1 on loopback and fail.
        String url = Data.urlConnection;
        Data.connection.close();
        Data.urlConnection = "jdbc:mysql://127.0.0.1:1/mydb";
        try {
            popup(id, R.id.popLessonShare, R.id.rbEmail);
            type(dialog(), R.id.etFriendEmail, "someone@test.example");
            ok();
            // Both the e-mail share and the public share report the connection error instead of
            // failing silently.
            assertEquals(cabinet.getString(R.string.error_connection_to_server), toast());
            popup(id, R.id.popLessonShare, R.id.rbPublic);
            ok();
            assertEquals(cabinet.getString(R.string.error_connection_to_server), toast());
        } finally {
            // Restoring the URL in finally lets later tests reconnect even when an assertion above
            // fails.
            Data.urlConnection = url;
        }
    }
}

/*
 * Robolectric tests of the Friends tab against the local MariaDB. Each test creates users, logs in
 * through the launcher activity, builds the cabinet from the intent the login started, and reads
 * the tab's RecyclerView as "name: status" strings. Friends are invited by deep link or by e-mail.
 * The e-mail path is checked by a local HttpServer that records push requests, reached by pointing
 * the fcm.url property at it. Swipes, pull to refresh and a dropped database connection cover
 * confirmation, removal and reconnection. The cabinet field holds the latest cabinet, from which
 * expected toast texts are read.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends tab (jobs 49-53): two users made in the run, logged in from the launcher, against the local MariaDB. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends TestSupport {

    /**
     * Set by every call to cabinet(); the tests read the expected strings from it.
     */
    private ActivityTeacherCabinet cabinet;
    /**
     * Started only by the e-mail test; stopFcm stops it and clears fcm.url, so later tests do not
     * post to a closed port.
     */
    private HttpServer fcm;

    @After
    public void stopFcm() {
        if (fcm != null) fcm.stop(0);
        System.clearProperty("fcm.url");
    }

    @Test
    public void inviteLinkIsAcceptedOnceAndNotByItsOwner() throws Exception {
        String a = newUser("linkA", "secret1"), b = newUser("linkB", "secret1");
        FragmentFriends friendsA = login(a);
        dialogOk(friendsA, null);                                    // "link" is preselected
        // OK with the link option must send an ACTION_SEND intent. Its text has two lines: the
        // invitation message, and a URL whose "link" query parameter carries the deep link.
        Intent send = shadowOf(cabinet).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String[] text = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals(cabinet.getString(R.string.invite_friend_link), text[0]);
        Uri deepLink = Uri.parse(Uri.parse(text[1]).getQueryParameter("link")); // what the dynamic link opens

        login(b);
        // Opening the deep link as b is expected to make a and b friends at once, with a toast
        // naming a.
        FragmentFriends friendsB = open(new Intent(Intent.ACTION_VIEW, deepLink));
        assertEquals(name(a) + cabinet.getString(R.string.toast_friend_added), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(name(a) + ": Friend"), rows(friendsB));
        // Opening the same link again is reported as an existing friend.
        open(new Intent(Intent.ACTION_VIEW, deepLink));
        assertEquals(name(a) + cabinet.getString(R.string.toast_friend_exists), ShadowToast.getTextOfLatestToast());

        // Back as a, b is listed as a friend, and opening one's own link is refused.
        assertEquals(List.of(name(b) + ": Friend"), rows(login(a)));
        open(new Intent(Intent.ACTION_VIEW, deepLink));
        assertEquals(cabinet.getString(R.string.toast_friends_add_yourself), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(login(newUser("linkC", "secret1")))); // the used link adds no one at the next login
    }

    @Test
    public void addByEmailPushesTheRequestAndAnswersKnownAndUnknown() throws Exception {
        // Each request adds its Authorization header and UTF-8 body as one pair; poll below waits
        // up to ten seconds, so a push sent later still arrives.
        LinkedBlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        fcm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fcm.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                pushes.add(new String[]{exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)});
            }
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        fcm.start();
        System.setProperty("fcm.url", "http://127.0.0.1:" + fcm.getAddress().getPort() + "/fcm/send");
        String a = newUser("mailA", "secret1"), b = newUser("mailB", "secret1");
        // Gives b a device token, which the push's "to" field is expected to carry.
        try (PreparedStatement ps = Data.connection.prepareStatement("UPDATE users SET token = ? WHERE email = ?")) {
            ps.setString(1, "device-of-" + b);
            ps.setString(2, b);
            ps.executeUpdate();
        }

        FragmentFriends friendsA = login(a);
        dialogOk(friendsA, b);
        assertEquals(cabinet.getString(R.string.toast_invite_sended), ShadowToast.getTextOfLatestToast());
        String[] push = pushes.poll(10, TimeUnit.SECONDS);
        // The push must authenticate with "key=" followed by the app's server key.
        assertEquals("key=" + Data.fcmServerKey, push[0]);
        JSONObject message = new JSONObject(push[1]);
        assertEquals("device-of-" + b, message.getString("to"));
        assertEquals(name(a) + " wants to add you as a friend", message.getJSONObject("notification").getString("body"));
        // The inviter is expected to see b waiting for confirmation.
        assertEquals(List.of(name(b) + ": Waiting for confirmation"), rows(friendsA));

        // A repeated invite to the same address and an invite to an unknown address are both
        // refused, and the list stays at one row.
        dialogOk(friendsA, b);
        assertEquals(cabinet.getString(R.string.friend_already_exists), ShadowToast.getTextOfLatestToast());
        dialogOk(friendsA, "nobody" + b);
        assertEquals(cabinet.getString(R.string.friends_user_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(friendsA).size());
    }

    @Test
    public void invitedUserConfirmsBySwipeAndInviterRemoves() throws Exception {
        String a = newUser("swipeA", "secret1"), b = newUser("swipeB", "secret1");
        FragmentFriends friendsA = login(a);
        dialogOk(friendsA, b);
        swipe(friendsA, true);                                       // the inviter cannot confirm
        assertEquals(List.of(name(b) + ": Waiting for confirmation"), rows(friendsA));

        FragmentFriends friendsB = login(b);
        assertEquals(List.of(name(a) + ": Waiting for your confirmation"), rows(friendsB));
        // The invited user's swipe to the end confirms the friendship.
        swipe(friendsB, true);
        assertEquals(List.of(name(a) + ": Friend"), rows(friendsB));
        killConnection();                                            // pull to refresh reconnects
        refresh(friendsB);
        assertEquals(List.of(name(a) + ": Friend"), rows(friendsB));

        friendsA = login(a);
        assertEquals(List.of(name(b) + ": Friend"), rows(friendsA));
        // The friend's swipe to the start asks for deletion, and OK confirms it; the row must stay
        // gone after a refresh and also for b.
        swipe(friendsA, false);
        ok();
        assertEquals(List.of(), rows(friendsA));
        refresh(friendsA);
        assertEquals(List.of(), rows(friendsA));
        assertEquals(List.of(), rows(login(b)));
    }

    private static String name(String email) {
        return email.substring(0, email.indexOf('@'));
    }

    /** Starts the launcher, logs in and opens the Friends tab. */
    private FragmentFriends login(String email) throws Exception {
        // AppLauncher supplies the launcher activity and its intent, so login starts where the app
        // itself starts.
        Activity auth = Robolectric.buildActivity(AppLauncher.launcherActivity(), AppLauncher.launcherIntent()).setup().get();
        ((EditText) auth.findViewById(R.id.etLogin)).setText(email);
        ((EditText) auth.findViewById(R.id.etPassword)).setText("secret1");
        auth.findViewById(R.id.btLogin).performClick();
        // After a login the Friends tab is clicked; after a deep link it is expected to be shown
        // already, which the isVisible assertion checks.
        return cabinet(auth, true);
    }

    /** Opens a deep link while logged in: the login screen passes it straight to the cabinet. */
    private FragmentFriends open(Intent link) {
        return cabinet(Robolectric.buildActivity(ActivityAuthorization.class, link).setup().get(), false);
    }

    private FragmentFriends cabinet(Activity auth, boolean clickTab) {
        cabinet = Robolectric.buildActivity(ActivityTeacherCabinet.class, started(auth)).setup().get();
        if (clickTab) cabinet.findViewById(R.id.tab_friends).performClick();
        idle();
        // The Friends tab is the fragment tagged "4".
        FragmentFriends friends = (FragmentFriends) cabinet.getSupportFragmentManager().findFragmentByTag("4");
        assertTrue(friends.isVisible());
        return friends;
    }

    /** The fab dialog: OK with the link preselected (email null), or with "e-mail" checked and the address typed. */
    private void dialogOk(FragmentFriends friends, String email) {
        friends.fab.performClick();
        if (email != null) {
            // Switching to the e-mail option shows the address field that is filled next.
            dialog().findViewById(R.id.rbEmail).performClick();
            ((EditText) dialog().findViewById(R.id.etFriendEmail)).setText(email);
        }
        ok();
    }

    /** "name: status" of each row the list shows (rows on their way out excepted). */
    private static List<String> rows(FragmentFriends friends) {
        RecyclerView list = friends.recyclerView;
        // A measure and layout pass at 480 by 800 makes the list create its row views; without it
        // there would be no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getChildViewHolder(row).getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) continue; // removed
            rows.add(((TextView) row.findViewById(R.id.tvFriendName)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.tvFriendStatus)).getText());
        }
        return rows;
    }

    /** Drags the first row across the list, to the end (confirm) or to the start (delete). */
    private static void swipe(FragmentFriends friends, boolean toEnd) {
        RecyclerView list = friends.recyclerView;
        rows(friends);
        // Touches the middle of the first row, starting at x 40 for a swipe to the end or 440 for
        // one to the start. It then makes ten moves of 40 pixels each and lifts 400 pixels from
        // the start, so a swipe to the end runs from 40 to 440 within the 480 width.
        float y = list.getChildAt(0).getHeight() / 2f, from = toEnd ? 40 : 440;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    from + (toEnd ? 40 : -40) * step, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, from + (toEnd ? 400 : -400), y, 0));
        // Ten 100 ms looper steps let the swipe animation and any row removal finish, with a
        // layout after each so the children follow.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            rows(friends);
        }
    }

    /**
     * Waits until Data.friendsList is replaced by a different object, compared by identity; a
     * reload that kept the same object would keep waitFor polling. idle then lets the list show
     * the new data.
     */
    private static void refresh(FragmentFriends friends) {
        Object before = Data.friendsList;
        friends.onRefresh();
        waitFor(() -> Data.friendsList != before);
        idle();
    }

    /** The server drops the app's shared connection, as after a long idle. */
    private static void killConnection() throws Exception {
        long id;
        // Reads the server's id for the connection behind Data.statement; the kill is then issued
        // over a second connection opened with the same URL.
        try (java.sql.ResultSet rs = Data.statement.executeQuery("SELECT CONNECTION_ID()")) {
            rs.next();
            id = rs.getLong(1);
        }
        try (java.sql.Connection other = java.sql.DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD")) {
            other.createStatement().execute("KILL CONNECTION " + id);
        }
    }
}

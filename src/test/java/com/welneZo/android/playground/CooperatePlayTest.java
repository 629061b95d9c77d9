/*
 * Robolectric tests of cooperative play through FirebaseDatabase. A host opens a session from a
 * test's intro screen, a second player joins by code, and both ActivityPlayLesson_v2 screens move
 * through the session together. Both players share the static Data in one process, so device swaps
 * the per-player name and results before each of them acts, and players reads the session's list
 * from Data.cooperateUserList. Other tests cover the debug lobby opened from the login screen, and
 * a guest who joins through a link. Setup clears pending links and the player list; teardown wipes
 * the sessions and the guest flags.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.welneZo.android.playground.PlayLessonTest.answer;
import static com.welneZo.android.playground.StudentTestsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cooperative play through the firebase-database stand-in: two players of one process, each with its own device state. */
@RunWith(RobolectricTestRunner.class)
public class CooperatePlayTest extends TestSupport {

    /**
     * Reuses StudentTestsTest's setup to clear any pending link, and starts an empty player list
     * so players from an earlier test cannot show.
     */
    @Before
    public void noLinkPending() {
        new StudentTestsTest().noLinkPending();
        Data.cooperateUserList = new LinkedList<>();
    }

    /**
     * clearAll drops every stored session, so no later test can join one left over from this test.
     */
    @After
    public void clearSessions() {
        Data.cooperatePlayTestLink = null;
        Data.isUserGuest = false;
        FirebaseDatabase.clearAll();
    }

    @Test
    public void hostAndJoinedPlayerSeeEachOtherAndTheirScores() throws Exception {
        Fixture test = new Fixture(null);
        String host = newUser("host", "secret1"), mate = newUser("mate", "secret1");
        FragmentStudentTests tests = login(host);
        String hostName = Data.userName;
        addByCode(tests, test.testId + "/" + test.teacherId + "/2");
        ActivityPlayLesson_v2 hostPlay = open(tests, 0);
        View intro = hostPlay.fragmentLessonInfoPlay.getView();
        intro.findViewById(R.id.startPlayTestCooperate).performClick();
        idle();
        // The code is expected to be four digits followed by the test id; for example, digits 1234
        // and test id 57 give "123457".
        String code = text(intro, R.id.tvTestCode);
        assertTrue(code.matches("\\d{4}" + test.testId));
        // The copy button must put exactly that code on the clipboard.
        intro.findViewById(R.id.btCopyTestCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) hostPlay.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Starting while the host is alone is refused with a toast.
        intro.findViewById(R.id.startPlayCooperate).performClick();
        assertEquals(hostPlay.getString(R.string.toast_cooperate_no_players), ShadowToast.getTextOfLatestToast());

        login(mate);                                                   // the code typed on the public tab
        String guestName = Data.userName;
        // The public tab, which holds the join field, is the fragment tagged "5".
        FragmentPublicTopics topics = (FragmentPublicTopics) cabinet.getSupportFragmentManager().findFragmentByTag("5");
        ((EditText) topics.getView().findViewById(R.id.etCooperateTestCode)).setText(code.substring(0, 4));
        topics.getView().findViewById(R.id.byJoinCooperateGame).performClick();   // the session digits alone: too short
        assertEquals(cabinet.getString(R.string.toast_cooperate_game_not_found), ShadowToast.getTextOfLatestToast());
        ((EditText) topics.getView().findViewById(R.id.etCooperateTestCode)).setText(code);   // any test id joins, one digit too
        topics.getView().findViewById(R.id.byJoinCooperateGame).performClick();
        idle();
        // Joining is expected to start the play screen; playIntent takes the intent the cabinet
        // started, and it is built into a second ActivityPlayLesson_v2 for the guest.
        ActivityController<ActivityPlayLesson_v2> guest = Robolectric.buildActivity(ActivityPlayLesson_v2.class, playIntent(cabinet)).setup();
        ActivityPlayLesson_v2 guestPlay = guest.get();
        idle();
        // Both players are listed with score 0, host first.
        assertEquals(List.of(hostName + " 0", guestName + " 0"), players());

        // Each player keeps separate result lists; because both screens read the same static Data,
        // device is called before each player answers.
        LinkedList<TreeMap<String, String>> hostResults = new LinkedList<>(), guestResults = new LinkedList<>();
        device(hostName, hostResults);
        intro.findViewById(R.id.startPlayCooperate).performClick();
        idle();
        // The host's start must move both screens to the first quiz.
        assertTrue(hostPlay.activeFragment instanceof FragmentPlayQuiz);
        assertTrue(guestPlay.activeFragment instanceof FragmentPlayQuiz);

        // The host answers right and moves to the cooperative score screen; the guest then answers
        // wrong.
        answer(hostPlay, true);
        ((FragmentBaseResult) hostPlay.activeFragment).fab.performClick();
        assertTrue(hostPlay.activeFragment instanceof FragmentShowCooperateScore);
        device(guestName, guestResults);
        answer(guestPlay, false);
        ((FragmentBaseResult) guestPlay.activeFragment).fab.performClick();
        idle();
        // After the first task the right answer counts 100 and the wrong one 0, best first, and
        // the guest's score list has two rows.
        assertEquals(List.of(hostName + " 100", guestName + " 0"), players());
        assertEquals(2, layout(guestPlay.fragmentShowCooperateScore.recyclerView).getChildCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));    // the host moves both on
        assertTrue(hostPlay.activeFragment instanceof FragmentPlaySorting);
        assertTrue(guestPlay.activeFragment instanceof FragmentPlaySorting);

        // The guest leaves with back and its activity is destroyed, which must take the guest off
        // the host's list.
        guestPlay.onBackPressed();                                     // the guest leaves
        guest.pause().stop().destroy();
        idle();
        assertEquals(List.of(hostName + " 100"), players());
    }

    @Test
    public void debugLobbyMarksItsPlayerReadyOnceTheTestIsLoaded() {
        // The debug lobby holds one player named "Player", whose status is expected to become "1"
        // once the test has loaded; waitFor polls for that change.
        ActivityCooperatePlay lobby = debugLobby();
        assertEquals("Player", Data.cooperateUserList.get(0).get("name"));
        waitFor(() -> "1".equals(Data.cooperateUserList.get(0).get("status")));
    }

    @Test
    public void debugLobbyKeepsItsSessionAndMovesToANewOne() {
        ActivityCooperatePlay lobby = debugLobby();
        waitFor(() -> "1".equals(Data.cooperateUserList.get(0).get("status")));

        button(lobby, "New session").performClick();                   // the player and the list follow
        button(lobby, "Add score").performClick();
        idle();
        // One "Add score" click is expected to raise the player to 300 in the new session.
        assertEquals(List.of("Player 300"), players());
        waitFor(() -> "1".equals(Data.cooperateUserList.get(0).get("status")));

        button(lobby, "Start game").performClick();                    // the session keeps its test
        // Starting is expected to pass the session's test id as recordId, the same value the
        // session node must hold below.
        assertEquals("4166", shadowOf(lobby).getNextStartedActivity().getStringExtra("recordId"));
        // A one-element array lets the anonymous listener hand the snapshot's value back to the
        // test; idle delivers the callback before the assertion.
        Object[] session = new Object[1];
        FirebaseDatabase.getInstance().getReference().child("sessions").child(lobby.sessionId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        session[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        // The session node must hold exactly a status of "1" and the test id, with no other keys.
        assertEquals(Map.of("status", "1", "testId", "4166"), session[0]);
    }

    @Test
    public void guestJoinsUnderAFreeNameOfAnyCharacters() throws Exception {
        Fixture test = new Fixture(null);
        FragmentStudentTests tests = login(newUser("host", "secret1"));
        String hostName = Data.userName;
        addByCode(tests, test.testId + "/" + test.teacherId + "/2");
        View intro = open(tests, 0).fragmentLessonInfoPlay.getView();
        intro.findViewById(R.id.startPlayTestCooperate).performClick();
        idle();

        Data.userId = null;                                            // a guest from the game's link
        Data.publicTestInfo = null;
        // The last path segment of the link is the host's session code; the login screen is
        // expected to offer a guest button in a dialog.
        Activity auth = Robolectric.buildActivity(ActivityAuthorization.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://cooperate.example/" + text(intro, R.id.tvTestCode)))).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btGuest).performClick();
        Robolectric.buildActivity(ActivityPlayLesson_v2.class, playIntent(auth)).setup();
        ((EditText) dialog().findViewById(R.id.etPlayerName)).setText(hostName);
        ok();
        idle();
        assertEquals(auth.getString(R.string.toast_regist_name_exist), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.etPlayerName)).setText("Dr. Who");
        ok();
        idle();
        // "Dr. Who" is expected to be listed as "Dr_ Who", so the name is stored with the dot
        // changed; the guest appears before the host here.
        assertEquals(List.of("Dr_ Who 0", hostName + " 0"), players());
    }

    /** The lobby's button with this text. */
    /** The login screen's debug button opens a lobby with one player. */
    private static ActivityCooperatePlay debugLobby() {
        // The intent that the debug button started is built into ActivityCooperatePlay, so the
        // lobby runs with what the login screen passed it.
        Activity auth = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        auth.findViewById(R.id.btTestFirebase).performClick();
        return Robolectric.buildActivity(ActivityCooperatePlay.class, shadowOf(auth).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the first view in the window whose text contains label, ignoring case; with no
     * match, found.get(0) throws IndexOutOfBoundsException.
     */
    private static View button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** What each device keeps for itself: the player's name and answers. */
    private static void device(String name, LinkedList<TreeMap<String, String>> results) {
        Data.userName = name;
        Data.lessonResults = results;
    }

    /** "name score" of the players the session lists, best first. */
    private static List<String> players() {
        List<String> players = new ArrayList<>();
        // Each entry is a map with "name" and "score" keys; a missing score prints as "null".
        for (HashMap<String, String> player : Data.cooperateUserList) players.add(player.get("name") + " " + player.get("score"));
        return players;
    }
}

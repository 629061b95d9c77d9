/*
 * Robolectric tests that drive the public-tests screens from the login screen onward, with users,
 * tests and submissions created through the app's own sql helper. Most tests log in with login,
 * which grants storage access before building the cabinet, then find the public tab by its
 * fragment tag. They locate a test's card with card, which works out the card's position from the
 * static Data lists and forces a layout, and then check dialogs, toasts, started intents and
 * database rows. Static state in Data and PlayBilling is shared across screens and is cleared
 * after each test. Much of the loading is asynchronous, so steps wait with idle, loaded or waitFor
 * before asserting.
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PlayBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import androidx.fragment.app.Fragment;

/** Public tests, jobs 54-60 (jobs.md), from the login screen against the local MariaDB. */
@RunWith(RobolectricTestRunner.class)
public class PublicTestsTest extends TestSupport {

    /**
     * Every user made here gets this password, so login can pass it on to openCabinet without
     * being told it.
     */
    static final String PW = "secret1";

    /**
     * Data's static fields and PlayBilling's state outlive a single test in the same JVM. Clearing
     * them after each test, even one that failed, keeps administrator mode, guest mode, a pending
     * shared test or a set price from leaking into the next test.
     */
    @After
    public void reset() {
        PlayBilling.reset();
        Data.isAdministratorMode = false;
        Data.sharePublicTest = null;
        Data.isNeedLoadAllTests = false;
        Data.publicTestInfo = null;
        Data.isUserGuest = false;
    }

    /** Logs in through the login screen with storage access granted (no permission asked); it opens on the public tab. */
    static ActivityTeacherCabinet login(String email) {
        // The permission is granted before the activity is built, so setup already finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return openCabinet(email, PW);
    }

    /** The main screen; storage access is granted, so it asks for no permission. */
    static ActivityTeacherCabinet cabinet(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ActivityTeacherCabinet.class, intent).setup().get();
    }

    /** A new user's test with one quiz task (4 + 11, as the editors save them); returns its id. */
    static String newTest(String email) throws Exception {
        // This call comes first so that Data.userId, which the next call reads, belongs to this
        // user.
        sql("1", email, PW);
        // System.nanoTime() gives each created test a distinct name in the shared database. The id
        // this call returns is passed to the task insert and is returned by the method.
        String id = sql("4", "t" + System.nanoTime(), Data.userId, "2", "", "", "", "");
        sql("11", id, "1", "1", "2+2?", "4", "5", "6", "7", "1", "", "");
        return id;
    }

    /** A test submitted (125) and confirmed (141) in English, public topic 3 (Geography). */
    static String newPublicTest() throws Exception {
        String author = newUser("author", PW);
        String id = newTest(author);
        // Data.userId still holds the author set by newTest's first call, so the submission is
        // recorded under the author.
        sql("125", id, Data.userId, "3", "0");
        sql("141", id, "0", "0", "3", author);
        return id;
    }

    static View publicTab(ActivityTeacherCabinet cabinet) {
        // getView is null until the fragment has built its view, so this is only usable on a
        // cabinet that has finished setup.
        return cabinet.getSupportFragmentManager().findFragmentByTag("5").getView();
    }

    /**
     * The card of the test in a topic row (scrolled to and laid out), null when the row does not list it. The row must
     * hold exactly the rows of the loaded list with its adapter's topic id.
     */
    static View card(View root, int row, String testId) {
        // A topic row is either the moderation adapter or the public adapter, and each keeps its
        // own topicPosition and its own backing list in Data.
        RecyclerView rv = root.findViewById(row);
        boolean moderation = rv.getAdapter() instanceof AdapterPublicTestsConfirmation;
        int topic = moderation ? ((AdapterPublicTestsConfirmation) rv.getAdapter()).topicPosition : ((AdapterPublicTests) rv.getAdapter()).topicPosition;
        int position = -1, count = 0;
        // Walks the loaded list in order, counting the rows of this topic and noting where the
        // test falls among them. For example, if the topic holds tests 7, 9 and 12 and testId is
        // "12", count ends at 3 and position at 2.
        for (TreeMap<String, String> m : moderation ? Data.publicTopicTestsConfirmationList : Data.publicTopicTestsList)
            if (m.get("public_topic_id").equals(topic + "")) {
                if (m.get("id").equals(testId)) position = count;
                count++;
            }
        // The adapter must show exactly the filtered rows; only then is position also the adapter
        // position.
        assertEquals(count, rv.getAdapter().getItemCount());
        // The method returns null before any layout when the row does not list the test, which is
        // what the assertNull checks on removed cards rely on.
        if (position < 0) return null;
        ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // The explicit measure and layout make the layout manager create child views, because
        // findViewByPosition only returns views that have been laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 800);
        View card = rv.getLayoutManager().findViewByPosition(position);
        // Confirms that the view at that position really is this test's card, and not a stale one.
        assertEquals(testId, text(card, R.id.tvTestId));
        return card;
    }

    /** Waits for the loader's progress dialog to close. */
    static void loaded() {
        // Checks the latest dialog, so it must be called after the loader has shown its progress
        // dialog; otherwise it may wait on an older one.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // Jobs 59, 60, 54: published through the fab dialog, confirmed on the moderation screen, then browsed by another user.
    @Test
    public void publishedTestIsModeratedAndShownInItsTopic() throws Exception {
        String author = newUser("author", PW);
        String testId = newTest(author);
        View tab = publicTab(login(author));
        // The fab opens the publish dialog with spinners for the user's tests and for the public
        // topics.
        tab.findViewById(R.id.fabAddTest).performClick();
        Spinner tests = dialog().findViewById(R.id.spinTest);
        // The loop uses each index in Data.lessonsList as the spinner position, so the spinner
        // must list the tests in that list's order.
        for (int i = 0; i < Data.lessonsList.size(); i++)
            if (Data.lessonsList.get(i).get("id").equals(testId)) tests.setSelection(i);
        Spinner topics = dialog().findViewById(R.id.spinPublicTopic);
        // There are ten topics. Position 2 is the one the moderation dialog later shows as
        // geography, and its tests appear in the rvTopic6 row.
        assertEquals(10, topics.getCount());
        topics.setSelection(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(tab.getContext().getString(R.string.toast_public_verify_message), ShadowToast.getTextOfLatestToast());
        // Submitting the same selection a second time gets the on-validation toast, because the
        // test is now waiting for moderation.
        tab.findViewById(R.id.fabAddTest).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(tab.getContext().getString(R.string.toast_public_on_validation), ShadowToast.getTextOfLatestToast());

        // Administrator mode has to be set before login so that the cabinet shows the validate
        // icon.
        Data.isAdministratorMode = true;
        ActivityTeacherCabinet admin = login(newUser("admin", PW));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.ivPublicValidate).getVisibility());
        admin.findViewById(R.id.ivPublicValidate).performClick();
        // Robolectric does not start activities on its own, so the intent the icon fired is taken
        // with started and built here by hand.
        ActivityPublicConfirmation moderation = Robolectric.buildActivity(ActivityPublicConfirmation.class, started(admin)).setup().get();
        View pending = card(moderation.findViewById(android.R.id.content), R.id.rvTopic6, testId);
        // Each pending row carries the submitter's email.
        assertEquals(author, Data.publicTopicTestsConfirmationList.stream().filter(m -> m.get("id").equals(testId)).findFirst().get().get("email"));
        pending.findViewById(R.id.btRateTest).performClick();
        // The moderation dialog opens with the topic and language that were submitted already
        // selected.
        assertEquals(tab.getContext().getString(R.string.public_topic_geography), ((Spinner) dialog().findViewById(R.id.spinPublicTopicConfirm)).getSelectedItem());
        assertEquals("English", ((Spinner) dialog().findViewById(R.id.spinLanguageConfirm)).getSelectedItem());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(card(moderation.findViewById(android.R.id.content), R.id.rvTopic6, testId));
        // Cleared here so that the player's cabinet is an ordinary one without the validate icon.
        Data.isAdministratorMode = false;

        ActivityTeacherCabinet player = login(newUser("player", PW));
        View shown = card(publicTab(player), R.id.rvTopic6, testId);
        assertEquals(player.getString(R.string.public_topic_geography), text(publicTab(player), R.id.tvTopic6));
        assertEquals("1 Qs", text(shown, R.id.tvTaskCount));
        // A new public test shows "(0)" ratings, and the done mark stays hidden until this user
        // has played it.
        assertEquals("(0)", text(shown, R.id.tvPublicRatingCount));
        assertEquals(View.GONE, shown.findViewById(R.id.ivIsDone).getVisibility());

        // The first click changes the stored "language" preference to 1 and reloads the list
        // without this English test. The second click switches back and the card returns.
        player.findViewById(R.id.ivLanguage).performClick();
        loaded();
        assertEquals(1, Data.sPref.getInt("language", 5));
        assertNull(card(publicTab(player), R.id.rvTopic6, testId));
        player.findViewById(R.id.ivLanguage).performClick();
        loaded();
        assertNotNull(card(publicTab(player), R.id.rvTopic6, testId));
    }

    /**
     * Starts the play screen from the intent, answers with the first button and moves to the next
     * task, running idle after each click so posted work completes. For the single-task tests made
     * by newTest this reaches the end, where the activity sets its result.
     */
    static ActivityPlayLesson_v2 playToTheEnd(Intent play) {
        ActivityPlayLesson_v2 lesson = Robolectric.buildActivity(ActivityPlayLesson_v2.class, play).setup().get();
        lesson.findViewById(R.id.startPlayTest).performClick();
        idle();
        lesson.findViewById(R.id.btAnsw1).performClick();
        idle();
        lesson.findViewById(R.id.fabNextTask).performClick();
        idle();
        return lesson;
    }

    /**
     * The rating dialog must already be showing; the stars go into its bar before the positive
     * button confirms them.
     */
    static void rate(float stars) {
        ((RatingBar) dialog().findViewById(R.id.ratingTest)).setRating(stars);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    // Job 55 and the rating after a first play (57): no points, no play; the ad's points open it; the score follows.
    @Test
    public void playNeedsPointsAndAFirstPlayIsRated() throws Exception {
        String testId = newPublicTest();
        ActivityTeacherCabinet player = login(newUser("player", PW));
        View c = card(publicTab(player), R.id.rvTopic6, testId);
        // With no points the click starts no activity and shows a dialog instead. Pressing its
        // negative button is what grants points here, and the test waits until Data.userScore
        // reaches 1000.
        c.performClick();
        assertNull(shadowOf(player).peekNextStartedActivity());
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> Data.userScore == 1000);

        // Now that the user has points, the same click starts the play screen with isPublic set.
        c.performClick();
        Intent play = started(player);
        assertTrue(play.getBooleanExtra("isPublic", false));
        ActivityPlayLesson_v2 lesson = playToTheEnd(play);
        assertEquals(FragmentPublicTopics.PLAY_FINISHED_NEED_RATE, shadowOf(lesson).getResultCode());
        // Robolectric does not deliver activity results, so the play screen's result code is
        // handed back to the cabinet by hand. The cabinet then shows the rating dialog.
        shadowOf(player).receiveResult(play, FragmentPublicTopics.PLAY_FINISHED_NEED_RATE, null);
        idle();
        rate(4);
        // Rating after a first play raises the score from 1000 to 1100. The card is updated in
        // place, showing a count of 1, four stars and the done mark.
        assertEquals("1100", ((TextView) player.findViewById(R.id.tvScore)).getText().toString());
        assertEquals("(1)", text(c, R.id.tvPublicRatingCount));
        assertEquals(4f, ((RatingBar) c.findViewById(R.id.rbRating)).getRating(), 0.01);
        assertEquals(View.VISIBLE, c.findViewById(R.id.ivIsDone).getVisibility());
        c.findViewById(R.id.btRateTest).performClick();               // a rating from the card's icon adds no points
        rate(2);
        // The score stays at 1100, so only the rating after play awards points.
        assertEquals("1100", ((TextView) player.findViewById(R.id.tvScore)).getText().toString());
    }

    // Job 56: Play's stand-in answers unpaid, so a priced test stays locked (from its card and its link);
    // paid (set by the test) it is bought.
    @Test
    public void pricedTestOpensOnlyWhenPaid() throws Exception {
        String testId = newPublicTest();
        String buyer = newUser("buyer", PW);
        // Logging the buyer in through sql sets Data.userId for the next call.
        sql("1", buyer, PW);
        sql("148", Data.userId, "1000");
        // The price is set before login so that the card is bound with it.
        PlayBilling.setPrice(testId, "$1.99");
        ActivityTeacherCabinet cabinet = login(buyer);
        View c = card(publicTab(cabinet), R.id.rvTopic6, testId);
        assertEquals("$1.99", text(c, R.id.tvTestPrice));

        Uri link = shareLink(cabinet, testId);
        // Opening the share link for a priced test the user has not bought gives a play screen
        // with no start button.
        ActivityPlayLesson_v2 intro = Robolectric.buildActivity(ActivityPlayLesson_v2.class, started(openLink(link))).setup().get();
        assertEquals(View.GONE, intro.findViewById(R.id.startPlayTest).getVisibility());
        c.performClick();
        intro = Robolectric.buildActivity(ActivityPlayLesson_v2.class, started(cabinet)).setup().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.llBuyTest).getVisibility());
        // While purchases come back unpaid, tapping the buy row leaves the test locked, and
        // tapping the card's buy icon shows no bought mark.
        intro.findViewById(R.id.llBuyTest).performClick();
        idle();
        assertEquals(View.GONE, intro.findViewById(R.id.startPlayTest).getVisibility());
        c.findViewById(R.id.ivBuyTest).performClick();
        idle();
        assertEquals(View.GONE, card(publicTab(cabinet), R.id.rvTopic6, testId).findViewById(R.id.tvBought).getVisibility());

        // Once purchases are paid, the buy is recorded asynchronously, so the test polls the
        // purchases table until exactly one row exists for this test.
        PlayBilling.setPaid(true);
        c.findViewById(R.id.ivBuyTest).performClick();
        idle();
        waitFor(() -> {
            try {
                return "1".equals(query("SELECT COUNT(*) FROM purchases WHERE homework_id = " + testId));
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed query is turned into an
                // assertion failure.
                throw new AssertionError(e);
            }
        });
        assertEquals(View.VISIBLE, card(publicTab(cabinet), R.id.rvTopic6, testId).findViewById(R.id.tvBought).getVisibility());

        Data.userId = null;                                            // a guest from the same link is asked to buy
        // Cleared together with the user id so that the guest run starts without the test info
        // from the earlier opening.
        Data.publicTestInfo = null;
        ActivityAuthorization guest = Robolectric.buildActivity(ActivityAuthorization.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The authorization screen, opened by the link, offers a guest entry in its dialog; the
        // guest's play screen must offer buying instead of starting.
        ShadowDialog.getLatestDialog().findViewById(R.id.btGuest).performClick();
        intro = Robolectric.buildActivity(ActivityPlayLesson_v2.class, started(guest)).setup().get();
        assertEquals(View.GONE, intro.findViewById(R.id.startPlayTest).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.llBuyTest).getVisibility());
    }

    /** Shares the test from its card; returns the deep link Dynamic Links opens the app with. */
    static Uri shareLink(ActivityTeacherCabinet cabinet, String testId) {
        // Sharing starts an intent whose text holds a URL beginning at "https". The deep link is
        // that URL's "link" query parameter, which is parsed out and returned.
        card(publicTab(cabinet), R.id.rvTopic6, testId).findViewById(R.id.ivShareTest).performClick();
        String text = started(cabinet).getStringExtra(Intent.EXTRA_TEXT);
        return Uri.parse(Uri.parse(text.substring(text.indexOf("https"))).getQueryParameter("link"));
    }

    /** Opens the link as the system does (the manifest's filter) for the logged-in user; returns the main screen. */
    static ActivityTeacherCabinet openLink(Uri link) {
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // Resolving the intent through the package manager checks that the manifest routes this
        // ACTION_VIEW URI to the authorization screen, as the system would.
        assertEquals(ActivityAuthorization.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The authorization screen is built with the link, and the cabinet is built from the
        // intent that screen starts.
        return cabinet(started(Robolectric.buildActivity(ActivityAuthorization.class, view).setup().get()));
    }

    // Jobs 58 and 57: rated from the card's icon; the shared link starts the test once, asks for a rating and reloads.
    @Test
    public void sharedLinkStartsTheTest() throws Exception {
        String testId = newPublicTest();
        ActivityTeacherCabinet sharer = login(newUser("sharer", PW));
        View c = card(publicTab(sharer), R.id.rvTopic6, testId);
        c.findViewById(R.id.btRateTest).performClick();
        // The sharer's rating of 3 from the card's icon makes the count "(1)" before the link is
        // shared.
        rate(3);
        assertEquals("(1)", text(c, R.id.tvPublicRatingCount));
        Uri link = shareLink(sharer, testId);

        String receiver = newUser("receiver", PW);
        login(receiver);
        // Opening the link as the logged-in receiver produces a cabinet that starts the play
        // screen for this test, identified by recordId.
        ActivityTeacherCabinet cabinet = openLink(link);
        Intent play = started(cabinet);
        assertEquals(testId, play.getStringExtra("recordId"));
        playToTheEnd(play);
        shadowOf(cabinet).receiveResult(play, FragmentPublicTopics.PLAY_FINISHED_NEED_RATE, null);
        idle();
        rate(5);
        loaded();
        // After the receiver rates 5 and the list reloads, there are two ratings averaging (3 + 5)
        // / 2 = 4 stars.
        assertEquals("(2)", text(card(publicTab(cabinet), R.id.rvTopic6, testId), R.id.tvPublicRatingCount));
        assertEquals(4f, ((RatingBar) card(publicTab(cabinet), R.id.rvTopic6, testId).findViewById(R.id.rbRating)).getRating(), 0.01);
        ActivityTeacherCabinet again = login(receiver);                 // the used link does not start the test again
        loaded();
        // Drains every intent the new cabinet started, and fails if any of them is the play
        // screen.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; )
            assertNotEquals(ActivityPlayLesson_v2.class.getName(), next.getComponent().getClassName());
    }

    // Job 60: reject with a reason, the moderation language switch, the admin's delete of a public test,
    // and job 59's answer for a test already public.
    @Test
    public void moderatorRejectsAndDeletes() throws Exception {
        String author = newUser("author", PW);
        String rejected = newTest(author);
        // This test is only submitted, under topic "1", so it waits for moderation in the rvTopic1
        // row.
        sql("125", rejected, Data.userId, "1", "0");
        String published = newPublicTest();
        String adminEmail = newUser("admin", PW);
        String mine = newTest(adminEmail);
        // The admin's own test is both submitted and confirmed, so publishing it again from the
        // fab is refused with the already-shared toast.
        sql("125", mine, Data.userId, "2", "0");
        sql("141", mine, "0", "0", "2", adminEmail);

        Data.isAdministratorMode = true;
        ActivityTeacherCabinet admin = login(adminEmail);
        publicTab(admin).findViewById(R.id.fabAddTest).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(admin.getString(R.string.toast_public_already_shared), ShadowToast.getTextOfLatestToast());

        admin.findViewById(R.id.ivPublicValidate).performClick();
        ActivityPublicConfirmation moderation = Robolectric.buildActivity(ActivityPublicConfirmation.class, started(admin)).setup().get();
        View screen = moderation.findViewById(android.R.id.content);
        // Switching the moderation language hides the English submission from rvTopic1, and
        // switching it back shows it again.
        shadowOf(moderation).clickMenuItem(R.id.menu_change_language);
        assertNull(card(screen, R.id.rvTopic1, rejected));
        shadowOf(moderation).clickMenuItem(R.id.menu_change_language);
        card(screen, R.id.rvTopic1, rejected).findViewById(R.id.btRateTest).performClick();
        ((EditText) dialog().findViewById(R.id.etRejectReason)).setText("too short");
        // With a reason typed in, the neutral button rejects the submission, and it drops out of
        // the pending row.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(card(screen, R.id.rvTopic1, rejected));
        // The same helper query returns "2" both for this rejected test and for the public test
        // the admin deletes below.
        assertEquals("2", sql("138", rejected, "0"));

        View c = card(publicTab(admin), R.id.rvTopic6, published);
        // In administrator mode public cards show a delete icon; confirming the delete removes the
        // card from the topic row.
        assertEquals(View.VISIBLE, c.findViewById(R.id.ivDeleteTest).getVisibility());
        c.findViewById(R.id.ivDeleteTest).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(card(publicTab(admin), R.id.rvTopic6, published));
        assertEquals("2", sql("138", published, "0"));
    }

    // A priced, unbought test bound into a holder that showed a bought test shows its buy row.
    @Test
    public void recycledCardShowsBuyRowOfPricedTest() throws Exception {
        String bought = newPublicTest(), priced = newPublicTest();
        String buyer = newUser("buyer", PW);
        sql("1", buyer, PW);
        // The buyer's id and the bought test's id; the test comment calls the first test bought.
        sql("149", Data.userId, bought);
        PlayBilling.setPrice(priced, "$1.99");
        View tab = publicTab(login(buyer));
        RecyclerView rv = tab.findViewById(R.id.rvTopic6);
        // The priced card's adapter position is read first, and the bought card is fetched only
        // after it, so c holds the bought test's holder.
        int position = rv.getChildAdapterPosition(card(tab, R.id.rvTopic6, priced));
        View c = card(tab, R.id.rvTopic6, bought);
        assertEquals(View.GONE, c.findViewById(R.id.llBuyTest).getVisibility());
        // Rebinding the bought card's holder at the priced test's position mimics a recycled
        // holder. The buy row must then turn visible and show the price, not keep the state left
        // by the bought test.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(c), position);
        assertEquals(View.VISIBLE, c.findViewById(R.id.llBuyTest).getVisibility());
        assertEquals("$1.99", text(c, R.id.tvTestPrice));
    }

    // The public tab and the moderation screen made again (detached and attached) keep one title per topic row.
    @Test
    public void topicScreensMadeAgainKeepTheirRows() throws Exception {
        String testId = newPublicTest();
        ActivityTeacherCabinet cabinet = login(newUser("player", PW));
        Fragment tab = cabinet.getSupportFragmentManager().findFragmentByTag("5");
        // Detaching and attaching the fragment destroys and rebuilds its view. textViewList must
        // still hold ten titles, one per topic row, and the card must still be found.
        cabinet.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        cabinet.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals(10, ((FragmentPublicTopics) tab).textViewList.size());
        assertNotNull(card(tab.getView(), R.id.rvTopic6, testId));

        // The moderation screen is built with no intent, and its topics fragment is rebuilt the
        // same way.
        ActivityPublicConfirmation moderation = Robolectric.buildActivity(ActivityPublicConfirmation.class).setup().get();
        Fragment topics = moderation.getSupportFragmentManager().findFragmentById(R.id.fragment_container_public_confirmation);
        moderation.getSupportFragmentManager().beginTransaction().detach(topics).commitNow();
        moderation.getSupportFragmentManager().beginTransaction().attach(topics).commitNow();
        assertEquals(10, ((FragmentPublicTopicsConfirmation) topics).textViewList.size());
        assertEquals(moderation.getString(R.string.public_topic_geography), text(topics.getView(), R.id.tvTopic6));
    }
}

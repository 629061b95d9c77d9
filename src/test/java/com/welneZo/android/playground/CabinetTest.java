/*
 * Robolectric tests that log a new user into ActivityTeacherCabinet through openCabinet and then
 * drive its tabs, sound popup, help and exit dialogs, score view and filters. Each test checks the
 * result in views, shared preferences or database rows. openTab clicks a tab and drains the main
 * looper with idle, so fragment switches finish before any assertion. shows searches a view tree
 * for an exact text. The sound test changes the static Data sound fields, so soundBackOn restores
 * them after every test to keep the others independent of run order.
 */
package com.welneZo.android.playground;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import androidx.fragment.app.Fragment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import static org.junit.Assert.assertSame;
import android.content.Intent;

/** Main screen jobs B8-B13 (jobs.md) after a login. */
@RunWith(RobolectricTestRunner.class)
public class CabinetTest extends TestSupport {

    /**
     * Tabs in the order of the fragment tags "1" to "5": the tab at index i is expected to show
     * the fragment tagged i + 1, which bottomTabsOpenTheirLists and helpShowsTheActiveTabsHelp
     * rely on.
     */
    private static final int[] TABS = {R.id.tab_create, R.id.tab_available, R.id.tab_results, R.id.tab_friends, R.id.tab_public};

    /**
     * Undoes what soundPopupSavesVolumeAndMute leaves in the static Data fields (muted, then
     * volume 0.4), so a later test in the same process starts with sound on at half volume.
     */
    @After
    public void soundBackOn() {
        Data.isAudioOn = true;
        Data.audioVolume = 0.5f;
    }

    /**
     * The click only queues the fragment switch; idle runs the main looper so the target fragment
     * is shown before the caller inspects it.
     */
    static void openTab(ActivityTeacherCabinet cabinet, int tab) {
        cabinet.findViewById(tab).performClick();
        idle();
    }

    /**
     * Depth-first search that is true when the view itself is a TextView whose whole text equals
     * text, or when any descendant is; a partial match does not count, and a leaf without that
     * text gives false.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void bottomTabsOpenTheirLists() throws Exception {
        ActivityTeacherCabinet cabinet = openCabinet(newUser("tabs", "secret1"), "secret1");
        FragmentManager fm = cabinet.getSupportFragmentManager();
        // The cabinet is expected to start on the fragment tagged "5", the one TABS lists last.
        assertFalse(fm.findFragmentByTag("5").isHidden());
        // After clicking tab i, exactly fragment i + 1 must be visible and the other four hidden;
        // for example, after tab_results (i = 2) only tag "3" shows.
        for (int i = 0; i < TABS.length; i++) {
            openTab(cabinet, TABS[i]);
            for (int j = 0; j < TABS.length; j++)
                assertEquals(i == j, !fm.findFragmentByTag(String.valueOf(j + 1)).isHidden());
        }
        // The device token is expected to be stored in the users row of the logged-in user;
        // waitFor keeps polling, so a save that lands later still passes.
        String token = String.valueOf(FirebaseInstanceId.getInstance().getToken());
        waitFor(() -> token.equals(queryOrNull("SELECT token FROM users WHERE id = " + Data.userId)));
    }

    /**
     * Turns any failing query into null, so the lambda passed to waitFor throws nothing and a
     * failed attempt simply counts as not yet.
     */
    private static String queryOrNull(String sql) {
        try {
            return query(sql);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void soundPopupSavesVolumeAndMute() throws Exception {
        ActivityTeacherCabinet cabinet = openCabinet(newUser("sound", "secret1"), "secret1");
        ImageView audio = cabinet.findViewById(R.id.ivAudio);
        // Clicking the speaker opens a popup window; its seek bar is reached through Robolectric's
        // latest popup, and the bar's listener through its shadow.
        audio.performClick();
        SeekBar bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sbAudioVolume);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

        // Start and stop tracking are called by hand around setProgress to imitate a drag, so the
        // listener's release handling runs. Dragging to 0 must store "audio" as 0, clear isAudioOn
        // and switch the icon to volume_off; the default of 1 in the read makes a missing key
        // fail.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(0);
        drag.onStopTrackingTouch(bar);
        assertEquals(0, Data.sPref.getInt("audio", 1));
        assertFalse(Data.isAudioOn);
        assertEquals(R.drawable.volume_off, shadowOf(audio.getDrawable()).getCreatedFromResId());

        // Dragging back to 40 must unmute and store the volume as 0.4. The defaults of 0 in the
        // reads make a missing key fail.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(40);
        drag.onStopTrackingTouch(bar);
        assertEquals(1, Data.sPref.getInt("audio", 0));
        assertEquals(0.4f, Data.sPref.getFloat("audio_volume", 0), 0.001f);
        assertTrue(Data.isAudioOn);
    }

    @Test
    public void helpShowsTheActiveTabsHelp() throws Exception {
        ActivityTeacherCabinet cabinet = openCabinet(newUser("help", "secret1"), "secret1");
        // The help button is taken as the last child of the action bar's custom view, so
        // reordering that layout changes which view this test clicks.
        ViewGroup bar = (ViewGroup) cabinet.getSupportActionBar().getCustomView();
        View help = bar.getChildAt(bar.getChildCount() - 1);
        // Dialog titles listed in the same order as TABS.
        String[] titles = {"My tests", "Available tests", "Results", "Friends", "Public tests"};
        for (int i = 0; i < TABS.length; i++) {
            openTab(cabinet, TABS[i]);
            help.performClick();
            AlertDialog dialog = dialog();
            assertTrue(titles[i], shows(dialog.getWindow().getDecorView(), titles[i]));
            // Only the public tests' help is expected to have a visible negative button; for the
            // other four tabs it must be hidden.
            assertEquals(TABS[i] == R.id.tab_public, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            // OK closes this help dialog, so the next round checks a freshly opened one.
            press(AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void feedbackFromTheExitDialogIsStored() throws Exception {
        ActivityTeacherCabinet cabinet = openCabinet(newUser("feedback", "secret1"), "secret1");
        // Back opens the exit dialog, and its neutral button is expected to lead to the feedback
        // dialog.
        cabinet.onBackPressed();
        press(AlertDialog.BUTTON_NEUTRAL);
        // nanoTime makes the text differ on every run, so an older row with the same text cannot
        // satisfy the query.
        String text = "Nice app, it's fine " + System.nanoTime();
        ((EditText) dialog().findViewById(R.id.etFeedback)).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text, query("SELECT `text` FROM feedback WHERE user_id = " + Data.userId));
        // Sending feedback must leave the cabinet open.
        assertFalse(cabinet.isFinishing());
    }

    @Test
    public void rewardedAdAddsPoints() throws Exception {
        ActivityTeacherCabinet cabinet = openCabinet(newUser("ads", "secret1"), "secret1");
        // The score area opens a dialog, and its OK is expected to play the rewarded ad and credit
        // 1000 points. The points are checked in the view, Data.userScore and the users row;
        // waitFor is used because the text updates later.
        cabinet.findViewById(R.id.llScore).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TextView score = cabinet.findViewById(R.id.tvScore);
        waitFor(() -> score.getText().toString().equals("1000"));
        assertEquals(1000, Data.userScore);
        assertEquals("1000", query("SELECT score FROM users WHERE id = " + Data.userId));
    }

    @Test
    public void filterOpensTheFilterOfTheActiveList() throws Exception {
        ActivityTeacherCabinet cabinet = openCabinet(newUser("filter", "secret1"), "secret1");
        // Only the first three tabs have a filter here, each paired with a view id that its list's
        // filter dialog is expected to contain.
        int[] tabs = {R.id.tab_create, R.id.tab_available, R.id.tab_results};
        int[] filters = {R.id.filterTopic, R.id.studentFilterUser, R.id.filterUser};
        for (int i = 0; i < tabs.length; i++) {
            openTab(cabinet, tabs[i]);
            cabinet.findViewById(R.id.ivFilters).performClick();
            idle();
            assertNotNull(dialog().findViewById(filters[i]));
            // Dismissed, so the next tab's check finds that tab's own filter dialog.
            dialog().dismiss();
        }
    }

    @Test
    public void recreatedCabinetRestoresItsTabsAndReleasesItsCallListener() throws Exception {
        String email = newUser("turn", "secret1");
        // Logs in on ActivityAuthorization, then builds the cabinet from the intent the login
        // started.
        ActivityAuthorization login = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        ((EditText) login.findViewById(R.id.etLogin)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
        login.findViewById(R.id.btLogin).performClick();
        ActivityController<ActivityTeacherCabinet> controller = Robolectric.buildActivity(ActivityTeacherCabinet.class, started(login)).setup();
        openTab(controller.get(), R.id.tab_results);            // its pages are made when it is first shown
        controller.recreate();                                  // a rotation: the framework re-creates the tabs' fragments
        idle();
        ActivityTeacherCabinet cabinet = controller.get();
        for (int tab : TABS) openTab(cabinet, tab);
        // After the recreation, clicking every tab must leave exactly five fragments; a restored
        // tab that was added again would raise the count.
        assertEquals(TABS.length, cabinet.getSupportFragmentManager().getFragments().size());   // no tab twice
        // Every fragment must have a view, so each restored tab is really attached.
        for (Fragment f : cabinet.getSupportFragmentManager().getFragments()) assertNotNull(f.getView());

        // The first cabinet's listener is kept before a second cabinet starts with the extra TAB =
        // 3. Destroying the first cabinet must leave that listener registered with LISTEN_NONE,
        // meaning it no longer receives call states.
        PhoneStateListener listener = cabinet.phoneStateListener;
        Robolectric.buildActivity(ActivityTeacherCabinet.class, new Intent(cabinet, ActivityTeacherCabinet.class).putExtra("TAB", 3)).setup();
        controller.pause().stop().destroy();                    // the first cabinet closes while a second one runs
        ShadowTelephonyManager calls = shadowOf((TelephonyManager) cabinet.getSystemService(Context.TELEPHONY_SERVICE));
        assertSame(listener, calls.getListener());
        assertEquals(PhoneStateListener.LISTEN_NONE, calls.getEventFlags());
    }
}

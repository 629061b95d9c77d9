/*
 * Two Robolectric tests of the login screen. The first starts the app as a launcher would and
 * checks the login fields, the Google sign-in button, the version label and the shared button
 * sound. The second checks that a wrong password is refused without starting anything, and that
 * the right password opens the cabinet showing the user's score.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAuthorizationTest extends TestSupport {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        // The activity is resolved from the manifest through AppLauncher rather than named, so the
        // class assertion below also checks the launcher entry.
        Activity activity = Robolectric.buildActivity(AppLauncher.launcherActivity(), AppLauncher.launcherIntent()).setup().get();

        assertEquals(ActivityAuthorization.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.etLogin));
        assertNotNull(activity.findViewById(R.id.etPassword));
        assertNotNull((SignInButton) activity.findViewById(R.id.sign_in_button));
        // The label is compared as exact text, so this line must change whenever the shown version
        // does.
        assertEquals("v 7.4.0", ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());
        // Ties the string resource to the constant; the two have to stay equal.
        assertEquals(activity.getString(R.string.lesson_status_not_starter), Constants.LESSON_STATUS_NOT_STARTED);
        // ActivityPublicConfirmation calls start() on this static player without checking it for
        // null.
        assertNotNull(Data.mpButton);
    }

    @Test
    public void loginRefusesWrongPasswordAndOpensCabinet() throws Exception {
        String email = TestSupport.newUser("login", "secret1");
        ActivityAuthorization activity = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        ((EditText) activity.findViewById(R.id.etLogin)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText("wrong");

        activity.findViewById(R.id.btLogin).performClick();
        assertEquals(activity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        // A refused login must start nothing, so peek finds the queue empty.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        ((EditText) activity.findViewById(R.id.etPassword)).setText("secret1");
        activity.findViewById(R.id.btLogin).performClick();
        // The successful login completes after the click returns, hence the wait; peek leaves the
        // intent queued for the read below.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTeacherCabinet.class.getName(), started.getComponent().getClassName());

        // The cabinet is built from the very intent the login started, and its score text must
        // equal Data.userScore.
        ActivityTeacherCabinet cabinet = Robolectric.buildActivity(ActivityTeacherCabinet.class, started).setup().get();
        assertEquals(String.valueOf(Data.userScore), ((TextView) cabinet.findViewById(R.id.tvScore)).getText().toString());
    }
}

/*
 * Robolectric tests that drive the login, registration, password recovery, Google, fingerprint,
 * shared-link and sign-out flows by setting text and clicking views. After each action they check
 * the started activity, the latest toast, the static Data fields and rows in the users table.
 * Emails come from newUser or are made unique with System.nanoTime(), so repeated runs against the
 * same database do not collide. clearState undoes the static and Google sign-in state that one
 * test could leave for the next.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import java.sql.ResultSet;

/** Account jobs A1-A7 (jobs.md) from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {

    /**
     * Needed after every test because Data's fields are static and carry over between tests run in
     * the same process.
     */
    @After
    public void clearState() {
        Data.shareLinkCode = null;
        Data.isUserGuest = false;
        zbn.zbc(RuntimeEnvironment.getApplication()).zbd(); // signed out of Google
    }

    /**
     * Writes straight into the EditText found by id; the cast fails if the id names a view of
     * another type.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Compares only the class name in the intent returned by started(activity); the cabinet
     * activity itself is not built here.
     */
    static void assertOpensCabinet(Activity activity) {
        assertEquals(ActivityTeacherCabinet.class.getName(), started(activity).getComponent().getClassName());
    }

    /** An account as the Google sign-in screen hands it back. */
    static GoogleSignInAccount googleAccount(String email, String name, Uri photo) {
        // The first argument is "id" followed by the email, so each email yields a distinct value;
        // callers pass null for photo when the account should have none.
        return GoogleSignInAccount.zaa("id" + email, null, email, name, name, "", photo, 0L, email,
                Collections.<Scope>emptySet());
    }

    @Test
    public void rememberMeRefillsFieldsOnNextStart() throws Exception {
        // The password is typed at login, and the second activity is expected to show it back
        // unchanged.
        String email = newUser("remember", "secret1");
        ActivityAuthorization first = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        type(first, R.id.etLogin, email);
        type(first, R.id.etPassword, "secret1");
        // Ticking cbSaveLogin before the login click is what the second activity, built fresh, is
        // expected to reflect by showing both fields already filled.
        first.findViewById(R.id.cbSaveLogin).performClick();
        first.findViewById(R.id.btLogin).performClick();
        assertOpensCabinet(first);

        ActivityAuthorization next = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        assertEquals(email, text(next, R.id.etLogin));
        assertEquals("secret1", text(next, R.id.etPassword));
    }

    @Test
    public void googleSignInRegistersNewAccountWithPhoto() throws Exception {
        // nanoTime makes the email new on every run, so this sign-in has to register an account
        // rather than find one.
        String email = "google" + System.nanoTime() + "@gmail.example";
        // A real 40x30 JPEG is written so the photo URI points at readable image data.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityAuthorization activity = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityAuthorization.RC_SIGN_IN_OK, signIn.requestCode);
        // The same sign-in intent also sits in the plain started-activity queue and is taken out
        // here, so the next started activity read afterwards is the cabinet.
        assertEquals(signIn.intent, shadowOf(activity).getNextStartedActivity());

        Intent answer = new Intent()
                .putExtra("googleSignInAccount", googleAccount(email, "Google User", Uri.fromFile(photo)))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Feeding back RESULT_OK under the sign-in request code is expected to register the
        // account and open the cabinet.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, answer);

        assertOpensCabinet(activity);
        assertEquals("Google User", Data.userName);
        // Data.userId must equal the id of the row with this email and a non-empty image, which
        // shows both that the account was registered and that the photo was stored.
        assertEquals(Data.userId, query("SELECT id FROM users WHERE email = '" + email + "' AND LENGTH(image) > 0"));
    }

    @Test
    public void googleAutoSignInOfLastAccount() throws Exception {
        // This account exists in the users table, unlike the one in the previous test.
        String email = newUser("auto", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        // what the sign-in screen stores for the last account when a sign-in succeeds
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, googleAccount(email, "auto", null));
        // commit() writes the preference synchronously, so it is in place before setup() creates
        // the activity.
        app.getSharedPreferences("ActivityAuthorization", Context.MODE_PRIVATE).edit().putInt("avto_auth", 1).commit();

        ActivityAuthorization activity = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        // No click is made: building the activity alone must open the cabinet.
        assertOpensCabinet(activity);
        assertEquals(email, Data.userEmail);
    }

    @Test
    public void fingerprintLogsInWithStoredCredentials() throws Exception {
        String email = newUser("finger", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        // The stored login and password must match the user made above, since a successful
        // fingerprint is expected to log in with them.
        app.getSharedPreferences("ActivityAuthorization", Context.MODE_PRIVATE).edit().putInt("fingerprint_auth", 1)
                .putString("user_login", email).putString("user_password", "secret1").commit();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Reports fingerprint hardware present and one enrolled fingerprint.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        ActivityAuthorization activity = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        // Called after setup(), once the activity has had the chance to start listening for a
        // fingerprint.
        fingerprints.authenticationSucceeds();
        assertOpensCabinet(activity);
        // Checks that Data.userId points at the row of this email, not merely that some cabinet
        // opened.
        assertEquals(email, query("SELECT email FROM users WHERE id = " + Data.userId));
    }

    @Test
    public void registrationRefusesBadInputAndReturnsVerifiedAccount() throws Exception {
        String taken = newUser("taken", "secret1");
        ActivityAuthorization login = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        login.findViewById(R.id.btRegistration).performClick();
        // Opened for a result; building the registration from that same intent lets its result be
        // delivered back to the login screen at the end.
        ShadowActivity.IntentForResult open = shadowOf(login).getNextStartedActivityForResult();
        ActivityRegistration registration = Robolectric.buildActivity(ActivityRegistration.class, open.intent).setup().get();

        String name = "reg" + System.nanoTime();
        String email = name + "@test.example";
        type(registration, R.id.etRegistrName, name);
        type(registration, R.id.etRegistrEmail, email);
        type(registration, R.id.etRegistrPassword, "secret1");
        // The repeated password differs on purpose, so the mismatch check is the one hit first.
        type(registration, R.id.etRegistrPasswordRepeat, "secret2");
        registration.findViewById(R.id.btnRegistrConfirm).performClick();
        assertEquals(registration.getString(R.string.toast_registr_pass_dont_match), ShadowToast.getTextOfLatestToast());

        type(registration, R.id.etRegistrPasswordRepeat, "secret1");
        // The passwords now match, but the email belongs to the existing user made above.
        type(registration, R.id.etRegistrEmail, taken);
        registration.findViewById(R.id.btnRegistrConfirm).performClick();
        assertEquals(registration.getString(R.string.toast_registr_email_exists), ShadowToast.getTextOfLatestToast());

        type(registration, R.id.etRegistrEmail, email);
        registration.findViewById(R.id.btnRegistrConfirm).performClick();
        // The registration finishes after the click returns, so the test waits for its dialog to
        // show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE); // not verified yet: asked again
        // Still no row for this email: nothing has been written yet.
        assertEquals("0", query("SELECT COUNT(*) FROM users WHERE email = '" + email + "'"));
        // Marks the address verified so that the second press can complete the registration.
        assertTrue(FirebaseAuth.confirmEmailVerification(email));
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(registration.isFinishing());
        // Exactly one row, with the typed name, so the registration is written once.
        assertEquals("1", query("SELECT COUNT(*) FROM users WHERE email = '" + email + "' AND name = '" + name + "'"));
        // Passes the registration's result code and intent back to the login screen, which must
        // then show the new email and password.
        shadowOf(login).receiveResult(open.intent, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        assertEquals(email, text(login, R.id.etLogin));
        assertEquals("secret1", text(login, R.id.etPassword));
    }

    @Test
    public void passwordRecoveryResetsThroughFirebaseAndUpdatesPassword() throws Exception {
        String email = newUser("forgot", "oldpass1");
        ActivityAuthorization activity = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        activity.findViewById(R.id.btPasswordRecovery).performClick();
        ((EditText) dialog().findViewById(R.id.etResetEmail)).setText("nobody" + System.nanoTime() + "@test.example");
        press(AlertDialog.BUTTON_POSITIVE);
        // The first attempt uses an address with no user and must be refused with
        // toast_email_not_found.
        assertEquals(activity.getString(R.string.toast_email_not_found), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btPasswordRecovery).performClick();
        ((EditText) dialog().findViewById(R.id.etResetEmail)).setText(email);
        press(AlertDialog.BUTTON_POSITIVE);
        // The reset is confirmed after the click returns, so the test waits for the toast instead
        // of reading it at once.
        waitFor(() -> activity.getString(R.string.toast_password_recovery).equals(ShadowToast.getTextOfLatestToast()));
        // Completes the reset with newpass1, the password the login below must then accept.
        assertTrue(FirebaseAuth.confirmPasswordReset(email, "newpass1"));

        type(activity, R.id.etLogin, email);
        type(activity, R.id.etPassword, "newpass1");
        activity.findViewById(R.id.btLogin).performClick();
        assertOpensCabinet(activity);
        // After that login the table is expected to hold newpass1 for this email.
        assertEquals("newpass1", query("SELECT password FROM users WHERE email = '" + email + "'"));
    }

    @Test
    public void sharedLinkOffersGuestPlay() {
        // Clearing the user id makes the link show an offer dialog with a guest button rather than
        // start play at once.
        Data.userId = null;
        // A test id below one million, as text, e.g. "123456", that must come back as the recordId
        // extra.
        String testId = "" + (System.nanoTime() % 1000000);
        // The path after the package name carries the test id, 7 and 2, e.g. ".../123456/7/2"; the
        // asserts below check only that the id becomes recordId and 2 becomes mode.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sharetest.example/?link=https://sharetest.example"
                + "&apn=com.welneZo.android.playground/" + testId + "/7/2"));
        ActivityAuthorization activity = Robolectric.buildActivity(ActivityAuthorization.class, link).setup().get();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btGuest).performClick();

        Intent play = started(activity);
        assertEquals(ActivityPlayLesson_v2.class.getName(), play.getComponent().getClassName());
        assertEquals(testId, play.getStringExtra("recordId"));
        assertEquals(2, play.getIntExtra("mode", 0));
        // Choosing guest sets the static flag that clearState resets afterwards.
        assertTrue(Data.isUserGuest);
    }

    @Test
    public void signOutReturnsToLoginAndExitClosesConnection() throws Exception {
        String email = newUser("out", "secret1");
        ActivityTeacherCabinet cabinet = openCabinet(email, "secret1");
        // Same call as in the auto sign-in test, made so that the assertNull after sign-out checks
        // a real change.
        zbn.zbc(cabinet).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, googleAccount(email, "out", null));
        ActivityProfile profile = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        profile.findViewById(R.id.btSignOut).performClick();
        assertEquals(ActivityAuthorization.class.getName(), started(profile).getComponent().getClassName());
        assertNull(GoogleSignIn.getLastSignedInAccount(profile));

        // Back on the cabinet asks for confirmation; confirming must finish it and leave no shared
        // database connection.
        cabinet.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cabinet.isFinishing());
        // Data.connection is static, so null here means the exit cleared the connection for the
        // whole app.
        assertNull(Data.connection);
    }

    @Test
    public void googleAccountGetsNoFixedPassword() throws Exception {
        String email = "google" + System.nanoTime() + "@gmail.example";
        ActivityAuthorization activity = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Drops the copy of the sign-in intent from the plain started-activity queue, as in the
        // photo test.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", googleAccount(email, "No Password", null))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertOpensCabinet(activity);

        // A password login with this Google-made email and "asd" must be refused with error_login.
        ActivityAuthorization next = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        type(next, R.id.etLogin, email);
        type(next, R.id.etPassword, "asd");
        next.findViewById(R.id.btLogin).performClick();
        assertEquals(next.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationOfAnExistingUnverifiedAccountWhileSignedOut() throws Exception {
        // Built only for whatever its startup does; the activity is not kept or used.
        Robolectric.buildActivity(ActivityAuthorization.class).setup();
        String name = "again" + System.nanoTime();
        String email = name + "@test.example";
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1"); // made by an earlier, unfinished registration
        auth.createUserWithEmailAndPassword("other" + email, "secret1").getResult().getUser().delete(); // nobody signed in
        // Built without an intent from the login screen, unlike in the earlier registration test.
        ActivityRegistration registration = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        type(registration, R.id.etRegistrName, name);
        type(registration, R.id.etRegistrEmail, email);
        type(registration, R.id.etRegistrPassword, "secret1");
        type(registration, R.id.etRegistrPasswordRepeat, "secret1");
        registration.findViewById(R.id.btnRegistrConfirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(FirebaseAuth.confirmEmailVerification(email));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(registration.isFinishing());
        // Exactly one row, so the account left in FirebaseAuth beforehand neither blocks nor
        // doubles the registration.
        assertEquals("1", query("SELECT COUNT(*) FROM users WHERE email = ?", email));
    }

    @Test
    public void unreachableServerIsReportedOnRecoveryAndRegistration() throws Exception {
        // All three screens are built before the URL is broken, so their own startup still reaches
        // the server.
        ActivityAuthorization login = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        ActivityPasswordRecovery recovery = Robolectric.buildActivity(ActivityPasswordRecovery.class).setup().get();
        ActivityRegistration registration = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        String url = Data.urlConnection;
        // Port 1 on the loopback address, where no server is expected, so every new connection
        // attempt fails.
        Data.urlConnection = "jdbc:mysql://127.0.0.1:1/mydb";
        // Closing the open connection forces the screens to connect again through the unreachable
        // URL.
        if (Data.connection != null) Data.connection.close();
        try {
            login.findViewById(R.id.btPasswordRecovery).performClick();
            ((EditText) dialog().findViewById(R.id.etResetEmail)).setText("someone@test.example");
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(login.getString(R.string.error_connection_to_server), ShadowToast.getTextOfLatestToast());

            type(recovery, R.id.etRecoveryEmail, "someone@test.example");
            recovery.findViewById(R.id.btSendEmail).performClick();
            assertEquals(login.getString(R.string.error_connection_to_server), ShadowToast.getTextOfLatestToast());

            type(registration, R.id.etRegistrName, "offline");
            type(registration, R.id.etRegistrEmail, "offline@test.example");
            type(registration, R.id.etRegistrPassword, "secret1");
            type(registration, R.id.etRegistrPasswordRepeat, "secret1");
            registration.findViewById(R.id.btnRegistrConfirm).performClick();
            assertEquals(login.getString(R.string.error_connection_to_server), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the URL even when an assertion fails, so later tests reach the server
            // again.
            Data.urlConnection = url;
        }
    }

    @Test
    public void quotedPasswordSurvivesAReconnect() throws Exception {
        String email = newUser("quote", "secret1");
        // Asks the server for this session's id, so that the next line can end that very session.
        ResultSet id = Data.statement.executeQuery("SELECT CONNECTION_ID()");
        id.next();
        query("KILL " + id.getString(1)); // the server drops the app's connection
        // Runs after the session was killed, so it must reconnect; the apostrophe in the new
        // password has to reach the table unchanged, as the next query checks.
        sql("31", email, "it's mine");
        assertEquals("it's mine", query("SELECT password FROM users WHERE email = ?", email));
    }
}

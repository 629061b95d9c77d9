/*
 * Robolectric tests for the profile screen that the main screen opens from its toolbar avatar.
 * Each test creates a user with newUser and goes through openProfile, which logs in, taps the
 * avatar and builds ActivityProfile from the intent the cabinet started. The tests check that the
 * user's email and name are shown, that the preference checkboxes and the language switch write to
 * Data.sPref, and that a cropped avatar is stored in the users table. They also cover password
 * changes (a wrong old password, an unreachable server), the PayPal id saved on leaving, and the
 * list of sold paid tests. Data is static and shared between tests, so the language it holds is
 * reset after each one.
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile jobs C14-C18 (jobs.md): the profile opened from the avatar of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends TestSupport {

    /**
     * Set by openProfile; the language test clicks the cabinet's icon, and the avatar test hands
     * the profile's result back to the cabinet through opened.intent.
     */
    private ActivityTeacherCabinet cabinet;
    private ShadowActivity.IntentForResult opened;

    /**
     * The language test leaves Data.publicTestLanguage at 1; putting it back to 0 keeps the static
     * state from leaking into later tests.
     */
    @After
    public void englishAgain() {
        Data.publicTestLanguage = 0;
    }

    /**
     * Fails at once unless the avatar click started an activity for result with AVATAR_UPDATE; the
     * profile is built from that same intent and taken through setup (create, start, resume).
     */
    private ActivityController<ActivityProfile> openProfile(String email) {
        cabinet = openCabinet(email, "secret1");
        cabinet.getSupportActionBar().getCustomView().findViewById(R.id.toolBarPicture).performClick();
        opened = shadowOf(cabinet).getNextStartedActivityForResult();
        assertEquals(ActivityTeacherCabinet.AVATAR_UPDATE, opened.requestCode);
        return Robolectric.buildActivity(ActivityProfile.class, opened.intent).setup();
    }

    /**
     * Opens the change-password dialog from the profile and fills all three fields of the dialog
     * that dialog() returns before the positive button is pressed, so the check runs on the given
     * values.
     */
    private static void changePassword(ActivityProfile profile, String old, String new1, String new2) {
        profile.findViewById(R.id.btChangePass).performClick();
        ((EditText) dialog().findViewById(R.id.etChangePassOld)).setText(old);
        ((EditText) dialog().findViewById(R.id.etChangePass1)).setText(new1);
        ((EditText) dialog().findViewById(R.id.etChangePass2)).setText(new2);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void profileShowsUserAndSavesPreferences() throws Exception {
        String email = newUser("prefs", "secret1");
        // Fingerprint hardware is marked as present before the profile is built, so that
        // ActivityProfile sees it during setup.
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        ActivityProfile profile = openProfile(email).get();
        assertEquals(email, ((TextView) profile.findViewById(R.id.tvProfileUserEmail)).getText().toString());
        assertEquals(Data.userName, ((TextView) profile.findViewById(R.id.tvProfileUserName)).getText().toString());

        // One click toggles each box; with the defaults passed to getInt, confirmations and hints
        // must end at 0 and auto and fingerprint auth at 1.
        for (int id : new int[]{R.id.cbProfileConfirmations, R.id.cbShowHints, R.id.cbUseGoogleAutoAuth, R.id.cbUseFingerprintAuth})
            profile.findViewById(id).performClick();
        assertEquals(0, Data.sPref.getInt("show_confirms", 1));
        assertEquals(0, Data.sPref.getInt("show_hints", 1));
        assertEquals(1, Data.sPref.getInt("avto_auth", 0));
        assertEquals(1, Data.sPref.getInt("fingerprint_auth", 0));
        // The login and password the cabinet was opened with must also be in the preferences.
        assertEquals(email, Data.sPref.getString("user_login", ""));
        assertEquals("secret1", Data.sPref.getString("user_password", ""));

        // The language switch sits on the cabinet, not the profile; one click moves both the
        // static field and the stored "language" value from 0 to 1.
        cabinet.findViewById(R.id.ivLanguage).performClick();
        assertEquals(1, Data.publicTestLanguage);
        assertEquals(1, Data.sPref.getInt("language", 0));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the public tests of that language loaded
    }

    @Test
    public void avatarFromTheCropperIsSavedAndShown() throws Exception {
        String email = newUser("avatar", "secret1");
        ActivityProfile profile = openProfile(email).get();
        while (shadowOf(profile).getNextStartedActivityForResult() != null) ; // the main screen's permission request
        profile.findViewById(R.id.ivUserPhoto).performClick();
        // Without storage permission the tap shows a toast and starts nothing.
        assertEquals(profile.getString(R.string.toast_allow_access_to_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivityForResult());

        // Once WRITE_EXTERNAL_STORAGE is granted, the same tap must start CropImageActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.ivUserPhoto).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // A real 400x300 JPEG file stands as the picked picture, so the cropper has an image to
        // decode.
        File image = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The cropper's first started activity is the picker; its result carries the file Uri, and
        // the cropper's own result is then passed to the profile as the answer to the crop
        // request.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The profile reports AVATAR_UPDATE as its result code, and the stored image must have a
        // length above 0.
        assertEquals(ActivityTeacherCabinet.AVATAR_UPDATE, shadowOf(profile).getResultCode());
        assertTrue(Integer.parseInt(query("SELECT LENGTH(image) FROM users WHERE email = '" + email + "'")) > 0);
        // Completes the round trip: the cabinet receives the profile's result code for its
        // original request, with no data intent.
        shadowOf(cabinet).receiveResult(opened.intent, shadowOf(profile).getResultCode(), null);
    }

    @Test
    public void changePasswordRefusesWrongOldPassword() throws Exception {
        String email = newUser("pass", "secret1");
        ActivityProfile profile = openProfile(email).get();
        changePassword(profile, "wrong1", "newpass1", "newpass1");
        assertEquals(profile.getString(R.string.incorrect_current_pass), ShadowToast.getTextOfLatestToast());
        // A wrong old password leaves the dialog open, so it is dismissed before the second
        // attempt.
        dialog().dismiss(); // the dialog is offered again
        changePassword(profile, "secret1", "newpass1", "newpass1");
        assertEquals(profile.getString(R.string.toast_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", query("SELECT password FROM users WHERE email = '" + email + "'"));
    }

    @Test
    public void payPalIdIsSavedOnLeaving() throws Exception {
        String email = newUser("paypal", "secret1");
        ActivityController<ActivityProfile> profile = openProfile(email);
        // nanoTime makes the id different on each run, so a value left by an earlier run cannot
        // satisfy the check.
        String paypal = "pp" + System.nanoTime() + "@pay.example";
        ((EditText) profile.get().findViewById(R.id.etPayPal)).setText(paypal);
        // The id is saved only when the screen is left; waitFor polls until Data.userPayPal holds
        // it before the database is read.
        profile.pause().stop().destroy();
        waitFor(() -> paypal.equals(Data.userPayPal));
        assertEquals(paypal, query("SELECT paypal_id FROM users WHERE email = '" + email + "'"));
    }

    @Test
    public void salesOfMyPaidTests() throws Exception {
        String email = newUser("seller", "secret1");
        ActivityProfile profile = openProfile(email).get();
        // A new seller has no sales, so the empty-state text is visible.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvNoBoughtTest).getVisibility());

        // Adds a paid test owned by the current user with 3.5 as its price, and then one sale of
        // it using the returned id.
        String testId = sql("4", "Paid test", Data.userId, "2", "", "", "", "3.5");
        sql("149", "0", testId);

        // The sales list is filled during setup, so a fresh profile is built to see the new rows.
        profile = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        assertEquals(View.GONE, profile.findViewById(R.id.tvNoBoughtTest).getVisibility());
        ListView sales = profile.findViewById(R.id.lvPurchasedTest);
        // Position 0 is the header and position 1 the single test: one sale giving a sum of 3.5.
        assertEquals(2, sales.getAdapter().getCount()); // header and one test
        View row = sales.getAdapter().getView(1, null, sales);
        assertEquals("Paid test", ((TextView) row.findViewById(R.id.tvTestName)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tvBuyCount)).getText().toString());
        assertEquals("3.5", ((TextView) row.findViewById(R.id.tvBuySum)).getText().toString());
    }

    @Test
    public void changePasswordKeepsTheOldOneWhenTheServerIsUnreachable() throws Exception {
        String email = newUser("offline", "secret1");
        ActivityProfile profile = openProfile(email).get();
        String url = Data.urlConnection;
        // Port 1 on loopback refuses connections, and closing the current connection forces the
        // next change to connect there and fail.
        Data.urlConnection = "jdbc:mysql://127.0.0.1:1/mydb";
        Data.connection.close();
        try {
            changePassword(profile, "secret1", "newpass1", "newpass1");
            assertEquals(profile.getString(R.string.error_connection_to_server), ShadowToast.getTextOfLatestToast());
        } finally {
            // The real URL is restored even if the assertion fails, so the rest of the test and
            // later tests still reach the server.
            Data.urlConnection = url;
        }
        // "secret1" is still accepted as the old password, which shows the failed attempt changed
        // nothing before newpass2 is stored.
        changePassword(profile, "secret1", "newpass2", "newpass2");
        assertEquals(profile.getString(R.string.toast_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass2", query("SELECT password FROM users WHERE email = ?", email));
    }
}

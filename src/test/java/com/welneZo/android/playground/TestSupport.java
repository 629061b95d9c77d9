package com.welneZo.android.playground;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests. It does what the device does before the app runs and Robolectric leaves out: the manifest's
 * FirebaseInitProvider is installed, and the media player is told that every sound can be prepared (it decodes
 * nothing). Plus helpers for waiting on the app's background work and for users made through the app's own SQL.
 */
public abstract class TestSupport {

    /** Robolectric's legacy ImageDecoder lacks the SDK 35 form of nCreate(FileDescriptor…) that ImageView.setImageURI uses. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FdImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
        }
    }

    @Before
    public void prepareDevice() throws Exception {
        // each test is a new start of the app: FileProvider's roots, kept per process, follow the new cache folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.welneZo.android.playground.firebaseinitprovider");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks finish on background threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new user made by saveUser3 (code 2, as registration does); returns the e-mail. */
    static String newUser(String name, String password) throws Exception {
        String unique = name + System.nanoTime();
        String email = unique + "@test.example";
        sql("2", email, password, unique, "0");
        return email;
    }

    /** Runs one SQLExecutor command (its code, then its values) and returns its answer. */
    static String sql(String... command) throws Exception {
        SQLExecutor executor = new SQLExecutor();
        executor.execute(command);
        return executor.get();
    }

    /** One JDBC statement on its own connection; a query answers its first column. */
    static String query(String sql, Object... args) throws Exception {
        try (Connection c = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
             PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            if (!s.execute()) return null;
            ResultSet rs = s.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Logs in on the login screen and opens the main screen it starts. */
    static ActivityTeacherCabinet openCabinet(String email, String password) {
        ActivityAuthorization login = Robolectric.buildActivity(ActivityAuthorization.class).setup().get();
        ((EditText) login.findViewById(R.id.etLogin)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
        return Robolectric.buildActivity(ActivityTeacherCabinet.class, started(login)).setup().get();
    }

    /** Waits until the activity starts the next screen and returns its intent. */
    static Intent started(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on screen (the dialog answers through the main looper). */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Presses the positive button of the dialog on screen. */
    static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The text of a TextView (or EditText) under the view. */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of a TextView (or EditText) of the activity. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

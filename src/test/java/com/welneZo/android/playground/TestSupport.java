package com.welneZo.android.playground;

import android.graphics.ImageDecoder;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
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
            shadowOf(Looper.getMainLooper()).idle();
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
        SQLExecutor execSQL = new SQLExecutor();
        execSQL.execute("2", email, password, unique, "0");
        execSQL.get();
        return email;
    }
}

/*
 * Runs the app as a launcher would and prints the visible view tree of its first screen, one
 * indented line per view with its class, resource id and text. launcherIntent and launcherActivity
 * are package-level so that ActivityAuthorizationTest can start the app the same way.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does, with Robolectric as its host, and prints the screen it shows.
 * Not a test (Surefire's default names skip it): run it with
 * mvn -B -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends TestSupport {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(launcherActivity(), launcherIntent()).setup().get();
        // Runs the work posted to the main looper during startup, so the printed tree shows the
        // screen after it settles.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcherIntent(), 0);
        // Takes the first activity that answers the launcher intent in this package; if none does,
        // get(0) throws IndexOutOfBoundsException.
        return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view without an id prints no id part; getResourceEntryName gives the bare name, e.g. "
        // #etLogin".
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each level adds two spaces, so the root prints at column zero, its children at two and
        // theirs at four.
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}

/*
 * Launches the app's launcher activity as the system would and prints each screen and dialog it
 * reaches. If the first screen shows a dialog, its positive button is tapped. It then polls for a
 * started activity and launches that one too, so at most two screens are started.
 */
package com.telteza.yushu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as on a fresh install: launches the manifest's launcher
 * activity and prints each screen it reaches. Not a test of the suite; run it as the README says,
 * with the stand-in servers up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Asserts nothing; its output goes to standard out.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the package's MAIN/LAUNCHER intent filter. get(0) takes
        // the first match and throws if there is none.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity activity = start(launch);
        // The first screen must contain a version TextView, or this line throws.
        System.out.println("screen: " + activity.getClass().getSimpleName() + " ("
                + ((TextView) activity.findViewById(R.id.version)).getText() + ")");

        // Null when no dialog was created, and skipped when already dismissed. The cast throws if
        // the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("dialog: " + title.getText() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            System.out.println("tap: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Intent next = null;
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds. Each round idles the main
        // looper so posted work can start the next activity.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        if (next == null) {
            System.out.println("screen: " + activity.getClass().getSimpleName() + " (nothing else started)");
            return;
        }
        System.out.println("screen: " + start(next).getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}

/*
 * Runs the app's launcher activity under Robolectric and follows activities that finish after
 * starting another. It then prints the final screen's visible view tree and draws that screen into
 * a PNG. launch builds and shows each activity, waitForMainLooper keeps draining main-thread work
 * for a set time, and print walks the views depth-first.
 */
package com.ixnelin.muse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -Prun test): creates MuseApplication and launches the manifest's launcher
 * activity as Android would, follows it to the screen it opens, prints that screen's visible views
 * and saves a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(launch);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An activity counts as passed through only if it started another and is finishing; one
        // that opens another but stays open is the screen reported.
        while (next != null && activity.isFinishing()) {
            activity = launch(next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        waitForMainLooper(3000);
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // visible() has laid out the decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity from create through resume; visible() attaches its window so
        // the views get measured and laid out.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        waitForMainLooper(500);
        return activity;
    }

    private static void waitForMainLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Idling once is not enough: work posted later, for example from other threads, is picked
        // up on later rounds 50 ms apart. An interrupt ends the wait early.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Resource ids carry a nonzero package byte in the top eight bits, e.g. 0x7f0a0012 >>> 24
        // is 0x7f, while small ids such as 1 give 0 and are not looked up.
        if ((view.getId() >>> 24) != 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces of indent; an invisible group's whole subtree is skipped
            // by the early return.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

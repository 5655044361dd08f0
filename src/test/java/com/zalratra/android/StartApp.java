/*
 * Runs MainActivity under Robolectric with native graphics and lets the main looper run for two
 * seconds of simulated time. If MainActivity started an activity of this app by then, the test
 * switches to that screen. It lays the screen out at 480 by 800 pixels, prints its class name,
 * title and the non-empty texts of its visible views, and draws it into a PNG under target/.
 * Nothing is asserted; the output is the printed lines and the picture.
 */
package com.zalratra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratra.android.activity.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric plays the host. With the backend stand-in running and
 * the setting pointing at it, it starts the application and MainActivity, follows the screen that
 * MainActivity opens, prints the visible texts of the first screen and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends BackendTestBase {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through creation and resume, so work it posts during startup
        // is queued on the main looper.
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the looper tasks that fall due within the next two seconds, so screens started
        // after a delay appear among the started intents.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Reads started intents oldest first and skips those for other packages. The loop stops at
        // the first intent for this package; if there is none, the screen stays MainActivity.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(screen.getPackageName())) {
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(next, intent).setup().get();
                break;
            }
        }
        // Runs whatever the new screen posted during its own setup before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        // The size is fixed to exactly 480 by 800 so the layout matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist. The quality argument
        // does not affect PNG, which is lossless.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    /**
     * Depth-first in child order. A view that is INVISIBLE or GONE is skipped together with its
     * whole subtree, so only texts whose ancestors are all visible are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

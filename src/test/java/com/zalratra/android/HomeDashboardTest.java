/*
 * Robolectric tests of the Home tab of MainActivity for a signed-in member: each test signs in
 * through the base class, launches the activity with start() and then reads its views. Two helpers
 * pull out what the screen did. started() drains the shadow's queue of started intents until one
 * matches, so it also uses up every earlier intent that does not match. badgeOver() finds a
 * BadgeView inside a view's overlay by reflection. The config qualifier fixes a 360 by 800 dp
 * screen, so the grid and the banner lay out the same way in every run.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.readystatesoftware.viewbadger.BadgeView;
import com.zalratra.android.activity.ChangeContactActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.WebViewActivity;
import com.zalratra.android.view.CustomViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Home tab as a signed-in member sees it (J11, J26). */
@Config(qualifiers = "w360dp-h800dp")
public class HomeDashboardTest extends BackendTestBase {

    /**
     * Builds the activity through create, start and resume with setup(), then calls settle()
     * before the caller reads any view. The controller is returned, not just the activity, so a
     * test can later pause and resume the same instance.
     */
    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** The next started intent of this action or for this screen. */
    private static Intent started(MainActivity activity, String actionOrScreen) {
        // Each getNextStartedActivity() call removes the intent it returns, so skipped intents are
        // gone for later calls. A null return ends the loop, and the method then returns null. A
        // match is either the intent's action, e.g. Intent.ACTION_VIEW, or the class name of its
        // explicit component, e.g. the full name of WebViewActivity.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so the null check on the component only guards the
            // class-name comparison, not the action test.
            if (actionOrScreen.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrScreen.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The badge drawn over the view (BadgeView adds itself to the view's overlay). */
    private static BadgeView badgeOver(View view) {
        // mOverlayViewGroup is the overlay's private container of added views, read by reflection
        // because the test needs its children. The loop returns the first BadgeView child, or null
        // if there is none.
        ViewGroup overlay = ReflectionHelpers.getField(view.getOverlay(), "mOverlayViewGroup");
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof BadgeView) return (BadgeView) overlay.getChildAt(i);
        }
        return null;
    }


    /**
     * Walks one member through the whole Home tab. A launcher that answers badge-count intents is
     * registered first, so the app has somewhere to send its unread count before MainActivity
     * starts.
     */
    @Test
    public void homeShowsTilesUnreadBadgeChatBannersAndTheDownloadDialog() throws Exception {
        // a launcher that takes badge counts
        ResolveInfo launcher = new ResolveInfo();
        // The package manager shadow answers queries for the BADGE_COUNT_UPDATE intent with this
        // entry, so code that looks for a launcher that takes badges finds one.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        signIn("S1234567A");
        MainActivity activity = start().get();

        GridView grid = activity.findViewById(R.id.gridView_home);
        String[] tiles = activity.getResources().getStringArray(R.array.home_keys);
        // There must be one grid cell per entry of home_keys, and each label is checked in the
        // same order.
        assertEquals(tiles.length, grid.getChildCount());
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(tiles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.textView_grid_item)).getText().toString());
        }
        // three messages, two unread: on the News tile and on the launcher icon
        BadgeView news = badgeOver(grid.getChildAt(8).findViewById(R.id.linearLayout1));
        assertTrue(news.isShown());
        assertEquals("2", news.getText().toString());
        Intent launcherBadge = null;
        // The loop keeps the last matching broadcast, so the assert checks the count that was sent
        // most recently. If none was sent, launcherBadge stays null and getIntExtra throws.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) launcherBadge = intent;
        }
        assertEquals(2, launcherBadge.getIntExtra("badge_count", -1));

        // This member's record allows chat, so the panel is visible and greets the member by name.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutChat).getVisibility());
        assertEquals("Hi Alex Tan, I'm Zoe! How can I help you today?",
                ((TextView) activity.findViewById(R.id.textViewChat)).getText().toString());

        // two banners; the Wellness one (index 1) loads its image from the stand-in and opens its link
        CustomViewFlipper flipper = activity.findViewById(R.id.viewflipper);
        assertEquals(2, flipper.getChildCount());
        // findViewById(1) finds the banner whose view id is 1. Flipping is stopped and that child
        // is shown, so the touch below lands on it and not on a banner that has flipped in.
        NetworkImageView wellness = flipper.findViewById(1);
        flipper.stopFlipping();
        flipper.setDisplayedChild(flipper.indexOfChild(wellness));
        // Each poll advances the main looper by 100 ms so the image response can be delivered, and
        // it stops once the view holds a decoded bitmap.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return wellness.getDrawable() instanceof BitmapDrawable;
        });
        assertTrue(wellness.getDrawable() instanceof BitmapDrawable);
        // A down and an up at the same point 50 ms apart form a tap. Idling 500 ms lets the click
        // handler start WebViewActivity with the banner's url and title extras.
        long t = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent web = started(activity, WebViewActivity.class.getName());
        assertEquals("https://app.carewell.example/v2/app/info/Wellness.html", web.getStringExtra("url"));
        assertEquals("Wellness", web.getStringExtra("title"));

        // the Health Record tile offers the companion app and opens its store page
        grid.performItemClick(grid.getChildAt(5), 5, 0);
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Carewell Health Record App", shadowOf(download).getTitle().toString());
        download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=com.carewell.healthrecord", started(activity, Intent.ACTION_VIEW).getDataString());
    }

    /**
     * A member whose company record has moved sees a notice banner and no chat panel, and Learn
     * More opens the new app's store page.
     */
    @Test
    public void migratedCompanyShowsItsNoticeAndAnUnverifiedContactIsAskedToVerify() throws Exception {
        signIn("S3456789D");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutBannerAIA).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.textViewBannerAIA)).getText().toString()
                .startsWith("Eastwind Logistics benefits have moved"));
        activity.findViewById(R.id.buttonLearnMore).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.eastwindcare",
                started(activity, Intent.ACTION_VIEW).getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutChat).getVisibility());

        // the stand-in holds the contact unverified: back on Home, the prompt shows and opens verification
        controller.pause().resume();
        settle();
        View verify = activity.findViewById(R.id.textViewVerify2FA);
        assertEquals(View.VISIBLE, verify.getVisibility());
        verify.performClick();
        assertEquals("Verify Contact", started(activity, ChangeContactActivity.class.getName()).getStringExtra("title"));
    }

    /**
     * Setting allowChat to Y on the backend's record for this member before launch turns the chat
     * panel on. The previous test shows that the same member otherwise has the panel hidden.
     */
    @Test
    public void chatPanelFollowsTheStandInsChatFlag() throws Exception {
        signIn("S3456789D");
        backend.member("S3456789D").put("allowChat", "Y");
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutChat).getVisibility());
        assertEquals("Hi Casey Ong, I'm Zoe! How can I help you today?",
                ((TextView) activity.findViewById(R.id.textViewChat)).getText().toString());
    }
}

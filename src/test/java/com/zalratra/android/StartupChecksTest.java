/*
 * Tests MainActivity's checks on start and on resume, with backend.data edited before the activity
 * starts. The cases are an update prompt with a notice, a maintenance window that warns, blocks or
 * is ignored, the offline alert, and the tab titles with the unread badge. Dialogs are looked up
 * by title among every dialog Robolectric recorded as shown, dismissed ones included. So after a
 * pause and resume, the tests compare how many dialogs with a title were shown in all, rather than
 * looking only at the latest one.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.readystatesoftware.viewbadger.BadgeView;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.model.AppLaunchManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's checks on each start and resume: update, notice, maintenance, connection; the tabs. */
public class StartupChecksTest extends BackendTestBase {

    /**
     * The controller is returned so a test can pause and resume the same activity and have its
     * resume checks run again.
     */
    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** The shown framework alert dialogs with this title, oldest first. */
    private static List<AlertDialog> dialogs(String title) {
        // getShownDialogs keeps dialogs after they are dismissed, so index 0 is the first showing
        // and index 1 the second. String.valueOf turns a null title into "null", which never
        // equals a real title.
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    /**
     * Formats with a 24-hour clock in the JVM's default time zone. For example, now - 3_600_000
     * gives the time one hour ago.
     */
    private static String at(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** The badge drawn over the view (BadgeView adds itself to the view's overlay). */
    private static BadgeView badgeOver(View view) {
        // Reads the overlay's private mOverlayViewGroup field by reflection, so this depends on
        // that framework field name. Returns the first BadgeView child, or null if there is none.
        ViewGroup overlay = ReflectionHelpers.getField(view.getOverlay(), "mOverlayViewGroup");
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof BadgeView) return (BadgeView) overlay.getChildAt(i);
        }
        return null;
    }


    @Test
    public void newVersionAndOneTimeNoticeArePrompted() throws Exception {
        signIn("S1234567A");
        backend.data.getJSONObject("options").put("androidversion_cl3", "1.2.0")
                .put("notice_cl3", "Panel clinics close early on 24 December.");
        AppLaunchManager.getInstance().setLaunchFlag(false);
        ActivityController<MainActivity> controller = start();

        // get(0) throws IndexOutOfBoundsException when no dialog with this title was shown, which
        // fails the test at this point.
        AlertDialog update = dialogs("New version is available").get(0);
        assertTrue(update.isShowing());
        assertFalse(shadowOf(update).isCancelable());
        assertEquals("Panel clinics close early on 24 December.", shadowOf(dialogs("Notice").get(0)).getMessage());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Drains started intents until the first ACTION_VIEW. If none is found, the queue returns
        // null and the loop throws NullPointerException.
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(store.getAction())) store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=" + controller.get().getPackageName(), store.getDataString());

        // back on the screen: the update is asked again, the notice is not
        controller.pause().resume();
        settle();
        // Two update dialogs in all means the prompt was shown again on resume. A notice count
        // still at one means the notice was not.
        assertEquals(2, dialogs("New version is available").size());
        assertEquals(1, dialogs("Notice").size());
    }

    @Test
    public void maintenanceWindowAroundNowBlocksOrWarnsAndAPastOneDoesNot() throws Exception {
        signIn("S1234567A");
        // The window runs from one hour before now to one hour after, since 3_600_000 ms is one
        // hour.
        long now = System.currentTimeMillis();
        JSONObject window = backend.data.getJSONObject("maintenance")
                .put("startDate", at(now - 3_600_000)).put("endDate", at(now + 3_600_000));
        ActivityController<MainActivity> controller = start();
        AlertDialog warning = dialogs("Scheduled maintenance").get(0);
        assertTrue(warning.isShowing());
        // With no dismissible field set, the dialog has a positive button, and clicking it closes
        // the dialog.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(warning.isShowing());

        // window is the same JSONObject held inside backend.data, so this change is what the next
        // resume reads.
        window.put("dismissible", false);
        controller.pause().resume();
        settle();
        // Index 1 is the dialog shown on resume. Index 0 is the warning dismissed above.
        AlertDialog blocking = dialogs("Scheduled maintenance").get(1);
        assertTrue(blocking.isShowing());
        assertFalse(shadowOf(blocking).isCancelable());
        assertEquals(View.GONE, blocking.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // Moves the window to two hours ago through one hour ago. A count still at two after
        // resuming shows that no third maintenance dialog appeared.
        window.put("startDate", at(now - 7_200_000)).put("endDate", at(now - 3_600_000));
        controller.pause().resume();
        settle();
        assertEquals(2, dialogs("Scheduled maintenance").size());
    }

    @Test
    public void noConnectionIsReported() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info reads as no connection. It is set before start so the startup
        // check sees it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        AlertDialog offline = dialogs("No Internet Connection").get(0);
        assertTrue(offline.isShowing());
        assertEquals("Please check your internet connection and try again. Thank you.", shadowOf(offline).getMessage());
    }

    @Test
    public void tabsShowTitlesAndTheUnreadBadge() throws Exception {
        signIn("S1234567A");
        MainActivity activity = start().get();

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        String[] titles = {"Home", "Clinic Locator", "eCard", "eClaims/Visits/Benefits", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            // Tab texts are trimmed before comparing, and the tabs must appear in exactly this
            // order.
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString().trim());
        }

        // two unread messages: hidden on Home, shown on the Home tab from the other tabs
        BadgeView badge = badgeOver(tabs.getTabAt(0).view);
        assertNotNull(badge);
        // Home is tab 0 and is selected at start, so the badge exists but is not shown.
        assertFalse(badge.isShown());
        // Selecting tab 4 leaves Home, and the badge must then show the unread count.
        tabs.getTabAt(4).select();
        settle();
        assertTrue(badge.isShown());
        assertEquals("2", badge.getText().toString());
    }
}

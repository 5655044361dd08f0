/*
 * Handles each Parse push. onPushReceive parses the com.parse.Data JSON and passes it to
 * showNotification. That method bumps the chat or message badge, reapplies the launcher badge, and
 * decides whether to post a system notification. The decision rests on three things: the process
 * lifecycle state, the resumed activity found by reflection, and whether any display is on. If the
 * React activity is current in the foreground, it also broadcasts NOTIFICATION_RELOAD_CHAT for
 * NativeMethods, and every push ends with a reloadBadgeCount broadcast.
 */
package com.zalratra.android.utility;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ChatUnderMaintenanceActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.model.ChatManager;
import com.zalratra.android.model.MessageCollection;
import com.parse.ParsePushBroadcastReceiver;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MHCCustomParsePushReceiver extends ParsePushBroadcastReceiver {
    private static String TAG = "MHCCustomParsePushReceiver";
    /**
     * Compared with getLocalClassName(), which drops the application package, so the React
     * activity is named by its path below that package.
     */
    private static String reactActivityName = "activity.MHCReactActivity";

    /**
     * Reads the framework's ActivityThread activity records by reflection. Returns the local class
     * name of the first record not marked paused, or "" when there are none or a reflective step
     * fails; failures are logged and reported to Flurry.
     */
    public static String getCurrentActivityName() {
        String activityName = "";
        try {
            final Class activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            final Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            final Map activities = (Map) activitiesField.get(activityThread);
            if (activities == null)
                return activityName;

            for (final Object activityRecord : activities.values()) {
                final Class activityRecordClass = activityRecord.getClass();
                final Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    final Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    activityName = activity.getLocalClassName();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get current activity.");
            FlurryAgent.onError(TAG + "_GetCurrentActivityError", e.getMessage(), e);
        }
        return activityName;
    }

    /**
     * Returns null when the extra is not valid JSON, and onPushReceive then drops the push.
     */
    private JSONObject parsePushData(Intent intent) {
        JSONObject jsonPush = null;
        try {
            jsonPush = new JSONObject(intent.getExtras().getString("com.parse.Data"));
        } catch (JSONException e) {
            e.printStackTrace();
            FlurryAgent.onError(TAG + "_GetParsePushDataError", e.getMessage(), e);
        }
        return jsonPush;
    }

    private void showNotification(JSONObject jsonPush, Context context) {
        Log.d(TAG, "sendNotification");
        Log.d(TAG, "Notification: " + jsonPush);

        // optString gives "" for a missing key, so a push without a title takes the non-chat path.
        String message = jsonPush.optString("alert");
        String title = jsonPush.optString("title");

        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "title: " + title);

        Bundle args = new Bundle();
        args.putString("message", message);

        // Chat pushes bump the chat badge and replace the body with a count: a badge of 1 becomes
        // 2 and reads "You have 2 new chat messages". Other pushes keep their alert and bump the
        // message badge.
        if (title.equalsIgnoreCase("mhcchat")) {
            int badge = ChatManager.getInstance().getBadgeCount() + 1;
            ChatManager.setBadgeCount(badge);
            message = "You have " + badge + " new chat " + (badge > 1 ? "messages" : "message");
        } else {
            // increase the unread message count
            MessageCollection.setBadgeCount(MessageCollection.getInstance().getBadgeCount() + 1);

            Intent intent = new Intent("reloadMessageList");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        try {
            // The combined message and chat count is passed to ShortcutBadger.applyCount; its exceptions are printed
            // and swallowed.
            final int badge = MessageCollection.getInstance().getBadgeCount() + ChatManager.getInstance().getBadgeCount();
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badge);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only CREATED counts as background; the process lifecycle sits there when no activity is
        // started, while STARTED or RESUMED mean one is visible.
        Boolean isAppInBackground = ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED;
        Log.d(TAG, "isAppOnBackGround=" + isAppInBackground);

        // no notification while the chat screen is in the foreground and the screen is on
        if ((!isAppInBackground && !getCurrentActivityName().equals(reactActivityName)) || isAppInBackground || !isScreenOn2(context)) {
            Intent intent = new Intent(context, MainActivity.class);
            if(title.equalsIgnoreCase("mhcchat")) {
                intent.putExtra("launchChat", true);
            }

            Notification notification = null;
            // In background, with the React activity current, or for a non-chat push, the target
            // is MainActivity with CLEAR_TOP. A chat push while another activity is in front opens
            // ChatUnderMaintenanceActivity instead, and because that is a new Intent the
            // launchChat extra is lost.
            if(isAppInBackground || getCurrentActivityName().equals(reactActivityName) || !title.equalsIgnoreCase("mhcchat")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(context, ChatUnderMaintenanceActivity.class);
            }
            // Posted on channel cl3Channel, which the block below creates on Android O and later
            // before notify; setDefaults(-1) is DEFAULT_ALL.
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "cl3Channel")
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("MHC Clinic Network Locator")
                    .setContentIntent(android.app.PendingIntent.getActivity(context, 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(-1);

            // The white icon replaces the small icon set above, and a tint color is added.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.mipmap.ic_launcher_white)
                .setColor(context.getResources().getColor(R.color.lightBlue));
            }

            // Priority 1 is PRIORITY_HIGH, used only for chat pushes.
            if (title.equalsIgnoreCase("mhcchat") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(1);
            }

            notification = builder.build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel =
                        new NotificationChannel("cl3Channel", "cl3ChannelName",importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Both branches post under id 998, so each push replaces the previous notification
            // rather than stacking.
            if(title.equalsIgnoreCase("mhcchat")) {
                notificationManager.notify(998, notification);
            }else
                notificationManager.notify(998, notification);
        }

        if(!isAppInBackground && getCurrentActivityName().equals(reactActivityName)) {
            Intent broadcastIntent = new Intent("NOTIFICATION_RELOAD_CHAT");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }

        // Sent for every parsed push, whether or not a notification was posted.
        Intent broadcastIntent1 = new Intent("reloadBadgeCount");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent1);
    }

    /**
     * Does not call super, so this receiver alone decides which notification appears.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject jsonPush = parsePushData(intent);
        if (jsonPush != null)
            showNotification(jsonPush, context);
    }

    /**
     * From API 20 the screen counts as on if any display is not STATE_OFF, so dozing or dimmed
     * states count as on; older versions ask PowerManager.
     */
    public boolean isScreenOn2(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // KITKAT_WATCH === 20
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }
}

/*
 * Hosts the app's tabbed home screen and keeps the device's push channels in step with the
 * signed-in account. The screen is a ViewPager with swiping turned off, tied to a TabLayout, with
 * a badge on the first tab and dialogs for updates, notices, maintenance and lost connectivity.
 * onCreate checks the channel list saved on the Parse installation, then either resubscribes or
 * clears it, and registers local broadcast receivers that later refresh the badge, add or drop
 * chat channels, or open the account setup screen. The isSubscribed flag and pendingSubscribeTask
 * hold a chat-channel removal back until an in-flight subscription save has succeeded. onResume
 * asks the server again for launch info, maintenance state and the family list each time the
 * screen returns.
 */
package com.zalratra.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zalratra.android.R;
import com.zalratra.android.model.AppLaunchManager;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.ChatManager;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.MaintenanceManager;
import com.zalratra.android.model.MessageCollection;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.InternetChecker;
import com.zalratra.android.utility.MHCViewPager;
import com.zalratra.android.utility.cache.ViewCache;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import app.adapter.HomePagerAdapter;
import app.ecard.ClinicListFragment;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's page-change listener in onCreate, so each tab switch updates
 * currentPosition and the badge.
 */
public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    /**
     * Set to false at the end of onCreate and to true at the start of onDestroy; being static,
     * other code can read it without holding a reference to this activity.
     */
    public static boolean isDestroyed;
    /**
     * Reset to false on every onCreate; as a static it is shared by all instances of the activity.
     */
    public static Boolean hasLaunched;
    /**
     * Kept so that a second update prompt is not stacked on one already showing, and so that
     * onPause can dismiss it.
     */
    private AlertDialog appLaunchDialog;
    private BadgeView badgeView;
    /**
     * Index of the selected tab, written by onPageSelected; updateBadgeCount hides the badge while
     * it is 0.
     */
    public static int currentPosition;
    /**
     * Non-null while a setup screen opened from a relogin or OTP broadcast is still open;
     * onActivityResult clears it for request 100, so repeated broadcasts launch only one setup
     * screen.
     */
    private Intent setupAccountIntent;
    private AlertDialog maintenanceDialog;
    /**
     * Supplier of the React Native AsyncStorage SQLite database; subscribeToChannels writes the
     * open chat into it and unsubscribeAllChannels clears and closes it.
     */
    private ReactDatabaseSupplier catalystStorage;
    /**
     * A chat-channel removal that was deferred because a subscription was still saving; it is run
     * after that save succeeds.
     */
    private Runnable pendingSubscribeTask;
    /**
     * False from the moment subscribeToChannels starts fetching the open chat until its
     * installation save succeeds; onCreate starts it at true.
     */
    private boolean isSubscribed;
    private HomePagerAdapter pagerAdapter;
    /**
     * Static so that other screens can switch tabs; onBackPressed and getViewPager read it.
     */
    public static MHCViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Fires on "reloadBadgeCount" and recomputes the tab badge.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            updateBadgeCount();
        }
    };

    /**
     * Fires on "NOTIFICATION_SUBCRIBE_TO_CHANNEL"; it clears local storage and every channel, and
     * the success callback then subscribes again for the current account.
     */
    private BroadcastReceiver subscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            unsubscribeAllChannels();
        }
    };

    /**
     * Expects the chat id in the "chatUUID" extra and subscribes to that chat's channel with
     * retries allowed.
     */
    private BroadcastReceiver addChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String chatUuid = i.getStringExtra("chatUUID");
            subscribeChatChannel(chatUuid, true);
        }
    };

    /**
     * Expects the chat id in the "chatUUID" extra; the removal is deferred if a subscription is
     * still in flight.
     */
    private BroadcastReceiver removeChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String chatUuid = i.getStringExtra("chatUUID");
            unsubscribeChatChannel(chatUuid, true);
        }
    };

    /**
     * Opens the setup screen with the broadcast's extras, unless one is already open.
     */
    private BroadcastReceiver reloginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            openSetupAccountFromRelogin(i);
        }
    };

    /**
     * Same path as the relogin receiver, triggered by "NOTIFICATION_PROMPT_OTP".
     */
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            openSetupAccountFromOtp(i);
        }
    };

    /**
     * Adds the channel "ch_chat_<uuid>" to the installation and saves it in the background; for
     * uuid "abc" that gives "ch_chat_abc", and a null uuid gives "ch_chat_null" by string
     * concatenation. Unlike unsubscribeChatChannel, it does not wait on isSubscribed.
     */
    private void subscribeChatChannel(final String chatUuid, final Boolean retryOnError) {
        ArrayList<String> channelList = new ArrayList<>();
        String installationChannel = "ch_chat_" + chatUuid;
        channelList.add(installationChannel);
        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
        // addAllUnique keeps the channel only once, even when the same add broadcast arrives
        // twice.
        ParseInstallation.getCurrentInstallation().addAllUnique("channels", channelList);
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                // On success it only logs the installation id, device token and the full channel
                // list.
                if (e == null) {
                    Log.d("MainActivity", "Subscribe to channel successfully");
                    ParseObject installation = ParseInstallation.getCurrentInstallation();
                    Log.d("MainActivity", "parse installationId = " + installation.getString("installationId"));
                    Log.d("MainActivity", "parse deviceToken = " + installation.getString("deviceToken"));
                    ArrayList<String> list = (ArrayList<String>) installation.get("channels");
                    if (list != null) {
                        for (String channel: list) {
                            Log.d("MainActivity", "parse channel = " + channel);
                        }
                    }
                } else {
                    Log.e("MainActivity", "Failed to subscribe to channel", e);
                    FlurryAgent.onError("MainActivity_ParseCreateInstallationResponseError", e.getMessage(), e);
                    // recreateInstallation is called only when the caller allowed a retry and
                    // Parse returned code 135 or 101; other failures are only logged and reported.
                    if (retryOnError && (e.getCode() == 135 || e.getCode() == 101)) {
                        recreateInstallation();
                    }
                }
            }
        });
    }
    /**
     * Builds the key under which subscribeToChannels stores the open chat. The NRIC is lowercased,
     * so "S123A" and "s123a" map to the same key; a null nric throws NullPointerException.
     */
    private String getChatStorageKey(String nric) {
        String storageKey = "com.mhc.cliniclocator_mhcchat_chat" + nric.toLowerCase();
        return storageKey;
    }

    /**
     * Returns true only when Google Play services reports SUCCESS. A user-resolvable problem shows
     * Google's error dialog with request code 9000, and any other problem finishes the activity;
     * both cases return false, and onCreate then skips channel setup.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,9000).show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Clears and closes the React storage first, then removes the whole "channels" field and
     * saves. Only after a successful save does it call subscribeToChannels(true), so the channels
     * are rebuilt for the account now signed in.
     */
    private void unsubscribeAllChannels() {
        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        catalystStorage.clearAndCloseDatabase();
        installation.remove("channels");
        installation.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("MainActivity", "Unsubscribe to channel successfully");
                    subscribeToChannels(true);
                } else {
                    Log.e("MainActivity", "Failed to unsubscribe", e);
                    FlurryAgent.onError("MainActivity_ParseUnsubscribeChannelsResponseError", e.getMessage(), e);
                    // Unlike the chat variants, this path always allows the recreate step for
                    // codes 135 and 101.
                    if (e.getCode() == 135 || e.getCode() == 101) {
                        recreateInstallation();
                    }
                }
            }
        });
    }

    /**
     * Asks AppLaunchManager whether a newer version exists for the current user. On error it
     * returns silently, without the "appLaunchComplete" broadcast or any dialog; on success it
     * broadcasts first, then may show the update prompt and a one-time notice.
     */
    private void fetchAppLaunchInfo() {
        AppLaunchManager.checkLatestVersion(UserAccount.getInstance(), null, new ResultCallback() {
            public void onStart() {
                Log.d("MainActivity", "appLaunchWebService - beforeSend");
            }
            public void onResult(Object result, ErrorInfo error) {
                Log.d("MainActivity", "appLaunchWebService - onComplete");
                if (error != null) {
                    return;
                }
                Intent completeIntent = new Intent("appLaunchComplete");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(completeIntent);
                // The result is unboxed from Boolean, so a null result with no error would throw
                // NullPointerException here.
                boolean hasNewVersion = (Boolean) result;
                if (hasNewVersion) {
                    //prompt and link
                    if (appLaunchDialog != null && appLaunchDialog.isShowing()) {
                        Log.d("MainActivity", "mAppLaunchDialog.isShowing()");
                        return;
                    }
                    // Skips the dialog when the activity is finishing, since a dialog shown on a
                    // window being torn down can fail with a bad token.
                    if (!isFinishing()) {
                        appLaunchDialog = new AlertDialog.Builder(MainActivity.this)
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setTitle("New version is available")
                                .setMessage("Download the latest version to experience the latest improvement")
                                .setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                                try {
                                                    // The market: URI opens the Play Store app; if no
                                                    // activity handles it, the catch opens the same
                                                    // listing through the web URL instead.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException ex) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                                // The dialog cannot be cancelled by tapping outside,
                                                // so this button is its only exit.
                                                dialog.cancel();
                                            }
                                        }).show();
                    }
                }

                // The notice is shown only when it is non-null, is not the literal text "null",
                // and the launch flag is still false. The flag is set before the dialog appears,
                // so later resumes skip it. Any exception here, including unboxing a null flag, is
                // caught and printed.
                try {
                    String notice = AppLaunchManager.getInstance().getNotice();
                    Boolean isPromptOnFirstLaunch = AppLaunchManager.getInstance().getLaunchFlag();
                    Log.d("MainActivity", "notice: " + notice);
                    if (notice != null && !notice.equals("null") && !isPromptOnFirstLaunch) {
                        AppLaunchManager.getInstance().setLaunchFlag(true);
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Notice")
                                .setMessage(notice)
                                .setCancelable(false)
                                .setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds the foreground activity by reflection on ActivityThread: it reads the private
     * mActivities map and returns the activity of the first record whose paused field is false. It
     * returns null when the map is null, when every record is paused, or when any reflective step
     * throws; the throw is caught and logged. If several records are unpaused, the map's iteration
     * order decides which one is returned.
     */
    public static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            if(activities == null)
                return null;

            for(Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if(!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }
        } catch(Exception el) {
            Log.e("MainActivity", "Cannot get current activity.");
        }
        return activity;
    }

    /**
     * Fetches the maintenance state and shows or removes a maintenance dialog. The dialog is built
     * on whichever activity getCurrentActivity reports, so it can appear over another screen that
     * is in front.
     */
    private void checkMaintenance() {
        MaintenanceManager.fetchMaintenance(null, new ResultCallback() {
            public void onStart() {
            }
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    return;
                }
                MaintenanceManager objectCopy = (MaintenanceManager) result;
                MaintenanceManager object = objectCopy;

                // The window test reads the static fields of MaintenanceManager; the returned
                // object is only checked for non-null. Both bounds are exclusive, so when now
                // equals startDate, after() is false and nothing is shown.
                Date now = new Date();
                boolean isPublished = false;
                if (object != null && MaintenanceManager.publish &&
                        now.after(MaintenanceManager.startDate) && now.before(MaintenanceManager.endDate)) {
                    isPublished = true;
                }
                if (isPublished) {
                    // Leaves an already showing dialog alone instead of stacking a copy on top of
                    // it.
                    if (maintenanceDialog != null && maintenanceDialog.isShowing()) {
                        Log.d("MainActivity", "maintenanceAlert.isShowing()");
                        return;
                    }
                    if (!isFinishing() && getCurrentActivity() != null) {
                        // The non-dismissible variant has no buttons and cannot be cancelled. It
                        // stays up until a later check finds the window closed, or until onPause
                        // dismisses it.
                        if (MaintenanceManager.dismissible) {
                            maintenanceDialog = new AlertDialog.Builder(getCurrentActivity())
                                    .setCancelable(false)
                                    .setTitle(MaintenanceManager.title)
                                    .setMessage(MaintenanceManager.message)
                                    .setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                        } else {
                            maintenanceDialog = new AlertDialog.Builder(getCurrentActivity())
                                    .setCancelable(false)
                                    .setTitle(MaintenanceManager.title)
                                    .setMessage(MaintenanceManager.message).show();

                        }
                    }
                } else {
                    // Outside the window, any dialog left from an earlier check is dismissed.
                    if (maintenanceDialog != null) {
                        maintenanceDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Builds the analytics user id as ANDROID_ID, then "_" and the OS release, then "_" and
     * recordId when present, for example "<id>_<release>_<recordId>". Crashlytics receives the
     * recordId alone, and only when it is non-empty.
     */
    private void updateUserTracking() {
        UserAccount user = UserAccount.getInstance();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String userTracking = androidId + "_" + Build.VERSION.RELEASE;

        if (user.recordId != null && !user.recordId.equals("")) {
            FirebaseCrashlytics.getInstance().setUserId(user.recordId);
            userTracking += "_" + user.recordId;
        }

        FlurryAgent.setUserId(userTracking);
    }

    /**
     * Opens the setup screen with request code 100 and copies the broadcast's extras into it;
     * nothing happens while setupAccountIntent is non-null.
     */
    private void openSetupAccountFromOtp(Intent i) {
        if (setupAccountIntent == null) {
            setupAccountIntent = new Intent(this, SetupAccountActivity.class);
            setupAccountIntent.putExtras(i.getExtras());
            startActivityForResult(setupAccountIntent, 100);
        }
    }

    /**
     * Same as openSetupAccountFromOtp, including the shared setupAccountIntent guard, so an OTP
     * prompt and a relogin prompt cannot open two setup screens.
     */
    private void openSetupAccountFromRelogin(Intent i) {
        if (setupAccountIntent == null) {
            setupAccountIntent = new Intent(this, SetupAccountActivity.class);
            setupAccountIntent.putExtras(i.getExtras());
            startActivityForResult(setupAccountIntent, 100);
        }
    }

    /**
     * Reached after installation saves fail with code 135 or 101; its body writes a single debug
     * line.
     */
    private void recreateInstallation() {
        Log.d("MainActivity", "recreateParseInstallationObject");
    }

    /**
     * Adds the unread counts from MessageCollection and ChatManager. The badge shows the sum only
     * when it is above zero and the Home tab is not selected; for example, 2 messages plus 3 chats
     * on tab 1 show "5", while on tab 0 the badge is hidden.
     */
    private void updateBadgeCount() {
        int badgeCount = 0;
        MessageCollection messageCollection = MessageCollection.getInstance();
        badgeCount += messageCollection.getBadgeCount();
        ChatManager chatManager = ChatManager.getInstance();
        badgeCount += chatManager.getBadgeCount();
        // badgeView is null until onCreate creates it, so badge broadcasts that arrive earlier do
        // nothing.
        if (badgeView != null) {
            if (badgeCount > 0 && currentPosition != 0) {
                badgeView.setText(String.valueOf(badgeCount));
                badgeView.show();
            } else {
                if (badgeView.isShown()) {
                    badgeView.hide();
                }
            }
        }
    }

    /**
     * Removes "ch_chat_<uuid>" from the installation. While a subscription is still in flight, it
     * stores a retry in pendingSubscribeTask instead; that field holds a single task, so only the
     * latest deferred removal survives.
     */
    private void unsubscribeChatChannel(final String chatUuid, final Boolean retryOnError) {
        if (isSubscribed) {
            // Clearing the task first means that, when it is run from the subscribe callback, it
            // is not run again after the next subscription.
            pendingSubscribeTask = null;
            ArrayList<String> channelList = new ArrayList<>();
            String installationChannel = "ch_chat_" + chatUuid;
            channelList.add(installationChannel);
            ParseInstallation.getCurrentInstallation().removeAll("channels", channelList);
            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d("MainActivity", "Unsubscribe to channel successfully");
                        ParseObject installation = ParseInstallation.getCurrentInstallation();
                        Log.d("MainActivity", "parse installationId = " + installation.getString("installationId"));
                        Log.d("MainActivity", "parse deviceToken = " + installation.getString("deviceToken"));
                        ArrayList<String> list = (ArrayList<String>) installation.get("channels");
                        if (list != null) {
                            for (String channel: list) {
                                Log.d("MainActivity", "parse channel = " + channel);
                            }
                        }
                    } else {
                        Log.e("MainActivity", "Failed to unsubscribe to channel", e);
                        FlurryAgent.onError("MainActivity_ParseCreateInstallationResponseError", e.getMessage(), e);
                        if (retryOnError && (e.getCode() == 135 || e.getCode() == 101)) {
                            recreateInstallation();
                        }
                    }
                }
            });
        } else {
            // Retried once the channel subscription has completed
            pendingSubscribeTask = new Runnable() {
                public void run() {
                    unsubscribeChatChannel(chatUuid, true);
                }
            };
        }
    }

    /**
     * Fetches the Firebase instance token and sets it on the Parse installation without saving; a
     * later saveInBackground of the installation carries it. Failures are ignored because only a
     * success listener is attached.
     */
    private void refreshDeviceToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            public void onSuccess(InstanceIdResult result) {
                String deviceToken = result.getToken();
                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                parseInstallation.setDeviceToken(deviceToken);
            }
        });
    }

    /**
     * For a signed-in user with an NRIC, it adds the account channel "ch" + uppercase NRIC + "_" +
     * program id; NRIC "s123a" with program 7 gives "chS123A_7". When chat is allowed, it first
     * adds the open chat's channel and stores that chat locally, then saves. Signed-out users have
     * all channels removed. updateUserTracking runs at the end straight away, without waiting for
     * any save.
     */
    private void subscribeToChannels(final Boolean retryOnError) {
        Log.d("MainActivity", "subcribeToChannel");
        UserAccount account = UserAccount.getInstance();
        ArrayList<String> channelList = new ArrayList<>();
        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        if (account.loggedIn && account.nric != null && !account.nric.equals("")) {
            try {
                String installationChannel = "ch" + account.nric.toUpperCase() + "_" + account.program.id;
                channelList.add(installationChannel);
                installation.addAllUnique("channels", channelList);
                // A null allowChat or program throws inside the try; the catch below only prints
                // it, and no save happens on that call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && account.allowChat.equals("Y")) {
                    // Cleared here so that removal broadcasts arriving during the fetch and save
                    // are deferred rather than racing this save.
                    isSubscribed = false;
                    ChatManager.fetchLastNotClosedChat(new ResultCallback() {
                        public void onStart() {
                        }

                        public void onResult(Object result, ErrorInfo error) {
                            ParseObject installation = ParseInstallation.getCurrentInstallation();
                            // When the fetch fails or finds no open chat, it skips the chat
                            // channel and storage write, but the installation is still saved below
                            // with the account channel.
                            if (error == null && result != null) {
                                JSONObject chatJson = (JSONObject) result;
                                ArrayList<String> channelList = new ArrayList<>();
                                String installationChannel = "ch_chat_" + chatJson.optString("uuid");
                                channelList.add(installationChannel);
                                installation.addAllUnique("channels", channelList);
                                // The stored record wraps the chat JSON under "chat" with an empty
                                // "chats" array, keyed by the lowercased NRIC.
                                String storageKey = getChatStorageKey(UserAccount.getInstance().nric);
                                SQLiteStatement statement = null;
                                try {
                                    JSONObject jChatWrapper = new JSONObject();
                                    jChatWrapper.put("chat", chatJson);
                                    jChatWrapper.put("chats", new JSONArray());
                                    jChatWrapper.put("giftedChat", null);
                                    // INSERT OR REPLACE overwrites any earlier record under the
                                    // same key. The transaction is marked successful only after
                                    // execute runs, so a failure in between makes endTransaction
                                    // roll it back.
                                    statement = catalystStorage.get().compileStatement("INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?);");
                                    catalystStorage.get().beginTransaction();
                                    statement.clearBindings();
                                    statement.bindString(1, storageKey);
                                    statement.bindString(2, jChatWrapper.toString());
                                    statement.execute();
                                    catalystStorage.get().setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        // Kept in its own try because, if compileStatement threw
                                        // before beginTransaction, there is no transaction to end
                                        // and this call throws.
                                        catalystStorage.get().endTransaction();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (statement != null) {
                                        statement.close();
                                    }
                                }
                            }
                            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Log.d("MainActivity", "Subscribe to channel successfully");
                                        ParseObject installation = ParseInstallation.getCurrentInstallation();
                                        Log.d("MainActivity", "parse installationId = " + installation.getString("installationId"));
                                        Log.d("MainActivity", "parse deviceToken = " + installation.getString("deviceToken"));
                                        ArrayList<String> list = (ArrayList<String>) installation.get("channels");
                                        if (list != null) {
                                            for (String channel: list) {
                                                Log.d("MainActivity", "parse channel = " + channel);
                                            }
                                        }
                                        // The pending removal runs only after a successful save.
                                        // On failure isSubscribed stays false, so chat removals
                                        // keep being deferred until a later subscription succeeds.
                                        isSubscribed = true;
                                        if (pendingSubscribeTask != null) {
                                            pendingSubscribeTask.run();
                                        }
                                    } else {
                                        Log.e("MainActivity", "Failed to subscribe to channel", e);
                                        FlurryAgent.onError("MainActivity_ParseCreateInstallationResponseError", e.getMessage(), e);
                                        if (retryOnError && (e.getCode() == 135 || e.getCode() == 101)) {
                                            recreateInstallation();
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // The path without chat saves straight away; it sets isSubscribed only on
                    // success and never clears it first.
                    ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.d("MainActivity", "Subscribe to channel successfully");
                                ParseObject installation = ParseInstallation.getCurrentInstallation();
                                Log.d("MainActivity", "parse installationId = " + installation.getString("installationId"));
                                Log.d("MainActivity", "parse deviceToken = " + installation.getString("deviceToken"));
                                ArrayList<String> list = (ArrayList<String>) installation.get("channels");
                                if (list != null) {
                                    for (String channel: list) {
                                        Log.d("MainActivity", "parse channel = " + channel);
                                    }
                                }
                                isSubscribed = true;
                                if (pendingSubscribeTask != null) {
                                    pendingSubscribeTask.run();
                                }
                            } else {
                                Log.e("MainActivity", "Failed to subscribe to channel", e);
                                FlurryAgent.onError("MainActivity_ParseCreateInstallationResponseError", e.getMessage(), e);
                                if (retryOnError && (e.getCode() == 135 || e.getCode() == 101)) {
                                    recreateInstallation();
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Signed out, or with no NRIC: the whole channel list is dropped, so no pushes target
            // this device.
            installation.remove("channels");
            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d("MainActivity", "Unsubscribe to channel successfully");
                        ParseObject installation = ParseInstallation.getCurrentInstallation();
                        Log.d("MainActivity", "parse installationId = " + installation.getString("installationId"));
                        Log.d("MainActivity", "parse deviceToken = " + installation.getString("deviceToken"));
                        ArrayList<String> list = (ArrayList<String>) installation.get("channels");
                        if (list != null) {
                            for (String channel: list) {
                                Log.d("MainActivity", "parse channel = " + channel);
                            }
                        }
                    } else {
                        Log.e("MainActivity", "Failed to unsubscribe to channel", e);
                        FlurryAgent.onError("MainActivity_ParseCreateInstallationResponseError", e.getMessage(), e);
                        if (retryOnError && (e.getCode() == 135 || e.getCode() == 101)) {
                            recreateInstallation();
                        }
                    }
                }
            });
        }
        updateUserTracking();
    }

    /**
     * Email-login programs post the stored email, program id, dependant flag and password; on
     * success the user is saved, and on error nothing is saved. Other programs fetch the login
     * agreement: a 401 opens the set-password screen, while success and any other error both save
     * the user.
     */
    private void reauthenticateUser() {
        UserAccount user = UserAccount.getInstance();
        if (user.program.emailLogin) {
            JSONObject params = new JSONObject();
            try {
                params.put("email", user.email);
                params.put("programId", user.program.id);
                params.put("isDependant", user.dependant);
                params.put("password", user.password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            user.postLoginAgreement(params, new ResultCallback() {
                @Override
                public void onStart() {
                }
                @Override
                public void onResult(Object result, ErrorInfo error) {
                    if (error != null) {
                        return;
                    }
                    UserAccount.getInstance().save();
                }
            });
        } else {
            user.fetchLoginAgreement(null, new ResultCallback() {
                @Override
                public void onStart() {
                }
                @Override
                public void onResult(Object result, ErrorInfo error) {
                    if (error != null && error.code == 401) {
                        Intent intent = new Intent(MainActivity.this, SetPasswordEclaimsActivity.class);
                        startActivity(intent);
                        return;
                    }
                    UserAccount.getInstance().save();
                }
            });
        }
    }

    /**
     * Sends the NRIC, or "" when it is null, for verification. A 409 marks the contact as
     * unverified and saves; other errors change nothing; success marks it verified and calls
     * saveAndReset.
     */
    private void verifyNric() {
        final UserAccount user = UserAccount.getInstance();
        JSONObject params = new JSONObject();
        try {
            String nric = (user.nric != null) ? user.nric: "";
            params.put("nric", nric);
            user.verifyAccount(params, new ResultCallback() {
                public void onStart() {

                }
                public void onResult(Object result, ErrorInfo error) {
                    if (error != null) {
                        if (error.code == 409) {
                            user.contactVerified = false;
                            user.save();
                        }
                        return;
                    }
                    user.contactVerified = true;
                    user.saveAndReset();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the family list on every resume; the callback ignores both the result and any
     * error.
     */
    public void syncAccount() {
        UserAccount user = UserAccount.getInstance();
        user.getFamily(null, new BooleanCallback() {
            public void onStart() {
            }
            public void onResult(Object result, boolean clear, ErrorInfo error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the setup request (code 100) is handled; clearing the field lets the next relogin
        // or OTP broadcast open setup again.
        if (requestCode == 100) {
            setupAccountIntent = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any tab other than the first animates to Home; only from Home does the default
        // back action run.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate");
        setContentView(R.layout.activity_main);
        // Must be set before the channel calls below, because unsubscribeAllChannels clears this
        // storage.
        catalystStorage = ReactDatabaseSupplier.getInstance(getApplicationContext());
        // Starts true so that chat removals are not deferred until a chat subscription actually
        // begins.
        isSubscribed = true;
        pendingSubscribeTask = null;
        final UserAccount user = UserAccount.getInstance();
        // Preloads the React view only when chat is allowed; allowChat must be non-null here or
        // equals throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && user.allowChat.equals("Y")) {
            ViewCache.preload(this, MHCReactActivity.clinicLocator);
        }
        updateUserTracking();
        refreshDeviceToken();
        // If the saved channels are missing or already include this account's channel, it
        // resubscribes; otherwise they belong to another account, so everything is cleared first.
        // Saved ["chS1_7"] with user S1 in program 7 resubscribes, while user S2 takes the clear
        // path. A null NRIC builds "ch_<id>".
        if (checkPlayServices()) {
            ArrayList<String> channelList;
            ParseObject installation = ParseInstallation.getCurrentInstallation();
            String currentChannelName = "ch" + (user.nric != null ? user.nric.toUpperCase() : "") + "_" + user.program.id;
            channelList = (ArrayList<String>) installation.get("channels");
            if (channelList == null || channelList.contains(currentChannelName)) {
                subscribeToChannels(true);
            } else {
                unsubscribeAllChannels();
            }
        }

        // Setup is opened for signed-out users and for email-login programs not on the new flow;
        // firstTime is cleared and saved right away.
        if (!user.loggedIn || (user.program.emailLogin && !user.newFlow)) {
            startActivity(new Intent(this, SetupAccountActivity.class));
            user.firstTime = false;
            user.save();
        } else {
            if (!user.newFlow) {
                verifyNric();
            }

            // Reauthenticates on the new flow, or for a non-dependant on login mode 1 with login
            // allowed and a stored password.
            if (user.newFlow || (!user.dependant && user.program.loginMode == 1 && user.allowLogin.equals("Y") && !user.password.equals(""))) {
                reauthenticateUser();
            }
        }

        hasLaunched = false;
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this);
        viewPager = (MHCViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // With swiping off, tabs change only through tab taps or code calling setCurrentItem.
        viewPager.setPagingEnabled(false);
        viewPager.addOnPageChangeListener(this);

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Gravity 1 is TabLayout.GRAVITY_CENTER and mode 0 is TabLayout.MODE_SCROLLABLE.
        tabLayout.setTabGravity(1);
        tabLayout.setTabMode(0);
        tabLayout.setupWithViewPager(viewPager);

        // The first child of TabLayout is its tab strip, and the strip's first child is the Home
        // tab view, which the badge is anchored to.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        View v = vg.getChildAt(0);

        badgeView = new BadgeView(this, v);
        badgeView.setBadgeBackgroundColor(Color.parseColor("red"));
        updateBadgeCount();

        // Home tabs as default
        currentPosition = 0;

        // LocalBroadcastManager delivers only broadcasts sent inside this app process; each
        // receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver, new IntentFilter("reloadBadgeCount"));
        LocalBroadcastManager.getInstance(this).registerReceiver(subscribeReceiver, new IntentFilter("NOTIFICATION_SUBCRIBE_TO_CHANNEL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(addChatReceiver, new IntentFilter("NOTIFICATION_ADD_CHAT_CHANNEL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(removeChatReceiver, new IntentFilter("NOTIFICATION_REMOVE_CHAT_CHANNEL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloginReceiver, new IntentFilter("NOTIFICATION_PROMPT_RELOGIN"));
        LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, new IntentFilter("NOTIFICATION_PROMPT_OTP"));
        MainActivity.isDestroyed = false;

        if (getIntent().getBooleanExtra("launchChat", false)) {
            // The chat screen opens only for a fresh launch, not when the app is reopened from
            // recents with the same intent; the extra is removed so this instance does not act on
            // it again.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                getIntent().removeExtra("launchChat");
                startActivity(new Intent(this, MHCReactActivity.class));
            }
        }

        // Shows a blocking dialog when the check reports no connection; any exception from
        // starting the check is swallowed.
        try {
            new InternetChecker(new InternetChecker.InternetCallback(){
                public void onInternetChecked(Boolean isAvailable) {
                    Log.d("MainActivity", "internet available? " + isAvailable);
                    if (!isAvailable) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("No Internet Connection")
                                .setMessage("Please check your internet connection and try again. Thank you.")
                                .setCancelable(false)
                                .setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).create().show();
                    }
                }
            });
        } catch(Exception e) {}
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so readers see the flag as early as possible.
        MainActivity.isDestroyed = true;
        super.onDestroy();
        Log.d("MainActivity", "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addChatReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeChatReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions 0 to 4 map to one analytics event each; position 1 also shows the clinic
        // prompt, and other positions log nothing.
        Log.d("MainActivity", "onPageSelected: " + position);
        currentPosition = position;
        updateBadgeCount();

        if (position == 0) {
            FlurryAgent.logEvent("MainActivity_HomeTabAction");
        } else if (position == 1) {
            FlurryAgent.logEvent("MainActivity_ClinicLocatorTabAction");
            ClinicListFragment.showPhpcPrompt(MainActivity.this);
        } else if (position == 2) {
            FlurryAgent.logEvent("MainActivity_MemberEcardTabAction");
        } else if (position == 3) {
            FlurryAgent.logEvent("MainActivity_EclaimsPortalTabAction");
        } else if (position == 4) {
            FlurryAgent.logEvent("MainActivity_SettingsTabAction");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "onPause");

        // Both dialogs are dismissed when the screen leaves the foreground; onResume checks again
        // and shows them anew if still needed.
        if (appLaunchDialog != null) {
            appLaunchDialog.dismiss();
        }

        if (maintenanceDialog != null) {
            maintenanceDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume");
        // Runs on every resume, so the update prompt, notice check and maintenance state are
        // refreshed each time the user comes back.
        fetchAppLaunchInfo();
        checkMaintenance();
        syncAccount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens an analytics session that onStop closes, so each session matches the time the
        // screen is visible.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("MainActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Returns the static pager, which is shared by every instance.
     */
    public ViewPager getViewPager(){
        return viewPager;
    }
}

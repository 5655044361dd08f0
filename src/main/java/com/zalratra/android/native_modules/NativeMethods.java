/*
 * Connects React Native to the app's chat, badge and account state. JavaScript calls the
 * @ReactMethod entries to read or update the logged-in UserAccount, clear the chat badge, play a
 * sound, and ask local receivers to add or remove chat channels by broadcast. Going the other way,
 * a local receiver registered in the constructor turns each NOTIFICATION_RELOAD_CHAT broadcast
 * into a ReloadChatEvent for JavaScript. MHCCustomParsePushReceiver sends that broadcast. The
 * receiver stays registered until onCatalystInstanceDestroy.
 */
package com.zalratra.android.native_modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.model.ChatManager;
import com.zalratra.android.model.MessageCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMethods extends ReactContextBaseJavaModule {
    private static final String TAG = "NativeMethods";

    /**
     * Runs on each NOTIFICATION_RELOAD_CHAT local broadcast and only forwards to reloadChat; the
     * intent's extras are not read.
     */
    private BroadcastReceiver reloadChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            reloadChat();
        }
    };

    /**
     * Kept so the receiver is unregistered from the same context and so reloadChat can reach the
     * JavaScript event emitter.
     */
    ReactApplicationContext reactContext;
    WritableMap params = Arguments.createMap();

    /**
     * Each module instance registers its own receiver here, so onCatalystInstanceDestroy must
     * remove it.
     */
    public NativeMethods(ReactApplicationContext context) {
        super(context);

        reactContext = context;

        // register to receive local broadcasts from ParsePushReceiver
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(reactContext).registerReceiver(reloadChatReceiver,
                new IntentFilter("NOTIFICATION_RELOAD_CHAT")
        );
    }

    @Override
    public String getName() {
        return "NativeMethods";
    }

    /**
     * Unregisters when the bridge is torn down; otherwise a later push would call reloadChat and
     * emit through a context that is gone.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(reloadChatReceiver);
    }

    /**
     * Sends the chat id to local receivers of NOTIFICATION_ADD_CHAT_CHANNEL; delivery stays within
     * this process, and nothing is returned to JavaScript.
     */
    @ReactMethod
    public void addChatChannel(String chatUUID) {
        Log.d(TAG, "addChatChannel");
        Log.d(TAG, "chatUUID: " + chatUUID);

        Intent intent = new Intent("NOTIFICATION_ADD_CHAT_CHANNEL");
        intent.putExtra("chatUUID", chatUUID);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MHCClinicLocatorApplication.appContext).sendBroadcast(intent);
    }

    /**
     * Recursively copies a JSON array into a bridge array. Nested objects and arrays are kept, and
     * Boolean, Integer, Double and String go to the matching push call. Any other value becomes
     * its toString: a Long such as 5000000000 arrives as the string "5000000000", and
     * JSONObject.NULL arrives as the string "null".
     */
    private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof  Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof  Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String)  {
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Map counterpart of convertJsonToArray with the same type rules; the two recurse into each
     * other, so depth follows the JSON nesting, and keys are copied in the order keys() yields
     * them.
     */
    private static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof  Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof  Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String)  {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Uses one callback in error-first form. Logged in and built gives (null, details); an
     * exception while building gives (message, null); logged out gives (null, null). Both local
     * names refer to that same callback.
     */
    @ReactMethod
    public void getUserDetails(Callback errorCallback) {
        Callback successCallback = errorCallback;
        WritableMap response = null;

        UserAccount userAccount = UserAccount.getInstance();
        JSONObject jsonObject = new JSONObject();

        if(userAccount.loggedIn) {
            try {
                jsonObject.put("name", userAccount.name);
                // Upper-cased before sending, so a stored "abc" reaches JavaScript as "ABC"; a
                // null nric throws here and goes out through the error slot.
                jsonObject.put("nric", userAccount.nric.toUpperCase());
                jsonObject.put("programID", userAccount.program.id);
                jsonObject.put("programName", userAccount.program.name);
                jsonObject.put("memberRecordID", userAccount.recordId);
                jsonObject.put("contactNo", userAccount.contact);
                jsonObject.put("email", userAccount.email);
                // formatDate returns null for a null birthDate, and JSONObject.put with a null
                // value removes the key, so birthDate is then absent from the map.
                jsonObject.put("birthDate", DateUtils.formatDate(userAccount.birthDate, "yyyy-MM-dd"));
                // True only for "Y" in any case: "y" gives true, "N" gives false.
                jsonObject.put("allowVIPChat", userAccount.allowVipChat.equalsIgnoreCase("Y"));

                response = convertJsonToMap(jsonObject);
                errorCallback.invoke(null, response);
            }
            catch (Exception e) {
                errorCallback.invoke(e.getLocalizedMessage(), null);
            }
        }
        else {
            successCallback.invoke(null, null);
        }
    }

    /**
     * Clears the chat badge, tells badge listeners to refresh, and reapplies the launcher badge.
     */
    @ReactMethod
    public void markAsRead() {
        Log.d(TAG, "markAsRead");

        final Context appContext = MHCClinicLocatorApplication.appContext;
        // The chat badge is zeroed before the broadcast and the sum, so ShortcutBadger.applyCount gets only the
        // message count: 3 messages and 5 chats give 3.
        ChatManager.getInstance().setBadgeCount(0);

        // Sent after the chat badge is zeroed, so a listener that reads the counts on this
        // broadcast sees zero chats.
        Intent intent = new Intent("reloadBadgeCount");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        // Exceptions from ShortcutBadger.applyCount are printed and swallowed.
        try {
            final int badge = MessageCollection.getInstance().getBadgeCount() + ChatManager.getInstance().getBadgeCount();
            ShortcutBadger.applyCount(appContext, badge);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the app's raw incoming_message resource as a Ringtone through an android.resource URI
     * built from the package name. Any failure, including a null Ringtone, is printed and
     * swallowed, so JavaScript gets neither sound nor error.
     */
    @ReactMethod
    public void playIncomingMessageSound() {
        final Context appContext = MHCClinicLocatorApplication.appContext;

        try {
            Uri notificationSound = Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/incoming_message");
            Ringtone r = RingtoneManager.getRingtone(appContext, notificationSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so the anonymous receiver can call it; the null payload means JavaScript listeners
     * get only the event name.
     */
    public void reloadChat() {
        Log.d(TAG, "reloadChat");
        sendEvent(reactContext, "ReloadChatEvent", null);
    }

    /**
     * Mirror of addChatChannel: sends the chat id under NOTIFICATION_REMOVE_CHAT_CHANNEL.
     */
    @ReactMethod
    public void removeChatChannel(String chatUUID) {
        Log.d(TAG, "removeChatChannel");
        Log.d(TAG, "chatUUID: " + chatUUID);

        Intent intent = new Intent("NOTIFICATION_REMOVE_CHAT_CHANNEL");
        intent.putExtra("chatUUID", chatUUID);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MHCClinicLocatorApplication.appContext).sendBroadcast(intent);
    }

    /**
     * Moves the seen flag from 0 to 1 only the first time; once it is nonzero, later calls neither
     * log nor write.
     */
    @ReactMethod
    public void setChatScreenHadBeenSeen() {
        if(ChatManager.getInstance().isChatScreenSeen() == 0) {
            Log.d(TAG, "setChatScreenHadBeenSeen");
            ChatManager.getInstance().markChatScreenSeen(1);
        }
    }

    /**
     * Copies only contactNo into the account and saves it; other keys are ignored, and nothing
     * happens when logged out. The parameter hides the params field here.
     */
    @ReactMethod
    public void setUserDetails(ReadableMap params) {
        UserAccount userAccount = UserAccount.getInstance();
        if(userAccount.loggedIn) {
            userAccount.contact = params.getString("contactNo");
            UserAccount.getInstance().save();
        }
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript subscribers match on eventName.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}

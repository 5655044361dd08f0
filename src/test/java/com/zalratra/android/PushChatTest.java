/*
 * Robolectric tests of how the app handles Parse push messages, registers installation channels
 * and serves the React Native chat screen through its NativeMethods module. push() broadcasts a
 * payload the way the push service would and then calls settle(). posted() reads back the
 * notification posted under id 998, and channels() reads the channel list of the last installation
 * the backend recorded. Every test first signs in the same member through home(), since badges,
 * channels and user details all hang on a signed-in account.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.zalratra.android.activity.MHCReactActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MessageListActivity;
import com.zalratra.android.model.ChatManager;
import com.zalratra.android.model.MessageCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.native_modules.NativeMethods;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Parse pushes, the installation's channels and the chat bot's native bridge. */
public class PushChatTest extends BackendTestBase {

    /**
     * The member every test signs in as. The channel name chS7654321A_2 checked below contains
     * this value.
     */
    private static final String PRIYA = "S7654321A";

    /** A push as Parse's service hands it to the app's receiver (the manifest's filter). */
    private static void push(String title, String alert) throws Exception {
        // setPackage limits delivery to this app's receivers. com.parse.Data carries the JSON
        // payload as a string, with title and alert keys.
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("title", title).put("alert", alert).toString());
        app.sendBroadcast(intent);
        settle();
    }

    /**
     * Returns null if nothing was posted under id 998, the id these tests expect push
     * notifications to use.
     */
    private static Notification posted() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(998);
    }

    /**
     * Signs in, launches MainActivity and calls settle() so the Home screen's startup work is done
     * before the test acts, then returns the activity for view checks.
     */
    private MainActivity home() throws Exception {
        signIn(PRIYA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /**
     * The message added to the backend's messages array before the push is what the inbox should
     * pick up when the push makes it reload.
     */
    @Test
    public void pushPostsItsTextRaisesTheBadgeAndReloadsTheInbox() throws Exception {
        home();
        MessageListActivity inbox = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        settle();
        ListView list = inbox.findViewById(R.id.listView);
        // The row count and the badge are read before the push, so the asserts can check that each
        // rose by exactly one.
        int shown = list.getAdapter().getCount();
        int badge = MessageCollection.getInstance().getBadgeCount();
        backend.data.getJSONArray("messages").put(new JSONObject().put("messageid", 99).put("title", "New panel clinic")
                .put("excerpt", "Now open.").put("url", "https://clinics.example/messages/99.html")
                .put("created", "2026-12-01 09:00:00").put("read", false).put("readBy", new JSONArray()));

        push("Clinic news", "A new panel clinic is open near you");

        Notification notification = posted();
        assertEquals("A new panel clinic is open near you", notification.extras.getString(Notification.EXTRA_TEXT));
        // The posted title is a fixed app title and not the push's own title field, Clinic news.
        assertEquals("MHC Clinic Network Locator", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(badge + 1, MessageCollection.getInstance().getBadgeCount());
        // The inbox reload is asynchronous, so the test polls until the adapter grows and then
        // checks that it grew by one.
        waitFor(() -> list.getAdapter().getCount() > shown);
        assertEquals(shown + 1, list.getAdapter().getCount());
    }

    @Test
    public void chatPushRaisesTheChatBadge() throws Exception {
        MainActivity main = home();
        // A push titled mhcchat counts as a chat message. The notification text gives the count,
        // and the chat badge on Home shows 1.
        push("mhcchat", "Zoe: hello");
        assertEquals("You have 1 new chat message", posted().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, ChatManager.getInstance().getBadgeCount());
        TextView chatBadge = main.findViewById(R.id.chat_badge);
        assertEquals(View.VISIBLE, chatBadge.getVisibility());
        assertEquals("1", chatBadge.getText().toString());
    }

    @Test
    public void chatPanelOpensTheChatScreen() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.linearLayoutChat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MHCReactActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the chat panel started is replayed into a real MHCReactActivity to check that
        // the screen starts and its window is shown.
        MHCReactActivity chat = Robolectric.buildActivity(MHCReactActivity.class, intent).setup().get();
        assertTrue(chat.getWindow().getDecorView().isShown());
    }

    @Test
    public void bridgeGivesUserDetailsAddsChatChannelAndMarksRead() throws Exception {
        MainActivity main = home();
        // Waits until sign-in has put at least one channel on the installation, so the chat
        // channel added below joins an existing list.
        waitFor(() -> channels().length() > 0);
        ReactInstanceManager manager = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        // Starts the React context so the NativeMethods module can be fetched by its registered
        // name.
        manager.createReactContextInBackground();
        NativeMethods bridge = (NativeMethods) manager.getCurrentReactContext().getNativeModule("NativeMethods");

        // The callback stores its whole argument array in answer[0]. The module answers as (error,
        // details), so a null first element means no error.
        Object[][] answer = new Object[1][];
        Callback callback = args -> answer[0] = args;
        bridge.getUserDetails(callback);
        assertNull(answer[0][0]);
        ReadableMap details = (ReadableMap) answer[0][1];
        assertEquals("Priya Nair", details.getString("name"));
        assertEquals(PRIYA, details.getString("nric"));
        assertEquals(2, details.getInt("programID"));
        assertEquals("98765432", details.getString("contactNo"));

        // Adding uuid-42 puts channel ch_chat_uuid-42 on the installation, and the member's own
        // channel chS7654321A_2 stays.
        bridge.addChatChannel("uuid-42");
        waitFor(() -> channels().toString().contains("ch_chat_uuid-42"));
        assertTrue(channels().toString(), channels().toString().contains("ch_chat_uuid-42"));
        assertTrue(channels().toString(), channels().toString().contains("chS7654321A_2"));

        push("mhcchat", "Zoe: hello");
        // markAsRead() after a chat push sets the chat badge count back to 0 and hides the badge
        // view on Home.
        bridge.markAsRead();
        settle();
        assertEquals(0, ChatManager.getInstance().getBadgeCount());
        assertEquals(View.GONE, main.findViewById(R.id.chat_badge).getVisibility());

        // After logout, getUserDetails answers with both arguments null.
        UserAccount.getInstance().logout();
        bridge.getUserDetails(callback);
        assertNull(answer[0][0]);
        assertNull(answer[0][1]);
    }

    /** The channels of the installation the stand-in holds. */
    private JSONArray channels() {
        // Takes the last installation as the current one. A missing array at either level gives an
        // empty JSONArray, so callers never get null.
        JSONArray installations = backend.data.optJSONArray("installations");
        JSONArray channels = installations == null || installations.length() == 0 ? null
                : installations.optJSONObject(installations.length() - 1).optJSONArray("channels");
        return channels == null ? new JSONArray() : channels;
    }
}

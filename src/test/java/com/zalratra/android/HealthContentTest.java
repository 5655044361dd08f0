package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalratra.android.activity.EBookListActivity;
import com.zalratra.android.activity.HealthInfoListActivity;
import com.zalratra.android.activity.HealthScreeningActivity;
import com.zalratra.android.activity.HealthScreeningDetailActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MessageListActivity;
import com.zalratra.android.activity.NewsActivity;
import com.zalratra.android.activity.WebViewActivity;
import com.zalratra.android.activity.YoutubeChannelActivity;
import com.zalratra.android.activity.YoutubePlaylistActivity;
import com.zalratra.android.activity.YoutubeVideoActivity;
import com.zalratra.android.model.MessageCollection;
import com.zalratra.android.view.LoadMoreListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class HealthContentTest extends BackendTestBase {

    @Test
    public void inboxListsMessagesAndReadingOneLowersTheBadge() throws Exception {
        signIn("S1234567A");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(2, MessageCollection.getInstance().getBadgeCount());
        AtomicInteger badgeReloads = new AtomicInteger();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badgeReloads.incrementAndGet();
            }
        }, new IntentFilter("reloadBadgeCount"));

        MessageListActivity inbox = Robolectric.buildActivity(MessageListActivity.class, homeTile(home, 8)).setup().get();
        settle();
        ListView list = inbox.findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Year-end claim submission reminder", text(row, R.id.textView_message_title));
        assertEquals("Dec 01, 2026", text(row, R.id.textView_message_created));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView1).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.imageView1).getVisibility());

        click(list, 0);
        Intent opened = nextIntent(inbox);
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://clinics.example/messages/3.pdf", opened.getStringExtra("url"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1).getVisibility());
        assertEquals(1, MessageCollection.getInstance().getBadgeCount());
        assertTrue(badgeReloads.get() > 0);
        assertEquals("S1234567A", backend.data.getJSONArray("messages").getJSONObject(2).getJSONArray("readBy").getString(0));
    }

    @Test
    public void aReloadBeforeTheTappedMessageIsMarkedReadLeavesTheMarkOnIt() throws Exception {
        signIn("S1234567A");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        MessageListActivity inbox = Robolectric.buildActivity(MessageListActivity.class, homeTile(home, 8)).setup().get();
        settle();
        ListView list = inbox.findViewById(R.id.listView);
        click(list, 0);
        backend.data.getJSONArray("messages").put(new JSONObject().put("messageid", 9).put("title", "New clinic hours")
                .put("url", "https://clinics.example/messages/9.pdf").put("created", "2026-12-10 09:00:00")
                .put("read", false).put("readBy", new JSONArray()));
        LocalBroadcastManager.getInstance(inbox).sendBroadcast(new Intent("reloadMessageList"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("New clinic hours", text(list.getAdapter().getView(0, null, list), R.id.textView_message_title));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imageView1).getVisibility());
    }

    @Test
    public void eBooksListAndOpenTheirUrl() throws Exception {
        signIn("S1234567A");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EBookListActivity books = Robolectric.buildActivity(EBookListActivity.class, healthInfo(0)).setup().get();
        settle();
        ListView list = books.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("A Guide to Healthy Eating", text(list.getAdapter().getView(0, null, list), R.id.textView_ebook_title));
        click(list, 1);
        Intent view = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.provider.example/v2/ebooks/2/staying-active.pdf", view.getDataString());

        // a copy already in the download folder goes to the PDF app as a content Uri it may read
        saveDownload("staying-active.pdf");
        click(list, 1);
        assertEquals("%PDF-1.4", sharedFile(books, shadowOf(books).getNextStartedActivity()));
    }

    @Test
    public void videosFromChannelToPlaylistToAWatchPage() throws Exception {
        signIn("S1234567A");
        JSONArray seeded = backend.data.getJSONObject("youtube").getJSONArray("playlists");
        for (int i = 1; i <= 50; i++) { // a channel with more than a page of playlists
            seeded.put(new JSONObject().put("id", "PLmore" + i).put("channelId", "UCAFQX3JNEZotDSZweRvVuMQ").put("title", "More " + i));
        }
        YoutubeChannelActivity channels = Robolectric.buildActivity(YoutubeChannelActivity.class, healthInfo(1)).setup().get();
        settle();
        ListView list = channels.findViewById(R.id.listView_load_more);
        assertEquals(1 + 1, list.getCount()); // one channel + the load-more footer
        assertEquals("Example Health Channel", text(list.getAdapter().getView(0, null, list), R.id.textView_playlist_title));
        click(list, 0);

        YoutubePlaylistActivity playlists = Robolectric.buildActivity(YoutubePlaylistActivity.class, nextIntent(channels)).setup().get();
        settle();
        LoadMoreListView playlistList = playlists.findViewById(R.id.listView_load_more);
        assertEquals(50 + 1, playlistList.getCount());
        playlists.onRefresh(); // a pull to refresh lists the first page again
        settle();
        assertEquals(50 + 1, playlistList.getCount());
        scrollToEnd(playlistList);
        assertEquals(52 + 1, playlistList.getCount());
        list = playlistList;
        assertEquals("55 videos", text(list.getAdapter().getView(0, null, list), R.id.textView_playlist_subtitle));
        click(list, 0);

        YoutubeVideoActivity videos = Robolectric.buildActivity(YoutubeVideoActivity.class, nextIntent(playlists)).setup().get();
        settle();
        LoadMoreListView videoList = videos.findViewById(R.id.listView_load_more);
        assertEquals(49 + 1, videoList.getCount()); // first page of 50 without the private video
        assertEquals("Everyday Exercise episode 4", text(videoList.getAdapter().getView(2, null, videoList), R.id.textView_playlist_title));

        // scrolling to the end loads the next page
        scrollToEnd(videoList);
        assertEquals(54 + 1, videoList.getCount());
        assertEquals("Everyday Exercise episode 55", text(videoList.getAdapter().getView(53, null, videoList), R.id.textView_playlist_title));

        click(videoList, 53);
        assertEquals("https://www.youtube.com/watch?v=everv55", shadowOf(videos).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachNewsCategoryListsItsOwnItems() throws Exception {
        signIn("S1234567A");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, healthInfo(2)).setup().get();
        settle();
        ListView list = news.findViewById(R.id.lvNews);
        assertEquals("Managing high blood pressure", text(list.getAdapter().getView(0, null, list), R.id.tvNewsTitle));
        assertSegmentsInOneRowAboveTheList(news.getWindow().getDecorView(), R.id.lvNews);

        news.findViewById(R.id.rbWellness).performClick();
        settle();
        assertEquals(2, list.getCount());
        assertEquals("Five stretches for desk workers", text(list.getAdapter().getView(0, null, list), R.id.tvNewsTitle));

        news.findViewById(R.id.rbLaughter).performClick();
        settle();
        assertEquals("Ten jokes your doctor told you", text(list.getAdapter().getView(1, null, list), R.id.tvNewsTitle));
        click(list, 1);
        assertEquals("https://news.example/2/2.html", nextIntent(news).getStringExtra("url"));
    }

    @Test
    public void healthScreeningTileOpensTheClinicDetail() throws Exception {
        signIn("S1234567A");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        HealthScreeningActivity screening = Robolectric.buildActivity(HealthScreeningActivity.class, homeTile(home, 3)).setup().get();
        screening.findViewById(R.id.button_amara).performClick();

        HealthScreeningDetailActivity detail = Robolectric.buildActivity(HealthScreeningDetailActivity.class, nextIntent(screening)).setup().get();
        assertEquals("Harbourview Health Clinic", detail.getTitle().toString());
        assertEquals("1 Sample Street #01-01 Sample Tower Singapore 000000", text(detail.getWindow().getDecorView(), R.id.clinic_address_text));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_website).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveDownload("Health_Packages_Member.pdf");
        detail.browsePackagesAction(null);
        assertEquals("%PDF-1.4", sharedFile(detail, shadowOf(detail).getNextStartedActivity()));
    }

    /** A PDF the user downloaded earlier, in the download folder. */
    private static void saveDownload(String name) throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), "download/" + name);
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "%PDF-1.4".getBytes());
    }

    /** What another app reads from the Uri the intent hands it, with the read grant. */
    static String sharedFile(Activity activity, Intent intent) throws Exception {
        assertEquals("content", intent.getData().getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            return new String(in.readAllBytes());
        }
    }

    /** Taps the Home tile and answers the screen it starts. */
    private static Intent homeTile(MainActivity home, int position) {
        GridView grid = home.findViewById(R.id.gridView_home);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return nextIntent(home);
    }

    /** Opens Health Info and taps its row. */
    private static Intent healthInfo(int position) {
        HealthInfoListActivity info = Robolectric.buildActivity(HealthInfoListActivity.class).setup().get();
        click((ListView) info.findViewById(R.id.listView), position);
        return nextIntent(info);
    }

    /** The user scrolls to the end of the list (load more). */
    private static void scrollToEnd(LoadMoreListView list) throws InterruptedException {
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.onScroll(list, list.getCount() - 10, 10, list.getCount());
        settle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static Intent nextIntent(Activity activity) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) return intent;
        }
        throw new AssertionError("no screen started");
    }
}

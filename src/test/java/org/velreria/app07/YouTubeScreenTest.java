/*
 * Tests the YouTube25111 screen, YouTubeCursorAdapter and YouTubeService against
 * YouTubeStandInServer on the root URL's port. The server is fed either the data file under
 * stubs-server or a file built in a temporary folder. Services that screens start are taken from
 * the shadow application and run on the test thread through runService, which stores entries
 * through the content resolver. The screen's loader then fills the RecyclerView, and awaitRows
 * polls the main looper until rows show. The tests cover opening and sharing a video, refresh and
 * its progress view, paging, search and the error toast.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.velreria.app07.server.YouTubeStandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The YouTube screen and YouTubeService against the YouTube stand-in server, started on the port
 * that R.string.youtube_api_root_url names.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeScreenTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private String mRoot;
    private YouTubeStandInServer mServer;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mRoot = mContext.getString(R.string.youtube_api_root_url);
    }

    @After
    public void tearDown() {
        // Not every test starts a server, so mServer may still be null.
        if (mServer != null)
            mServer.stop();
    }

    private void startServer(File data) throws Exception {
        mServer = YouTubeStandInServer.start(data, Uri.parse(mRoot).getPort());
    }

    /** Runs the service as startService would, on this thread. */
    private void runService(Intent intent) {
        // Calls onHandleIntent directly so the feed is fully stored before returning. The idle
        // then delivers whatever the service posted to the main thread, such as broadcasts and
        // toasts.
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the extras YouTubeService reads. Removing items that are not in the feed is always
     * switched on here.
     */
    private static Intent feed(String url, long channelId, boolean nextPage) {
        return new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
                .putExtra("REMOVE_ITEMS_NOT_IN_FEED", true).putExtra("NEXT_PAGE", nextPage);
    }

    private int countEntries(long channelId) {
        // Counts the stored entries whose channel_id column equals the given id.
        try (Cursor c = mContext.getContentResolver().query(YouTubeFeed.Entries.CONTENT_URI, null,
                "channel_id=?", new String[] { Long.toString(channelId) }, null)) {
            return c.getCount();
        }
    }

    /** Idles the main looper until the list has rows (the loader queries off the main thread). */
    private static RecyclerView awaitRows(YouTube25111 screen) throws InterruptedException {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Polls for up to 200 rounds of 50 ms, about ten seconds, until the adapter reports any
        // items.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exact specs give the list a 480 by 1600 area, so it binds holders for the first rows;
        // title() depends on that.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        // Returns null for a row that is not laid out, so calling this for a position off screen
        // throws NullPointerException.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.youtube_title)).getText().toString();
    }

    @Test
    public void channelFeedFillsTheListAndRowsOpenAndShareTheVideo() throws Exception {
        // The path is resolved against the working directory the tests run in.
        startServer(new File("stubs-server/youtube-data.json"));
        YouTube25111 screen = Robolectric.buildActivity(YouTube25111.class).setup().get();
        // The first service started is the feed update the screen asks for during setup.
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        RecyclerView list = awaitRows(screen);
        assertEquals(12, list.getAdapter().getItemCount());
        // Newest first
        assertEquals("Harbour Lights (live session)", title(list, 0));
        // with its thumbnail, the video's colour as the server draws it
        ImageView thumbnail = list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.youtube_thumbnail);
        // Glide decodes the thumbnail off the main thread, so this polls until a bitmap drawable
        // is set.
        for (int i = 0; i < 200 && !(thumbnail.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The pixel sits inside the thumbnail and must match the colour the server gives this
        // video.
        assertEquals(0xff1f5f8b, ((GlideBitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(10, 10));

        // A click opens the watch URL built from the row's video id.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.youtube.com/watch?v=velVid00001", view.getDataString());

        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // A long click starts an activity that wraps the send intent in EXTRA_INTENT, the way a
        // chooser does.
        Intent send = shadowOf(screen).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("watch?v=velVid00002"));

        // Refresh, in the screen's menu, fetches the feed again
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refreshing starts the service again with the screen's own feed URL.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(screen.getString(R.string.YouTube25111_url), refresh.getStringExtra("URL"));

        // The refresh action shows progress from the service's start notice until the feed is done
        MenuItem refreshItem = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The test sends the start notice itself, with the screen's URL, so the screen reacts as
        // it would to the service.
        screen.sendBroadcast(new Intent(YouTubeService.ACTION_FEED_STARTING)
                .putExtra("URL", refresh.getStringExtra("URL")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshItem.isActionViewExpanded());
        assertTrue(refreshItem.getActionView() instanceof ProgressBar);
        assertTrue(refreshItem.getActionView().isShown());
        // Running the service completes the feed, which must collapse the progress view again.
        runService(refresh);
        assertFalse(refreshItem.isActionViewExpanded());
        assertFalse(refreshItem.getActionView().isShown());
    }

    /** A second feed screen, as another feed activity of the app would be; its feed is not run. */
    public static class OtherFeed extends YouTube25111 {
        /**
         * A different URL is what lets the two screens' feeds be told apart.
         */
        @Override
        protected String getURL() {
            return "other feed";
        }
    }

    @Test
    public void aScreenKeepsItsOwnFeedUnderAnother() {
        ActivityController<YouTube25111> first = Robolectric.buildActivity(YouTube25111.class).setup();
        // The first screen is paused before the second one comes up, as it would be when another
        // activity opens.
        first.pause();
        Robolectric.buildActivity(OtherFeed.class).setup().pause();
        // The empty loop discards every service started so far, so the next one can only come from
        // the resume below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services the screens started before
        }

        // Resuming must start an update for the first screen's own URL, not for the URL of the
        // screen that ran last.
        first.resume();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(first.get().getString(R.string.YouTube25111_url), update.getStringExtra("URL"));
    }

    @Test
    public void searchFeedFillsTheList() throws Exception {
        startServer(new File("stubs-server/youtube-data.json"));
        // Search results are stored under channel id 5, which the query below filters on.
        runService(feed(mRoot + "search?q=harbour&key=test-api-key", 5, false));

        YouTubeCursorAdapter adapter = new YouTubeCursorAdapter(mContext,
                mContext.getContentResolver().query(YouTubeFeed.Entries.CONTENT_URI, null,
                        "channel_id=?", new String[] { "5" }, null),
                false, R.layout.youtube_list_row, 0, false, "");
        RecyclerView list = new RecyclerView(mContext);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(mContext));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(title(list, i));
        }
        assertTrue(titles.toString(), titles.contains("Harbour Lights (live session)"));
        assertTrue(titles.toString(), titles.contains("Quiet Harbour"));
        // A video that does not match the query must not appear.
        assertFalse(titles.toString(), titles.contains("Lanterns"));
    }

    @Test
    public void refreshStopsAtTheCapAndTheNextPageAddsOnePage() throws Exception {
        JSONArray videos = new JSONArray();
        JSONArray uploads = new JSONArray();
        // 65 videos in one uploads playlist, all with the same publish time.
        for (int i = 0; i < 65; i++) {
            videos.put(new JSONObject().put("id", "v" + i).put("title", "Video " + i)
                    .put("publishedAt", "2026-01-01T00:00:00Z"));
            uploads.put("v" + i);
        }
        JSONObject data = new JSONObject().put("keys", new JSONObject().put("k", "ok"))
                .put("channels", new JSONArray())
                .put("playlists", new JSONArray()
                        .put(new JSONObject().put("id", "U1").put("videos", uploads)))
                .put("videos", videos);
        File file = mFolder.newFile("youtube.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        startServer(file);
        String url = mRoot + "playlistItems?playlistId=U1&key=k";

        // A full refresh stops at 50 of the 65 videos. The next-page run brings the count to 60. A
        // full refresh after that keeps 60, so no video is stored twice.
        runService(feed(url, 3, false));
        assertEquals(50, countEntries(3));
        runService(feed(url, 3, true));
        assertEquals(60, countEntries(3));
        // A full refresh again keeps each video once
        runService(feed(url, 3, false));
        assertEquals(60, countEntries(3));
    }

    @Test
    public void badKeyShowsTheConnectorsError() throws Exception {
        startServer(new File("stubs-server/youtube-data.json"));
        // Key "wrong" makes the connector fail with code 53. The toast shows that code in brackets
        // after the generic data error text.
        runService(feed(mRoot + "playlistItems?playlistId=UUvelreriaStandIn000001&key=wrong", 4, false));
        assertEquals(mContext.getString(R.string.youtube_data_error) + " (53)",
                ShadowToast.getTextOfLatestToast());
    }
}

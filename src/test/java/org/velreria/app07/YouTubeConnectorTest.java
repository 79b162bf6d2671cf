/*
 * Checks which error code YouTubeConnector reports for each kind of failed API answer. Before each
 * test, a JSON data file is written to a temporary folder and YouTubeStandInServer serves it on
 * the port named by the root URL resource, so URLs built from mRoot reach that server. Rows is
 * registered under YouTubeFeed.AUTHORITY to show that no failure inserts anything. The last test
 * swaps in a plain HttpServer whose error carries no reason.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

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
import org.velreria.app07.server.YouTubeStandInServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * YouTubeConnector against the YouTube stand-in server, started on the port that
 * R.string.youtube_api_root_url names: the error codes the service's answers map to.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeConnectorTest {

    /** Records the rows the connector inserts. */
    public static class Rows extends ContentProvider {
        /**
         * Static so the test can read what the provider instance recorded; it is cleared in setUp.
         */
        static final List<ContentValues> sRows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the URI unchanged, so the caller gets no row id back.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { sRows.add(values); return uri; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private String mRoot;
    private YouTubeStandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mRoot = mContext.getString(R.string.youtube_api_root_url);
        Robolectric.setupContentProvider(Rows.class, YouTubeFeed.AUTHORITY);
        // The static list still holds rows from earlier tests until it is cleared here.
        Rows.sRows.clear();
        JSONArray videos = new JSONArray();
        JSONArray uploads = new JSONArray();
        // Two videos, v0 and v1. Both are in the uploads list, and their descriptions alternate
        // between even and odd.
        for (int i = 0; i < 2; i++) {
            videos.put(new JSONObject().put("id", "v" + i).put("title", "Video " + i)
                    .put("description", i % 2 == 0 ? "even" : "odd")
                    .put("publishedAt", "2026-01-01T00:" + (10 + i % 50) + ":00Z"));
            uploads.put("v" + i);
        }
        // Key k is ok, while spent and closed name failure reasons; any other key, such as wrong,
        // is missing from the data. Channel C1 has uploads playlist U1, C2 has none, and playlist
        // P is private and empty.
        JSONObject data = new JSONObject()
                .put("keys", new JSONObject().put("k", "ok").put("spent", "quotaExceeded")
                        .put("closed", "accessNotConfigured"))
                .put("channels", new JSONArray()
                        .put(new JSONObject().put("id", "C1").put("uploads", "U1"))
                        .put(new JSONObject().put("id", "C2")))
                .put("playlists", new JSONArray()
                        .put(new JSONObject().put("id", "U1").put("videos", uploads))
                        .put(new JSONObject().put("id", "P").put("private", true)
                                .put("videos", new JSONArray())))
                .put("videos", videos);
        File file = mFolder.newFile("youtube.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The server listens on the port from the root URL, so the connector's requests reach it.
        mServer = YouTubeStandInServer.start(file, Uri.parse(mRoot).getPort());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void errorsGiveTheirCodes() {
        // Each case pairs a path, appended to mRoot, with the expected code. The cases cover an
        // unknown key, the spent and closed keys, an unknown playlist, the private playlist, an
        // unknown channel, a channel without uploads, a request without a key, and a videos
        // request.
        String[][] cases = {
                {"channels?id=C1&key=wrong", "53"},
                {"channels?id=C1&key=spent", "58"},
                {"search?q=odd&key=closed", "59"},
                {"playlistItems?playlistId=NONE&key=k", "54"},
                {"playlistItems?playlistId=P&key=k", "57"},
                {"channels?id=NONE&key=k", "55"},
                {"channels?id=C2&key=k", "56"},
                {"channels?id=C1", "52"},
                {"videos?id=v1&key=k", "51"},
        };
        for (String[] c : cases) {
            // A new connector for each case, so getLastErrorCode reflects only that request.
            YouTubeConnector connector = new YouTubeConnector(mContext);
            assertFalse(c[0], connector.getYouTubeItems(mRoot + c[0], 9,
                    mContext.getContentResolver(), false));
            assertEquals(c[0], Integer.parseInt(c[1]), connector.getLastErrorCode());
        }
        // None of the failing requests may insert a row.
        assertEquals(0, Rows.sRows.size());
    }

    @Test
    public void anErrorWithoutAReasonIsUnknown() throws Exception {
        // The port must be freed before the second server can bind it.
        mServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(mRoot).getPort()), 0);
        server.createContext("/", exchange -> {
            // The single error entry has a domain but no reason, which must map to
            // YOUTUBE_ERROR_UNKNOWN.
            byte[] body = "{\"error\":{\"code\":500,\"message\":\"Backend Error\",\"errors\":[{\"domain\":\"global\"}]}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            YouTubeConnector connector = new YouTubeConnector(mContext);
            assertFalse(connector.getYouTubeItems(mRoot + "channels?id=C1&key=k", 9,
                    mContext.getContentResolver(), false));
            assertEquals(YouTubeConnector.YOUTUBE_ERROR_UNKNOWN, connector.getLastErrorCode());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}

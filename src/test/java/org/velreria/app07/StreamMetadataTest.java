/*
 * Tests SevenTask and IcyMetadataTask, and how AudioService uses them to find shoutcast titles.
 * They run against an HttpServer that is bound to a free loopback port before each test and
 * stopped after it. The default handler serves a status line at /7.html, an ICY stream at /icy
 * when the request asks for metadata, and 404 for everything else. Tests replace that handler or
 * add contexts to take pages away. Task results reach the main looper, so they are collected in
 * mResults and awaited by sleeping and idling.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * SevenTask and IcyMetadataTask against a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTest {
    private HttpServer mServer;
    private String mBase;
    private final List<Object> mResults = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; mBase is then built from the port actually
        // bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                // Comma-separated fields, read by the assertions in order: current listeners,
                // online flag, peak, max, unique and bitrate. Then comes the title, which itself
                // contains a comma, so everything after the sixth comma has to stay together.
                body = "<html><body>5,1,9,100,4,128,Artist - Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
            } else if ("/icy".equals(exchange.getRequestURI().getPath())
                    && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                // 16 bytes of audio, an empty metadata block, 16 more bytes, then a 48-byte block
                exchange.getResponseHeaders().add("icy-metaint", "16");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(new byte[16]);
                // A length byte of 0 marks an empty metadata block, which the task must skip.
                stream.write(0);
                stream.write(new byte[16]);
                // Length byte 3 announces 3 × 16 = 48 bytes of metadata, which is why meta is
                // padded with zeros to 48 below.
                stream.write(3);
                // The title itself contains apostrophes, so a parser that stops at the first quote
                // would return only "Rock ".
                byte[] meta = "StreamTitle='Rock 'n' Roll';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
                stream.write(meta);
                // This only works while meta is at most 48 bytes; a longer string would make the
                // array size negative and throw.
                stream.write(new byte[48 - meta.length]);
                body = stream.toByteArray();
            } else {
                status = 404;
                body = "not here".getBytes(StandardCharsets.UTF_8);
            }
            // The declared length must equal the number of bytes written below.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /** Waits for a task's result to reach the main thread. */
    private void awaitResults(int count) throws InterruptedException {
        // Gives up after 200 rounds of 25 ms, about five seconds, and leaves it to the assertions
        // to fail on the missing results.
        for (int i = 0; i < 200 && mResults.size() < count; i++) {
            Thread.sleep(25);
            // Runs the callbacks the tasks posted, which are what add to mResults.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SevenTask.Listener sevenListener() {
        return new SevenTask.Listener() {
            @Override
            public void onCompleted(SevenData data) {
                mResults.add(data);
            }

            @Override
            public void onError(String spec, int errorCode) {
                // The code is boxed into an Integer, so tests compare it with assertEquals against
                // the task's constants.
                mResults.add(errorCode);
            }
        };
    }

    @Test
    public void sevenTaskReadsTheStatusLineOfTheStreamsServer() throws Exception {
        new SevenTask(sevenListener()).execute(mBase + "/;stream.mp3");
        awaitResults(1);
        SevenData data = (SevenData) mResults.get(0);
        assertEquals(5, data.getCurrentListeners());
        assertTrue(data.isStreamOnline());
        assertEquals(9, data.getPeakListeners());
        assertEquals(100, data.getMaxListeners());
        assertEquals(4, data.getUniqueListeners());
        assertEquals(128, data.getBitrate());
        assertEquals("Artist - Song, Part 2", data.getSongTitle());
    }

    @Test
    public void sevenTaskReportsAServerWithoutStatusPage() throws Exception {
        // After this every path, /7.html included, returns 404 with no body.
        mServer.removeContext("/");
        mServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        new SevenTask(sevenListener()).execute(mBase + "/stream");
        // The failure produces two results: first the error code, then an item passed to
        // onCompleted.
        awaitResults(2);
        assertEquals(SevenTask.ERROR_NO_STATUS_PAGE, mResults.get(0));
        // assertSame requires the task to deliver the very instance that emptyItem() returns.
        assertSame(SevenData.emptyItem(), mResults.get(1));
    }

    @Test
    public void icyTaskSkipsEmptyBlocksAndReadsTheStreamTitle() throws Exception {
        IcyMetadataTask task = new IcyMetadataTask((title, url) -> {
            mResults.add(title);
            mResults.add(url);
        }, 5000);
        task.execute(mBase + "/icy");
        // getSpec already returns the URL right after execute, before any result arrives.
        assertEquals(mBase + "/icy", task.getSpec());
        awaitResults(2);
        assertEquals("Rock 'n' Roll", mResults.get(0));
        // StreamUrl='' must come through as an empty string, not as null.
        assertEquals("", mResults.get(1));
    }

    /** Plays a shoutcast stream of the test server and waits for the service to show a title. */
    private String playShoutcastAndAwaitTitle(String stream) throws InterruptedException {
        // Gives ShadowMediaPlayer a 600000 ms duration with no preparation delay for this URL, so
        // the service's player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.Builder("radio", HomeActivity.class.getName())
                .setItems(new String[]{stream}, new String[]{""}, new String[]{""}, new String[]{"shoutcast"})
                .build());
        service.onStartCommand(new android.content.Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.TRACK_INDEX, 0), 0, 1);
        // Polls for about five seconds until the service replaces the empty title it started with.
        for (int i = 0; i < 200 && "".equals(service.getCurrentItem().getTitle()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AudioService.State.Playing, service.getState());
        String title = service.getCurrentItem().getTitle();
        service.onDestroy();
        return title;
    }

    @Test
    public void theServiceTakesAShoutcastTitleFrom7Html() throws Exception {
        assertEquals("Artist - Song, Part 2", playShoutcastAndAwaitTitle(mBase + "/;stream.mp3"));
    }

    @Test
    public void theServiceFallsBackToIcyMetadataWithout7Html() throws Exception {
        // This more specific context takes /7.html, so only that path returns 404 while /icy keeps
        // the default handler.
        mServer.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        assertEquals("Rock 'n' Roll", playShoutcastAndAwaitTitle(mBase + "/icy"));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        IcyMetadataTask task = new IcyMetadataTask((title, url) -> mResults.add(title), 5000);
        task.execute(mBase + "/icy");
        // Cancelled right after execute. The sleep leaves time for the background work and the
        // idle runs anything it posted, so an empty list shows no callback was delivered.
        task.cancel(true);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mResults.isEmpty());
    }
}

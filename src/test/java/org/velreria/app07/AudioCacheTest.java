/*
 * Tests AudioCacheService's download cache against a loopback HTTP server that serves a
 * 200000-byte track. The services the cache starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) are not run by Robolectric. Each test takes their intents from the shadow
 * application's started-service queue and calls them by hand. idle then runs whatever they posted
 * to the main looper. setUp gives every test a new server and service.
 */
package org.velreria.app07;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * setUp fills this with (byte) i, a repeating 0..255 pattern (index 300 holds 44), so any byte
     * out of place fails the array comparison.
     */
    private static final byte[] AUDIO = new byte[200000];

    private HttpServer mServer;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile CountDownLatch mHold;
    private String mUrl;
    private AudioCacheService mService;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves half the file, waits while mHold is set, then serves the rest.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full length up front, so the client expects 200000 bytes even while the
            // handler is paused halfway.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                // Pauses for at most 10 seconds; when mHold is null, as in every test but the
                // cancel test, the response is sent without a pause.
                if (mHold != null) mHold.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
            } catch (Exception e) {
                // the client went away
            }
        });
        mServer.start();
        // The server was bound to port 0, so the system chose a free port, which is read back
        // here.
        mUrl = "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/track.mp3";
        // The service is only created, not started.
        mService = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static Intent nextStarted(Class<?> service) {
        Intent intent;
        // Intents for other services are taken off the queue and lost while searching; the method
        // throws if no matching start was recorded.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCacheFile() throws Exception {
        // Calling onHandleIntent directly runs the whole download on the test thread, so it has
        // finished before the checks below.
        assertTrue(mService.downloadAndAddToCache(mUrl, false, false));
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
        idle();

        // AudioService plays getCacheFilePath(url) once isCached(url) is true.
        assertTrue(mService.isCached(mUrl));
        assertEquals(CacheItem.Status.DOWNLOADED, mService.getStatus(mUrl));
        File file = new File(mService.getCacheFilePath(mUrl));
        assertEquals(new File(mService.getCacheFolder()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        mHold = new CountDownLatch(1);
        mService.downloadAndAddToCache(mUrl, false, false);
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File part = new File(request.getStringExtra(AudioCacheService.TO_PATH) + ".part");
        // Polls up to 500 times at 10 ms, about 5 seconds, until the .part file holds bytes,
        // meaning the first half has arrived and the server is holding.
        for (int i = 0; i < 500 && part.length() == 0; i++) Thread.sleep(10);

        mService.cancelDownload(mUrl);
        // The start recorded by cancelDownload is given to the same downloader, with start id 2,
        // while its worker is still inside onHandleIntent.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Releases the server so the worker's blocked read can go on and see the cancel.
        mHold.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.Status.CANCELLED, mService.getStatus(mUrl));
        assertFalse(mService.isCached(mUrl));
        assertFalse(part.exists());
        // Neither the partial file nor the final path may be left behind.
        assertFalse(new File(request.getStringExtra(AudioCacheService.TO_PATH)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() throws Exception {
        File file = new File(mService.getCacheFolder(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        mService.setCacheFile(mUrl, "kept.mp3");
        mService.setIsCached(mUrl, true);
        mService.setStatus(mUrl, CacheItem.Status.DOWNLOADED);

        assertTrue(mService.deleteAndRemoveFromCache(mUrl));
        // Polls for READY up to 500 times at 10 ms, idling the main looper each round so posted
        // work can run.
        for (int i = 0; i < 500 && mService.getStatus(mUrl) != CacheItem.Status.READY; i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(CacheItem.Status.READY, mService.getStatus(mUrl));
        assertFalse(mService.isCached(mUrl));
        assertFalse(file.exists());
    }

    @Test
    public void requestsThatEndWithoutTheirDownloadLeaveTheForeground() throws Exception {
        File file = new File(mService.getCacheFolder(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        mService.setCacheFile(mUrl, "kept.mp3");
        mService.setIsCached(mUrl, true);
        assertTrue(mService.downloadAndAddToCache(mUrl, false, false));
        // For a URL already cached, the request succeeds without a download and the service leaves
        // the foreground.
        assertTrue(shadowOf(mService).isForegroundStopped());

        // A download started under one map fails after a switch to a map without its key
        String missing = mUrl.replace("track.mp3", "missing.mp3");
        // The map changes between issuing the request and running it, so the download ends under a
        // map that lacks its key.
        mService.setCurrentMapFile("earlier_map.dat");
        mService.downloadAndAddToCache(missing, false, false);
        Intent request = nextStarted(FileDownloader.class);
        mService.setCurrentMapFile("later_map.dat");
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        assertTrue(shadowOf(mService).isForegroundStopped());
        // and can be asked for again
        mService.downloadAndAddToCache(missing, false, false);
        // nextStarted throws unless a new FileDownloader start was recorded, so this shows the
        // failed URL can be asked for again.
        nextStarted(FileDownloader.class);
    }

    @Test
    public void theFirstMapFileKeepsWhatTheUnnamedMapHeld() {
        mService.setCacheFile(mUrl, "kept.mp3");
        mService.setIsCached(mUrl, true);
        // The entry was stored before any map file was named; it must still be present after the
        // first one is set.
        mService.setCurrentMapFile("first_map.dat");
        assertTrue(mService.isCached(mUrl));
        assertEquals("kept.mp3", mService.getCacheFile(mUrl));
    }

    @Test
    public void theMapSurvivesASaveAndALoad() {
        mService.setCurrentMapFile("saved_map.dat");
        mService.setCacheFile(mUrl, "kept.mp3");
        mService.setIsCached(mUrl, true);
        mService.setStatus(mUrl, CacheItem.Status.DOWNLOADED);
        mService.saveAudioCache();
        // saveAudioCache records an AudioCacheSaver start, which is run by hand here.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        idle();
        mService.onDestroy();
        // The first service is destroyed and the static entry for saved_map.dat is set to null
        // before a second service loads the file.
        AudioCacheService.setCacheMap("saved_map.dat", null);

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.setCurrentMapFile("saved_map.dat");
        // Setting the map file on the new service records an AudioCacheLoader start; running it
        // restores the saved values checked below.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        idle();

        assertTrue(other.isCached(mUrl));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(mUrl));
        assertEquals("kept.mp3", other.getCacheFile(mUrl));
    }
}

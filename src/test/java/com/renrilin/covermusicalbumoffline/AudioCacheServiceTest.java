/*
 * Runs AudioCacheService under Robolectric against a loopback HTTP server and checks downloading,
 * caching, saving, loading, merging, deleting and cancelling through the local broadcasts it sends
 * and the files it writes. setUp starts the server and a recorder receiver that appends every
 * matching broadcast to one list, which sent() filters by action. start() and useCacheFile() hand
 * the service a request, and then runServices() drains the services it started. FileDownloader's
 * handler runs directly on the test thread, so a download finishes before the call returns. Tests
 * that need a transfer in flight drive the downloader by hand on their own thread, tied to the
 * server by the latch that holds back the slow response.
 */
package com.renrilin.covermusicalbumoffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and broadcast name below.
     */
    private static final String X = "com.renrilin.covermusicalbumoffline.";
    private static final String FROM_URI = X + "extra.FROM_URI";
    private static final String TO_PATH = X + "extra.TO_PATH";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds back the second half of /slow.mp3 until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Increases with each command, so every startCommand carries a new start id.
     */
    private int startId;

    /** Serves "/missing.mp3" as 404, "/page.mp3" as HTML, "/slow.mp3" in two halves, any other path as audio. */
    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // Declares 2000 bytes but sends only 1000 before waiting, so a client sees
                    // partial progress against a known total; after 5 seconds the wait gives up
                    // and the rest goes out anyway.
                    exchange.sendResponseHeaders(200, 2000);
                    out.write(new byte[1000]);
                    out.flush();
                    releaseSlow.await(5, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                } else {
                    byte[] body = served(path);
                    exchange.getResponseHeaders().set("Content-Type",
                            path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Registers for every broadcast the tests inspect; the default category is added so that
        // broadcasts carrying it still match the filter.
        for (String action : new String[] {"DOWNLOADED", "SAVED", "LOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only created here; each test issues its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The latch is released after the service is destroyed, so a slow response still blocked
        // on it can finish before the server stops without delay.
        releaseSlow.countDown();
        server.stop(0);
    }

    private static byte[] served(String path) {
        return ("audio at " + path).getBytes(UTF_8);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private void idle() {
        // Running the main looper's pending tasks is what delivers queued local broadcasts to the
        // recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, idling the main looper each round so results
        // posted from other threads reach the recorder; otherwise the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Plays Android's part: runs each service started so far, delivering the broadcasts in between. */
    private void runServices() throws Exception {
        // Idles first so broadcasts from the command that led here are delivered before any
        // started service runs.
        idle();
        // Each pass takes the next service intent recorded by the application and idles
        // afterwards, so services started along the way join the queue; the loop stops only when
        // none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (cls == FileDownloader.class) {
                // FileDownloader's handler is called on this thread, so its transfer and
                // broadcasts complete before the loop goes on; any other service just gets one
                // start command.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else {
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Sends the service an intent, as startService would. */
    private void start(String action, String extra, String value) throws Exception {
        controller.withIntent(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value))
                .startCommand(0, ++startId);
        runServices();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        controller.bind();
        // The binder is the service's LocalBinder, whose getService returns the instance so the
        // test can call it directly.
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private void useCacheFile(String name) throws Exception {
        // Switching cache file starts further services, which runServices then carries out.
        bind().useCacheFile(name);
        runServices();
    }

    @Test
    public void downloadsTwoUrlsThenSavesAndReloadsTheCache() throws Exception {
        useCacheFile("dl");
        String[] paths = {"/a.mp3", "/b.mp3"};
        for (String path : paths) {
            // Both requests are issued before any service runs, so the two downloads queue up and
            // run back to back.
            controller.withIntent(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, base + path))
                    .startCommand(0, ++startId);
        }
        runServices();
        // The header is overwritten on each request, so this checks that the last download asked
        // for audio.
        assertEquals("audio/*", acceptHeader);
        List<Intent> downloaded = sent("AudioCache.broadcast.DOWNLOADED");
        assertEquals(2, downloaded.size());
        for (int i = 0; i < 2; i++) {
            String url = base + paths[i];
            assertEquals(url, downloaded.get(i).getStringExtra(FROM_URI));
            assertEquals(service.getPath(url), downloaded.get(i).getStringExtra(TO_PATH));
            assertArrayEquals(served(paths[i]), Files.readAllBytes(new File(service.getPath(url)).toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        }
        // Two downloads still lead to a single save of the cache file.
        assertEquals(1, sent("AudioCache.broadcast.SAVED").size());
        AudioCacheMap saved = AudioCacheMap.read(app, "dl");
        assertTrue(saved.isCached(base + "/a.mp3") && saved.isCached(base + "/b.mp3"));

        // Reloading from the same file must find both entries and their files again.
        start("LOAD_CACHE", "FILENAME", "dl");
        assertEquals("dl", sent("AudioCache.broadcast.LOADED").get(0).getStringExtra(X + "extra.FILENAME"));
        assertTrue(service.isCached(base + "/a.mp3") && service.isCached(base + "/b.mp3"));
        assertTrue(new File(service.getPath(base + "/a.mp3")).exists());
    }

    @Test
    public void downloadReportsACachedUrlAndFailedAnswers() throws Exception {
        String cached = base + "/a.mp3";
        start("DOWNLOAD", "FROM_URI", cached);
        // A second request for a cached URL yields ALREADY_IN_CACHE instead of a second download.
        start("DOWNLOAD", "FROM_URI", cached);
        assertEquals(1, sent("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(cached, sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A 404 and an HTML answer both end in ERROR with nothing cached, and their messages name
        // the cause in that order.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            start("DOWNLOAD", "FROM_URI", base + path);
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + path).status);
            assertFalse(service.isCached(base + path) || new File(service.getPath(base + path)).exists());
        }
        List<Intent> errors = sent("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));

        // With external storage unmounted, a download request still leaves the service out of the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start("DOWNLOAD", "FROM_URI", base + "/c.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theFirstCacheFileKeepsWhatWasDownloadedBefore() throws Exception {
        String url = base + "/a.mp3";
        // The URL is downloaded before any cache file is chosen; choosing one afterwards keeps the
        // entry.
        start("DOWNLOAD", "FROM_URI", url);
        useCacheFile("first");
        assertTrue(service.isCached(url));
    }

    @Test
    public void aChangeWhileASaveIsUnderWayIsSavedNextTime() throws Exception {
        String url = base + "/a.mp3";
        useCacheFile("s");
        start("DOWNLOAD", "FROM_URI", url);
        controller.withIntent(new Intent(X + "AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
        Intent save = shadowOf(app).getNextStartedService();
        // The saver is started by hand instead of through runServices, so the status change below
        // comes after this save has begun.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onStartCommand(save, 0, 1);
        Thread.sleep(5);
        // Changing the status while that save is pending makes the cache differ from what the save
        // writes.
        service.setStatus(url, CacheItem.Status.READY);
        idle();
        // ONLY_IF_CHANGED must still save here, and the file read back shows the later status.
        controller.withIntent(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true))
                .startCommand(0, ++startId);
        runServices();
        assertEquals(CacheItem.Status.READY, AudioCacheMap.read(app, "s").getStatus(url));
    }

    @Test
    public void cancelDownloadStopsTheTransferUnderWay() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService bound = bind();
        bound.startDownload(url);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The transfer blocks on the slow response, so it runs on its own thread while this thread
        // watches it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero means the first 1000 bytes arrived; its maximum matches the declared
        // length of 2000.
        waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(2000, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, bound.getItem(url).status);

        bound.cancelDownload(url);
        // The cancel request is handed to the same downloader while its handler is still running,
        // as an IntentService receives a new start in the middle of a task.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The rest of the body is released only after the cancel is in, and the transfer then ends
        // as cancelled with no file left.
        releaseSlow.countDown();
        worker.join(5000);
        idle();
        assertEquals(url, sent("FileDownloader.broadcast.CANCELLED").get(0).getStringExtra(FROM_URI));
        assertEquals(CacheItem.Status.CANCELLED, bound.getItem(url).status);
        assertFalse(bound.isCached(url) || new File(bound.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/a.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        start("DELETE", "FROM_URI", url);
        // Polled rather than idled once, because the DELETED broadcast may come after runServices
        // returns.
        waitFor(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DELETED").get(0).getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void mergeCacheTakesInTheOtherFileThenDeletesIt() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        // m1 stores a at one path; m2 then downloads a again at a different path, plus b.
        useCacheFile("m1");
        start("DOWNLOAD", "FROM_URI", a);
        String kept = service.getPath(a);
        useCacheFile("m2");
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", b);
        String dropped = service.getPath(a);
        assertNotEquals(kept, dropped);
        assertTrue(app.getFileStreamPath("m1").exists());

        // Merging m1 into m2 keeps m1's copy of a, deletes m2's copy with a DELETED broadcast and
        // removes m1's file.
        bind().mergeCache("m1");
        runServices();
        waitFor(() -> !app.getFileStreamPath("m1").exists());
        assertTrue(service.isCached(a) && service.isCached(b));
        assertEquals(kept, service.getPath(a));
        assertTrue(new File(kept).exists());
        assertFalse(new File(dropped).exists());
        assertEquals(dropped, sent("AudioCache.broadcast.DELETED").get(0).getStringExtra(TO_PATH));
        assertNull(AudioCacheService.getCacheMap("m1"));

        // With m1 gone, asking for the merge again starts no service.
        service.mergeCache("m1");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = base + "/a.mp3";
        useCacheFile("o1");
        // The download is requested while o1 is current but only runs after the switch to o2, and
        // it is recorded in o1 rather than in the current cache.
        bind().startDownload(url);
        useCacheFile("o2");
        String path = sent("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(TO_PATH);
        assertArrayEquals(served("/a.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertFalse(service.hasItem(url));
        AudioCacheMap other = AudioCacheMap.read(app, "o1");
        assertTrue(other.isCached(url));
        assertEquals(path, other.getPath(url));
    }

    @Test
    public void boundClientReadsItemsAndHearsStatusChanges() throws Exception {
        AudioCacheService bound = bind();
        List<CacheItem.Status> heard = new ArrayList<>();
        // The listener records every status the bound service reports, for any URL.
        bound.setStatusListener((url, status) -> heard.add(status));
        String url = base + "/a.mp3";
        assertFalse(bound.hasItem(url));
        assertTrue(bound.startDownload(url));
        runServices();
        // A fresh download passes through QUEUED and DOWNLOADING to DOWNLOADED, in that order.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
        assertTrue(bound.hasItem(url) && bound.isCached(url));
        assertEquals(url, bound.getItem(url).url);
        assertArrayEquals(served("/a.mp3"), Files.readAllBytes(new File(bound.getPath(url)).toPath()));
    }
}

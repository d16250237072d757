/*
 * Requests queue on the IntentService worker thread and run one after another. Each is checked for
 * a cancel and an existing file, fetched over HttpURLConnection, checked for status and content
 * type, and copied in 8 KB chunks into the file. Each ends in exactly one of CANCELLED, DOWNLOADED
 * or ERROR, after DOWNLOADING and throttled PROGRESS broadcasts. cancelMillis is the state shared
 * across threads: the main thread writes it, and the worker reads it before connecting and between
 * chunks.
 */
package com.renrilin.covermusicalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Every broadcast carries the request's
 * extras. CANCEL is taken in onStartCommand, so that it reaches the download under way.
 */
public class FileDownloader extends IntentService {
    /** Time of the latest CANCEL for each URL; requests made until then are stopped. */
    private final Map<String, Long> cancelMillis = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.renrilin.covermusicalbumoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel uses the current time, which covers every request for
            // that URL made so far; a newer cancel for the URL overwrites the older time.
            cancelMillis.put(intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI"),
                    intent.getLongExtra("com.renrilin.covermusicalbumoffline.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request, String url) {
        Long millis = cancelMillis.get(url);
        // A request without a TIMESTAMP reads as 0, so any cancel of its URL stops it. E.g. a
        // cancel at 1000 stops requests stamped 950 or 1000, but not one stamped 1200.
        return millis != null && request.getLongExtra("com.renrilin.covermusicalbumoffline.extra.TIMESTAMP", 0L) <= millis;
    }

    private Intent reply(Intent request, String action) {
        Intent bo = new Intent(action);
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every extra of the request, so receivers can match the broadcast by FROM_URI or
        // TO_PATH.
        bo.putExtras(request);
        return bo;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already taken in onStartCommand; queued, it only keeps stopSelf in step.
        if (intent == null || "com.renrilin.covermusicalbumoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String url = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH"));
        // Checked before connecting, so a request cancelled while it waited in the queue opens no
        // connection.
        if (isCancelled(intent, url)) {
            broadcastManager.sendBroadcast(reply(intent, "com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        // An existing file counts as done without any download unless OVERWRITE is true, and then
        // no DOWNLOADING is sent.
        if (file.exists() && !intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(reply(intent, "com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        String error = null;
        // writing is set just before FileOutputStream creates or truncates the file, so the file
        // is deleted on failure only after that point. A file already there survives an HTTP
        // error, a content-type error or a failed connect.
        boolean writing = false;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request; any IOException from here through the copy becomes the ERROR
            // message.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renrilin.covermusicalbumoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            } else if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                // The type is compared without its parameters and lowercased, so Text/HTML;
                // charset=utf-8 matches a list entry text/html. Entries match only if they are
                // lowercase.
                error = "Unacceptable content type " + type + ": " + url;
            } else {
                // getContentLength is -1 when the length is unknown, so TOTAL_BYTES may be -1.
                long total = connection.getContentLength();
                long done = 0;
                long lastMillis = 0;
                writing = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Polled once per chunk; on a cancel, the chunk just read is not written.
                        if (isCancelled(intent, url)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // At most two progress broadcasts a second.
                        long now = System.currentTimeMillis();
                        // lastMillis starts at 0, so the first chunk always reports. The last
                        // bytes may get no PROGRESS; DOWNLOADED is what marks completion.
                        if (now - lastMillis >= 500) {
                            lastMillis = now;
                            broadcastManager.sendBroadcast(reply(intent, "com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.renrilin.covermusicalbumoffline.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.renrilin.covermusicalbumoffline.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException and lands here; by this point the streams are
            // already closed.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A partly written file is not left behind.
        if (writing && (cancelled || error != null)) {
            file.delete();
        }
        // Cancel is checked before error, so if closing the streams also threw after a cancel,
        // CANCELLED is still what is sent.
        if (cancelled) {
            broadcastManager.sendBroadcast(reply(intent, "com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.CANCELLED"));
        } else if (error != null) {
            broadcastManager.sendBroadcast(reply(intent, "com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.ERROR")
                    .putExtra("com.renrilin.covermusicalbumoffline.extra.ERROR_MESSAGE", error));
        } else {
            broadcastManager.sendBroadcast(reply(intent, "com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.DOWNLOADED"));
        }
    }
}

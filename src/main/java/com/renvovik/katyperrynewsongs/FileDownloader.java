/*
 * Performs one HTTP request per intent on the service's worker thread, checking status code and
 * content type before any byte is written, then streams the body to the target path. Every reply
 * is built by reply(), which stamps the shared action prefix, the DEFAULT category and the source
 * uri, so receivers match all three broadcasts the same way. Any failing step surfaces as
 * IOException and becomes a single ERROR broadcast.
 */
package com.renvovik.katyperrynewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH on its own thread and answers with FileDownloader broadcasts:
 * DOWNLOADING once the answer is accepted, DOWNLOADED when the file is complete, ERROR otherwise.
 * Whether a file is replaced is decided by AudioCacheService, not here.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI");
        String path = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH");
        String accept = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renvovik.katyperrynewsongs.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(path);
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any answer outside 200 to 299 aborts before the file is opened, e.g. a 404 becomes
            // ERROR with the message "HTTP 404 for" followed by the uri.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Drops parameters and case before the check, e.g. "text/html; charset=utf-8" becomes
            // "text/html"; a missing header gives an empty type.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            this.sendBroadcast(this.reply("DOWNLOADING", uri).putExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH", path));
            // Set only after the checks pass, so a failure before this point never deletes a file
            // that was already at the path.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            Intent done = this.reply("DOWNLOADED", uri);
            done.putExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH", path);
            // AUTOPLAY is copied from the request unchanged, defaulting to false.
            done.putExtra("com.renvovik.katyperrynewsongs.extra.AUTOPLAY", intent.getBooleanExtra("com.renvovik.katyperrynewsongs.extra.AUTOPLAY", false));
            this.sendBroadcast(done);
        } catch (IOException e) {
            // A file left half written is never reported as downloaded.
            if (writing) {
                file.delete();
            }
            // String.valueOf turns a null exception message into the text "null" rather than a
            // missing extra.
            this.sendBroadcast(this.reply("ERROR", uri).putExtra("com.renvovik.katyperrynewsongs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String action, String uri) {
        Intent intent = new Intent("com.renvovik.katyperrynewsongs.FileDownloader.broadcast." + action);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI", uri);
        return intent;
    }
}

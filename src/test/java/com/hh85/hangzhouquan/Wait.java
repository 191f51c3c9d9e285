/*
 * Static helpers for the Robolectric tests. until polls a condition, idling the main looper before
 * each check so that callbacks posted by background network work run on the test thread. get makes
 * a blocking HTTP GET and returns the raw body. failNext uses get to tell the server, through its
 * failnext endpoint, how to answer the next call, URL-encoding only the body.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper until a condition holds, and read from the stand-in server. */
public final class Wait {
    private Wait() {
    }

    /** Runs the paused main looper until done holds, failing after ten seconds. */
    public static void until(BooleanSupplier done) {
        // The deadline is ten seconds from now. It is checked only after the condition, so a
        // condition that holds on the last poll still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only the tasks already due on the main looper, so work posted later from
            // other threads needs another pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // About 20 ms between polls, which gives at most roughly 500 passes before the
                // timeout.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Makes the stand-in server answer the next call of path with code and body, once. */
    public static void failNext(String path, int code, String body) {
        // path and code go into the query unencoded, so path must not contain & or =. The server's
        // answer to this call is ignored.
        try {
            get("https://api.app.example/stub/failnext?path=" + path + "&code=" + code + "&body="
                    + java.net.URLEncoder.encode(body, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of a GET of url, or null when it does not answer 200. */
    public static byte[] get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // I/O failures, including a server that cannot be reached, become unchecked exceptions
            // that error the test.
            throw new IllegalStateException(e);
        }
    }
}

package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The library's log: writes to android.util.Log under one tag and keeps the records, for
 * {@link #uploadLog}, as long as the history allows.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";

    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    /**
     * No level is defined for 4. Filtering is numeric, so any level up to logLevel passes.
     */
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Forty NUL chars, each replaced, giving a rule of forty '═' for the report box.
     */
    private static final String BOX_LINE = new String(new char[40]).replace('\0', '\u2550');

    public static final Logger logger = new Logger();

    private static final List<Record> records = new ArrayList<>();
    /**
     * The default, 5, keeps every level; setLogLevel(0) drops all of them.
     */
    private static int logLevel = LOG_LEVEL_VERBOSE;
    private static int maxHistory = 3;

    public static class Logger {
        public void info(String message) {
            log(LOG_LEVEL_INFO, message, null);
        }

        public void warn(String message) {
            log(LOG_LEVEL_WARNING, message, null);
        }

        public void error(String message) {
            log(LOG_LEVEL_ERROR, message, null);
        }

        public void error(String message, Throwable throwable) {
            log(LOG_LEVEL_ERROR, message, throwable);
        }
    }

    private static class Record {
        final long timestamp;
        final int level;
        final String message;

        Record(long timestamp, int level, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.message = message;
        }

        @Override
        public String toString() {
            // Level 3, verbose and any level other than 1 and 2 print as INFO.
            String name = level == LOG_LEVEL_ERROR ? "ERROR" : level == LOG_LEVEL_WARNING ? "WARN" : "INFO";
            // SimpleDateFormat is not thread-safe, so each call makes its own. Time is shown in
            // the device's zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestamp)) + " " + name + " " + message;
        }
    }

    private static void log(int level, String message, Throwable throwable) {
        // Higher numbers are chattier. A message passes only when its level is at most logLevel.
        if (level > logLevel) {
            return;
        }
        if (level == LOG_LEVEL_ERROR) {
            // Errors and warnings go to Log.e and Log.w; every other level goes to Log.i.
            Log.e(TAG, message, throwable);
        } else if (level == LOG_LEVEL_WARNING) {
            Log.w(TAG, message, throwable);
        } else {
            Log.i(TAG, message, throwable);
        }
        // records is shared across threads; every read or change holds its lock.
        synchronized (records) {
            records.add(new Record(System.currentTimeMillis(), level, throwable == null ? message : message + " " + Log.getStackTraceString(throwable)));
            prune();
        }
    }

    /** Drops the records older than the history keeps; called with records held. */
    private static void prune() {
        // With maxHistory 3: now minus 3 × 86,400,000 = 259,200,000 ms. The long DAY_MS keeps the
        // product from overflowing.
        long oldest = System.currentTimeMillis() - maxHistory * DAY_MS;
        Iterator<Record> it = records.iterator();
        // Stops at the first record that is young enough. Records are appended in time order, so
        // the rest are newer.
        while (it.hasNext() && it.next().timestamp < oldest) {
            it.remove();
        }
    }

    /** Marks a message as an error. */
    public static String error(String message) {
        // These only prefix the text. The level comes from the Logger method that is called.
        return "\u203C\uFE0F " + message;
    }

    /** Marks a message as a warning. */
    public static String warn(String message) {
        return "\u26A0\uFE0F " + message;
    }

    /** The top of a boxed report, with its title. */
    public static String header(String title) {
        // Example header("Status"): a ╔ rule, then "║ Status", then a ╠ rule, each on its own
        // line.
        return "\n\u2554" + BOX_LINE + "\n\u2551 " + title + "\n\u2560" + BOX_LINE + "\n";
    }

    /** One line of a boxed report. */
    public static String boxRow(String text) {
        return "\u2551 " + text + "\n";
    }

    /** Which levels are kept: 0 none, up to 5 all. */
    public static void setLogLevel(int level) {
        // Applies to messages from now on; records already kept stay.
        logLevel = level;
    }

    /** How many days of records are kept. */
    public static void setMaxHistory(int days) {
        synchronized (records) {
            // Lowering the days prunes at once. Raising them cannot bring back records already
            // dropped.
            maxHistory = days;
            prune();
        }
    }

    public static void destroyLog() {
        synchronized (records) {
            records.clear();
        }
    }

    /**
     * Sends the records that the query selects to url as an HTTP POST, one record a line;
     * onSuccess on a 2xx answer, else onFailure with the status or the error's message.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        StringBuilder body = new StringBuilder();
        synchronized (records) {
            // The body is built under the lock, so the network call below runs without holding it.
            for (Record record : query.select(records)) {
                body.append(record).append('\n');
            }
        }
        HttpURLConnection connection = null;
        try {
            // The request blocks the calling thread; Android throws NetworkOnMainThreadException
            // if this runs on the main thread.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Waits for the answer. Any 2xx status counts as success.
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                callback.onSuccess();
            } else {
                callback.onFailure(String.valueOf(status));
            }
        } catch (IOException | RuntimeException e) {
            callback.onFailure(e.getMessage());
        } finally {
            // connection stays null when the URL cannot be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

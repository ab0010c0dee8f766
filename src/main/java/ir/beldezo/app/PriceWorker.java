package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the market price snapshot off the UI thread, validates it, persists it
 * only on success, then asks every widget to redraw.
 */
public class PriceWorker extends Worker {

    /** Hard timeouts so a hung socket can never pin the worker. */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    /** Bound the buffered response; oversize = malformed. */
    private static final int MAX_FEED_BYTES = 256 * 1024;

    /**
     * Runs only on WorkManager's background thread, so blocking network I/O here is allowed.
     */
    public PriceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Failures mark the cache as stale, redraw, and retry up to 3 attempts.
        Context ctx = getApplicationContext();
        SharedPreferences prefs = BeldezoWidgets.prefs(ctx);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BeldezoWidgets.apiBase(ctx) + "/market/prices");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Refuse redirects + accept only JSON.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("status " + conn.getResponseCode());
            }
            String body;
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int total = 0;
                int n;
                while ((n = in.read(chunk)) > 0) {
                    total += n;
                    // The size is checked before writing, so the buffer never exceeds 262144
                    // bytes; one byte more throws, and prices stay untouched.
                    if (total > MAX_FEED_BYTES) {
                        throw new IllegalStateException("too large"); // malformed → no persist
                    }
                    buf.write(chunk, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                body = buf.toString(StandardCharsets.UTF_8.name());
            }
            // Only persist + redraw on a usable payload; failure leaves the last-good intact.
            if (WidgetData.parsePrices(body).isEmpty()) {
                throw new IllegalStateException("no prices");
            }
            // apply() updates the in-memory prefs at once, so renderAll below already sees the new
            // body.
            prefs.edit()
                    .putString("prices", body)
                    .putLong("fetchedAt", System.currentTimeMillis())
                    .putBoolean("lastFailed", false)
                    .apply();
            BeldezoWidgets.renderAll(ctx);
            return Result.success();
        } catch (Exception e) {
            // Only the flag changes; "prices" and "fetchedAt" keep the last good snapshot.
            prefs.edit().putBoolean("lastFailed", true).apply();
            BeldezoWidgets.renderAll(ctx);
            // The first run has attempt count 0, so runs 0–2 retry and the run with count 3 gives
            // up.
            return (getRunAttemptCount() < 3) ? Result.retry() : Result.failure();
        } finally {
            // Runs on success and failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

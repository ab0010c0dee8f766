/*
 * WorkManager worker that fetches the notification list from the stored API base, using the vault
 * session as bearer token, and shows up to five unread items through BeldezoNotifyPlugin.display.
 * It returns success when notifications are off, when no valid session exists and on 401 or 426,
 * so none of these ask for a retry. Any other non-200 status and any exception, including
 * unparsable JSON, return retry. Settings come from the BeldezoNotifyPlugin.PREFS preferences.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads /notifications and shows the unread items. Without a session it does nothing. */
public class NotifyWorker extends Worker {
  public NotifyWorker(Context c, WorkerParameters p) { super(c, p); }

  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    SharedPreferences prefs = ctx.getSharedPreferences(BeldezoNotifyPlugin.PREFS, Context.MODE_PRIVATE);
    String base = prefs.getString("apiBase", null);
    // Only a session of 64 lowercase hex characters counts; any other value is treated like none.
    String session = BeldezoVaultPlugin.read(ctx, "session");
    // Nothing to do while notifications are off or there is no valid session.
    if (!prefs.getBoolean("enabled", false) || base == null || session == null
      || !session.matches("^[0-9a-f]{64}$")) return Result.success();

    HttpURLConnection conn = null;
    try {
      URL url = new URL(base + "/notifications");
      conn = (HttpURLConnection) url.openConnection();
      // Connect and read each time out after 15 seconds, ending in retry.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setRequestProperty("Authorization", "Bearer " + session);
      // Identify as the native client of this build.
      conn.setRequestProperty("X-Beldezo-Client", "native");
      // An application id ending in ".sms" reports android-sms; every other id, this build's
      // included, reports android-play.
      conn.setRequestProperty("X-Beldezo-Platform", BuildConfig.APPLICATION_ID.endsWith(".sms") ? "android-sms" : "android-play");
      conn.setRequestProperty("X-Beldezo-Build", String.valueOf(BuildConfig.VERSION_CODE));
      conn.setRequestProperty("X-Beldezo-Version", BuildConfig.VERSION_NAME);
      // These statuses end the run as success, so no retry is requested for a rejected session or
      // a client the server refuses.
      if (conn.getResponseCode() == 401 || conn.getResponseCode() == 426) return Result.success();
      // Any other non-200 status asks WorkManager to run the work again.
      if (conn.getResponseCode() != 200) return Result.retry();

      InputStream in = conn.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[8192];
      int n;
      while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
      // The body must be an object with an "items" array; otherwise the exception leads to retry.
      JSONArray items = new JSONObject(buf.toString(StandardCharsets.UTF_8.name())).getJSONArray("items");

      int shown = 0;
      // Walk the list from its end and show at most five unread items.
      for (int i = items.length() - 1; i >= 0; i--) {
        if (shown >= 5) break;
        JSONObject it = items.getJSONObject(i);
        // A missing read flag counts as read, so only items explicitly marked unread are shown.
        if (it.optBoolean("read", true)) continue;
        // A null or missing link opens "#/inbox".
        String link = it.isNull("link") ? "#/inbox" : it.optString("link", "#/inbox");
        // Only items that display accepts count toward the five, so declined ones do not use up
        // the limit.
        if (BeldezoNotifyPlugin.display(ctx, it.getString("id"),
            it.optString("title", "براچی"), it.optString("body", ""), link)) shown++;
      }
      return Result.success();
    } catch (Exception e) {
      return Result.retry();
    } finally {
      // Runs on every exit path, including the early status returns.
      if (conn != null) conn.disconnect();
    }
  }
}

/*
 * Bridges the web app to Android notifications and a background poll. configure saves settings to
 * the shared preferences file and either schedules or cancels the periodic NotifyWorker. show goes
 * through display, which checks permission and channel state, skips ids already recorded, posts
 * the notification and then records its id. A tapped notification carries a link extra that
 * takeLink checks and keeps in the static pendingLink, and consumeLink hands it to the web app
 * once. requestPermission drives the runtime notification permission on API 33 and later.
 */
package ir.beldezo.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(
  name = "BeldezoNotify",
  permissions = {
    @Permission(
      alias = "display",
      strings = { android.Manifest.permission.POST_NOTIFICATIONS }
    )
  }
)
public class BeldezoNotifyPlugin extends Plugin {
  static final String CHANNEL = "beldezo-messages";
  static final String WORK = "beldezo-notify";
  static final String PREFS = "beldezo_notify";
  static final String EXTRA_LINK = "beldezo_link";

  // Link from a tapped notification, held until the web app consumes it.
  private static String pendingLink = null;

  // Accepts only in-app hash routes: "#/" followed by at most 120 letters, digits, slashes,
  // underscores or hyphens. So "#/chat/42" is kept, while a full URL or a longer path leaves the
  // previous pendingLink untouched.
  static void takeLink(Intent intent) {
    String link = intent == null ? null : intent.getStringExtra(EXTRA_LINK);
    if (link != null && link.matches("^#/[A-Za-z0-9/_-]{0,120}$")) pendingLink = link;
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    // The notification permission is a runtime permission only from API 33, so below that the call
    // resolves "granted" without a prompt.
    if (Build.VERSION.SDK_INT >= 33 && getPermissionState("display") != PermissionState.GRANTED) {
      requestPermissionForAlias("display", call, "permissionResult");
      return;
    }
    JSObject out = new JSObject();
    out.put("display", "granted");
    call.resolve(out);
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    JSObject out = new JSObject();
    // Runs after the system dialog closes; any state other than GRANTED, including a dismissed
    // prompt, reports "denied".
    out.put("display", getPermissionState("display") == PermissionState.GRANTED ? "granted" : "denied");
    call.resolve(out);
  }

  @PluginMethod
  public void configure(PluginCall call) {
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    String apiBase = call.getString("apiBase", "");
    // WorkManager runs periodic work at most every 15 minutes, so smaller values are raised: 5
    // becomes 15, while 30 stays 30.
    long minutes = Math.max(15, call.getInt("intervalMinutes", 15));
    SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putBoolean("enabled", enabled);
    // Only HTTPS endpoints are stored.
    if (apiBase != null && apiBase.startsWith("https://")) editor.putString("apiBase", apiBase);
    // commit writes synchronously, so the worker scheduled below reads the new flag and endpoint.
    // A non-HTTPS apiBase leaves any earlier stored endpoint in place.
    editor.commit();

    WorkManager manager = WorkManager.getInstance(getContext());
    if (enabled) {
      PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotifyWorker.class, minutes, TimeUnit.MINUTES)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
      // UPDATE keeps a single job under the WORK name and applies the new interval to it instead
      // of adding a second poller.
      manager.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
    } else {
      manager.cancelUniqueWork(WORK);
    }
    call.resolve();
  }

  @PluginMethod
  public void show(PluginCall call) {
    String id = call.getString("id", "");
    String title = call.getString("title", "براچی");
    String body = call.getString("body", "");
    boolean shown = display(getContext(), id, title, body, call.getString("link"));
    JSObject out = new JSObject();
    out.put("shown", shown);
    // duplicate is true only when display refused and the id is already in the seen list. This
    // lets the caller tell a repeat from a blocked or disabled notification.
    out.put("duplicate", !shown && seen(getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)).contains(id));
    call.resolve(out);
  }

  @PluginMethod
  public void consumeLink(PluginCall call) {
    JSObject out = new JSObject();
    // Reading clears the link, so each tap is delivered once; with no pending tap the result holds
    // null.
    out.put("link", pendingLink);
    pendingLink = null;
    call.resolve(out);
  }

  // Returns recorded notification ids oldest first from the JSON array under seenIds; display
  // relies on that order when trimming.
  private static List<String> seen(SharedPreferences prefs) {
    List<String> ids = new ArrayList<>();
    String stored = prefs.getString("seenIds", null);
    if (stored != null) {
      try {
        JSONArray values = new JSONArray(stored);
        for (int i = 0; i < values.length(); i++) ids.add(values.getString(i));
        return ids;
      } catch (JSONException ignored) {
        // Unreadable list: fall back to the older string-set format below.
      }
    }
    // Older string-set format.
    ids.addAll(prefs.getStringSet("seen", new HashSet<>()));
    return ids;
  }

  // Synchronized on the class so the read, check and rewrite of the seen list cannot interleave
  // between two callers in this process.
  static synchronized boolean display(
    Context context, String id, String title, String body, String link
  ) {
    if (Build.VERSION.SDK_INT >= 33
      && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = context.getSystemService(NotificationManager.class)
        .getNotificationChannel(CHANNEL);
      // A channel the user has switched off counts as not shown, and the id is not recorded, so
      // the same message can still appear later.
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }

    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    List<String> ids = seen(prefs);
    // Null or empty ids skip the duplicate check and are never recorded, so such notifications can
    // repeat.
    if (id != null && !id.isEmpty() && ids.contains(id)) return false;

    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL, "پیام‌های براچی", NotificationManager.IMPORTANCE_DEFAULT
      );
      channel.setDescription("پیام‌های تیم براچی و پاسخ پشتیبانی");
      // Recreating an existing channel does not override the importance the user chose, so this
      // can run on every call.
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    Intent opener = new Intent(context, MainActivity.class).setFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    if (link != null) opener.putExtra(EXTRA_LINK, link);
    // The id hash serves as both the PendingIntent request code and the notification id. A second
    // notification with the same id replaces the first, and FLAG_UPDATE_CURRENT swaps in its link;
    // every null id shares code 0.
    int requestCode = id == null ? 0 : id.hashCode();
    PendingIntent content = PendingIntent.getActivity(
      context, requestCode, opener, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setSilent(!QuietGuard.canMakeSound(context))
      .setContentIntent(content);
    try {
      NotificationManagerCompat.from(context).notify(requestCode, builder.build());
      if (id != null && !id.isEmpty()) {
        // Caps the list at 2000: with 2000 entries the oldest is dropped before adding, so the
        // size stays 2000.
        if (ids.size() >= 2000) ids.remove(0);
        ids.add(id);
        // Recorded only after notify succeeded; writing the JSON form and removing the legacy
        // "seen" set moves old data to the new format.
        prefs.edit().putString("seenIds", new JSONArray(ids).toString()).remove("seen").commit();
      }
      return true;
    } catch (SecurityException ignored) {}
    return false;
  }
}

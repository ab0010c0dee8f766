/*
 * Checks BeldezoNotify: configure enqueues or cancels the unique "beldezo-notify" work and only
 * stores https bases, show posts a notification keyed by its id and drops repeats, and
 * requestPermission answers the user's choice. Notifications are looked up by the id string's
 * hashCode, with a null tag. The permission test sends its call first and pumps until the activity
 * has asked, then feeds the result back.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import androidx.work.WorkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BeldezoNotifyPluginTest {
  @Test
  public void configureSchedulesOrCancelsTheWorkerAndKeepsOnlyHttps() throws Exception {
    App app = App.launch();
    app.ok("BeldezoNotify", "configure", json("enabled", true, "apiBase", "https://api.example/v1"));
    assertEquals(WorkInfo.State.ENQUEUED, App.state("beldezo-notify"));
    // Disabling cancels the work, and the http base in the same call is not stored.
    app.ok("BeldezoNotify", "configure", json("enabled", false, "apiBase", "http://api.example/v2"));
    assertEquals(WorkInfo.State.CANCELLED, App.state("beldezo-notify"));
    // The stored base is still the https one from the first call.
    assertEquals("https://api.example/v1",
      App.context().getSharedPreferences("beldezo_notify", Context.MODE_PRIVATE).getString("apiBase", null));
  }

  @Test
  public void showPostsOnceAndItsTapOpensTheAppWithTheLink() throws Exception {
    App app = App.launch();
    // Notifications are shown only with this permission granted, so it is granted before show.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(app.ok("BeldezoNotify", "show", json("id", "n1", "title", "T", "body", "B", "link", "#/inbox/7")).getBoolean("shown"));
    NotificationManager manager = App.context().getSystemService(NotificationManager.class);
    // The id "n1" becomes notification id "n1".hashCode(), with no tag.
    Notification posted = shadowOf(manager).getNotification(null, "n1".hashCode());
    assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // A tap opens MainActivity and carries the link in the "beldezo_link" extra.
    assertEquals("#/inbox/7", tap.getStringExtra("beldezo_link"));

    // Outside a call the notification has no group.
    assertEquals(null, posted.getGroup());

    org.json.JSONObject again = app.ok("BeldezoNotify", "show", json("id", "n1", "title", "T", "body", "B"));
    // Reusing id "n1" is reported as a duplicate and posts nothing.
    assertFalse(again.getBoolean("shown"));
    assertTrue(again.getBoolean("duplicate"));
    // Still one posted notification after the repeat.
    assertEquals(1, shadowOf(manager).size());

    // During a call QuietGuard keeps it silent.
    App.context().getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
    app.ok("BeldezoNotify", "show", json("id", "n2", "title", "T", "body", "B"));
    // The in-call notification is posted with the group "silent".
    assertEquals("silent", shadowOf(manager).getNotification(null, "n2".hashCode()).getGroup());
  }

  @Test
  public void requestPermissionAnswersGrantedOrDenied() throws Exception {
    App app = App.launch();
    // Sent without waiting, because the call stays pending until the permission result comes back.
    String denied = app.web.send("BeldezoNotify", "requestPermission", null);
    ShadowActivity.PermissionsRequest request = null;
    // Polls up to 2000 times at 5 ms until the activity has asked for a permission.
    for (int wait = 0; request == null && wait < 2000; wait++) {
      Thread.sleep(5);
      app.web.pump();
      request = shadowOf(app.controller.get()).getLastRequestedPermission();
    }
    // Hands the request back as denied, which settles the pending call.
    app.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("denied", app.web.await(denied).getJSONObject("data").getString("display"));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Once the permission is granted, requestPermission answers at once without asking again.
    assertEquals("granted", app.ok("BeldezoNotify", "requestPermission", null).getString("display"));
  }
}

/*
 * Tests the periodic notification worker against a local backend that serves notifications.json
 * from a temporary folder. Each test writes the feed, launches the app, grants the notification
 * permission, signs in and configures the Notify plugin with the backend's base URL. runPeriodic
 * then makes WorkManager's test driver run the unique "beldezo-notify" work once. Posted
 * notifications are looked up by the hash code of the item id.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import ir.beldezo.stubs.Backend;

import java.io.File;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyWorkerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Runs the periodic NotifyWorker once, as WorkManager does when its constraints are met. */
  static void runPeriodic() throws Exception {
    // Takes the first WorkInfo under the unique name, so configure must already have enqueued the
    // work before this is called.
    WorkInfo work = WorkManager.getInstance(App.context()).getWorkInfosForUniqueWork("beldezo-notify").get().get(0);
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(App.context());
    driver.setAllConstraintsMet(work.getId());
    // Marking both the constraints and the period delay as met is what makes the test driver run a
    // periodic work once.
    driver.setPeriodDelayMet(work.getId());
  }

  static NotificationManager notifications() {
    return App.context().getSystemService(NotificationManager.class);
  }

  @Test
  public void showsUpToFiveUnreadItemsOnceEach() throws Exception {
    JSONArray items = new JSONArray();
    // Seven items, m0 to m6, all unread, each with its own link; the next lines then change three
    // of them.
    for (int n = 0; n < 7; n++) items.put(json("id", "m" + n, "title", "title " + n, "body", "b", "read", false, "link", "#/m/" + n));
    // m6 loses its link, m5 becomes read and m4 loses its read flag entirely.
    items.getJSONObject(6).remove("link");
    items.getJSONObject(5).put("read", true);
    items.getJSONObject(4).remove("read");
    File data = folder.newFolder();
    App.write(new File(data, "notifications.json"), json("items", items).toString());
    try (Backend backend = App.backend(data)) {
      App app = App.launch();
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      app.signIn(App.SESSION);
      app.ok("BeldezoNotify", "configure", json("enabled", true, "apiBase", backend.base));
      runPeriodic();

      // From the newest: m6 (no link), m3, m2, m1, m0; m5 is read and m4 has no read flag.
      assertEquals(5, shadowOf(notifications()).size());
      // The notification id is the hash code of the item id; an item without a link opens
      // "#/inbox".
      Notification newest = shadowOf(notifications()).getNotification(null, "m6".hashCode());
      assertEquals("#/inbox", shadowOf(newest.contentIntent).getSavedIntent().getStringExtra("beldezo_link"));
      assertNull(shadowOf(notifications()).getNotification(null, "m5".hashCode()));
      assertNull(shadowOf(notifications()).getNotification(null, "m4".hashCode()));

      // Clearing the shade and running again posts nothing, so items already shown are remembered
      // and not shown a second time.
      notifications().cancelAll();
      runPeriodic();
      assertEquals(0, shadowOf(notifications()).size());
    }
  }

  @Test
  public void aRejectedSessionEndsQuietly() throws Exception {
    File data = folder.newFolder();
    App.write(new File(data, "notifications.json"), json("items", new JSONArray().put(json("id", "x", "read", false))).toString());
    try (Backend backend = App.backend(data)) {
      App app = App.launch();
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      // A session of 64 zeros is not one the backend accepts.
      app.signIn("0".repeat(64));
      app.ok("BeldezoNotify", "configure", json("enabled", true, "apiBase", backend.base));
      runPeriodic();
      // The unique work stays ENQUEUED after the rejection, so the periodic schedule survives, and
      // no notification is posted.
      assertEquals(WorkInfo.State.ENQUEUED, App.state("beldezo-notify"));
      assertEquals(0, shadowOf(notifications()).size());
    }
  }
}

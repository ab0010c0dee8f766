/*
 * Tests VoiceWorker, which takes queued voice clips through upload, transcription and
 * understanding against a local backend. Before each test the app is signed in and the Voice
 * plugin is configured with an owner, the backend's base URL and a default account. Clips are
 * added through the plugin the way the web side adds them and are then read back from VoiceStore
 * after a run of the "beldezo-voice" work. The backend can fail the next request to a path or run
 * a hook before it, which lets each test steer one clip into success, failure, retry or a stop.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.OWNER;
import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.util.Base64;

import androidx.work.WorkInfo;

import ir.beldezo.stubs.Backend;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceWorkerTest {
  /**
   * Every draft built from a clip is expected to carry this id as its account.
   */
  static final String ACCOUNT = "acc00000-0000-4000-8000-000000000001";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  Backend backend;
  App app;

  @Before
  public void signedInAndConfigured() throws Exception {
    // The backend is started on an empty folder and closed in stop after each test.
    backend = App.backend(folder.newFolder());
    app = App.launch();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.signIn(App.SESSION);
    // Configuring a valid owner is what enqueues both voice works checked in the first test.
    app.ok("BeldezoVoice", "configure", json("owner", OWNER, "apiBase", backend.base, "defaultAccountId", ACCOUNT));
  }

  @After
  public void stop() {
    backend.close();
  }

  /** Adds a clip the way the web side does; the "speech" is the text that the stand-in transcribes. */
  String add(int n, String speech, Object... fields) throws Exception {
    String id = BeldezoVoicePluginTest.id(n);
    // Every clip starts as waiting, with createdAt set to n so the clips keep the order in which
    // they were added.
    JSONObject clip = json("id", id, "status", "waiting", "createdAt", n, "mime", "audio/webm", "day", "2026-12-15", "time", "09:30");
    // Extra fields come as name and value pairs and are written after the defaults, so they can
    // override status or add attempts.
    for (int i = 0; i < fields.length; i += 2) clip.put((String) fields[i], fields[i + 1]);
    // The audio sent is simply the speech text, UTF-8 encoded and Base64'd without line breaks.
    String audio = Base64.encodeToString(speech.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    app.ok("BeldezoVoice", "add", json("owner", OWNER, "id", id, "clip", clip.toString(), "data", audio));
    return id;
  }

  static JSONObject clip(String id) {
    // Reads the stored clip straight from VoiceStore, bypassing the plugin; the tests treat null
    // as a clip that no longer exists.
    return VoiceStore.read(App.context(), OWNER, id);
  }

  @Test
  public void configureSchedulesTheSweepAndAnInvalidOwnerCancelsIt() throws Exception {
    assertEquals(WorkInfo.State.ENQUEUED, App.state("beldezo-voice-periodic"));
    assertEquals(WorkInfo.State.ENQUEUED, App.state("beldezo-voice"));
    // An owner the plugin does not accept cancels both the periodic sweep and the one-off work.
    app.ok("BeldezoVoice", "configure", json("owner", "nobody", "apiBase", backend.base));
    assertEquals(WorkInfo.State.CANCELLED, App.state("beldezo-voice-periodic"));
    assertEquals(WorkInfo.State.CANCELLED, App.state("beldezo-voice"));
  }

  @Test
  public void aClipIsUploadedTranscribedAndUnderstood() throws Exception {
    // Registers a listener for "changed" events so the test can count how many the run sends.
    String changed = app.web.listen("BeldezoVoice", "changed");
    // Padded past two 16 KiB chunks; the transcript is trimmed.
    String id = add(1, "نان 50000، شیر ۳۰۰۰۰" + " ".repeat(40_000));
    App.run("beldezo-voice");

    JSONObject clip = clip(id);
    assertEquals("understood", clip.getString("status"));
    assertEquals("ai", clip.getString("engine"));
    assertEquals("نان 50000، شیر ۳۰۰۰۰", clip.getString("text"));
    JSONArray entries = clip.getJSONArray("entries");
    assertEquals(2, entries.length());
    // The second entry comes from the second item; its amount of 30,000 is read from Persian
    // digits and its account is the configured default.
    JSONObject draft = entries.getJSONObject(1).getJSONObject("draft");
    assertEquals("شیر", draft.getString("title"));
    assertEquals(30000, draft.getLong("amount"));
    assertEquals(ACCOUNT, draft.getString("accountId"));

    NotificationManager manager = App.context().getSystemService(NotificationManager.class);
    // The notification id is the hash code of "voice-" followed by the clip id.
    Notification posted = shadowOf(manager).getNotification(null, ("voice-" + id).hashCode());
    assertTrue(posted.extras.getString(Notification.EXTRA_TITLE).contains("«نان»"));
    String listed = app.ok("BeldezoVoice", "list", json("owner", OWNER)).getJSONArray("clips").getString(0);
    assertEquals("understood", new JSONObject(listed).getString("status"));
    // More than one "changed" event means the web side hears about the steps along the way, not
    // only the end result.
    assertTrue(app.web.answers(changed).size() > 1);
  }

  @Test
  public void transcriptsAreCutAt600AndAnEmptyOneFails() throws Exception {
    String longOne = add(1, "ب".repeat(700));
    String empty = add(2, "   ");
    App.run("beldezo-voice");
    // 700 characters are cut to 600 and flagged as truncated, while a transcript of only spaces
    // fails the clip.
    assertEquals(600, clip(longOne).getString("text").length());
    assertTrue(clip(longOne).getBoolean("truncated"));
    assertEquals("failed", clip(empty).getString("status"));
  }

  @Test
  public void serverAnswersFailRetryOrStopTheClip() throws Exception {
    String rejected = add(1, "نان 1");
    backend.failNext("/voice/file", 422, "فایل صوتی خراب است");
    App.run("beldezo-voice");
    // A 422 fails the clip at once and keeps the server's message as its error.
    assertEquals("failed", clip(rejected).getString("status"));
    assertEquals("فایل صوتی خراب است", clip(rejected).getString("error"));

    String busy = add(2, "نان 2");
    backend.failNext("/voice/file", 503, "busy");
    long before = System.currentTimeMillis();
    App.run("beldezo-voice");
    assertEquals("waiting", clip(busy).getString("status"));
    assertEquals(1, clip(busy).getInt("attempts"));
    long wait = clip(busy).getLong("nextAt") - before;
    // A 503 leaves the clip waiting with one attempt counted and the next try set 15 to 20 seconds
    // later.
    assertTrue(String.valueOf(wait), wait >= 15_000 && wait < 20_000);

    String worn = add(3, "نان 3", "attempts", 7);
    // The busy clip is removed so it cannot take part in the next run.
    app.ok("BeldezoVoice", "remove", json("owner", OWNER, "id", busy));
    backend.failNext("/voice/file", 500, "down");
    App.run("beldezo-voice");
    assertEquals("failed", clip(worn).getString("status"));
    // A clip that already had 7 attempts fails on its eighth.
    assertEquals(8, clip(worn).getInt("attempts"));

    String first = add(4, "نان 4");
    String second = add(5, "نان 5");
    backend.failNext("/voice/file", 401, "signed out");
    App.run("beldezo-voice");
    assertEquals("waiting", clip(first).getString("status"));
    // A 401 leaves every clip waiting and counts no attempt, so a signed-out session uses up no
    // retries.
    assertFalse(clip(first).has("attempts"));
    assertEquals("waiting", clip(second).getString("status"));
  }

  @Test
  public void targetsAndAFailingAssistantGoToTheDeviceEngine() throws Exception {
    // Clips given text skip transcription and go straight to understanding.
    String targeted = add(1, "", "text", "نان 10", "target", json("kind", "expense"));
    String tired = add(2, "", "text", "نان 20", "attempts", 3);
    backend.failNext("/assistant/voice-entry", 502, "bad gateway");
    App.run("beldezo-voice");
    // A clip with a target is understood on the device, and so is a clip with 3 attempts when the
    // assistant answers 502.
    assertEquals("device", clip(targeted).getString("engine"));
    assertEquals("understood", clip(tired).getString("status"));
    assertEquals("device", clip(tired).getString("engine"));
  }

  @Test
  public void staleClipsArePickedUpAndRemovedOnesStayRemoved() throws Exception {
    // A clip left as transcribing with its last update 200 seconds ago is treated as abandoned and
    // taken up again.
    String stale = add(1, "نان 1", "status", "transcribing", "updatedAt", System.currentTimeMillis() - 200_000);
    App.run("beldezo-voice");
    assertEquals("understood", clip(stale).getString("status"));

    String removed = add(2, "نان 2");
    // The clip is deleted just before its upload request; afterwards it must still be absent, so
    // the worker does not write it back.
    backend.beforeNext("/voice/file/", () -> VoiceStore.remove(App.context(), OWNER, removed));
    App.run("beldezo-voice");
    assertNull(clip(removed));
  }
}

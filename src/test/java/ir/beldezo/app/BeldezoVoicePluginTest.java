/*
 * Checks BeldezoVoice over VoiceStore: add, list, audio, put, replaceAudio and remove for one
 * owner. Audio crosses the bridge as base64. put and replaceAudio are compare-and-set on the
 * stored status, so each step here depends on the status the previous step left. The second test
 * fills the queue to MAX_CLIPS and checks the full message and the owner, id and clip checks.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.OWNER;
import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldezoVoicePluginTest {
  static String id(int n) {
    // Zero-pads n to 12 digits, so id(7) is "00000000-0000-4000-8000-000000000007". Every id has
    // the same length, so stored order follows n.
    return String.format("00000000-0000-4000-8000-%012d", n);
  }

  static String clip(String id, String status) throws Exception {
    // Builds the clip JSON string the plugin stores as is. Only its status matters to put and
    // replaceAudio.
    return json("id", id, "status", status, "mime", "audio/ogg", "createdAt", 1).toString();
  }

  static String b64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  @Test
  public void storesListsReplacesAndRemovesClips() throws Exception {
    App app = App.launch();
    String id = id(1);
    app.ok("BeldezoVoice", "add", json("owner", OWNER, "id", id, "clip", clip(id, "waiting"), "data", b64("first")));
    JSONArray clips = app.ok("BeldezoVoice", "list", json("owner", OWNER)).getJSONArray("clips");
    assertEquals(1, clips.length());
    assertEquals("waiting", new JSONObject(clips.getString(0)).getString("status"));
    JSONObject audio = app.ok("BeldezoVoice", "audio", json("owner", OWNER, "id", id));
    assertEquals(b64("first"), audio.getString("data"));
    // The mime comes from the stored clip JSON, not from the audio bytes.
    assertEquals("audio/ogg", audio.getString("mime"));

    // Compare-and-set: a status other than the expected one refuses the write.
    JSONArray busy = new JSONArray().put("transcribing");
    // The stored status is "waiting" and only "transcribing" is expected, so the write is refused.
    assertFalse(app.ok("BeldezoVoice", "put", json("owner", OWNER, "id", id, "clip", clip(id, "failed"), "expect", busy)).getBoolean("ok"));
    // Expecting "waiting" matches, so the status is now "transcribing".
    assertTrue(app.ok("BeldezoVoice", "put", json("owner", OWNER, "id", id, "clip", clip(id, "transcribing"),
      "expect", new JSONArray().put("waiting"))).getBoolean("ok"));
    // Now "transcribing" matches, so the audio becomes "second" and the clip goes back to
    // "waiting".
    assertTrue(app.ok("BeldezoVoice", "replaceAudio", json("owner", OWNER, "id", id, "clip", clip(id, "waiting"),
      "data", b64("second"), "expect", busy)).getBoolean("ok"));
    assertEquals(b64("second"), app.ok("BeldezoVoice", "audio", json("owner", OWNER, "id", id)).getString("data"));

    app.ok("BeldezoVoice", "remove", json("owner", OWNER, "id", id));
    assertEquals(0, app.ok("BeldezoVoice", "list", json("owner", OWNER)).getJSONArray("clips").length());
    // After remove there is no clip, and put never creates one even with no expected statuses.
    assertFalse(app.ok("BeldezoVoice", "put", json("owner", OWNER, "id", id, "clip", clip(id, "waiting"))).getBoolean("ok"));
    // Audio for a removed id comes back as null data.
    assertTrue(app.ok("BeldezoVoice", "audio", json("owner", OWNER, "id", id)).isNull("data"));
  }

  @Test
  public void refusesAFullQueueAndInvalidNames() throws Exception {
    App app = App.launch();
    // Stores ids 0 to 29, exactly MAX_CLIPS clips.
    for (int n = 0; n < VoiceStore.MAX_CLIPS; n++) {
      app.ok("BeldezoVoice", "add", json("owner", OWNER, "id", id(n), "clip", clip(id(n), "waiting"), "data", b64("a")));
    }
    // id(30) is new, so the count check applies and the add is refused.
    String extra = id(VoiceStore.MAX_CLIPS);
    assertTrue(app.error("BeldezoVoice", "add", json("owner", OWNER, "id", extra, "clip", clip(extra, "waiting"), "data", b64("a")))
      .startsWith("صف صدا پر است"));
    // An owner id in upper case is refused.
    assertEquals("invalid owner", app.error("BeldezoVoice", "list", json("owner", OWNER.toUpperCase())));
    // An id with path characters is refused before any file is touched.
    assertEquals("invalid id", app.error("BeldezoVoice", "audio", json("owner", OWNER, "id", "../x")));
    // An add with no audio data is refused with the clip error.
    assertEquals("invalid clip", app.error("BeldezoVoice", "add", json("owner", OWNER, "id", extra, "clip", clip(extra, "waiting"))));
  }
}

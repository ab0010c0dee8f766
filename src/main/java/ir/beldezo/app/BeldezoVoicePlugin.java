/*
 * Exposes a per-owner queue of recorded voice clips to the web app. Methods check owner and id as
 * lowercase UUID strings and pass clip JSON and audio to VoiceStore. They enqueue VoiceWorker when
 * new audio or a waiting clip needs processing. configure stores the owner, endpoint and default
 * account, and schedules or cancels the worker. The instance captured in load lets the static
 * changed tell the web app to refresh.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "BeldezoVoice")
public class BeldezoVoicePlugin extends Plugin {
  static final String PREFS = "beldezo_voice";
  /**
   * Volatile so that a changed call on another thread sees the instance set by load.
   */
  private static volatile BeldezoVoicePlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  static void changed() {
    BeldezoVoicePlugin current = instance;
    // Before load runs there is no instance, and the event is dropped.
    if (current != null) current.notifyListeners("changed", new JSObject());
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private String owner(PluginCall call) {
    String owner = call.getString("owner");
    // Accepts only lowercase hex in 8-4-4-4-12 groups, so an uppercase UUID is rejected; when null
    // comes back the call is already rejected.
    if (owner == null || !owner.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
      call.reject("invalid owner");
      return null;
    }
    return owner;
  }

  private String id(PluginCall call) {
    String id = call.getString("id");
    if (id == null || !id.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
      call.reject("invalid id");
      return null;
    }
    return id;
  }

  private static String[] expect(PluginCall call) {
    // Reads the optional "expect" array as strings; when it is not given the result is an empty
    // array.
    JSArray raw = call.getArray("expect", new JSArray());
    String[] values = new String[raw.length()];
    for (int index = 0; index < raw.length(); index++) values[index] = raw.optString(index, "");
    return values;
  }

  private static byte[] audioOf(PluginCall call) {
    String data = call.getString("data");
    // Returns null for missing, oversized or malformed base64 input; add and replaceAudio report
    // that as an invalid clip.
    if (data == null || data.length() > 2_933_341) return null;
    try {
      return Base64.decode(data, Base64.NO_WRAP);
    } catch (IllegalArgumentException error) {
      return null;
    }
  }

  @PluginMethod
  public void add(PluginCall call) {
    String owner = owner(call);
    if (owner == null) return;
    String id = id(call);
    if (id == null) return;
    byte[] audio = audioOf(call);
    String clip = call.getString("clip");
    if (audio == null || clip == null || clip.length() > 64_000) {
      call.reject("invalid clip");
      return;
    }
    try {
      VoiceStore.add(getContext(), owner, id, clip, audio);
      // The clip is stored before the worker is queued, so the worker can find it.
      VoiceWorker.enqueue(getContext(), 0);
      call.resolve();
    } catch (IllegalStateException error) {
      call.reject(
        "full".equals(error.getMessage())
          ? "صف صدا پر است؛ اول چندتا از صداهای قبلی را ثبت یا پاک کن."
          : "صدا ذخیره نشد."
      );
    } catch (Exception error) {
      call.reject("صدا ذخیره نشد.", error);
    }
  }

  @PluginMethod
  public void list(PluginCall call) {
    String owner = owner(call);
    if (owner == null) return;
    JSObject out = new JSObject();
    out.put("clips", new JSONArray(VoiceStore.list(getContext(), owner)));
    call.resolve(out);
  }

  @PluginMethod
  public void audio(PluginCall call) {
    String owner = owner(call);
    if (owner == null) return;
    String id = id(call);
    if (id == null) return;
    byte[] audio = VoiceStore.audio(getContext(), owner, id);
    JSONObject clip = VoiceStore.read(getContext(), owner, id);
    JSObject out = new JSObject();
    out.put("data", audio == null ? JSObject.NULL : Base64.encodeToString(audio, Base64.NO_WRAP));
    // Falls back to audio/webm when the clip record is missing or has no mime.
    out.put("mime", clip == null ? "audio/webm" : clip.optString("mime", "audio/webm"));
    call.resolve(out);
  }

  @PluginMethod
  public void put(PluginCall call) {
    String owner = owner(call);
    if (owner == null) return;
    String id = id(call);
    if (id == null) return;
    String clip = call.getString("clip");
    if (clip == null || clip.length() > 64_000) {
      call.reject("invalid clip");
      return;
    }
    try {
      JSObject out = new JSObject();
      out.put("ok", VoiceStore.put(getContext(), owner, id, clip, expect(call)));
      // Only a clip whose status is "waiting" queues the worker; other edits are just stored.
      if ("waiting".equals(new JSONObject(clip).optString("status"))) {
        VoiceWorker.enqueue(getContext(), 0);
      }
      call.resolve(out);
    } catch (Exception error) {
      call.reject("ذخیره نشد.", error);
    }
  }

  @PluginMethod
  public void replaceAudio(PluginCall call) {
    String owner = owner(call);
    if (owner == null) return;
    String id = id(call);
    if (id == null) return;
    byte[] audio = audioOf(call);
    String clip = call.getString("clip");
    if (audio == null || clip == null || clip.length() > 64_000) {
      call.reject("invalid clip");
      return;
    }
    try {
      JSObject out = new JSObject();
      boolean ok = VoiceStore.replaceAudio(getContext(), owner, id, clip, audio, expect(call));
      // The worker is queued only when VoiceStore accepted the replacement.
      if (ok) VoiceWorker.enqueue(getContext(), 0);
      out.put("ok", ok);
      call.resolve(out);
    } catch (Exception error) {
      call.reject("صدا ذخیره نشد.", error);
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String owner = owner(call);
    if (owner == null) return;
    String id = id(call);
    if (id == null) return;
    VoiceStore.remove(getContext(), owner, id);
    call.resolve();
  }

  @PluginMethod
  public void process(PluginCall call) {
    VoiceWorker.enqueue(getContext(), 0);
    call.resolve();
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String owner = call.getString("owner");
    String apiBase = call.getString("apiBase");
    String accountId = call.getString("defaultAccountId");
    SharedPreferences.Editor editor = prefs(getContext()).edit();
    if (owner != null && owner.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
      editor.putString("owner", owner);
    } else {
      editor.remove("owner");
    }
    // apiBase may be http or https here. An invalid value keeps the earlier one, while an invalid
    // owner or account id removes the stored value.
    if (apiBase != null && apiBase.matches("^https?://[^\\s]{1,200}$")) {
      editor.putString("apiBase", apiBase);
    }
    if (accountId != null && accountId.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
      editor.putString("defaultAccountId", accountId);
    } else {
      editor.remove("defaultAccountId");
    }
    // apply updates the in-memory preferences at once and writes to disk later, so the worker
    // scheduled next reads the new values in this process.
    editor.apply();
    // A valid owner schedules the worker; a missing or invalid owner cancels it.
    if (owner != null && owner.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
      VoiceWorker.schedule(getContext());
    } else {
      VoiceWorker.cancel(getContext());
    }
    call.resolve();
  }
}

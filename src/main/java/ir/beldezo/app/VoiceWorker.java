/*
 * Runs queued voice clips through a server pipeline in the background: WorkManager starts doWork,
 * which picks the oldest due clip and hands it to process. process claims the clip, uploads its
 * audio in chunks through transcribe, sends the text for entry drafting, and then calls announce.
 * Each status change goes through put, which writes to VoiceStore only if the stored status
 * matches one of the expected ones, so parallel runs cannot both advance a clip. Failures go
 * through fail, which sets a backoff time that doWork later turns into a delayed run.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Background pipeline for queued voice clips: transcribe the audio, turn the
 * text into draft entries, then announce the result with a notification.
 * Clips are processed oldest first; every state change is persisted through
 * VoiceStore with the expected previous status.
 */
public class VoiceWorker extends Worker {

  /**
   * Unique work names: WORK is the immediate run, LATER the delayed wake-up, and PERIODIC the
   * sweep every 15 minutes; cancel clears all three.
   */
  private static final String WORK = "beldezo-voice";
  private static final String LATER = "beldezo-voice-later";
  private static final String PERIODIC = "beldezo-voice-periodic";
  /**
   * Upper bound on the upload chunk size; the server can ask for less but never more.
   */
  private static final int CHUNK = 64 * 1024;
  private static final long STALE_MS = 180_000; // a crash mid-phase frees the clip after this
  /**
   * fail marks a clip as failed once its attempt count reaches this number.
   */
  private static final int MAX_ATTEMPTS = 8;
  /**
   * Backoff is indexed by the attempt count before the current failure: a first failure waits 15 s
   * and a seventh waits 1 h; an index past the end uses the last entry.
   */
  private static final long[] DELAYS_MS = {
    15_000, 30_000, 60_000, 120_000, 300_000, 900_000, 1_800_000, 3_600_000
  };

  /**
   * Thrown by post on HTTP 401 or 426; doWork then ends with success, so WorkManager does not
   * retry.
   */
  private static final class Stop extends Exception {}
  /**
   * Thrown by check for client errors that resending will not fix; fail then gives up without
   * backoff.
   */
  private static final class Permanent extends Exception {
    Permanent(String m) { super(m); }
  }

  public VoiceWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  private static Constraints network() {
    return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
  }

  /** Run the pipeline now, or after a delay. */
  static void enqueue(Context context, long delayMs) {
    OneTimeWorkRequest.Builder req = new OneTimeWorkRequest.Builder(VoiceWorker.class).setConstraints(network());
    // A delayed run uses its own name with REPLACE, so the newest wake time replaces any pending
    // one; an immediate run uses KEEP, so a pending or running one is not duplicated.
    if (delayMs > 0) req.setInitialDelay(delayMs, TimeUnit.MILLISECONDS);
    WorkManager.getInstance(context).enqueueUniqueWork(
      delayMs > 0 ? LATER : WORK,
      delayMs > 0 ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
      req.build()
    );
  }

  /** Periodic network-bound sweep plus an immediate run. */
  static void schedule(Context context) {
    // KEEP leaves an existing periodic schedule as it is, so calling schedule again does not reset
    // its timer.
    PeriodicWorkRequest p = new PeriodicWorkRequest.Builder(VoiceWorker.class, 15, TimeUnit.MINUTES)
      .setConstraints(network())
      .build();
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, p);
    enqueue(context, 0);
  }

  static void cancel(Context context) {
    WorkManager mgr = WorkManager.getInstance(context);
    mgr.cancelUniqueWork(PERIODIC);
    mgr.cancelUniqueWork(LATER);
    mgr.cancelUniqueWork(WORK);
  }

  // ─── network ────────────────────────────────────────────────────────────────

  private static final class Response {
    final int code;
    final JSONObject body;
    Response(int code, JSONObject body) { this.code = code; this.body = body; }
  }

  /**
   * The body is read from the error stream for codes of 400 and above; an empty or non-JSON body
   * becomes an empty object, so callers can always use opt getters on it.
   */
  private Response post(String apiBase, String bearer, String path, JSONObject payload, int readMs) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + "/" + path).openConnection();
    try {
      conn.setConnectTimeout(15_000);
      conn.setReadTimeout(readMs);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Authorization", "Bearer " + bearer);
      conn.setRequestProperty("X-Beldezo-Client", "native");
      conn.setRequestProperty("X-Beldezo-Platform", BuildConfig.APPLICATION_ID.endsWith(".sms") ? "android-sms" : "android-play");
      conn.setRequestProperty("X-Beldezo-Build", String.valueOf(BuildConfig.VERSION_CODE));
      conn.setRequestProperty("X-Beldezo-Version", BuildConfig.VERSION_NAME);
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream out = conn.getOutputStream()) { out.write(body); }
      int code = conn.getResponseCode();
      InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      JSONObject json = new JSONObject();
      if (stream != null) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) > 0) buf.write(chunk, 0, read);
        try {
          String raw = buf.toString(StandardCharsets.UTF_8.name());
          if (!raw.isEmpty()) json = new JSONObject(raw);
        } catch (Exception ignore) { /* not JSON */ }
      }
      // The body is read before Stop is thrown, and the finally block still disconnects.
      if (code == 401 || code == 426) throw new Stop();
      return new Response(code, json);
    } finally {
      conn.disconnect();
    }
  }

  private static String message(Response r, String fallback) {
    String m = r.body.optString("message", "");
    // The server's message is used only if it has 1 to 200 characters; otherwise the fixed
    // fallback text is used.
    return (m.isEmpty() || m.length() > 200) ? fallback : m;
  }

  private static void check(Response r, String fallback) throws Exception {
    if (r.code >= 200 && r.code < 300) return;
    // 2xx passes. 4xx codes other than 408 and 429 become Permanent. Every other code, including
    // 3xx, 5xx, 408 and 429, becomes IOException, which process treats as retryable.
    if (r.code >= 400 && r.code < 500 && r.code != 408 && r.code != 429) throw new Permanent(message(r, fallback));
    throw new IOException(message(r, fallback));
  }

  /** Audio → text through a chunked upload. */
  private String transcribe(Context context, String owner, JSONObject clip, String apiBase, String bearer, byte[] audio, String mime) throws Exception {
    // The upload has three steps: open with size and mime to get an id, send indexed Base64
    // chunks, then call finish, which has a 120 s read timeout because the text is produced there.
    Response init = post(apiBase, bearer, "voice/file",
      new JSONObject().put("size", audio.length).put("mime", mime), 20_000);
    check(init, "تبدیل صدا شروع نشد");
    String id = init.body.getString("id");
    // The id goes into later URL paths, so only short ids made of letters, digits, underscores and
    // hyphens are accepted.
    if (!id.matches("^[A-Za-z0-9_-]{1,80}$")) throw new IOException("bad id");
    // The server's chunk size is clamped to 1024..65536: 1,000,000 becomes 65,536, 500 becomes
    // 1024, and a missing value gives 65,536.
    int chunkBytes = Math.max(1024, Math.min(CHUNK, init.body.optInt("chunkBytes", CHUNK)));
    int index = 0;
    // With 150,000 bytes and 65,536-byte chunks, three chunks are sent, indexed 0 to 2, of 65,536,
    // 65,536 and 18,928 bytes. Empty audio sends no chunks before finish.
    for (int offset = 0; offset < audio.length; offset += chunkBytes, index++) {
      byte[] part = Arrays.copyOfRange(audio, offset, Math.min(audio.length, offset + chunkBytes));
      check(post(apiBase, bearer, "voice/file/" + id + "/chunk",
        new JSONObject().put("index", index).put("data", Base64.encodeToString(part, Base64.NO_WRAP)), 20_000),
        "ارسال صدا قطع شد");
      // Each sent chunk renews updatedAt, so a long upload never looks stale to a parallel run.
      VoiceStore.put(context, owner, clip.getString("id"), clip.put("updatedAt", now()).toString(), "transcribing");
    }
    Response done = post(apiBase, bearer, "voice/file/" + id + "/finish", new JSONObject(), 120_000);
    check(done, "تبدیل صدا انجام نشد");
    return done.body.optString("text", "").trim();
  }

  // ─── queue persistence ──────────────────────────────────────────────────────

  private static long now() { return System.currentTimeMillis(); }

  /** Persist the clip and signal the change. */
  private boolean put(Context context, String owner, JSONObject clip, String... expected) throws Exception {
    // BeldezoVoicePlugin.changed() is called whether or not the store accepted the write; the
    // return value tells the caller if the status check passed.
    boolean done = VoiceStore.put(context, owner, clip.getString("id"), clip.toString(), expected);
    BeldezoVoicePlugin.changed();
    return done;
  }

  // ─── the chain ──────────────────────────────────────────────────────────────

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    SharedPreferences sp = BeldezoVoicePlugin.prefs(context);
    String owner = sp.getString("owner", null);
    String apiBase = sp.getString("apiBase", null);
    String session = BeldezoVaultPlugin.read(context, "session");
    // A missing owner, API base or session, or a session that is not 64 lowercase hex characters,
    // ends the run as a success, so nothing retries until the run is scheduled again.
    if (owner == null || apiBase == null || session == null || !session.matches("^[0-9a-f]{64}$")) return Result.success();
    String defaultAccountId = sp.getString("defaultAccountId", null);

    long wakeAt = Long.MAX_VALUE;
    // At most 12 clips are handled per run, and the store is listed again before each one, so
    // status changes made by the previous clip or by other runs are seen.
    for (int processed = 0; processed < 12 && !isStopped(); processed++) {
      JSONObject next = null;
      for (String raw : VoiceStore.list(context, owner)) {
        try {
          JSONObject clip = new JSONObject(raw);
          String status = clip.optString("status");
          // A clip left mid-phase for more than 180 s (for example, updatedAt 200 s ago) is put
          // back to waiting and becomes due at once. The conditional put stops a run that has just
          // renewed the clip from being overwritten.
          if (("transcribing".equals(status) || "understanding".equals(status)) && now() - clip.optLong("updatedAt") > STALE_MS) {
            clip.put("status", "waiting").put("updatedAt", now()).put("nextAt", now());
            put(context, owner, clip, "transcribing", "understanding");
            status = "waiting";
          }
          if ("waiting".equals(status)) {
            long nextAt = clip.optLong("nextAt");
            if (nextAt > now()) {
              wakeAt = Math.min(wakeAt, nextAt);
            } else if (next == null || clip.optLong("createdAt") < next.optLong("createdAt")) {
              next = clip;
            }
          }
        } catch (Exception ignore) { /* skip entries that can't be read or saved */ }
      }
      if (next == null) break;
      try {
        process(context, owner, apiBase, session, defaultAccountId, next);
      } catch (Stop e) {
        return Result.success(); // session rejected or client outdated: stop quietly
      } catch (Exception e) {
        // Only exceptions that process does not handle itself, such as a failing store write
        // inside fail, reach this point.
        return Result.retry();  // let WorkManager run it again later
      }
    }
    // Clips in backoff get a delayed run at least 15 s away: a wake time 5 s ahead is scheduled at
    // 15 s, one 10 min ahead at 10 min.
    if (wakeAt != Long.MAX_VALUE) enqueue(context, Math.max(15_000, wakeAt - now()));
    return Result.success();
  }

  /**
   * Returns false when a conditional write finds the clip already moved by another run; doWork
   * ignores the result and simply lists the store again.
   */
  private boolean process(Context context, String owner, String apiBase, String bearer, String defaultAccountId, JSONObject clip) throws Exception {
    String id = clip.getString("id");
    // A clip that already has text skips transcription and goes straight to understanding.
    boolean hasText = !clip.optString("text").isEmpty() && !clip.isNull("text");
    clip.put("status", hasText ? "understanding" : "transcribing").put("updatedAt", now());
    // Moving from waiting is the claim: only one run can make this transition.
    if (!put(context, owner, clip, "waiting")) return false;

    if (!hasText) {
      try {
        byte[] audio = VoiceStore.audio(context, owner, id);
        if (audio == null) {
          clip.put("status", "failed").put("error", "صدای این مورد روی دستگاه پیدا نشد.").put("updatedAt", now());
          put(context, owner, clip, "transcribing");
          return true;
        }
        String text = transcribe(context, owner, clip, apiBase, bearer, audio, clip.optString("mime", "audio/webm"));
        if (text.isEmpty()) {
          clip.put("status", "failed").put("error", "صدایی شنیده نشد؛ دوباره بگو یا خودت بنویس.").put("updatedAt", now());
          put(context, owner, clip, "transcribing");
          return true;
        }
        // Text is cut to 600 characters, and the truncated flag records the cut.
        boolean truncated = text.length() > 600;
        clip.put("text", truncated ? text.substring(0, 600) : text)
          .put("truncated", truncated)
          .put("status", "understanding")
          .put("updatedAt", now());
        if (!put(context, owner, clip, "transcribing")) return false;
      } catch (Stop e) {
        // A rejected session puts the clip back to waiting without a backoff, so it is handled as
        // soon as a valid session exists; the exception then reaches doWork.
        clip.put("status", "waiting").put("updatedAt", now());
        put(context, owner, clip, "transcribing", "understanding");
        throw e;
      } catch (Permanent e) {
        fail(context, owner, clip, e.getMessage(), false);
        return true;
      } catch (Exception e) {
        fail(context, owner, clip, "سرور جواب نداد", true);
        return true;
      }
    }

    JSONObject payload;
    try {
      // A clip with a target object is marked understood for the device engine and gets no server
      // call and no notification.
      if (clip.optJSONObject("target") != null) {
        // Clips with a target are left to the on-device engine.
        clip.put("status", "understood").put("engine", "device").put("entries", JSONObject.NULL).put("error", JSONObject.NULL).put("updatedAt", now());
        put(context, owner, clip, "understanding");
        return true;
      }
      payload = new JSONObject()
        .put("text", clip.getString("text"))
        .put("day", clip.optString("day"))
        .put("time", clip.optString("time"))
        .put("clipId", id);
      if (!clip.isNull("prefix") && !clip.optString("prefix", "").isEmpty()) payload.put("prefix", clip.getString("prefix"));
      if (defaultAccountId != null) payload.put("defaultAccountId", defaultAccountId);
    } catch (Stop e) {
      clip.put("status", "waiting").put("updatedAt", now());
      put(context, owner, clip, "transcribing", "understanding");
      throw e;
    } catch (Permanent e) {
      fail(context, owner, clip, e.getMessage(), false);
      return true;
    } catch (Exception e) {
      fail(context, owner, clip, "سرور جواب نداد", true);
      return true;
    }

    JSONArray entries = null;
    try {
      try {
        Response response = post(apiBase, bearer, "assistant/voice-entry", payload, 70_000);
        if (response.code == 200) {
          entries = response.body.optJSONArray("entries");
        } else if ((response.code == 502 || response.code == 504 || response.code >= 520) && clip.optInt("attempts") < 3) {
          throw new IOException(message(response, "هوش مصنوعی جواب نداد"));
        }
      } catch (IOException e) {
        // after a few failed attempts fall back to the on-device engine
        if (clip.optInt("attempts") < 3) throw e;
      }

      // A 200 response without an entries array also gives engine device.
      clip.put("status", "understood")
        .put("engine", entries == null ? "device" : "ai")
        .put("entries", entries != null ? entries : JSONObject.NULL)
        .put("error", JSONObject.NULL)
        .put("updatedAt", now());
      // The notification is shown only if this run's write succeeded, so a clip taken over by
      // another run is not announced twice.
      if (put(context, owner, clip, "understanding")) announce(context, clip, entries);
      return true;
    } catch (Stop e) {
      clip.put("status", "waiting").put("updatedAt", now());
      put(context, owner, clip, "transcribing", "understanding");
      throw e;
    } catch (Permanent e) {
      fail(context, owner, clip, e.getMessage(), false);
      return true;
    } catch (Exception e) {
      fail(context, owner, clip, "سرور جواب نداد", true);
      return true;
    }
  }

  private void fail(Context context, String owner, JSONObject clip, String error, boolean retryable) throws Exception {
    // The attempt count grows by one while the delay uses the previous count: attempts 0 becomes 1
    // with nextAt 15 s ahead, and attempts 7 becomes 8, which reaches MAX_ATTEMPTS and fails with
    // nextAt 0.
    int attempts = clip.optInt("attempts") + 1;
    boolean giveUp = !retryable || attempts >= MAX_ATTEMPTS;
    long delay = DELAYS_MS[Math.min(DELAYS_MS.length - 1, clip.optInt("attempts"))];
    clip.put("attempts", attempts)
      .put("error", error)
      .put("status", giveUp ? "failed" : "waiting")
      .put("nextAt", giveUp ? 0 : now() + delay)
      .put("updatedAt", now());
    put(context, owner, clip, "transcribing", "understanding");
  }

  /** Notify the user that the clip was understood. */
  private void announce(Context context, JSONObject clip, JSONArray entries) {
    int count = entries == null ? 0 : entries.length();
    String first = null;
    if (count > 0) {
      // The headline uses the first entry's draft title and the number of further entries; without
      // a title it falls back to the clip's recorded time.
      JSONObject draft = entries.optJSONObject(0) == null ? null : entries.optJSONObject(0).optJSONObject("draft");
      if (draft != null && !draft.isNull("title")) first = draft.optString("title", null);
    }
    String headline = first != null
      ? "«" + first + "»" + (count > 1 ? " و " + toFa(count - 1) + " مورد دیگر" : "")
      : "صدای ساعت " + toFa(clip.optString("time"));
    String body = count > 0
      ? "براچی رو باز کن تا ثبت بشه (اگه چیزی کم باشه همون\u200cجا می\u200cپرسم)."
      : "براچی رو باز کن؛ متنش آماده است.";
    // The notification key is derived from the clip id, and tapping it opens the transactions
    // route.
    BeldezoNotifyPlugin.display(context, "voice-" + clip.optString("id"), "\ud83c\udf99\ufe0f فهمیدم: " + headline, body, "#/transactions");
  }

  /** Replaces ASCII digits with Persian digits. */
  private static String toFa(Object n) {
    String s = String.valueOf(n);
    StringBuilder b = new StringBuilder();
    // Each ASCII digit is shifted by 1728 into the U+06F0 block: '5' (53) becomes U+06F5, and
    // other characters are kept as they are.
    for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) (c + 1728) : c);
    return b.toString();
  }
}

/*
 * Keeps the WebView's web content in step with a signed manifest fetched over HTTP. check()
 * verifies the envelope on a single background thread, assemble() builds the bundle in a temporary
 * directory from local copies or downloads, and prepare() records the result as pending. apply(),
 * or the next load(), turns pending into trial, stores it as Capacitor's serverBasePath and arms a
 * timer. ready() promotes trial to current, while expire() or a second uncounted boot blocklists
 * it and restores the earlier path. Sequence state lives in SharedPreferences (current, pending,
 * trial, trialBoots, bad, revert, binary), and the methods that change it hold the static LOCK.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Beldezo Live updater. The WebView is served from a verified seq-named bundle on
// disk or from the packaged public/ assets. A new bundle is trial-protected for
// 60s and confirmed by the web side (BeldezoLive.ready()); without confirmation it
// is blocklisted and the last confirmed bundle returns automatically.
@CapacitorPlugin(name = "BeldezoLive")
public class BeldezoLivePlugin extends Plugin {
  // The signer's public key; an empty key keeps Live completely inert.
  private static final String PUBLIC_KEY =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEoxPAYcmPtKbEuLLcAX3GIJHE2z2NDjDmrsPgo4Ci4AdN0bivyQl1j6JFh8I/3wXXKo4eielnZiGxkRAVd1qT5A==";
  /**
   * Delay before an unconfirmed trial is judged; expire() reposts itself by this same period while
   * the app is inactive, so the wall time can be longer.
   */
  private static final long TRIAL_MS = 60_000L;
  private static final String PACKAGED = "public";
  private static final String PREFS = "BeldezoLive";
  /**
   * Static, so calls on any plugin instance in this process serialize against one another, not
   * only calls on one object.
   */
  private static final Object LOCK = new Object();
  // Trial whose boot was already counted in this process.
  private static long countedTrial = 0L;

  /**
   * Single thread, so tasks queued here run one after another in submission order; check() results
   * are resolved from this thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Written by ready() and read by expire() on the main thread; it only affects timers armed by
   * this instance, and watch() clears it whenever a new timer is armed.
   */
  private volatile boolean confirmed = false;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * The serverBasePath written to this file is where the bridge serves from when it next starts.
   */
  private SharedPreferences capacitorPrefs() {
    return getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
  }

  private File root() {
    return new File(getContext().getFilesDir(), "beldezo-live");
  }

  /**
   * Bundle 42 lives in beldezo-live/b42 with its file list in b42.json beside it; prune() keeps
   * files by exactly these names.
   */
  private File bundleDir(long seq) {
    return new File(root(), "b" + seq);
  }

  private File manifestCopy(long seq) {
    return new File(root(), "b" + seq + ".json");
  }

  private static boolean enabled() {
    return !PUBLIC_KEY.isEmpty();
  }

  // Stores the path the bridge serves from; 0 means the packaged assets.
  private void persistServerPath(long liveSeq) {
    // commit() writes synchronously, so the path is stored before the caller continues.
    capacitorPrefs().edit()
      .putString("serverBasePath", liveSeq > 0 ? bundleDir(liveSeq).getAbsolutePath() : "")
      .commit();
  }

  /**
   * Combines version code and last update time, e.g. code 17 updated at time T gives "17:T", so
   * reinstalling the same version code still counts as a new binary; any lookup failure gives
   * "unknown".
   */
  private String binaryId() {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(
        getContext().getPackageName(), 0);
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
      return code + ":" + info.lastUpdateTime;
    } catch (Exception error) {
      return "unknown";
    }
  }

  private Set<Long> bad() {
    Set<Long> set = new HashSet<>();
    // Empty pieces, including the single one that splitting the empty default yields, and
    // non-numeric pieces are skipped, so a corrupt entry drops only itself.
    for (String item : prefs().getString("bad", "").split(",")) {
      try { if (!item.isEmpty()) set.add(Long.parseLong(item)); } catch (NumberFormatException ignored) {}
    }
    return set;
  }

  /**
   * Re-reads the stored set, adds seq and puts the text into the caller's editor; nothing is saved
   * until that editor commits. Adding an existing seq keeps the set, e.g. {3,5} plus 5 stays
   * {3,5}.
   */
  private void markBad(SharedPreferences.Editor editor, long seq) {
    Set<Long> set = bad();
    set.add(seq);
    StringBuilder builder = new StringBuilder();
    for (long item : set) builder.append(builder.length() == 0 ? "" : ",").append(item);
    editor.putString("bad", builder.toString());
  }

  @Override
  public void load() {
    synchronized (LOCK) {
      SharedPreferences prefs = prefs();
      String binary = binaryId();
      // A missing or different binary id, first install included, wipes all Live state and serves
      // packaged assets; the bundle files are deleted later on the worker.
      if (!binary.equals(prefs.getString("binary", null))) {
        // New native binary: old bundles are discarded.
        prefs.edit().clear().putString("binary", binary).commit();
        persistServerPath(0);
        worker.execute(() -> deleteTree(root()));
        return;
      }

      if (!enabled()) {
        persistServerPath(0);
        return;
      }

      SharedPreferences.Editor editor = prefs.edit();
      long trial = prefs.getLong("trial", 0);
      long current = prefs.getLong("current", 0);
      long pending = prefs.getLong("pending", 0);

      // countedTrial is static, so a repeat load() in the same process finds it equal to trial and
      // does not count another boot.
      if (trial > 0 && countedTrial == trial) {
        // Resume within the same process: the boot was counted already.
        persistServerPath(trial);
        watch(trial);
        return;
      }

      // Example: a trial started in the previous process has trialBoots 0; this start stores 1 and
      // serves it. If no ready() follows, the next process reaches 2 and blocklists it. A trial
      // whose directory is missing is blocklisted at once.
      if (trial > 0) {
        countedTrial = trial;
        int boots = prefs.getInt("trialBoots", 0) + 1;
        if (boots < 2 && bundleDir(trial).isDirectory()) {
          // A trial bundle gets one boot before it is blocklisted.
          editor.putInt("trialBoots", boots).commit();
          persistServerPath(trial);
          watch(trial);
          return;
        }
        markBad(editor, trial);
        editor.putLong("trial", 0).putInt("trialBoots", 0);
        editor.commit();
        // current is used only if its directory still exists; otherwise the packaged assets are
        // served.
        persistServerPath(current > 0 && bundleDir(current).isDirectory() ? current : 0);
        return;
      }

      // Setting countedTrial here means this start is not added to trialBoots; counting begins
      // with the next process.
      if (pending > 0 && bundleDir(pending).isDirectory()) {
        countedTrial = pending;
        editor.putLong("trial", pending).putInt("trialBoots", 0).putLong("pending", 0).commit();
        persistServerPath(pending);
        watch(pending);
        return;
      }

      // A current bundle whose directory vanished is forgotten, so the bridge gets packaged assets
      // rather than a missing path.
      if (current > 0 && !bundleDir(current).isDirectory()) {
        editor.putLong("current", 0).commit();
        current = 0;
      }
      persistServerPath(current);
    }
  }

  // Arms the trial timer; while the app is not active at fire time, the
  // decision is deferred by another period.
  private void watch(long trial) {
    confirmed = false;
    // Earlier timers are not cancelled; expire() returns early when the stored trial no longer
    // matches the one it was armed for.
    main.postDelayed(() -> expire(trial), TRIAL_MS);
  }

  private void expire(long trial) {
    if (confirmed) return;
    // A missing bridge or inactive app reschedules for another TRIAL_MS, so time in the background
    // does not count against the trial.
    if (getBridge() == null || getBridge().getApp() == null || !getBridge().getApp().isActive()) {
      main.postDelayed(() -> expire(trial), TRIAL_MS);
      return;
    }
    synchronized (LOCK) {
      SharedPreferences prefs = prefs();
      if (prefs.getLong("trial", 0) != trial) return; // ready() won the race
      long current = prefs().getLong("current", 0);
      SharedPreferences.Editor editor = prefs().edit();
      // The trial is blocklisted, the stored path falls back to current if its directory exists or
      // else to packaged, and the running WebView switches immediately instead of at the next
      // start.
      markBad(editor, trial);
      editor.putLong("trial", 0).putInt("trialBoots", 0).commit();
      long before = current > 0 && bundleDir(current).isDirectory() ? current : 0;
      persistServerPath(before);
      show(before);
    }
  }

  private void show(long seq) {
    if (getBridge() == null) return;
    // seq 0 selects the packaged public/ assets.
    if (seq > 0) getBridge().setServerBasePath(bundleDir(seq).getAbsolutePath());
    else getBridge().setServerAssetPath(PACKAGED);
  }

  private long packagedSeq() {
    JSONObject stamp = packagedStamp();
    return stamp == null ? 0 : stamp.optLong("seq", 0);
  }

  private JSONObject packagedStamp() {
    // Reads the APK's stamp, capped at 8 MiB; a missing, unreadable or oversized stamp gives null,
    // and packagedSeq() then reports 0.
    try (InputStream in = getContext().getAssets().open(PACKAGED + "/beldezo-live.json")) {
      return new JSONObject(new String(readAll(in, 8L * 1024 * 1024), StandardCharsets.UTF_8));
    } catch (Exception error) {
      return null;
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    synchronized (LOCK) {
      SharedPreferences prefs = prefs();
      JSObject result = new JSObject();
      result.put("enabled", enabled());
      result.put("nativeApi", BuildConfig.BELDEZO_NATIVE_API);
      result.put("packagedSeq", packagedSeq());
      result.put("currentSeq", prefs.getLong("current", 0));
      result.put("pendingSeq", prefs.getLong("pending", 0));
      result.put("trialSeq", prefs.getLong("trial", 0));
      call.resolve(result);
    }
  }

  @PluginMethod
  public void ready(PluginCall call) {
    synchronized (LOCK) {
      // Set even when nothing is promoted, so this instance's pending timers return early
      // afterwards.
      confirmed = true; // disarm this process's timer
      SharedPreferences prefs = prefs();
      long trial = prefs.getLong("trial", 0);
      // Only confirm the bundle being served right now.
      if (trial > 0 && getBridge() != null
        && bundleDir(trial).getAbsolutePath().equals(getBridge().getServerBasePath())) {
        // Promotes only when the trial's absolute directory equals the bridge's serving path, so a
        // ready() from content of another bundle or the packaged assets leaves the trial pending
        // judgement.
        prefs.edit().putLong("current", trial).putLong("trial", 0).putInt("trialBoots", 0).commit();
        // Runs on the worker and deletes every bundle no longer named by current, trial or
        // pending.
        worker.execute(this::prune);
      }
      JSObject result = new JSObject();
      result.put("currentSeq", prefs.getLong("current", 0));
      call.resolve(result);
    }
  }

  @PluginMethod
  public void apply(PluginCall call) {
    synchronized (LOCK) {
      SharedPreferences prefs = prefs();
      long pending = prefs.getLong("pending", 0);
      // Same promotion as in load(); the reply is sent first, then the view switch and timer
      // happen on the main thread.
      if (pending > 0 && bundleDir(pending).isDirectory()) {
        countedTrial = pending;
        prefs.edit().putLong("trial", pending).putInt("trialBoots", 0).putLong("pending", 0).commit();
        persistServerPath(pending);
        JSObject result = new JSObject().put("applied", pending);
        call.resolve(result);
        main.post(() -> { show(pending); watch(pending); });
        return;
      }
      // prepare() zeroes current when it sets this flag, so the switch goes to whatever current
      // holds now, 0 meaning packaged assets.
      if (prefs.getBoolean("revert", false)) {
        prefs.edit().putBoolean("revert", false).commit();
        long current = prefs.getLong("current", 0);
        persistServerPath(current);
        JSObject result = new JSObject().put("applied", current);
        call.resolve(result);
        main.post(() -> show(current));
        return;
      }
      call.resolve(new JSObject().put("applied", -1)); // nothing to do
    }
  }

  @PluginMethod
  public void check(PluginCall call) {
    String base = call.getString("base", "");
    if (!enabled()) {
      call.resolve(new JSObject().put("status", "disabled"));
      return;
    }
    // Plain HTTP is accepted only in debuggable builds.
    boolean debuggable =
      (getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // An empty or missing base fails both prefix tests and is rejected.
    if (base == null
      || !(base.startsWith("https://") || (debuggable && base.startsWith("http://")))) {
      call.reject("bad base");
      return;
    }
    // Failures during the work resolve with status error and the exception message rather than
    // rejecting the call.
    worker.execute(() -> {
      try {
        call.resolve(prepare(base));
      } catch (Exception error) {
        call.resolve(new JSObject().put("status", "error")
          .put("message", String.valueOf(error.getMessage())));
      }
    });
  }

  private JSObject prepare(String base) throws Exception {
    // The envelope is capped at 2 MiB and a 404 means no update; the signature is checked against
    // the raw manifest string before that string is parsed.
    byte[] body = get(base + "/live/android", 2 * 1024 * 1024);
    if (body == null) return new JSObject().put("status", "none");
    JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
    String manifestJson = envelope.getString("manifest");
    if (envelope.getInt("format") != 1
      || !LiveUpdater.verify(PUBLIC_KEY, manifestJson, envelope.getString("signature"))) {
      return new JSObject().put("status", "invalid");
    }
    LiveUpdater.Manifest manifest = LiveUpdater.parse(manifestJson);
    long current;
    long pending;
    Set<Long> known;
    synchronized (LOCK) {
      long live = prefs().getLong("current", 0);
      long trial = prefs().getLong("trial", 0);
      // The larger of current and trial is taken as installed, e.g. current 7 and trial 9 give 9,
      // while trial 0 gives 7.
      current = trial > 0 ? Math.max(live, trial) : live;
      pending = prefs().getLong("pending", 0);
      known = bad();
    }
    LiveUpdater.Action action = LiveUpdater.decide(
      manifest, packagedSeq(), current, BuildConfig.BELDEZO_NATIVE_API, known);
    // The seq taken as installed is blocklisted and all three keys cleared, so the packaged assets
    // serve from the next start, or at once through apply() via the revert flag.
    if (action == LiveUpdater.Action.REVERT) {
      synchronized (LOCK) {
        SharedPreferences.Editor editor = prefs().edit();
        markBad(editor, current);
        editor.putLong("current", 0).putLong("trial", 0).putLong("pending", 0)
          .putBoolean("revert", true).commit();
        persistServerPath(0);
      }
      return new JSObject().put("status", "revert");
    }
    if (action == LiveUpdater.Action.NONE) {
      long newest = Math.max(packagedSeq(), current);
      // Example: packaged 5, current 8 and manifest 8 give older; a newer manifest needing a
      // higher native API gives native; anything else reports bad.
      String why = manifest.seq <= newest ? "older" : (manifest.minNativeApi > BuildConfig.BELDEZO_NATIVE_API ? "native" : "bad");
      return new JSObject().put("status", why);
    }
    if (pending == manifest.seq && bundleDir(manifest.seq).isDirectory()) {
      return new JSObject().put("status", "ready").put("seq", manifest.seq);
    }
    // pending is written only after assemble() has renamed the complete directory into place, so
    // it never names a partial bundle.
    long downloaded = assemble(base, manifest, current);
    synchronized (LOCK) {
      prefs().edit().putLong("pending", manifest.seq).commit();
    }
    // Queued behind this task on the single worker, so pruning starts after this check resolves.
    worker.execute(this::prune);
    return new JSObject().put("status", "ready").put("seq", manifest.seq)
      .put("downloaded", downloaded);
  }

  /** Build a complete bundle; reuse is always read-local before the network. */
  private long assemble(String base, LiveUpdater.Manifest manifest, long current) throws Exception {
    // Both maps are keyed by content hash: current's files from its saved file list and packaged
    // assets from the APK stamp, so matching content is copied locally instead of downloaded.
    Map<String, String> sources = new HashMap<>(); // sha256 -> file path
    Map<String, String> packaged = new HashMap<>(); // sha256 -> asset path
    long downloaded = 0;
    if (current > 0) index(readJson(manifestCopy(current)), bundleDir(current), sources);
    JSONObject stamp = packagedStamp();
    if (stamp != null) index(stamp, null, packaged);

    File target = bundleDir(manifest.seq);
    // Files go under tmp-<seq> and are renamed to b<seq> only after every entry checks out, so a
    // failed build leaves no b<seq>; a stale tmp from an earlier attempt is removed first.
    File partial = new File(root(), "tmp-" + manifest.seq);
    deleteTree(partial);
    if (!partial.mkdirs()) throw new IllegalStateException("no space for the update");
    String partialRoot = partial.getCanonicalPath() + File.separator;
    for (LiveUpdater.FileEntry entry : manifest.files) {
      File file = new File(partial, entry.path);
      // Canonical paths resolve ../ segments, and the trailing separator keeps tmp-9 from matching
      // a sibling such as tmp-90.
      if (!file.getCanonicalPath().startsWith(partialRoot)) throw new SecurityException("path");
      byte[] data = null;
      String source = sources.get(entry.sha256);
      if (source != null) data = readFile(new File(source), entry.size);
      if (data == null && packaged.containsKey(entry.sha256)) {
        try (InputStream in = getContext().getAssets().open(PACKAGED + "/" + packaged.get(entry.sha256))) {
          data = readAll(in, entry.size);
        } catch (Exception ignored) {}
      }
      // Local candidates are re-hashed; a mismatch or absence falls back to a download capped at
      // the declared size, whose length is added to downloaded.
      if (data == null || data.length != entry.size || !LiveUpdater.sha256(data).equals(entry.sha256)) {
        data = get(base + "/live/files/" + entry.sha256, entry.size);
        if (data == null) throw new IllegalStateException("missing " + entry.path);
        downloaded += data.length;
      }
      // Downloaded bytes get the same check, so wrong content of the right size aborts the whole
      // build.
      if (data.length != entry.size || !LiveUpdater.sha256(data).equals(entry.sha256)) {
        throw new SecurityException("hash " + entry.path);
      }
      File parent = file.getParentFile();
      if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("mkdir");
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(data);
        out.getFD().sync();
      }
    }
    // The file list copy is written before the rename so a later assemble() can index this bundle
    // for reuse.
    deleteTree(target);
    writeFile(manifestCopy(manifest.seq), filesJson(manifest).getBytes(StandardCharsets.UTF_8));
    if (!partial.renameTo(target)) throw new IllegalStateException("rename");
    return downloaded;
  }

  /**
   * Stores [path, sha256, size] triples under files, the shape index() reads, e.g.
   * {"seq":9,"files":[["index.html","<hash>",1200]]}.
   */
  private static String filesJson(LiveUpdater.Manifest manifest) throws Exception {
    JSONArray files = new JSONArray();
    for (LiveUpdater.FileEntry entry : manifest.files) {
      files.put(new JSONArray().put(entry.path).put(entry.sha256).put(entry.size));
    }
    return new JSONObject().put("seq", manifest.seq).put("files", files).toString();
  }

  /**
   * Maps each hash to where its content can be read: an absolute file path when directory is
   * given, else a path relative to public/. Non-array entries and paths rejected by pathOk are
   * skipped; for duplicate hashes the last entry wins.
   */
  private static void index(JSONObject source, File directory, Map<String, String> sink) {
    if (source == null) return;
    JSONArray files = source.optJSONArray("files");
    if (files == null) return;
    for (int i = 0; i < files.length(); i += 1) {
      JSONArray entry = files.optJSONArray(i);
      if (entry == null) continue;
      String path = entry.optString(0);
      if (!LiveUpdater.pathOk(path)) continue;
      sink.put(entry.optString(1), directory == null
        ? path // asset path, opened below public/
        : new File(directory, path).getAbsolutePath());
    }
  }

  /** Delete everything except the current, trial and pending bundles and their manifests. */
  private void prune() {
    // The three seqs are read under LOCK and deletion happens outside it; any tmp- directory is
    // deleted too, and prune and assemble share the single worker, so they do not overlap.
    Set<String> keep = new HashSet<>();
    synchronized (LOCK) {
      for (String key : new String[] {"current", "trial", "pending"}) {
        long seq = prefs().getLong(key, 0);
        if (seq > 0) {
          keep.add("b" + seq);
          keep.add("b" + seq + ".json");
        }
      }
    }
    File[] children = root().listFiles();
    if (children == null) return;
    for (File child : children) {
      if (!keep.contains(child.getName())) deleteTree(child);
    }
  }

  private static byte[] get(String url, long limit) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(30_000);
    // Redirects are not followed, so any 3xx becomes an error; 404 returns null and any other
    // non-200 code throws.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept", "application/json, application/octet-stream");
    try {
      int code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_NOT_FOUND) return null;
      if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + code);
      try (InputStream in = connection.getInputStream()) {
        return readAll(in, limit);
      }
    } finally {
      connection.disconnect();
    }
  }

  private static byte[] readAll(InputStream in, long limit) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    long total = 0;
    int count;
    // Fails as soon as the running total passes limit: a body of exactly limit bytes is accepted,
    // one byte more throws.
    while ((count = in.read(buffer)) > 0) {
      total += count;
      if (total > limit) throw new IllegalStateException("too large");
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  private static byte[] readFile(File file, long expected) {
    // Null means not available locally: absent, not a regular file, a different length, or a read
    // error.
    if (!file.isFile() || file.length() != expected) return null;
    try (InputStream in = new FileInputStream(file)) {
      return readAll(in, expected);
    } catch (Exception error) {
      return null;
    }
  }

  private static JSONObject readJson(File file) {
    // Uses the file's own length as the expected size, so only presence and JSON syntax are
    // checked.
    byte[] data = readFile(file, file.length());
    if (data == null) return null;
    try {
      return new JSONObject(new String(data, StandardCharsets.UTF_8));
    } catch (Exception error) {
      return null;
    }
  }

  private static void writeFile(File file, byte[] data) throws Exception {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
      out.getFD().sync();
    }
  }

  /**
   * Depth-first, since File.delete() cannot remove a non-empty directory; failed deletions are
   * ignored.
   */
  private static void deleteTree(File path) {
    if (path == null || !path.exists()) return;
    File[] children = path.isDirectory() ? path.listFiles() : null;
    if (children != null) {
      for (File child : children) deleteTree(child);
    }
    path.delete();
  }
}

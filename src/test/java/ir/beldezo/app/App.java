/*
 * Test harness that starts MainActivity under Robolectric through Device and drives the app's
 * plugins through a WebSide wrapped around the bridge's WebView, the same way page script calls
 * them. ok and error send one call and assert whether it succeeded. state and run read and release
 * WorkManager's unique work through the test driver. backend starts a local server stub that
 * serves files from a folder and accepts SESSION. json builds option objects from alternating keys
 * and values.
 */
package ir.beldezo.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import ir.beldezo.stubs.Backend;
import ir.beldezo.stubs.Device;
import ir.beldezo.stubs.WebSide;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** The app as the launcher starts it, seen from the web side. */
final class App {
  /**
   * A fixed owner id in lowercase form. The voice tests upper-case it to get a name the plugin
   * refuses.
   */
  static final String OWNER = "0a1b2c3d-0000-4000-8000-00000000000a";
  /**
   * 8 repeats of an 8-character block, 64 characters in all, matching what the backend stub is
   * started with.
   */
  static final String SESSION = "5e55101d".repeat(8);
  final ActivityController<MainActivity> controller;
  final WebSide web;

  private App(ActivityController<MainActivity> controller) {
    this.controller = controller;
    // Each App wraps its own WebView, so calls go through the bridge of this launch only.
    this.web = new WebSide(controller.get().getBridge().getWebView());
  }

  static Context context() {
    return Device.context();
  }

  /**
   * The intent is passed as is, so tests can start the app as a share target or a deep link as
   * well as from the launcher.
   */
  static App launch(Intent intent) {
    return new App(Device.launch(intent));
  }

  static App launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** The state of the newest work of that unique name, or null when there is none. */
  static WorkInfo.State state(String name) throws Exception {
    WorkInfo.State last = null;
    // Each info overwrites last, so the result is the state of the final entry returned for that
    // name.
    for (WorkInfo info : WorkManager.getInstance(context()).getWorkInfosForUniqueWork(name).get()) last = info.getState();
    return last;
  }

  /** The network is up: runs the pending work of that name once. */
  static void run(String name) throws Exception {
    for (WorkInfo info : WorkManager.getInstance(context()).getWorkInfosForUniqueWork(name).get()) {
      // Finished work is left alone. Only enqueued, blocked or running work is released.
      if (!info.getState().isFinished()) {
        // Marking the constraints met stands in for the network coming up. The initial delay is
        // also cleared, so delayed work runs now too.
        WorkManagerTestInitHelper.getTestDriver(context()).setAllConstraintsMet(info.getId());
        WorkManagerTestInitHelper.getTestDriver(context()).setInitialDelayMet(info.getId());
      }
    }
  }

  /** The data of a call that must succeed. */
  JSONObject ok(String plugin, String method, JSONObject options) throws Exception {
    JSONObject answer = web.call(plugin, method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // A successful call without "data" gives an empty object, so callers can always read fields
    // from the result without a null check.
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  /** The message of a call that must be rejected. */
  String error(String plugin, String method, JSONObject options) throws Exception {
    JSONObject answer = web.call(plugin, method, options);
    // The whole answer is the assertion message, so a failure shows what the plugin sent back.
    assertTrue(answer.toString(), !answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** The backend stand-in on a free port, trusted as a device trusts its CA. */
  static Backend backend(File data) throws Exception {
    // Port 0 lets the system pick a free port, and the stub reports the address it got through its
    // base field.
    Backend backend = Backend.start(0, data, SESSION);
    backend.trust();
    return backend;
  }

  /** Signs in the way the web side does: the session goes into the vault. */
  void signIn(String session) throws Exception {
    ok("BeldezoVault", "set", json("key", "session", "value", session));
  }

  static void write(File file, String text) throws Exception {
    // Creates missing parent folders, so a test can write a nested path into an empty temporary
    // folder.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  static JSONObject json(Object... pairs) throws Exception {
    JSONObject out = new JSONObject();
    // Pairs go key, value, key, value. An odd count fails on the missing value, and a key that is
    // not a String fails the cast.
    for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
    return out;
  }
}

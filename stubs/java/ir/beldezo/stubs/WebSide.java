package ir.beldezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the web UI, a separate program that is not in this repo: it posts plugin calls
 * to the bridge's "androidBridge" interface the way Capacitor's JavaScript does, and reads the
 * answers and events that native code sends back through window.Capacitor.fromNative(...).
 */
public final class WebSide {
  private static final String ANSWER = "window.Capacitor.fromNative(";
  private final WebView webView;
  private final Map<String, List<JSONObject>> answers = new HashMap<>();
  private int nextCallback = 1;

  public WebSide(WebView webView) {
    this.webView = webView;
  }

  /** Posts one call and returns its callback id; the answer arrives through {@link #await}. */
  public String send(String pluginId, String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(nextCallback++);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
      .put("pluginId", pluginId).put("methodName", method).put("options", options == null ? new JSONObject() : options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** A call and its first answer: {"success":..., "data":{...}} or {"success":false, "error":{...}}. */
  public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
    return await(send(pluginId, method, options));
  }

  /** Subscribes to a plugin's event; each event is one more answer under the returned id. */
  public String listen(String pluginId, String event) throws Exception {
    return send(pluginId, "addListener", new JSONObject().put("eventName", event));
  }

  public List<JSONObject> answers(String callbackId) {
    pump();
    return answers.getOrDefault(callbackId, new ArrayList<>());
  }

  /** Runs the app's threads until the call is answered (plugins answer from their own threads). */
  public JSONObject await(String callbackId) throws Exception {
    long until = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < until) {
      pump();
      List<JSONObject> list = answers.get(callbackId);
      if (list != null && !list.isEmpty()) return list.get(0);
      Thread.sleep(5);
    }
    throw new AssertionError("no answer for callback " + callbackId);
  }

  /**
   * Runs what is due on the main looper, reading each answer as the page would. The plugins'
   * threads run by themselves and may hand work to the main thread, so nothing here waits on them.
   */
  public void pump() {
    ShadowWebView shadow = shadowOf(webView);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      main.runOneTask();
      // Only the last script evaluated during a task is read here. An answer followed by another
      // script in the same task is lost, whereas a page runs every script it is given.
      String script = shadow.getLastEvaluatedJavascript();
      if (script != null && script.startsWith(ANSWER)) {
        ReflectionHelpers.setField(shadow, "lastEvaluatedJavascript", null);
        try {
          JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
          answers.computeIfAbsent(answer.getString("callbackId"), key -> new ArrayList<>()).add(answer);
        } catch (Exception notAnAnswer) {
          throw new AssertionError(script, notAnAnswer);
        }
      }
    }
  }
}

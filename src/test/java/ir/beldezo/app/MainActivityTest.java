/*
 * Checks MainActivity as the host of the web bridge. A launch intent with a widget action and a
 * link is consumed through the plugins, after every plugin has answered a call. A later intent
 * arrives through onNewIntent and is picked up the same way. Back presses are handed to the web
 * side through evaluated JavaScript, and its answer decides whether the activity finishes.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeTakesLaunchExtrasAndAsksTheWebSideOnBack() throws Exception {
    App app = App.launch(new Intent(Intent.ACTION_MAIN)
      .putExtra("beldezo_widget_action", "add").putExtra("beldezo_link", "#/inbox"));

    // Each of the 8 plugins answers the web side.
    app.ok("BeldezoVault", "get", json("key", "session"));
    // The eight plugins are Vault, Biometric, Otp, App, Voice, Live, Widgets and Notify; a call to
    // each shows it is registered with the bridge.
    app.ok("BeldezoBiometric", "available", null);
    app.ok("BeldezoOtp", "stop", null);
    app.ok("BeldezoApp", "info", null);
    app.ok("BeldezoVoice", "list", json("owner", App.OWNER));
    app.ok("BeldezoLive", "status", null);
    // The action and link from the launch extras are handed out once; the second read of each
    // returns null, so one tap is never acted on twice.
    assertEquals("add", app.ok("BeldezoWidgets", "takeAction", null).getString("action"));
    assertTrue(app.ok("BeldezoWidgets", "takeAction", null).isNull("action"));
    assertEquals("#/inbox", app.ok("BeldezoNotify", "consumeLink", null).getString("link"));
    assertTrue(app.ok("BeldezoNotify", "consumeLink", null).isNull("link"));

    // A later intent reaches the running activity through onNewIntent.
    app.controller.newIntent(new Intent(Intent.ACTION_MAIN)
      .putExtra("beldezo_widget_action", "voice").putExtra("beldezo_link", "#/reports"));
    assertEquals("voice", app.ok("BeldezoWidgets", "takeAction", null).getString("action"));
    assertEquals("#/reports", app.ok("BeldezoNotify", "consumeLink", null).getString("link"));

    // Back: the web side answers "true" and keeps the app; any other answer leaves.
    MainActivity activity = app.controller.get();
    activity.getOnBackPressedDispatcher().onBackPressed();
    // The back press evaluates JavaScript in the WebView, and this step completes that evaluation
    // with the answer the web side would give.
    shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(activity.isFinishing());
  }
}

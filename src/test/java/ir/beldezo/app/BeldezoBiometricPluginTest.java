/*
 * Checks BeldezoBiometric against Robolectric's biometric shadows. enrolled sets whether the
 * sensor reports usable strong biometrics. prompt sends authenticate without awaiting it and pumps
 * the bridge until a device prompt exists. The static shadow prompt is then settled by success,
 * error, or the activity being destroyed, and the pending call is awaited.
 */
package ir.beldezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BeldezoBiometricPluginTest {
  /** A phone with, or without, enrolled strong biometrics. */
  static void enrolled(boolean enrolled) {
    BiometricManager sensor = App.context().getSystemService(BiometricManager.class);
    ShadowBiometricManager shadow = Shadow.extract(sensor);
    // Sets what the shadow's canAuthenticate reports, and so whether available answers true or
    // false.
    shadow.setCanAuthenticate(enrolled);
    shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  /** Sends authenticate and runs the app until the device's prompt is open. */
  static String prompt(App app) throws Exception {
    String call = app.web.send("BeldezoBiometric", "authenticate", null);
    // Polls up to 2000 times at 5 ms, about 10 seconds, pumping the bridge so the plugin can open
    // its prompt.
    for (int wait = 0; ShadowBiometricPrompt.getCurrentPrompt() == null && wait < 2000; wait++) {
      Thread.sleep(5);
      app.web.pump();
    }
    return call;
  }

  @Test
  public void availableFollowsEnrolmentAndTheDevicesOutcomeSettlesTheCall() throws Exception {
    // The current prompt is static shadow state, so it is cleared before launch to keep an earlier
    // test's prompt from being seen.
    ShadowBiometricPrompt.reset();
    App app = App.launch();
    enrolled(false);
    assertFalse(app.ok("BeldezoBiometric", "available", null).getBoolean("available"));
    assertEquals("Biometrics unavailable or not enrolled", app.error("BeldezoBiometric", "authenticate", null));

    enrolled(true);
    assertTrue(app.ok("BeldezoBiometric", "available", null).getBoolean("available"));
    String first = prompt(app);
    // While the first prompt is open, a second authenticate is refused at once, and the first call
    // stays pending.
    assertEquals("Authentication already in progress", app.error("BeldezoBiometric", "authenticate", null));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    JSONObject done = app.web.await(first);
    assertTrue(done.getJSONObject("data").getBoolean("authenticated"));

    // Clears the settled prompt, so the wait in prompt sees only the new one.
    ShadowBiometricPrompt.reset();
    String second = prompt(app);
    // A user cancel comes back as a rejection with one fixed message, not as authenticated false.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
    assertEquals("Biometric authentication cancelled or unavailable",
      app.web.await(second).getJSONObject("error").getString("message"));
  }

  @Test
  public void destroyingThePluginMidPromptRejectsTheCall() throws Exception {
    ShadowBiometricPrompt.reset();
    App app = App.launch();
    enrolled(true);
    String call = prompt(app);
    // Tearing the activity down while the prompt is open must still settle the pending call, as a
    // rejection.
    app.controller.pause().stop().destroy();
    assertEquals("Authentication interrupted", app.web.await(call).getJSONObject("error").getString("message"));
  }
}

/*
 * Offers a Capacitor check for whether a strong biometric can be used, and a system biometric
 * prompt whose outcome settles the JavaScript call. At most one authenticate call is held in
 * pending at a time. Its setup runs on the UI thread and the prompt callbacks run on the main
 * executor, so they share that field on one thread. Destroying the plugin cancels any open prompt
 * and rejects the waiting call.
 */
package ir.beldezo.app;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * BeldezoBiometric — a strong-biometric user presence check.
 * No crypto object: this UI gate only confirms that the user is present.
 */
@CapacitorPlugin(name = "BeldezoBiometric")
public class BeldezoBiometricPlugin extends Plugin {
  private static final int AUTHENTICATORS =
      BiometricManager.Authenticators.BIOMETRIC_STRONG;

  private BiometricPrompt prompt;
  /**
   * Non-null while a prompt is showing; each callback clears it before settling, so a call is
   * resolved or rejected only once.
   */
  private PluginCall pending;

  @PluginMethod
  public void available(PluginCall call) {
    JSObject out = new JSObject();
    out.put("available",
        BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS)
            == BiometricManager.BIOMETRIC_SUCCESS);
    call.resolve(out);
  }

  @PluginMethod
  public void authenticate(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // A second call while one is waiting is rejected rather than replacing it.
      if (pending != null) {
        call.reject("Authentication already in progress");
        return;
      }
      if (BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS)
          != BiometricManager.BIOMETRIC_SUCCESS) {
        call.reject("Biometrics unavailable or not enrolled");
        return;
      }
      // Stored before the prompt is built, so the callbacks and handleOnDestroy can find it.
      pending = call;
      prompt = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()),
          new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              PluginCall done = pending;
              pending = null;
              if (done != null) {
                JSObject out = new JSObject();
                out.put("authenticated", true);
                done.resolve(out);
              }
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
              // Any error, including a tap on the negative button, ends as one generic rejection;
              // the code and message are dropped.
              PluginCall done = pending;
              pending = null;
              if (done != null) done.reject("Biometric authentication cancelled or unavailable");
            }
          });
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle("ورود به براچی")
          .setSubtitle("با اثر انگشت یا بیومتریک گوشی تأیید کن")
          .setAllowedAuthenticators(AUTHENTICATORS)
          .setNegativeButtonText("ورود با رمز یا کد")
          .build();
      prompt.authenticate(info);
    });
  }

  @Override
  protected void handleOnDestroy() {
    if (prompt != null) prompt.cancelAuthentication();
    // Settles the waiting call here since the prompt goes away with the plugin.
    if (pending != null) {
      pending.reject("Authentication interrupted");
      pending = null;
    }
  }
}

package ir.beldezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor فقط پلاگین‌هایی را می‌شناسد که اینجا ثبت شده باشند.
    registerPlugin(BeldezoVaultPlugin.class);
    registerPlugin(BeldezoBiometricPlugin.class);
    registerPlugin(BeldezoNotifyPlugin.class);
    registerPlugin(BeldezoOtpPlugin.class);
    registerPlugin(BeldezoWidgetsPlugin.class);
    registerPlugin(BeldezoAppPlugin.class);
    registerPlugin(BeldezoVoicePlugin.class);
    registerPlugin(BeldezoLivePlugin.class);
    FlavorPlugins.register(this);
    super.onCreate(savedInstanceState);
    // Remember the notification link or widget action that opened the app.
    BeldezoNotifyPlugin.takeLink(getIntent());
    BeldezoWidgetsPlugin.takeIntent(getIntent());
    // دکمهٔ بازگشت: اول از وب پرسیده می‌شود که خودش آن را مدیریت کرد یا نه؛
    // اگر نه، رفتار پیش‌فرض اجرا می‌شود.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Without a bridge or WebView, the default back action runs directly.
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) { leave(this); return; }
        // Only the string "true" keeps the app; a missing beldezoBack, an exception or a falsy
        // result falls through to the default.
        wv.evaluateJavascript(
          "(function(){try{return !!(window.beldezoBack&&window.beldezoBack());}catch(e){return false;}})()",
          v -> { if (!"true".equals(v)) leave(this); });
      }
    });
  }

  private void leave(OnBackPressedCallback cb) {
    // Disabled so the dispatcher skips this callback instead of calling it again. Re-enabled so
    // the next press asks the web side first.
    cb.setEnabled(false);
    getOnBackPressedDispatcher().onBackPressed();
    cb.setEnabled(true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Intents arriving while this activity already exists come here, not to onCreate, so they are
    // read the same way.
    super.onNewIntent(intent);
    BeldezoNotifyPlugin.takeLink(intent);
    BeldezoWidgetsPlugin.takeIntent(intent);
  }
}

package ir.beldezo.stubs;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone that hosts the app: gives Robolectric what a device has before the app
 * starts (a WebView provider package, the Android keystore), so that the app's own code runs
 * unchanged.
 */
public final class Device {
  private Device() {}

  public static void prepare() {
    // Capacitor's bridge refuses to start without a WebView provider package.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);
    AndroidKeyStoreStub.install();
  }
}

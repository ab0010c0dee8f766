package ir.beldezo.stubs;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import ir.beldezo.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone that hosts the app: gives Robolectric what a device has before the app
 * starts (a WebView provider package, the Android keystore, WorkManager), so that the app's own
 * code runs unchanged, and opens the app as the system does.
 */
public final class Device {
  private Device() {}

  public static void prepare() {
    // Capacitor's bridge refuses to start without a WebView provider package.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    // This version name is fixed; a device reports the version of the WebView that is actually
    // installed.
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);
    AndroidKeyStoreStub.install();
    // A device initialises WorkManager from the merged manifest. Here it runs work on the calling
    // thread, and the host says when the network is up (WorkManagerTestInitHelper's test driver).
    WorkManagerTestInitHelper.initializeTestWorkManager(context(),
      new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }

  public static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Prepares the device, then starts MainActivity from the intent, as the system does. */
  public static ActivityController<MainActivity> launch(Intent intent) {
    prepare();
    intent.setClassName(context(), MainActivity.class.getName());
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }
}

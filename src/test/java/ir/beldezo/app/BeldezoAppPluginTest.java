/*
 * Checks the BeldezoApp plugin from the page side: what info reports about this package and the
 * companion SMS package, what share and shareImage put in the share sheet, and which packages
 * openAppSettings accepts. Activities the app starts are taken one at a time from Robolectric's
 * record, so each assertion reads the intent from the call just made. The expected flavor, version
 * and store answers are those of the build under test.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeldezoAppPluginTest {
  /**
   * Each call takes the next started activity off Robolectric's queue, so two calls in a row see
   * two different starts.
   */
  static Intent started() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** The intent inside the share sheet that the app opened. */
  static Intent shared() {
    Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the real share intent as its EXTRA_INTENT.
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void infoReportsThisPackageAndTheOtherOneWhenInstalled() throws Exception {
    App app = App.launch();
    JSONObject info = app.ok("BeldezoApp", "info", null);
    assertEquals("ir.beldezo.app", info.getString("package"));
    assertEquals("play", info.getString("flavor"));
    assertEquals("1.36.0", info.getString("versionName"));
    assertEquals(60, info.getInt("versionCode"));
    assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));
    // No companion package is installed at first, so "other" reports not installed.
    assertFalse(info.getJSONObject("other").getBoolean("installed"));

    PackageInfo other = new PackageInfo();
    other.packageName = "ir.beldezo.app.sms";
    other.versionName = "1.35.0";
    other.setLongVersionCode(59);
    // Installing into the shadow package manager mid-test shows that info looks the companion up
    // on every call, with no relaunch.
    shadowOf(App.context().getPackageManager()).installPackage(other);
    JSONObject installed = app.ok("BeldezoApp", "info", null).getJSONObject("other");
    assertTrue(installed.getBoolean("installed"));
    assertEquals("1.35.0", installed.getString("versionName"));
    assertEquals(59, installed.getLong("versionCode"));
  }

  @Test
  public void shareHandsTextOrAPngToTheShareSheet() throws Exception {
    App app = App.launch();
    app.ok("BeldezoApp", "share", json("text", "سلام", "title", "Beldezo"));
    Intent text = shared();
    assertEquals("سلام", text.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Beldezo", text.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("invalid text", app.error("BeldezoApp", "share", json("text", "")));
    // Empty text and 2001 characters are both refused, so the accepted text length must lie
    // somewhere from 1 to 2000.
    assertEquals("invalid text", app.error("BeldezoApp", "share", json("text", "x".repeat(2001))));

    // The eight-byte PNG signature followed by three arbitrary bytes. The image is judged by its
    // leading bytes, not by decoding it whole.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
    app.ok("BeldezoApp", "shareImage", json("data", Base64.encodeToString(png, Base64.NO_WRAP), "title", "card"));
    Intent image = shared();
    Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("ir.beldezo.app.fileprovider", uri.getAuthority());
    assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // With the title "card", the bytes land unchanged in the cache file shared/beldezo-card.png,
    // which the content URI above points at.
    assertArrayEquals(png, Files.readAllBytes(new File(App.context().getCacheDir(), "shared/beldezo-card.png").toPath()));
    assertEquals("invalid image", app.error("BeldezoApp", "shareImage",
      json("data", Base64.encodeToString("GIF89a-not-png".getBytes(), Base64.NO_WRAP))));
  }

  @Test
  public void noStoreHereAndSettingsOnlyForTheTwoPackages() throws Exception {
    App app = App.launch();
    // This build answers rateInStore with an error instead of opening a store.
    assertEquals("store unavailable", app.error("BeldezoApp", "rateInStore", null));
    app.ok("BeldezoApp", "openAppSettings", json("package", "ir.beldezo.app.sms"));
    Intent settings = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:ir.beldezo.app.sms", settings.getDataString());
    // Any package other than this app and its companion is refused before a settings intent is
    // built.
    assertEquals("unknown package", app.error("BeldezoApp", "openAppSettings", json("package", "com.example")));
  }
}

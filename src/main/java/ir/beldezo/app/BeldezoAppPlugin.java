package ir.beldezo.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * BeldezoApp — package identity for the WebView: reports which APK is running,
 * its version, how it was installed, which WebView provider rendered it, and
 * whether the other package is installed. Also hands text and PNG images to
 * the system share sheet, opens the store rating flow and the app's system
 * settings page.
 */
@CapacitorPlugin(name = "BeldezoApp")
public class BeldezoAppPlugin extends Plugin {
  // The two package ids this app ships under.
  static final String PLAY = "ir.beldezo.app";
  static final String SMS = "ir.beldezo.app.sms";

  private static String otherPackage() {
    // An id ending in ".sms" is the SMS build, so its counterpart is PLAY; any other id maps to
    // SMS.
    return BuildConfig.APPLICATION_ID.endsWith(".sms") ? PLAY : SMS;
  }

  private android.content.pm.PackageInfo packageInfo(String name) {
    try {
      android.content.pm.PackageManager pm = getContext().getPackageManager();
      // API 33 and later take the flags as PackageInfoFlags. Any lookup failure, such as a missing
      // package, returns null, and info reports that as not installed.
      if (Build.VERSION.SDK_INT >= 33) {
        return pm.getPackageInfo(name, android.content.pm.PackageManager.PackageInfoFlags.of(0));
      }
      return pm.getPackageInfo(name, 0);
    } catch (Exception notInstalled) {
      return null;
    }
  }

  private static long versionCode(android.content.pm.PackageInfo pi) {
    // On API 28 and later the long code also carries the major-version bits that the int
    // versionCode field drops.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
  }

  @PluginMethod
  public void info(PluginCall call) {
    JSObject out = new JSObject();
    out.put("package", BuildConfig.APPLICATION_ID);
    out.put("flavor", BuildConfig.APPLICATION_ID.endsWith(".sms") ? "sms" : "play");
    out.put("versionName", BuildConfig.VERSION_NAME);
    out.put("versionCode", BuildConfig.VERSION_CODE);
    out.put("sdk", Build.VERSION.SDK_INT);
    out.put("channel", BuildConfig.BELDEZO_CHANNEL);
    String[] source = installSource(getContext());
    if (source[0] != null) out.put("installer", source[0]);     // who delivered the bytes
    if (source[1] != null) out.put("initiator", source[1]);     // who asked (API 30+)
    // Which WebView provider package and version rendered this app (API 26+).
    JSObject wv = new JSObject();
    try {
      android.content.pm.PackageInfo webView =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? android.webkit.WebView.getCurrentWebViewPackage() : null;
      if (webView != null) {
        wv.put("package", webView.packageName);
        wv.put("version", webView.versionName);
      }
    } catch (RuntimeException unresolved) {
      // evidence is best-effort: an empty object says "unknown", never a crash
    }
    out.put("webView", wv);
    android.content.pm.PackageInfo other = packageInfo(otherPackage());
    JSObject o = new JSObject();
    o.put("package", otherPackage());
    o.put("installed", other != null);
    if (other != null) {
      o.put("versionName", other.versionName);
      o.put("versionCode", versionCode(other));
    }
    out.put("other", o);
    call.resolve(out);
  }

  /** [installer, initiator] package names — null = unknown. */
  static String[] installSource(android.content.Context context) {
    android.content.pm.PackageManager pm = context.getPackageManager();
    String me = context.getPackageName();
    try {
      // API 30 and later report both the installer and the initiator. Older releases give only the
      // installer, with the initiator left null. Any exception gives two nulls, so info omits both
      // keys.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.content.pm.InstallSourceInfo src = pm.getInstallSourceInfo(me);
        return new String[] { src.getInstallingPackageName(), src.getInitiatingPackageName() };
      }
      return new String[] { pm.getInstallerPackageName(me), null };
    } catch (Exception unknown) {
      return new String[] { null, null };
    }
  }

  // Hands the text to the system share sheet the user chose; text is
  // required (at most 2000 chars), title optional. Absent handlers fail loud.
  @PluginMethod
  public void share(PluginCall call) {
    String text = call.getString("text", "");
    String title = call.getString("title", "");
    // Both limits are inclusive: 2000 characters pass and 2001 are rejected.
    if (text == null || text.isEmpty() || text.length() > 2000) {
      call.reject("invalid text"); return;
    }
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    if (title != null && !title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
    Intent chooser = Intent.createChooser(send, title == null || title.isEmpty() ? null : title)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // NEW_TASK is needed because startActivity is called on the plugin context, not an Activity. A
    // missing handler throws ActivityNotFoundException, a RuntimeException.
    try { getContext().startActivity(chooser); call.resolve(); }
    catch (RuntimeException noHandler) { call.reject("share unavailable"); }
  }

  /** Shares a base64 PNG through the system share sheet: the bytes are
      written to cache/shared and handed out via a FileProvider read grant. */
  @PluginMethod
  public void shareImage(PluginCall call) {
    String b64 = call.getString("data", "");
    String title = call.getString("title", "");
    String text = call.getString("text", "");
    // Bounded before decoding.
    if (b64 == null || b64.isEmpty() || b64.length() > 8_000_000) { call.reject("invalid image"); return; }
    try {
      // 8,000,000 base64 characters decode to at most 6,000,000 bytes. Malformed input throws
      // IllegalArgumentException, which is reported below as "share unavailable".
      byte[] png = Base64.decode(b64, Base64.DEFAULT);
      // PNG signature check.
      if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 0x50 || png[2] != 0x4E || png[3] != 0x47) {
        call.reject("invalid image"); return;
      }
      File dir = new File(getContext().getCacheDir(), "shared");
      if (!dir.isDirectory() && !dir.mkdirs()) { call.reject("share unavailable"); return; }
      // The name is fixed, so each share overwrites the previous card and cache/shared holds one
      // file at a time.
      File file = new File(dir, "beldezo-card.png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(png);
      }
      // The authority must equal the declared provider's authority, and its paths must cover
      // cache/shared. Otherwise getUriForFile throws and the call is rejected.
      Uri uri = FileProvider.getUriForFile(getContext(), BuildConfig.APPLICATION_ID + ".fileprovider", file);
      Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Unlike share, over-long text here is dropped instead of rejected, and the image is still
      // sent.
      if (text != null && !text.isEmpty() && text.length() <= 2000) send.putExtra(Intent.EXTRA_TEXT, text);
      if (title != null && !title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
      // Some targets read the grant off the clip rather than the stream extra.
      send.setClipData(ClipData.newRawUri("", uri));
      Intent chooser = Intent.createChooser(send, title == null || title.isEmpty() ? null : title)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getContext().startActivity(chooser);
      call.resolve();
    } catch (Exception failed) {
      call.reject("share unavailable");
    }
  }

  @PluginMethod
  public void rateInStore(PluginCall call) {
    // Null means no store screen could be opened. Otherwise the returned string is passed back to
    // JS as "opened".
    String opened = FlavorPlugins.rateInStore(getContext());
    if (opened == null) { call.reject("store unavailable"); return; }
    JSObject out = new JSObject();
    out.put("opened", opened);
    call.resolve(out);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    // Only the two known package ids; this just opens the system app-details page.
    String pkg = call.getString("package", PLAY);
    if (!PLAY.equals(pkg) && !SMS.equals(pkg)) { call.reject("unknown package"); return; }
    try {
      Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (RuntimeException refused) { call.reject("settings unavailable"); }
  }
}

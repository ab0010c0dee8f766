/*
 * Holds one widget's appearance settings, normalising each value in the constructor, and persists
 * them in shared preferences under keys of the form "w<id>.<name>". of reads the settings back and
 * returns DEFAULT when the id is not positive or no theme key is stored; save writes all six keys,
 * and forget removes them for several ids at once. unit and dark resolve the "app" and "system"
 * placeholders against the app's unit setting and the device night mode.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/** One widget instance's appearance; an unconfigured widget uses the default look. */
final class WidgetStyle {
  static final String SYSTEM = "system";
  static final String LIGHT = "light";
  static final String DARK = "dark";
  static final WidgetStyle DEFAULT = new WidgetStyle(SYSTEM, 100, 100, true, "app", null);

  final String theme;
  final int opacity;
  final int textScale;
  final boolean showChange;
  final String unit;
  final String[] assets;

  WidgetStyle(
      String theme, int opacity, int textScale, boolean showChange, String unit, String[] assets) {
    this.theme = WidgetData.theme(theme);
    // Opacity outside 30–100 and text scale outside 100–140 are replaced by 100, not by the
    // nearest bound.
    this.opacity = WidgetData.clamp(opacity, 30, 100, 100);
    this.textScale = WidgetData.clamp(textScale, 100, 140, 100);
    this.showChange = showChange;
    // Any other unit, including null, becomes "app".
    this.unit = "toman".equals(unit) || "rial".equals(unit) ? unit : "app";
    this.assets = assets;
  }

  private static String key(int widgetId, String name) {
    return "w" + widgetId + "." + name;
  }

  static WidgetStyle of(Context context, int widgetId) {
    if (widgetId <= 0) return DEFAULT;
    SharedPreferences preferences = BeldezoWidgets.prefs(context);
    // save always writes the theme key, so its absence means this widget was never configured.
    if (!preferences.contains(key(widgetId, "theme"))) return DEFAULT;
    // save stores null assets as an empty string, which is read back here as null.
    String assets = preferences.getString(key(widgetId, "assets"), null);
    return new WidgetStyle(
        preferences.getString(key(widgetId, "theme"), SYSTEM),
        preferences.getInt(key(widgetId, "opacity"), 100),
        preferences.getInt(key(widgetId, "textScale"), 100),
        preferences.getBoolean(key(widgetId, "showChange"), true),
        preferences.getString(key(widgetId, "unit"), "app"),
        assets == null || assets.isEmpty() ? null : assets.split(","));
  }

  void save(Context context, int widgetId) {
    BeldezoWidgets.prefs(context).edit()
        .putString(key(widgetId, "theme"), theme)
        .putInt(key(widgetId, "opacity"), opacity)
        .putInt(key(widgetId, "textScale"), textScale)
        .putBoolean(key(widgetId, "showChange"), showChange)
        .putString(key(widgetId, "unit"), unit)
        .putString(key(widgetId, "assets"), assets == null ? "" : String.join(",", assets))
        .apply();
  }

  static void forget(Context context, int[] widgetIds) {
    // All six keys for every id are removed in one editor and committed with a single asynchronous
    // apply.
    SharedPreferences.Editor editor = BeldezoWidgets.prefs(context).edit();
    for (int id : widgetIds) {
      for (String name : new String[] {"theme", "opacity", "textScale", "showChange", "unit", "assets"}) {
        editor.remove(key(id, name));
      }
    }
    editor.apply();
  }

  String unit(Context context) {
    // "app" defers to BeldezoWidgets.unit; an explicit toman or rial is returned as stored.
    return "app".equals(unit) ? BeldezoWidgets.unit(context) : unit;
  }

  boolean dark(Context context) {
    if (DARK.equals(theme)) return true;
    if (LIGHT.equals(theme)) return false;
    // The "system" theme follows the night-mode bits of the context's current configuration.
    Configuration configuration = context.getResources().getConfiguration();
    return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }
}

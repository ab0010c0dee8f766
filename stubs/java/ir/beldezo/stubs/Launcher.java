package ir.beldezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the home screen and the system's widget service: places, resizes and removes the
 * app's widgets through Robolectric's AppWidgetManager, sending the providers the broadcasts a
 * device sends, and draws what a placed widget shows.
 */
public final class Launcher {
  private Launcher() {}

  static ShadowAppWidgetManager widgets() {
    return shadowOf(AppWidgetManager.getInstance(Device.context()));
  }

  /** Places one widget at the given size in dp; the first of a provider enables it. */
  public static int place(Class<? extends AppWidgetProvider> provider, int initialLayout, int widthDp, int heightDp) {
    int id = widgets().createWidget(provider, initialLayout);
    resize(id, widthDp, heightDp);
    return id;
  }

  /** The user resized the widget: new options reach the provider. */
  public static void resize(int id, int widthDp, int heightDp) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
    AppWidgetManager.getInstance(Device.context()).updateAppWidgetOptions(id, options);
  }

  /** The user removed the widget: the provider hears DELETED, and DISABLED after its last one. */
  public static void remove(int id) {
    AppWidgetProvider provider = widgets().getAppWidgetProviderFor(id);
    Map<Integer, ?> placed = ReflectionHelpers.getField(widgets(), "widgetInfos");
    placed.remove(id);
    Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    // The same provider instance gets DELETED and then DISABLED, and onReceive is called directly.
    // A device delivers each broadcast to a newly made instance of the manifest receiver.
    provider.onReceive(Device.context(), deleted);
    for (Object other : placed.keySet()) {
      if (widgets().getAppWidgetProviderFor((Integer) other).getClass() == provider.getClass()) return;
    }
    provider.onReceive(Device.context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
  }

  /**
   * The user taps a view of the widget. An explicit broadcast that the tap sends reaches its
   * receiver, as the system delivers it to the app's manifest receiver.
   */
  public static void click(int id, int viewId) throws Exception {
    view(id).findViewById(viewId).performClick();
    ShadowApplication system = shadowOf(Device.context());
    for (Intent sent : new ArrayList<>(system.getBroadcastIntents())) {
      if (sent.getComponent() == null) continue;
      BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(sent.getComponent().getClassName())
        .getDeclaredConstructor().newInstance();
      receiver.onReceive(Device.context(), sent);
    }
    system.clearBroadcastIntents();
    ShadowLooper.idleMainLooper();
  }

  public static View view(int id) {
    return widgets().getViewFor(id);
  }

  /** Draws the widget as the home screen shows it, at its size, into a PNG. */
  public static void draw(int id, File png) throws Exception {
    Bundle options = AppWidgetManager.getInstance(Device.context()).getAppWidgetOptions(id);
    float density = Device.context().getResources().getDisplayMetrics().density;
    int width = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density);
    int height = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * density);
    View view = view(id);
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}

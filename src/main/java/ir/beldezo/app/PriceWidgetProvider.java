package ir.beldezo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * هرکدام از سه ویجت Provider جدا دارند؛ منطق رندر در BeldezoWidgets است.
 */
abstract class PriceWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // Draws only the widgets of this subclass.
    BeldezoWidgets.render(ctx, mgr, getClass());
    // Keep the periodic refresh scheduled.
    BeldezoWidgets.schedule(ctx);
    // Without a fetchedAt the age is huge, so a first fetch always runs. 5 × 60 × 1000 = 300,000
    // ms.
    long age = System.currentTimeMillis() - BeldezoWidgets.prefs(ctx).getLong("fetchedAt", 0);
    // Fetch fresh prices when the last fetch is older than five minutes.
    if (age > 5 * 60 * 1000) BeldezoWidgets.refreshNow(ctx);
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // super first, so the standard widget broadcasts still reach onUpdate and the other callbacks.
    super.onReceive(ctx, intent);
    if (BeldezoWidgets.ACTION_REFRESH.equals(intent.getAction())) BeldezoWidgets.refreshNow(ctx);
  }

  @Override
  public void onEnabled(Context ctx) {
    // اولین ویجت اضافه شد — زمان‌بند را راه بینداز.
    BeldezoWidgets.schedule(ctx);
  }

  @Override
  public void onDeleted(Context ctx, int[] ids) {
    // Forget the style settings of the deleted widgets.
    WidgetStyle.forget(ctx, ids);
  }

  @Override
  public void onDisabled(Context ctx) {
    // Called when this provider's last widget is removed.
    BeldezoWidgets.cancelIfUnused(ctx);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
    // The widget's size options changed.
    BeldezoWidgets.render(ctx, mgr, getClass(), id);
  }
}

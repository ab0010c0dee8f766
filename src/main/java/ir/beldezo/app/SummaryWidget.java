/*
 * Provider whose three callbacks each delegate to shared helpers: updates call
 * BeldezoWidgets.render with this provider class, a size or option change calls it for one
 * instance, and deletions hand ids to WidgetStyle.forget.
 */
package ir.beldezo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Money-summary home-screen glance widget. */
public class SummaryWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        BeldezoWidgets.render(context, mgr, SummaryWidget.class);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle newOpts) {
        // Only the changed instance id is passed, unlike onUpdate; newOpts goes unused.
        BeldezoWidgets.render(context, mgr, SummaryWidget.class, id);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        WidgetStyle.forget(context, ids);
    }
}

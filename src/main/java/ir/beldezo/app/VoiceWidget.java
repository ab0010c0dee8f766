/*
 * A home-screen widget provider whose callbacks only hand off to BeldezoWidgets to draw it and to
 * WidgetStyle to drop per-instance style. An update redraws every instance, a resize redraws just
 * the one, and removal forgets the removed ids.
 */
package ir.beldezo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Home-screen "record a voice clip" tile. */
public class VoiceWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Redraws every instance of this provider and ignores the ids passed in.
        BeldezoWidgets.render(context, mgr, VoiceWidget.class);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle opts) {
        // Redraws only the resized instance.
        BeldezoWidgets.render(context, mgr, VoiceWidget.class, id);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Drops the stored style for removed instances.
        WidgetStyle.forget(context, ids);
    }
}

package ir.beldezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;

import ir.beldezo.app.CryptoPriceWidget;
import ir.beldezo.app.CurrencyPriceWidget;
import ir.beldezo.app.GoldDollarWidget;
import ir.beldezo.app.MainActivity;
import ir.beldezo.app.QuickAddWidget;
import ir.beldezo.app.R;
import ir.beldezo.app.SummaryWidget;
import ir.beldezo.app.TodayWidget;
import ir.beldezo.app.VoiceWidget;

import java.io.File;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in its host, Android under Robolectric. It gives what a device would
 * have, starts the backend stand-in (data from stubs/data) and trusts it, launches MainActivity
 * from a launcher intent and prints the plugins that the bridge registered. Then it places one of
 * each widget on the home screen, gives the app a summary and a price snapshot the way the web side
 * and PriceWorker would, and writes each rendered widget to target/widgets/NAME.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  static final String SESSION = "5e55101d".repeat(8);

  @Test
  public void start() throws Exception {
    Backend backend = Backend.start(0, new File("stubs/data"), SESSION);
    backend.trust();
    System.out.println("Backend stand-in at " + backend.base);
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ActivityController<MainActivity> app = Device.launch(launcher);
    Bridge bridge = app.get().getBridge();
    Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
    System.out.println("MainActivity started; the bridge registered " + plugins.size() + " plugins:");
    for (String name : new TreeSet<>(plugins.keySet())) System.out.println("  " + name);

    Object[][] widgets = {
      {SummaryWidget.class, R.layout.widget_summary, 320, 230}, {TodayWidget.class, R.layout.widget_today, 250, 190},
      {QuickAddWidget.class, R.layout.widget_quick_add, 180, 70}, {VoiceWidget.class, R.layout.widget_voice, 180, 70},
      {GoldDollarWidget.class, R.layout.widget_prices_mini, 220, 200}, {CurrencyPriceWidget.class, R.layout.widget_prices, 280, 220},
      {CryptoPriceWidget.class, R.layout.widget_prices, 280, 220},
    };
    int[] ids = new int[widgets.length];
    for (int i = 0; i < widgets.length; i++) {
      @SuppressWarnings("unchecked") Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) widgets[i][0];
      ids[i] = Launcher.place(provider, (Integer) widgets[i][1], (Integer) widgets[i][2], (Integer) widgets[i][3]);
    }

    WebSide web = new WebSide(bridge.getWebView());
    web.call("BeldezoWidgets", "configure", new JSONObject().put("apiBase", backend.base));
    web.call("BeldezoWidgets", "setSummary", new JSONObject().put("monthExpenseRial", 184_500_000L).put("todayExpenseRial", 3_250_000L)
      .put("monthIncomeRial", 420_000_000L).put("balanceRial", 235_500_000L).put("budgetRial", 250_000_000L)
      .put("budgetSpentRial", 184_500_000L).put("streakDays", 6).put("streakDone", true));
    // The network is up: WorkManager runs the price fetch that the placed widgets asked for.
    for (WorkInfo work : WorkManager.getInstance(Device.context()).getWorkInfosForUniqueWork("beldezo-widget-prices-now").get()) {
      WorkManagerTestInitHelper.getTestDriver(Device.context()).setAllConstraintsMet(work.getId());
    }
    shadowOf(android.os.Looper.getMainLooper()).idle();
    for (int i = 0; i < widgets.length; i++) {
      File png = new File("target/widgets/" + ((Class<?>) widgets[i][0]).getSimpleName() + ".png");
      Launcher.draw(ids[i], png);
      System.out.println("widget drawn: " + png.getPath());
    }
    backend.close();
  }
}

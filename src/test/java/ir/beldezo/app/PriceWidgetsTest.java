/*
 * Checks the three price widgets and PriceWorker, which fetches a snapshot into the BeldezoWidgets
 * preferences. The widgets draw from the stored "prices" JSON and its "fetchedAt" time, so a test
 * can seed the preferences directly or let the worker fetch prices.json from the local backend.
 * Placing and removing widgets schedules or cancels the periodic work, and a refresh tap enqueues
 * a one-off fetch. A failed fetch keeps the last good snapshot and marks it as stale.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;

import ir.beldezo.stubs.Backend;
import ir.beldezo.stubs.Launcher;

import java.io.File;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** GoldDollar, Currency and Crypto price widgets, and PriceWorker that feeds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PriceWidgetsTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Three assets: USD with a rising change and the usd price given, GOLD18 with a falling change,
   * and COIN_EMAMI with no change field at all.
   */
  static String snapshot(long usd) throws Exception {
    return json("items", new JSONArray()
      .put(json("asset", "USD", "rial", usd, "change", 1.5))
      .put(json("asset", "GOLD18", "rial", 72_850_000L, "change", -0.5))
      .put(json("asset", "COIN_EMAMI", "rial", 845_000_000L))).toString();
  }

  static int chipColor(int widget, int change) {
    return ((TextView) Launcher.view(widget).findViewById(change)).getCurrentTextColor();
  }

  @Test
  public void rowsShowTheSnapshotInTheChosenUnitWithChangeChips() throws Exception {
    App app = App.launch();
    // A fresh fetchedAt makes the seeded snapshot current, so the widget draws it as it is.
    BeldezoWidgets.prefs(App.context()).edit().putString("prices", snapshot(6_000_000L))
      .putLong("fetchedAt", System.currentTimeMillis()).commit();
    int widget = Launcher.place(CurrencyPriceWidget.class, R.layout.widget_prices, 280, 220);
    assertEquals("دلار", Widgets.shown(widget, R.id.widget_row1_name_img));
    // By default a price shows as a tenth of its rial value: 6,000,000 rial is shown as 600,000.
    assertEquals("۶۰۰٬۰۰۰", Widgets.shown(widget, R.id.widget_row1_price_img));
    assertEquals("+۱٫۵٪", Widgets.shown(widget, R.id.widget_row1_change_img));
    assertEquals(App.context().getColor(R.color.widget_up), chipColor(widget, R.id.widget_row1_change));
    // A row whose asset is missing from the snapshot shows a dash for its price.
    assertEquals("\u2014", Widgets.shown(widget, R.id.widget_row2_price_img));
    // A negative change uses the U+2212 minus sign and the down colour.
    assertEquals("\u2212۰٫۵٪", Widgets.shown(widget, R.id.widget_row3_change_img));
    assertEquals(App.context().getColor(R.color.widget_down), chipColor(widget, R.id.widget_row3_change));
    // An asset without a change field shows a dash in its change chip.
    assertEquals("\u2014", Widgets.shown(widget, R.id.widget_row4_change_img));
    // The fifth row is hidden for this widget.
    assertEquals(View.GONE, Widgets.visibility(widget, R.id.widget_row5));
    assertTrue(Widgets.inked(Widgets.drawn(widget, R.id.widget_row1_price_img)));

    // Switching the unit to rial redraws the placed widget at once, with no new fetch: the same
    // USD price is now shown as 6,000,000.
    app.ok("BeldezoWidgets", "configure", json("unit", "rial"));
    assertEquals("۶٬۰۰۰٬۰۰۰", Widgets.shown(widget, R.id.widget_row1_price_img));
  }

  @Test
  public void placingSchedulesRefreshFetchesAndRemovingTheLastCancels() throws Exception {
    App.launch();
    // Setting fetchedAt to now before placing goes with no one-off fetch being queued on
    // placement.
    BeldezoWidgets.prefs(App.context()).edit().putLong("fetchedAt", System.currentTimeMillis()).commit();
    int currency = Launcher.place(CurrencyPriceWidget.class, R.layout.widget_prices, 280, 220);
    int mini = Launcher.place(GoldDollarWidget.class, R.layout.widget_prices_mini, 220, 200);
    assertEquals(WorkInfo.State.ENQUEUED, App.state(BeldezoWidgets.WORK_PERIODIC));
    // A null state means no work of that unique name has been enqueued.
    assertNull(App.state(BeldezoWidgets.WORK_NOW));
    Launcher.click(mini, R.id.widget_refresh);
    assertEquals(WorkInfo.State.ENQUEUED, App.state(BeldezoWidgets.WORK_NOW));

    // The periodic work stays while any price widget remains and is cancelled only when the last
    // one is removed.
    Launcher.remove(mini);
    assertEquals(WorkInfo.State.ENQUEUED, App.state(BeldezoWidgets.WORK_PERIODIC));
    Launcher.remove(currency);
    assertEquals(WorkInfo.State.CANCELLED, App.state(BeldezoWidgets.WORK_PERIODIC));
  }

  @Test
  public void priceWorkerStoresAGoodFeedAndRedraws() throws Exception {
    File data = folder.newFolder();
    App.write(new File(data, "prices.json"), snapshot(7_000_000L));
    try (Backend backend = App.backend(data)) {
      App app = App.launch();
      app.ok("BeldezoWidgets", "configure", json("apiBase", backend.base));
      int widget = Launcher.place(CurrencyPriceWidget.class, R.layout.widget_prices, 280, 220);
      // Nothing has been fetched yet, so the first row shows a dash.
      assertEquals("\u2014", Widgets.shown(widget, R.id.widget_row1_price_img));
      App.run(BeldezoWidgets.WORK_NOW);
      assertEquals(WorkInfo.State.SUCCEEDED, App.state(BeldezoWidgets.WORK_NOW));
      // The worker stores the response body unchanged, so it must equal the snapshot string that
      // was served.
      assertEquals(snapshot(7_000_000L), BeldezoWidgets.prefs(App.context()).getString("prices", null));
      assertTrue(BeldezoWidgets.prefs(App.context()).getLong("fetchedAt", 0) > 0);
      assertEquals("۷۰۰٬۰۰۰", Widgets.shown(widget, R.id.widget_row1_price_img));
    }
  }

  @Test
  public void aFailingFeedKeepsTheLastGoodSnapshotMarksItStaleAndRetriesThreeTimes() throws Exception {
    File data = folder.newFolder();
    // A feed with an empty item list counts as a failed fetch.
    App.write(new File(data, "prices.json"), "{\"items\":[]}");
    try (Backend backend = App.backend(data)) {
      App app = App.launch();
      app.ok("BeldezoWidgets", "configure", json("apiBase", backend.base));
      BeldezoWidgets.prefs(App.context()).edit().putString("prices", snapshot(6_000_000L)).putLong("fetchedAt", 1_000L).commit();
      int widget = Launcher.place(CurrencyPriceWidget.class, R.layout.widget_prices, 280, 220);
      // Four runs are one attempt plus three retries, after which the unique work ends as FAILED.
      for (int run = 0; run < 4; run++) App.run(BeldezoWidgets.WORK_NOW);
      assertEquals(WorkInfo.State.FAILED, App.state(BeldezoWidgets.WORK_NOW));
      assertTrue(BeldezoWidgets.prefs(App.context()).getBoolean("lastFailed", false));
      assertEquals(snapshot(6_000_000L), BeldezoWidgets.prefs(App.context()).getString("prices", null));
      // The seeded fetchedAt of 1000 ms is kept, which is why the widget's time line carries the
      // stale marker.
      assertEquals(1_000L, BeldezoWidgets.prefs(App.context()).getLong("fetchedAt", 0));
      assertEquals("۶۰۰٬۰۰۰", Widgets.shown(widget, R.id.widget_row1_price_img));
      assertTrue(Widgets.shown(widget, R.id.widget_time_img).contains("قدیمی"));
    }
  }
}

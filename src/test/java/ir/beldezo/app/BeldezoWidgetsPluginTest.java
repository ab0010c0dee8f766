/*
 * Checks BeldezoWidgets by placing a SummaryWidget on a stub launcher and reading back what its
 * views show. setSummary writes figures that are drawn as images. configure masks them when
 * amounts are hidden or the app is locked, and switches the unit. clear blanks the figures but
 * keeps the unit setting. Invalid summaries are refused before anything is stored. refreshPrices
 * enqueues the immediate price work, and a widget button starts the app with an action that
 * takeAction reports.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;

import ir.beldezo.stubs.Launcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeldezoWidgetsPluginTest {
  static JSONObject summary(long month, long today) throws Exception {
    // budgetSpentRial always equals the month's expense, and the other figures are fixed, so tests
    // vary only the month and today amounts.
    return json("monthExpenseRial", month, "todayExpenseRial", today, "monthIncomeRial", 20_000_000L,
      "balanceRial", -3_000_000L, "budgetRial", 20_000_000L, "budgetSpentRial", month, "streakDays", 3, "streakDone", true);
  }

  @Test
  public void setSummaryRendersAndConfigureMasksOrSwitchesTheUnit() throws Exception {
    App app = App.launch();
    int widget = Launcher.place(SummaryWidget.class, R.layout.widget_summary, 320, 230);
    app.ok("BeldezoWidgets", "setSummary", summary(12_345_670L, 500_000L));
    // In the default unit, 12,345,670 rial shows as ۱٬۲۳۴٬۵۶۷, one tenth of the amount in Persian
    // digits with Arabic thousands separators.
    assertEquals("۱٬۲۳۴٬۵۶۷", Widgets.shown(widget, R.id.widget_month_img));
    // A balance of -3,000,000 rial shows as ۳۰۰٬۰۰۰ led by U+2212, the minus sign, not a hyphen.
    assertEquals("\u2212۳۰۰٬۰۰۰", Widgets.shown(widget, R.id.widget_balance_img));

    app.ok("BeldezoWidgets", "configure", json("hideAmounts", true));
    assertEquals(BeldezoWidgets.HIDDEN, Widgets.shown(widget, R.id.widget_month_img));
    app.ok("BeldezoWidgets", "configure", json("hideAmounts", false, "locked", true));
    // Turning hideAmounts off does not unmask while locked is on.
    assertEquals(BeldezoWidgets.HIDDEN, Widgets.shown(widget, R.id.widget_month_img));
    app.ok("BeldezoWidgets", "configure", json("locked", false, "unit", "rial"));
    // With locking off and the unit set to rial, the full amount ۱۲٬۳۴۵٬۶۷۰ is shown.
    assertEquals("۱۲٬۳۴۵٬۶۷۰", Widgets.shown(widget, R.id.widget_month_img));

    app.ok("BeldezoWidgets", "clear", null);
    // After clear, the month figure shows an em dash.
    assertEquals("\u2014", Widgets.shown(widget, R.id.widget_month_img));
    // clear keeps the unit setting.
    assertEquals("rial", BeldezoWidgets.unit(App.context()));
  }

  @Test
  public void anInvalidSummaryIsRejectedAndNothingIsWritten() throws Exception {
    App app = App.launch();
    // Refused in turn are a fractional amount, today's expense above the month's, a negative
    // income, and 100,001 streak days.
    assertEquals("invalid summary", app.error("BeldezoWidgets", "setSummary", summary(1, 0).put("monthExpenseRial", 1.5)));
    assertEquals("invalid summary", app.error("BeldezoWidgets", "setSummary", summary(100, 101)));
    assertEquals("invalid summary", app.error("BeldezoWidgets", "setSummary", summary(100, 1).put("monthIncomeRial", -1)));
    assertEquals("invalid summary", app.error("BeldezoWidgets", "setSummary", summary(100, 1).put("streakDays", 100_001)));
    // A refused summary writes nothing, not even a partial one.
    assertFalse(BeldezoWidgets.prefs(App.context()).contains("monthExpense"));
  }

  @Test
  public void refreshPricesEnqueuesAFetchAndAWidgetButtonHandsItsAction() throws Exception {
    App app = App.launch();
    app.ok("BeldezoWidgets", "refreshPrices", null);
    assertEquals(WorkInfo.State.ENQUEUED, App.state(BeldezoWidgets.WORK_NOW));

    int widget = Launcher.place(SummaryWidget.class, R.layout.widget_summary, 320, 230);
    // A click on the income button starts an activity, which is then delivered to the running
    // activity as a new intent.
    Launcher.click(widget, R.id.widget_income_add);
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    app.controller.newIntent(opened);
    // The action carried by that intent is reported once to the page through takeAction.
    assertEquals("income", app.ok("BeldezoWidgets", "takeAction", null).getString("action"));
  }
}

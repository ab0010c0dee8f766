/*
 * Checks the home screen widgets end to end: each test launches the app, places widgets on the
 * Launcher at a given size and then reads back what they drew. The app's web side pushes figures
 * through the BeldezoWidgets plugin via app.ok, and the widgets redraw from that data. Text is
 * rendered into bitmaps, so the helpers in Widgets read the content description and count ink
 * pixels instead of reading TextViews. Taps go through Launcher.click, and the activity they start
 * is taken from the shadow application.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.beldezo.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Summary, Today, QuickAdd and Voice widgets as the home screen shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWidgetsTest {
  /**
   * Clicks the given view of a placed widget and returns the next activity intent the application
   * recorded as started, so each call consumes one started intent in order.
   */
  static Intent opened(int widget, int button) throws Exception {
    Launcher.click(widget, button);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * Summary data pushed once must draw every part of the widget: figures, labels, the streak and a
   * budget bar for spending over budget.
   */
  @Test
  public void summaryDrawsFiguresLabelsStreakAndAnOverBudgetBar() throws Exception {
    App app = App.launch();
    int widget = Launcher.place(SummaryWidget.class, R.layout.widget_summary, 320, 230);
    // 15,000,000 spent against a 10,000,000 budget is 150 percent, which drives both the bar and
    // the budget text below.
    app.ok("BeldezoWidgets", "setSummary", BeldezoWidgetsPluginTest.summary(15_000_000L, 0).put("budgetRial", 10_000_000L));
    assertTrue(Widgets.inked(Widgets.drawn(widget, R.id.widget_month_img)));
    // Figures appear as a tenth of the rial amount with Persian digits and separators: 15,000,000
    // rial is shown as 1,500,000.
    assertEquals("۱٬۵۰۰٬۰۰۰", Widgets.shown(widget, R.id.widget_month_img));
    assertEquals("مانده", Widgets.shown(widget, R.id.widget_balance_label_img));
    // The plain TextView for the month figure is hidden because the drawn image carries that
    // figure instead.
    assertEquals(View.GONE, Widgets.visibility(widget, R.id.widget_month));
    assertEquals("\uD83D\uDD25 ۳", ((TextView) Launcher.view(widget).findViewById(R.id.widget_streak)).getText().toString());

    ProgressBar bar = Launcher.view(widget).findViewById(R.id.widget_budget_bar);
    // At 150 percent the bar reads 1000, the same value it would hold for a budget exactly spent.
    assertEquals(1000, bar.getProgress());
    assertEquals("۱۵۰٪ بودجه؛ رد شد!", Widgets.shown(widget, R.id.widget_budget_text_img));
    TextView budget = Launcher.view(widget).findViewById(R.id.widget_budget_text);
    assertEquals(App.context().getColor(R.color.widget_down), budget.getCurrentTextColor());

    // A second push replaces the first: the streak of zero hides its view, and the budget text
    // goes back to the muted colour.
    app.ok("BeldezoWidgets", "setSummary", BeldezoWidgetsPluginTest.summary(5_000_000L, 0).put("streakDays", 0));
    assertEquals(View.GONE, Widgets.visibility(widget, R.id.widget_streak));
    assertEquals(App.context().getColor(R.color.widget_muted), budget.getCurrentTextColor());
  }

  /** At each widget's declared minimum size (res/xml), eight-digit figures and the button labels are drawn whole. */
  @Test
  public void figuresAndButtonLabelsAreDrawnWholeAtTheDeclaredMinimumSize() throws Exception {
    // The sizes below are the declared minimum sizes, so any clipping here would also show on a
    // real home screen.
    App app = App.launch();
    int summary = Launcher.place(SummaryWidget.class, R.layout.widget_summary, 250, 210);
    int today = Launcher.place(TodayWidget.class, R.layout.widget_today, 220, 180);
    app.ok("BeldezoWidgets", "setSummary", json("monthExpenseRial", 100_000_000L, "todayExpenseRial", 4_305_015L,
      "monthIncomeRial", 100_000_000L, "balanceRial", -100_000_000L, "budgetRial", 200_000_000L, "budgetSpentRial", 100_000_000L));
    // A negative balance uses the U+2212 minus sign: -100,000,000 rial is shown as −10,000,000.
    assertEquals("\u2212۱۰٬۰۰۰٬۰۰۰", Widgets.shown(summary, R.id.widget_balance_img));
    for (int figure : new int[] {R.id.widget_month_img, R.id.widget_income_img, R.id.widget_balance_img}) {
      // Each character of the shown text must appear as its own run of inked columns; a figure
      // squeezed until glyphs touch or drop off would count fewer runs than characters.
      assertEquals(Widgets.shown(summary, figure).length(), Widgets.glyphs(Widgets.drawn(summary, figure)));
    }
    for (int label : new int[] {R.id.widget_add_label_img, R.id.widget_income_add_label_img}) {
      // Button labels must not touch the top or bottom edge of their bitmap, which is what a
      // squashed view looks like.
      assertFalse(Widgets.cut(Widgets.drawn(summary, label)));
    }
    assertFalse(Widgets.cut(Widgets.drawn(today, R.id.widget_add_label_img)));
  }

  /**
   * Each button must start MainActivity, and the extra it carries tells the web side which screen
   * to open.
   */
  @Test
  public void buttonsOpenTheAppWithTheirAction() throws Exception {
    App.launch();
    int today = Launcher.place(TodayWidget.class, R.layout.widget_today, 250, 180);
    int quickAdd = Launcher.place(QuickAddWidget.class, R.layout.widget_quick_add, 180, 70);
    int voice = Launcher.place(VoiceWidget.class, R.layout.widget_voice, 180, 70);
    Intent tap = opened(today, R.id.widget_voice);
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("voice", tap.getStringExtra(BeldezoWidgets.EXTRA_ACTION));
    // A tap anywhere on the Today widget outside its buttons opens reports.
    assertEquals("reports", opened(today, R.id.widget_root).getStringExtra(BeldezoWidgets.EXTRA_ACTION));
    assertEquals("add", opened(quickAdd, R.id.widget_add).getStringExtra(BeldezoWidgets.EXTRA_ACTION));
    assertEquals("voice", opened(voice, R.id.widget_root).getStringExtra(BeldezoWidgets.EXTRA_ACTION));
    // The Voice widget label must have ink, which means its text was drawn rather than left blank.
    assertTrue(Widgets.inked(Widgets.drawn(voice, R.id.widget_voice_label_img)));
    assertEquals(App.context().getString(R.string.widget_add_expense), Widgets.shown(quickAdd, R.id.widget_add_label_img));
  }

  /**
   * A resize redraws only the resized widget, a saved style survives the redraw, and removing the
   * widget deletes its stored style.
   */
  @Test
  public void aResizeRedrawsThatWidgetAndDeletingItForgetsItsStyle() throws Exception {
    App.launch();
    int narrow = Launcher.place(TodayWidget.class, R.layout.widget_today, 220, 180);
    int other = Launcher.place(TodayWidget.class, R.layout.widget_today, 220, 180);
    // Both widgets start the same size, so their title bitmaps start the same width.
    int before = Widgets.drawn(narrow, R.id.widget_title_img).getWidth();
    Launcher.resize(narrow, 320, 180);
    assertTrue(Widgets.drawn(narrow, R.id.widget_title_img).getWidth() > before);
    // The other widget of the same class keeps its old width, so the redraw touched only the
    // resized id.
    assertEquals(before, Widgets.drawn(other, R.id.widget_title_img).getWidth());

    // The style is stored under keys prefixed with "w" and the widget id, which is what the check
    // after removal looks for.
    new WidgetStyle("dark", 80, 120, true, "rial", null).save(App.context(), narrow);
    Launcher.resize(narrow, 320, 180);
    assertEquals("dark", WidgetStyle.of(App.context(), narrow).theme);
    Launcher.remove(narrow);
    assertFalse(BeldezoWidgets.prefs(App.context()).contains("w" + narrow + ".theme"));
    // Once its keys are gone, reading the style of that id gives back the default style.
    assertEquals(WidgetStyle.DEFAULT, WidgetStyle.of(App.context(), narrow));
  }
}

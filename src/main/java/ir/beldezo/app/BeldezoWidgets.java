/*
 * Builds the RemoteViews for the app's home-screen widgets and manages the WorkManager jobs that
 * fetch prices for them. Every value shown comes from the "beldezo_widgets" shared preferences:
 * quotes and fetch status for the three price providers, and the totals read by summary for the
 * summary and today cards. renderAll and render list the instances of each provider, build a
 * layout through views using that instance's WidgetStyle and measured size, and push it with
 * AppWidgetManager without any network access. schedule, refreshNow and cancelIfUnused enqueue or
 * cancel PriceWorker runs, and tapping a widget either opens MainActivity with an action extra or
 * broadcasts ACTION_REFRESH to the provider.
 */
package ir.beldezo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Shared constants and rendering helpers for the Beldezo home-screen widgets. */
final class BeldezoWidgets {
  /**
   * Preference file read by every helper here; keys used include apiBase, unit, hideAmounts,
   * locked, prices, fetchedAt, lastFailed and the summary totals.
   */
  static final String PREFS = "beldezo_widgets";
  /**
   * Fallback used by apiBase when no base is stored or the stored one is not https.
   */
  static final String DEFAULT_API = "https://app.widgets.example/api";
  /**
   * Text that money returns instead of any amount while hideAmounts is true.
   */
  static final String HIDDEN = "\u2022\u2022\u2022\u2022"; // ••••
  /**
   * Action set on the broadcast built by refreshIntent for a widget's refresh button.
   */
  static final String ACTION_REFRESH = "ir.beldezo.app.WIDGET_REFRESH";
  /**
   * Intent extra that carries the tapped area's action ("add", "voice", "reports", "income" or
   * "assets") to MainActivity.
   */
  static final String EXTRA_ACTION = "beldezo_widget_action";
  /**
   * Unique work names: the periodic one is kept across schedule calls, and the immediate one is
   * replaced on each refreshNow.
   */
  static final String WORK_PERIODIC = "beldezo-widget-prices";
  static final String WORK_NOW = "beldezo-widget-prices-now";

  // Per-row view ids: icon, name, price, change.
  private static final int[][] ROWS = new int[][]{
    {R.id.widget_row1_icon, R.id.widget_row1_name, R.id.widget_row1_price, R.id.widget_row1_change},
    {R.id.widget_row2_icon, R.id.widget_row2_name, R.id.widget_row2_price, R.id.widget_row2_change},
    {R.id.widget_row3_icon, R.id.widget_row3_name, R.id.widget_row3_price, R.id.widget_row3_change},
    {R.id.widget_row4_icon, R.id.widget_row4_name, R.id.widget_row4_price, R.id.widget_row4_change},
    {R.id.widget_row5_icon, R.id.widget_row5_name, R.id.widget_row5_price, R.id.widget_row5_change},
    {R.id.widget_row6_icon, R.id.widget_row6_name, R.id.widget_row6_price, R.id.widget_row6_change},
    {R.id.widget_row7_icon, R.id.widget_row7_name, R.id.widget_row7_price, R.id.widget_row7_change},
    {R.id.widget_row8_icon, R.id.widget_row8_name, R.id.widget_row8_price, R.id.widget_row8_change},
  };

  // Per-row wrapper boxes — hidden when the instance shows fewer items
  private static final int[] ROW_BOXES = new int[]{
    R.id.widget_row1, R.id.widget_row2, R.id.widget_row3, R.id.widget_row4,
    R.id.widget_row5, R.id.widget_row6, R.id.widget_row7, R.id.widget_row8,
  };

  // Per-row delta image views — themed chips
  private static final int[] CHIP_IMAGES = new int[]{
    R.id.widget_row1_change_img, R.id.widget_row2_change_img, R.id.widget_row3_change_img, R.id.widget_row4_change_img,
    R.id.widget_row5_change_img, R.id.widget_row6_change_img, R.id.widget_row7_change_img, R.id.widget_row8_change_img,
  };

  /**
   * Every provider that renderAll redraws, in this order.
   */
  static final Class<?>[] PROVIDERS = new Class<?>[]{
    VoiceWidget.class, QuickAddWidget.class, TodayWidget.class, SummaryWidget.class,
    GoldDollarWidget.class, CurrencyPriceWidget.class, CryptoPriceWidget.class,
  };
  /**
   * Providers that anyPriceWidget checks; this list must name the same classes as isPriceWidget
   * and the price branches of views.
   */
  static final Class<?>[] PRICE_PROVIDERS = new Class<?>[]{
    GoldDollarWidget.class, CurrencyPriceWidget.class, CryptoPriceWidget.class,
  };

  private BeldezoWidgets() {}

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static String apiBase(Context context) {
    String stored = prefs(context).getString("apiBase", DEFAULT_API);
    return stored != null && stored.startsWith("https://") ? stored : DEFAULT_API;
  }

  /**
   * Global unit, "toman" when unset; per-instance rendering reads the unit through WidgetStyle
   * instead.
   */
  static String unit(Context context) {
    return prefs(context).getString("unit", "toman");
  }

  static boolean hideAmounts(Context context) {
    SharedPreferences p = prefs(context);
    // Combines the user's "hide amounts" preference with the locked state.
    return WidgetData.hidePersonalAmounts(p.getBoolean("hideAmounts", false), p.getBoolean("locked", false));
  }

  /** Opens the app, optionally with a widget action extra. */
  static PendingIntent openApp(Context context, String action, int requestCode) {
    // NEW_TASK is needed because the launch comes from outside an activity; SINGLE_TOP reuses a
    // running top instance rather than stacking a new one.
    Intent intent = new Intent(context, MainActivity.class)
      .setAction(Intent.ACTION_MAIN)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A null action opens the app with no extra.
    if (action != null) intent.putExtra(EXTRA_ACTION, action);
    // Intents that differ only in extras count as equal for PendingIntent matching, so callers
    // pass distinct request codes; a shared code would let FLAG_UPDATE_CURRENT overwrite another
    // button's action extra.
    return PendingIntent.getActivity(context, requestCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent refreshIntent(Context context, Class<?> provider) {
    // The explicit component sends the broadcast straight to this provider, and the class-name
    // hash gives each provider's refresh button its own PendingIntent.
    Intent intent = new Intent(context, provider).setAction(ACTION_REFRESH);
    return PendingIntent.getBroadcast(context, provider.getName().hashCode(), intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static String clock(long at) {
    // Locale.US keeps the formatter's digits ASCII before persianDigits converts them, and the
    // zone is fixed to Asia/Tehran whatever the device's zone is.
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US);
    f.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tehran"));
    return WidgetData.persianDigits(f.format(new java.util.Date(at)));
  }

  /** Picks the background drawable for the theme and applies the opacity. */
  static void applyStyle(RemoteViews views, WidgetStyle style) {
    // Any theme other than "light" or "dark", including "system" or null, gets the default
    // background drawable.
    if ("light".equals(style.theme)) {
      views.setImageViewResource(R.id.widget_bg, R.drawable.widget_bg_light);
    } else if ("dark".equals(style.theme)) {
      views.setImageViewResource(R.id.widget_bg, R.drawable.widget_bg_dark);
    } else {
      views.setImageViewResource(R.id.widget_bg, R.drawable.widget_bg);
    }
    // Opacity is a percentage scaled to 0–255: 100 gives 255, and 50 gives 127.5, which rounds to
    // 128.
    int alpha = Math.round(style.opacity * 2.55f);
    views.setInt(R.id.widget_bg, "setImageAlpha", alpha);
  }

  /**
   * The price card: asset icons, the selected unit, optional delta chips, a row count
   * adapted to the widget size, and per-instance assets.
   */
  static RemoteViews priceViews(Context context, Class<?> provider, int layout, String title,
                                String[] allowed, int maxRows, int[] size, int appWidgetId, WidgetStyle style) {
    SharedPreferences p = prefs(context);
    // The mini layout feeds priceRows a different row calculation and is recognised only by its
    // layout id.
    boolean mini = layout == R.layout.widget_prices_mini;
    // Assets come from the instance's choice filtered through the provider's allowed list and
    // capped at maxRows.
    String[] picked = WidgetData.assets(style.assets, allowed, maxRows);
    // Number of rows shown depends on the widget size and text scale.
    float heightDp = size[1] / context.getResources().getDisplayMetrics().density;
    // Dividing size[1] by density turns pixels into dp; for example, 220 px at density 2.0 gives
    // 110 dp, which priceRows combines with the asset count and text scale.
    int rows = WidgetData.priceRows(picked.length, heightDp, mini, style.textScale);
    // copyOf truncates picked to the row count priceRows allows. A count larger than picked.length
    // would pad with nulls, so rows must not exceed it.
    String[] assets = java.util.Arrays.copyOf(picked, rows);
    // Quotes line up with assets by index, and an entry may be null when no price is stored for
    // that asset; "prices" itself is null until a fetch has been saved.
    java.util.List<WidgetData.Quote> quotes = WidgetData.pick(WidgetData.parsePrices(p.getString("prices", null)), assets);
    // The unit comes from the instance style, so two widgets can show different units.
    String unit = style.unit(context);

    RemoteViews views = new RemoteViews(context.getPackageName(), layout);
    applyStyle(views, style);
    WidgetText text = new WidgetText(context, views, layout, style);
    text.text(R.id.widget_title, title);

    // A fetchedAt of 0 means no fetch time has been saved, which gives three status cases: failed
    // with no data, still loading, or a clock time with a stale marker appended when the last
    // attempt failed.
    long fetchedAt = p.getLong("fetchedAt", 0);
    boolean failed = p.getBoolean("lastFailed", false);
    String status = fetchedAt == 0
      ? (failed ? "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f" : "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026") // "اتصال برقرار نشد"/"در حال دریافت…"
      : clock(fetchedAt) + (failed ? " \u00b7 \u0642\u062f\u06cc\u0645\u06cc" : ""); // "قدیمی"
    text.text(R.id.widget_time, status + " \u00b7 " + WidgetData.unitLabel(unit));

    // Icons are 28 dp scaled by textScale as a percentage; at density 3.0 and textScale 120 this
    // is 3 × 28 × 1.2 = 100.8, which rounds to 101 px.
    int iconPx = Math.round(context.getResources().getDisplayMetrics().density * 28f * style.textScale / 100f); // icon size in px
    // The dark flag is used only to pick the chip background below.
    boolean dark = style.dark(context);

    // The loop covers up to min(8, maxRows) rows; rows past the shown asset count are hidden so a
    // widget that shrinks keeps no stale rows.
    for (int i = 0; i < ROWS.length && i < maxRows; i += 1) {
      if (i >= assets.length) {
        text.gone(ROW_BOXES[i]);
        continue;
      }
      text.shown(ROW_BOXES[i]);
      String asset = assets[i];
      // The index lookup assumes pick returned at least as many entries as assets.
      WidgetData.Quote quote = quotes.get(i);
      // If building a badge fails, including running out of memory, only that icon is hidden and
      // the row still renders.
      try {
        views.setImageViewBitmap(ROWS[i][0], WidgetIcons.badge(context, asset, iconPx));
      } catch (RuntimeException | OutOfMemoryError ignored) {
        views.setViewVisibility(ROWS[i][0], android.view.View.GONE);
      }
      text.text(ROWS[i][1], WidgetData.name(asset));
      // A missing quote shows a dash instead of an amount.
      text.text(ROWS[i][2], quote == null ? "\u2014" : WidgetData.amount(quote.rial, unit)); // "—"
      String delta = quote == null ? null : WidgetData.change(quote.change);
      text.visible(ROWS[i][3], style.showChange);
      if (style.showChange) {
        text.text(ROWS[i][3], delta == null ? "\u2014" : delta); // "—"
        int color = R.color.widget_muted;
        // A leading "+" selects the up colour and a leading U+2212 minus selects the down colour;
        // anything else, such as a dash for no data, stays muted.
        if (delta != null && (delta.startsWith("+") || delta.startsWith("\u2212"))) {
          color = delta.startsWith("+") ? R.color.widget_up : R.color.widget_down;
        }
        text.color(ROWS[i][3], color);
        // With the "system" theme the chip keeps the background set in the layout.
        if (!"system".equals(style.theme)) {
          views.setInt(CHIP_IMAGES[i], "setBackgroundResource", dark ? R.drawable.widget_chip_dark : R.drawable.widget_chip_light);
        }
      } else {
        views.setViewVisibility(CHIP_IMAGES[i], android.view.View.GONE);
      }
    }
    // Text is applied after every row is filled so WidgetText works with the final content at the
    // widget's size.
    text.apply(size[0], size[1]);
    // The chip images are hidden again after apply, so every shown row ends with its chip GONE
    // when changes are turned off.
    if (!style.showChange) {
      for (int row = 0; row < assets.length && row < CHIP_IMAGES.length; row += 1) {
        views.setViewVisibility(CHIP_IMAGES[row], android.view.View.GONE);
      }
    }

    // The refresh button sends the broadcast to this provider instead of opening the app.
    views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent(context, provider));
    // This request code is one more than the refresh intent's, and the tap opens the assets
    // screen.
    views.setOnClickPendingIntent(R.id.widget_root, openApp(context, "assets", provider.getName().hashCode() + 1));
    return views;
  }

  /** Push a fresh RemoteViews to every instance of every provider (no network). */
  static void renderAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Only preferences are read here; new data arrives through PriceWorker runs.
    for (Class<?> provider : PROVIDERS) render(context, manager, provider);
  }

  /** Build the layout for a provider at a known size. */
  static RemoteViews views(Context context, Class<?> provider, int[] widgetSize, int appWidgetId) {
    // Style is loaded per instance id, so each copy of a widget can differ.
    return views(context, provider, widgetSize, appWidgetId, WidgetStyle.of(context, appWidgetId));
  }

  static RemoteViews views(Context context, Class<?> provider, int[] widgetSize, int appWidgetId, WidgetStyle style) {
    // Price branches return directly because priceViews applies the style itself.
    if (provider == CurrencyPriceWidget.class) {
      return priceViews(context, provider, R.layout.widget_prices, "\u0627\u0631\u0632 \u0648 \u0637\u0644\u0627", WidgetData.CURRENCY_ASSETS, WidgetData.MAX_PRICE_ROWS, widgetSize, appWidgetId, style); // "ارز و طلا"
    }
    if (provider == CryptoPriceWidget.class) {
      return priceViews(context, provider, R.layout.widget_prices, "\u0631\u0645\u0632\u0627\u0631\u0632", WidgetData.CRYPTO_ASSETS, WidgetData.MAX_PRICE_ROWS, widgetSize, appWidgetId, style); // "رمزارز"
    }
    if (provider == GoldDollarWidget.class) {
      return priceViews(context, provider, R.layout.widget_prices_mini, "\u062f\u0644\u0627\u0631 \u0648 \u0637\u0644\u0627", WidgetData.MINI_ASSETS, WidgetData.MAX_MINI_ROWS, widgetSize, appWidgetId, style); // "دلار و طلا"
    }
    // Any provider that matches no branch, including an unknown class, gets the quick-add layout.
    RemoteViews built;
    if (provider == SummaryWidget.class) {
      built = summaryViews(context, widgetSize, style);
    } else if (provider == TodayWidget.class) {
      built = todayViews(context, widgetSize, style);
    } else if (provider == VoiceWidget.class) {
      built = voiceViews(context, widgetSize, style);
    } else {
      built = quickAddViews(context, widgetSize, style);
    }
    // Non-price layouts get their background and opacity only here, after they are built.
    applyStyle(built, style);
    return built;
  }

  /**
   * Must agree with PRICE_PROVIDERS and the price branches of views.
   */
  static boolean isPriceWidget(Class<?> provider) {
    return provider == CurrencyPriceWidget.class || provider == CryptoPriceWidget.class
      || provider == GoldDollarWidget.class;
  }

  /** Render of a single instance; failures are ignored. */
  static void render(Context context, AppWidgetManager manager, Class<?> provider, int appWidgetId) {
    try {
      // A failure for one instance is swallowed so the remaining instances are still updated.
      manager.updateAppWidget(appWidgetId, views(context, provider, WidgetText.size(context, manager, appWidgetId), appWidgetId));
    } catch (RuntimeException ignored) {
    }
  }

  static void render(Context context, AppWidgetManager manager, Class<?> provider) {
    int[] ids;
    try {
      // If the id lookup throws, this provider is skipped and renderAll moves on to the next one.
      ids = manager.getAppWidgetIds(new ComponentName(context, provider));
    } catch (RuntimeException ignored) {
      return; // skip this provider
    }
    if (ids == null) return;
    // A provider with no placed instances returns an empty array and renders nothing.
    for (int id : ids) render(context, manager, provider, id);
  }

  static boolean anyPriceWidget(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    for (Class<?> provider : PRICE_PROVIDERS) {
      // Unlike render, this lookup is not wrapped in a try, so a failure reaches the caller.
      int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
      if (ids != null && ids.length > 0) return true;
    }
    return false;
  }

  /**
   * One price fetch feeds every price widget, every 15 minutes while a network exists.
   * Re-scheduling uses KEEP, so repeated scheduling never resets the cadence.
   */
  static void schedule(Context context) {
    // CONNECTED accepts any network type, whether Wi-Fi, cellular or other.
    Constraints wifiOrCellular = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED).build();
    // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PriceWorker.class, 15, TimeUnit.MINUTES)
      .setConstraints(wifiOrCellular).build();
    // With KEEP, an existing periodic job stays as it is and this request is dropped.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
  }

  /** Fire a single immediate fetch, replacing any pending one. */
  static void refreshNow(Context context) {
    Constraints wifiOrCellular = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED).build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PriceWorker.class).setConstraints(wifiOrCellular).build();
    // REPLACE cancels a still-pending immediate fetch and enqueues this one in its place.
    WorkManager.getInstance(context).enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.REPLACE, request);
  }

  static void cancelIfUnused(Context context) {
    // Only the periodic job is cancelled; an immediate fetch already enqueued is left alone.
    if (!anyPriceWidget(context)) {
      WorkManager.getInstance(context).cancelUniqueWork(WORK_PERIODIC);
    }
  }

  /**
   * Snapshot of the stored totals that the summary and today cards use.
   */
  static final class Summary {
    boolean has;
    long month;
    long today;
    long income;
    long balance;
    long budget;
    long budgetSpent;
    int streak;
    boolean streakDone;
    long at;
  }

  static Summary summary(Context context) {
    SharedPreferences p = prefs(context);
    Summary s = new Summary();
    // Presence of monthExpense alone marks the data as available; the other fields read 0 or false
    // when missing.
    s.has = p.contains("monthExpense");
    s.month = p.getLong("monthExpense", 0);
    s.today = p.getLong("todayExpense", 0);
    s.income = p.getLong("monthIncome", 0);
    s.balance = p.getLong("balance", 0);
    s.budget = p.getLong("budget", 0);
    s.budgetSpent = p.getLong("budgetSpent", 0);
    s.streak = p.getInt("streak", 0);
    s.streakDone = p.getBoolean("streakDone", false);
    s.at = p.getLong("summaryAt", 0);
    return s;
  }

  private static String money(Context context, WidgetStyle style, long value, boolean withUnit) {
    // When amounts are hidden the placeholder is returned with no unit, even if withUnit is true.
    if (hideAmounts(context)) return HIDDEN;
    String unit = style.unit(context);
    return WidgetData.signedAmount(value, unit) + (withUnit ? " " + WidgetData.unitLabel(unit) : "");
  }

  /** Streak pill, shown only when there is a positive streak. */
  private static void streak(Context context, RemoteViews views, Summary s) {
    // The pill is hidden both when no summary is stored and when the streak is zero or negative.
    if (!s.has || s.streak <= 0) {
      views.setViewVisibility(R.id.widget_streak, android.view.View.GONE);
      return;
    }
    views.setTextViewText(R.id.widget_streak, "\uD83D\uDD25 " + WidgetData.persianDigits(Integer.toString(s.streak)));
    // Coral marks a streak whose stored done flag is set; otherwise it is muted.
    views.setTextColor(R.id.widget_streak, context.getColor(s.streakDone ? R.color.widget_coral : R.color.widget_muted));
    views.setViewVisibility(R.id.widget_streak, android.view.View.VISIBLE);
  }

  private static void budget(Context context, RemoteViews views, WidgetText text, Summary s) {
    // Requiring budget > 0 means permille is never given a zero budget, and hiding amounts also
    // hides the bar.
    boolean show = s.has && s.budget > 0 && !hideAmounts(context);
    views.setViewVisibility(R.id.widget_budget_bar, show ? android.view.View.VISIBLE : android.view.View.GONE);
    text.visible(R.id.widget_budget_text, show);
    if (!show) return;
    int progress = WidgetData.permille(s.budgetSpent, s.budget);
    // The bar is capped at 1000 while the label and colour see the raw value; if permille returned
    // 1250, the bar shows full and the text turns to the down colour.
    views.setProgressBar(R.id.widget_budget_bar, 1000, Math.min(1000, progress), false);
    text.text(R.id.widget_budget_text, WidgetData.budgetLabel(progress));
    text.color(R.id.widget_budget_text, progress > 1000 ? R.color.widget_down : R.color.widget_muted);
  }

  static RemoteViews summaryViews(Context context, int[] size, WidgetStyle style) {
    Summary s = summary(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_summary);
    WidgetText text = new WidgetText(context, views, R.layout.widget_summary, style);
    text.text(R.id.widget_title, "\u0627\u06CC\u0646 \u0645\u0627\u0647"); // "این ماه"
    // The time line stays empty until summaryAt has been stored.
    text.text(R.id.widget_time, s.at == 0 ? "" : "\u0628\u0647\u200C\u0631\u0648\u0632 " + clock(s.at) + " \u00B7 " + WidgetData.unitLabel(style.unit(context))); // "به‌روز"
    text.text(R.id.widget_month, s.has ? money(context, style, s.month, false) : "\u2014");
    text.text(R.id.widget_income, s.has ? money(context, style, s.income, false) : "\u2014");
    text.text(R.id.widget_balance, s.has ? money(context, style, s.balance, false) : "\u2014");
    // Red is used only when amounts are visible, so hiding amounts does not reveal a negative
    // balance through colour.
    text.color(R.id.widget_balance, s.balance < 0 && !hideAmounts(context) ? R.color.widget_down : R.color.widget_text);
    text.text(R.id.widget_today, !s.has ? "\u0628\u0631\u0627\u0686\u06CC \u0631\u0627 \u06CC\u06A9 \u0628\u0627\u0631 \u0628\u0627\u0632 \u06A9\u0646" : "\u0627\u0645\u0631\u0648\u0632: " + money(context, style, s.today, false)); // "براچی را یک بار باز کن" / "امروز: "
    streak(context, views, s);
    budget(context, views, text, s);
    text.apply(size[0], size[1]);
    // Request codes 4201–4205 are distinct so each button keeps its own action extra.
    views.setOnClickPendingIntent(R.id.widget_root, openApp(context, "reports", 4201));
    views.setOnClickPendingIntent(R.id.widget_add, openApp(context, "add", 4202));
    views.setOnClickPendingIntent(R.id.widget_income_add, openApp(context, "income", 4203));
    views.setOnClickPendingIntent(R.id.widget_reports, openApp(context, "reports", 4204));
    views.setOnClickPendingIntent(R.id.widget_voice, openApp(context, "voice", 4205));
    return views;
  }

  static RemoteViews todayViews(Context context, int[] size, WidgetStyle style) {
    Summary s = summary(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);
    WidgetText text = new WidgetText(context, views, R.layout.widget_today, style);
    text.text(R.id.widget_title, "\u0627\u0645\u0631\u0648\u0632"); // "امروز"
    text.text(R.id.widget_time, "");
    text.text(R.id.widget_today_amount, s.has ? money(context, style, s.today, true) : "\u0628\u0631\u0627\u0686\u06CC \u0631\u0627 \u0628\u0627\u0632 \u06A9\u0646"); // "براچی را باز کن"
    // The zero-spending hint appears only when amounts are visible, so a hidden widget cannot show
    // that nothing was spent today.
    text.text(R.id.widget_today_sub, !s.has ? "" : (s.today == 0 && !hideAmounts(context)
      ? "\u0627\u0645\u0631\u0648\u0632 \u0647\u0646\u0648\u0632 \u062E\u0631\u062C\u06CC \u0646\u0646\u0648\u0634\u062A\u06CC \u00B7 \u0645\u0627\u0647: " + money(context, style, s.month, false) // "امروز هنوز خرجی ننوشتی · ماه: "
      : "\u0627\u06CC\u0646 \u0645\u0627\u0647: " + money(context, style, s.month, true))); // "این ماه: "
    streak(context, views, s);
    budget(context, views, text, s);
    text.apply(size[0], size[1]);
    views.setOnClickPendingIntent(R.id.widget_root, openApp(context, "reports", 4401));
    views.setOnClickPendingIntent(R.id.widget_add, openApp(context, "add", 4402));
    views.setOnClickPendingIntent(R.id.widget_voice, openApp(context, "voice", 4403));
    return views;
  }

  static RemoteViews quickAddViews(Context context, int[] size, WidgetStyle style) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_add);
    // The quick-add card has no data text; WidgetText only sizes the layout.
    new WidgetText(context, views, R.layout.widget_quick_add, style).apply(size[0], size[1]);
    // The root and the add button open the same action but use separate request codes.
    views.setOnClickPendingIntent(R.id.widget_root, openApp(context, "add", 4301));
    views.setOnClickPendingIntent(R.id.widget_add, openApp(context, "add", 4303));
    views.setOnClickPendingIntent(R.id.widget_voice, openApp(context, "voice", 4302));
    return views;
  }

  static RemoteViews voiceViews(Context context, int[] size, WidgetStyle style) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_voice);
    new WidgetText(context, views, R.layout.widget_voice, style).apply(size[0], size[1]);
    // The whole voice card is a single tap target that opens voice entry.
    views.setOnClickPendingIntent(R.id.widget_root, openApp(context, "voice", 4501));
    return views;
  }
}

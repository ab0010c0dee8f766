/*
 * Shapes price data and formats numbers for the widget layout. It filters configured asset lists
 * against the known names, parses a JSON price snapshot into Quote values, fits the number of
 * price rows to the available height, and renders amounts, changes and budget percentages as
 * Persian-digit strings. Amounts go through group or compact and then persianDigits, and
 * signedAmount puts a minus sign in front of amount. State is limited to static tables filled once
 * in static initialisers, so each method depends only on its arguments and those tables.
 */
package ir.beldezo.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure formatting and data shaping used by the widget layout. */
final class WidgetData {
  /**
   * Preset asset lists; every code in them is a key of NAMES, so they pass the filter in assets.
   */
  static final String[] MINI_ASSETS = {"USD", "GOLD18", "COIN_EMAMI"};
  static final String[] CURRENCY_ASSETS = {"USD", "EUR", "GOLD18", "COIN_EMAMI"};
  static final String[] CRYPTO_ASSETS = {"BTC", "ETH", "USDT", "TON"};
  /**
   * Upper bounds that priceSlots applies to the row count for the mini and full layouts.
   */
  static final int MAX_MINI_ROWS = 6;
  static final int MAX_PRICE_ROWS = 8;

  /**
   * One parsed price: rial is a positive whole number, change is null when absent or not numeric,
   * and stale comes from the item's flag and defaults to false.
   */
  static final class Quote {
    final String asset;
    final long rial;
    final Double change;
    final boolean stale;

    Quote(String asset, long rial, Double change, boolean stale) {
      this.asset = asset;
      this.rial = rial;
      this.change = change;
      this.stale = stale;
    }
  }
  /**
   * Codes with no entry here, such as BNB, SOL, XRP, DOGE and TRX, get a bullet from icon.
   */
  private static final Map<String, String> ICONS = new LinkedHashMap<>();
  static {
    ICONS.put("USD", "💵");
    ICONS.put("EUR", "💶");
    ICONS.put("GBP", "💷");
    ICONS.put("AED", "💴");
    ICONS.put("TRY", "💴");
    ICONS.put("GOLD18", "🥇");
    ICONS.put("GOLD24", "🥇");
    ICONS.put("COIN_EMAMI", "🏅");
    ICONS.put("COIN_BAHAR", "🏅");
    ICONS.put("COIN_HALF", "🏅");
    ICONS.put("COIN_QUARTER", "🏅");
    ICONS.put("COIN_GRAMI", "🏅");
    ICONS.put("BTC", "₿");
    ICONS.put("ETH", "Ξ");
    ICONS.put("USDT", "₮");
    ICONS.put("TON", "💎");
  }
  /**
   * NAMES also acts as the whitelist: assets keeps only codes that are keys here, and name falls
   * back to the raw code.
   */
  private static final Map<String, String> NAMES = new LinkedHashMap<>();
  static {
    NAMES.put("USD", "دلار");
    NAMES.put("EUR", "یورو");
    NAMES.put("GBP", "پوند");
    NAMES.put("AED", "درهم");
    NAMES.put("TRY", "لیر");
    NAMES.put("GOLD18", "طلای ۱۸ (گرم)");
    NAMES.put("GOLD24", "طلای ۲۴ (گرم)");
    NAMES.put("COIN_EMAMI", "سکه امامی");
    NAMES.put("COIN_BAHAR", "سکه بهار");
    NAMES.put("COIN_HALF", "نیم سکه");
    NAMES.put("COIN_QUARTER", "ربع سکه");
    NAMES.put("COIN_GRAMI", "سکه گرمی");
    NAMES.put("BTC", "بیت\u200cکوین");
    NAMES.put("ETH", "اتریوم");
    NAMES.put("USDT", "تتر");
    NAMES.put("TON", "تون");
    NAMES.put("BNB", "BNB");
    NAMES.put("SOL", "سولانا");
    NAMES.put("XRP", "ریپل");
    NAMES.put("DOGE", "دوج");
    NAMES.put("TRX", "ترون");
  }
  /**
   * Lists the same 21 codes as NAMES, in the same order.
   */
  static final String[] ALL_ASSETS = {"USD", "EUR", "GBP", "AED", "TRY", "GOLD18", "GOLD24", "COIN_EMAMI",
      "COIN_BAHAR", "COIN_HALF", "COIN_QUARTER", "COIN_GRAMI", "BTC", "ETH", "USDT", "TON", "BNB", "SOL", "XRP",
      "DOGE", "TRX"};

  private WidgetData() {}

  static String icon(String asset) {
    String icon = ICONS.get(asset);
    return icon != null ? icon : "•";
  }

  /**
   * Keeps the known, distinct configured assets up to the given maximum.
   * Null or no valid entries falls back to the defaults.
   */
  static String[] assets(String[] configured, String[] defaults, int max) {
    if (configured == null) {
      // When defaults fit within max, the same array instance is returned rather than a copy, so
      // callers must not modify the result.
      return defaults.length > max ? Arrays.copyOf(defaults, max) : defaults;
    }
    List<String> allowed = new ArrayList<>();
    for (String asset : configured) {
      if (asset == null) continue;
      // Trimming lets " EUR" match. Duplicates keep their first position, so {"EUR", " USD",
      // "EUR", "XYZ"} with max 3 gives {"EUR", "USD"}.
      String trimmed = asset.trim();
      if (NAMES.containsKey(trimmed) && !allowed.contains(trimmed)) {
        allowed.add(trimmed);
        if (allowed.size() == max) break;
      }
    }
    // If no entry is a known code, the result is the same as for a null list.
    if (allowed.isEmpty()) {
      return defaults.length > max ? Arrays.copyOf(defaults, max) : defaults;
    }
    return allowed.toArray(new String[0]);
  }

  static int priceRows(int allotted, float height, boolean mini, int textScale) {
    // Takes the smaller of the caller's allotment and what the height allows.
    return Math.min(allotted, priceSlots(height, mini, textScale));
  }

  static int priceSlots(float height, boolean mini, int textScale) {
    int minimum = mini ? 3 : 4;
    int hardLimit = mini ? MAX_MINI_ROWS : MAX_PRICE_ROWS;
    float reservedHeight = mini ? 50f : 61f;
    // A textScale below 100 counts as 100, so rows never get shorter than the base height.
    float rowHeight = (mini ? 40f : 27f) * Math.max(100, textScale) / 100f;
    // Fixed header space is subtracted before dividing. For example, the full layout at height 250
    // and scale 120 gives a row height of 32.4 and (250 − 61) / 32.4 = 5.83, which floors to 5. A
    // height at or below the reserve gives 0.
    int calculated = height > reservedHeight ? (int) Math.floor((height - reservedHeight) / rowHeight) : 0;
    // The result is clamped to at least 3 (mini) or 4 (full) and at most 6 or 8, so a tiny height
    // still yields the minimum.
    return Math.max(minimum, Math.min(hardLimit, calculated));
  }

  static String theme(String raw) {
    // Any other value, including null, becomes "system".
    return "light".equals(raw) || "dark".equals(raw) ? raw : "system";
  }

  static String name(String asset) {
    String name = NAMES.get(asset);
    return name != null ? name : asset;
  }

  /** Parses the JSON price snapshot into quotes keyed by asset. */
  static Map<String, Quote> parsePrices(String raw) {
    // The result is never null; on bad input it is empty or partial.
    Map<String, Quote> quotes = new LinkedHashMap<>();
    if (raw == null) return quotes;
    try {
      JSONObject root = new JSONObject(raw);
      JSONArray items = root.optJSONArray("items");
      if (items == null) return quotes;
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item == null) continue;
        // Items whose asset is not 2–16 uppercase letters, digits or underscores, or whose rial is
        // not a JSON number, are skipped without error.
        String asset = item.optString("asset", "");
        Object rialValue = item.opt("rial");
        if (!asset.matches("^[A-Z0-9_]{2,16}$") || !(rialValue instanceof Number)) continue;
        // longValue truncates, so for 12.5 the comparison below sees 12.5 != 12 and drops the
        // item.
        long rial = ((Number) rialValue).longValue();
        // Reject non-positive, oversized or fractional prices.
        if (rial <= 0 || rial > 1_000_000_000_000_000L || ((Number) rialValue).doubleValue() != rial) continue;
        // isNull is true for both a missing key and JSON null; a string change also ends up null.
        Double change = item.isNull("change") || !(item.opt("change") instanceof Number)
            ? null : Double.valueOf(item.optDouble("change"));
        // A repeated asset overwrites the earlier quote but keeps the key's original position in
        // the LinkedHashMap.
        quotes.put(asset, new Quote(asset, rial, change, item.optBoolean("stale", false)));
      }
    } catch (Exception ignored) {
      // A malformed snapshot keeps whatever quotes were parsed so far.
    }
    return quotes;
  }

  /** Converts Latin digits to Persian digits while leaving other characters untouched. */
  static String persianDigits(String text) {
    // text must be non-null. Extended Arabic-Indic digits are consecutive code points, so '7' maps
    // to '۰' + 7 = '۷'.
    StringBuilder output = new StringBuilder(text.length());
    for (char character : text.toCharArray()) {
      output.append(character >= '0' && character <= '9' ? (char) ('۰' + character - '0') : character);
    }
    return output.toString();
  }

  private static String group(long number) {
    String plain = Long.toString(number);
    StringBuilder output = new StringBuilder();
    for (int index = 0; index < plain.length(); index++) {
      // Puts a separator before every group of three digits counted from the right, so 1234567
      // becomes "1٬234٬567".
      if (index > 0 && (plain.length() - index) % 3 == 0) output.append('٬');
      output.append(plain.charAt(index));
    }
    return output.toString();
  }

  static String amount(long rial, String unit) {
    boolean rialUnit = "rial".equals(unit);
    // Any unit other than "rial", including null or "app", means toman: the rial value is divided
    // by 10 and the last digit is kept as one decimal. For example, 1_234_567 rial becomes
    // "123٬456٫7".
    long displayed = rialUnit ? rial : rial / 10;
    long fraction = rialUnit ? 0 : Math.abs(rial % 10);
    // Large values switch to one decimal of billions or millions and drop the toman decimal. For
    // example, 2_345_000_000 goes through compact with base 1_000_000 and gives "2٬345" millions.
    if (displayed >= 10_000_000_000L) return persianDigits(compact(displayed, 1_000_000_000L)) + " میلیارد";
    if (displayed >= 100_000_000L) return persianDigits(compact(displayed, 1_000_000L)) + " میلیون";
    return persianDigits(group(displayed) + (fraction != 0 ? "٫" + fraction : ""));
  }

  static String signedAmount(long rial, String unit) {
    if (rial >= 0) return amount(rial, unit);
    // Negating Long.MIN_VALUE would overflow back to itself, so Long.MAX_VALUE stands in for its
    // magnitude.
    long absoluteValue = rial == Long.MIN_VALUE ? Long.MAX_VALUE : -rial;
    return "\u2212" + amount(absoluteValue, unit);
  }

  static int permille(long value, long limit) {
    if (limit <= 0 || value <= 0) return 0;
    // Computed in double so that value * 1000 cannot overflow a long; 375 of 1000 gives 375.
    double ratio = value * 1000d / limit;
    // Cap the ratio so the label stays at most four digits.
    if (ratio > 9999d) return 9999;
    return (int) Math.round(ratio);
  }

  static String budgetLabel(int spentPermille) {
    // Permille is rounded to whole percent, so 1234 gives 123.4, which rounds to "۱۲۳٪". Only
    // values strictly above 1000 get the over-budget suffix.
    String percent = persianDigits(Integer.toString(Math.round(spentPermille / 10f))) + "\u066a";
    if (spentPermille > 1000) {
      return percent + " بودجه؛ رد شد!";
    }
    return percent + " بودجه\u0654 ماه";
  }

  private static String compact(long value, long base) {
    // Adding half the base before integer division rounds to one decimal. For example, 1_250_000
    // with base 1_000_000 gives (12_500_000 + 500_000) / 1_000_000 = 13, shown as "1٫3"; a zero
    // decimal is omitted.
    long scaled = (value * 10 + base / 2) / base;
    long whole = scaled / 10;
    long fractionDigit = scaled % 10;
    return group(whole) + (fractionDigit != 0 ? "٫" + fractionDigit : "");
  }

  static String unitLabel(String unit) {
    // Matches amount: only "rial" selects rial, and everything else is toman.
    return "rial".equals(unit) ? "ریال" : "تومان";
  }

  /** Formats a percentage change with a sign, Persian digits and a percent sign. */
  static String change(Double value) {
    // Returning null lets the caller omit the change text for unusable values.
    if (value == null || value.isNaN() || value.isInfinite()) {
      return null;
    }
    String magnitude = String.format(Locale.US, "%.2f", Math.abs(value));
    // Because %.2f always prints a decimal point, stripping trailing zeros never eats integer
    // zeros. 1.50 becomes "1٫5", 10.00 becomes "10", and 0.004 becomes "0".
    magnitude = magnitude.replaceAll("0+$", "").replaceAll("\\.$", "").replace('.', '٫');
    // Values that round to zero carry no sign, so −0.004 shows as a plain "۰٪".
    String sign = "0".equals(magnitude) ? "" : (value > 0 ? "+" : "\u2212");
    return sign + persianDigits(magnitude) + "\u066a";
  }

  static List<Quote> pick(Map<String, Quote> quotes, String[] assets) {
    List<Quote> output = new ArrayList<>(assets.length);
    // The result lines up with assets by index; an asset with no quote yields a null entry.
    for (String asset : assets) output.add(quotes.get(asset));
    return output;
  }

  static int clamp(int value, int min, int max, int fallback) {
    // Out-of-range values take the fallback rather than the nearest bound: clamp(20, 30, 100, 100)
    // gives 100.
    return value >= min && value <= max ? value : fallback;
  }

  /** Personal amounts are hidden when either flag is set. */
  static boolean hidePersonalAmounts(boolean widgetHidden, boolean appHidden) {
    return widgetHidden || appHidden;
  }
}

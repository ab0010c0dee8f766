/*
 * Capacitor bridge between the web side and the home-screen widgets, storing settings and summary
 * figures in the preferences that BeldezoWidgets reads. configure and setSummary check each
 * incoming value and write only accepted ones through one editor, then re-render every widget;
 * clear removes the summary keys the same way. takeIntent runs from the activity on launch and on
 * each new intent and keeps a widget action in a static field, which takeAction hands to the web
 * side and resets, so each tap is delivered once.
 */
package ir.beldezo.app;

import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BeldezoWidgets")
public class BeldezoWidgetsPlugin extends Plugin {
  // ── The widget buttons ─────────────────────
  // A widget tap opens the app with a small action name in an intent
  // extra; the web side takes it once through takeAction().
  private static String pending;

  static void takeIntent(Intent intent) {
    String action = intent == null ? null : intent.getStringExtra(BeldezoWidgets.EXTRA_ACTION);
    // The anchored pattern admits only these six names; a missing or unknown extra leaves any
    // earlier pending action in place, while a newer valid one overwrites an undelivered older
    // one.
    if (action != null && action.matches("^(add|income|voice|assistant|assets|reports)$")) {
      pending = action;
    }
    // Read once, so the same intent does not hand over the action again.
    if (intent != null) intent.removeExtra(BeldezoWidgets.EXTRA_ACTION);
  }

  @PluginMethod
  public void configure(PluginCall call) {
    SharedPreferences.Editor e = BeldezoWidgets.prefs(getContext()).edit();
    String api = call.getString("apiBase");
    // Only an https URL with a host of letters, digits, dots and hyphens, an optional 2 to 5 digit
    // port and an optional plain path is stored; anything else keeps the previous value.
    if (api != null && api.matches("^https://[A-Za-z0-9.-]+(:[0-9]{2,5})?(/[A-Za-z0-9._~/-]*)?$")) {
      e.putString("apiBase", api.replaceAll("/+$", ""));
    }
    String unit = call.getString("unit");
    // Any other unit, or none, leaves the stored unit unchanged.
    if ("rial".equals(unit) || "toman".equals(unit)) e.putString("unit", unit);
    Boolean hide = call.getBoolean("hideAmounts");
    // A null here (key absent or not a boolean) leaves the stored flag as it was, and the same
    // holds for locked below.
    if (hide != null) e.putBoolean("hideAmounts", hide);
    Boolean locked = call.getBoolean("locked");
    if (locked != null) e.putBoolean("locked", locked);
    // apply updates the in-memory preferences at once, so renderAll below already sees the new
    // values.
    e.apply();
    BeldezoWidgets.renderAll(getContext());
    call.resolve();
  }

  // Summary figures — rial and whole numbers. The two expense figures must
  // be integers (Int/Long); the other figures fall back to zero. Any value
  // out of range rejects the call and no number at all is written.
  @PluginMethod
  public void setSummary(PluginCall call) {
    // integer() yields null for a missing, fractional or string value, so 12.5 or "100" for either
    // expense rejects the whole call.
    Long monthExpense = integer(call.getData().opt("monthExpenseRial"), null);
    Long todayExpense = integer(call.getData().opt("todayExpenseRial"), null);
    // Example: month 500000 and today 600000 is rejected, because today's spending cannot exceed
    // the month's.
    if (monthExpense == null || todayExpense == null
      || monthExpense < 0 || todayExpense < 0
      || monthExpense > 1_000_000_000_000_000L
      || todayExpense > monthExpense) {
      call.reject("invalid summary");
      return;
    }
    // Unlike the expenses, these fall back to 0 when missing or not an integer, so a fractional
    // income is stored as 0 rather than rejected.
    long monthIncome = integer(call.getData().opt("monthIncomeRial"), 0L);
    long balance = integer(call.getData().opt("balanceRial"), 0L);
    long budget = integer(call.getData().opt("budgetRial"), 0L);
    long budgetSpent = integer(call.getData().opt("budgetSpentRial"), 0L);
    Integer streak = call.getInt("streakDays", 0);
    // Balance alone may be negative, down to minus 10^18; all checks run before the editor is
    // opened, so a rejection writes nothing.
    if (monthIncome < 0 || monthIncome > 1_000_000_000_000_000L
      || balance < -1_000_000_000_000_000L || balance > 1_000_000_000_000_000L
      || budget < 0 || budget > 1_000_000_000_000_000L
      || budgetSpent < 0 || budgetSpent > 1_000_000_000_000_000L
      || streak == null || streak < 0 || streak > 100_000) {
      call.reject("invalid summary");
      return;
    }
    // One editor commits every figure together with the summaryAt timestamp; a missing or
    // non-boolean streakDone is stored as false.
    BeldezoWidgets.prefs(getContext()).edit()
      .putLong("monthExpense", monthExpense).putLong("todayExpense", todayExpense)
      .putLong("monthIncome", monthIncome).putLong("balance", balance)
      .putLong("budget", budget).putLong("budgetSpent", budgetSpent)
      .putInt("streak", streak).putBoolean("streakDone", Boolean.TRUE.equals(call.getBoolean("streakDone", false)))
      .putLong("summaryAt", System.currentTimeMillis())
      .apply();
    BeldezoWidgets.renderAll(getContext());
    call.resolve();
  }

  /**
   * Only boxed Integer or Long values count as integers; Double, String, null and everything else
   * give the fallback.
   */
  static Long integer(Object v, Long fallback) {
    return (v instanceof Integer || v instanceof Long) ? Long.valueOf(((Number) v).longValue()) : fallback;
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Removes exactly the nine keys setSummary writes, leaving the configure settings such as
    // apiBase, unit, hideAmounts and locked.
    BeldezoWidgets.prefs(getContext()).edit()
      .remove("monthExpense").remove("todayExpense").remove("monthIncome")
      .remove("balance").remove("budget").remove("budgetSpent")
      .remove("streak").remove("streakDone").remove("summaryAt").apply();
    BeldezoWidgets.renderAll(getContext());
    call.resolve();
  }

  @PluginMethod
  public void refreshPrices(PluginCall call) {
    // The call resolves with no data once refreshNow returns.
    BeldezoWidgets.refreshNow(getContext());
    call.resolve();
  }

  @PluginMethod
  public void takeAction(PluginCall call) {
    JSObject ret = new JSObject();
    // With no pending tap the web side receives action null.
    ret.put("action", pending);
    // Cleared after reading, so a second call returns null until another widget tap arrives.
    pending = null;
    call.resolve(ret);
  }

}

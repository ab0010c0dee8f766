/*
 * Hooks for extra setup: register adds no plugins and rateInStore always returns null.
 */
package ir.beldezo.app;

import android.content.Context;

import com.getcapacitor.BridgeActivity;

final class FlavorPlugins {
  private FlavorPlugins() {}

  static void register(BridgeActivity activity) {}

  static String rateInStore(Context context) {
    return null;
  }
}

/*
 * Listens for an SMS through the Play services SMS Retriever and sends the first five-digit code
 * it finds to the web app as a "code" event. start registers a receiver and begins retrieval. The
 * receiver after a match, stop, a failed start and handleOnDestroy all end in stopListening, which
 * unregisters the single receiver field and clears it.
 */
package ir.beldezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "BeldezoOtp")
public class BeldezoOtpPlugin extends Plugin {
  /**
   * Matches exactly five Latin or Persian digits that do not touch another digit: "code 12345."
   * yields 12345, while "123456" yields nothing.
   */
  private static final Pattern CODE = Pattern.compile("(?<![0-9۰-۹])([0-9۰-۹]{5})(?![0-9۰-۹])");
  private BroadcastReceiver receiver;

  @PluginMethod
  public void start(PluginCall call) {
    // Drops any receiver left from an earlier start so only one is registered at a time.
    stopListening();
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Bundle bundle = intent.getExtras();
        Status status = bundle == null ? null : (Status) bundle.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) return;
        String message = bundle.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
        Matcher match = CODE.matcher(message);
        if (!match.find()) return;
        StringBuilder latin = new StringBuilder();
        for (char digit : match.group(1).toCharArray()) {
          // '۰' sits 1728 code points above '0', so each Persian digit maps to its Latin one; '۵'
          // becomes '5'.
          latin.append(digit >= '۰' && digit <= '۹' ? (char) (digit - 1728) : digit);
        }
        JSObject out = new JSObject();
        out.put("code", latin.toString());
        notifyListeners("code", out);
        stopListening();
      }
    };
    // SEND_PERMISSION limits delivery to senders holding the SMS Retriever permission, and the
    // receiver must be exported because the broadcast comes from another app.
    ContextCompat.registerReceiver(
      getContext(),
      receiver,
      new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
      SmsRetriever.SEND_PERMISSION,
      null,
      ContextCompat.RECEIVER_EXPORTED
    );
    try {
      SmsRetriever.getClient(getContext()).startSmsRetriever()
        .addOnSuccessListener(ignored -> call.resolve())
        .addOnFailureListener(error -> {
          stopListening();
          call.reject("SMS Retriever unavailable", "UNAVAILABLE");
        });
    } catch (RuntimeException error) {
      stopListening();
      call.reject("SMS Retriever unavailable", "UNAVAILABLE");
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    stopListening();
    call.resolve();
  }

  private void stopListening() {
    if (receiver == null) return;
    try {
      getContext().unregisterReceiver(receiver);
    } catch (IllegalArgumentException ignored) {
      // The receiver was not registered.
    }
    receiver = null;
  }

  @Override
  protected void handleOnDestroy() {
    stopListening();
  }
}

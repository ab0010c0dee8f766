package ir.beldezo.stubs;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' SMS Retriever on the device, which can't be had here: a
 * Robolectric shadow of SmsRetriever.getClient (use with
 * {@code @Config(shadows = PlayServicesStub.class, instrumentedPackages = "com.google.android.gms.auth.api.phone")}).
 * The client's task succeeds while the service is up and fails when the test says it is not, and
 * {@link #deliver} sends the SMS_RETRIEVED broadcast that Play services sends for a message.
 */
@Implements(value = SmsRetriever.class, isInAndroidSdk = false)
public class PlayServicesStub {
  /** Whether Play services answers; only a test's own call changes it. */
  public static volatile boolean available = true;

  @Implementation
  protected static SmsRetrieverClient getClient(Context context) {
    return new SmsRetrieverClient(context) {
      @Override
      public Task<Void> startSmsRetriever() {
        return available ? Tasks.forResult(null)
          : Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
      }

      @Override
      public Task<Void> startSmsUserConsent(String sender) {
        // The sender is ignored here. Play services reports only messages from that number when
        // one is given.
        return startSmsRetriever();
      }
    };
  }

  /** The broadcast Play services sends when a message for the app arrives, or the wait fails. */
  public static void deliver(Context context, int statusCode, String message) {
    context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
      .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
  }
}

/*
 * Checks BeldezoOtp with a Play services stub that delivers SMS Retriever broadcasts. listening
 * counts registered receivers for the retrieved-SMS action, showing when the plugin listens. sms
 * delivers one broadcast and pumps the bridge so any event reaches the "code" listener. Only a
 * successful message with a five-digit code yields an event, digits come out Latin, and the
 * receiver is gone after that first code.
 */
package ir.beldezo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;

import ir.beldezo.stubs.PlayServicesStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStub.class, instrumentedPackages = "com.google.android.gms.auth.api.phone")
public class BeldezoOtpPluginTest {
  /**
   * Counts the application's registered receivers whose filter has the SMS_RETRIEVED_ACTION
   * action.
   */
  static long listening() {
    return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
      .filter(wrapper -> wrapper.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)).count();
  }

  static void sms(App app, int status, String message) {
    PlayServicesStub.deliver(App.context(), status, message);
    // Pumps so that an emitted event reaches the page before the test counts answers.
    app.web.pump();
  }

  @Test
  public void aFiveDigitCodeBecomesOneCodeEventInLatinDigits() throws Exception {
    // The stub's availability flag is static, so each test sets it and the failure test restores
    // it at the end.
    PlayServicesStub.available = true;
    App app = App.launch();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
    String codes = app.web.listen("BeldezoOtp", "code");
    app.ok("BeldezoOtp", "start", null);
    assertEquals(1, listening());

    // A four-digit code is not taken.
    sms(app, CommonStatusCodes.SUCCESS, "کد ۱۲۳۴ نیست");
    // A five-digit code under a non-success status is not taken either.
    sms(app, CommonStatusCodes.TIMEOUT, "کد ورود: ۵۴۳۲۱");
    assertEquals(0, app.web.answers(codes).size());
    sms(app, CommonStatusCodes.SUCCESS, "کد ورود شما: ۵۴۳۲۱ است");
    assertEquals(1, app.web.answers(codes).size());
    // Persian digits ۵۴۳۲۱ are reported as "54321".
    assertEquals("54321", app.web.answers(codes).get(0).getJSONObject("data").getString("code"));
    // The receiver is unregistered after the first code, so the next SMS produces no event.
    assertEquals(0, listening());
    sms(app, CommonStatusCodes.SUCCESS, "code 11111");
    assertEquals(1, app.web.answers(codes).size());

    app.ok("BeldezoOtp", "start", null);
    app.ok("BeldezoOtp", "stop", null);
    // stop right after start leaves no receiver registered.
    assertEquals(0, listening());
  }

  @Test
  public void aFailedStartRejectsAndLeavesNoReceiver() throws Exception {
    PlayServicesStub.available = false;
    App app = App.launch();
    // When the stub reports the service unavailable, start is rejected and no receiver stays
    // registered.
    assertEquals("SMS Retriever unavailable", app.error("BeldezoOtp", "start", null));
    assertEquals(0, listening());
    PlayServicesStub.available = true;
  }
}

package ir.beldezo.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.PowerManager;

/**
 * Checks for contexts in which widgets should stay quiet (driving, call, DND,
 * media, screen off or locked). An error while querying a system service counts
 * as quiet.
 */
final class QuietGuard {
    private QuietGuard() {}

    /** True when the phone is in car mode (or the query fails → treat as driving). */
    static boolean driving(Context ctx) {
        try {
            UiModeManager m = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            // A missing manager counts as not driving, unlike the other checks, where a missing
            // service counts as quiet.
            return m != null && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
        } catch (RuntimeException ignored) {
            return true; // unknown → quiet
        }
    }

    /** True when in any call mode (ringing / call / VoIP), or unknown → quiet. */
    static boolean inCall(Context ctx) {
        try {
            AudioManager a = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // A missing audio service counts as in a call, so the widget stays quiet.
            if (a == null) return true;
            int mode = a.getMode();
            // Any other mode, such as MODE_NORMAL, counts as not in a call.
            return mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_IN_COMMUNICATION
                    || mode == AudioManager.MODE_RINGTONE;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /** True while media is playing (default when unknown). */
    static boolean audioActive(Context ctx) {
        try {
            AudioManager a = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // A missing audio service counts as media playing.
            return a == null || a.isMusicActive();
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /** True when Do-Not-Disturb / Priority is on (default DND when unknown). */
    static boolean doNotDisturb(Context ctx) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Every filter other than INTERRUPTION_FILTER_ALL counts as DND, including an unknown
            // filter.
            return nm == null || nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /** True when the screen is on AND not keyguard-locked; unknown → false. */
    static boolean screenAvailable(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager)
                    ctx.getSystemService(Context.KEYGUARD_SERVICE);
            return pm != null && pm.isInteractive()
                    && km != null && !km.isKeyguardLocked();
        } catch (RuntimeException ignored) {
            // Here false is the quiet answer, because true means the screen may be used.
            return false; // unknown → quiet
        }
    }

    /** Whether the whole "make a sound" set is clear (driving/call/DND/media). */
    static boolean canMakeSound(Context ctx) {
        // The && chain stops at the first quiet condition, so later services are never queried.
        return !driving(ctx) && !inCall(ctx) && !doNotDisturb(ctx) && !audioActive(ctx);
    }

    /** Whether the sound checks AND the screen-available check are all clear. */
    static boolean canInterrupt(Context ctx) {
        // Sound checks run first, so the power and keyguard services are queried only when sound
        // is allowed.
        return canMakeSound(ctx) && screenAvailable(ctx);
    }
}

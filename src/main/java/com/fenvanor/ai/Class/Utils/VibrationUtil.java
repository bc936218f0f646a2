/*
 * Static helper that vibrates the device once for the given duration at default amplitude, and
 * does nothing when there is no vibrator service or the device has no vibrator.
 */
package com.fenvanor.ai.Class.Utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationUtil {

    private VibrationUtil() {
        // Private constructor to prevent instantiation
    }

    public static void vibrate(Context context, long durationMillis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        }
    }
}

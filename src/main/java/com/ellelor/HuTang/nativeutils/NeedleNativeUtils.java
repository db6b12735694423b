/*
 * Native module, exposed to JavaScript as NeedleNativeUtils, that plays an alert sound, a
 * vibration, or both, a set number of times. playRepeatedAlert clamps its inputs and schedules
 * every repetition at once on a main-thread Handler. Each scheduled run calls playSound and
 * vibrate, and both swallow all errors, so a failing device service never reaches JavaScript.
 */
package com.ellelor.HuTang.nativeutils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NeedleNativeUtils extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    /**
     * Bound to the main looper, so every alert and the ringtone stop callback run on the UI
     * thread, whichever thread the bridge calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NeedleNativeUtils(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "NeedleNativeUtils";
    }

    @ReactMethod
    public void playRepeatedAlert(String type, int count, int intervalMs) {
        // A null type falls back to both ring and vibrate. Matching below is exact and
        // case-sensitive, so any other string schedules callbacks that do nothing.
        if (type == null) type = "RING_VIBRATE";
        final int safeCount = Math.max(1, Math.min(20, count)); // 1~20 clamp
        final int safeInterval = Math.max(500, intervalMs);     // min 500ms

        final boolean doRing = type.equals("RING") || type.equals("RING_VIBRATE");
        final boolean doVibrate = type.equals("VIBRATE") || type.equals("RING_VIBRATE");

        // Example: count 30 and intervalMs 200 clamp to 20 and 500, giving callbacks at 0, 500,
        // ..., 9500 ms; the first one runs as soon as the main thread is free.
        for (int i = 0; i < safeCount; i++) {
            // Widening to long before multiplying keeps large intervals from overflowing int.
            final long delay = (long) safeInterval * i;

            mainHandler.postDelayed(() -> {
                if (doRing) playSound();
                if (doVibrate) vibrate(300);
            }, delay);
        }
    }

    private void playSound() {
        try {
            // 優先使用 res/raw/blood_glucose_alert
            int rawId = reactContext.getResources().getIdentifier(
                    "blood_glucose_alert", "raw", reactContext.getPackageName());

            // getIdentifier returns 0 when the raw resource is absent, and create returns null
            // when the player cannot be prepared; either case falls through to the system
            // notification tone.
            if (rawId != 0) {
                MediaPlayer mp = MediaPlayer.create(reactContext, rawId);
                if (mp != null) {
                    // Releasing on completion frees the player each call creates, since no
                    // reference to it is kept after this method returns.
                    mp.setOnCompletionListener(player -> player.release());
                    mp.start();
                    return;
                }
            }

            // fallback：系統預設通知鈴聲
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) return;

            Ringtone r = RingtoneManager.getRingtone(reactContext, notification);
            if (r == null) return;

            r.play();

            // 2秒後停止
            mainHandler.postDelayed(() -> {
                try {
                    if (r.isPlaying()) r.stop();
                } catch (Throwable ignored) {}
            }, 2000);

        } catch (Throwable ignored) {}
    }

    private void vibrate(int ms) {
        try {
            Vibrator v = (Vibrator) reactContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;

            // VibrationEffect exists from API 26; older devices use the millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                v.vibrate(ms);
            }
        } catch (Throwable ignored) {}
    }
}

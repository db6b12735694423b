/*
 * Robolectric tests of playRepeatedAlert, which sounds, vibrates or does both a set number of
 * times at an interval. setUp gives every media source a 300 ms duration and records each player's
 * shadow as it is created. So players.size() counts how often the alert has sounded. The main
 * looper is advanced in measured steps, and the vibrator shadow shows whether and how long it
 * vibrated.
 */
package com.ellelor.HuTang.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;

import com.ellelor.HuTang.R;
import com.ellelor.HuTang.testing.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeedleNativeUtilsTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private NeedleNativeUtils module;
    private ShadowVibrator vibrator;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        // Every source reports a 300 ms duration and no preparation delay, so players start
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Players land in the list in creation order, one per beat.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        JsHost host = new JsHost();
        module = (NeedleNativeUtils) new NeedleNativeUtilsPackage().createNativeModules(host.context).get(0);
        vibrator = shadowOf(host.context.getSystemService(Vibrator.class));
    }

    @Test
    public void ringVibratePlaysAndVibratesCountTimes() {
        module.playRepeatedAlert("RING_VIBRATE", 3, 1000);
        looper.idle();
        // With count 3 and interval 1000 ms, beat n is checked after n − 1 seconds: n players
        // exist, the nth plays blood_glucose_alert and the vibrator is on.
        for (int beat = 1; beat <= 3; beat++) {
            assertTrue(vibrator.isVibrating());
            assertEquals(beat, players.size());
            assertEquals(R.raw.blood_glucose_alert, players.get(beat - 1).getSourceResId());
            assertTrue(players.get(beat - 1).isReallyPlaying());
            looper.idleFor(Duration.ofMillis(1000));
        }
        // After the third interval no fourth player is made and vibration has ended.
        assertFalse(vibrator.isVibrating());
        assertEquals(3, players.size());
    }

    @Test
    public void countAndIntervalAreClampedAndRingDoesNotVibrate() {
        // Count 50 and interval 200 are clamped: the second player appears at exactly 500 ms
        // rather than 200, and a further minute brings the total to 20, not 50.
        module.playRepeatedAlert("RING", 50, 200);
        looper.idleFor(Duration.ofMillis(499));
        assertEquals(1, players.size());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(2, players.size());
        looper.idleFor(Duration.ofSeconds(60));
        assertEquals(20, players.size());
        // RING never starts the vibrator.
        assertEquals(0, vibrator.getMilliseconds());
        // VIBRATE with count 0 and interval 0 makes no new player and leaves 300 ms as the
        // vibrator's last duration.
        module.playRepeatedAlert("VIBRATE", 0, 0);
        looper.idle();
        assertEquals(20, players.size());
        assertEquals(300, vibrator.getMilliseconds());
    }
}

package kr.co.ixdario.lineagem.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import kr.co.ixdario.lineagem.BossAlarmScheduler;
import kr.co.ixdario.lineagem.BossAlarmSchedulerTest;
import kr.co.ixdario.lineagem.BossConstants;
import kr.co.ixdario.lineagem.service.FloatingService;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void schedulerNotificationWakesTheScreenOpensTheServiceAndGoesAfter30Seconds() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            BossAlarmSchedulerTest.clockAt(22, 0, 3);
            prefs.edit().putBoolean(BossConstants.key25, true).commit();
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
            BossAlarmScheduler scheduler = new BossAlarmScheduler(app);
            shadowOf(Looper.getMainLooper()).idle();
            scheduler.stop();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        Notification notification = notifications.getNotification(1005);
        assertEquals(FloatingService.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotNull(notifications.getNotification(1005));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(notifications.getNotification(1005));
    }

    @Test
    public void notiTimeZeroShowsNothingAndTwoKeepsTheNotification() {
        prefs.edit().putInt("NOTI_TIME", 0).commit();
        NotificationHelper.showNotification(app, 1000, "리니지M인벤", "보스", 0);
        assertEquals(0, notifications.size());

        prefs.edit().putInt("NOTI_TIME", 2).commit();
        NotificationHelper.showNotification(app, 1000, "리니지M인벤", "보스", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, notifications.size());
    }

    @Test
    public void vibrate2BuzzesForEveryModeButZero() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        NotificationHelper.vibrate2(app, 0);
        assertFalse(shadowOf(vibrator).isVibrating());
        long[] expected = {30, 100, 1000};
        int[] modes = {-1, 1, 2};
        for (int i = 0; i < modes.length; i++) {
            NotificationHelper.vibrate2(app, modes[i]);
            assertEquals(expected[i], shadowOf(vibrator).getMilliseconds());
        }
    }
}

package kr.co.ixdario.lineagem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import kr.co.ixdario.lineagem.service.FloatingService;

@RunWith(RobolectricTestRunner.class)
public class BossAlarmSchedulerTest {
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Moves the default time zone so that the wall clock now reads hour:minute:second. */
    public static void clockAt(int hour, int minute, int second) {
        long day = 24 * 3600_000L;
        long offset = ((hour * 3600_000L + minute * 60_000L + second * 1000L - System.currentTimeMillis()) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "boss"));
    }

    private String textOf(int id) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void floatingServicePollNotifiesTheBossOfTheHour() {
        Robolectric.buildService(FloatingService.class).create();
        clockAt(12, 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("12시 보스 출현!", textOf(1000));
        assertEquals("리니지M인벤", notifications.getNotification(1000).extras.getString(Notification.EXTRA_TITLE));
        for (int id = 1001; id <= 1005; id++) assertNull(textOf(id));
    }

    @Test
    public void preAlarmFollowsPreAlarmMinutesAndTheBossKey() {
        clockAt(18, 50, 3);
        prefs.edit().putBoolean(BossConstants.key13, true).commit();
        new BossAlarmScheduler(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("19시 보스 출현까지 10분 남았습니다.", textOf(1002));

        app.getSystemService(NotificationManager.class).cancelAll();
        prefs.edit().putInt("PRE_ALARM", 0).commit();
        new BossAlarmScheduler(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(textOf(1002));
        prefs.edit().putInt("PRE_ALARM", 10).putBoolean(BossConstants.key13, false).commit();
        new BossAlarmScheduler(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(textOf(1002));
    }

    @Test
    public void pollsEveryTenSecondsUntilStopped() {
        prefs.edit().putBoolean(BossConstants.key9, true).putBoolean(BossConstants.key13, true).commit();
        clockAt(12, 0, 30);
        BossAlarmScheduler scheduler = new BossAlarmScheduler(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        clockAt(13, 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("13시 보스 출현!", textOf(1001));

        scheduler.stop();
        clockAt(19, 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(textOf(1002));
    }
}

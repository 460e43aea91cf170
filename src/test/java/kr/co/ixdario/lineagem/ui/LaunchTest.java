/*
 * Robolectric tests of the start-up path: the splash screen, the main screen's two buttons, and
 * whether the main screen restarts the floating service. They share the "ALARM" preferences and
 * the application's queues of started activities and services, which are read through Robolectric
 * shadows. The first test checks the notification channel before any activity is built, so the
 * channel must already exist once the application is created.
 */
package kr.co.ixdario.lineagem.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.service.FloatingService;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The runner's application. Its shadow queues every service started during the test, whichever
     * activity started it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashCreatesTheChannelAndOpensMainActivity() throws InterruptedException {
        // Nothing has been built yet, so both the stored flag and the "BOSS_CHANNEL_ID" channel
        // must come from application start-up.
        assertTrue(app.getSharedPreferences("ALARM", Context.MODE_PRIVATE).getBoolean("IS_CREATE_BOSS_CHANNEL", false));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("BOSS_CHANNEL_ID"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // The splash opens MainActivity after a delay. The loop polls every 50 ms, at most 100
        // times (about 5 seconds), and stops at the first started intent, so the delay has to stay
        // under that bound.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenOpensBrowserAndSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no FLOATING_ON flag stored, opening the main screen must leave the service queue
        // empty.
        assertNull(shadowOf(app).getNextStartedService());

        main.findViewById(R.id.button_web).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(SubWebViewActivity.class.getName(), web.getComponent().getClassName());
        // "web_url" is the extra SubWebViewActivity reads; its own test builds the activity with
        // the same key.
        assertEquals("https://m.gameportal.example/lineagem/", web.getStringExtra("web_url"));

        main.findViewById(R.id.button_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenStartsTheStoredFloatingViewOnlyWithOverlayPermission() {
        // commit() writes synchronously, so the flag is already stored when the activities below
        // are created.
        app.getSharedPreferences("ALARM", Context.MODE_PRIVATE).edit().putBoolean("FLOATING_ON", true).commit();
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission nothing is started, so the service seen after the second
        // build can only come from that second activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

package kr.co.ixdario.lineagem.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import kr.co.ixdario.lineagem.R;

/** 720 x 1280 px at density 2: the icon starts at (-10, 256), 80 px square. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FloatingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
    private ServiceController<FloatingService> sc;
    private View main, icon;

    private void start() {
        sc = Robolectric.buildService(FloatingService.class).create();
        main = windows().get(1);
        icon = main.findViewById(R.id.imageView_floatIcon);
    }

    /** As the system would once the service stopped; lingering windows slow the next test class. */
    @After
    public void destroy() {
        if (!windows().isEmpty()) sc.destroy();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** DOWN at the first point, MOVE through the middle ones, UP at the last. */
    private static void touch(View v, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            ev(v, i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
    }

    private static void ev(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void assertWindow(int x, int y, int w, int h) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) main.getLayoutParams();
        assertEquals(x + "," + y + " " + w + "x" + h, lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
    }

    /** Runs what is due now (a sent broadcast), then what falls due within ms. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startFadesTheIconAndTheNotificationResetAndDestroyRestoreIt() throws Exception {
        prefs.edit().putInt("ICON_TRANSPARENCY", 4).putInt("POSITION_FLOATING_X_PORT", 33).putInt("POSITION_FLOATING_WIDTH_LAND", 500).commit();
        start();
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(R.layout.noti_running, n.contentView.getLayoutId());
        assertTrue(windows().get(0).findViewById(R.id.imageView_trash) instanceof ImageView);
        assertWindow(-10, 256, 80, 80);
        idle(2000);
        assertEquals(180, ((ImageView) icon).getDrawable().getAlpha());

        touch(icon, 10, 300, 300, 500, 300, 500);
        touch(icon, 300, 500, 300, 500);
        assertWindow(33, 120, 800, 1040);
        n.actions[0].actionIntent.send();
        idle(100);
        assertWindow(-10, 256, 80, 80);
        assertEquals(View.GONE, main.findViewById(R.id.layout_mainGroup).getVisibility());
        assertEquals(0, prefs.getInt("POSITION_FLOATING_X_PORT", -1));
        assertEquals(1240, prefs.getInt("POSITION_FLOATING_WIDTH_LAND", -1));

        sc.destroy();
        assertTrue(windows().isEmpty());
        idle(20000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void iconDragTapAndPanelGesturesMoveResizeSaveAndCloseToTheIcon() {
        prefs.edit().putInt("POSITION_FLOATING_WIDTH_PORT", 400).putInt("POSITION_FLOATING_HEIGHT_PORT", 600)
                .putInt("POSITION_FLOATING_X_PORT", 30).putInt("POSITION_FLOATING_Y_PORT", 40).commit();
        start();
        touch(icon, 10, 300, 200, 500, 200, 500);
        assertWindow(180, 456, 80, 80);
        touch(icon, 200, 500, 200, 500);
        assertWindow(30, 40, 400, 600);
        assertEquals(View.GONE, main.findViewById(R.id.layout_floatingiconGroup).getVisibility());

        touch(main, 100, 100, 120, 150, 120, 150);
        touch(main.findViewById(R.id.layout_dragArea), 400, 600, 380, 640, 360, 700, 360, 700);
        assertWindow(50, 90, 360, 700);
        assertEquals("50,90 360x700", prefs.getInt("POSITION_FLOATING_X_PORT", 0) + "," + prefs.getInt("POSITION_FLOATING_Y_PORT", 0)
                + " " + prefs.getInt("POSITION_FLOATING_WIDTH_PORT", 0) + "x" + prefs.getInt("POSITION_FLOATING_HEIGHT_PORT", 0));

        main.findViewById(R.id.imageView_x).performClick();
        idle(100);
        assertWindow(180, 456, 80, 80);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_floatingiconGroup).getVisibility());
    }

    @Test
    public void iconDropsSnapToTheNearEdgeAndTheTrashZoneEndsTheService() {
        start();
        touch(icon, 10, 300, 600, 300, 600, 300);
        assertWindow(650, 256, 80, 80);
        touch(icon, 600, 300, 0, 200, 0, 200);
        assertWindow(-10, 156, 80, 80);
        assertTrue(!shadowOf(sc.get()).isStoppedBySelf());

        prefs.edit().putBoolean("FLOATING_ON", true).commit();
        ev(icon, MotionEvent.ACTION_DOWN, 0, 200);
        ev(icon, MotionEvent.ACTION_MOVE, 360, 300);
        assertEquals(View.VISIBLE, windows().get(0).getVisibility());
        assertEquals(View.VISIBLE, windows().get(0).findViewById(R.id.imageView_trash).getVisibility());
        ev(icon, MotionEvent.ACTION_UP, 360, 300);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(!prefs.getBoolean("FLOATING_ON", true));
    }

    @Test
    public void smallStoredSizeFallsBackAndRotationReExpandsWithTheLandscapeSet() {
        prefs.edit().putInt("POSITION_FLOATING_HEIGHT_PORT", 99).commit();
        start();
        touch(icon, 10, 300, 10, 300);
        assertWindow(0, 120, 503, 768);

        RuntimeEnvironment.setQualifiers("+land");
        sc.get().onConfigurationChanged(app.getResources().getConfiguration());
        idle(1000);
        assertWindow(20, -24, 1240, 690);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_landTab).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_portTab).getVisibility());
        touch(main, 100, 100, 150, 100, 150, 100);
        assertEquals(70, prefs.getInt("POSITION_FLOATING_X_LAND", 0));
        assertEquals(0, prefs.getInt("POSITION_FLOATING_X_PORT", -1));
    }

    @Test
    @Config(qualifiers = "+land")
    public void startedInLandscapeThePanelTakesTheLandscapeDefaults() {
        start();
        touch(icon, 10, 300, 10, 300);
        assertWindow(20, -24, 1240, 690);
    }

    private void assertTab(int selected) {
        ViewGroup pages = main.findViewById(R.id.layout_tabContent);
        for (int i = 0; i < 5; i++) {
            assertEquals(i == selected ? View.VISIBLE : View.GONE, pages.getChildAt(i).getVisibility());
            for (int strip : new int[]{R.id.floatingTab, R.id.floatingLandTab}) {
                View tab = ((ViewGroup) main.findViewById(strip)).getChildAt(i);
                assertEquals(app.getColor(i == selected ? 0x7f060072 : 0x7f060071), ((ColorDrawable) tab.getBackground()).getColor());
                assertEquals(app.getColor(i == selected ? 0x7f060074 : 0x7f060073), ((TextView) tab.findViewById(0x7f090153)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void tabTapShowsItsPageInBothStripsAndTabDragMovesTheWindow() {
        start();
        touch(icon, 10, 300, 10, 300);
        ViewGroup port = main.findViewById(R.id.floatingTab), land = main.findViewById(R.id.floatingLandTab);
        assertEquals(5, land.getChildCount());
        assertEquals("알람", ((TextView) port.getChildAt(4).findViewById(0x7f090153)).getText().toString());
        assertTab(0);
        touch(port.getChildAt(3), 50, 20, 50, 20);
        assertTab(3);
        touch(land.getChildAt(1), 20, 200, 20, 210, 20, 210);
        assertTab(1);
        touch(port.getChildAt(2), 50, 20, 50, 31, 50, 31);
        assertTab(1);
        assertWindow(0, 141, 800, 1040);
    }

    @Test
    public void alarmRowsAndTheMasterSwitchKeepEachOtherInStep() {
        prefs.edit().putBoolean("21", false).putBoolean("ALARM_ALL", false).commit();
        start();
        String[] keys = {"5", "9", "13", "17", "21", "25"};
        for (String k : keys) assertEquals(!k.equals("21"), prefs.getBoolean(k, false));
        View rowA = main.findViewById(R.id.view_bossAlarmA), rowE = main.findViewById(R.id.view_bossAlarmE);
        assertEquals(app.getString(R.string.boss_name_5), ((TextView) rowE.findViewById(R.id.textView_alarmTitle)).getText().toString());

        rowE.findViewById(R.id.imageView_toggle).performClick();
        assertEquals(app.getString(R.string.boss_name_5) + " ON", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("21", false) && prefs.getBoolean("ALARM_ALL", false));
        rowA.findViewById(R.id.imageView_toggle).performClick();
        assertEquals(app.getString(R.string.boss_name_1) + " OFF", ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs.getBoolean("5", true) && !prefs.getBoolean("ALARM_ALL", true));

        View all = main.findViewById(R.id.view_bossAlarmAll).findViewById(R.id.imageView_toggle);
        all.performClick();
        for (String k : keys) assertTrue(prefs.getBoolean(k, false));
        all.performClick();
        for (String k : keys) assertTrue(!prefs.getBoolean(k, true));
        rowA.findViewById(R.id.imageView_toggle).performClick();
        assertTrue(prefs.getBoolean("5", false) && !prefs.getBoolean("ALARM_ALL", true));
        assertEquals(R.drawable.toggle_bar_on, shadowOf(((ImageView) rowA.findViewById(R.id.imageView_toggle)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.toggle_bar, shadowOf(((ImageView) rowE.findViewById(R.id.imageView_toggle)).getDrawable()).getCreatedFromResId());
    }
}

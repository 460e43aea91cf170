/*
 * Robolectric tests of the settings screen. They cover the floating-view toggle with and without
 * overlay permission, the pre-alarm minutes field with its 0–59 limit, the three range bars and
 * their stored indices, and the transparency bar reaching an icon that FloatingService has already
 * put on screen. Each setting goes to the "ALARM" preferences that the service and MainActivity
 * also read. Values are written before the activity is built and read back after clicks, thumb
 * moves or lifecycle steps.
 */
package kr.co.ixdario.lineagem.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.edmodo.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.service.FloatingService;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app uses. Tests seed it before building the activity and check
     * it afterwards.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ALARM", Context.MODE_PRIVATE);

    /**
     * Returns the resource id the ImageView's drawable was created from, so the toggle's state is
     * judged by which drawable it shows.
     */
    private static int imageOf(View activityView) {
        return shadowOf(((ImageView) activityView).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void toggleStartsAndStopsTheFloatingView() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View toggle = activity.findViewById(R.id.imageView_toggle);
        assertEquals(R.drawable.toggle_bar, imageOf(toggle));

        // Each click flips the state. Off to on stores true, shows toggle_bar_on and starts
        // FloatingService; the second click stores false, restores toggle_bar and stops the
        // service.
        toggle.performClick();
        assertTrue(prefs.getBoolean("FLOATING_ON", false));
        assertEquals(R.drawable.toggle_bar_on, imageOf(toggle));
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        toggle.performClick();
        assertFalse(prefs.getBoolean("FLOATING_ON", true));
        assertEquals(R.drawable.toggle_bar, imageOf(toggle));
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void toggleWithoutOverlayPermissionStoresTheFlagAndAsksForIt() {
        // Without overlay permission the click still stores FLOATING_ON as true. Instead of
        // starting the service, it opens the system overlay-permission screen for this package,
        // with data "package:<name>".
        ShadowSettings.setCanDrawOverlays(false);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.imageView_toggle).performClick();
        assertTrue(prefs.getBoolean("FLOATING_ON", false));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void preAlarmOpensOnStoredValueAbove59BecomesTenAndIsSavedOnPause() {
        // A stored 25 is in range, so it is shown as is, and the first pause saves it unchanged.
        prefs.edit().putInt("PRE_ALARM", 25).commit();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        EditText minutes = controller.get().findViewById(R.id.editText_preAlarm);
        assertEquals("25", minutes.getText().toString());
        controller.pause();
        assertEquals(25, prefs.getInt("PRE_ALARM", -1));

        controller.resume();
        // Typing 75 is corrected while it is being entered: the field becomes 10 and a toast names
        // the 0–59 range. The next pause saves the 10.
        minutes.setText("75");
        assertEquals("10", minutes.getText().toString());
        assertEquals("시간은 0~59분 사이 값만 설정 가능합니다.", ShadowToast.getTextOfLatestToast());
        controller.pause();
        assertEquals(10, prefs.getInt("PRE_ALARM", -1));

        // An empty field is saved as 0. Resume comes first so that the pause follows a resumed
        // activity in the lifecycle.
        minutes.setText("");
        controller.resume().pause();
        assertEquals(0, prefs.getInt("PRE_ALARM", -1));
    }

    @Test
    public void rangeBarsOpenOnStoredValuesAndStoreMoves() {
        // Each stored value becomes the right thumb index of its bar when the screen opens.
        prefs.edit().putInt("NOTI_TIME", 2).putInt("ALARM_VIBRATE", 0).putInt("ICON_TRANSPARENCY", 4).commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RangeBar noti = activity.findViewById(R.id.rangebar_noti);
        RangeBar vibrate = activity.findViewById(R.id.rangebar_vibrate);
        assertEquals(2, noti.getRightIndex());
        assertEquals(0, vibrate.getRightIndex());
        assertEquals(4, ((RangeBar) activity.findViewById(R.id.rangebar_iconTransparency)).getRightIndex());

        // Moving a thumb stores the new right index at once, with no pause needed.
        noti.setThumbIndices(0, 0);
        assertEquals(0, prefs.getInt("NOTI_TIME", -1));
        // Moving the vibrate bar to index 2 also plays a 1000 ms vibration, which is what the
        // shadow vibrator records.
        vibrate.setThumbIndices(0, 2);
        assertEquals(2, prefs.getInt("ALARM_VIBRATE", -1));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void transparencyBarSetsTheRunningFloatingIconAlpha() {
        // The service is created first so that its floating windows exist when the transparency
        // bar changes.
        FloatingService service = Robolectric.buildService(FloatingService.class).create().get();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((RangeBar) activity.findViewById(R.id.rangebar_iconTransparency)).setThumbIndices(0, 4);
        // Runs the work posted to the main thread before the stored value and the alpha are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, prefs.getInt("ICON_TRANSPARENCY", -1));
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The icon lives in the second view the service added to the window manager (index 1). Bar
        // index 4 must give it alpha 180 out of 255.
        Drawable icon = ((ImageView) windows.getViews().get(1).findViewById(R.id.imageView_floatIcon)).getDrawable();
        assertEquals(180, icon.getAlpha());
    }
}

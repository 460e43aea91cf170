/*
 * Runs as a foreground service that keeps an overlay window on screen, switching between a small
 * draggable icon and an expanded tabbed panel that holds four web pages and a boss-alarm page.
 * Touches from the icon, the tab headers, the panel background and the embedded web views go into
 * onFloatingTouch, which moves the overlay by rewriting the shared floatingParams and pushing them
 * through windowManager. expandPanel and collapseToIcon swap the two view groups and trade sizes
 * and positions through the saved* and icon* fields. The expanded geometry is stored in
 * SharedPreferences separately for portrait and landscape, with defaults computed in onCreate. A
 * broadcast receiver resets that geometry or changes icon transparency, and the alarm views report
 * toggles back so the master switch and the individual switches stay consistent.
 */
package kr.co.ixdario.lineagem.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.ixdario.floatingtab.FloatingTab;
import kr.co.ixdario.lineagem.BossAlarmScheduler;
import kr.co.ixdario.lineagem.BossConstants;
import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.notification.NotificationHelper;
import kr.co.ixdario.lineagem.ui.view.AlarmItemView;
import kr.co.ixdario.lineagem.ui.view.BossAlarmView;
import kr.co.ixdario.lineagem.ui.view.FloatingWebView;
import kr.co.ixdario.lineagem.ui.view.WebPanelView;

/**
 * The overlay's touch, window-focus and alarm-toggle callbacks all arrive here through the three
 * implemented interfaces, so each of them acts on the same window parameters and views.
 */
public class FloatingService extends Service implements FloatingWebView.FocusCallback, FloatingTab.MainViewMoveListener, AlarmItemView.AlarmSetChangeListener {

    /**
     * The code only ever tests EXPANDED against "not EXPANDED"; any non-expanded state means the
     * icon group is showing and the window is icon sized.
     */
    public enum DockState { EXPANDED, ICONED_LEFT, ICONED_RIGHT }

    /**
     * Icon window size in dp, converted to pixels with dpToPx whenever it is applied.
     */
    private static final int FLOATING_WIDTH_SIZE_DP = 40;
    private static final int FLOATING_HEIGHT_SIZE_DP = 40;
    /**
     * A negative x with TOP|START gravity docks the icon slightly past the left screen edge.
     */
    private static final int FLOATING_X_SIZE_DP = -5;
    /**
     * Id under which the running notification is posted by startForeground.
     */
    private static final int NOTIFICATION_ID = 999;

    // 상태/제스처
    private DockState dockState = DockState.ICONED_LEFT;

    /**
     * Created on the thread that constructs the service, so delayed runnables run there; onDestroy
     * clears every pending one.
     */
    private Handler handler = new Handler();
    private SharedPreferences prefs;
    private DisplayMetrics metrics;
    /**
     * Static and shared: this is the single LayoutParams object for mainView, and a change only
     * reaches the screen after windowManager.updateViewLayout is called with it.
     */
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams floatingParams;
    /**
     * At most one fade is pending, because startIconFade cancels the previous timer before
     * creating a new one.
     */
    private CountDownTimer hideTimer;

    // 제스처 관련
    private static boolean tabTouched = false;
    /**
     * Raw screen coordinates at ACTION_DOWN; the position of each MOVE is computed against them
     * rather than step by step.
     */
    private float touchDownX = 0f, touchDownY = 0f;
    /**
     * Previous raw coordinates for the resize handle, which grows the window by the difference
     * between consecutive events.
     */
    private float lastRawX = 0f, lastRawY = 0f;

    // 상태 복원 변수
    private int savedX = 0, savedY = 0;
    /**
     * Becomes true once the icon has moved more than 5dp, so ACTION_UP treats the gesture as a
     * drag and not a tap that expands the panel.
     */
    private boolean iconDragged = false;
    /**
     * True while the finger is inside the trash zone during an icon drag; releasing there stops
     * the service.
     */
    private boolean overTrash = false;
    private int savedWidth = 0, savedHeight = 0;
    private int savedPosX = 0, savedPosY = 0;
    /**
     * Default portrait and landscape panel geometry computed in onCreate; used when preferences
     * hold no saved values and written back by the reset broadcast.
     */
    private int portWidth = 0, portHeight = 0, portX = 0, portY = 0;
    private int landWidth = 0, landHeight = 0, landX = 0, landY = 0;

    /**
     * Where the icon sat before the panel expanded, so collapseToIcon can put it back there.
     */
    private int iconX = 0, iconY = 0;
    /**
     * Works as an edge trigger: true means the next entry into the trash zone vibrates, and it is
     * reset only after leaving the zone, so a drag vibrates once per entry.
     */
    private boolean trashHintShown = true;

    LayoutInflater inflater;

    // 공통 뷰
    ViewGroup mainView;
    RelativeLayout mainGroup;
    RelativeLayout iconGroup;
    RelativeLayout tabContent;
    // 아이콘 화면
    ImageView floatIcon, trashIcon;
    /**
     * Full-screen overlay added beneath mainView that holds the trash icon; it is shown only while
     * the icon is being dragged.
     */
    View bgView;

    // 포트레이트 모드
    FloatingTab portFloatingTab;
    /**
     * Only one of the two tab cards is visible at a time; expandPanel picks it from the current
     * orientation.
     */
    private CardView portTabCard;
    // 랜드전용 뷰
    private CardView landTabCard;
    FloatingTab landFloatingTab;

    // 각 탭 페이지용 뷰
    ViewGroup alarmView;
    ViewGroup firstWebPage;
    ViewGroup secondWebPage;
    ViewGroup thirdWebPage;
    ViewGroup fourthWebPage;

    private String[] exploreAreas;
    private NotificationCompat.Builder notificationBuilder;

    private BossAlarmScheduler alarmScheduler;
    private LinearLayout alarmLayout;
    /**
     * Page order here matches tabTitles in inflateViews: four web pages followed by the alarm
     * page.
     */
    ArrayList<View> tabViews;
    private ArrayList<BossAlarmView> alarmViews = new ArrayList<>();
    /**
     * Parallel to alarmKeys: setupAlarmViews binds the view with id at index i to the key at index
     * i, so both lists need the same length.
     */
    private ArrayList<Integer> alarmViewIds = new ArrayList<>(Arrays.asList(
            R.id.view_bossAlarmA,
            R.id.view_bossAlarmB,
            R.id.view_bossAlarmC,
            R.id.view_bossAlarmD,
            R.id.view_bossAlarmE,
            R.id.view_bossAlarmF));
    private ArrayList<String> alarmKeys = new ArrayList<>(Arrays.asList(
            BossConstants.key5,
            BossConstants.key9,
            BossConstants.key13,
            BossConstants.key17,
            BossConstants.key21,
            BossConstants.key25));
    /**
     * Master switch bound to the key "ALARM_ALL"; onAlarmSetChanged keeps it in step with the six
     * individual alarm views.
     */
    private BossAlarmView allAlarmView;


    // ======================== 터치/제스처 ========================
    private View.OnTouchListener iconTouchListener = new View.OnTouchListener() {
        // Shared by the panel background and the icon, so both gestures go through the same drag,
        // dock and trash handling.
        @Override public boolean onTouch(View v, MotionEvent ev) {
            return onFloatingTouch(v, ev); }
    };

    /** DragView: MOVE에서 floatingParams.width/height를 직접 변경하고 updateViewLayout 호출 */
    private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent ev) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = ev.getRawX(); lastRawY = ev.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    // Stores the new size, together with the current x and y, under the current
                    // orientation's preference keys.
                    savePosition();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Each MOVE adds the finger's movement since the previous event to the size
                    // while the top-left corner stays put; for example, moving from rawX 500 to
                    // 520 widens the window by 20px.
                    floatingParams.width += (int) ev.getRawX() - (int) lastRawX;
                    floatingParams.height += (int) ev.getRawY() - (int) lastRawY;
                    windowManager.updateViewLayout(mainView, floatingParams);
                    lastRawX =  (int) ev.getRawX(); lastRawY = (int) ev.getRawY();
                    break;
            }
            return true;
        }
    };

    /** 메인 플로팅 드래그/도킹/감춤 처리 */
    private boolean onFloatingTouch(View v, MotionEvent ev) {
        // During MOVE the window position is savedX plus the finger's offset from touchDownX;
        // savedX is refreshed on ACTION_UP, so each drag continues from where the last one ended.
        float rawX = ev.getRawX(), rawY = ev.getRawY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = rawX; touchDownY = rawY;
                    // Touching the icon cancels any pending fade and makes it fully opaque again.
                    if (dockState != DockState.EXPANDED) { startIconFade(false); }

                    // A touch that starts on a tab header counts as a tab tap until the finger
                    // travels more than 5dp.
                    switch (v.getId()) {
                        case R.id.layout_tabCommu:
                        case R.id.layout_tabAlarm:
                        case R.id.layout_drop:
                        case R.id.layout_map:
                        case R.id.layout_db:
                            tabTouched = true;
                            break;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Example: savedX 100, pressed at rawX 300, now at 350 gives x = 150, so the
                    // window follows the finger whichever child received the touch.
                    floatingParams.x = (int) rawX - (int) touchDownX + savedX;
                    floatingParams.y = (int) rawY - (int) touchDownY + savedY;
                    windowManager.updateViewLayout(mainView, floatingParams);

                    // 삭제 영역
                    if (rawX > metrics.widthPixels / 2 - dpToPx(50) && rawX < metrics.widthPixels / 2 + dpToPx(50)
                            && rawY > dpToPx(90) && rawY < dpToPx(190)
                            && dockState != DockState.EXPANDED) {
                        // The trash zone is a box 100dp wide centred horizontally, between 90dp
                        // and 190dp from the top; it only counts while in icon mode.
                        overTrash = true;
                        trashIcon.setVisibility(View.VISIBLE);
                        if (trashHintShown) {
                            // Vibrates only on entering the zone, not on every MOVE inside it.
                            NotificationHelper.vibrate2(this, -1);
                            trashHintShown = false;
                        }
                    } else {
                        overTrash = false;
                        // Leaving the zone re-arms the vibration for the next entry.
                        trashHintShown = true;
                        trashIcon.setVisibility(View.GONE);
                    }

                    switch (v.getId()) {
                        case R.id.layout_tabCommu:
                        case R.id.layout_tabAlarm:
                        case R.id.layout_drop:
                        case R.id.layout_map:
                        case R.id.layout_db:
                            if (Math.abs(ev.getRawX() - touchDownX) > dpToPx(5)
                                    || Math.abs(ev.getRawY() - touchDownY) > dpToPx(5)) {
                                // Moving beyond the 5dp slop turns the tab touch into a drag, so
                                // ACTION_UP will not switch tabs.
                                tabTouched = false;
                            }
                            break;
                        case R.id.imageView_floatIcon:
                            if (Math.abs(ev.getRawX() - touchDownX) > dpToPx(5)
                                    || Math.abs(ev.getRawY() - touchDownY) > dpToPx(5)) {
                                iconDragged = true;
                                // The trash overlay is shown only once a real drag has started,
                                // not on a plain tap.
                                bgView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // 아이콘 탭으로 펼침
                    if (!iconDragged && dockState != DockState.EXPANDED) {
                        // A tap on the icon expands the panel; after expandPanel dockState is
                        // EXPANDED, so the next block saves the restored geometry straight away.
                        bgView.setVisibility(View.GONE);
                        expandPanel();
                    }
                    if (dockState == DockState.EXPANDED) {
                        savePosition(); // 펼쳐진 상태만 저장
                    }
                    if (dockState != DockState.EXPANDED) {
                        bgView.setVisibility(View.GONE);
                        // On release in icon mode the icon starts fading again and snaps to an
                        // edge: left of 60dp it docks at -5dp, and right of width minus 90dp it
                        // docks at width minus 35dp. At 1080px wide and density 3, x = 900 is past
                        // 810 and snaps to 975; positions in between stay where they are.
                        startIconFade(true);
                        if (floatingParams.x < dpToPx(60)) {
                            floatingParams.x = dpToPx(FLOATING_X_SIZE_DP);
                            windowManager.updateViewLayout(mainView, floatingParams);
                        } else if (floatingParams.x > metrics.widthPixels - dpToPx(90)) {
                            floatingParams.x = metrics.widthPixels - dpToPx(35);
                            windowManager.updateViewLayout(mainView, floatingParams);
                        }
                    }
                    // Recorded after snapping, so the next drag starts from where the window
                    // actually ended up.
                    savedX = floatingParams.x; savedY = floatingParams.y;


                    // 삭제
                    if (overTrash) {
                        NotificationHelper.vibrate2(this, -1);
                        // Dropping the icon on the trash ends the service, and FLOATING_ON is
                        // stored as false; onDestroy then removes both overlay windows.
                        stopSelf();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("FLOATING_ON", false);
                        editor.apply();
                    }

                    // 탭 선택 동기화
                    if (tabTouched) {
                        // The touched view's tag is parsed as a tab index; a tag that is not a
                        // number makes parseInt throw. Both tab bars select the same index so they
                        // stay in sync across orientations.
                        int ti = Integer.parseInt(String.valueOf(v.getTag()));
                        portFloatingTab.selectTab(ti);
                        landFloatingTab.selectTab(ti);
                    }

                    // Per-gesture flags are cleared so the next ACTION_DOWN starts fresh.
                    tabTouched = false; iconDragged = false;
                    break;
            }
            return true;
    }

    // ======================== 상태 저장/복원 ========================

    private void savePosition() {
        // Writes the current window geometry to the PORT or LAND key set; any orientation that is
        // not portrait goes to LAND. expandPanel reads the same keys.
        SharedPreferences.Editor editor = prefs.edit();

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 현재값을 'PORT' 세트로 저장
            editor.putInt("POSITION_FLOATING_WIDTH_PORT",  floatingParams.width);
            editor.putInt("POSITION_FLOATING_HEIGHT_PORT", floatingParams.height);
            editor.putInt("POSITION_FLOATING_X_PORT",      floatingParams.x);
            editor.putInt("POSITION_FLOATING_Y_PORT",      floatingParams.y);
        } else {
            // 현재값을 'LAND' 세트로 저장
            editor.putInt("POSITION_FLOATING_WIDTH_LAND",  floatingParams.width);
            editor.putInt("POSITION_FLOATING_HEIGHT_LAND", floatingParams.height);
            editor.putInt("POSITION_FLOATING_X_LAND",      floatingParams.x);
            editor.putInt("POSITION_FLOATING_Y_LAND",      floatingParams.y);
        }
        editor.apply();
    }


    // ======================== 아이콘 드래그 & 도킹/감춤 ========================
    private void collapseToIcon() {
        // The window is made non-focusable before shrinking, so the icon never holds key focus.
        disableFocus();

        startIconFade(true);
        iconGroup.setVisibility(View.VISIBLE);
        mainGroup.setVisibility(View.GONE);

        // The next drag of the icon starts from the stored icon position, not from the panel's
        // position.
        savedX = iconX; savedY = iconY;
        savedWidth = floatingParams.width;
        savedHeight = floatingParams.height;
        savedPosX = floatingParams.x;
        savedPosY = floatingParams.y;

        // The shrink to icon size and the move to the icon position are applied 100ms later, after
        // the panel group has already been hidden.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                floatingParams.width = dpToPx(FLOATING_WIDTH_SIZE_DP);
                floatingParams.height = dpToPx(FLOATING_HEIGHT_SIZE_DP);
                floatingParams.x = iconX; floatingParams.y = iconY;
                windowManager.updateViewLayout(mainView, floatingParams);
            }
        }, 100);

        // The collapsed state is always recorded as ICONED_LEFT, whichever edge the icon sits on.
        dockState = DockState.ICONED_LEFT;
    }

    private void expandPanel() {
        iconGroup.setVisibility(View.GONE);
        mainGroup.setVisibility(View.VISIBLE);

        // Remembers where the icon is, so collapsing returns it there.
        iconX = floatingParams.x; iconY = floatingParams.y;

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Missing preference keys fall back to the portrait defaults computed in onCreate.
            savedWidth  = prefs.getInt("POSITION_FLOATING_WIDTH_PORT",  portWidth);
            savedHeight = prefs.getInt("POSITION_FLOATING_HEIGHT_PORT", portHeight);
            savedPosX   = prefs.getInt("POSITION_FLOATING_X_PORT",      portX);
            savedPosY   = prefs.getInt("POSITION_FLOATING_Y_PORT",      portY);

            // Alarm items stack vertically in portrait and sit side by side in landscape.
            alarmLayout.setOrientation(LinearLayout.VERTICAL);
            portTabCard.setVisibility(View.VISIBLE);
            landTabCard.setVisibility(View.INVISIBLE);
        } else {
            savedWidth  = prefs.getInt("POSITION_FLOATING_WIDTH_LAND",  landWidth);
            savedHeight = prefs.getInt("POSITION_FLOATING_HEIGHT_LAND", landHeight);
            savedPosX   = prefs.getInt("POSITION_FLOATING_X_LAND",      landX);
            savedPosY   = prefs.getInt("POSITION_FLOATING_Y_LAND",      landY);

            alarmLayout.setOrientation(LinearLayout.HORIZONTAL);
            portTabCard.setVisibility(View.INVISIBLE);
            landTabCard.setVisibility(View.VISIBLE);
        }
        savedX = savedPosX;
        savedY = savedPosY;

        // If either stored dimension is under 100px, a default of 70% of the screen width by 60%
        // of the height is used; on a 1080x2340 screen that is 756x1404.
        if(savedWidth < 100 || savedHeight < 100) {
            floatingParams.width = (int) (metrics.widthPixels * 0.7);
            floatingParams.height = (int) (metrics.heightPixels * 0.6);
        } else {
            floatingParams.width = savedWidth;
            floatingParams.height = savedHeight;
        }

        // The panel opens at the stored position, and savedX/savedY match it so that dragging the
        // panel starts from there.
        floatingParams.x = savedX; floatingParams.y = savedY;

        windowManager.updateViewLayout(mainView, floatingParams);
        dockState = DockState.EXPANDED;
    }

    /**
     * Scales by the display density and truncates toward zero; at density 3, 40dp gives 120px and
     * -5dp gives -15px.
     */
    private int dpToPx(float dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * false cancels the fade and sets full opacity; true waits 2 seconds and then applies the
     * alpha for the ICON_TRANSPARENCY preference, which defaults to 2, giving alpha 120. onTick
     * does nothing, so only the finish matters.
     */
    private void startIconFade(boolean start) {
        if(hideTimer != null) { hideTimer.cancel(); }
        if(start) {
            hideTimer = new CountDownTimer(1000*2, 1000) {
                public void onTick(long millis) { }
                public void onFinish() {
                    int a = prefs.getInt("ICON_TRANSPARENCY", 2);
                    floatIcon.getDrawable().setAlpha(alphaForIntensity(a));
                }
            }.start();
        } else floatIcon.getDrawable().setAlpha(255);
    }


    // ======================== 뷰 생성/레이아웃 구성 ========================
    private void inflateViews() {
        // Builds the whole view tree before the window is added; windowManager must already be
        // set, because each web page receives it.
        mainView = (ViewGroup) inflater.inflate(R.layout.floating_main, null);
        bgView = inflater.inflate(R.layout.floating_bg, null);
        firstWebPage = (ViewGroup) inflater.inflate(R.layout.web, null);
        secondWebPage = (ViewGroup) inflater.inflate(R.layout.web, null);
        thirdWebPage = (ViewGroup) inflater.inflate(R.layout.web, null);
        fourthWebPage = (ViewGroup) inflater.inflate(R.layout.web, null);
        alarmView = (ViewGroup) inflater.inflate(R.layout.alarm, null);

        // Each web view is given its own index, 0 to 3, which matches its position in tabViews.
        firstWebPage.addView(new FloatingWebView(this, windowManager, mainView, 0));
        secondWebPage.addView(new WebPanelView(this, windowManager, mainView, 1));
        thirdWebPage.addView(new FloatingWebView(this, windowManager, mainView, 2));
        fourthWebPage.addView(new WebPanelView(this, windowManager, mainView, 3));
        alarmView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tabViews = new ArrayList<>();
        tabViews.add(firstWebPage);
        tabViews.add(secondWebPage);
        tabViews.add(thirdWebPage);
        tabViews.add(fourthWebPage);
        tabViews.add(alarmView);

        tabContent = mainView.findViewById(R.id.layout_tabContent);

        tabContent.addView(firstWebPage);
        tabContent.addView(secondWebPage);
        tabContent.addView(thirdWebPage);
        tabContent.addView(fourthWebPage);
        tabContent.addView(alarmView);

        portFloatingTab = mainView.findViewById(R.id.floatingTab);
        landFloatingTab = mainView.findViewById(R.id.floatingLandTab);

        String[] tabTitles = new String[]{"홈", "DB", "지도", "드랍", "알람"};
        // The header ids listed here are the same ids onFloatingTouch checks to recognise a touch
        // on a tab header.
        int[] tabOfIds = new int[]{R.id.layout_tabCommu, R.id.layout_tabAlarm, R.id.layout_db, R.id.layout_map, R.id.layout_drop };
        // Both tab bars share the same page list and titles, and both report moves back to this
        // service.
        portFloatingTab.setTabs(tabViews, tabTitles, tabOfIds, 15, 0);
        portFloatingTab.setMainViewMoveListener(this);
        portFloatingTab.setTagid("floatingTab");
        landFloatingTab.setTabs(tabViews, tabTitles, tabOfIds, 15, 1);
        landFloatingTab.setMainViewMoveListener(this);
        landFloatingTab.setTagid("floatingLandTab");

        // Touching the panel background drags the whole window through onFloatingTouch.
        mainView.setOnTouchListener(iconTouchListener);

        ImageView dragIcon = mainView.findViewById(R.id.imageView_dragIcon);
        // The drag area resizes the window instead of moving it.
        mainView.findViewById(R.id.layout_dragArea).setOnTouchListener(dragTouchListener);

        mainGroup = mainView.findViewById(R.id.layout_mainGroup);
        iconGroup = mainView.findViewById(R.id.layout_floatingiconGroup);

        ImageView closeButton = mainView.findViewById(R.id.imageView_x);
        closeButton.setOnClickListener(new View.OnClickListener() {
            // The close button collapses to the icon; it does not stop the service.
            @Override public void onClick(View v) { collapseToIcon(); }
        });

        portTabCard = mainView.findViewById(R.id.layout_portTab);
        landTabCard = mainView.findViewById(R.id.layout_landTab);

        floatIcon = mainView.findViewById(R.id.imageView_floatIcon);
        floatIcon.setOnTouchListener(iconTouchListener);

        trashIcon = bgView.findViewById(R.id.imageView_trash);

        // Must run after alarmView is inflated, because it looks up the alarm views inside it.
        setupAlarmViews();
    }

    private void disableFocus() {
        // Replaces the whole flag set; NOT_FOCUSABLE keeps key input away from the overlay and
        // lets touches outside it reach the windows behind.
        floatingParams.flags = (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        windowManager.updateViewLayout(mainView, floatingParams);
    }
    private void enableFocus() {
        // NOT_TOUCH_MODAL in place of NOT_FOCUSABLE lets the overlay take key focus, for example
        // for typing into a web page, while touches outside still pass through.
        floatingParams.flags = (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        windowManager.updateViewLayout(mainView, floatingParams);
    }

    private void setupAlarmViews() {
        // The alarm views must already be in alarmView's layout; a missing id makes findViewById
        // return null and bindAlarmKey fail.
        alarmLayout = alarmView.findViewById(R.id.layout_alarm);
        allAlarmView = alarmView.findViewById(R.id.view_bossAlarmAll);
        allAlarmView.bindAlarmKey("ALARM_ALL");
        allAlarmView.setOnAlarmSetChangeListener(this);

        for(int i = 0; i < alarmViewIds.size(); i++) {
            BossAlarmView alarmView = this.alarmView.findViewById(alarmViewIds.get(i));
            String alarmKey = alarmKeys.get(i);
            alarmView.bindAlarmKey(alarmKey);
            alarmView.setOnAlarmSetChangeListener(this);
            alarmViews.add(alarmView);
        }

    }


    // ======================== Receiver & Lifecycle ========================
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        // A broadcast carrying BROADCAST_ID 0 resets positions and 10 sets icon transparency. An
        // intent with extras but no BROADCAST_ID also reads as 0, because Bundle.getInt defaults
        // to 0, while an intent without extras is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

            int broadcastId = -1;
            if(intent != null && intent.getExtras() != null)  { broadcastId = intent.getExtras().getInt("BROADCAST_ID"); }

            switch (broadcastId) {
                case 0: {
                    // Puts the icon back at its initial spot and overwrites both orientations'
                    // stored geometry with the defaults; commit writes synchronously, so the next
                    // expand reads the defaults.
                    iconX = dpToPx(FLOATING_X_SIZE_DP);
                    iconY = (int)(metrics.heightPixels * 0.20);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("POSITION_FLOATING_WIDTH_PORT",  portWidth);
                    editor.putInt("POSITION_FLOATING_HEIGHT_PORT", portHeight);
                    editor.putInt("POSITION_FLOATING_X_PORT",      portX);
                    editor.putInt("POSITION_FLOATING_Y_PORT",      portY);

                    editor.putInt("POSITION_FLOATING_WIDTH_LAND",  landWidth);
                    editor.putInt("POSITION_FLOATING_HEIGHT_LAND", landHeight);
                    editor.putInt("POSITION_FLOATING_X_LAND",      landX);
                    editor.putInt("POSITION_FLOATING_Y_LAND",      landY);
                    editor.commit();

                    collapseToIcon();
                    NotificationHelper.vibrate2(FloatingService.this, -1);
                    break;
                }

                case 10: {
                    int intensity =  2;
                    // If INTENSITY is absent from non-empty extras, getInt returns 0, so the alpha
                    // becomes 60 rather than the alpha for 2.
                    if(intent != null && intent.getExtras() != null) { intensity = intent.getExtras().getInt("INTENSITY"); }
                    floatIcon.getDrawable().setAlpha(alphaForIntensity(intensity)); // 아이콘 투명도 처리 시 알파 적용
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        // Order matters: the foreground notification comes first, then prefs, metrics and
        // windowManager, which inflateViews and dpToPx need, before floatingParams is created and
        // the windows are added.
        super.onCreate();

        // ===== Notification =====
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "BOSS_CHANNEL_ID";

        RemoteViews customLayout = new RemoteViews(getApplicationContext().getPackageName(), R.layout.noti_running);

        // Tapping the reset area of the custom layout, or the notification action, sends
        // BROADCAST_ID 0 to commandReceiver, which resets the panel geometry.
        Intent cancelIntent = new Intent("kr.co.ixdario.dcinven.service");
        cancelIntent.putExtra("BROADCAST_ID", 0);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        customLayout.setOnClickPendingIntent(R.id.layout_viewPosReset, cancelPendingIntent);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setContent(customLayout);
        notificationBuilder.setContentTitle("보스알리미가 실행중입니다.");
        notificationBuilder.setContentText("알림창을 터치해 아래로 끌어주세요.");
        notificationBuilder.setSmallIcon(R.drawable.ic_float);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setWhen(0);
        notificationBuilder.setAutoCancel(false);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText("- 아이콘을 X표시에 Drag&Drop하시면 종료됩니다.\n- 플로팅뷰는 보스알리미앱>설정에서 켤 수 있습니다.\n- 두 손가락을 터치해 끌어올리면 접힙니다.");
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.addAction(new NotificationCompat.Action(0,"터치하시면 플로팅뷰 위치가 초기화됩니다.", cancelPendingIntent));
        this.notificationBuilder = notificationBuilder;

        // Runs as a foreground service with the notification shown, so the overlay is kept alive.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        // ===== Init =====
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.ixdario.dcinven.service");
        registerReceiver(commandReceiver, intentFilter);

        metrics = getResources().getDisplayMetrics();
        prefs = getSharedPreferences("ALARM", MODE_PRIVATE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        inflater = LayoutInflater.from(this);

        exploreAreas = getResources().getStringArray(R.array.explore_area);

        alarmScheduler = new BossAlarmScheduler(this);

        inflateViews();

        // The window starts icon sized and non-focusable, matching the initial icon state.
        floatingParams = new WindowManager.LayoutParams(
                dpToPx(FLOATING_WIDTH_SIZE_DP), dpToPx(FLOATING_HEIGHT_SIZE_DP),
                type,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // 아이콘 초기 위치
        floatingParams.gravity = Gravity.TOP | Gravity.START;
        floatingParams.x = dpToPx(FLOATING_X_SIZE_DP);
        floatingParams.y = (int)(metrics.heightPixels * 0.20);
        savedX = floatingParams.x; savedY = floatingParams.y;
        iconX = floatingParams.x; iconY = floatingParams.y;


        // Portrait default panel is 40dp wider than the screen's short side and 120dp shorter than
        // its long side, placed 60dp from the top, whichever orientation the service starts in.
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Example: a 1080x2340 screen at density 3 gives portWidth 1200, portHeight 1980 and portY
        // 180.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        portWidth  = shortSide + dpToPx(40);
        portHeight = longSide - dpToPx(120);
        portX = dpToPx(0);
        portY = dpToPx(60);

        // Landscape defaults take the long side as width and the short side as height.
        landWidth  = longSide - dpToPx(20);
        // On the same screen: landWidth 2280, landHeight 1035, landX 30, landY -36.
        landHeight = shortSide - dpToPx(15);
        landX = dpToPx(10);
        landY = dpToPx(-12);

        // 삭제 배경 오버레이 추가
        windowManager.addView(bgView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        ));
        // 메인뷰 추가
        windowManager.addView(mainView, floatingParams);

        // mainView was added after bgView, so the icon and panel draw above the trash overlay; the
        // icon then starts its first fade.
        dockState = DockState.ICONED_LEFT;      // 기본 상태
        startIconFade(true);
    }

    @Override
    public void onDestroy() {
        // Removes the receiver, the pending delayed runnables and the fade timer so that none of
        // them touch the views after both overlay windows are removed.
        super.onDestroy();
        Toast.makeText(this, "플로팅뷰를 제거하면 월드보스알람이 꺼집니다.\n보스알리미앱>설정에서 다시 띄울 수 있습니다.", Toast.LENGTH_LONG).show();
        unregisterReceiver(commandReceiver);
        handler.removeCallbacksAndMessages(null);
        if(hideTimer != null) { hideTimer.cancel(); }
        if(windowManager != null) {
            if(mainView != null) windowManager.removeView(mainView);
            if(bgView != null) windowManager.removeView(bgView);
        }
        // Stops the alarm scheduler, which ends the boss alarms together with the overlay, as the
        // toast tells the user.
        alarmScheduler.stop();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then
     * rebuilds the overlay.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    /**
     * Intensities 0 to 4 map to alpha 60 through 180 in steps of 30, out of 255; any other value
     * gives 120.
     */
    private int alphaForIntensity(int intensity) {
        switch (intensity) {
            case 0: return 60;
            case 1: return 90;
            case 2: return 120;
            case 3: return 150;
            case 4: return 180;
            default: return 120;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the panel is open, it collapses and re-expands one second later, so expandPanel
        // reads the new orientation's geometry and tab card; in icon mode nothing changes.
        super.onConfigurationChanged(newConfig);

        if(dockState == DockState.EXPANDED) {
            collapseToIcon();
            handler.postDelayed(new Runnable() {
                @Override public void run() { expandPanel(); }
            }, 1000);
        }
    }

    @Override
    public boolean handleTouch(View v, MotionEvent event) {
        // Touches forwarded from another view are handled exactly like direct touches on the
        // overlay.
        return onFloatingTouch(v, event);
    }

    @Override
    public void onFocusLost() {
        // Called when a web page loses focus, making the overlay non-focusable again.
        disableFocus();
    }

    @Override
    public void onFocusGained() {
        // Called when a web page wants input focus, for example for a text field.
        enableFocus();
    }

    @Override
    public void onAlarmSetChanged(String alarmKey, boolean on) {
        // 전체설정이 바뀌었을 때
        if(alarmKey.equals("ALARM_ALL")) {
            // Turning the master switch on or off applies that state to each of the six individual
            // alarm views.
            if (on) {
                for (int i = 0; i < alarmViews.size(); i++) {
                    BossAlarmView alarm = alarmViews.get(i);
                    alarm.applyAlarmState(true, false, false);
                }
            } else {
                for (int i = 0; i < alarmViews.size(); i++) {
                    BossAlarmView alarm = alarmViews.get(i);
                    alarm.applyAlarmState(false, false, false);
                }
            }
        } else {
            // 1개 알람이 바뀌었을 때
            if(on) {
                // An individual switch turned on only turns the master on once every individual
                // switch is on; the first one found off ends the check without changing anything.
                for(int i = 0; i < alarmViews.size(); i++) {
                    BossAlarmView alarmView = alarmViews.get(i);
                    if(!alarmView.isAlarmOn()) {
                        return;
                    }
                }
                // if 에 걸리지 않으면 현재 알람은 ON 뿐이니 ALL의 상태도 on
                allAlarmView.applyAlarmState(true, false, false);
            } else {
                // 이 alarmItemView가 on에서 off로 바뀌면, All도 off
                allAlarmView.applyAlarmState(false, false, false);
            }

        }

    }
}

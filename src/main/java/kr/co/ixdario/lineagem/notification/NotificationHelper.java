/*
 * Posts a boss-alarm notification using settings from the "ALARM" preferences, wakes the screen,
 * and plays short test vibrations. showNotification reads the NOTI_TIME and ALARM_VIBRATE values
 * that the settings screen writes and picks a vibration pattern. It then posts the notification
 * with a tap action that starts FloatingService, may schedule its removal through the shared
 * static handler, and takes a timed wake lock if the screen is off. vibrate2 gives a one-shot buzz
 * for a chosen mode.
 */
package kr.co.ixdario.lineagem.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.service.FloatingService;

public class NotificationHelper {
    /**
     * All calls share this handler. It uses the no-argument constructor, so it is bound to the
     * looper of the thread that first loads this class, and the delayed cancels run on that
     * thread.
     */
    static Handler handler = new Handler();

    // 보스 알림
    public static void showNotification(Context activity, final int id, String title, String content, int stat) {

        SharedPreferences preferences = activity.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
        // NOTI_TIME 0 turns boss notifications off, so nothing is posted and no wake lock is
        // taken. The default 1 applies when the key was never saved.
        if(preferences.getInt("NOTI_TIME", 1) ==0) return;

        final NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);//상태바 서비스 객체 불러오기

        //진동을 패턴으로 준다.
        int vMode = preferences.getInt("ALARM_VIBRATE", 1);



        // Each pattern is delay, on, off, on in milliseconds; for example, mode 1 waits 0, buzzes
        // 100, pauses 50 and buzzes 100. Mode 0 is all zeros, meaning no buzz, and unknown modes
        // fall back to mode 1. A nonzero stat ignores the user's mode and uses the 200/1000/200
        // pattern.
        long[] vp;
        if(stat == 0) {
            switch (vMode){
                case 0:
                    vp = new long[]{
                        0,0};
                    break;
                case 1:
                    vp = new long[]{
                            0,100,50,100};
                    break;
                case 2:
                    vp = new long[]{
                            0,1000,1000,1500};
                    break;
                default:
                    vp = new long[]{
                            0,100,50,100};
                    break;
            }

        }
        else
            vp = new long[]{
                    0,200,1000,200};


        Intent notificationIntent = new Intent(activity, FloatingService.class); //알림을 클릭할때 알림에 대한 정보를 가지는 Intent 만들기

        // Request code 0 with FLAG_CANCEL_CURRENT means each call replaces the previous pending
        // intent, so a tap on any posted notification starts the service with the latest intent.
        PendingIntent pintent = PendingIntent.getService(activity, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);



        String CHANNEL_ID = "BOSS_CHANNEL_ID";


        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID);

        builder.setContentTitle(title) ;
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_float);
        builder.setPriority(android.app.Notification.PRIORITY_MAX);
        builder.setWhen(0);

        // Tapping the notification does not dismiss it. It goes away only through the timed cancel
        // below or when the user removes it.
        builder.setAutoCancel(false);

        //Vibrate 설정
        builder.setVibrate(vp);
        builder.setContentIntent(pintent);

        // Reusing an id replaces the notification already shown under that id.
        notificationManager.notify(id, builder.build());

        // NOTI_TIME 1 keeps the notification for 30 seconds. Any other nonzero value leaves it in
        // place until it is dismissed.
        if(preferences.getInt("NOTI_TIME", 1) ==1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(id);
                }
            }, 30000);
        }

        PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);

        int apiVersion = Build.VERSION.SDK_INT;
        // KITKAT_WATCH is API 20, where isInteractive becomes available; older releases only have
        // isScreenOn.
        if(apiVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
            if (!pm.isScreenOn()) {
                PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "LinMInvenApp:WAKE");
                // The timeout releases the lock after 5*60*1000 = 300000 ms (five minutes) with no
                // explicit release. The flags turn the screen on when the lock is taken and keep
                // it on briefly after release.
                wakelock.acquire(5*60*1000);
            }
        }
        else{
            if (!pm.isInteractive()) {
                PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "LinMInvenApp:WAKE");
                wakelock.acquire(5*60*1000);
            }
        }


    }

    /**
     * Mode -1 buzzes for 30 ms, 1 for 100 ms and 2 for 1000 ms. Mode 0 and any other value do
     * nothing, matching the silent pattern for mode 0 in showNotification.
     */
    public static void vibrate2(Context activity, int mode){
        switch (mode){
            case -1:
                ((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                break;
            case 1:
                ((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                break;
            case 2:
                ((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                break;

        }
    }


}

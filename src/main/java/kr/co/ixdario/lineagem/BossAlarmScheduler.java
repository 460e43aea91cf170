/*
 * Polls the clock every ten seconds on a Handler and posts a notification when the time falls in a
 * boss window. It also notifies in the same window shifted earlier by the user's pre-alarm
 * minutes. checkBossTime walks the hour list. notifyBoss maps the list position to a name, an icon
 * id and a preference key, and notifies only when that key's boolean is set in the ALARM
 * preferences. stop removes the posted task, which ends the polling.
 */
package kr.co.ixdario.lineagem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import kr.co.ixdario.lineagem.notification.NotificationHelper;

public class BossAlarmScheduler {
    /**
     * Hours on a 24-hour clock. A position in this list is the bossCode that notifyBoss switches
     * on, so reordering it changes which name and key each hour gets.
     */
    private ArrayList<Integer> bossHours = new ArrayList<>(Arrays.asList(12, 13, 19, 20, 21, 22));
    private Calendar calendar;
    private Runnable checkTask;
    private Context context;
    private Handler handler;
    private SharedPreferences preferences;

    public BossAlarmScheduler(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
        this.calendar = Calendar.getInstance();
        this.calendar.set(2017, Calendar.JUNE, 21, 0, 0, 0);
        // The task re-posts itself after each check, so it keeps running every 10000 ms until stop
        // clears the handler's queue.
        this.checkTask = new Runnable() {
            @Override
            public void run() {
                BossAlarmScheduler.this.checkBossTime();
                handler.postDelayed(this, 10000);
            }
        };
        // Handler() binds to the constructing thread's Looper, so the scheduler must be created on
        // a thread that has one, and the checks run on that thread.
        this.handler = new Handler();
        this.handler.post(this.checkTask);
    }

    private int getBossDay(Calendar calendar) {
        return 1;
    }

    private void notifyBoss(int bossCode, Calendar now, int preAlarm) {
        String bossName;
        int resIconId;
        int bossDay = getBossDay(now);
        int bossTimer = -1;
        String bossMessage = "BOSS";
        if (bossCode == 0) {
            // The key is bossDay plus 4 times (bossCode + 1); with bossDay 1, codes 0 through 5
            // give keys 5, 9, 13, 17, 21 and 25.
            bossTimer = bossDay + 4;
            if (bossDay == 1) {
                bossName = this.context.getResources().getString(R.string.boss_name_1);
                resIconId = 1000;
            } else {
                bossName = bossMessage;
                resIconId = 1100;
            }
        } else if (bossCode == 1) {
            bossTimer = bossDay + 8;
            if (bossDay == 1) {
                bossName = this.context.getResources().getString(R.string.boss_name_2);
                resIconId = 1001;
            } else {
                bossName = bossMessage;
                resIconId = 1101;
            }
        } else if (bossCode == 2) {
            bossTimer = bossDay + 12;
            if (bossDay == 1) {
                bossName = this.context.getResources().getString(R.string.boss_name_3);
                resIconId = 1002;
            } else {
                bossName = bossMessage;
                resIconId = 1102;
            }
        } else if (bossCode == 3) {
            bossTimer = bossDay + 16;
            if (bossDay == 1) {
                bossName = this.context.getResources().getString(R.string.boss_name_4);
                resIconId = 1003;
            } else {
                bossName = bossMessage;
                resIconId = 1103;
            }
        } else if (bossCode == 4) {
            bossTimer = bossDay + 20;
            if (bossDay == 1) {
                bossName = this.context.getResources().getString(R.string.boss_name_5);
                resIconId = 1004;
            } else {
                bossName = bossMessage;
                resIconId = 1104;
            }
        } else if (bossCode == 5) {
            bossTimer = bossDay + 24;
            if (bossDay == 1) {
                bossName = this.context.getResources().getString(R.string.boss_name_6);
                resIconId = 1005;
            } else {
                bossName = bossMessage;
                resIconId = 1105;
            }
        } else {
            bossName = "boss name";
            resIconId = -1;
        }
        // Nothing is shown unless the boolean stored under that key is true; the default is false,
        // so an unset key means no alarm.
        if (this.preferences.getBoolean(Integer.toString(bossTimer), false)) {
            bossMessage = bossName + " 출현!";
            // A non-zero preAlarm switches to the countdown message that includes the minutes;
            // zero keeps the appearance message.
            if (preAlarm != 0) {
                bossMessage = bossName + " 출현까지 " + preAlarm + "분 남았습니다.";
            }
            NotificationHelper.showNotification(this.context, resIconId, "리니지M인벤", bossMessage, 0);
        }
    }

    private void checkBossTime() {
        Calendar now = Calendar.getInstance();
        Calendar bossStart = Calendar.getInstance();
        Calendar bossEnd = Calendar.getInstance();
        int bossRound = 0;
        while (bossRound < this.bossHours.size()) {
            bossStart.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), this.bossHours.get(bossRound), 0, 0);
            // The window covers the first ten seconds of the hour, the same span as the polling
            // interval.
            bossEnd.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), this.bossHours.get(bossRound), 0, 10);
            // Together the three comparisons mean bossStart <= now <= bossEnd, inclusive at both
            // ends.
            if (now.compareTo(bossStart) == 0 || now.compareTo(bossEnd) == 0 || (now.compareTo(bossStart) > 0 && now.compareTo(bossEnd) < 0)) {
                notifyBoss(bossRound, now, 0);
            }
            // Read on every round, so a changed setting applies at the next poll; it defaults to
            // 10, and 0 turns the early alarm off.
            int preAlarm = this.preferences.getInt("PRE_ALARM", 10);
            if (preAlarm != 0) {
                // Moving both ends back gives, for hour 12 and the default of 10, a window from
                // 11:50:00 to 11:50:10.
                bossStart.add(Calendar.MINUTE, -preAlarm);
                bossEnd.add(Calendar.MINUTE, -preAlarm);
                if (now.compareTo(bossStart) == 0 || now.compareTo(bossEnd) == 0 || (now.compareTo(bossStart) > 0 && now.compareTo(bossEnd) < 0)) {
                    notifyBoss(bossRound, now, preAlarm);
                }
            }
            bossRound++;
        }
    }

    /**
     * Removes every pending callback and message on this handler, including the self-reposting
     * checkTask.
     */
    public void stop() {
        this.handler.removeCallbacksAndMessages(null);
    }
}

/*
 * Application class that installs MultiDex and ends the process when DeviceChecker.isCompromised
 * returns true. It keeps the BossDataStore instance for getBossInfo. It creates the boss
 * notification channel only while a flag in the ALARM preferences is unset. openIntentUri opens
 * intent-style URIs from a view's context.
 */
package kr.co.ixdario.lineagem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.net.URISyntaxException;

import kr.co.ixdario.lineagem.notification.DeviceChecker;
import kr.co.ixdario.lineagem.webview.BossDataStore;

public class InvenApplication extends MultiDexApplication {
    private BossDataStore bossInfo;

    private void createChannel(String channelId, String channelName) {
        // NotificationChannel exists only from Android O (API 26), so older versions skip this and
        // need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // load before other app code needs them.
        MultiDex.install(context);
    }

    public BossDataStore getBossInfo() {
        return this.bossInfo;
    }

    public void openIntentUri(final View view, String uri) {
        try {
            Intent parseUri = Intent.parseUri(uri, 0);
            // Adding BROWSABLE and clearing the component and selector make the system resolve the
            // intent among activities that accept browsable intents, not a target named in the
            // URI.
            parseUri.addCategory(Intent.CATEGORY_BROWSABLE);
            parseUri.setComponent(null);
            parseUri.setSelector(null);
            view.getContext().startActivity(parseUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (new DeviceChecker().isCompromised()) {
            System.exit(0);
        }
        // bossInfo is set only after the device check returns, so getBossInfo returns null before
        // onCreate runs.
        this.bossInfo = BossDataStore.getInstance();
        SharedPreferences sharedPreferences = getSharedPreferences("ALARM", MODE_PRIVATE);
        // The flag is written only after the channel is created, so the first launch does both and
        // later launches skip them.
        if (!sharedPreferences.getBoolean("IS_CREATE_BOSS_CHANNEL", false)) {
            createChannel("BOSS_CHANNEL_ID", "월드 보스 알람");
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("IS_CREATE_BOSS_CHANNEL", true);
            edit.apply();
        }
    }
}

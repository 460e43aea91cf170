/*
 * Settings screen that reads and writes the "ALARM" preferences shared with NotificationHelper.
 * initViews restores each control from its stored value and installs listeners. The three range
 * bars commit their right-thumb index as soon as it moves; the vibration bar also plays a sample
 * buzz, and the transparency bar broadcasts the new level. The pre-alarm minutes field is checked
 * on each edit but saved only in onPause. The toggle image flips FLOATING_ON and starts or stops
 * FloatingService, first sending the user to grant overlay permission when needed.
 */
package kr.co.ixdario.lineagem.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.edmodo.rangebar.RangeBar;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.notification.NotificationHelper;
import kr.co.ixdario.lineagem.service.FloatingService;

public class SettingActivity extends Activity {

    /**
     * Opened in onCreate before initViews, which reads it immediately.
     */
    private SharedPreferences preferences;

    private ImageView toggleImage;
    private EditText preAlarmInput;
    private RangeBar notiRangeBar;
    private RangeBar vibrateRangeBar;
    private RangeBar iconTransparencyRangeBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("ALARM", MODE_PRIVATE);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = preferences.edit();
        // An empty field is saved as 0 minutes instead of being parsed, because
        // Integer.parseInt("") throws NumberFormatException.
        if(preAlarmInput.getText().toString().isEmpty()){
            editor.putInt("PRE_ALARM", 0);
        }else{
            editor.putInt("PRE_ALARM", Integer.parseInt(preAlarmInput.getText().toString()));
        }
        // apply writes asynchronously, so leaving the screen does not wait on disk.
        editor.apply();
    }

    private void initViews(){
        setContentView(R.layout.activity_setting);
        toggleImage = findViewById(R.id.imageView_toggle);
        // Shows the off image when the key was never saved.
        if(preferences.getBoolean("FLOATING_ON", false)){
            toggleImage.setImageResource(R.drawable.toggle_bar_on);
        }else{
            toggleImage.setImageResource(R.drawable.toggle_bar);
        }
        toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFloating();
            }
        });

        preAlarmInput = findViewById(R.id.editText_preAlarm);
        // Shows 10 when no value was saved, while onPause stores 0 for an empty field.
        preAlarmInput.setText(String.valueOf(preferences.getInt("PRE_ALARM", 10)));
        preAlarmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Values above 59 get a toast and are replaced by 10; that setText fires this
                // watcher again with "10", which passes. Empty text is left alone so the user can
                // clear the field and retype.
                if(!editable.toString().isEmpty()){
                    int num = Integer.parseInt(editable.toString());
                    if(num > 59) {
                        Toast.makeText(SettingActivity.this, "시간은 0~59분 사이 값만 설정 가능합니다.", Toast.LENGTH_SHORT).show();
                        preAlarmInput.setText("10");
                    }
                }
            }
        });

        notiRangeBar = findViewById(R.id.rangebar_noti);
        notiRangeBar.setTickHeight(10.0f);
        notiRangeBar.setBarWeight(5.0f);
        notiRangeBar.setConnectingLineWeight(0.0f);
        notiRangeBar.setThumbRadius(10.0f);
        notiRangeBar.setBarColor(Color.parseColor("#cccccc"));
        notiRangeBar.setConnectingLineColor(Color.parseColor("#cccccc"));
        notiRangeBar.setThumbColorNormal(Color.parseColor("#ef3b3b"));
        notiRangeBar.setThumbColorPressed(Color.parseColor("#e81919"));

        // The left thumb is pinned at index 0, so only the right thumb carries the setting and
        // index2 is the value stored. In NotificationHelper, 0 turns notifications off, 1 removes
        // them after 30 seconds, and higher values keep them.
        notiRangeBar.setThumbIndices(0, preferences.getInt("NOTI_TIME", 1));
        notiRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int index, int index2) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("NOTI_TIME", index2);
                // commit writes to disk before returning, unlike the apply used in onPause.
                editor.commit();

            }


        });

        vibrateRangeBar = findViewById(R.id.rangebar_vibrate);
        vibrateRangeBar.setTickHeight(10.0f);
        vibrateRangeBar.setBarWeight(5.0f);
        vibrateRangeBar.setConnectingLineWeight(0.0f);
        vibrateRangeBar.setThumbRadius(10.0f);
        vibrateRangeBar.setBarColor(Color.parseColor("#cccccc"));
        vibrateRangeBar.setConnectingLineColor(Color.parseColor("#cccccc"));
        vibrateRangeBar.setThumbColorNormal(Color.parseColor("#ef3b3b"));
        vibrateRangeBar.setThumbColorPressed(Color.parseColor("#e81919"));
        // Index 0 is silent. The same index is passed to vibrate2 as a sample; for example, moving
        // to 2 stores 2 and buzzes for 1000 ms.
        vibrateRangeBar.setThumbIndices(0, preferences.getInt("ALARM_VIBRATE", 1));
        vibrateRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int index, int index2) {

                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("ALARM_VIBRATE", index2);
                edit.commit();
                NotificationHelper.vibrate2(SettingActivity.this, index2);
            }
        });


        iconTransparencyRangeBar = findViewById(R.id.rangebar_iconTransparency);
        iconTransparencyRangeBar.setTickHeight(10.0f);
        iconTransparencyRangeBar.setBarWeight(5.0f);
        iconTransparencyRangeBar.setConnectingLineWeight(0.0f);
        iconTransparencyRangeBar.setThumbRadius(10.0f);
        iconTransparencyRangeBar.setBarColor(Color.parseColor("#cccccc"));
        iconTransparencyRangeBar.setConnectingLineColor(Color.parseColor("#cccccc"));
        iconTransparencyRangeBar.setThumbColorNormal(Color.parseColor("#ef3b3b"));
        iconTransparencyRangeBar.setThumbColorPressed(Color.parseColor("#e81919"));
        // Defaults to index 2 when the key is unset.
        iconTransparencyRangeBar.setThumbIndices(0, preferences.getInt("ICON_TRANSPARENCY", 2));
        iconTransparencyRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int index, int index2) {

                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("ICON_TRANSPARENCY", index2);
                edit.commit();

                // The broadcast carries BROADCAST_ID 10 and the new index as INTENSITY, so a
                // receiver can apply the level without rereading preferences.
                Intent intent = new Intent("kr.co.ixdario.dcinven.service");
                intent.putExtra("BROADCAST_ID", 10);
                intent.putExtra("INTENSITY", index2);
                sendBroadcast(intent);
            }
        });
    }


    /**
     * Flips FLOATING_ON from its stored value and updates the image to match before saving.
     */
    private void toggleFloating(){
        SharedPreferences.Editor editor = preferences.edit();

        if(preferences.getBoolean("FLOATING_ON", false)){
            // 토글 끄기
            toggleImage.setImageResource(R.drawable.toggle_bar);
            editor.putBoolean("FLOATING_ON", false);
            stopService(new Intent(SettingActivity.this, FloatingService.class));
        }else{
            // 토글 켜기
            toggleImage.setImageResource(R.drawable.toggle_bar_on);
            editor.putBoolean("FLOATING_ON", true);
            // On API 23 and later without overlay permission, this package's permission screen
            // opens instead of the service starting. FLOATING_ON is still saved as true in that
            // case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(SettingActivity.this)) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, 0);
            } else {
                startService(new Intent(SettingActivity.this, FloatingService.class));
            }
        }

        // One apply covers both branches, so the flag is saved whether the service was started,
        // stopped or deferred to the permission screen.
        editor.apply();
    }
}

package kr.co.ixdario.lineagem.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.service.FloatingService;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.button_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SubWebViewActivity.class);
                intent.putExtra("web_url", "https://m.gameportal.example/lineagem/");
                startActivity(intent);
            }
        });
        findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        // SettingActivity stores FLOATING_ON before the overlay permission is granted, so the
        // floating view starts here once it may be drawn.
        if (getSharedPreferences("ALARM", MODE_PRIVATE).getBoolean("FLOATING_ON", false)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            startService(new Intent(this, FloatingService.class));
        }
    }
}

/*
 * Shows the splash layout for about 1.2 seconds on a background thread, then opens MainActivity
 * and closes itself.
 */
package kr.co.ixdario.lineagem.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.ixdario.lineagem.R;

public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Thread t = new Thread() {
            int     elapsedTime = 0;
            @Override
            public void run() {
                try {
                    super.run();

                    // Twelve sleeps of 100 ms add up to 1200 ms.
                    while(elapsedTime < 1200) {
                        sleep(100);

                        elapsedTime = elapsedTime + 100;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so MainActivity opens even if the wait is interrupted;
                    // finish removes the splash from the back stack.
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            }
        };
        t.start();
    }
}

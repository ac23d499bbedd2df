/*
 * Shows the splash layout, then, after a two-second wait on a background thread, opens
 * MainActivity with no animation and finishes. Leaving the screen before the wait ends cancels
 * that launch. Loading the class also loads the native vban-lib library.
 */
package com.velbelix.vbanreceptorlite;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import velbelix.vbanreceptorlite.R;

public class SplashScreenActivity extends AppCompatActivity
{

    public Thread launchThread;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
    }

    @Override
    public void onStart() {
        super.onStart();
        launchThread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait() needs the thread's own monitor. onStop interrupts the wait, and the
                    // next onStart waits and launches anew.
                    synchronized (this) {
                        wait(2000);
                    }
                } catch (InterruptedException ex) {
                    return;
                }
                Intent intent = new Intent();
                // SplashScreenActivity.this is needed because plain this inside the anonymous
                // Thread refers to the thread.
                intent.setClass(SplashScreenActivity.this, MainActivity.class);
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);

                finish();
                startActivity(intent);
            }
        };

        launchThread.start();
    }

    @Override
    public void onStop() {
        // An interrupt during the wait throws InterruptedException, so run returns without
        // launching. After the launch the interrupt has no effect.
        launchThread.interrupt();
        super.onStop();
    }

    static {
        // Runs once, when the class is initialized, before any of its methods execute.
        System.loadLibrary("vban-lib");
    }
}

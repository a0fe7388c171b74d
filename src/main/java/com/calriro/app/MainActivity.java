/*
 * Hosts the web bridge and registers the two plugins, lets the window appear over the lock screen
 * and wakes the screen. It starts the monitoring service when the user has enabled it and it is
 * not running. Resume and pause report UI visibility to QuakeService. Alarm intents, whether at
 * launch or through onNewIntent, switch extra window flags on or off.
 */
package com.calriro.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pluginler super.onCreate öncesi kaydedilir
        registerPlugin(EEWAlarm.class);
        registerPlugin(QuakeServicePlugin.class);
        super.onCreate(savedInstanceState);
        // Kilitli ekranda göster + ekranı uyandır (API 27 öncesinde pencere bayraklarıyla)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        applyEewFlags(getIntent());
        // Kullanıcı sürekli izlemeyi açtıysa ve servis çalışmıyorsa başlat.
        if (ServiceState.enabled(this) && !ServiceState.isRunning()) {
            ServiceState.start(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps later getIntent calls in step with the alarm launch that
        // reused this activity.
        setIntent(intent);
        applyEewFlags(intent);
    }

    /** Arayüzün görünürlüğünü servise bildirir. */
    @Override
    public void onResume() { super.onResume(); QuakeService.onUiVisible(true); }

    @Override
    public void onPause() { QuakeService.onUiVisible(false); super.onPause(); }

    private void applyEewFlags(Intent i) {
        // An intent without a true "eew" extra clears dismiss-keyguard and keep-screen-on, but
        // show-when-locked stays in place.
        if (i != null && i.getBooleanExtra("eew", false)) {
            // EEW tetiklemesi — kilitli ekranda göster + ekranı açık tut
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        } else {
            // Normal açılış — flags kaldır
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
    }
}

/*
 * Routes notification button broadcasts to the running QuakeService when one exists. PAUSE stops
 * the service but leaves K_ENABLED as it was, unlike the plugin's stop, so a later boot, update or
 * retry alarm can start it again.
 */
package com.calriro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Bildirim düğmelerini dinler:
 *  - ACK: uyarı "gördüm" olarak işaretlenir; servis çalışmıyorsa onay
 *    doğrudan SharedPreferences'a yazılır;
 *  - PAUSE: uyarı onaylanır ve servis durdurulur.
 */
public class ServiceActionReceiver extends BroadcastReceiver {

  static final String ACTION_ACK = "com.calriro.app.ACK";
  static final String ACTION_PAUSE = "com.calriro.app.PAUSE";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    QuakeService s = ServiceState.running;
    if (ACTION_ACK.equals(action)) {
      if (s != null) {
        s.ack(false);
      } else {
        ServiceState.sp(context).edit().putBoolean(ServiceState.K_LAST_ACKED, true).apply();
      }
    } else if (ACTION_PAUSE.equals(action)) {
      if (s != null) s.ack(false);
      else ServiceState.sp(context).edit().putBoolean(ServiceState.K_LAST_ACKED, true).apply();
      ServiceState.stop(context);
    }
  }
}

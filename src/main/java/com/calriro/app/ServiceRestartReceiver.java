/*
 * Brings the foreground service back on boot, package replacement or its own retry alarm, but only
 * while the stored enabled flag is true and no live service exists. A failed start sets one alarm
 * for 15 minutes later that sends ACTION_RETRY back to this receiver. Retries therefore repeat
 * every 15 minutes until a start succeeds, enabled is turned off, or the plugin's stop cancels the
 * alarm.
 */
package com.calriro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Açılışta, uygulama güncellendikten sonra ve yeniden deneme alarmında
 * servisi kendiliğinden geri getirir — kullanıcı servisi etkin bıraktıysa.
 * Başlatma başarısız olursa yeniden deneme alarmı kurulur.
 */
public class ServiceRestartReceiver extends BroadcastReceiver {

  static final String ACTION_RETRY = "com.calriro.app.RETRY_START";
  /**
   * Together with the action, this fixed request code makes scheduling and cancelling refer to the
   * same PendingIntent.
   */
  private static final int PI_RETRY = 9401;

  @Override
  public void onReceive(Context ctx, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
    boolean update = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
    boolean retry = ACTION_RETRY.equals(action);
    if (!boot && !update && !retry) return;
    if (!ServiceState.enabled(ctx)) return;
    if (ServiceState.isRunning()) return; // servis canlı → yapılacak iş yok
    if (ServiceState.start(ctx)) {
      cancelRetry(ctx);
      Log.i("CalriRo", "servis baslatildi: " + action);
    } else {
      scheduleRetry(ctx);
    }
  }

  /** 15 dakika sonra yeniden başlatmayı deneyen, boşta da tetiklenen alarm kurar. */
  static void scheduleRetry(Context ctx) {
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      PendingIntent pi = retryIntent(ctx);
      // setAndAllowWhileIdle can fire during idle mode; reusing the same PendingIntent replaces
      // any earlier retry alarm instead of adding another.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + 15 * 60_000L, pi);
      Log.w("CalriRo", "servis baslatilamadi; 15 dk sonra yeniden denenecek");
    } catch (Exception e) {
      Log.w("CalriRo", "yeniden deneme alarmi: " + e);
    }
  }

  /** Bekleyen yeniden deneme alarmını iptal eder. */
  static void cancelRetry(Context ctx) {
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      am.cancel(retryIntent(ctx));
    } catch (Exception ignore) {}
  }

  private static PendingIntent retryIntent(Context ctx) {
    return PendingIntent.getBroadcast(ctx, PI_RETRY,
      new Intent(ctx, ServiceRestartReceiver.class).setAction(ACTION_RETRY),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}

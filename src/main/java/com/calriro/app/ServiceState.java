/*
 * Holds process-wide links between the service, the plugin and the UI as volatile static fields,
 * plus the keys and helpers for the sd_service preference file. Receivers and the plugin read
 * running and plugin without locks, so each reader copies the field to a local and null-checks it.
 * The last alert is kept as JSON text and parsed again on every read.
 */
package com.calriro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Sürece ait iletişim noktası ve kalıcı yapılandırma/son-uyarı deposu;
 * servis ile JS köprüsü arasında bağlantı kurar.
 */
final class ServiceState {

  private ServiceState() {}

  static final String PREFS = "sd_service";

  // yapılandırma
  static final String K_ENABLED = "enabled";
  static final String K_SERVER = "serverUrl";
  static final String K_LAT = "lat";
  static final String K_LON = "lon";
  static final String K_LOC_LABEL = "locLabel";
  static final String K_NEAR_KM = "nearRadiusKm";
  static final String K_FELT_MMI = "feltMinMmi";
  static final String K_NOTIFY = "notifyQuakes";
  static final String K_PREF_BIG = "prefBig";
  static final String K_PREF_NEARBY = "prefNearby";
  static final String K_VOICE = "voiceGuide";
  static final String K_VIBRATE = "sosAlarm";
  static final String K_RELIABLE = "reliable";
  static final String K_LANG = "lang";
  static final String K_SINCE = "since";

  // son uyarı
  static final String K_LAST_AT = "lastAlertAt";
  static final String K_LAST_ALERT = "lastAlert"; // JSON metni
  static final String K_LAST_ACKED = "lastAlertAcked";

  /**
   * Callers copy this into a local before the null check, so a concurrent clear cannot cause a
   * null dereference between the check and the call.
   */
  static volatile QuakeService running;
  static volatile QuakeServicePlugin plugin;
  static volatile boolean uiVisible;

  /** Ön plan servisini başlatır; başarısızlıkta false döner. */
  static boolean start(Context ctx) {
    try {
      // startForegroundService can throw when the system refuses a background start, and that
      // comes back as false; true only means the request was accepted, not that the service is
      // running yet.
      ContextCompat.startForegroundService(ctx,
        new Intent(ctx, QuakeService.class));
      return true;
    } catch (Exception e) {
      Log.w("CalriRo", "Servis başlatılamadı: " + e);
      return false;
    }
  }

  /** Servisi durdurur; hatalar yok sayılır. */
  static void stop(Context ctx) {
    try { ctx.stopService(new Intent(ctx, QuakeService.class)); } catch (Exception ignore) {}
  }

  static SharedPreferences sp(Context ctx) {
    // Going through the application context keeps every caller on the same preference file,
    // whichever component supplies the context.
    return ctx.getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean enabled(Context ctx) {
    return sp(ctx).getBoolean(K_ENABLED, false);
  }

  static boolean isRunning() {
    QuakeService s = running;
    return s != null && s.isAliveService();
  }

  static JSONObject lastAlert(Context ctx) {
    String raw = sp(ctx).getString(K_LAST_ALERT, null);
    // A missing, empty or unparsable value all read as no alert.
    if (raw == null || raw.isEmpty()) return null;
    try { return new JSONObject(raw); } catch (Exception e) { return null; }
  }

  /** Olayı köprü üzerinden JS'e gönder (köprü yoksa sessizce geçilir). */
  static void emit(String event, JSONObject data) {
    QuakeServicePlugin p = plugin;
    if (p != null && data != null && event != null) p.emit(event, data);
  }

  static String manufacturer() {
    // Locale.ROOT keeps the lower-casing independent of the device language.
    return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
  }
}

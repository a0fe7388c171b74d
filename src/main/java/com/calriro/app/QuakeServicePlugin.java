/*
 * Exposes the quake service to the JavaScript side. The plugin methods write settings into the
 * preference file owned by ServiceState, start or stop the foreground service, and read back its
 * state and the last stored alert; the rest open system settings screens. load() publishes this
 * instance in ServiceState.plugin so the service can push events through emit(), which hops to the
 * main thread and converts payloads with toJs(). Changes reach a live service through
 * ServiceState.running, which is null when no service instance exists. Failures are caught and
 * returned as rejections carrying the exception message.
 */
package com.calriro.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * JS tarafına registerPlugin('QuakeService') ile açılan köprü.
 */
@CapacitorPlugin(name = "QuakeService")
public class QuakeServicePlugin extends Plugin {

  @Override
  public void load() {
    // Until this runs, ServiceState.emit finds no plugin and drops every event.
    ServiceState.plugin = this;
  }

  private SharedPreferences sp() {
    return ServiceState.sp(getContext());
  }

  @PluginMethod
  public void configure(PluginCall call) {
    // Only options present in the call are written, so a partial update leaves the other stored
    // settings untouched; all edits go through one editor and are applied together before the
    // running service re-reads them.
    try {
      SharedPreferences.Editor ed = sp().edit();
      String server = call.getString("serverUrl");
      if (server != null) ed.putString(ServiceState.K_SERVER, server);

      // A location option that is present but null, lacks lat or lon, or is out of range (for
      // example lat 91) clears the stored coordinates; omitting the option keeps the old ones.
      if (call.hasOption("location")) {
        JSObject loc = call.getObject("location");
        Double lat = loc == null || loc.isNull("lat") ? null : loc.getDouble("lat");
        Double lon = loc == null || loc.isNull("lon") ? null : loc.getDouble("lon");
        if (lat != null && lon != null
          && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
          // Coordinates are narrowed to float, which keeps about five decimal places for a value
          // like 41.01234.
          ed.putFloat(ServiceState.K_LAT, lat.floatValue());
          ed.putFloat(ServiceState.K_LON, lon.floatValue());
        } else {
          ed.remove(ServiceState.K_LAT).remove(ServiceState.K_LON);
        }
      }

      Boolean notify = call.getBoolean("notifyQuakes");
      if (notify != null) ed.putBoolean(ServiceState.K_NOTIFY, notify);
      Boolean pBig = call.getBoolean("prefBig");
      if (pBig != null) ed.putBoolean(ServiceState.K_PREF_BIG, pBig);
      Boolean pNear = call.getBoolean("prefNearby");
      if (pNear != null) ed.putBoolean(ServiceState.K_PREF_NEARBY, pNear);
      Boolean voice = call.getBoolean("voiceGuide");
      if (voice != null) ed.putBoolean(ServiceState.K_VOICE, voice);
      // The sosAlarm option is stored under K_VIBRATE.
      Boolean vibrate = call.getBoolean("sosAlarm");
      if (vibrate != null) ed.putBoolean(ServiceState.K_VIBRATE, vibrate);
      Boolean reliable = call.getBoolean("reliable");
      if (reliable != null) ed.putBoolean(ServiceState.K_RELIABLE, reliable);
      Boolean enabled = call.getBoolean("enabled");
      if (enabled != null) ed.putBoolean(ServiceState.K_ENABLED, enabled);
      Double near = call.getDouble("nearRadiusKm");
      if (near != null) ed.putFloat(ServiceState.K_NEAR_KM, near.floatValue());
      Double felt = call.getDouble("feltMinMmi");
      if (felt != null) ed.putFloat(ServiceState.K_FELT_MMI, felt.floatValue());
      String lang = call.getString("lang");
      if (lang != null) ed.putString(ServiceState.K_LANG, lang);
      // apply() updates the in-memory preferences at once and writes to disk later, so applyConfig
      // below already sees the new values.
      ed.apply();

      QuakeService s = ServiceState.running;
      if (s != null) s.applyConfig();
      call.resolve();
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    try {
      // Enabled is saved before the start attempt, so if this start fails, the restart receiver
      // can still bring the service back after boot or an update.
      sp().edit().putBoolean(ServiceState.K_ENABLED, true).apply();
      // started only means startForegroundService did not throw, and running may still be false
      // right after the request; a success also cancels any pending retry alarm.
      boolean started = ServiceState.start(getContext());
      if (started) ServiceRestartReceiver.cancelRetry(getContext());
      JSObject out = new JSObject();
      out.put("started", started);
      out.put("running", ServiceState.isRunning());
      call.resolve(out);
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    try {
      // Yalnız servis durdurulmaz — "devre dışı" açık tercih olarak
      // saklanır ki kendiliğinden yeniden başlatma (önyükleme, uygulama
      // güncellemesi, yeniden deneme alarmı) geri getirmesin.
      sp().edit().putBoolean(ServiceState.K_ENABLED, false).apply();
      // The retry alarm is cancelled before stopping so it cannot start the service again.
      ServiceRestartReceiver.cancelRetry(getContext());
      ServiceState.stop(getContext());
      call.resolve();
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void getState(PluginCall call) {
    try {
      Context ctx = getContext();
      SharedPreferences sp = sp();
      QuakeService s = ServiceState.running;
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      JSObject out = new JSObject();
      out.put("available", true);
      out.put("running", ServiceState.isRunning());
      out.put("enabled", sp.getBoolean(ServiceState.K_ENABLED, false));
      // "kapali" is reported when no service instance exists, and since is 0 then.
      out.put("state", s != null ? s.stateName() : "kapali");
      out.put("since", s != null ? s.sinceMs() : 0L);
      // This carries isIgnoringBatteryOptimizations, so true means the app is on the exemption
      // list; it is false when no PowerManager is available.
      out.put("batteryOptimized", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
      // Below API 34 there is no separate full-screen grant, so the flag is reported as true.
      out.put("fullScreenGranted",
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || (nm != null && nm.canUseFullScreenIntent()));
      out.put("notificationsGranted", canNotify(ctx));
      out.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
      // reliable defaults to true when never configured, while enabled defaults to false.
      out.put("reliable", sp.getBoolean(ServiceState.K_RELIABLE, true));
      JSONObject last = ServiceState.lastAlert(ctx);
      // Without a stored alert, acked is still sent as true and lastAlert and lastAlertAt are left
      // out, so the UI has nothing pending.
      if (last != null) {
        out.put("lastAlert", toJs(last));
        out.put("lastAlertAt", sp.getLong(ServiceState.K_LAST_AT, 0L));
        out.put("acked", sp.getBoolean(ServiceState.K_LAST_ACKED, true));
      } else {
        out.put("acked", true);
      }
      call.resolve(out);
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void getLastEvent(PluginCall call) {
    try {
      JSONObject last = ServiceState.lastAlert(getContext());
      JSObject out = new JSObject();
      // A missing alert and stored JSON that fails to parse both give has:false and no other
      // field.
      if (last == null) {
        out.put("has", false);
      } else {
        out.put("has", true);
        out.put("alert", toJs(last));
        out.put("at", sp().getLong(ServiceState.K_LAST_AT, 0L));
        out.put("acked", sp().getBoolean(ServiceState.K_LAST_ACKED, true));
      }
      call.resolve(out);
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void ack(PluginCall call) {
    try {
      // The acknowledgement is saved first so it holds even with no running service; a null from
      // getBoolean counts as false through Boolean.TRUE.equals.
      sp().edit().putBoolean(ServiceState.K_LAST_ACKED, true).apply();
      QuakeService s = ServiceState.running;
      boolean keepNotification = Boolean.TRUE.equals(call.getBoolean("keepNotification", false));
      if (s != null) s.ack(keepNotification);
      call.resolve();
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void scheduleTest(PluginCall call) {
    // This method has no try/catch and rejects at once when no service instance exists.
    QuakeService s = ServiceState.running;
    if (s == null) {
      call.reject("servis calismiyor");
      return;
    }
    int delay = call.getInt("delaySec", 15);
    // The delay is clamped to 5–120 seconds, so 2 becomes 5 and 300 becomes 120; the clamped value
    // is returned so the UI shows the real delay.
    if (delay < 5) delay = 5;
    if (delay > 120) delay = 120;
    s.scheduleTest(delay);
    JSObject out = new JSObject();
    out.put("ok", true);
    out.put("delaySec", delay);
    call.resolve(out);
  }

  @PluginMethod
  public void requestBatteryOptimization(PluginCall call) {
    try {
      // The direct exemption dialog is tried first; if launching it throws, the app details screen
      // is opened instead, and only a second failure rejects.
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getContext().getPackageName()));
      getActivity().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      try {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(i);
        call.resolve();
      } catch (Exception e2) {
        call.reject(String.valueOf(e2.getMessage()));
      }
    }
  }

  /** OEM "arka plan koruma" ekranları (Xiaomi/Redmi/POCO, Huawei, Oppo,
   *  Vivo, Samsung, OnePlus). Hiçbiri bulunmazsa → uygulama detay sayfası. */
  @PluginMethod
  public void openOemSettings(PluginCall call) {
    // Each entry is package/activity; list order sets priority, and only the first entry that
    // resolves on this device is launched.
    String[] known = new String[]{
      "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
      "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
      "com.huawei.systemmanager/com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
      "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
      "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
      "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity",
      "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
      "com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity",
      "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity",
      "com.oneplus.security/com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
    };
    try {
      for (String comp : known) {
        // The string is split at the first slash: the part before it is the package and the rest
        // is the class name.
        Intent i = new Intent().setClassName(
          comp.substring(0, comp.indexOf('/')),
          comp.substring(comp.indexOf('/') + 1));
        if (getContext().getPackageManager().resolveActivity(i, 0) != null) {
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivity().startActivity(i);
          call.resolve();
          return;
        }
      }
      // This is reached only when no listed component resolves.
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void openFullScreenSettings(PluginCall call) {
    try {
      Intent i;
      // From API 34 a dedicated full-screen-intent permission screen exists; older versions open
      // the app's notification settings instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getContext().getPackageName()));
      } else {
        i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      }
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    try {
      Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  /** Olayı ana iş parçacığı üzerinden JS dinleyicilerine gönderir. */
  void emit(String event, JSONObject data) {
    // Posting to the main looper lets the service call this from any thread; a failure inside
    // notifyListeners is swallowed, so the event is lost.
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        notifyListeners(event, toJs(data));
      } catch (Exception e) {
        // köprü yoksa sessizce geç
      }
    });
  }

  /**
   * Copies top-level keys only, passing nested org.json values through as they are; null input
   * gives an empty object, and a JSONException ends the copy with the keys copied so far.
   */
  private static JSObject toJs(JSONObject o) {
    JSObject out = new JSObject();
    if (o == null) return out;
    try {
      Iterator<String> keys = o.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        out.put(k, o.get(k));
      }
    } catch (Exception ignore) {
      // JSONException yok sayılır
    }
    return out;
  }

  private static boolean canNotify(Context ctx) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions always count
    // as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
      == PackageManager.PERMISSION_GRANTED;
  }
}

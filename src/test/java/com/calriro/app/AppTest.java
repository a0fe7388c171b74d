/*
 * Exercises MainActivity with the real bridge, posting plugin calls through the host as the web
 * layer does. The tests cover the lock-screen handling of the activity and its window, and the
 * full-screen notification and volume call of the EEWAlarm plugin. They also cover the settings
 * screens both plugins open and their fallbacks, and how configure writes preferences. Finally,
 * they check service start and stop with the cancelled retry, the state and last-event reports,
 * and the range of the test-alarm delay.
 */
package com.calriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity with the real bridge; plugin calls posted as the web layer posts them. */
public class AppTest extends HostTest {

  /**
   * Launching with enabled stored starts the service. After the button on 9100 destroys it,
   * closing and reopening the app starts it again.
   */
  @Test public void launchRegistersBothPluginsAndStartsAnEnabledService() {
    prefs().edit().putBoolean("enabled", true).commit();
    launch(null);
    // At the default SDK level the activity asks for these behaviours through its own setters.
    assertTrue(shadowOf(host.activity.get()).getShowWhenLocked());
    assertTrue(shadowOf(host.activity.get()).getTurnScreenOn());
    assertEquals("reconnecting", data("QuakeService", "getState", "{}").optString("state"));
    assertTrue(call("EEWAlarm", "cancel", "{}").optBoolean("success"));
    assertNotNull(host.service);
    assertTrue(ServiceState.isRunning());
    assertTrue(host.tap(9100, "Duraklat"));
    assertNull(host.service);
    host.close();
    host.open();
    assertNotNull(host.service);
    assertTrue(data("QuakeService", "getState", "{}").optBoolean("running"));
    // With SDK_INT set to O, the relaunched activity is expected to set the same behaviours as
    // window flags instead.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
    host.close();
    host.open();
    int lock = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
    assertEquals(lock, host.activity.get().getWindow().getAttributes().flags & lock);
  }

  @Test public void alarmIntentAddsLockScreenFlagsAndPlainIntentClearsThem() {
    int added = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    launch(new Intent().putExtra("eew", true));
    assertEquals(added, host.activity.get().getWindow().getAttributes().flags & added);
    // A plain intent leaves only FLAG_SHOW_WHEN_LOCKED of the three flags. An alarm intent sets
    // all three again and becomes the activity's intent.
    host.activity.newIntent(new Intent());
    assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
        host.activity.get().getWindow().getAttributes().flags & added);
    host.activity.newIntent(new Intent().putExtra("eew", true));
    assertEquals(added, host.activity.get().getWindow().getAttributes().flags & added);
    assertTrue(host.activity.get().getIntent().getBooleanExtra("eew", false));
  }

  @Test public void showPostsTheFullScreenAlarmWithDefaultTextsAndCancelRemovesIt() throws Exception {
    launch(null);
    assertTrue(data("EEWAlarm", "show", "{}").optBoolean("ok"));
    Notification n = shown(9002);
    assertEquals("eew_fullscreen", n.getChannelId());
    assertEquals("DEPREM UYARISI", text(n, Notification.EXTRA_TITLE));
    assertTrue(shadowOf(n.fullScreenIntent).getSavedIntent().getBooleanExtra("eew", false));
    data("EEWAlarm", "show", "{\"title\":\"T\",\"body\":\"B\"}");
    // A second show replaces the first under the same id 9002 rather than adding one, and its body
    // is the given text.
    assertEquals(1, host.notifications().getActiveNotifications().length);
    assertEquals("B", text(shown(9002), Notification.EXTRA_TEXT));
    data("EEWAlarm", "cancel", "{}");
    assertNull(shown(9002));
  }

  /**
   * maxVolume raises the media stream to its maximum and leaves the alarm stream at 0.
   */
  @Test public void maxVolumeRaisesOnlyMediaVolume() {
    launch(null);
    AudioManager am = host.app.getSystemService(AudioManager.class);
    data("EEWAlarm", "maxVolume", "{}");
    assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(0, am.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  /**
   * Returns the last activity the host saw started, taken as the one this call opened; the list
   * lookup throws if nothing was started.
   */
  private Intent opened(String plugin, String method) {
    data(plugin, method, "{}");
    return host.started.get(host.started.size() - 1);
  }

  @Test public void settingsScreensOpenForThisPackage() {
    launch(null);
    Uri pkg = Uri.parse("package:com.calriro.app");
    Intent i = opened("EEWAlarm", "openAppSettings");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    assertEquals(pkg, i.getData());
    i = opened("QuakeService", "openNotificationSettings");
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
    assertEquals("com.calriro.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        opened("QuakeService", "openFullScreenSettings").getAction());
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        opened("QuakeService", "requestBatteryOptimization").getAction());
    // The OEM call ends on the application details screen when no other screen is registered.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        opened("QuakeService", "openOemSettings").getAction());
  }

  @Test public void settingsFallBackWhenTheFirstScreenDoesNotResolve() {
    launch(null);
    // checkActivities(true) makes starting an activity fail when no activity resolves the intent,
    // so the first call reports no success.
    shadowOf(host.app).checkActivities(true);
    assertFalse(call("QuakeService", "requestBatteryOptimization", "{}").optBoolean("success"));
    ResolveInfo details = new ResolveInfo();
    details.activityInfo = shadowOf(host.app.getPackageManager())
        .addActivityIfNotPresent(new ComponentName("com.android.settings", "Details"));
    // Once the details screen resolves for this package, the battery call falls back to it.
    shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.calriro.app")), details);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        opened("QuakeService", "requestBatteryOptimization").getAction());
    ComponentName huawei = new ComponentName("com.huawei.systemmanager",
        "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
    // With two vendor screens registered, the app is expected to open the component held in the
    // first variable.
    shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(huawei);
    shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
        "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
    assertEquals(huawei, opened("QuakeService", "openOemSettings").getComponent());
  }

  /**
   * Only keys present in the options are written: prefNearby stays absent, and lat, lon and lang
   * keep their values.
   */
  @Test public void configureStoresOnlyTheOptionsGiven() {
    launch(null);
    prefs().edit().putFloat("lat", 40f).putFloat("lon", 30f).putString("lang", "tr").commit();
    data("QuakeService", "configure", "{\"prefBig\":false,\"nearRadiusKm\":100}");
    assertEquals(100f, prefs().getFloat("nearRadiusKm", 0), 0);
    assertFalse(prefs().getBoolean("prefBig", true));
    assertEquals(40f, prefs().getFloat("lat", 0), 0);
    assertEquals("tr", prefs().getString("lang", null));
    assertFalse(prefs().contains("prefNearby"));
    // A latitude of 91 is out of range, so the stored location is removed. An explicit null
    // location removes it as well.
    data("QuakeService", "configure", "{\"location\":{\"lat\":91,\"lon\":29}}");
    assertFalse(prefs().contains("lat"));
    prefs().edit().putFloat("lat", 40f).putFloat("lon", 30f).commit();
    data("QuakeService", "configure", "{\"location\":null}");
    assertFalse(prefs().contains("lon"));
  }

  /**
   * A location missing lon, or with lon null, removes both stored coordinates, while the other
   * options in the same call are still written.
   */
  @Test public void configureWithAnIncompleteLocationClearsItAndStoresTheRest() {
    launch(null);
    prefs().edit().putFloat("lat", 40f).putFloat("lon", 30f).commit();
    data("QuakeService", "configure", "{\"location\":{\"lat\":41.0},\"lang\":\"en\"}");
    assertFalse(prefs().contains("lat") || prefs().contains("lon"));
    assertEquals("en", prefs().getString("lang", null));
    prefs().edit().putFloat("lat", 40f).putFloat("lon", 30f).commit();
    data("QuakeService", "configure", "{\"location\":{\"lat\":41.0,\"lon\":null},\"sosAlarm\":false}");
    assertFalse(prefs().contains("lat") || prefs().contains("lon"));
    assertFalse(prefs().getBoolean("sosAlarm", true));
  }

  @Test public void startAndStopStoreEnabledAndRunTheService() {
    launch(null);
    // A pending restart retry is cancelled both by start and by stop, so no alarm stays scheduled.
    // The start answer says started but not yet running.
    ServiceRestartReceiver.scheduleRetry(host.app);
    JSONObject started = data("QuakeService", "start", "{}");
    assertTrue(started.optBoolean("started"));
    assertFalse(started.optBoolean("running"));
    assertTrue(prefs().getBoolean("enabled", false));
    assertTrue(ServiceState.isRunning());
    assertTrue(shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    ServiceRestartReceiver.scheduleRetry(host.app);
    data("QuakeService", "stop", "{}");
    assertFalse(prefs().getBoolean("enabled", true));
    assertNull(host.service);
    assertFalse(ServiceState.isRunning());
    assertTrue(shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
  }

  @Test public void getStateAndGetLastEventReportTheServiceAndTheStoredAlert() {
    launch(null);
    // Without a stored alert, getLastEvent answers exactly {"has":false}, and getState counts as
    // acknowledged with no lastAlert.
    assertEquals("{\"has\":false}", data("QuakeService", "getLastEvent", "{}").toString());
    JSONObject idle = data("QuakeService", "getState", "{}");
    assertTrue(idle.optBoolean("acked"));
    assertFalse(idle.has("lastAlert"));
    // With a stored alert and a running service, getState joins the service fields, the maker
    // Robolectric reports and the stored alert, its time and its ack flag.
    prefs().edit().putString("lastAlert", "{\"id\":\"q1\",\"tier\":\"uyari\"}").putLong("lastAlertAt", 1234L)
        .putBoolean("lastAlertAcked", false).commit();
    data("QuakeService", "start", "{}");
    JSONObject s = data("QuakeService", "getState", "{}");
    assertTrue(s.optBoolean("running") && s.optBoolean("enabled") && s.optBoolean("reliable"));
    assertEquals("reconnecting", s.optString("state"));
    assertTrue(s.optLong("since") > 0);
    assertEquals("robolectric", s.optString("manufacturer"));
    assertTrue(s.has("batteryOptimized") && s.has("fullScreenGranted") && s.has("notificationsGranted"));
    assertEquals("uyari", s.optJSONObject("lastAlert").optString("tier"));
    assertEquals(1234L, s.optLong("lastAlertAt"));
    assertFalse(s.optBoolean("acked"));
    JSONObject last = data("QuakeService", "getLastEvent", "{}");
    assertEquals("q1", last.optJSONObject("alert").optString("id"));
    assertEquals(1234L, last.optLong("at"));
    assertFalse(last.optBoolean("acked"));
    // A lastAlert that is not valid JSON is reported as no event.
    prefs().edit().putString("lastAlert", "{bozuk").commit();
    assertFalse(data("QuakeService", "getLastEvent", "{}").optBoolean("has"));
  }

  @Test public void scheduleTestRejectsWithoutAServiceAndClampsItsDelay() {
    launch(null);
    // Without a running service the call is rejected with this message.
    JSONObject rejected = call("QuakeService", "scheduleTest", "{}");
    assertFalse(rejected.optBoolean("success"));
    assertEquals("servis calismiyor", rejected.optJSONObject("error").optString("message"));
    data("QuakeService", "start", "{}");
    // The delay is clamped to 5..120 seconds with 15 as the default: 2 becomes 5, and 300 becomes
    // 120.
    assertEquals(5, data("QuakeService", "scheduleTest", "{\"delaySec\":2}").optInt("delaySec"));
    assertEquals(120, data("QuakeService", "scheduleTest", "{\"delaySec\":300}").optInt("delaySec"));
    assertEquals(15, data("QuakeService", "scheduleTest", "{}").optInt("delaySec"));
  }
}

/*
 * Drives the app's alarm path end to end through the host. A test alarm scheduled on the running
 * service fires while the app is in the background. The tests then check what it raises: the
 * notification, alarm volume, speech, vibration, screen wake lock and looping media player. They
 * also check how acknowledgement by plugin call or notification button ends the alarm, and how
 * boot, update and retry broadcasts start the service or schedule a retry. The small readers at
 * the top sample Robolectric's shadows directly.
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
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** The full alarm, its acknowledgement, the notification buttons and the automatic restart. */
public class AlarmTest extends HostTest {

  private AudioManager audio() { return host.app.getSystemService(AudioManager.class); }

  private boolean vibrating() { return shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating(); }

  /**
   * True only when the latest wake lock carries the screen tag and is still held; earlier locks
   * are never examined.
   */
  private boolean screenLockHeld() {
    PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
    return "CalriRo:ekran".equals(shadowOf(wl).getTag()) && wl.isHeld();
  }

  /**
   * Reads the most recently created engine, so a new engine's list replaces the old one.
   */
  private List<String> spoken() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
  }

  /** A test alarm scheduled through the plugin fires while the user is away. */
  private Notification testAlarm(String options) throws IOException {
    // The alarm is scheduled after home(), so it fires with the activity stopped. The five-second
    // delay is then advanced before waiting for notification 9200.
    startService(options);
    host.home();
    data("QuakeService", "scheduleTest", "{\"delaySec\":5}");
    advance(5);
    until(() -> shown(9200) != null);
    return shown(9200);
  }

  /**
   * Checks that the alarm plays in a loop, speaks, vibrates and holds the screen lock. Thirty
   * seconds later the player has ended, the alarm volume is 0 and the lock is released, while
   * notification 9200 stays.
   */
  @Test public void scheduledTestRaisesTheFullAlarmAndStopsAfterThirtySeconds() throws Exception {
    Notification n = testAlarm("");
    assertEquals("[TEST] Deprem Simülasyonu", text(n, Notification.EXTRA_TITLE));
    assertEquals("sd_kritik", n.getChannelId());
    assertTrue(shadowOf(n.fullScreenIntent).getSavedIntent().getBooleanExtra("eew", false));
    assertTrue(shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("alert_json").contains("\"test\":true"));
    // The alarm volume is raised to 80% of its maximum, truncated: a maximum of 7 would give 5.
    assertEquals((int) (audio().getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8),
        audio().getStreamVolume(AudioManager.STREAM_ALARM));
    until(() -> !spoken().isEmpty());
    assertEquals("Test. Deprem uyarısı. Bu bir testtir.", spoken().get(0));
    assertTrue(vibrating());
    assertTrue(screenLockHeld());
    ShadowMediaPlayer player = shadowOf(host.player());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    assertTrue(host.player().isLooping());
    advance(30);
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_ALARM));
    assertFalse(screenLockHeld());
    assertNotNull(shown(9200));
  }

  /**
   * The second alert arrives 20 seconds into the first alarm. Twenty-five seconds later, 45 after
   * the first start, the sound still plays, so the 30 seconds count from the new alert. It has
   * ended 31 seconds after that alert, with the alarm stream back at 0.
   */
  @Test public void anAlarmDuringAnotherRunsItsOwnThirtySecondsAndRestoresTheMutedVolume() throws Exception {
    testAlarm("");
    advance(20);
    server.publish(quake("quake", "k2", 6.1, 40.5, 29.3, System.currentTimeMillis()));
    until(() -> text(shown(9200), Notification.EXTRA_TITLE).startsWith("KRİTİK"));
    // A short real-time run lets the new alarm start up before the clock jumps.
    host.run(200);
    advance(25);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(host.player()).getState());
    advance(6);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player()).getState());
    assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_ALARM));
  }

  @Test public void alarmWithoutPlayerPostsTheSoundFallbackAndSkipsTurnedOffParts() throws Exception {
    // Registering an IOException for the alarm file makes the player fail on it, so the app must
    // post notification 9201 on the sd_kritik_ses channel instead.
    ShadowMediaPlayer.addException(DataSource.toDataSource(
        org.robolectric.RuntimeEnvironment.getApplication(),
        Uri.parse("android.resource://com.calriro.app/" + R.raw.alarm)), new IOException("yok"));
    launch(null);
    // With voiceGuide and sosAlarm off, the test expects no speech, no vibration and the alarm
    // volume left at the 3 set here.
    audio().setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
    testAlarm(",\"voiceGuide\":false,\"sosAlarm\":false,\"lang\":\"en\"");
    Notification fallback = shown(9201);
    assertEquals("sd_kritik_ses", fallback.getChannelId());
    assertEquals("Earthquake alert", text(fallback, Notification.EXTRA_TITLE));
    assertEquals("[TEST] Earthquake Simulation", text(shown(9200), Notification.EXTRA_TITLE));
    host.run(2000);
    assertFalse(vibrating());
    assertTrue(spoken().isEmpty());
    assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_ALARM));
  }

  /**
   * An ack with keepNotification ends the alarm and stores the acknowledgement but keeps 9200. A
   * plain ack then removes 9200 while 9100 stays.
   */
  @Test public void ackStopsTheAlarmAndRemovesAlertsUnlessKept() throws Exception {
    testAlarm("");
    data("QuakeService", "ack", "{\"keepNotification\":true}");
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player()).getState());
    assertTrue(prefs().getBoolean("lastAlertAcked", false));
    assertTrue(data("QuakeService", "getLastEvent", "{}").optBoolean("acked"));
    assertNotNull(shown(9200));
    data("QuakeService", "ack", "{}");
    assertNull(shown(9200));
    assertNotNull(shown(9100));
  }

  @Test public void okButtonStopsTheAlarmAndPauseStopsTheService() throws Exception {
    testAlarm("");
    assertTrue(host.tap(9200, "Tamam, alarmı durdur"));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player()).getState());
    assertTrue(prefs().getBoolean("lastAlertAcked", false));
    // The button tapped on 9100 destroys the service and removes its notification but leaves
    // enabled stored as true.
    assertTrue(host.tap(9100, "Duraklat"));
    assertNull(host.service);
    assertNull(shown(9100));
    assertTrue(prefs().getBoolean("enabled", false));
  }

  @Test public void buttonsWithoutAServiceStoreOnlyTheAck() {
    launch(null);
    Intent pause = new Intent(host.app, ServiceActionReceiver.class).setAction(ServiceActionReceiver.ACTION_PAUSE);
    // onReceive is called directly, so neither a service nor broadcast delivery is involved.
    // Clearing the preferences in between makes the second assertion depend on the ACK action
    // alone.
    new ServiceActionReceiver().onReceive(host.app, pause);
    assertTrue(prefs().getBoolean("lastAlertAcked", false));
    prefs().edit().clear().commit();
    new ServiceActionReceiver().onReceive(host.app, new Intent(ServiceActionReceiver.ACTION_ACK));
    assertTrue(prefs().getBoolean("lastAlertAcked", false));
  }

  @Test public void tappingTheAlertOpensTheAppWithAlarmFlags() throws Exception {
    testAlarm("");
    // A tap on the body reaches the running MainActivity as a new intent with eew set, and the
    // window then keeps the screen on.
    assertTrue(host.tap(9200, null));
    assertTrue(host.activity.get().getIntent().getBooleanExtra("eew", false));
    assertTrue(host.flags().contains("keep-screen-on=true"));
  }

  @Test public void bootUpdateAndRetryStartAnEnabledServiceOnce() {
    launch(null);
    // Boot with enabled unset starts nothing. An update with enabled true starts the service. A
    // second boot while it runs queues no further start. After stop, enabled is set again by hand
    // before the retry broadcast.
    host.broadcast(Intent.ACTION_BOOT_COMPLETED);
    assertNull(host.service);
    prefs().edit().putBoolean("enabled", true).commit();
    host.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
    assertNotNull(host.service);
    host.broadcast(Intent.ACTION_BOOT_COMPLETED);
    assertNull(shadowOf(host.app).peekNextStartedService());
    data("QuakeService", "stop", "{}");
    prefs().edit().putBoolean("enabled", true).commit();
    host.app.sendBroadcast(new Intent(host.app, ServiceRestartReceiver.class)
        .setAction(ServiceRestartReceiver.ACTION_RETRY));
    // sendBroadcast bypasses host.broadcast, so settle() is needed to deliver it and run the
    // resulting start.
    host.settle();
    assertNotNull(host.service);
  }

  @Test public void aRefusedStartSchedulesARetryInFifteenMinutes() {
    launch(null);
    prefs().edit().putBoolean("enabled", true).commit();
    Context refusing = new ContextWrapper(host.app) {
      // startForegroundService throws here as when the system refuses a background start; the
      // receiver must then schedule a retry instead.
      @Override public ComponentName startForegroundService(Intent service) {
        throw new IllegalStateException("arka plandan başlatılamaz");
      }
    };
    long before = System.currentTimeMillis();
    new ServiceRestartReceiver().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));
    ShadowAlarmManager.ScheduledAlarm retry =
        shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    // The retry must fall 15 minutes after the call, give or take 5 seconds: between 895000 and
    // 905000 ms after before.
    assertEquals(15 * 60_000L, retry.getTriggerAtMs() - before, 5_000);
    assertEquals(ServiceRestartReceiver.ACTION_RETRY,
        shadowOf(retry.operation).getSavedIntent().getAction());
    assertNull(shadowOf(host.app).peekNextStartedService());
  }
}

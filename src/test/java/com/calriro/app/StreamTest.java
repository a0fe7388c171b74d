/*
 * Drives the running QuakeService against TestServer through the bridge and checks what the user
 * and the web layer see. That covers the alert notification on id 9200 with its channel, title and
 * buttons, the status notification on id 9100, and the events sent to the serviceAlert,
 * serviceAnnounce and serviceState listeners. Stream messages arrive on TestServer threads and are
 * handled asynchronously. Every wait therefore goes through until, which runs the phone in 50 ms
 * steps.
 */
package com.calriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The service against the tests' quake server: stream, poll, the verdicts and the status. */
public class StreamTest extends HostTest {
  /**
   * Wall-clock time when the test instance is made; published quakes are stamped with it or a few
   * seconds before it.
   */
  final long now = System.currentTimeMillis();

  /**
   * Every alert uses id 9200, so waiting on the channel tells the newest alert apart from the one
   * it replaced.
   */
  private Notification alertOn(String channel) {
    until(() -> shown(9200) != null && channel.equals(shown(9200).getChannelId()));
    return shown(9200);
  }

  /**
   * Action titles in order, each in brackets; an empty string means the notification has no
   * buttons.
   */
  private static String buttons(Notification n) {
    StringBuilder b = new StringBuilder();
    if (n.actions != null) for (Notification.Action a : n.actions) b.append('[').append(a.title).append(']');
    return b.toString();
  }

  @Test public void liveQuakesPostTheirTiersNotificationsAndReachTheWebLayer() throws Exception {
    startService("");
    String alerts = host.post("QuakeService", "addListener", "{\"eventName\":\"serviceAlert\"}");
    String news = host.post("QuakeService", "addListener", "{\"eventName\":\"serviceAnnounce\"}");
    // Sends the app to the background; with the UI visible, as a later test shows, an alert
    // reaches the web layer but posts no notification.
    host.home();
    server.publish(quake("quake", "k1", 6.1, 40.5, 29.3, now));
    // M6.1 at 62 km: a kritik alert gets a full-screen intent and two actions, and it is stored as
    // the last alert, not yet acknowledged.
    Notification n = alertOn("sd_kritik");
    assertEquals("KRİTİK — M6,1 deprem", text(n, Notification.EXTRA_TITLE));
    assertTrue(text(n, Notification.EXTRA_TEXT).startsWith("Yer k1 (62 km) · Sarsıntıya ~"));
    assertEquals("[Tamam, alarmı durdur]", buttons(n));
    assertTrue(n.fullScreenIntent != null);
    JSONObject alert = events(alerts).get(0);
    assertEquals("kritik", alert.optString("tier"));
    assertEquals(61.6, alert.optDouble("distKm"), 0.05);
    assertEquals("k1", ServiceState.lastAlert(host.app).optString("id"));
    assertFalse(prefs().getBoolean("lastAlertAcked", true));

    // uyari gets one button and no full-screen intent; hazirlik, below, gets no buttons.
    server.publish(quake("alert", "u1", 5.6, 41.5, 28.6, now));
    n = alertOn("sd_uyari");
    assertEquals("Deprem: M5,6", text(n, Notification.EXTRA_TITLE));
    assertEquals("[Tamam]", buttons(n));
    assertNull(n.fullScreenIntent);
    server.publish(quake("quake", "h1", 5.0, 40.6, 28.5, now));
    n = alertOn("sd_hazirlik");
    assertEquals("Yer h1 (62 km) — hafif sarsıntı hissedilebilir", text(n, Notification.EXTRA_TEXT));
    assertEquals("", buttons(n));
    server.publish(quake("quake", "f1", 4.4, 41.4, 29.5, now));
    assertEquals("Hissedilebilir deprem: M4,4", text(alertOn("sd_hissedildi"), Notification.EXTRA_TITLE));
    // Only the status notification and the latest alert stay active, because each alert replaces
    // the previous one on the same id.
    assertEquals(2, host.notifications().getActiveNotifications().length);
    // An announcement goes only to serviceAnnounce, so serviceAlert still holds exactly the four
    // quakes.
    server.publish("{\"type\":\"announcement\",\"data\":{\"text\":\"duyuru\"}}");
    until(() -> events(news).size() == 1);
    assertEquals(4, events(alerts).size());
  }

  @Test public void aRunningServiceRereadsSettingsAndSpeaksEnglishWithoutADistance() throws Exception {
    startService("");
    String alerts = host.post("QuakeService", "addListener", "{\"eventName\":\"serviceAlert\"}");
    host.home();
    // Settings change while the service runs: English, and no location, so the text has no
    // distance, the arrival reads ~0 s and the event lacks distKm, sArrivalSec, arrivalAt and mmi.
    data("QuakeService", "configure", "{\"lang\":\"en\",\"location\":null}");
    server.publish(quake("quake", "e1", 6.2, 40.5, 29.3, now));
    Notification n = alertOn("sd_uyari");
    assertEquals("Earthquake: M6.2", text(n, Notification.EXTRA_TITLE));
    assertEquals("Yer e1 · shaking in ~0 s", text(n, Notification.EXTRA_TEXT));
    assertEquals("[OK]", buttons(n));
    JSONObject alert = events(alerts).get(0);
    assertFalse(alert.has("distKm") || alert.has("sArrivalSec") || alert.has("arrivalAt") || alert.has("mmi"));
  }

  @Test public void whileTheUiIsVisibleAnAlertReachesTheWebLayerWithoutNotification() throws Exception {
    startService("");
    String alerts = host.post("QuakeService", "addListener", "{\"eventName\":\"serviceAlert\"}");
    server.publish(quake("quake", "v1", 6.1, 40.5, 29.3, now));
    until(() -> events(alerts).size() == 1);
    // Extra time lets a late notification appear before the test asserts that there is none.
    host.run(300);
    assertNull(shown(9200));
    assertEquals("v1", ServiceState.lastAlert(host.app).optString("id"));
  }

  @Test public void pollAlertsOnlyNewEventsOnceAndDropsRepeatsAndTwins() throws Exception {
    server = new TestServer();
    // The poll body is set before start, so the first poll sees both items; p-old is 150 s old and
    // p-new 30 s old, and only p-new is alerted.
    server.quakes = "{\"serverTime\":" + now + ",\"items\":["
        + new JSONObject(quake("quake", "p-old", 6.1, 40.5, 29.3, now - 150_000)).get("data") + ","
        + new JSONObject(quake("quake", "p-new", 6.1, 41.5, 28.6, now - 30_000)).get("data") + "]}";
    // Launch first so the listener is registered before the first poll; startService then reuses
    // this host and this server.
    launch(null);
    String alerts = host.post("QuakeService", "addListener", "{\"eventName\":\"serviceAlert\"}");
    startService("");
    until(() -> events(alerts).size() == 1);
    assertEquals("p-new", events(alerts).get(0).optString("id"));
    // Republishing p-new is a repeat, and twin is close to it in place and time, so both are
    // dropped and only other is alerted.
    server.publish(quake("quake", "p-new", 6.1, 41.5, 28.6, now - 30_000));
    server.publish(quake("alert", "twin", 6.4, 41.6, 28.7, now - 10_000));
    server.publish(quake("quake", "other", 5.6, 40.5, 29.3, now));
    until(() -> events(alerts).size() == 2);
    assertEquals("other", events(alerts).get(1).optString("id"));
    assertEquals(1, server.polls.get());
    // Moving the clock 330 s brings a second poll; stopping and restarting polls again, yet no
    // alert repeats.
    advance(330);
    until(() -> server.polls.get() > 1);
    data("QuakeService", "stop", "{}");
    int polled = server.polls.get();
    startService("");
    until(() -> server.polls.get() > polled);
    host.run(500);
    assertEquals(2, events(alerts).size());
  }

  @Test public void togglesSilenceTheirKindsButNotTests() throws Exception {
    // notifyQuakes false silences t1, prefBig false silences the big t2 while t3 at hazirlik
    // passes, and prefNearby false silences t4 but not t5; the test event t6 passes even with
    // notifyQuakes false.
    startService(",\"notifyQuakes\":false");
    String alerts = host.post("QuakeService", "addListener", "{\"eventName\":\"serviceAlert\"}");
    server.publish(quake("quake", "t1", 6.1, 40.5, 29.3, now));
    data("QuakeService", "configure", "{\"notifyQuakes\":true,\"prefBig\":false}");
    server.publish(quake("quake", "t2", 6.1, 40.5, 29.3, now));
    server.publish(quake("quake", "t3", 5.0, 40.6, 28.5, now));
    until(() -> events(alerts).size() == 1);
    data("QuakeService", "configure", "{\"prefBig\":true,\"prefNearby\":false}");
    server.publish(quake("quake", "t4", 5.0, 41.4, 29.5, now));
    server.publish(quake("quake", "t5", 5.6, 41.5, 28.6, now));
    until(() -> events(alerts).size() == 2);
    data("QuakeService", "configure", "{\"notifyQuakes\":false}");
    server.publish("{\"type\":\"quake\",\"data\":{\"id\":\"t6\",\"mag\":2,\"lat\":41,\"lon\":29,\"time\":"
        + now + ",\"test\":true}}");
    until(() -> events(alerts).size() == 3);
    List<JSONObject> got = events(alerts);
    assertEquals("t3 t5 t6", got.get(0).optString("id") + " " + got.get(1).optString("id") + " "
        + got.get(2).optString("id"));
  }

  @Test public void statusNotificationFollowsTheConnection() throws Exception {
    launch(null);
    String states = host.post("QuakeService", "addListener", "{\"eventName\":\"serviceState\"}");
    startService("");
    // The status notification is ongoing and carries the single Duraklat button.
    status("Canlı bağlantı — uyarılar anında gelir");
    Notification n = shown(9100);
    assertEquals("Deprem izleme açık", text(n, Notification.EXTRA_TITLE));
    assertEquals("[Duraklat]", buttons(n));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Losing the network shows the offline text; restoring it brings a second poll and stream,
    // with states connected, offline and reconnecting in that order.
    host.network(false);
    status("Çevrimdışı — ağ bekleniyor");
    host.network(true);
    until(() -> server.polls.get() == 2 && server.streams.get() == 2 && state().equals("connected"));
    StringBuilder seen = new StringBuilder();
    for (JSONObject e : events(states)) seen.append(e.optString("state")).append(' ');
    assertTrue(seen.toString(), seen.toString().contains("connected offline reconnecting "));
    // Moving the clock 100 s leads to a third stream; then, with reliable off and 429 answers, the
    // state becomes sinirli with a different text from the one in the 429 test below.
    advance(100);
    until(() -> server.streams.get() == 3);
    data("QuakeService", "configure", "{\"reliable\":false}");
    server.streamCode = 429;
    advance(100);
    until(() -> state().equals("sinirli"));
    status("Pil tasarrufu — seyrek yoklama");
  }

  /**
   * Waits for the status text instead of reading it once, since the text changes only after the
   * state does.
   */
  private void status(String text) {
    until(() -> shown(9100) != null && text.equals(text(shown(9100), Notification.EXTRA_TEXT)));
  }

  @Test public void tooManyRequestsShowsLimited() throws Exception {
    server = new TestServer();
    // The stream is refused from the first request: the state is sinirli right after start, and
    // 2.5 s later there has still been only one stream attempt.
    server.streamCode = 429;
    startService("");
    assertEquals("sinirli", state());
    status("Sunucu sınırı — biraz sonra yeniden denenecek");
    host.run(2500);
    assertEquals(1, server.streams.get());
  }
}

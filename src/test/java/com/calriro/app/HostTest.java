package com.calriro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs the app through the start's AppHost, with the tests' quake server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public abstract class HostTest {
  AppHost host;
  TestServer server;

  AppHost launch(Intent intent) {
    return host = new AppHost(new PrintStream(OutputStream.nullOutputStream()), intent);
  }

  SharedPreferences prefs() {
    return ServiceState.sp(RuntimeEnvironment.getApplication());
  }

  /** Posts a plugin call and runs the phone until the bridge answers it (null after 10 s). */
  JSONObject call(String plugin, String method, String options) {
    String id = host.post(plugin, method, options);
    for (int i = 0; i < 200; i++) {
      for (JSONObject a : host.answers()) if (id.equals(a.optString("callbackId"))) return a;
      host.run(50);
    }
    return null;
  }

  /** The data of a plugin call that the bridge resolved. */
  JSONObject data(String plugin, String method, String options) {
    JSONObject answer = call(plugin, method, options);
    assertTrue(String.valueOf(answer), answer != null && answer.optBoolean("success"));
    JSONObject d = answer.optJSONObject("data");
    return d == null ? new JSONObject() : d;
  }

  /** The events the bridge sent to the listener that this call added. */
  List<JSONObject> events(String listenerId) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject a : host.answers())
      if (listenerId.equals(a.optString("callbackId"))) out.add(a.optJSONObject("data"));
    return out;
  }

  /** Launches the app, starts the service on the test server for a user at 41.0, 29.0. */
  void startService(String options) throws IOException {
    if (server == null) server = new TestServer();
    if (host == null) launch(null);
    data("QuakeService", "configure", "{\"serverUrl\":\"" + server.url()
        + "\",\"location\":{\"lat\":41.0,\"lon\":29.0}" + options + "}");
    data("QuakeService", "start", "{}");
    until(() -> ServiceState.running != null && !state().equals("reconnecting"));
  }

  String state() {
    QuakeService s = ServiceState.running;
    return s == null ? "kapali" : s.stateName();
  }

  /** Moves the main looper and Robolectric's clock on at once. */
  void advance(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    host.settle();
  }

  void until(BooleanSupplier condition) {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) host.run(50);
    assertTrue("timed out", condition.getAsBoolean());
  }

  Notification shown(int id) {
    return host.notification(id);
  }

  static String text(Notification n, String key) {
    return String.valueOf(n.extras.getCharSequence(key));
  }

  static String quake(String type, String id, double mag, double lat, double lon, long time) {
    return "{\"type\":\"" + type + "\",\"data\":{\"id\":\"" + id + "\",\"mag\":" + mag
        + ",\"depth\":8,\"place\":\"Yer " + id + "\",\"lat\":" + lat + ",\"lon\":" + lon
        + ",\"time\":" + time + "}}";
  }

  @After public void stopAll() throws IOException {
    if (host != null && host.service != null) host.service.destroy();
    if (server != null) server.close();
  }
}

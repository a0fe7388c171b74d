package com.calriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app launched with the real bridge; plugin calls posted as the web layer posts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class AppTest {
  AppHost host;

  @Before public void launch() {
    host = new AppHost(new PrintStream(OutputStream.nullOutputStream()), null);
  }

  @After public void stopService() {
    if (host.service != null) host.service.destroy();
  }

  @Test public void bothPluginsAnswerThroughTheBridge() {
    JSONObject state = host.call("QuakeService", "getState", "{}");
    assertTrue(state.optBoolean("success"));
    assertEquals("kapali", state.optJSONObject("data").optString("state"));
    JSONObject cancel = host.call("EEWAlarm", "cancel", "{}");
    assertNotNull(cancel);
    assertTrue(cancel.optBoolean("success"));
  }
}

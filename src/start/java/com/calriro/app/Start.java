/*
 * The start: runs the app in Robolectric (see AppHost) and reads commands from standard input, one
 * a line, until end of input or "quit":
 *   <Plugin>.<method> [json options]   a plugin call posted as the web layer posts it
 *   wait <seconds>                     the app runs that long
 *   home | open                        the user leaves the app or comes back to it
 *   close                              the user closes the app; open then launches it anew
 *   tap <notification id> [button]     the user taps a notification or one of its buttons
 *   broadcast <action>                 a system broadcast
 *   network off | network on           the device loses or regains its internet network
 */
package com.calriro.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class Start {

  public static void main(String[] args) {
    Result r = new JUnitCore().run(Start.class);
    r.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void session() throws Exception {
    AppHost host = new AppHost(System.out, null);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.equals("quit")) break;
      System.out.println("> " + line);
      String[] w = line.split("\\s+", 2);
      String rest = w.length > 1 ? w[1] : "";
      if (w[0].equals("wait")) host.run((long) (Double.parseDouble(rest) * 1000));
      else if (w[0].equals("home")) host.home();
      else if (w[0].equals("open")) host.open();
      else if (w[0].equals("close")) host.close();
      else if (w[0].equals("broadcast")) host.broadcast(rest);
      else if (w[0].equals("network")) host.network(rest.equals("on"));
      else if (w[0].equals("tap")) {
        String[] t = rest.split("\\s+", 2);
        if (!host.tap(Integer.parseInt(t[0]), t.length > 1 ? t[1] : null)) System.out.println("nothing to tap");
      } else if (w[0].matches("\\w+\\.\\w+")) {
        String[] pm = w[0].split("\\.");
        host.post(pm[0], pm[1], rest);
        host.run(300);
      } else System.out.println("unknown command");
    }
    host.run(100);
  }
}

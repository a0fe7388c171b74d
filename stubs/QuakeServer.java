/*
 * Stand-in for the alert server that QuakeService listens to; not part of the app. Run it with the
 * JDK on the build's class path, for org.json (after a build, e.g. mvn -q test-compile):
 *   java -cp "$(cat target/classpath.txt)" stubs/QuakeServer.java [port]   (8090 when omitted)
 * It listens on 127.0.0.1 only and serves what the app calls:
 *   GET /api/public/stream          server-sent events: each published message as "data: <json>"
 *                                   and a blank line; ": ping" about every 20 s
 *   GET /api/public/quakes?limit=N  {"serverTime": <now ms>, "items": [newest N quake and alert data]}
 * Messages come from standard input, one JSON object a line, in the app's wire form
 * {"type":"quake"|"alert"|"announcement","data":{...}}; "ts" is stamped with this server's clock
 * when missing. A line that is not JSON is reported on stderr and skipped.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuakeServer {
  static final List<OutputStream> streams = new CopyOnWriteArrayList<>();
  static final List<JSONObject> items = new ArrayList<>(); // newest last

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    Thread accept = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          new Thread(() -> serve(s)).start();
        }
      } catch (IOException e) {
        System.err.println("server stopped: " + e.getMessage());
      }
    });
    accept.setDaemon(true);
    accept.start();
    Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }).scheduleAtFixedRate(() -> send(": ping\n\n"), 20, 20, TimeUnit.SECONDS);
    System.err.println("quake server on http://127.0.0.1:" + port);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      try {
        JSONObject m = new JSONObject(line);
        if (!m.has("ts")) m.put("ts", System.currentTimeMillis());
        String type = m.optString("type");
        if ((type.equals("quake") || type.equals("alert")) && m.optJSONObject("data") != null)
          synchronized (items) { items.add(m.getJSONObject("data")); }
        send("data: " + m + "\n\n");
        System.err.println("published to " + streams.size() + " stream(s)");
      } catch (JSONException e) {
        System.err.println("skipped, not JSON: " + e.getMessage());
      }
    }
  }

  /**
   * One HTTP/1.1 request a connection. The stream is close-delimited (Connection: close, no
   * chunks), so a client that disconnects ends its own read at once.
   */
  static void serve(Socket s) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      String request = in.readLine();
      for (String h = request; h != null && !h.isEmpty(); ) h = in.readLine();
      String[] parts = request == null ? new String[0] : request.split(" ");
      String target = parts.length > 1 ? parts[1] : "";
      OutputStream out = s.getOutputStream();
      if (parts.length > 0 && parts[0].equals("GET") && target.equals("/api/public/stream")) {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n"
            + "Connection: close\r\n\r\n: connected\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        streams.add(out);
        System.err.println("stream opened (" + streams.size() + ")");
        return;
      }
      if (parts.length > 0 && parts[0].equals("GET") && target.startsWith("/api/public/quakes")) {
        respond(out, "200 OK", quakes(target));
      } else {
        respond(out, "404 Not Found", "{\"error\":\"not found\"}");
      }
      s.close();
    } catch (IOException | JSONException | RuntimeException e) {
      System.err.println("request failed: " + e.getMessage());
    }
  }

  static void respond(OutputStream out, String status, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + b.length
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.write(b);
    out.flush();
  }

  static String quakes(String target) throws JSONException {
    int limit = 15;
    int q = target.indexOf('?');
    if (q >= 0) for (String p : target.substring(q + 1).split("&"))
      if (p.startsWith("limit=")) limit = Integer.parseInt(p.substring(6));
    JSONArray newest = new JSONArray();
    synchronized (items) {
      for (int i = items.size() - 1; i >= 0 && newest.length() < limit; i--) newest.put(items.get(i));
    }
    return new JSONObject().put("serverTime", System.currentTimeMillis()).put("items", newest).toString();
  }

  static void send(String text) {
    for (OutputStream out : streams) {
      try {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (IOException e) {
        streams.remove(out);
        System.err.println("stream closed (" + streams.size() + ")");
      }
    }
  }
}

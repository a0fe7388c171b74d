/*
 * Stand-in for the alert server that QuakeService listens to; not part of the app. Run it with the
 * JDK as it is: java stubs/QuakeServer.java [port] (8090 when omitted). It listens on 127.0.0.1
 * only and serves what the app calls:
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class QuakeServer {
  static final List<OutputStream> streams = new CopyOnWriteArrayList<>();
  static final List<Object> items = new ArrayList<>(); // newest last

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
        Object msg = new Json(line).parse();
        if (!(msg instanceof Map)) throw new IllegalArgumentException("not an object");
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) msg;
        m.putIfAbsent("ts", System.currentTimeMillis());
        Object type = m.get("type");
        if (("quake".equals(type) || "alert".equals(type)) && m.get("data") instanceof Map)
          synchronized (items) { items.add(m.get("data")); }
        send("data: " + Json.write(m) + "\n\n");
        System.err.println("published to " + streams.size() + " stream(s)");
      } catch (RuntimeException e) {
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
    } catch (IOException | RuntimeException e) {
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

  static String quakes(String target) {
    int limit = 15;
    int q = target.indexOf('?');
    if (q >= 0) for (String p : target.substring(q + 1).split("&"))
      if (p.startsWith("limit=")) limit = Integer.parseInt(p.substring(6));
    List<Object> newest = new ArrayList<>();
    synchronized (items) {
      for (int i = items.size() - 1; i >= 0 && newest.size() < limit; i--) newest.add(items.get(i));
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("serverTime", System.currentTimeMillis());
    body.put("items", newest);
    return Json.write(body);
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

  /** Just enough JSON: parses one value and writes maps, lists, strings, numbers and literals. */
  static final class Json {
    final String s;
    int i;

    Json(String s) { this.s = s; }

    Object parse() {
      Object v = value();
      ws();
      if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
      return v;
    }

    Object value() {
      ws();
      if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        ws();
        if (peek('}')) return m;
        do {
          ws();
          String k = string();
          ws();
          expect(':');
          m.put(k, value());
          ws();
        } while (peek(','));
        expect('}');
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        ws();
        if (peek(']')) return l;
        do { l.add(value()); ws(); } while (peek(','));
        expect(']');
        return l;
      }
      if (c == '"') return string();
      for (String w : new String[]{"true", "false", "null"})
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
      String n = s.substring(start, i);
      return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      while (true) {
        if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
        char c = s.charAt(i++);
        if (c == '"') return b.toString();
        if (c != '\\') { b.append(c); continue; }
        char e = s.charAt(i++);
        if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
      }
    }

    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    boolean peek(char c) {
      if (i < s.length() && s.charAt(i) == c) { i++; return true; }
      return false;
    }

    void expect(char c) {
      if (!peek(c)) throw new IllegalArgumentException("expected '" + c + "' at " + i);
    }

    static String write(Object v) {
      if (v == null) return "null";
      if (v instanceof String) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray()) {
          if (c == '"' || c == '\\') b.append('\\').append(c);
          else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
          else b.append(c);
        }
        return b.append('"').toString();
      }
      if (v instanceof Map) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
          b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
        return b.append('}').toString();
      }
      if (v instanceof List) {
        StringBuilder b = new StringBuilder("[");
        for (Object o : (List<?>) v) b.append(b.length() > 1 ? "," : "").append(write(o));
        return b.append(']').toString();
      }
      return String.valueOf(v);
    }
  }
}

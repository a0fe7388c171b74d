/*
 * Serves one HTTP request per connection on a free loopback port, each on its own daemon thread. A
 * request whose line holds the quakes path is a poll: it is answered with quakes and the socket is
 * closed. Any other request is a stream; with streamCode 200 it stays open and is kept in open,
 * where publish writes server-sent event frames. Tests set the fields and read the counters on
 * their own thread while serve threads use them too.
 */
package com.calriro.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' quake server on 127.0.0.1: the stream sends what a test publishes, the poll answers
 * its body. The stream is close-delimited, so the app's disconnect ends its read at once.
 */
class TestServer implements AutoCloseable {
  /**
   * Port 0 takes any free port, which url reports; the backlog is 50.
   */
  final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
  /**
   * Copy-on-write, so publish can iterate while serve threads add new streams.
   */
  final List<OutputStream> open = new CopyOnWriteArrayList<>();
  final AtomicInteger streams = new AtomicInteger(), polls = new AtomicInteger();
  /**
   * Volatile because tests set it on their thread and serve reads it on another.
   */
  volatile int streamCode = 200;
  volatile String quakes = "{\"items\":[]}";

  TestServer() throws IOException {
    // The accept loop ends when close makes accept throw.
    daemon(() -> {
      try {
        while (true) {
          Socket s = socket.accept();
          daemon(() -> serve(s));
        }
      } catch (IOException closed) {
        // kapatıldı
      }
    });
  }

  /**
   * Daemon threads, so a blocked accept or an open stream does not keep the JVM alive.
   */
  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  String url() { return "http://127.0.0.1:" + socket.getLocalPort(); }

  private void serve(Socket s) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      String request = in.readLine();
      // Reads and discards the headers up to the blank line before answering.
      for (String h = request; h != null && !h.isEmpty(); ) h = in.readLine();
      OutputStream out = s.getOutputStream();
      boolean poll = request != null && request.contains("/api/public/quakes");
      // Polls always get 200; each counter is bumped before anything is written, so tests can wait
      // on it.
      int code = poll ? 200 : streamCode;
      (poll ? polls : streams).incrementAndGet();
      byte[] body = (poll ? quakes : "").getBytes(StandardCharsets.UTF_8);
      // Poll bodies and refused streams carry Content-Length and are closed; a 200 stream has no
      // length and stays open, so the client reads until it disconnects.
      out.write(("HTTP/1.1 " + code + " X\r\nConnection: close\r\n"
          + (poll || code != 200 ? "Content-Length: " + body.length : "Content-Type: text/event-stream")
          + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(body);
      out.flush();
      if (poll || code != 200) s.close();
      else open.add(out);
    } catch (IOException e) {
      // istemci gitti
    }
  }

  /** Sends one message to every open stream as a data line and a blank line. */
  void publish(String json) {
    // A failed write means that client left; removing its stream stops later publishes from
    // writing to it again.
    for (OutputStream o : open) {
      try {
        o.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
      } catch (IOException e) {
        open.remove(o);
      }
    }
  }

  @Override public void close() throws IOException { socket.close(); }
}

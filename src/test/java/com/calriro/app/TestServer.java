package com.calriro.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The tests' quake server on 127.0.0.1: the stream sends what a test publishes, the poll its body. */
class TestServer implements AutoCloseable {
  final HttpServer http;
  final List<OutputStream> open = new CopyOnWriteArrayList<>();
  final AtomicInteger streams = new AtomicInteger(), polls = new AtomicInteger();
  volatile int streamCode = 200;
  volatile String quakes = "{\"items\":[]}";

  TestServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/api/public/stream", this::stream);
    http.createContext("/api/public/quakes", x -> {
      polls.incrementAndGet();
      byte[] b = quakes.getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(200, b.length);
      try (OutputStream o = x.getResponseBody()) { o.write(b); }
    });
    http.start();
  }

  String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  private void stream(HttpExchange x) throws IOException {
    streams.incrementAndGet();
    if (streamCode != 200) {
      x.sendResponseHeaders(streamCode, -1);
      x.close();
      return;
    }
    x.sendResponseHeaders(200, 0);
    x.getResponseBody().flush();
    open.add(x.getResponseBody());
  }

  /** Sends one message to every open stream as a data line and a blank line. */
  void publish(String json) {
    for (OutputStream o : open) {
      try {
        o.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
      } catch (IOException e) {
        open.remove(o);
      }
    }
  }

  @Override public void close() { http.stop(0); }
}

/*
 * Runs a foreground service that listens for earthquake events from a server and turns them into
 * notifications and, for critical or test events, a full alarm. Events arrive two ways: a
 * long-lived server-sent-events stream read on one handler thread, and periodic JSON polls on
 * another. Both feed handleEvent, which under a shared lock drops repeats by id and near-duplicate
 * copies by time, place and magnitude, asks QuakeEngine.resolve for a verdict, applies the user's
 * toggles, then hands off to fire. fire stores and emits the alert and, unless the UI is showing,
 * posts a tier-specific notification; sound, vibration, speech and screen wake run on the main
 * thread and stop after 30 s or on ack. A 30 s tick on the main thread detects silent streams,
 * schedules polls and keeps the stream wake lock right; clearing alive and waking the lock monitor
 * ends both worker loops, and onDestroy quits their threads.
 */
package com.calriro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CalriRo Arka Plan Dinleyici Servisi.
 *
 * Tek bir ön‑plan servisi içinde üç iş yürütür:
 *   1. Canlı akış: /api/public/stream (SSE) üzerinden olaylar, bağlantı koparsa üstel geri‑çekilme
 *      ile yeniden kurulur; tazelik bekçisi ~75 sn sessiz bağlantıyı kapatıp yeniden kurdurur.
 *   2. Emniyet ağı: düzenli aralıklarla /api/public/quakes yoklanır.
 *   3. Her olayda `QuakeEngine.resolve` koşar; kritik uyarıda ve testte SESLİ+TİTREŞİMLİ tam ekran
 *      alarm çalar.
 */
public class QuakeService extends Service {

  // ---- Kanallar ----
  static final String CH_SERVICE = "sd_service";     // sessiz, düşük öncelik — daimi durum
  /**
   * Used for critical and test alerts; createChannels gives it vibration, lock-screen visibility
   * and Do Not Disturb bypass but no custom sound, because the looping alarm sound comes from
   * playLoop instead.
   */
  static final String CH_KRITIK = "sd_kritik";       // tam ekran + bypass DND
  /**
   * Only playLoop's catch block posts here, when the MediaPlayer cannot be set up; this channel
   * carries the raw alarm sound itself.
   */
  static final String CH_KRITIK_SOUND = "sd_kritik_ses"; // yedek: raw/alarm sesli
  static final String CH_UYARI = "sd_uyari";         // yüksek öncelik, heads‑up
  static final String CH_HAZIRLIK = "sd_hazirlik";
  static final String CH_HISSEDILDI = "sd_hissedildi";

  /**
   * The foreground notification keeps this id and is replaced in place by
   * updateServiceNotification.
   */
  private static final int ID_SERVICE = 9100;
  /**
   * Every alert tier shares this id, so a newer alert replaces the previous one instead of
   * stacking; the fallback id lets the sound fallback sit beside it, and ack cancels both.
   */
  private static final int ID_ALERT = 9200;
  private static final int ID_ALERT_FALLBACK = 9201;

  private static final String TAG = "CalriRo";
  private static final String DEFAULT_BASE = "https://quake-alerts.example";
  /**
   * tick compares elapsed time since lastRx with this, and tick runs every 30 s, so a dead stream
   * is noticed between 75 s and about 105 s after its last line.
   */
  static final long STALE_MS = 75_000; // bu süre boyunca veri gelmeyen bağlantı ölü sayılır

  // PendingIntent istek kodları
  private static final int PI_CONTENT = 9301;
  /**
   * Distinct request codes keep the PendingIntents apart; with FLAG_UPDATE_CURRENT a reused code
   * refreshes its extras, so the full-screen intent always carries the latest alert JSON.
   */
  private static final int PI_FULLSCREEN = 9302;
  private static final int PI_ACK = 9303;
  private static final int PI_PAUSE = 9304;

  // ---- durum ----
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The stream thread blocks in readLine for as long as a connection lasts, so polling gets its
   * own thread to avoid waiting behind it; tick, alarms and wake-lock work stay on the main
   * looper.
   */
  private HandlerThread sseThread, pollThread;
  private Handler sseH, pollH;

  private PowerManager.WakeLock wlStream; // akış için kısmi uyanıklık (zaman sınırlı ~30 dk, bekçi yineler)
  private PowerManager.WakeLock wlAlert; // alarm süresince CPU'yu uyanık tutan kısmi kilit
  private PowerManager.WakeLock wlScreen; // yalnız alarm anında ekranı açar
  /**
   * elapsedRealtime of the last wlStream acquire; applyWake renews after 20 min so the 30 min
   * timeout never lapses while the lock is still wanted.
   */
  private long wlAcquiredAt;

  /**
   * Set true by begin and false by shutdown; every loop and pause checks it, so clearing it plus
   * notifyAll on lock stops both worker threads.
   */
  private volatile boolean alive; // servis yaşıyor mu
  /**
   * Values used are "baslatiliyor" at start, then "reconnecting", "connected", "offline" and
   * "sinirli"; tick and serviceNotification compare them as plain strings.
   */
  private volatile String state = "baslatiliyor";
  /**
   * When false, sseLoop waits in 15 s steps instead of connecting and tick schedules no polls.
   */
  private volatile boolean online = true;
  /**
   * Updated by screenRx; applyWake holds the stream lock only while the screen is off or an alarm
   * is running.
   */
  private volatile boolean screenOn = true;
  private volatile boolean alerting; // alarm şu an çalıyor — kısmi uyanıklık kesintisiz sürsün

  private volatile String baseUrl = DEFAULT_BASE;
  /**
   * Null when no valid coordinates are saved; passed to QuakeEngine.resolve as it stands.
   */
  private volatile QuakeEngine.Loc loc; // kullanıcı konumu (ayarlardan)
  /**
   * refreshConfig changes fields of this same object rather than replacing it.
   */
  private volatile QuakeEngine.Prefs prefs = new QuakeEngine.Prefs();
  private volatile boolean notifyQuakes = true;

  // SharedPreferences'tan okunan çekirdek ayarlar
  private volatile boolean prefBig = true, prefNearby = true, prefVoice = true, prefVibrate = true;
  /**
   * Also selects the tick poll intervals, the short wake lock taken in pollNow, and the "save"
   * text on the service notification.
   */
  private volatile boolean reliable = true; // true: akış için wakelock + sık yoklama. false: pil dostu, seyrek yoklama
  private volatile boolean langEn = false; // bildirim ve ses dili (tr|en)

  private volatile long sinceMs; // servisin başlama zamanı
  /**
   * Set in begin as the later of two minutes ago and the saved "since"; handleEvent ignores
   * non-authoritative events at or before it, so a poll never alerts for old entries already in
   * the feed.
   */
  private volatile long baselineMs; // bundan eski yetkisiz olaylar uyarı yapmaz
  /**
   * Newest event time handled so far; each increase is saved as "since", which the next begin uses
   * for its baseline.
   */
  private volatile long lastEventMs; // en yeni işlenen olay zamanı
  /**
   * All three use elapsedRealtime so changes to the wall clock don't affect them; lastRx is
   * written by the stream thread and read by tick.
   */
  private volatile long lastRx, lastPoll, lastStatusRefresh;
  private volatile long lastAlertAt;        // son uyarının zamanı
  private volatile JSONObject lastAlert;    // son uyarı payload'ı
  private volatile boolean lastAlertAcked = true; // son uyarı "Tamam" ile kapatıldı mı
  /**
   * Set only while a 200 stream is being read; tick, netCb and shutdown disconnect it to make the
   * blocked readLine fail so sseLoop reconnects or exits.
   */
  private volatile HttpURLConnection sseConn; // kapatmak için

  // yinelenen uyarıyı elemek için: id -> olay zamanı
  private final Map<String, Long> seen = new LinkedHashMap<>();
  // aynı depremin farklı id'li kopyaları: yakın zaman (≤60 sn) + mag farkı ≤0.8 + ≤50 km ile elenir
  private final List<double[]> twins = new ArrayList<>(); // [timeMs, lat, lon, mag]
  /**
   * Guards seen and twins and is also the monitor that pause waits on, so the notifyAll in
   * shutdown wakes any sleeping loop.
   */
  private final Object lock = new Object();

  // alarm sesi ALARM akışından döngüyle çalınır
  private MediaPlayer player;
  /**
   * Created by initTts in begin and cleared by shutdown; speak and stopAlarm both read it.
   */
  private TextToSpeech tts;
  /**
   * Set by the init callback; until then speak defers its text once by 1.5 s.
   */
  private volatile boolean ttsReady;
  private int prevAlarmVol = -1; // alarm sesi sessizken geçici artırıldıysa geri almak için eski değer
  /**
   * startAlarm posts this with a 30 s delay; stopAlarm removes it, so a manual stop leaves no
   * pending timer.
   */
  private final Runnable stopAlarmTask = this::stopAlarm; // 30 sn sonra alarmı otomatik susturur

  // ---- eş zamanlı bekçiler ----
  private final Runnable tickTask = new Runnable() {
    @Override public void run() {
      // Exceptions are caught here so the task still reposts itself afterwards.
      try { tick(); } catch (Exception e) { Log.w(TAG, "tick: " + e); }
      // Reposts every 30 s on the main looper until alive is false; shutdown also removes any
      // pending run.
      if (alive) main.postDelayed(this, 30_000);
    }
  };

  /**
   * Registered in begin as not exported; any action other than SCREEN_ON counts as screen off.
   */
  private final BroadcastReceiver screenRx = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) {
      screenOn = Intent.ACTION_SCREEN_ON.equals(i.getAction());
      applyWake();
    }
  };

  /**
   * Registered for networks with internet capability; it only flips online and nudges the loops,
   * it never opens connections itself.
   */
  private final ConnectivityManager.NetworkCallback netCb = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) {
      // Only an offline-to-online change triggers a reconnect: disconnecting the old stream makes
      // its readLine fail, and an immediate poll picks up events missed while offline.
      boolean wasOffline = !online;
      online = true;
      if (wasOffline && alive) {
        setState("reconnecting");
        HttpURLConnection c = sseConn;
        if (c != null) try { c.disconnect(); } catch (Exception ignored) { }
        // Run on the poll thread so the network request stays off the callback thread.
        pollH.post(() -> pollNow());
      }
      applyWake();
    }
    @Override public void onLost(Network network) {
      // aktif ağda internet kalmadıysa çevrimdışı say
      if (!hasInternet(null)) {
        online = false;
        setState("offline");
        applyWake();
      }
    }
  };

  /**
   * Wake locks are not reference counted, so a single release drops them however many times they
   * were acquired.
   */
  @Override public void onCreate() {
    super.onCreate();
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wlStream = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CalriRo:stream");
    wlStream.setReferenceCounted(false);
    wlAlert = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CalriRo:alarm");
    wlAlert.setReferenceCounted(false);
    // Initial screen state is read directly because no broadcast arrives until it changes.
    screenOn = pm.isInteractive();
    sseThread = new HandlerThread("sd-akis");
    sseThread.start();
    pollThread = new HandlerThread("sd-yoklama");
    pollThread.start();
    sseH = new Handler(sseThread.getLooper());
    pollH = new Handler(pollThread.getLooper());
    // Publishes this instance through ServiceState; shutdown sets it back to null.
    ServiceState.running = this;
  }

  /**
   * Called on every start request; it goes to the foreground first, then either shuts down when
   * disabled, starts the loops once, or only rereads settings.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    try { createChannels(); } catch (Exception e) { Log.w(TAG, "kanallar: " + e); }
    try {
      // Promoting to foreground happens before reading "enabled", so even the disabled path meets
      // the foreground-start requirement before shutting down.
      startForeground(ID_SERVICE, serviceNotification());
    } catch (Exception e) {
      // ön plana geçiş reddedildi — zorlama, kapan
      Log.w(TAG, "startForeground reddedildi: " + e);
      stopSelf();
      return START_NOT_STICKY;
    }
    SharedPreferences p = ServiceState.sp(this);
    // Disabled returns START_NOT_STICKY so the system won't recreate the service.
    if (!p.getBoolean(ServiceState.K_ENABLED, false)) {
      // kapalı: durumu düzgünce bitir
      shutdown();
      stopSelf();
      return START_NOT_STICKY;
    }
    // Later start requests while alive only reread settings, so loops and receivers are never
    // started twice.
    if (!alive) begin(p); else refreshConfig(p);
    return START_STICKY;
  }

  @Override public void onDestroy() {
    shutdown();
    sseThread.quitSafely();
    pollThread.quitSafely();
    super.onDestroy();
  }

  boolean isAliveService() { return alive; }

  // ---- yaşam döngüsü ----

  private void begin(SharedPreferences p) {
    // Set first so the loops posted below see alive as true when they start.
    alive = true;
    sinceMs = System.currentTimeMillis();
    createChannels();
    refreshConfig(p);
    // en fazla 2 dk geriye bak; kayıtlı "since" daha yeniyse onu kullan
    long since = p.getLong(ServiceState.K_SINCE, 0);
    // Example: now 10:00:00 with saved since 09:59:30 gives a baseline of 09:59:30; with saved
    // since 09:00:00 it gives 09:58:00.
    baselineMs = Math.max(System.currentTimeMillis() - 120_000, since);
    lastEventMs = baselineMs;

    // önceki uyarının durumunu geri yükle
    lastAlert = ServiceState.lastAlert(this);
    lastAlertAt = p.getLong(ServiceState.K_LAST_AT, 0);
    lastAlertAcked = p.getBoolean(ServiceState.K_LAST_ACKED, true);

    // ekran açık/kapalı olayları
    IntentFilter sf = new IntentFilter();
    sf.addAction(Intent.ACTION_SCREEN_ON);
    sf.addAction(Intent.ACTION_SCREEN_OFF);
    // Not exported, so only system broadcasts reach the screen receiver.
    ContextCompat.registerReceiver(this, screenRx, sf, ContextCompat.RECEIVER_NOT_EXPORTED);

    // ağ kapısı + olay güdümlü yeniden bağlanma
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      // If the check throws, hasInternet returns true and the stream just tries to connect.
      online = hasInternet(cm);
      cm.registerNetworkCallback(new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), netCb);
    } catch (Exception e) { Log.w(TAG, "ag dinleyici: " + e); }

    // State is set before the threads start so the notification shows connecting straight away.
    setState("reconnecting");
    main.post(tickTask);
    sseH.post(this::sseLoop);
    pollH.post(this::pollNow);
    initTts();
    // Posted to the main looper so the first wake decision runs there, like every later one from
    // tick.
    main.post(this::applyWake);
  }

  /**
   * Also reached from the disabled path in onStartCommand, where begin may never have run; each
   * step is wrapped so unregistering something never registered is simply ignored.
   */
  private void shutdown() {
    alive = false;
    // stopAlarm only posts its work to the main looper, so the alarm is torn down after this
    // method returns.
    stopAlarm();
    ServiceState.running = null;
    try { main.removeCallbacks(tickTask); } catch (Exception ignored) { }
    try { unregisterReceiver(screenRx); } catch (Exception ignored) { }
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (cm != null) cm.unregisterNetworkCallback(netCb);
    } catch (Exception ignored) { }
    HttpURLConnection c = sseConn;
    // Breaks the stream thread out of its blocking read so sseLoop sees alive false and returns.
    if (c != null) try { c.disconnect(); } catch (Exception ignored) { }
    // pause() içinde bekleyenleri uyandır
    synchronized (lock) { lock.notifyAll(); }
    if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception ignored) { } tts = null; ttsReady = false; }
    releaseQuietly(wlStream);
    releaseQuietly(wlAlert);
    releaseQuietly(wlScreen);
    // true removes the ongoing service notification too.
    stopForeground(true);
  }

  // ---- ayarlar ----

  private void refreshConfig(SharedPreferences p) {
    String su = p.getString(ServiceState.K_SERVER, "");
    baseUrl = (su == null || su.isEmpty()) ? DEFAULT_BASE : su;
    baseUrl = baseUrl.replaceAll("/+$", "");

    QuakeEngine.Loc l = null;
    // Coordinates are stored as floats; exactly (0,0) counts as unset and out-of-range values are
    // ignored, leaving loc null.
    if (p.contains(ServiceState.K_LAT) && p.contains(ServiceState.K_LON)) {
      double la = p.getFloat(ServiceState.K_LAT, 0), lo = p.getFloat(ServiceState.K_LON, 0);
      if ((la != 0 || lo != 0) && Math.abs(la) <= 90 && Math.abs(lo) <= 180) l = new QuakeEngine.Loc(la, lo);
    }
    loc = l;

    // Defaults are a 250 km near radius and a felt threshold of 3 MMI.
    prefs.nearRadiusKm = p.getFloat(ServiceState.K_NEAR_KM, 250);
    prefs.feltMinMmi = p.getFloat(ServiceState.K_FELT_MMI, 3);

    notifyQuakes = p.getBoolean(ServiceState.K_NOTIFY, true);
    prefBig = p.getBoolean(ServiceState.K_PREF_BIG, true);
    prefNearby = p.getBoolean(ServiceState.K_PREF_NEARBY, true);
    prefVoice = p.getBoolean(ServiceState.K_VOICE, true);
    prefVibrate = p.getBoolean(ServiceState.K_VIBRATE, true);
    reliable = p.getBoolean(ServiceState.K_RELIABLE, true);
    // Any language value other than "en" means Turkish.
    langEn = "en".equals(p.getString(ServiceState.K_LANG, "tr"));
    // ayarlar değişince ikiz kaydı sıfırlanır
    synchronized (lock) { twins.clear(); }
    // reliable may have changed, so the stream wake lock is re-evaluated at once.
    applyWake();
  }

  /**
   * Does nothing unless the service is running.
   */
  void applyConfig() { if (alive) refreshConfig(ServiceState.sp(this)); }

  // ---- ağ yardımcıları ----

  private HttpURLConnection open(String url, int readMs) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(readMs > 0 ? readMs : (int) STALE_MS);
    String ua = System.getProperty("http.agent");
    // Appends the app token to the system agent string, or to a fixed fallback when the property
    // is empty.
    c.setRequestProperty("User-Agent", (ua != null && !ua.isEmpty() ? ua : "Dalvik/2.1.0") + " CalriRo/3.10");
    c.setRequestProperty("Accept", "*/*");
    return c;
  }

  // ---- canlı akış ----

  private void sseLoop() {
    // Counts consecutive failures for the backoff; reset to 0 after each 200 response.
    int back = 0;
    while (alive) {
      // While offline the loop rechecks every 15 s without growing the backoff.
      if (!online) { setState("offline"); if (!pause(15_000)) return; continue; }
      HttpURLConnection c = null;
      try {
        c = open(baseUrl + "/api/public/stream", 0);
        c.setRequestProperty("Accept", "text/event-stream");
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("Accept-Encoding", "identity"); // akış sıkıştırılmasın
        int code = c.getResponseCode();
        // A 429 waits a fixed 60 s and skips the backoff; finally still disconnects the
        // connection.
        if (code == 429) {
          // istek sınırı: 60 sn bekle
          setState("sinirli");
          if (!pause(60_000)) return;
          continue;
        }
        // Any other non-200 code goes to the catch block and then the growing backoff.
        if (code != 200) throw new IOException("HTTP " + code);
        setState("connected");
        back = 0;
        lastRx = SystemClock.elapsedRealtime();
        // Published only after a 200, so outside disconnects always hit a live stream.
        sseConn = c;
        InputStream in = c.getInputStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8192);
        StringBuilder data = new StringBuilder();
        String line;
        // Minimal SSE parsing: data lines are joined with newlines and a blank line dispatches
        // them; event, id and comment lines are ignored but still refresh lastRx, so server pings
        // keep the stream fresh.
        while (alive && (line = r.readLine()) != null) {
          lastRx = SystemClock.elapsedRealtime(); // her satır (ping dahil) tazeliği besler
          if (line.isEmpty()) {
            if (data.length() > 0) { onMessage(data.toString()); data.setLength(0); }
          } else if (line.startsWith("data:")) {
            String d = line.substring(5);
            // One optional space after "data:" is removed, as the SSE format allows.
            if (d.startsWith(" ")) d = d.substring(1);
            if (data.length() > 0) data.append('\n');
            data.append(d);
          }
        }
        // A server closing the stream cleanly counts as a failure, so reconnection still goes
        // through the backoff.
        throw new IOException("akis kapandi");
      } catch (Exception e) {
        if (!alive) return;
        if (online) setState("reconnecting"); else setState("offline");
      } finally {
        // Cleared before disconnecting so no other thread tries to disconnect a stream that is
        // already finished.
        sseConn = null;
        if (c != null) c.disconnect();
      }
      if (!alive) return;
      // Backoff is 2 s shifted by the failure count: 2, 4, 8, 16, 32 s, then 64 s capped to 60 s;
      // the shift stops at 5, so it stays at 60 s.
      long wait = Math.min(60_000, 2000L << Math.min(back, 5));
      back++;
      if (!pause(wait)) return;
    }
  }

  /** Bekler; kapanırsa false döner. */
  private boolean pause(long ms) {
    // Waits against a fixed deadline in a loop, so spurious wakeups resume the wait; a notifyAll
    // ends it early only when alive has become false. An interrupt restores the flag and stops
    // waiting.
    synchronized (lock) {
      long end = SystemClock.elapsedRealtime() + ms;
      while (alive) {
        long left = end - SystemClock.elapsedRealtime();
        if (left <= 0) break;
        try { lock.wait(left); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
      }
      return alive;
    }
  }

  /**
   * Runs on the stream thread; malformed JSON or a missing data object is dropped silently.
   */
  private void onMessage(String json) {
    JSONObject msg;
    try { msg = new JSONObject(json); } catch (Exception e) { return; }
    String type = msg.optString("type", "");
    JSONObject data = msg.optJSONObject("data");
    if (data == null) return;
    // The server's ts, falling back to the device clock, is passed on as "now" for timing.
    long serverNow = msg.optLong("ts", System.currentTimeMillis());
    if ("alert".equals(type)) {
      handleEvent(fromJson(data), true, serverNow);
    } else if ("quake".equals(type)) {
      handleEvent(fromJson(data), false, serverNow);
    } else if ("announcement".equals(type)) {
      // duyuru: yalnız arayüze haber ver
      ServiceState.emit("serviceAnnounce", new JSONObject());
    }
  }

  // ---- olay işleme + uyarı kararı ----

  private void handleEvent(QuakeEngine.Event ev, boolean authoritative, long serverNow) {
    // Rejects negative magnitudes, out-of-range coordinates and missing times; fromJson's defaults
    // of 0 for magnitude and coordinates still pass this check.
    if (ev == null || ev.mag < 0 || Math.abs(ev.lat) > 90 || Math.abs(ev.lon) > 180
        || ev.timeMs <= 0) return;
    QuakeEngine.Eval d;
    // Both worker threads call this method, so deduplication and the decision run under the lock;
    // fire runs after it is released so notification and alarm work never holds it.
    synchronized (lock) {
      // yineleme anahtarı: id (yoksa quakeId), ':' → '-'
      String key = normKey(!ev.id.isEmpty() ? ev.id : ev.quakeId);
      if (!key.isEmpty()) {
        // The key is recorded before any later filter, so each id is considered at most once,
        // whichever path delivers it first.
        if (seen.containsKey(key)) return;
        seen.put(key, ev.timeMs);
        // LinkedHashMap keeps insertion order, so crossing 400 entries removes the oldest down to
        // 300; a 401st key removes 101.
        if (seen.size() > 400) {
          Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
          while (seen.size() > 300) { it.next(); it.remove(); }
        }
      }
      // yetkisiz olaylarda taban zamanından eski olanlar uyarı yapmaz
      if (!authoritative && ev.timeMs <= baselineMs) return;
      // en yeni olay zamanını kalıcı kaydet
      if (ev.timeMs > lastEventMs) {
        lastEventMs = ev.timeMs;
        // Saved at once so a restart's baseline starts from the newest event seen.
        ServiceState.sp(this).edit().putLong(ServiceState.K_SINCE, ev.timeMs).apply();
      }
      // geçiş ikizi mi?
      for (double[] t : twins)
        if (Math.abs(t[0] - ev.timeMs) <= 60_000 && Math.abs(t[3] - ev.mag) <= 0.8
            && QuakeEngine.haversineKm(t[1], t[2], ev.lat, ev.lon) <= 50) return;
      // The twin scan just before this drops an event within 60 s, 0.8 magnitude and 50 km of one
      // already fired. Example: M5.0 recorded, then M5.4 20 km away 40 s later is dropped, while
      // M6.0 is kept because it differs by 1.0.
      d = QuakeEngine.resolve(ev, loc, serverNow, prefs, authoritative);
      // A null verdict means no alert for this user.
      if (d == null) return;
      // Test events skip the master and per-kind toggles.
      if (!ev.test) {
        if (!notifyQuakes) return;
        // Any kind other than "big" is governed by the nearby toggle.
        boolean kindOn = "big".equals(d.kind) ? prefBig : prefNearby;
        if (!kindOn) return;
      }
      // Only events that will actually fire are recorded as twins, keeping the 40 newest.
      twins.add(new double[]{ev.timeMs, ev.lat, ev.lon, ev.mag});
      if (twins.size() > 40) twins.remove(0);
    }
    fire(ev, d, serverNow);
  }

  /**
   * Null becomes empty, and an empty key turns off id deduplication for that event.
   */
  private static String normKey(String s) {
    if (s == null) return "";
    return s.replace(':', '-').trim();
  }

  /**
   * Missing fields fall back to an empty id, quakeId equal to id, magnitude 0, depth 10 km and
   * time 0; placeLabel wins over place when present.
   */
  private static QuakeEngine.Event fromJson(JSONObject o) {
    QuakeEngine.Event e = new QuakeEngine.Event();
    e.id = o.optString("id", "");
    e.quakeId = o.optString("quakeId", e.id);
    e.mag = o.optDouble("mag", 0);
    e.depthKm = o.optDouble("depth", 10);
    String pl = o.optString("placeLabel", "");
    e.place = pl.isEmpty() ? o.optString("place", "") : pl;
    e.lat = o.optDouble("lat", 0);
    e.lon = o.optDouble("lon", 0);
    e.timeMs = o.optLong("time", 0);
    e.test = o.optBoolean("test", false);
    return e;
  }

  // ---- uyarı: ilet + bildir + sesli/titreşimli alarm ----

  private void fire(QuakeEngine.Event ev, QuakeEngine.Eval d, long serverNow) {
    JSONObject payload = new JSONObject();
    try {
      // id: olay id'si, yoksa quakeId — ':' → '-' ile normalize edilir
      String qid = normKey(ev.quakeId.isEmpty() ? ev.id : ev.quakeId);
      payload.put("id", normKey(!ev.id.isEmpty() ? ev.id : qid));
      payload.put("quakeId", ev.quakeId);
      payload.put("mag", ev.mag);
      payload.put("depth", ev.depthKm);
      payload.put("place", ev.place);
      payload.put("lat", ev.lat);
      payload.put("lon", ev.lon);
      payload.put("time", ev.timeMs);
      payload.put("test", ev.test);
      payload.put("tier", d.tier);
      payload.put("kind", d.kind);
      // NaN values are left out, since org.json refuses to store NaN.
      if (!Double.isNaN(d.mmi)) payload.put("mmi", d.mmi);
      // Rounded to one decimal, e.g. 123.46 becomes 123.5.
      if (!Double.isNaN(d.hypoKm)) payload.put("distKm", Math.round(d.hypoKm * 10) / 10.0);
      // The arrival fields are written together, and only when an S-wave arrival is known.
      if (!Double.isNaN(d.sArrivalSec)) {
        payload.put("sArrivalSec", d.sArrivalSec);
        payload.put("pArrivalSec", d.pArrivalSec);
        payload.put("elapsedSec", d.elapsedSec);
        payload.put("remainingSec", d.remainingSec);
        payload.put("arrivalAt", d.arrivalAtMs);
      }
      payload.put("shakingSec", d.shakingSec);
      payload.put("firedAt", System.currentTimeMillis());
      payload.put("serverNow", serverNow);
      // kaynak: bu uyarı arka plan servisinden üretildi
      payload.put("source", "service");
    } catch (Exception e) {
      Log.w(TAG, "payload: " + e);
      return;
    }

    // In-memory state is updated before saving, so ack from another path sees this alert.
    lastAlert = payload;
    lastAlertAt = System.currentTimeMillis();
    lastAlertAcked = false;
    // son uyarı arayüz açık olsa da kalıcı kaydedilir
    try {
      ServiceState.sp(this).edit().putString(ServiceState.K_LAST_ALERT, payload.toString())
          .putLong(ServiceState.K_LAST_AT, lastAlertAt).putBoolean(ServiceState.K_LAST_ACKED, false).apply();
    } catch (Exception ignored) { }
    Log.i(TAG, "uyari: " + d.tier + " M" + ev.mag + " mmi=" + d.mmi);
    // The UI event is always emitted, even when the notification is skipped below.
    ServiceState.emit("serviceAlert", payload);

    // arayüz görünürken servis bildirim ve alarm üretmez
    if (ServiceState.uiVisible) return;

    postAlert(ev, d, payload.toString());
  }

  /** Büyüklüğü tek ondalıkla biçimler; Türkçede ondalık ayırıcı virgüldür. */
  private String dec(double v) {
    // Formatting with Locale.US always yields a dot, which is then swapped for Turkish: 5.63 gives
    // "5.6" or "5,6".
    String s = String.format(Locale.US, "%.1f", v);
    if (langEn) return s;
    return s.replace('.', ',');
  }

  private void postAlert(QuakeEngine.Event ev, QuakeEngine.Eval d, String payloadJson) {
    // Tier strings from the verdict; anything not matched falls into the felt branch.
    boolean kritik = QuakeEngine.TIER_KRITIK.equals(d.tier), uyari = QuakeEngine.TIER_UYARI.equals(d.tier), hazirlik = QuakeEngine.TIER_HAZIRLIK.equals(d.tier);
    boolean en = langEn;
    String place = ev.place != null ? ev.place : "";
    // Example: 123.4 km gives " (123 km)"; unknown distance adds nothing.
    String distPart = Double.isNaN(d.hypoKm) ? "" : String.format(Locale.US, " (%.0f km)", d.hypoKm);
    // Rounding decides the wording: -0.4 s rounds to 0 and still shows a countdown of ~0, while
    // -3.4 s gives -3 and switches to the "expected" or "ago" text.
    long remainSec = Math.round(d.remainingSec);
    // Minutes are rounded, e.g. 150 s gives 3 min; negative values clamp to 0.
    long elapsedMin = Math.max(0, Math.round(d.elapsedSec / 60.0));

    String title, body, channel;
    // A test overrides the tier's wording and always uses the critical channel.
    if (ev.test) {
      title = en ? "[TEST] Earthquake Simulation" : "[TEST] Deprem Simülasyonu";
      body = en ? "This is a test — no real earthquake. Drop, Cover, Hold on." : "Bu bir testtir — gerçek deprem yok. Çök, kapan, tutun.";
      channel = CH_KRITIK;
    } else if (kritik) {
      title = en ? ("CRITICAL — M" + dec(ev.mag) + " earthquake") : ("KRİTİK — M" + dec(ev.mag) + " deprem");
      String guide = en ? "DROP, COVER, HOLD ON!" : "ÇÖK, KAPAN, TUTUN!";
      String when = remainSec >= 0
          ? (en ? "Shaking in ~" + remainSec + " s" : "Sarsıntıya ~" + remainSec + " sn")
          : (en ? "Shaking expected" : "Sarsıntı etkisi");
      body = place + distPart + " · " + when + " — " + guide;
      channel = CH_KRITIK;
    } else if (uyari) {
      title = (en ? "Earthquake: M" : "Deprem: M") + dec(ev.mag);
      String when = remainSec >= 0
          ? (en ? " · shaking in ~" + remainSec + " s" : " · sarsıntıya ~" + remainSec + " sn")
          : (en ? " · " + elapsedMin + " min ago" : " · " + elapsedMin + " dk önce");
      body = place + distPart + when;
      channel = CH_UYARI;
    } else if (hazirlik) {
      title = (en ? "Nearby earthquake: M" : "Yakın deprem: M") + dec(ev.mag);
      body = place + distPart + (en ? " — light shaking possible" : " — hafif sarsıntı hissedilebilir");
      channel = CH_HAZIRLIK;
    } else {
      title = (en ? "Felt earthquake: M" : "Hissedilebilir deprem: M") + dec(ev.mag);
      body = place + distPart + (en ? " — no damage expected" : " — zarar beklenmiyor");
      channel = CH_HISSEDILDI;
    }

    // kritikte ve testte tam ekran + alarm; diğerlerinde içeriğe dokunma ile aç
    boolean fullscreen = kritik || ev.test;
    // Priority is MAX for full-screen alerts, DEFAULT for preparation and HIGH for the rest.
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_stat_sd)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setCategory(kritik ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_EVENT)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setPriority(fullscreen ? NotificationCompat.PRIORITY_MAX
            : (hazirlik ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH))
        .setContentIntent(contentIntent(fullscreen, payloadJson));
    if (fullscreen) {
      // The full-screen intent carries eew=true and the alert JSON, using the same request code as
      // the content intent built just above.
      b.setFullScreenIntent(contentIntent(true, payloadJson), true);
      b.addAction(android.R.drawable.ic_menu_close_clear_cancel, en ? "OK, stop alarm" : "Tamam, alarmı durdur", ackIntent());
    } else if (uyari) {
      // Warning tier gets a plain OK action; preparation and felt alerts have none.
      b.addAction(android.R.drawable.ic_menu_close_clear_cancel, en ? "OK" : "Tamam", ackIntent());
    }

    // A failed notify is only logged, and the alarm below still starts.
    try { NotificationManagerCompat.from(this).notify(ID_ALERT, b.build()); }
    catch (Exception e) { Log.w(TAG, "bildirim: " + e); }

    if (fullscreen) startAlarm(ev, d);
  }

  private void startAlarm(QuakeEngine.Event ev, QuakeEngine.Eval d) {
    // All alarm state is changed on the main looper, so start and stop never interleave.
    main.post(() -> {
      alerting = true;
      // The 240 s timeout bounds the CPU lock even if the 30 s stop never runs.
      try { wlAlert.acquire(240_000); } catch (Exception ignored) { }
      wakeScreen();
      if (prefVibrate) vibrateAlert();
      if (prefVoice) speak(alertSpeech(ev, d));
      playLoop();
      main.removeCallbacks(stopAlarmTask);
      main.postDelayed(stopAlarmTask, 30_000);
      // applyWake now sees alerting and keeps the stream lock.
      applyWake();
    });
  }

  void stopAlarm() {
    // Posted so any thread can call it; running it with nothing playing only clears state.
    main.post(() -> {
      main.removeCallbacks(stopAlarmTask);
      alerting = false;
      MediaPlayer mp = player;
      if (mp != null) {
        try { mp.stop(); } catch (Exception ignored) { }
        try { mp.release(); } catch (Exception ignored) { }
        player = null;
      }
      TextToSpeech t = tts;
      if (t != null) {
        try { t.stop(); } catch (Exception ignored) { }
      }
      Vibrator vib = ContextCompat.getSystemService(this, Vibrator.class);
      if (vib != null) {
        try { vib.cancel(); } catch (Exception ignored) { }
      }
      releaseQuietly(wlAlert);
      releaseQuietly(wlScreen);
      // geçici artırılan alarm sesini geri al
      if (prevAlarmVol >= 0) {
        try {
          ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, prevAlarmVol, 0);
        } catch (Exception ignored) { }
        prevAlarmVol = -1;
      }
      applyWake();
    });
  }

  private void playLoop() {
    try {
      // önceki alarm hâlâ çalıyorsa sahipsiz kalmasın
      MediaPlayer old = player;
      if (old != null) {
        try { old.stop(); } catch (Exception ignored) { }
        try { old.release(); } catch (Exception ignored) { }
        player = null;
      }
      AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
      // alarm sesi kapalıysa geçici olarak %80'e çıkar
      if (am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
        prevAlarmVol = 0;
        am.setStreamVolume(AudioManager.STREAM_ALARM,
            Math.max(1, (int) (am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8)), 0);
      }
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      mp.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm));
      mp.setLooping(true);
      mp.setVolume(1f, 1f);
      // Preparing asynchronously keeps the main thread free; player is assigned before it is ready
      // so stopAlarm can release it early.
      mp.setOnPreparedListener(p -> {
        try { p.start(); } catch (Exception ignored) { }
      });
      mp.prepareAsync();
      player = mp;
    } catch (Exception e) {
      Log.w(TAG, "alarm sesi: " + e);
      // ses çalınamadıysa sesli yedek kanaldan bildirim
      try {
        // This fallback uses the separate id, so it shows next to the main alert.
        Notification n = new NotificationCompat.Builder(this, CH_KRITIK_SOUND)
            .setSmallIcon(R.drawable.ic_stat_sd)
            .setContentTitle(langEn ? "Earthquake alert" : "Deprem uyarısı")
            .setContentText(langEn ? "Drop, Cover, Hold on!" : "Çök, kapan, tutun!")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(contentIntent(true, null))
            .build();
        NotificationManagerCompat.from(this).notify(ID_ALERT_FALLBACK, n);
      } catch (Exception ignored) { }
    }
  }

  private void vibrateAlert() {
    Vibrator vib = ContextCompat.getSystemService(this, Vibrator.class);
    if (vib == null || !vib.hasVibrator()) return;
    // bekleme/titreşim çiftleri: 600 ms titreşim, 200 ms ara
    long[] pattern = new long[42];
    for (int i = 0; i < pattern.length; i += 2) {
      pattern[i] = i == 0 ? 0 : 200;
      pattern[i + 1] = 600;
    }
    try {
      // VibrationEffect exists from API 26; older devices use the long[] overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vib.vibrate(VibrationEffect.createWaveform(pattern, -1));
        return;
      }
      vib.vibrate(pattern, -1);
    } catch (Exception ignored) { }
  }

  private String alertSpeech(QuakeEngine.Event ev, QuakeEngine.Eval d) {
    // Same rounding rule as the notification text, so speech and notification agree on countdown
    // versus after-shaking wording.
    long remainSec = Math.round(d.remainingSec);
    if (ev.test) {
      return langEn ? "Test. Earthquake warning. This is a test." : "Test. Deprem uyarısı. Bu bir testtir.";
    }
    if (remainSec >= 0) {
      return langEn
          ? "Warning. Earthquake. Shaking in about " + remainSec + " seconds. Drop, Cover, Hold on."
          : "Dikkat. Deprem uyarısı. Sarsıntı yaklaşık " + remainSec + " saniye sonra. Çök, kapan, tutun.";
    }
    return langEn
        ? "Warning. Earthquake. Drop, Cover, Hold on. When the shaking stops, move to open space."
        : "Dikkat. Deprem uyarısı. Çök, kapan, tutun. Sarsıntı bitince açık alana çık.";
  }

  private void initTts() {
    try {
      // Initialisation is asynchronous; the language is chosen once, from langEn at the moment the
      // callback runs.
      tts = new TextToSpeech(getApplicationContext(), status -> {
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady) {
          try {
            Locale want = langEn ? Locale.ENGLISH : new Locale("tr", "TR");
            int r = tts.setLanguage(want);
            // istenen dil yoksa diğerine düş
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
              tts.setLanguage(langEn ? new Locale("tr", "TR") : Locale.ENGLISH);
            }
          } catch (Exception ignored) { }
        }
      });
    } catch (Exception e) {
      tts = null;
      ttsReady = false;
    }
  }

  private void speak(String text) {
    if (tts == null || text == null) return;
    Bundle params = new Bundle();
    // Speech goes to the alarm stream so its volume follows the alarm volume that playLoop may
    // have raised.
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
    // tts and ttsReady are reread when say runs, so the delayed attempt does nothing if shutdown
    // cleared tts or initialisation failed.
    Runnable say = () -> {
      TextToSpeech t = tts;
      if (t != null && ttsReady) {
        // QUEUE_ADD appends to anything already speaking; the time-based utterance id only needs
        // to differ between calls.
        try { t.speak(text, TextToSpeech.QUEUE_ADD, params, "sd" + System.currentTimeMillis()); } catch (Exception ignored) { }
      }
    };
    // TTS henüz hazır değilse kısa bir süre sonra dene
    if (ttsReady) say.run(); else main.postDelayed(say, 1500);
  }

  private void wakeScreen() {
    try {
      if (wlScreen == null) {
        // Created lazily on the first alarm; the flags turn the screen on and keep it bright
        // briefly after release.
        wlScreen = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
            "CalriRo:ekran");
        wlScreen.setReferenceCounted(false);
      }
      // Acquired only if not already held, for 30 s to match the alarm's auto-stop.
      if (!wlScreen.isHeld()) wlScreen.acquire(30_000);
    } catch (Exception ignored) { }
  }

  private void releaseQuietly(PowerManager.WakeLock wl) {
    try {
      // Checking isHeld first avoids the exception release throws for a lock that is not held.
      if (wl != null && wl.isHeld()) wl.release();
    } catch (Exception ignored) { }
  }

  // ---- yoklama ----

  private void pollNow() {
    if (!alive) return;
    // Set at the start, so a failed poll still counts and tick waits the full interval before the
    // next try.
    lastPoll = SystemClock.elapsedRealtime();
    if (!reliable) {
      // In saver mode no stream lock is held, so a short 25 s lock lets the request finish; its
      // timeout frees it.
      try { wlStream.acquire(25_000); } catch (Exception ignored) { }
    }
    HttpURLConnection c = null;
    try {
      // Asks for the 15 latest events with a 12 s read timeout; readAll caps the body at about
      // 256K characters.
      c = open(baseUrl + "/api/public/quakes?limit=15", 12000);
      c.setRequestProperty("Accept", "application/json");
      int code = c.getResponseCode();
      if (code != 200) throw new IOException("HTTP " + code);
      JSONObject o = new JSONObject(readAll(c.getInputStream(), 262_144));
      long serverNow = o.optLong("serverTime", System.currentTimeMillis());
      JSONArray items = o.optJSONArray("items");
      List<QuakeEngine.Event> list = new ArrayList<>();
      for (int i = 0; items != null && i < items.length(); i++) {
        JSONObject it = items.optJSONObject(i);
        if (it != null) list.add(fromJson(it));
      }
      // eskiden yeniye işle
      Collections.sort(list, (a, b) -> Long.compare(a.timeMs, b.timeMs));
      // Sorted oldest first so lastEventMs and "since" advance in order; all polled events are
      // non-authoritative, so the baseline applies to them.
      for (QuakeEngine.Event ev : list) handleEvent(ev, false, serverNow);
    } catch (Exception ignored) {
    } finally {
      // Failures are ignored; tick schedules the next attempt.
      if (c != null) c.disconnect();
    }
  }

  /** Akışı en fazla yaklaşık maxChars karaktere kadar okur. */
  private static String readAll(InputStream in, int maxChars) throws IOException {
    // The cap is checked before each append, so the result can exceed maxChars by up to one
    // 8192-char buffer; read returns -1 at end of stream, which ends the loop.
    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8192);
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[8192];
    while (true) {
      int n = r.read(buf);
      if (n <= 0 || sb.length() >= maxChars) return sb.toString();
      sb.append(buf, 0, n);
    }
  }

  private void setState(String s) {
    // Repeated states are ignored, so the notification and UI hear only real changes.
    if (state.equals(s)) return;
    state = s;
    updateServiceNotification();
    JSONObject o = new JSONObject();
    try {
      o.put("state", s);
      o.put("running", alive);
    } catch (Exception ignored) { }
    ServiceState.emit("serviceState", o);
  }

  /** Aktif ağda internet var mı; denetlenemezse var sayar. */
  private boolean hasInternet(ConnectivityManager cm) {
    // No active network means false; any exception while checking means true, so a failed check
    // never blocks connecting.
    try {
      if (cm == null) cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      Network n = cm == null ? null : cm.getActiveNetwork();
      if (n == null) return false;
      NetworkCapabilities caps = cm.getNetworkCapabilities(n);
      return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) {
      return true;
    }
  }

  private void tick() {
    if (!alive) return;
    long now = SystemClock.elapsedRealtime();
    // sessiz kalan akışı kapat; sseLoop yeniden bağlanır
    if ("connected".equals(state) && now - lastRx > STALE_MS) {
      setState("reconnecting");
      HttpURLConnection c = sseConn;
      if (c != null) try { c.disconnect(); } catch (Exception ignored) { }
    }
    long every;
    // Example: connected and reliable polls every 5 min (10 min in saver mode); online but not
    // connected every 1 min (2 min); offline never.
    if ("connected".equals(state)) every = reliable ? 300_000 : 600_000;
    else if (online) every = reliable ? 60_000 : 120_000;
    else every = Long.MAX_VALUE;
    // Polls run on the poll thread; pollNow stamps lastPoll when it starts.
    if (every != Long.MAX_VALUE && now - lastPoll >= every) pollH.post(this::pollNow);
    applyWake();
    // Every 5 min the service notification is reissued even without a state change.
    if (now - lastStatusRefresh >= 300_000) {
      lastStatusRefresh = now;
      updateServiceNotification();
    }
  }

  /** Ekran kapalıyken veya alarm sırasında akış wakelock'unu tutar, 20 dk'da bir yeniler. */
  private void applyWake() {
    // Held only when running, reliable, online and either the screen is off or an alarm plays;
    // e.g. screen on with no alarm releases it.
    if (alive && reliable && online && (!screenOn || alerting)) {
      try {
        long now = SystemClock.elapsedRealtime();
        if (!wlStream.isHeld()) {
          wlStream.acquire(1_800_000);
          wlAcquiredAt = now;
        } else if (now - wlAcquiredAt > 1_200_000) {
          wlStream.release();
          wlStream.acquire(1_800_000);
          wlAcquiredAt = now;
        }
      } catch (Exception ignored) { }
    } else {
      try {
        // Never released while an alarm is running, even if the conditions above no longer hold.
        if (wlStream.isHeld() && !alerting) wlStream.release();
      } catch (Exception ignored) { }
    }
  }

  /**
   * Stores the flag fire checks before posting notifications.
   */
  static void onUiVisible(boolean visible) { ServiceState.uiVisible = visible; }

  String stateName() { return state; }

  long sinceMs() { return sinceMs; }

  /** Kullanıcı uyarıyı "Tamam" ile kapattı — alarmı durdur; istenmezse bildirimleri de kaldır. */
  void ack(boolean keepNotifications) {
    // Saved so the acknowledged state survives a restart.
    lastAlertAcked = true;
    try { ServiceState.sp(this).edit().putBoolean(ServiceState.K_LAST_ACKED, true).apply(); } catch (Exception ignored) { }
    stopAlarm();
    if (!keepNotifications) {
      // Both the main alert and the sound fallback are removed.
      try { NotificationManagerCompat.from(this).cancel(ID_ALERT); } catch (Exception ignored) { }
      try { NotificationManagerCompat.from(this).cancel(ID_ALERT_FALLBACK); } catch (Exception ignored) { }
    }
  }

  /** N sn sonra TAM TEST uyarısı planla. */
  void scheduleTest(int delaySec) {
    // Runs on the main looper and is skipped unless the service is alive.
    main.post(() -> {
      if (!alive) return;
      // The CPU lock covers the delay plus 120 s, e.g. 10 s gives 130 s, so the device stays awake
      // until the test fires.
      try { wlAlert.acquire((delaySec + 120) * 1000L); } catch (Exception ignored) { }
      main.postDelayed(() -> {
        QuakeEngine.Event ev = new QuakeEngine.Event();
        long now = System.currentTimeMillis();
        // Time-based ids keep each test distinct, so deduplication never drops a repeat test.
        ev.id = "test_" + now;
        ev.quakeId = "test:" + now;
        ev.mag = 5.6;
        ev.depthKm = 12;
        ev.place = langEn ? "[TEST] Marmara Sea (background test)" : "[TEST] Marmara Denizi (arka plan testi)";
        QuakeEngine.Loc l = loc;
        if (l != null) {
          // Placed 0.05° north and east of the user so the test event lies close by.
          ev.lat = l.lat + 0.05;
          ev.lon = l.lon + 0.05;
        } else {
          // Fixed coordinates are used when no location is saved.
          ev.lat = 40.98;
          ev.lon = 29.12;
        }
        ev.timeMs = now;
        ev.test = true;
        // Marked authoritative so the baseline doesn't apply, and being a test it also bypasses
        // the toggles.
        handleEvent(ev, true, now);
      }, delaySec * 1000L);
    });
  }

  // ---- bildirimler ----

  private PendingIntent contentIntent(boolean eew, String alertJson) {
    Intent i = new Intent(this, MainActivity.class);
    // SINGLE_TOP reuses a running MainActivity at the top of its task instead of stacking a new
    // one.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra("eew", eew);
    // A null JSON leaves the extra absent, as for the service and fallback notifications.
    if (alertJson != null) i.putExtra("alert_json", alertJson);
    // eew picks the request code, so the ordinary and full-screen intents keep separate extras.
    return PendingIntent.getActivity(this, eew ? PI_FULLSCREEN : PI_CONTENT, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent ackIntent() {
    // Tapping "OK" sends the ACK action to ServiceActionReceiver.
    Intent i = new Intent(this, ServiceActionReceiver.class).setAction(ServiceActionReceiver.ACTION_ACK);
    return PendingIntent.getBroadcast(this, PI_ACK, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent pauseIntent() {
    // Backs the pause button on the service notification.
    Intent i = new Intent(this, ServiceActionReceiver.class).setAction(ServiceActionReceiver.ACTION_PAUSE);
    return PendingIntent.getBroadcast(this, PI_PAUSE, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification serviceNotification() {
    String text;
    // Saver mode takes priority over the connection state in the text.
    if (!reliable) text = getString(R.string.sd_service_state_save);
    else if ("connected".equals(state)) text = getString(R.string.sd_service_state_live);
    else if ("offline".equals(state)) text = getString(R.string.sd_service_state_offline);
    else if ("sinirli".equals(state)) text = getString(R.string.sd_service_state_limited);
    else text = getString(R.string.sd_service_state_connecting);
    // Ongoing, silent and minimum priority so the persistent status never alerts.
    return new NotificationCompat.Builder(this, CH_SERVICE)
        .setSmallIcon(R.drawable.ic_stat_sd)
        .setContentTitle(getString(R.string.sd_service_title))
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setContentIntent(contentIntent(false, null))
        .addAction(android.R.drawable.ic_media_pause, getString(R.string.sd_service_pause), pauseIntent())
        .build();
  }

  private void updateServiceNotification() {
    try { NotificationManagerCompat.from(this).notify(ID_SERVICE, serviceNotification()); } catch (Exception ignored) { }
  }

  private void createChannels() {
    // Channels exist only from API 26; older versions skip this.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
    AudioAttributes alarmAttr = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    AudioAttributes notifAttr = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

    // Recreating an existing channel only updates its name and description, so calling this on
    // every start keeps the user's sound and importance changes.
    NotificationChannel svc = new NotificationChannel(CH_SERVICE, getString(R.string.sd_service_channel), NotificationManager.IMPORTANCE_LOW);
    svc.setDescription(getString(R.string.sd_service_channel_desc));
    svc.setShowBadge(false);

    // kritik: titreşimli, kilit ekranında görünür, DND'yi aşar; yedek kanal raw/alarm sesiyle çalar
    NotificationChannel crit = new NotificationChannel(CH_KRITIK, getString(R.string.sd_critical_channel), NotificationManager.IMPORTANCE_HIGH);
    crit.setDescription(getString(R.string.sd_critical_channel_desc));
    crit.enableVibration(true);
    // Starts at once, then three 600 ms pulses with 200 ms gaps.
    crit.setVibrationPattern(new long[]{0, 600, 200, 600, 200, 600});
    crit.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    crit.setBypassDnd(true);
    // The fallback's name is the critical channel name with " (yedek)" appended.
    NotificationChannel critSnd = new NotificationChannel(CH_KRITIK_SOUND, getString(R.string.sd_critical_channel) + " (yedek)", NotificationManager.IMPORTANCE_HIGH);
    critSnd.setDescription(getString(R.string.sd_critical_channel_desc));
    critSnd.enableVibration(true);
    critSnd.setBypassDnd(true);
    critSnd.setSound(alarmSound, alarmAttr);
    critSnd.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    NotificationChannel warn = new NotificationChannel(CH_UYARI, getString(R.string.sd_warning_channel), NotificationManager.IMPORTANCE_HIGH);
    warn.setDescription(getString(R.string.sd_warning_channel_desc));
    warn.enableVibration(true);
    // Warning and preparation use the default notification sound, not the alarm sound.
    warn.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, notifAttr);
    warn.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    NotificationChannel prep = new NotificationChannel(CH_HAZIRLIK, getString(R.string.sd_prep_channel), NotificationManager.IMPORTANCE_DEFAULT);
    prep.setDescription(getString(R.string.sd_prep_channel_desc));
    prep.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, notifAttr);

    // Felt alerts use low importance with no sound set.
    NotificationChannel felt = new NotificationChannel(CH_HISSEDILDI, getString(R.string.sd_felt_channel), NotificationManager.IMPORTANCE_LOW);
    felt.setDescription(getString(R.string.sd_felt_channel_desc));

    nm.createNotificationChannels(Arrays.asList(svc, crit, critSnd, warn, prep, felt));
  }

  /**
   * Binding is not supported; the service runs only through start requests.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}

/*
 * The start's phone: runs the app under Robolectric as Android would. It launches MainActivity with
 * the real Capacitor bridge, posts plugin calls to the bridge's androidBridge handler as the web
 * layer does, and plays Android's part and no more: it creates, starts and destroys the service
 * the app asks for, sends the intents of tapped notifications, delivers broadcasts, changes the
 * network, finishes text-to-speech start-up and lets the media player play the raw alarm file.
 * After every step it reports, one line each, what the phone's user would notice.
 */
package com.calriro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Every public step ends in settle(), which runs due work, plays Android's part and prints only
 * what changed since the previous report.
 */
public class AppHost {

  /** Keeps every script the bridge sends to the WebView; ShadowWebView keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * report() reads this list from the index printedAnswers on. Each RecordingWebView has its own
     * list, so a new launch restarts the count.
     */
    final List<String> scripts = new ArrayList<>();

    /**
     * Records the script before delegating, so ShadowWebView's own handling of the call is
     * unchanged.
     */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  public final Application app = RuntimeEnvironment.getApplication();
  public ActivityController<MainActivity> activity;
  /**
   * Null while no QuakeService exists. android() builds it on the first start request, and
   * destroyService() clears it.
   */
  public ServiceController<QuakeService> service;
  /** The activities the app started, in order. */
  public final List<Intent> started = new ArrayList<>();
  private final PrintStream out;
  private RecordingWebView web;
  private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
  /**
   * Holds every player created after the constructor registered its listener, in creation order.
   * Entries are never removed, so report() checks them all for playback.
   */
  private final List<MediaPlayer> players = new ArrayList<>();
  /**
   * Maps each notification id to the description last printed, so report() can tell posted,
   * updated and removed notifications apart.
   */
  private final Map<Integer, String> shown = new HashMap<>();
  /**
   * Parsed bridge replies, kept across launches; printedAnswers only indexes the current WebView's
   * scripts.
   */
  private final List<JSONObject> answers = new ArrayList<>();
  /**
   * calls numbers the callback ids. starts supplies rising start ids to startCommand. spoken
   * counts the utterances already printed.
   */
  private int calls, starts, printedAnswers, spoken;
  /**
   * playing, vibrating and screenLock hold the last printed state, so report() prints transitions
   * only. resumed and closed track the activity lifecycle between steps.
   */
  private boolean resumed, closed, playing, vibrating, screenLock, ttsStarted;
  /**
   * Both start empty. The first report always prints a volume line, but an empty alarm list equals
   * the initial value and prints nothing.
   */
  private String volumes = "", alarms = "";

  /**
   * The shadows are configured before launching, since setup builds the bridge and WebView and the
   * app may create a media player during start-up.
   */
  public AppHost(PrintStream out, Intent launch) {
    this.out = out;
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    // ShadowMediaPlayer needs media info registered for a data source before a player can use it.
    // This gives the raw alarm file a 3000 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
        Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm)),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    launch(launch);
    settle();
  }

  /** A new MainActivity with its own bridge and WebView, as the launcher or an intent starts it. */
  private void launch(Intent launch) {
    // setup() drives create, start and resume and makes the activity visible. The lifecycle flags
    // are reset because this is a new activity.
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
    resumed = true;
    closed = false;
    // Shadow.extract yields a RecordingWebView only while that class is registered as WebView's
    // shadow, as Start's @Config does.
    web = Shadow.extract(activity.get().findViewById(com.getcapacitor.android.R.id.webview));
    printedAnswers = 0;
    out.println("activity MainActivity launched " + flags());
  }

  /** Posts a plugin call as the web layer does and returns its callback id. */
  public String post(String plugin, String method, String options) {
    // Pre-increment makes the first id "1". Ids keep rising across relaunches, so replies stay
    // distinguishable.
    String id = String.valueOf(++calls);
    try {
      // Null or empty options become {}. For example, post("QuakeService", "getState", null) sends
      // callbackId "1", those plugin and method names, and options {}.
      JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
          .put("pluginId", plugin).put("methodName", method)
          .put("options", new JSONObject(options == null || options.isEmpty() ? "{}" : options));
      ((com.getcapacitor.MessageHandler) web.getJavascriptInterface("androidBridge"))
          .postMessage(msg.toString());
    } catch (Exception e) {
      // Malformed options JSON lands here before anything is posted; the id is still consumed and
      // returned.
      out.println("bad options: " + e.getMessage());
    }
    return id;
  }

  /** The bridge's answers so far, listener events included, in the order they were sent. */
  public List<JSONObject> answers() {
    // Settling first parses every script evaluated so far. The list returned is the live field
    // itself.
    settle();
    return answers;
  }

  /** The app runs for that long: the main looper and Robolectric's clock follow real time. */
  public void run(long ms) {
    // Advances in 50 ms slices with a real sleep each, so wall time and the looper clock move
    // together. For example, run(120) takes slices of 50, 50 and 20.
    for (long left = ms; left > 0; left -= 50) {
      sleep(Math.min(50, left));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
      settle();
    }
  }

  public void home() {
    activity.pause().stop();
    resumed = false;
    out.println("activity MainActivity paused");
    settle();
  }

  public void open() {
    // A destroyed activity cannot be restarted, so a closed app is launched anew without an
    // intent, as from the launcher.
    if (closed) launch(null);
    else {
      activity.restart().resume();
      resumed = true;
      out.println("activity MainActivity resumed");
    }
    settle();
  }

  /** The user closes the app: MainActivity is paused, stopped and destroyed. */
  public void close() {
    if (closed) return;
    // After home() the activity is already stopped, so only a resumed one is paused and stopped
    // before destroy.
    if (resumed) activity.pause().stop();
    activity.destroy();
    resumed = false;
    closed = true;
    out.println("activity MainActivity destroyed");
    settle();
  }

  /** The user taps a posted notification, or its button with that title. */
  public boolean tap(int id, String button) {
    Notification n = notification(id);
    if (n == null) return false;
    PendingIntent pi = n.contentIntent;
    // With a button title, only a matching action's intent counts. The last action whose title
    // matches wins, and no match gives false.
    if (button != null) {
      pi = null;
      for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
        if (button.contentEquals(a.title)) pi = a.actionIntent;
    }
    if (pi == null) return false;
    out.println("tap " + id + (button == null ? "" : " [" + button + "]"));
    // Whatever this send starts is picked up by android() during settle().
    try { pi.send(); } catch (PendingIntent.CanceledException e) { return false; }
    // Only a tap on the body honours auto-cancel; button taps leave the notification for the app
    // to remove.
    if (button == null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(id);
    settle();
    return true;
  }

  /** The posted notification with that id, or null. */
  public Notification notification(int id) {
    for (StatusBarNotification sbn : notifications().getActiveNotifications())
      if (sbn.getId() == id) return sbn.getNotification();
    return null;
  }

  /** A system broadcast as Android sends it. */
  public void broadcast(String action) {
    // The interactive state is set before sending, so receivers that query PowerManager see a
    // screen matching the broadcast.
    if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action))
      shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(
          Intent.ACTION_SCREEN_ON.equals(action));
    app.sendBroadcast(new Intent(action));
    settle();
  }

  /** The device loses or regains its internet network; the callbacks hear it. */
  public void network(boolean on) {
    shadowOf(cm).setDefaultNetworkActive(on);
    out.println("network " + (on ? "on" : "off"));
    settle();
  }

  /** The media player the app created last, or null. */
  public MediaPlayer player() {
    return players.isEmpty() ? null : players.get(players.size() - 1);
  }

  public NotificationManager notifications() {
    return app.getSystemService(NotificationManager.class);
  }

  /** Runs what is due on the main looper, plays Android's part and reports what changed. */
  public void settle() {
    // Alternates idling the main looper with Android's part until a round does nothing. The cap of
    // 20 rounds ends a loop in which every round triggers further requests.
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!android()) break;
    }
    report();
  }

  /**
   * Handles, in this order, queued service starts, stop requests, self-stops, activity starts and
   * a pending text-to-speech start-up. It returns whether anything was done, so settle() idles
   * again.
   */
  private boolean android() {
    boolean acted = false;
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      acted = true;
      // One instance serves all start requests. Later intents reach it through startCommand, with
      // start ids that keep rising even across service instances.
      if (service == null) {
        service = Robolectric.buildService(QuakeService.class, i).create();
        out.println("service QuakeService created");
      }
      service.withIntent(i).startCommand(0, ++starts);
    }
    // A stopService request destroys the service at once, whatever the number of earlier starts.
    while ((i = shadowOf(app).getNextStoppedService()) != null) {
      acted = true;
      destroyService();
    }
    // stopSelf is only recorded by the shadow, so the destruction is carried out here.
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      acted = true;
      destroyService();
    }
    while ((i = shadowOf(app).getNextStartedActivity()) != null) {
      acted = true;
      started.add(i);
      out.println("activity started: " + i.getAction() + (i.getData() == null ? "" : " " + i.getData())
          + (i.hasExtra("eew") ? " eew=" + i.getBooleanExtra("eew", false) : ""));
      // Only intents naming MainActivity reach the activity. Others, such as settings screens, are
      // just recorded and printed.
      if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) {
        // A closed app is launched with the intent itself, and continue skips the new-intent path.
        if (closed) { launch(i); continue; }
        // A stopped activity is restarted before onNewIntent and resumed after it, so the intent
        // arrives while it is started but not yet resumed.
        if (!resumed) activity.restart();
        activity.newIntent(i);
        if (!resumed) activity.resume();
        resumed = true;
        out.println("activity MainActivity new intent " + flags());
      }
    }
    // Completes start-up of the latest engine with SUCCESS once. ttsStarted is cleared when the
    // service is destroyed, so the next service's engine is started up too.
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null && !ttsStarted) {
      ttsStarted = true;
      acted = true;
      shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
    return acted;
  }

  private void destroyService() {
    // Both the stop request and the self-stop check lead here, and the null guard keeps a second
    // call harmless.
    if (service == null) return;
    service.destroy();
    service = null;
    ttsStarted = false;
    out.println("service QuakeService stopped");
  }

  private void report() {
    List<String> scripts = web.scripts;
    // A reply looks like window.Capacitor.fromNative({...}). Cutting the prefix and the last
    // character leaves the JSON object for answers. Unparsable payloads and other scripts are only
    // printed.
    for (; printedAnswers < scripts.size(); printedAnswers++) {
      String s = scripts.get(printedAnswers);
      String reply = "window.Capacitor.fromNative(";
      if (s.startsWith(reply)) {
        s = s.substring(reply.length(), s.length() - 1);
        try { answers.add(new JSONObject(s)); } catch (Exception ignored) { }
      }
      out.println("bridge: " + s);
    }
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification sbn : notifications().getActiveNotifications()) {
      Notification n = sbn.getNotification();
      // Describes a notification as [channel] "title" "text", followed by each button title in
      // brackets and by full-screen when it has a full-screen intent.
      StringBuilder b = new StringBuilder("[" + n.getChannelId() + "] \""
          + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
          + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
      if (n.actions != null) for (Notification.Action a : n.actions) b.append(" [").append(a.title).append("]");
      if (n.fullScreenIntent != null) b.append(" full-screen");
      now.put(sbn.getId(), b.toString());
      String old = shown.get(sbn.getId());
      if (!b.toString().equals(old))
        out.println("notification " + (old == null ? "posted " : "updated ") + sbn.getId() + " " + b);
    }
    // Ids that were reported before but are no longer active are printed as removed, and then the
    // new snapshot replaces the old one.
    for (Integer id : shown.keySet()) if (!now.containsKey(id)) out.println("notification removed " + id);
    shown.clear();
    shown.putAll(now);
    AudioManager am = app.getSystemService(AudioManager.class);
    String v = "alarm " + am.getStreamVolume(AudioManager.STREAM_ALARM) + "/"
        + am.getStreamMaxVolume(AudioManager.STREAM_ALARM) + ", media "
        + am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    if (!v.equals(volumes)) out.println("volume: " + (volumes = v));
    boolean p = false;
    for (MediaPlayer mp : players) p |= shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED;
    if (p != playing) out.println("alarm sound " + ((playing = p) ? "playing" : "stopped"));
    boolean vib = shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    if (vib != vibrating) out.println("vibration " + ((vibrating = vib) ? "on" : "off"));
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null) {
      List<String> said = shadowOf(tts).getSpokenTextList();
      // A new engine's list can be shorter than the count, in which case printing restarts from
      // its first utterance.
      if (said.size() < spoken) spoken = 0;
      for (; spoken < said.size(); spoken++) out.println("speech: " + said.get(spoken));
    }
    PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
    // Only the most recent wake lock is examined. The line turns on when that lock has this tag
    // and is held.
    boolean screen = wl != null && "CalriRo:ekran".equals(shadowOf(wl).getTag()) && wl.isHeld();
    if (screen != screenLock) out.println("screen wake lock " + ((screenLock = screen) ? "on" : "off"));
    StringBuilder a = new StringBuilder();
    // Each scheduled alarm appears as its trigger time in the default time zone. An empty list
    // prints none, but only after a change.
    for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm s
        : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
      a.append(" at ").append(new java.util.Date(s.getTriggerAtMs()));
    if (!a.toString().equals(alarms)) out.println("alarm manager:" + ((alarms = a.toString()).isEmpty() ? " none" : alarms));
  }

  /** MainActivity's window flags, then what onCreate asked of the activity. */
  public String flags() {
    // Reports both the window flags and the values the activity passed to setShowWhenLocked and
    // setTurnScreenOn.
    MainActivity a = activity.get();
    int f = a.getWindow().getAttributes().flags;
    return "flags: show-when-locked=" + ((f & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0)
        + " dismiss-keyguard=" + ((f & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0)
        + " keep-screen-on=" + ((f & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
        + " (activity show-when-locked=" + shadowOf(a).getShowWhenLocked()
        + " turn-screen-on=" + shadowOf(a).getTurnScreenOn() + ")";
  }

  private static void sleep(long ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }
}

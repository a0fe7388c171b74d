/*
 * Lets the web layer raise a high-priority alarm notification whose full-screen intent brings the
 * app's launch activity over the lock screen. It also offers calls to cancel that alarm, raise
 * media volume and open the app's system settings page. show first makes sure the notification
 * channel exists, then builds a pending intent carrying an "eew" extra that MainActivity reads to
 * change its window flags. show and cancel share one fixed notification id, so a new alarm
 * replaces the one already showing and cancel removes it.
 */
package com.calriro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Deprem anında ekranın önüne gelen, alarm sesli tam ekran bildirim gösterir;
 * ayrıca medya sesini tavana çekme ve uygulama ayarlarını açma yardımcıları sunar.
 */
@CapacitorPlugin(name = "EEWAlarm")
public class EEWAlarm extends Plugin {

    /**
     * Android keeps a channel's sound, vibration and importance as they were when it was first
     * created, so editing the settings in ensureChannel does not change a channel already on the
     * device.
     */
    private static final String CHANNEL_ID = "eew_fullscreen";
    private static final int NOTIF_ID = 9002;
    private static final int PI_ID    = 9001;

    private void ensureChannel(Context ctx) {
        // Channels exist only from API 26; older versions take sound, vibration and priority from
        // the builder in show instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel c = new NotificationChannel(
            CHANNEL_ID, "Erken Deprem Uyarısı (Tam Ekran)",
            NotificationManager.IMPORTANCE_HIGH
        );
        c.setDescription("Yaklaşan sarsıntı — ekranın önüne gelir, alarm çalar");
        c.setBypassDnd(true);
        c.enableVibration(true);
        // The pattern alternates off and on times in milliseconds: no delay, then three 600 ms
        // buzzes separated by 200 ms pauses.
        c.setVibrationPattern(new long[]{0, 600, 200, 600, 200, 600});
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // When no default alarm sound URI is available, the default notification sound is used.
        if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Alarm usage plays the sound on the alarm stream, so it follows alarm volume rather than
        // media volume.
        c.setSound(sound, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
        nm.createNotificationChannel(c);
    }

    @PluginMethod
    public void show(PluginCall call) {
        // Both texts fall back to the built-in defaults when the caller omits them.
        String title = call.getString("title", "DEPREM UYARISI");
        String body  = call.getString("body", "Sarsıntı yaklaşıyor — Çök, Kapan, Tutun!");
        try {
            Context ctx = getContext();
            ensureChannel(ctx);
            // Uygulamayı öne çıkartan intent
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (launch == null) launch = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, so the intent reaches its
            // onNewIntent instead of stacking a second copy.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            // MainActivity.applyEewFlags checks this extra before adding its lock-screen and
            // keep-screen-on window flags.
            launch.putExtra("eew", true);
            // With the fixed request code, FLAG_UPDATE_CURRENT refreshes the extras of any earlier
            // pending intent instead of making a new one.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, PI_ID, launch, piFlags);

            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                // On this path the priority, vibration and sound set below decide behaviour; on O
                // and later the channel settings take precedence.
                nb = new Notification.Builder(ctx);
            }
            // setFullScreenIntent — kilitli ekranda activity açılır.
            nb.setContentTitle(title)
              .setContentText(body)
              .setStyle(new Notification.BigTextStyle().bigText(body))
              .setSmallIcon(R.drawable.ic_stat_sd)
              .setPriority(Notification.PRIORITY_MAX)
              .setCategory(Notification.CATEGORY_ALARM)
              .setVisibility(Notification.VISIBILITY_PUBLIC)
              .setAutoCancel(true)
              .setContentIntent(pi)
              .setVibrate(new long[]{0, 600, 200, 600, 200, 600})
              .setFullScreenIntent(pi, true);
            // Ses: varsayılan alarm sesi
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (sound != null) nb.setSound(sound);
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing NOTIF_ID overwrites an alarm already shown instead of adding another.
            if (nm != null) nm.notify(NOTIF_ID, nb.build());
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            JSObject err = new JSObject();
            err.put("ok", false);
            err.put("error", String.valueOf(e.getMessage()));
            // Failures still resolve rather than reject, so callers must check ok. String.valueOf
            // turns a null message into the text "null".
            call.resolve(err);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        try {
            NotificationManager nm = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Exception e) { /* no-op */ }
        // Resolves whether or not cancellation threw, so the caller never sees an error here.
        call.resolve();
    }

    /** Media ses seviyesini en yükseğe çeker. */
    @PluginMethod
    public void maxVolume(PluginCall call) {
        try {
            AudioManager am = (AudioManager)
                getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Only the media stream is raised, to its device maximum, and flag 0 shows no
                // volume UI. The alarm stream used by the channel keeps its current level.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            }
            call.resolve();
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Uygulamanın sistem ayar ekranını açar
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            // This flag lets startActivity work when the context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
}

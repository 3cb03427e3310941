package com.norravel.htdocz;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

/**
 * Uygulama sınıfı.
 *
 * Bildirim kanallarını oluşturur, OneSignal push bildirimlerini yönetir ve
 * bildirime tıklandığında kullanıcıyı ilgili URL ile MainActivity'ye yönlendirir.
 */
public class DataApplication extends Application {

    // OneSignal Panel → Settings → Keys & IDs → App ID
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    // WoWonder bildirim kanalları – Android 8+ (API 26) için gerekli
    public static final String CHANNEL_CALLS         = "wowonder_calls";
    /**
     * Notifications are posted against these IDs. Android keys a channel's settings by its ID, so
     * changing an ID creates a separate channel.
     */
    public static final String CHANNEL_MESSAGES      = "wowonder_messages";
    public static final String CHANNEL_NOTIFICATIONS = "wowonder_notifications";

    @Override
    public void onCreate() {
        super.onCreate();

        // Kanalları uygulama açılır açılmaz önceden oluştur
        createNotificationChannels();

        // Channels are created before OneSignal starts, so pushes arriving right after startup
        // already have their channels.
        initOneSignal();
    }

    /**
     * Starts OneSignal, requests notification permission, and registers the click, foreground and
     * subscription listeners.
     */
    private void initOneSignal() {
        // OneSignal'ı başlat – log seviyesini aç
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // Bildirim izni iste
        OneSignal.getNotifications().requestPermission(false, Continue.none());

        // =====================================================================
        // BİLDİRİME TIKLANDIĞINDA YÖNLENDIRME
        // Bildirimin launch URL'si "openURL" ile MainActivity'ye iletilir.
        // =====================================================================
        OneSignal.getNotifications().addClickListener(event -> {
            // Only notifications that carry a launch URL open MainActivity. Others get no extra
            // handling here.
            String launchURL = event.getNotification().getLaunchURL();
            if (launchURL != null && !launchURL.isEmpty()) {
                // Uygulama zaten açıksa bile URL'yi işlemek için Intent gönder
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // setFlags replaces any earlier flags. NEW_TASK is required when starting from the
                // application context, and REORDER_TO_FRONT brings an existing MainActivity
                // forward.
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
                // Yönlenecek URL'yi Intent'e koy
                intent.putExtra("openURL", launchURL);
                startActivity(intent);
            }
        });

        // =====================================================================
        // ÖN PLAN BİLDİRİMİ
        // Uygulama açıkken gelen bildirimler yalnızca loglanır.
        // =====================================================================
        OneSignal.getNotifications().addForegroundLifecycleListener(event -> {
            // preventDefault is not called, so OneSignal still shows foreground notifications in
            // its usual way.
            Log.d("OneSignal", "Uygulama açıkken bildirim alındı: "
                    + event.getNotification().getTitle());
        });

        // OneSignal abonelik ID'sini SharedPreferences'a kaydet
        OneSignal.getUser().getPushSubscription().addObserver(state -> {
            // Missing or empty IDs are skipped, so the stored token is only overwritten with a
            // real ID.
            String subscriptionId = state.getCurrent().getId();
            if (subscriptionId != null && !subscriptionId.isEmpty()) {
                Log.d("OneSignal", "Token hazır: " + subscriptionId);
                // Token'ı uygulamada sakla
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("onesignal_token", subscriptionId)
                        .apply();
            }
        });
    }

    /**
     * WoWonder bildirim kanallarını Android 8+ (API 26) üzerinde oluşturur.
     * Kanalı olmayan bildirimler bu sürümlerde görünmez.
     */
    private void createNotificationChannels() {
        // Below API 26 channels do not exist, and nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);

            // ── 1. Sesli/Görüntülü Arama Bildirimi Kanalı ──
            NotificationChannel callChannel = new NotificationChannel(
                    CHANNEL_CALLS,
                    "Aramalar",
                    NotificationManager.IMPORTANCE_HIGH
            );
            callChannel.setDescription("Gelen sesli ve görüntülü arama bildirimleri");
            callChannel.enableVibration(true);
            // Starts at once, then alternates 1 s on and 1 s off, giving three vibrations over 5
            // s.
            callChannel.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000, 1000});
            callChannel.enableLights(true);
            callChannel.setLightColor(Color.GREEN);
            // Kilit ekranında tam içerik göster
            callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            callChannel.setBypassDnd(true); // DND modunu aş
            // Sistem zil sesi
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Without a default ringtone, the channel keeps the system default sound.
            if (ringtoneUri != null) {
                callChannel.setSound(ringtoneUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build());
            }
            // Once a channel exists, changing its sound, vibration or lights here does not reach
            // installed devices. Only the name and description are updated.
            manager.createNotificationChannel(callChannel);

            // ── 2. Mesaj Bildirimi Kanalı ──
            NotificationChannel msgChannel = new NotificationChannel(
                    CHANNEL_MESSAGES,
                    "Mesajlar",
                    NotificationManager.IMPORTANCE_HIGH
            );
            msgChannel.setDescription("Kampüs özel mesaj bildirimleri");
            msgChannel.enableVibration(true);
            msgChannel.enableLights(true);
            msgChannel.setLightColor(Color.BLUE);
            manager.createNotificationChannel(msgChannel);

            // ── 3. Genel Bildirim Kanalı ──
            NotificationChannel genChannel = new NotificationChannel(
                    CHANNEL_NOTIFICATIONS,
                    "Bildirimler",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            genChannel.setDescription("Beğeni, yorum, takip ve diğer bildirimler");
            manager.createNotificationChannel(genChannel);
        }
    }
}

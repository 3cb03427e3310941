package com.norravel.htdocz;

import android.util.Log;

import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import org.json.JSONObject;

/**
 * Gelen OneSignal bildirimlerini gösterilmeden önce yakalayan Extension sınıfı.
 * Arama ve arama iptali bildirimlerini kendisi işler, boş başlıkları düzeltir.
 */
public class NotificationServiceExtension implements INotificationServiceExtension {

    private static final String TAG = "WoWonder_Notif";

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        IDisplayableMutableNotification notification = event.getNotification();
        JSONObject data = notification.getAdditionalData();
        String title = notification.getTitle();

        // Call pushes are matched by a data type of "call" in any letter case. OneSignal's own
        // display is suppressed and replaced by the custom call notification.
        if (data != null && "call".equalsIgnoreCase(data.optString("type"))) {
            Log.i(TAG, "GELEN ARAMA BİLDİRİMİ ALINDI! " + data);
            
            // Varsayılan bildirimi engelle, yerine özel arama bildirimi gösterilecek
            event.preventDefault();

            // Gelen verileri ayıkla
            String callId = data.optString("call_id");
            // A missing call_id becomes an empty string. Declining this call later then sends no
            // server request.
            String callerId = data.optString("caller_id", "");
            String callType = data.optString("call_type", "video");
            String callerName = data.optString("caller_name", "Birisi");
            String callerAvatar = data.optString("caller_avatar", "");
            String roomName = data.optString("room_name", "");
            // A missing call_url falls back to the site root, so answering always has a page to
            // open.
            String callUrl = data.optString("call_url", "https://kampus.example");

            // 1. Sesi başlat (Özel global ses yöneticisi üzerinden)
            CallSoundManager.start(event.getContext());

            // 2. Arama bildirimini tam ekran (HeadsUp) olarak göster
            CallNotificationHelper.showCallNotification(
                    event.getContext(),
                    callId,
                    callerId,
                    callType,
                    callerName,
                    callerAvatar,
                    roomName,
                    callUrl
            );

        } else if (data != null && "call_cancel".equalsIgnoreCase(data.optString("type"))) {
            Log.i(TAG, "ARAMA İPTAL EDİLDİ!");
            // call_cancel pushes are never shown. They only stop the ringing and close the call
            // UI.
            event.preventDefault();
            
            // Sesi kapat
            CallSoundManager.stop(event.getContext());
            // Bildirimi kapat
            CallNotificationHelper.cancelCallNotification(event.getContext());
            
            // Eğer tam ekran IncomingCallActivity açıksa onu da kapat
            if (IncomingCallActivity.getInstance() != null) {
                IncomingCallActivity.getInstance().finish();
            }
        } else if (title == null || title.trim().isEmpty() || "null".equalsIgnoreCase(title)) {
            // Başlık gelmemiş veya "null" ise, bildirimde 'null' metni görünmesini engelliyoruz
            notification.setExtender(builder -> {
                // Covers an absent, blank or literal "null" title. Only the title is replaced, and
                // the body is left as sent.
                builder.setContentTitle("Kampüs");
                return builder;
            });
            Log.i(TAG, "Bildirim alındı | Başlık: " + title + " | Veri: " + data);
        } else {
            // Standart bildirimler
            Log.i(TAG, "Bildirim alındı | Başlık: " + title + " | Veri: " + data);
        }
    }
}

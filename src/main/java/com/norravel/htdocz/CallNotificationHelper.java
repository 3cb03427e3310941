/*
 * Builds and posts the ongoing incoming-call notification, and sends the decline report to the
 * server. showCallNotification packs the call data into three pending intents: a full-screen one
 * for IncomingCallActivity, an answer one for MainActivity and a decline broadcast for
 * CallActionReceiver. The notification is posted from a background thread after an optional avatar
 * download, while the call screen is also started directly. Posts and cancels all use
 * CALL_NOTIFICATION_ID, so at most one call notification shows at a time.
 */
package com.norravel.htdocz;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Arama bildirimini ekranda tam ekran (heads-up) olarak gösteren ve aksiyon butonları içeren yardımcı sınıf.
 */
public class CallNotificationHelper {

    private static final String TAG = "CallNotificationHelper";
    /**
     * With one fixed ID, a second call replaces the first notification, and cancelCallNotification
     * needs no call data.
     */
    public static final int CALL_NOTIFICATION_ID = 99991; // Sabit arama bildirimi ID'si

    public static void showCallNotification(
            Context context,
            String callId,
            String callerId,
            String callType,
            String callerName,
            String callerAvatar,
            String roomName,
            String callUrl) {

        // The application context and the manager taken from it are also used by the background
        // thread below, after this method has returned.
        Context appContext = context.getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // FLAG_UPDATE_CURRENT lets a new call overwrite the extras of an existing pending intent
        // with the same request code. FLAG_IMMUTABLE is added only from API 23, where it exists.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // 1. Tam ekran açılacak IncomingCallActivity intent'i
        Intent fullScreenIntent = new Intent(appContext, IncomingCallActivity.class);
        fullScreenIntent.putExtra("call_id", callId);
        fullScreenIntent.putExtra("caller_id", callerId);
        fullScreenIntent.putExtra("call_type", callType);
        fullScreenIntent.putExtra("caller_name", callerName);
        fullScreenIntent.putExtra("caller_avatar", callerAvatar);
        fullScreenIntent.putExtra("room_name", roomName);
        fullScreenIntent.putExtra("call_url", callUrl);
        // NEW_TASK is needed because this same intent is also started directly from a non-activity
        // context below.
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request codes 1001, 1002 and 1003 are fixed per target. Each new call therefore reuses
        // the same three pending intents and refreshes their extras through FLAG_UPDATE_CURRENT.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                appContext, 1001, fullScreenIntent, pendingFlags);

        // 2. Kabul Et butonu intent'i (MainActivity'yi arama URL'si ile açar)
        Intent answerIntent = new Intent(appContext, MainActivity.class);
        answerIntent.putExtra("openURL", callUrl);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                appContext, 1002, answerIntent, pendingFlags);

        // 3. Reddet butonu intent'i
        Intent declineIntent = new Intent(appContext, CallActionReceiver.class);
        // CallActionReceiver switches on this action string, and the three extras are what
        // sendDeclineRequest needs.
        declineIntent.setAction(CallActionReceiver.ACTION_DECLINE);
        declineIntent.putExtra("call_id", callId);
        declineIntent.putExtra("caller_id", callerId);
        declineIntent.putExtra("call_type", callType);

        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                appContext, 1003, declineIntent, pendingFlags);

        // Any type other than video in any letter case, null included, gets the voice label. For
        // example, VIDEO gives the video label and audio gives the voice one.
        String typeLabel = "video".equalsIgnoreCase(callType) ? "Görüntülü" : "Sesli";

        // CHANNEL_CALLS must already exist on API 26 and later, and DataApplication creates it at
        // start-up. Ongoing with auto-cancel off keeps the notification up until
        // cancelCallNotification removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, DataApplication.CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentTitle(callerName)
                .setContentText("Gelen " + typeLabel + " Arama...")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setContentIntent(fullScreenPendingIntent)
                .addAction(R.drawable.ic_call_decline, "Reddet", declinePendingIntent)
                .addAction(R.drawable.ic_call_answer, "Kabul Et", answerPendingIntent);

        // Avatar resmini asenkron işlemek için basit thread
        new Thread(() -> {
            try {
                // With no avatar URL, a failed download or an exception, control reaches the plain
                // post at the end. The successful bitmap path returns after its own post.
                if (callerAvatar != null && !callerAvatar.isEmpty()) {
                    URL url = new URL(callerAvatar);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    // The same 5-second limits as the decline request, so a host that never
                    // answers only delays the post below.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode, and that leads to the
                    // post without a large icon.
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    if (myBitmap != null) {
                        // After starting this thread the caller no longer touches the builder, so
                        // only this thread changes it.
                        builder.setLargeIcon(myBitmap);
                        notificationManager.notify(CALL_NOTIFICATION_ID, builder.build());
                        return;
                    }
                }
            } catch (Exception e) {
                // Hata olursa standart bildirimi göster
            }
            notificationManager.notify(CALL_NOTIFICATION_ID, builder.build());
        }).start();

        // Activity'yi doğrudan başlatmayı dene; olmazsa FullScreenIntent devreye girer
        try {
            // When the system refuses this start, the exception is only logged. The notification
            // posted by the thread carries the same intent as its full-screen action.
            appContext.startActivity(fullScreenIntent);
        } catch (Exception e) {
            Log.e(TAG, "Activity doğrudan başlatılamadı (FullScreenIntent devrede): " + e.getMessage());
        }
    }

    /**
     * Cancelling an ID that is not showing has no effect, and exceptions are swallowed, so every
     * exit path can call this repeatedly.
     */
    public static void cancelCallNotification(Context context) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(CALL_NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reddet butonuna basıldığında arka planda sunucudaki PHP betiğine istek atarak aramayı iptal eder.
     */
    public static void sendDeclineRequest(Context context, String callId, String callerId, String callType) {
        // Without a call ID, no request is sent at all.
        if (callId == null || callId.isEmpty()) return;
        
        // The network call runs off the caller's thread, because callers include a receiver and an
        // activity on the main thread.
        new Thread(() -> {
            try {
                String target_id = callerId;
                if (target_id == null || target_id.isEmpty()) {
                    target_id = ""; // Fallback
                }
                
                // Eğer callerId hala boşsa callId içinden çıkarmaya çalışalım
                if (target_id.isEmpty() && callId.contains("_")) {
                    // Caller ID fallback takes the text before the first underscore of the call
                    // ID: a call ID of 42_17 gives 42. A call ID with no underscore leaves the
                    // caller ID empty.
                    String[] parts = callId.split("_");
                    target_id = parts[0];
                }

                // Each parameter is URL-encoded as UTF-8, and a null type is sent as video.
                String urlString = "https://kampus.example/mobileapp/decline_call.php?call_id=" 
                        + URLEncoder.encode(callId, "UTF-8")
                        + "&caller_id=" + URLEncoder.encode(target_id, "UTF-8")
                        + "&type=" + URLEncoder.encode(callType != null ? callType : "video", "UTF-8");
                
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                try {
                    // getResponseCode sends the request and waits for the reply. The code is
                    // logged and not otherwise checked.
                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "Arama reddetme isteği gönderildi: " + responseCode);
                } finally {
                    // The finally block disconnects even when reading the response throws, before
                    // the outer catch logs the error.
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "Arama reddetme hatası: " + e.getMessage());
            }
        }).start();
    }
}

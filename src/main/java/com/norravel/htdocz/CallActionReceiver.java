/*
 * Handles the broadcast sent when a call notification action is tapped. Every action first stops
 * the ringtone and vibration, removes the call notification and finishes any open incoming-call
 * screen. An answer action then opens the main screen with the call link, and a decline action
 * reports the refusal to the server in the background.
 */
package com.norravel.htdocz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Arama bildirimindeki "Kabul Et" ve "Reddet" butonlarının aksiyonlarını yakalar.
 */
public class CallActionReceiver extends BroadcastReceiver {

    private static final String TAG = "CallActionReceiver";
    
    // Özel intent filtreleri
    public static final String ACTION_ANSWER = "com.norravel.htdocz.ACTION_CALL_ANSWER";
    public static final String ACTION_DECLINE = "com.norravel.htdocz.ACTION_CALL_DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with no action returns at once, before the sound or the notification is
        // touched.
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        // These extra keys match the ones CallNotificationHelper puts on the decline intent. That
        // intent sets no call_url, so callUrl is null on the decline path, which does not use it.
        String callId = intent.getStringExtra("call_id");
        String callerId = intent.getStringExtra("caller_id");
        String callType = intent.getStringExtra("call_type");
        String callUrl = intent.getStringExtra("call_url");

        Log.d(TAG, "Aksiyon alındı: " + action + " | CallId: " + callId);

        // Sesi durdur
        CallSoundManager.stop(context);
        // Bildirimi kapat
        CallNotificationHelper.cancelCallNotification(context);
        
        // Eğer açık bir IncomingCallActivity varsa onu da kapat
        if (IncomingCallActivity.getInstance() != null) {
            IncomingCallActivity.getInstance().finish();
        }

        // An action that matches neither constant gets only the cleanup above.
        if (ACTION_ANSWER.equals(action)) {
            // KABUL ETME İŞLEMİ
            Intent openIntent = new Intent(context, MainActivity.class);
            if (callUrl != null && !callUrl.isEmpty()) {
                openIntent.putExtra("openURL", callUrl);
            }
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP with
            // SINGLE_TOP hands the intent to a running MainActivity instead of stacking a second
            // one.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(openIntent);
            
        } else if (ACTION_DECLINE.equals(action)) {
            // REDDETME İŞLEMİ
            CallNotificationHelper.sendDeclineRequest(context, callId, callerId, callType);
        }
    }
}

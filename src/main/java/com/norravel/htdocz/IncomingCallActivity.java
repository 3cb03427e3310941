/*
 * Shows the full-screen incoming-call screen over the lock screen with the caller's name, call
 * type and avatar. The call ends by answer, decline or a 45-second timeout. The activity records
 * itself in a static field so the action receiver and the notification extension can finish it
 * from outside. answerCall and declineCall both cancel the timeout, stop the ringing and remove
 * the notification before finishing. onDestroy repeats that cleanup, so a screen closed any other
 * way also stops the ring.
 */
package com.norravel.htdocz;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Gelen aramalarda tam ekran olarak açılan, arayanı gösteren ve kabul/red butonları sunan ekran.
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance. An older
     * screen being destroyed therefore does not unregister a newer one.
     */
    private static IncomingCallActivity instance;
    public static IncomingCallActivity getInstance() { return instance; }

    private String callId, callerId, callType, callerName, callerAvatar, callUrl, roomName;
    /**
     * Bound to the main looper, so the timeout runs declineCall on the UI thread.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable object lets removeCallbacks match exactly what postDelayed queued.
     */
    private final Runnable timeoutRunnable = this::declineCall; // 45 saniye cevaplanmazsa reddedilsin

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Kilit ekranında açılmasını sağla
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 these activity calls replace the lock screen flags used below. Keeping
            // the screen on while it rings still takes its window flag.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // With a null callback, the outcome of the dismiss request is not observed.
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        setContentView(R.layout.activity_incoming_call);

        // Intent'ten verileri al
        Intent intent = getIntent();
        // Missing extras leave the fields null. The labels below fall back for type and name.
        if (intent != null) {
            callId = intent.getStringExtra("call_id");
            callerId = intent.getStringExtra("caller_id");
            callType = intent.getStringExtra("call_type");
            callerName = intent.getStringExtra("caller_name");
            callerAvatar = intent.getStringExtra("caller_avatar");
            callUrl = intent.getStringExtra("call_url");
            roomName = intent.getStringExtra("room_name");
        }

        TextView tvCallType = findViewById(R.id.tvCallType);
        TextView tvCallerName = findViewById(R.id.tvCallerName);
        CircleImageView ivCallerAvatar = findViewById(R.id.ivCallerAvatar);
        ImageButton btnAnswer = findViewById(R.id.btnAnswer);
        ImageButton btnDecline = findViewById(R.id.btnDecline);

        // Verileri yerleştir
        String typeLabel = "video".equalsIgnoreCase(callType) ? "Görüntülü" : "Sesli";
        tvCallType.setText("Gelen " + typeLabel + " Arama");
        // A null or empty name shows a fixed fallback label.
        tvCallerName.setText((callerName != null && !callerName.isEmpty()) ? callerName : "Kampüs Kullanıcısı");

        // Without an avatar URL, the layout's own image stays. Picasso loads asynchronously and
        // shows the avatar drawable while loading and on error.
        if (callerAvatar != null && !callerAvatar.isEmpty()) {
            Picasso.get()
                    .load(callerAvatar)
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(ivCallerAvatar);
        }

        // Kabul Et butonu
        btnAnswer.setOnClickListener(v -> answerCall());

        // Reddet butonu
        btnDecline.setOnClickListener(v -> declineCall());

        // Cevap verilmezse zaman aşımı (45 saniye)
        timeoutHandler.postDelayed(timeoutRunnable, 45000);
    }

    private void answerCall() {
        // The timeout is removed first so it cannot decline a call that is being answered.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        CallSoundManager.stop(this);
        CallNotificationHelper.cancelCallNotification(this);

        Log.i("IncomingCallActivity", "answerCall tetiklendi, açılacak URL: " + callUrl);

        // Ana uygulamayı aç ve arama odasına yönlendir; URL yoksa ana sayfa açılır
        Intent intent = new Intent(this, MainActivity.class);
        if (callUrl != null && !callUrl.isEmpty()) {
            intent.putExtra("openURL", callUrl);
        } else {
            // With no call link, the app's home address is sent instead.
            intent.putExtra("openURL", "https://kampus.example");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // finish leads to onDestroy, which repeats the cleanup. Each of those steps has no effect
        // when already done.
        finish();
    }

    /**
     * Also the timeout target. When the handler fires it, removeCallbacks finds nothing left to
     * remove.
     */
    private void declineCall() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        CallSoundManager.stop(this);
        CallNotificationHelper.cancelCallNotification(this);
        
        // Reddetme isteğini sunucuya gönder
        CallNotificationHelper.sendDeclineRequest(this, callId, callerId, callType);
        
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback keeps a pending timeout from running declineCall after the screen
        // is gone and sending a decline.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        CallSoundManager.stop(this);
        CallNotificationHelper.cancelCallNotification(this);
        if (instance == this) instance = null;
    }
}

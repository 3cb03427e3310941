package com.norravel.htdocz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Cihaz açıldığında çalışan alıcı; yalnızca bilgilendirme log'u bırakır.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Only logs on boot. Nothing is restarted here, so push delivery after a reboot depends on
     * OneSignal alone.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Sadece bilgilendirme log'u bırakıyoruz.
        // OneSignal kendi bağlantısını kendisi yönetir.
        Log.d("BootReceiver", "Boot alındı — OneSignal kendi bağlantısını yönetiyor.");
    }
}

/*
 * Holds one screen-dim wake lock, which keeps the screen on at reduced brightness while it is
 * held.
 */
package com.valratro.alansdk.button;

import android.content.Context;
import android.os.PowerManager;

import com.valratro.alansdk.logging.AlanLogger;

public class WakeLockManager {
    private PowerManager.WakeLock wakeLock;
    private Context context;

    public WakeLockManager(Context context) {
        this.context = context;
    }

    /**
     * Does nothing while a lock is held; otherwise it creates a new lock and acquires it with no
     * timeout, so it lasts until releaseWakeLock.
     */
    void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            AlanLogger.w("Wakelock already acquired");
            return;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AlanSDK::ButtonWakeLock");
        wakeLock.acquire();

        AlanLogger.d("Wakelock acquired");
    }

    void releaseWakeLock() {
        // Only a held lock is released, so repeated or early calls do nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            AlanLogger.d("Wakelock released");
        }
    }
}

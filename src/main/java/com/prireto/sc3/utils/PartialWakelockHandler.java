package com.prireto.sc3.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a piece of work runs: one partial wake lock, acquired before the work
 * and released after it (counted, so each acquire needs its release).
 */
public class PartialWakelockHandler {
   private PowerManager.WakeLock wakeLock;

   public synchronized void acquireWakelock(Context context, String tag) {
      if (wakeLock == null) {
         PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
         wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sc3:" + tag);
      }
      wakeLock.acquire();
   }

   public synchronized void releaseWakelock() {
      if (wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
      }
   }
}

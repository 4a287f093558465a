package com.brarolia.teddybearzipperlock.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The keep-alive work service that DaemonEnv starts again every interval: each start makes sure
 * that LockerService runs, until stopService() ends it for good.
 */
public class TraceService extends Service {

    /** Set by stopService(); the activities clear it before they start the daemon. */
    public static boolean sShouldStopService;

    private static TraceService sRunning;

    public static void stopService() {
        sShouldStopService = true;
        if (sRunning != null) {
            sRunning.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sShouldStopService) {
            stopSelf();
            return START_NOT_STICKY;
        }
        LockerService.startService(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

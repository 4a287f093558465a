/*
 * Bridges system broadcasts to the lock screen. onCreate registers one receiver for screen-off and
 * phone-state changes, and onDestroy unregisters it, so the receiver lives exactly as long as the
 * service. Starting the service again only reaches onStartCommand, which asks to be restarted but
 * registers nothing more. The service cannot be bound.
 */
package com.brarolia.teddybearzipperlock.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.brarolia.teddybearzipperlock.activity.LockerActivity;

/**
 * While it runs, the lock screen opens each time the screen turns off, and a ringing phone is
 * passed on as "com.eagle.locker.RINGING", on which LockerActivity gives way to the call.
 */
public class LockerService extends Service {

    private final BroadcastReceiver screenAndPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off is checked by action. Phone-state intents are matched by their
            // EXTRA_STATE only, so any state other than RINGING, such as IDLE, is ignored.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                LockerActivity.startActivity(context);
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                sendBroadcast(new Intent("com.eagle.locker.RINGING"));
            }
        }
    };

    public static void startService(Context context) {
        context.startService(new Intent(context, LockerService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Registration happens once per instance in onCreate, not in onStartCommand, so repeated
        // startService calls do not add duplicate receivers.
        registerReceiver(screenAndPhoneReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // re-registers the receiver through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenAndPhoneReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is used only through startService.
        return null;
    }
}

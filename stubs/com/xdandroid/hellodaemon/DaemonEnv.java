/*
 * Small replacement for HelloDaemon's DaemonEnv, which no registry here serves: only the members that
 * this app calls. It starts the work service and schedules it to be started again every interval, so
 * that a killed service comes back.
 */
package com.xdandroid.hellodaemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class DaemonEnv {

    private static Context sApp;
    private static int sWakeUpInterval;

    public static void initialize(Context app, Class<? extends Service> serviceClass, int wakeUpInterval) {
        sApp = app.getApplicationContext();
        sWakeUpInterval = wakeUpInterval;
    }

    public static void startServiceMayBind(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(sApp, serviceClass);
        sApp.startService(intent);
        PendingIntent restart = PendingIntent.getService(sApp, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) sApp.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + sWakeUpInterval, sWakeUpInterval, restart);
    }
}

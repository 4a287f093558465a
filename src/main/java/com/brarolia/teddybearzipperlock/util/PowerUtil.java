package com.brarolia.teddybearzipperlock.util;

import android.content.Context;
import android.os.BatteryManager;

/**
 * The battery's state, read from the system's BatteryManager.
 */
public class PowerUtil {

    private static BatteryManager batteryManager(Context context) {
        return (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    public static boolean isCharging(Context context) {
        return batteryManager(context).isCharging();
    }

    /** The battery level in percent. */
    public static int getLevel(Context context) {
        return batteryManager(context).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}

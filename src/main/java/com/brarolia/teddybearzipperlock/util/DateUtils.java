package com.brarolia.teddybearzipperlock.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The clock time of those milliseconds: "HH:mm", or in 12-hour form "hh:mm" followed by a
     * three-character " AM" or " PM", which LockerActivity draws smaller.
     */
    public static String getHourString(Context context, long millis, boolean is12) {
        return new SimpleDateFormat(is12 ? "hh:mm a" : "HH:mm", Locale.US).format(new Date(millis));
    }
}

package com.brarolia.teddybearzipperlock.util;

import android.view.View;

public class ViewUtils {

    /** The view with that id under parent, typed as the caller's field. */
    public static <T extends View> T get(View parent, int id) {
        return parent.findViewById(id);
    }
}

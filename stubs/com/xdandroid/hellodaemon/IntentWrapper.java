/*
 * Small replacement for HelloDaemon's IntentWrapper, which no registry here serves: only the member
 * that this app calls.
 */
package com.xdandroid.hellodaemon;

import android.app.Activity;
import android.content.Intent;

public class IntentWrapper {

    /** Back brings the home screen up instead of finishing the activity, so it stays behind. */
    public static void onBackPressed(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }
}

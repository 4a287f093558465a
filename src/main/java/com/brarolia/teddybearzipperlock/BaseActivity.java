package com.brarolia.teddybearzipperlock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Base of every screen: the stored switches "isActivate", "isSound" and "is_12" live in
 * sharedPreferences, one file for the whole app.
 */
public class BaseActivity extends Activity {

    protected SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }
}

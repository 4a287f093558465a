/*
 * Settings screen that shows the "isActivate", "isSound" and "is_12" preferences as on/off icons
 * and starts or stops the locker services so they match "isActivate" every time the screen is
 * created. Sound and time format flip at once on tap, while activation goes through a
 * READ_PHONE_STATE request, then the overlay permission on Android 6.0 and above, then
 * ToggleActivity, and the icon is refreshed when a started activity returns. A native ad fills the
 * ad layout.
 */
package com.brarolia.teddybearzipperlock.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolia.teddybearzipperlock.AdBasedActivity;
import com.brarolia.teddybearzipperlock.AdNativeManager;
import com.brarolia.teddybearzipperlock.R;
import com.brarolia.teddybearzipperlock.service.LockerService;
import com.brarolia.teddybearzipperlock.service.TraceService;
import com.brarolia.teddybearzipperlock.task.ExecuteTaskManager;
import com.xdandroid.hellodaemon.DaemonEnv;

/**
 * sharedPreferences, askForPermission, openPrivacyPolicy and showAppExitDialog come from
 * AdBasedActivity.
 */
public class SettingActivity extends AdBasedActivity {

    private TextView tvAppName, tvActivate, tvSound, tvFormat, tvPrivacy;
    private ImageView ivActivate, ivSound, ivFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        // init must run before the ad is shown, since it sets up the views and the services from
        // the saved preferences.
        init();
        LinearLayout ad_layout = findViewById(R.id.adLayout);
        AdNativeManager.showNativeAd(this, ad_layout, this.getString(R.string.admob_app_native), false);
    }

    private void init() {
        final Typeface appFont = Typeface.createFromAsset(getAssets(), "[z] Arista.ttf");
        tvAppName = findViewById(R.id.appName);
        tvAppName.setTypeface(appFont);

        tvActivate = findViewById(R.id.tvActivate);
        tvActivate.setTypeface(appFont);

        tvSound = findViewById(R.id.tvSound);
        tvSound.setTypeface(appFont);

        tvFormat = findViewById(R.id.tvFormat);
        tvFormat.setTypeface(appFont);

        tvPrivacy = findViewById(R.id.tvPrivacy);
        tvPrivacy.setTypeface(appFont);

        ivActivate = findViewById(R.id.ivActivate);
        // Reading the preference here also starts or stops the services, so opening the screen
        // restores whatever state was last saved.
        boolean isActivate = sharedPreferences.getBoolean("isActivate", false);
        if (isActivate) {
            ivActivate.setImageResource(R.drawable.on);
            serviceStarter();
        } else {
            ivActivate.setImageResource(R.drawable.off);
            serviceStopper();
        }

        ivSound = findViewById(R.id.ivSound);
        boolean isSound = sharedPreferences.getBoolean("isSound", false);
        if (isSound)
            ivSound.setImageResource(R.drawable.on);
        else
            ivSound.setImageResource(R.drawable.off);

        ivFormat = findViewById(R.id.ivFormat);
        boolean is12 = sharedPreferences.getBoolean("is_12", false);
        if (is12)
            ivFormat.setImageResource(R.drawable.h_12);
        else
            ivFormat.setImageResource(R.drawable.h_24);
    }

    public void onActivate(View view) {
        // Request code 100 is passed along; onPermissionGranted continues the flow once the
        // permission is granted.
        askForPermission(Manifest.permission.READ_PHONE_STATE, 100);
    }

    /**
     * Runs after the overlay settings screen (1234) or ToggleActivity (500); it only refreshes the
     * activation icon, so coming back from the overlay screen does not by itself open
     * ToggleActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isActivate = sharedPreferences.getBoolean("isActivate", false);
        if (isActivate)
            ivActivate.setImageResource(R.drawable.on);
        else
            ivActivate.setImageResource(R.drawable.off);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        boolean isActivate = sharedPreferences.getBoolean("isActivate", false);
        if (isActivate) {
            startToggleActivity();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent permissIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(permissIntent, 1234);
                } else {
                    startToggleActivity();
                }
            } else {
                startToggleActivity();
            }
        }
    }

    private void startToggleActivity() {
        Intent toggleIntent = new Intent(this, ToggleActivity.class);
        startActivityForResult(toggleIntent, 500);
    }

    /**
     * The same stop sequence as ToggleActivity: stop LockerService, stop TraceService, then tear
     * down ExecuteTaskManager.
     */
    private void serviceStopper() {
        Intent lockerService = new Intent(this, LockerService.class);
        stopService(lockerService);
        TraceService.stopService();
        ExecuteTaskManager.getInstance().doDestroy();
    }

    /**
     * sShouldStopService is set to false before startServiceMayBind, after DaemonEnv has been
     * given TraceService and the interval 360000.
     */
    private void serviceStarter() {
        LockerService.startService(this);
        ExecuteTaskManager.getInstance().init();
        DaemonEnv.initialize(this, TraceService.class, 360000);
        TraceService.sShouldStopService = false;
        DaemonEnv.startServiceMayBind(TraceService.class);
    }

    public void onPrivacyClick(View view) {
        openPrivacyPolicy();
    }

    public void onSound(View view) {
        // Each tap inverts the stored value and its icon; the locker reads "isSound" the next time
        // it decides whether to hide the charging panel.
        boolean isSound = sharedPreferences.getBoolean("isSound", false);
        if (isSound) {
            ivSound.setImageResource(R.drawable.off);
            sharedPreferences.edit().putBoolean("isSound", false).apply();
        } else {
            ivSound.setImageResource(R.drawable.on);
            sharedPreferences.edit().putBoolean("isSound", true).apply();
        }
    }

    public void onTimeFormat(View view) {
        // The new "is_12" value is picked up by LockerActivity.updateTimeUI on its next redraw.
        boolean is12 = sharedPreferences.getBoolean("is_12", false);
        if (is12) {
            ivFormat.setImageResource(R.drawable.h_24);
            sharedPreferences.edit().putBoolean("is_12", false).apply();
        } else {
            ivFormat.setImageResource(R.drawable.h_12);
            sharedPreferences.edit().putBoolean("is_12", true).apply();
        }
    }

    @Override
    public void onBackPressed() {
        showAppExitDialog();
    }
}

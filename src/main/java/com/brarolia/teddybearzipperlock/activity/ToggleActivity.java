/*
 * A single switch screen for the locker: a tap on the HighlightingView either turns the locker on,
 * saving "isActivate" as true and starting the services at once while a progress bar shows for two
 * seconds before the view turns highlighted, or turns it off, saving false, stopping the services
 * and clearing the highlight. The saved flag is what SettingActivity reads to refresh its icon
 * when this screen returns, and an interstitial ad is handled after every tap.
 */
package com.brarolia.teddybearzipperlock.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolia.teddybearzipperlock.AdBasedActivity;
import com.brarolia.teddybearzipperlock.AdInterstitialManager;
import com.brarolia.teddybearzipperlock.R;
import com.brarolia.teddybearzipperlock.service.LockerService;
import com.brarolia.teddybearzipperlock.service.TraceService;
import com.brarolia.teddybearzipperlock.task.ExecuteTaskManager;
import com.brarolia.teddybearzipperlock.views.HighlightingView;
import com.xdandroid.hellodaemon.DaemonEnv;

public class ToggleActivity extends AdBasedActivity {

    HighlightingView highlightingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toggle);
        init();
        LinearLayout ad_layout = findViewById(R.id.adLayout);
        adBannerManager.showBanner(ad_layout, getString(R.string.admob_banner_id));
    }

    private void init() {
        final Typeface appFont = Typeface.createFromAsset(getAssets(), "[z] Arista.ttf");
        TextView tvAppName = findViewById(R.id.appName);
        tvAppName.setTypeface(appFont);

        highlightingView = findViewById(R.id.myEnlightingLayoutWithProgress);
        highlightingView.setTypeface(appFont);
        // The highlight state is the switch's only state, so it is restored from the saved flag
        // before any tap.
        boolean isActivate = sharedPreferences.getBoolean("isActivate", false);
        if (isActivate)
            highlightingView.setHighlighted(true);

        highlightingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Enabling goes through the delayed progress task, while disabling takes effect
                // immediately.
                if (!highlightingView.isHighlighted()) {
                    startHighlightingTask();
                } else {
                    sharedPreferences.edit().putBoolean("isActivate", false).apply();
                    serviceStopper();
                    highlightingView.setHighlighted(false);
                }
                AdInterstitialManager.getInstance().manageInterstitial(getActivityContext());
            }
        });
    }

    /**
     * Saves the flag and starts the services right away; only the highlight waits the 2000 ms
     * delay after the progress bar appears.
     */
    private void startHighlightingTask() {
        highlightingView.showProgressBar();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                highlightingView.hideProgressBar();
                highlightingView.setHighlighted(true);
            }
        }, 2000);
        sharedPreferences.edit().putBoolean("isActivate", true).apply();
        serviceStarter();
    }

    /**
     * The same stop sequence as SettingActivity: stop LockerService, stop TraceService, then tear
     * down ExecuteTaskManager.
     */
    private void serviceStopper() {
        Intent lockerService = new Intent(this, LockerService.class);
        stopService(lockerService);
        TraceService.stopService();
        ExecuteTaskManager.getInstance().doDestroy();
    }

    /**
     * The same start sequence as SettingActivity, with TraceService registered with DaemonEnv and
     * its stop flag set to false before it is started.
     */
    private void serviceStarter() {
        LockerService.startService(this);
        ExecuteTaskManager.getInstance().init();
        DaemonEnv.initialize(this, TraceService.class, 360000);
        TraceService.sShouldStopService = false;
        DaemonEnv.startServiceMayBind(TraceService.class);
    }

}

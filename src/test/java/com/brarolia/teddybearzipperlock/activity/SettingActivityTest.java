/*
 * Robolectric tests for SettingActivity, opened as the launcher opens it. They check that the
 * three switch rows show icons from the stored preferences, and that opening starts or stops the
 * services according to "isActivate". They also cover the permission chain before ToggleActivity
 * (phone state first, then overlay), the switch flips, the privacy link and the exit dialog. Each
 * test writes the package-named preferences file directly before launching, because the activity
 * reads it on creation.
 */
package com.brarolia.teddybearzipperlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolia.teddybearzipperlock.R;
import com.brarolia.teddybearzipperlock.service.LockerService;
import com.brarolia.teddybearzipperlock.service.TraceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    /** Starts the screen the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
    private SettingActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry ever points at another screen.
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
    }

    private static int iconOf(SettingActivity activity, int id) {
        // Compares icons by the resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The click listener sits on the icon's parent row, so the tap goes there.
     */
    private static void tapRow(SettingActivity activity, int iconId) {
        ((View) activity.findViewById(iconId).getParent()).performClick();
    }

    @Test
    public void opensWithStoredSwitchesAndStartsServicesWhenActive() {
        // Both switches stored on. "is_12" is absent, so the format icon must fall back to the
        // 24-hour one.
        prefs.edit().putBoolean("isActivate", true).putBoolean("isSound", true).apply();
        SettingActivity activity = launch();

        assertEquals(app.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.appName)).getText().toString());
        assertEquals(app.getString(R.string.privacy_policy), ((TextView) activity.findViewById(R.id.tvPrivacy)).getText().toString());
        assertEquals(R.drawable.on, iconOf(activity, R.id.ivActivate));
        assertEquals(R.drawable.on, iconOf(activity, R.id.ivSound));
        assertEquals(R.drawable.h_24, iconOf(activity, R.id.ivFormat));
        // Opening while active starts LockerService, then TraceService, in that order, and clears
        // the stop flag so the keep-alive runs.
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TraceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(TraceService.sShouldStopService);
    }

    @Test
    public void opensWithServicesStoppedWhenInactive() {
        // With nothing stored, both switches read off, no service starts, LockerService is stopped
        // and the stop flag is set.
        SettingActivity activity = launch();

        assertEquals(R.drawable.off, iconOf(activity, R.id.ivActivate));
        assertEquals(R.drawable.off, iconOf(activity, R.id.ivSound));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(TraceService.sShouldStopService);
    }

    @Test
    public void activateAsksPhonePermissionThenOverlaySettingsAndRefreshesIcon() {
        SettingActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        tapRow(activity, R.id.ivActivate);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // The first tap without the phone-state permission asks for it instead of opening the
        // switch screen.
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // Drains the prompt's intent so the null check below sees only what the activity itself
        // starts.
        shadow.getNextStartedActivity(); // the system's permission prompt

        // Request code 100 with a denial: askForPermission's flow stops and nothing is started.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());

        // A grant continues to the overlay-permission settings, started for result with code 1234.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(1234, overlay.requestCode);

        // Permission held and overlay allowed: the tap goes straight to the on/off screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With both permissions in place the same tap opens ToggleActivity for result, code 500.
        ShadowSettings.setCanDrawOverlays(true);
        tapRow(activity, R.id.ivActivate);
        ShadowActivity.IntentForResult toggle = shadow.getNextStartedActivityForResult();
        assertEquals(ToggleActivity.class.getName(), toggle.intent.getComponent().getClassName());
        assertEquals(500, toggle.requestCode);

        prefs.edit().putBoolean("isActivate", true).apply();
        // Even a cancelled result refreshes the icon from the stored value, so the row shows
        // whatever ToggleActivity left in the preferences.
        shadow.receiveResult(toggle.intent, SettingActivity.RESULT_CANCELED, null);
        assertEquals(R.drawable.on, iconOf(activity, R.id.ivActivate));
    }

    @Test
    public void activeSwitchOpensToggleWithoutOverlayCheck() {
        // When already active, the overlay check is skipped: canDrawOverlays is never set here,
        // yet ToggleActivity opens directly.
        prefs.edit().putBoolean("isActivate", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SettingActivity activity = launch();
        tapRow(activity, R.id.ivActivate);
        assertEquals(ToggleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Two taps on the row flip the stored key on and back off, the icon following each time. */
    private void assertSwitchFlips(int iconId, String key, int onIcon, int offIcon) {
        // Each tap writes the key straight away and redraws the icon.
        SettingActivity activity = launch();
        tapRow(activity, iconId);
        assertTrue(prefs.getBoolean(key, false));
        assertEquals(onIcon, iconOf(activity, iconId));
        tapRow(activity, iconId);
        // Reading with default true proves the key was actually written false, not just missing.
        assertFalse(prefs.getBoolean(key, true));
        assertEquals(offIcon, iconOf(activity, iconId));
    }

    @Test
    public void soundSwitchFlipsAndIconFollows() {
        // The sound row uses the same on/off icons as the activate row.
        assertSwitchFlips(R.id.ivSound, "isSound", R.drawable.on, R.drawable.off);
    }

    @Test
    public void timeFormatSwitchFlipsAndIconFollows() {
        // For the format row, on means the 12-hour icon and off the 24-hour one.
        assertSwitchFlips(R.id.ivFormat, "is_12", R.drawable.h_12, R.drawable.h_24);
    }

    @Test
    public void privacyLineOpensPolicyInBrowser() {
        SettingActivity activity = launch();
        // Opens the policy through openPrivacyPolicy, a VIEW intent whose data is the URL string
        // resource.
        activity.findViewById(R.id.tvPrivacy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), browser.getDataString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        SettingActivity activity = launch();
        // "No" only dismisses, so the screen must not be finishing. The looper is idled so the
        // dialog's click handling has run.
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // "Yes" calls finish(), which is checked through isFinishing.
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

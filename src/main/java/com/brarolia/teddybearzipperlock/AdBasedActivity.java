/*
 * Base for screens that need an ad banner, runtime permissions, the privacy policy page or an exit
 * prompt, building on the preferences that BaseActivity loads. A permission request has two entry
 * points that meet in one hook: askForPermission calls onPermissionGranted at once when the
 * permission is already held, and onRequestPermissionsResult calls it after the user's answer,
 * passing the same request code through. Subclasses override onPermissionGranted and use the code
 * to tell their requests apart.
 */
package com.brarolia.teddybearzipperlock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * A screen with an ad slot, runtime permission requests, the privacy policy link and the exit
 * dialog.
 */
public class AdBasedActivity extends BaseActivity {

    protected AdBannerManager adBannerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first so that BaseActivity has already opened sharedPreferences before this
        // screen or a subclass goes on.
        super.onCreate(savedInstanceState);
        adBannerManager = new AdBannerManager();
    }

    /**
     * Calls onPermissionGranted(requestCode) at once when the permission is held, otherwise once
     * the user grants it. A refusal goes no further.
     */
    public void askForPermission(String permission, int requestCode) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since askForPermission always asks for one permission. An
        // empty array, which is what a cancelled request delivers, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        }
    }

    /**
     * Empty here, so a granted permission does nothing until a subclass overrides this.
     */
    public void onPermissionGranted(int requestCode) {
    }

    public void openPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
    }

    public void showAppExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only "yes" closes the screen. "No" has a null listener, so it just
                        // dismisses the dialog and the screen stays.
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public Context getActivityContext() {
        return this;
    }
}

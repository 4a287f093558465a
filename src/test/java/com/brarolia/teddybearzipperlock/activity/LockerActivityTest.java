/*
 * Robolectric tests that open LockerActivity through the same static entry LockerService uses,
 * then inspect its overlay root wrapperView. They send the system broadcasts the screen reacts to
 * (screen off, phone state, battery, time tick, power) and drive touch drags on the zipper. Ending
 * the lock is detected as the app killing its own process. All tests share the app's package-named
 * preferences and the shadow battery. Before each test the battery is reset to 45% and not
 * charging, and after each test the kill record is cleared.
 */
package com.brarolia.teddybearzipperlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolia.teddybearzipperlock.R;
import com.brarolia.teddybearzipperlock.service.LockerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LockerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file name and mode BaseActivity opens, so values written here are the ones the
     * activity reads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Before
    public void battery() {
        // The baseline of 45% and not charging gives the band-60 icon, "45%" and a hidden charge
        // row, which the battery test checks first.
        setBattery(45, false);
    }

    @After
    public void clearKilled() {
        // Clears the recorded kills so that a test's killed() check cannot see a kill left by an
        // earlier test.
        ShadowProcess.clearKilledProcesses();
    }

    private void setBattery(int level, boolean charging) {
        ShadowBatteryManager battery = shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE));
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        battery.setIsCharging(charging);
        // Setting the shadow values does not notify anyone. The ACTION_BATTERY_CHANGED broadcast
        // is what makes an open lock screen re-read level and charging.
        broadcast(Intent.ACTION_BATTERY_CHANGED);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so it is idled before any assertion looks at their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the lock screen as LockerService does, through LockerActivity.startActivity. */
    private LockerActivity lock() {
        LockerActivity.startActivity(app);
        // The intent built by LockerActivity.startActivity is replayed, so the activity sees the
        // same component, flags and extras as on a real screen-off.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(LockerActivity.class, started).setup().get();
    }

    private static int resIdOf(android.graphics.drawable.Drawable drawable) {
        // The resource id the drawable was created from, so icons and zipper frames can be
        // compared with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static boolean killed() {
        // The lock ends by killing the app's own process, both on unlock and on a ringing call, so
        // this is how the tests detect that the lock has ended.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void screenOffWhileServiceRunsOpensLockAboveOtherApps() {
        // Creating the service registers its screen-off and phone-state receiver; without it the
        // broadcast below would start nothing.
        Robolectric.buildService(LockerService.class).create().startCommand(0, 1);
        broadcast(Intent.ACTION_SCREEN_OFF);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<LockerActivity> controller = Robolectric.buildActivity(LockerActivity.class, started).setup();
        LockerActivity activity = controller.get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The lock is drawn as a window added through the window manager with type
        // TYPE_APPLICATION_OVERLAY, which places it above other apps. It is not only the
        // activity's own content view.
        assertTrue(windowManager.getViews().contains(activity.wrapperView));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) activity.wrapperView.getLayoutParams()).type);

        // Destroying the activity must remove the overlay too, or the lock window would outlive
        // its activity.
        controller.destroy();
        assertFalse(windowManager.getViews().contains(activity.wrapperView));
    }

    @Test
    public void ringingPhoneEndsTheLock() {
        Robolectric.buildService(LockerService.class).create().startCommand(0, 1);
        lock();
        // IDLE is ignored: the service passes on only RINGING, so the lock must survive this
        // broadcast.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(killed());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(killed());
    }

    /** The activity package is instrumented so that its System.currentTimeMillis follows Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.brarolia.teddybearzipperlock.activity")
    public void showsTimeInBothFormatsAndTodaysDate() {
        // "is_12" is unset, so the 24-hour "HH:mm" form is expected, for example two digits, a
        // colon and two digits.
        LockerActivity activity = lock();
        TextView time = activity.wrapperView.findViewById(R.id.tvTime);
        TextView date = activity.wrapperView.findViewById(R.id.tvDate);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(today(), date.getText().toString());

        // The preference change alone is not observed. The time-tick broadcast after a day has
        // passed makes the screen redraw, and the date must then be the new day, which shows the
        // date is recomputed on tick and not kept from creation.
        prefs.edit().putBoolean("is_12", true).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        broadcast(Intent.ACTION_TIME_TICK);
        assertEquals(today(), date.getText().toString());
        String shown = time.getText().toString();
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d [AP]M"));
        // The 12-hour suffix " AM" or " PM" carries one AbsoluteSizeSpan starting three characters
        // from the end. For "09:41 AM", length 8, the span starts at 5. Its size is a quarter of
        // the text size, cast to int, so a 50 px clock gives 12.
        AbsoluteSizeSpan[] small = ((Spanned) time.getText()).getSpans(0, shown.length(), AbsoluteSizeSpan.class);
        assertEquals(1, small.length);
        assertEquals(shown.length() - 3, ((Spanned) time.getText()).getSpanStart(small[0]));
        assertEquals((int) (time.getTextSize() / 4), small[0].getSize());
    }

    private static String today() {
        // Uses Robolectric's clock, which the instrumented activity also reads. The expected date
        // is the full day name, four spaces, then the abbreviated month and day of the month.
        Date now = new Date(ShadowSystem.currentTimeMillis());
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(now) + "    "
                + new SimpleDateFormat("MMM d", Locale.getDefault()).format(now);
    }

    @Test
    public void batteryBandsAndChargeRowFollowPowerBroadcasts() {
        LockerActivity activity = lock();
        ImageView icon = activity.wrapperView.findViewById(R.id.imgv_BatteryIcon);
        View chargeRow = activity.wrapperView.findViewById(R.id.linel_ChargeContainer);
        assertEquals("45%", ((TextView) activity.wrapperView.findViewById(R.id.txtv_ChargePercent)).getText().toString());
        // 45% maps to the band-60 icon, not band 30, so bands are chosen by level ranges.
        assertEquals(R.drawable.lock_battery_charging_60, resIdOf(icon.getDrawable()));
        assertEquals(View.GONE, chargeRow.getVisibility());

        // Traced mappings: 30 shows band 30, 99 shows band 90, and only 100 switches to the
        // separate full icon bt_1. Charging is set but does not change the icon choice here.
        setBattery(30, true);
        assertEquals(R.drawable.lock_battery_charging_30, resIdOf(icon.getDrawable()));
        setBattery(99, true);
        assertEquals(R.drawable.lock_battery_charging_90, resIdOf(icon.getDrawable()));
        setBattery(100, true);
        assertEquals(R.drawable.bt_1, resIdOf(icon.getDrawable()));

        // Power connect and disconnect broadcasts show and hide the charge row on their own,
        // without a battery broadcast.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(View.VISIBLE, chargeRow.getVisibility());
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(View.GONE, chargeRow.getVisibility());
    }

    @Test
    public void chargeRowShowsWhileChargingOrWithSound() {
        setBattery(50, true);
        // When already charging at creation, the row is visible from the start.
        assertEquals(View.VISIBLE, lock().wrapperView.findViewById(R.id.linel_ChargeContainer).getVisibility());

        setBattery(50, false);
        // With "isSound" on, the row stays visible even after a disconnect broadcast, which would
        // hide it otherwise.
        prefs.edit().putBoolean("isSound", true).apply();
        LockerActivity activity = lock();
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(View.VISIBLE, activity.wrapperView.findViewById(R.id.linel_ChargeContainer).getVisibility());
    }

    private static void touch(View view, int action, float xPart, float yPart) {
        // Positions are given as fractions of the view size. Down time, event time and meta state
        // are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() * xPart, view.getHeight() * yPart, 0));
    }

    private static ImageView zipper(LockerActivity activity) {
        ImageView zipper = activity.wrapperView.findViewById(R.id.zipImageView);
        // A fixed 1080 by 1920 layout turns the fractions into pixels: 0.1 is y 192, 0.55 is 1056,
        // 0.75 is 1440, 0.85 is 1632 and 0.97 is 1862.
        zipper.layout(0, 0, 1080, 1920);
        return zipper;
    }

    @Test
    public void dragFromHandleToBottomUnlocks() {
        ImageView zipper = zipper(lock());
        // A press at the horizontal centre near the top grabs the handle. Moving to 55% shows
        // frame s6 and 85% shows s9, but nothing unlocks until the finger lifts.
        touch(zipper, MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
        touch(zipper, MotionEvent.ACTION_MOVE, 0.5f, 0.55f);
        assertEquals(R.drawable.s6, resIdOf(zipper.getBackground()));
        touch(zipper, MotionEvent.ACTION_MOVE, 0.5f, 0.85f);
        assertEquals(R.drawable.s9, resIdOf(zipper.getBackground()));
        assertFalse(killed());
        touch(zipper, MotionEvent.ACTION_UP, 0.5f, 0.85f);
        assertTrue(killed());
    }

    @Test
    public void shortDragSnapsBackAndOffHandleDragDoesNothing() {
        LockerActivity activity = lock();
        ImageView zipper = zipper(activity);
        View notifier = activity.wrapperView.findViewById(R.id.notifierLayout);
        touch(zipper, MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
        // The notifier hides as soon as a drag on the handle starts.
        assertEquals(View.GONE, notifier.getVisibility());
        touch(zipper, MotionEvent.ACTION_MOVE, 0.5f, 0.75f);
        assertEquals(R.drawable.s8, resIdOf(zipper.getBackground()));
        // Released at 75% (frame s8), the drag falls short of the unlock point. The zipper snaps
        // back to s1 and the notifier returns.
        touch(zipper, MotionEvent.ACTION_UP, 0.5f, 0.75f);
        assertFalse(killed());
        assertEquals(R.drawable.s1, resIdOf(zipper.getBackground()));
        assertEquals(View.VISIBLE, notifier.getVisibility());

        // Pressing at x 0.1 (108 px) misses the handle. Even a move to 97% leaves frame s1 and the
        // notifier unchanged, and lifting does not unlock.
        touch(zipper, MotionEvent.ACTION_DOWN, 0.1f, 0.1f);
        touch(zipper, MotionEvent.ACTION_MOVE, 0.5f, 0.97f);
        assertEquals(R.drawable.s1, resIdOf(zipper.getBackground()));
        assertEquals(View.VISIBLE, notifier.getVisibility());
        touch(zipper, MotionEvent.ACTION_UP, 0.5f, 0.97f);
        assertFalse(killed());
    }

    @Test
    public void backBringsHomeAndKeepsTheLock() {
        LockerActivity activity = lock();
        // Back starts the home screen but does not finish the activity, so the lock is still there
        // on return.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}

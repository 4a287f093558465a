/*
 * Robolectric tests for ToggleActivity's on/off switch and for the keep-alive chain it sets up.
 * Turning on writes "isActivate", starts LockerService and TraceService, and schedules a repeating
 * alarm for TraceService. Each start of TraceService then starts LockerService, until
 * TraceService.stopService sets its static stop flag. The switch's highlight follows a delay,
 * while the stored value changes at once.
 */
package com.brarolia.teddybearzipperlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.brarolia.teddybearzipperlock.R;
import com.brarolia.teddybearzipperlock.service.LockerService;
import com.brarolia.teddybearzipperlock.service.TraceService;
import com.brarolia.teddybearzipperlock.views.HighlightingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToggleActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    private String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void switchTurnsLockerOnWithProgressThenOff() {
        ToggleActivity activity = Robolectric.buildActivity(ToggleActivity.class).setup().get();
        HighlightingView toggle = activity.findViewById(R.id.myEnlightingLayoutWithProgress);
        // Index 1 is the progress bar, from HighlightingView's fixed child order.
        View progress = toggle.getChildAt(1);
        assertFalse(toggle.isHighlighted());

        // The stored value and the service starts happen at once, but the switch stays
        // unhighlighted and the progress bar shows.
        toggle.performClick();
        assertTrue(prefs.getBoolean("isActivate", false));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(LockerService.class.getName(), nextStartedService());
        assertEquals(TraceService.class.getName(), nextStartedService());
        assertFalse(toggle.isHighlighted());
        // After 2000 ms of main-looper time the switch turns green and the progress bar hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(toggle.isHighlighted());
        assertEquals(View.GONE, progress.getVisibility());

        // Turning off has no delay: the value, LockerService stop, stop flag and highlight all
        // change in the same click.
        toggle.performClick();
        assertFalse(prefs.getBoolean("isActivate", true));
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(TraceService.sShouldStopService);
        assertFalse(toggle.isHighlighted());
    }

    @Test
    public void daemonRestartsTraceServiceWhichKeepsLockerRunningUntilStopped() {
        ToggleActivity activity = Robolectric.buildActivity(ToggleActivity.class).setup().get();
        activity.findViewById(R.id.myEnlightingLayoutWithProgress).performClick();
        // Clears the starts made by the click, so the next check sees only the start caused by
        // TraceService.
        shadowOf(app).clearStartedServices();

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // A repeating interval of 360000 ms, six minutes, whose PendingIntent targets
        // TraceService.
        assertEquals(360000, alarm.getIntervalMs());
        assertEquals(TraceService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // One TraceService start must in turn start LockerService.
        ServiceController<TraceService> trace = Robolectric.buildService(TraceService.class).create().startCommand(0, 1);
        assertEquals(LockerService.class.getName(), nextStartedService());

        // Stops the running instance and sets the flag, so a later start stops itself at once and
        // starts nothing.
        TraceService.stopService();
        assertTrue(shadowOf(trace.get()).isStoppedBySelf());
        trace.startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }
}

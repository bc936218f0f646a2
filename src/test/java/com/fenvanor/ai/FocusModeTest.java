/*
 * Drives FocusModeActivity together with FocusModeService on Robolectric's paused main looper. The
 * activity only queues startService intents; pump hands each one to a ServiceController and
 * creates the service on the first, so screen and service interact as on a device. Time moves only
 * when advance idles the looper, and because the app package is instrumented, the app's clock
 * follows the looper. setUp clears the service's static LiveData and tearDown destroys any open
 * screen, so no observer or value carries into the next test. The chosen apps and the first-setup
 * flag live in the "UsagePrefs" preferences.
 */
package com.fenvanor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.FocusModeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

/**
 * Focus mode (J8): FocusModeActivity with FocusModeService. The service gets the intents the
 * activity sends, as the system would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the app's System.currentTimeMillis() follows the looper's clock.
@Config(instrumentedPackages = "com.fenvanor.ai")
public class FocusModeTest {

    /**
     * The app chosen as distracting in most tests.
     */
    private static final String GAME = "com.example.game";
    private Application app;
    private ActivityController<FocusModeActivity> screen;
    private ServiceController<FocusModeService> service;
    /**
     * Rises across pump calls, so each startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service publishes through static LiveData, which outlives each test's application.
        FocusModeService.timerStateLiveData.setValue(null);
        FocusModeService.sessionFinishedEvent.setValue(null);
    }

    @After
    public void tearDown() {
        // An activity left observing would take the next test's session event.
        if (screen != null) screen.pause().stop().destroy();
        // Runs anything the destroy posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstOpenAsksForAppsAndStoresTheChosenOnes() {
        Host.installApp(GAME, "Game");
        Host.installApp("com.example.notes", "Notes");
        Host.installApp("com.android.settings", "Settings");
        open();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View save = dialog.findViewById(R.id.btn_dialog_save);
        // The app list loads off the main thread, so the test alternates looper drains with 10 ms
        // sleeps, up to 500 rounds, until Save is enabled.
        for (int i = 0; i < 500 && !save.isEnabled(); i++) idleAndWait();
        assertTrue("app list loaded", save.isEnabled());
        RecyclerView list = dialog.findViewById(R.id.apps_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();

        // Everything selectable starts ticked; Settings is listed but can't be chosen.
        row(list, "Notes").performClick();
        // Tapping Notes unticks it and tapping Settings changes nothing, so only the game remains
        // chosen.
        row(list, "Settings").performClick();
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = app.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
        assertEquals(Collections.singleton(GAME), prefs.getStringSet("FocusModeSelectedApps", null));
        assertTrue(prefs.getBoolean("first_time_setup_complete", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneMinuteTimerCountsDownPausesAndResetsAfterConfirm() {
        FocusModeActivity activity = openWithChosenApps();
        TextView timer = activity.findViewById(R.id.timerText);
        pickOneMinute(activity);
        assertEquals("01:00", timer.getText().toString());

        // Starts the timer; pump then delivers the start intent to the service.
        activity.findViewById(R.id.btnPlayPause).performClick();
        pump();
        advance(20);
        String left = timer.getText().toString();
        // 20 seconds off 01:00 leaves 00:40; 00:39 is also accepted at the tick boundary.
        assertTrue(left, left.matches("00:(39|40)"));
        // While running, the service is in the foreground with its ongoing notification, and the
        // mode toggle is hidden.
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Focus Timer Active", shadowOf(ongoing).getContentTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bottomToggleContainer).getVisibility());

        // A second tap pauses, so ten more seconds leave the display unchanged.
        activity.findViewById(R.id.btnPlayPause).performClick();
        pump();
        advance(10);
        assertEquals(left, timer.getText().toString());
        assertEquals("Paused", ((TextView) activity.findViewById(R.id.timerSubText)).getText().toString());

        // Reset asks for confirmation first; restarting goes back to the full minute and takes the
        // service out of the foreground.
        activity.findViewById(R.id.btnReset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Restart Timer?", ((TextView) confirm.findViewById(R.id.tvTitle_dia)).getText().toString());
        confirm.findViewById(R.id.btnRestart).performClick();
        pump();
        advance(10);
        assertEquals("01:00", timer.getText().toString());
        assertEquals("Tap to set time", ((TextView) activity.findViewById(R.id.timerSubText)).getText().toString());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void stopwatchCountsUp() {
        FocusModeActivity activity = openWithChosenApps();
        activity.findViewById(R.id.stopwatchButton).performClick();
        pump();
        assertTrue(activity.findViewById(R.id.stopwatchButton).isSelected());
        activity.findViewById(R.id.btnPlayPause).performClick();
        pump();
        // The stopwatch counts up: 75 seconds show as 01:15.
        advance(75);
        assertEquals("01:15", ((TextView) activity.findViewById(R.id.timerText)).getText().toString());
    }

    @Test
    public void startNeedsAChosenAppAndModeStaysWhileRunning() {
        FocusModeActivity activity = openWithChosenApps();
        // With an empty chosen set, starting is refused with a toast and no service intent is
        // queued.
        app.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("FocusModeSelectedApps", new HashSet<>()).apply();
        activity.findViewById(R.id.btnPlayPause).performClick();
        assertEquals("Please select at least one distracting app first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("FocusModeSelectedApps", Collections.singleton(GAME)).apply();
        // Once running, switching to the stopwatch is refused, and no further intent reaches the
        // service.
        activity.findViewById(R.id.btnPlayPause).performClick();
        pump();
        activity.findViewById(R.id.stopwatchButton).performClick();
        assertEquals("Please restart the current timer before switching.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceBringsFocusModeBackOnlyForAChosenApp() {
        app.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("FocusModeSelectedApps", Collections.singleton(GAME)).apply();
        service = Robolectric.buildService(FocusModeService.class).create();
        // Starts the service directly, with no screen open.
        service.withIntent(new Intent(app, FocusModeService.class).setAction(FocusModeService.ACTION_START))
                .startCommand(0, 1);

        // Another package in front does not bring the screen back.
        inFront("com.example.other");
        advance(1);
        assertNull(shadowOf(app).getNextStartedActivity());

        inFront(GAME);
        // One second of looper time is enough for the service to react when the chosen app comes
        // to the front.
        advance(1);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(FocusModeActivity.class.getName(), back.getComponent().getClassName());
        // A start from the service needs FLAG_ACTIVITY_NEW_TASK, because a service is not an
        // activity context.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void finishedTimerIsListedAndAnnounced() {
        FocusModeActivity activity = openWithChosenApps();
        pickOneMinute(activity);
        activity.findViewById(R.id.btnPlayPause).performClick();
        pump();
        // 61 seconds runs the one-minute timer out.
        advance(61);

        RecyclerView sessions = activity.findViewById(R.id.recyclerViewSessions);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionsCard).getVisibility());
        // One session row, formatted as its number, the label and the start and end clock times.
        assertEquals(1, sessions.getAdapter().getItemCount());
        String entry = ((TextView) sessions.getChildAt(0).findViewById(R.id.sessionText)).getText().toString();
        assertTrue(entry, entry.matches("1\\. Pomodoro Finished \\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.completionBanner).getVisibility());
        // The finish notification is posted under id 3.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("🎊 Pomodoro Finished!", shadowOf(done).getContentTitle());
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.timerText)).getText().toString());

        // The completion banner hides again within five seconds.
        advance(5);
        assertEquals(View.GONE, activity.findViewById(R.id.completionBanner).getVisibility());
    }

    @Test
    public void timerResumedByARecreatedServiceRecordsItsSessionStart() {
        service = Robolectric.buildService(FocusModeService.class).create();
        // Sets a 60 000 ms timer, then starts it with an explicit session start time.
        service.withIntent(new Intent(app, FocusModeService.class).setAction(FocusModeService.ACTION_SWITCH_MODE)
                .putExtra("mode", FocusModeActivity.Mode.TIMER).putExtra("totalTime", 60_000L)).startCommand(0, 1);
        long start = ShadowSystem.currentTimeMillis();
        service.withIntent(new Intent(app, FocusModeService.class).setAction(FocusModeService.ACTION_START)
                .putExtra("sessionStartTime", start)).startCommand(0, 2);
        advance(20);

        // The system kills the process while the timer runs and creates the service again. A kill
        // gives no onDestroy: destroy() stops the first timer here, and the state it saved as
        // paused is put back to running, as the kill leaves it.
        service.destroy();
        SharedPreferences servicePrefs = app.getSharedPreferences(FocusModeService.PREFS_NAME_SERVICE, Context.MODE_PRIVATE);
        servicePrefs.edit().putString(FocusModeService.KEY_STATE, FocusModeActivity.FocusState.RUNNING.name()).commit();
        service = Robolectric.buildService(FocusModeService.class).create();
        // 20 + 41 = 61 seconds, past the 60-second timer, so the recreated service must resume and
        // finish it.
        advance(41);

        // Both the finish event and the stored value carry the first start time, so the recreated
        // service kept it instead of taking a new one.
        assertEquals(start, FocusModeService.sessionFinishedEvent.getValue().startTime);
        assertEquals(start, servicePrefs.getLong(FocusModeService.KEY_SESSION_START_TIME, 0));
    }

    private FocusModeActivity openWithChosenApps() {
        // Marks setup done and chooses the game, so opening the screen shows no app dialog.
        app.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("first_time_setup_complete", true)
                .putStringSet("FocusModeSelectedApps", Collections.singleton(GAME)).apply();
        FocusModeActivity activity = open();
        pump();
        return activity;
    }

    private FocusModeActivity open() {
        // setup runs the activity through create, start and resume.
        screen = Robolectric.buildActivity(FocusModeActivity.class, new Intent(app, FocusModeActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Taps the ring, picks 0 h 1 min 0 s and confirms. */
    private void pickOneMinute(FocusModeActivity activity) {
        activity.findViewById(R.id.circularTimerView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a DialogFragment shown under the "timePicker" tag.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker");
        View sheet = picker.requireView();
        ((NumberPicker) sheet.findViewById(R.id.pickerMinutes)).setValue(1);
        sheet.findViewById(R.id.btnStartTime).performClick();
        pump();
    }

    /** Delivers each intent the app sent to FocusModeService, creating the service once. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service; later ones reuse the same controller.
            if (service == null) service = Robolectric.buildService(FocusModeService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void advance(int seconds) {
        // Runs every main-looper task due within the span and moves the clock forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void idleAndWait() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }


    private void inFront(String pkg) {
        long now = ShadowSystem.currentTimeMillis();
        // A daily usage record last used now, which puts the package in front for the service's
        // check.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    private static View row(RecyclerView list, String name) {
        // Searches only the rows laid out at the moment and throws if none has the label.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }
}

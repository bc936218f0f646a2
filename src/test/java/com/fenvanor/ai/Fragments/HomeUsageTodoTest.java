/*
 * Drives MainActivity's home, usage and to-do tabs under Robolectric. Usage is fed as resume/pause
 * event pairs through the shadow UsageStatsManager, and distracting apps are stored as a string
 * set in the UsagePrefs shared preferences. setUp moves the default time zone so that local time
 * is about noon, then grants usage access and installs two fake apps through Host. tearDown closes
 * what was launched, restores the zone and settings, and drops the database singleton. Each test
 * launches through Host.launch, switches tabs through the bottom navigation and then runs the main
 * looper, using Host.waitFor for results the app computes off the main thread.
 */
package com.fenvanor.ai.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Host;
import com.fenvanor.ai.Others.UsageGraphView;
import com.fenvanor.ai.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;

/**
 * The home, usage and to-do tabs as MainActivity hosts them (JOBS.md J3, J4, J5, J14), with usage
 * fed as Robolectric usage events.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeUsageTodoTest {

    /**
     * Packages installed in setUp with the labels Tube and Notes; the screen dumps are searched
     * for those labels in quotes.
     */
    private static final String TUBE = "com.example.tube";
    private static final String NOTES = "com.example.notes";

    /**
     * The JVM-wide default zone as it was before setUp changed it, put back in tearDown so that
     * later tests see the real zone.
     */
    private TimeZone savedZone;
    private Context context;

    @Before
    public void setUp() {
        // A zone in which it is now about noon, so that "today" has room for the events before now
        // whenever the test runs.
        savedZone = TimeZone.getDefault();
        // Minutes since UTC midnight, from 0 to 1439.
        long minuteOfDay = (System.currentTimeMillis() / 60000) % (24 * 60);
        // The offset in minutes that turns that UTC minute into local minute 720, kept in
        // -720..719. The extra 36 * 60 makes the dividend positive before the second modulo,
        // because Java's % keeps the sign. Example: at 09:00 UTC, minute 540, (180 % 1440 + 2160)
        // % 1440 - 720 = 180, so GMT+03:00 and local noon. At 16:40 UTC, minute 1000, (-280 +
        // 2160) % 1440 - 720 = -280, so GMT-04:40.
        long offset = ((12 * 60 - minuteOfDay) % (24 * 60) + 36 * 60) % (24 * 60) - 12 * 60;
        // Builds a custom zone id such as GMT+03:00 or GMT-04:40 from the sign and the absolute
        // hours and minutes.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        // Usage access is set as allowed through app ops, and both apps get a MAIN/LAUNCHER
        // activity, so the app can read their events and their labels.
        context = Host.context();
        Host.registerClips();
        Host.grantUsageAccess();
        Host.installApp(TUBE, "Tube");
        Host.installApp(NOTES, "Notes");
    }

    @After
    public void tearDown() {
        // Destroying what this test launched comes first, so that late background work from its
        // screens finds no live view in the next test. After that the zone, the settings shadow
        // (which aPermissionRowHidesOnceGranted changes) and the database singleton are reset.
        Host.closeLaunched();
        TimeZone.setDefault(savedZone);
        ShadowSettings.reset();
        Host.resetDatabase();
    }

    @Test
    public void homeShowsTodaysTotalsAndTheDistractingApps() {
        // Tube runs 30 minutes from 01:00 today and Notes 10 minutes from 02:00. The total is
        // therefore 40m, and with only Tube marked distracting the distracting figure is 30m.
        use(TUBE, 0, 1, 30);
        use(NOTES, 0, 2, 10);
        distracting(TUBE);

        Activity activity = launch();
        TextView total = activity.findViewById(R.id.allAppUsageTextView);
        // The totals are filled in by background work, so the test polls until the text is no
        // longer empty, for up to 10 seconds of real time.
        Host.waitFor(Duration.ZERO, 10_000, () -> total.getText().length() > 0);
        assertEquals("40m", total.getText().toString());
        assertEquals("30m", text(activity, R.id.distractingUsageTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_top_usage).getVisibility());
        String screen = Host.screen(activity);
        // Only the chosen distracting app is listed on the home screen, and once one is chosen the
        // add button is not shown.
        assertTrue(screen, screen.contains("\"Tube\"") && !screen.contains("\"Notes\"")
                && !screen.contains("#ll_add_app"));
    }

    @Test
    public void aSwitchInTheUsageListMarksTheAppAndTheHomeListsIt() {
        use(TUBE, 0, 1, 30);
        use(NOTES, 0, 2, 10);

        Activity activity = launch();
        // With nothing chosen the home offers the two most used apps with an add button.
        Host.waitFor(Duration.ZERO, 10_000, () -> Host.screen(activity).contains("\"Notes\""));
        String home = Host.screen(activity);
        assertTrue(home, home.contains("\"Tube\"") && home.contains("#ll_add_app"));

        tab(activity, R.id.nav_usage);
        View row = waitForRow(activity, R.id.recycler_view, "Notes");
        // The switch writes the set at once: it is read back right after the click, with no
        // waiting.
        row.findViewById(R.id.switch_button).performClick();
        assertEquals(Collections.singleton(NOTES), context.getSharedPreferences("UsagePrefs",
                Context.MODE_PRIVATE).getStringSet("DistractingApps", null));

        tab(activity, R.id.nav_home);
        // Back on the home tab, only Notes counts as distracting. The figure becomes its 10
        // minutes, and the two suggestions with the add button give way to Notes alone.
        Host.waitFor(Duration.ZERO, 10_000, () -> "10m".equals(text(activity, R.id.distractingUsageTextView)));
        String after = Host.screen(activity);
        assertTrue(after, after.contains("\"Notes\"") && !after.contains("\"Tube\"")
                && !after.contains("#ll_add_app"));
    }

    @Test
    public void previousNextDayAndABarTapChangeTheShownDay() {
        // 60 minutes yesterday and 30 today, so the total tells which day is shown: "1h 0m" for
        // yesterday, "30m" for today.
        use(TUBE, 1, 1, 60);
        use(TUBE, 0, 1, 30);
        Activity activity = launch();
        tab(activity, R.id.nav_usage);
        Host.waitFor(Duration.ZERO, 10_000, () -> "30m".equals(text(activity, R.id.totalScreenTimeTextView)));
        assertEquals("Today", text(activity, R.id.dateTextView));
        // On today there is no later day to go to, so the next button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.nextDayButton).getVisibility());

        activity.findViewById(R.id.prevDayButton).performClick();
        // Past days are labelled with their date in the ISO form that LocalDate.toString gives.
        assertEquals(LocalDate.now().minusDays(1).toString(), text(activity, R.id.dateTextView));
        Host.waitFor(Duration.ZERO, 10_000, () -> "1h 0m".equals(text(activity, R.id.totalScreenTimeTextView)));
        activity.findViewById(R.id.nextDayButton).performClick();
        assertEquals("Today", text(activity, R.id.dateTextView));

        // A tap on the middle of each bar, where onDraw paints it, shows that bar's day.
        UsageGraphView graph = activity.findViewById(R.id.usageGraphView);
        // The bar positions the test assumes: the width less 150, split into 14 equal parts, with
        // bar i tapped at x = 100 + (2i + 1) parts. Example: a view 850 wide gives parts of 50, so
        // the taps land at x = 150 for bar 0 and x = 750 for bar 6.
        float barWidth = (graph.getWidth() - 150) / 14f;
        for (int i = 0; i < 7; i++) {
            float x = 100 + i * 2 * barWidth + barWidth;
            graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, graph.getHeight() / 2f, 0));
            // The seven bars run from six days ago on the left to today on the right.
            String expected = i == 6 ? "Today" : LocalDate.now().minusDays(6 - i).toString();
            assertEquals("bar " + i, expected, text(activity, R.id.dateTextView));
        }
        // The last tap left today shown, so the total goes back to 30m.
        Host.waitFor(Duration.ZERO, 10_000, () -> "30m".equals(text(activity, R.id.totalScreenTimeTextView)));
    }

    @Test
    public void tasksAddedMarkedAndDeletedSurviveARestartOfTheTab() {
        Activity activity = launch();
        tab(activity, R.id.nav_todo_task);
        assertTrue(Host.screen(activity).contains("\"CREATE TASK FOR Today\""));

        // One task is added to each list, A and B; idle runs the posted work so the new rows are
        // laid out before getChildAt reads them.
        activity.findViewById(R.id.ll_btn_add_taskA).performClick();
        activity.findViewById(R.id.ll_btn_add_taskB).performClick();
        idle();
        RecyclerView listA = activity.findViewById(R.id.recycler_view_taskA);
        View taskA = listA.getChildAt(0);
        EditText description = taskA.findViewById(R.id.et_task_description);
        // The text is typed between gaining and losing focus, as a user edit would be; the checks
        // after the reload show that it was stored.
        description.requestFocus();
        description.setText("Read a chapter");
        description.clearFocus();
        taskA.findViewById(R.id.iv_right_mark).performClick();

        RecyclerView listB = activity.findViewById(R.id.recycler_view_taskB);
        // A long click on task B opens a popup, and a click on its content view removes the task,
        // as the empty list after the reload shows.
        listB.getChildAt(0).performLongClick();
        shadowOf((android.app.Application) context)
                .getLatestPopupWindow().getContentView().performClick();
        idle();

        // Leaving the tab and reopening it rebuilds both lists, so what the assertions below see
        // must have been saved.
        tab(activity, R.id.nav_home);
        tab(activity, R.id.nav_todo_task);
        RecyclerView againA = activity.findViewById(R.id.recycler_view_taskA);
        RecyclerView againB = activity.findViewById(R.id.recycler_view_taskB);
        assertEquals(1, againA.getChildCount());
        assertEquals(0, againB.getChildCount());
        View kept = againA.getChildAt(0);
        assertEquals("Task - 1", ((TextView) kept.findViewById(R.id.textView2)).getText().toString());
        assertEquals("Read a chapter", ((EditText) kept.findViewById(R.id.et_task_description)).getText().toString());
        assertEquals(View.VISIBLE, kept.findViewById(R.id.iv_right_mark).getVisibility());
        assertEquals(View.GONE, kept.findViewById(R.id.iv_cross_mark).getVisibility());
    }

    @Test
    public void aTasksTabThatWasLeftIsNotKeptByTheWindow() {
        FragmentActivity activity = (FragmentActivity) launch();
        tab(activity, R.id.nav_todo_task);
        // A weak reference, so that the test itself does not keep the left fragment alive.
        WeakReference<Fragment> left = new WeakReference<>(
                activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout));
        tab(activity, R.id.nav_home);
        tab(activity, R.id.nav_todo_task);
        // Garbage collection is requested up to 20 times, with the main looper run in between so
        // that pending work holding the fragment can finish; the loop stops as soon as the
        // fragment is gone.
        for (int i = 0; i < 20 && left.get() != null; i++) {
            System.gc();
            idle();
        }
        assertNull(left.get());
    }

    @Test
    public void aPermissionRowHidesOnceGranted() {
        // Without the overlay permission, both the summary row and the display-over-apps row are
        // shown.
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_check_permission).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_display_over_apps).getVisibility());

        // The row opens the guide, OK opens the system screen, and once the permission is there
        // the app restarts MainActivity.
        activity.findViewById(R.id.ll_display_over_apps).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertNotNull(guide);
        guide.findViewById(R.id.btnOk).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Moving the main looper's clock by 600 ms runs delayed work, after which MainActivity has
        // been started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        Activity again = Host.launch(restart);
        assertEquals(View.GONE, again.findViewById(R.id.ll_display_over_apps).getVisibility());
        // The battery row stays visible until battery optimisations are ignored for the app, which
        // the next step sets; then both rows are hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_background_permission).getVisibility());

        shadowOf(context.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        Activity last = launch();
        assertEquals(View.GONE, last.findViewById(R.id.ll_background_permission).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.ll_check_permission).getVisibility());
    }

    // --- helpers -------------------------------------------------------------------------


    /** A use of the app daysAgo days back, from hour:00 local time for the given minutes. */
    private void use(String packageName, int daysAgo, int hour, int minutes) {
        // Midnight of that day in the default zone set by setUp, plus the hour. Example: use(TUBE,
        // 0, 1, 30) gives a resume at 01:00 today and a pause at 01:30, which is 30 minutes of
        // use; with local time near noon, both events lie before now.
        long start = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault())
                .plusHours(hour).toInstant().toEpochMilli();
        UsageStatsManager usm = context.getSystemService(UsageStatsManager.class);
        ShadowUsageStatsManager shadow = shadowOf(usm);
        shadow.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setClass(packageName + ".Main").setTimeStamp(start)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        // The long literal 60_000L makes the product a long, so it is added to the millisecond
        // start without int overflow.
        shadow.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setClass(packageName + ".Main").setTimeStamp(start + minutes * 60_000L)
                .setEventType(UsageEvents.Event.ACTIVITY_PAUSED).build());
    }

    private void distracting(String... packages) {
        // commit writes synchronously, so the set is in place before the activity that the test
        // launches next reads it. Set.of throws if a package is passed twice.
        context.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("DistractingApps", Set.of(packages)).commit();
    }

    private Activity launch() {
        // Host.launch also starts each activity the first one hands on to while finishing, and
        // returns the last one started.
        return Host.launch(new Intent(context, MainActivity.class));
    }

    /**
     * Selects the item as a tap would, then idles so that the fragment change has run before the
     * caller looks for its views.
     */
    private void tab(Activity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.btmnav)).setSelectedItemId(itemId);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View waitForRow(Activity activity, int listId, String appName) {
        // A one-slot array, because the lambda cannot assign a local variable. Each round scans
        // every row and keeps the last one that matches, so the wait ends once the adapter has
        // bound a row with that app name. After 10 seconds Host.waitFor fails with "timed out".
        View[] found = new View[1];
        Host.waitFor(Duration.ZERO, 10_000, () -> {
            ViewGroup list = activity.findViewById(listId);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.app_name);
                if (appName.equals(name.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}

/*
 * Drives OverlayService, AppMonitorService and the two popup activities under Robolectric, then
 * checks the intents they start, the popup's views, the delay deadlines written to "UsagePrefs"
 * and the posted notifications. setUp fixes the clock at 10:00:01 and installs a fake package.
 * Each test then fakes foreground use with inFront and usage, inserts time blocks with addBlock,
 * and calls startService. After that it advances the main looper with idle so the service's
 * repeated checks run. Room is only touched through offMain, and tearDown destroys the service and
 * empties the database so tests don't see each other's rows or polls.
 */
package com.fenvanor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.fenvanor.ai.Activitys.BlockPopupActivity;
import com.fenvanor.ai.Activitys.FullScreenPopupActivity;
import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.Class.TimeBlockEntity;
import com.fenvanor.ai.Service.OverlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * OverlayService's reminder popup, the blocking pane of an active time block, and the notifications.
 * The app's classes are instrumented so that their System.currentTimeMillis() is Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenvanor.ai")
public class ReminderPopupTest {
    /**
     * Package faked as the foreground app; its label is "Video" and it is marked distracting only
     * where a test adds it to "DistractingApps".
     */
    private static final String APP = "com.example.video";
    private static final long MINUTE = 60_000;

    private final Context context = Host.context();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The same preferences the service reads for "DistractingApps" and writes as "AppDelayTime"
     * plus the package; tests use commit() so the write is in place before the next check runs.
     */
    private final SharedPreferences usagePrefs = context.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
    /**
     * Kept so tearDown can destroy the service and stop its checks; it stays null in tests that
     * never call startService.
     */
    private ServiceController<OverlayService> service;
    /**
     * Wall-clock instant from setUp that every usage event and usage-stats window is placed
     * around.
     */
    private long now;

    @Before
    public void setUp() {
        // The wall clock reads 10:00:01 today, and the app's clock follows it.
        now = Host.wallClockAtTen();
        // The visible flag is static and survives from one test to the next in the same process,
        // so each test starts with no popup counted as showing.
        FullScreenPopupActivity.setPopupCurrentlyVisible(false);

        ApplicationInfo info = new ApplicationInfo();
        info.packageName = APP;
        info.name = "Video";
        // A styled label, as some apps have.
        info.nonLocalizedLabel = new SpannedString("Video");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = APP;
        pkg.applicationInfo = info;
        // Installing the package lets the app's label and icon lookups for APP resolve.
        shadowOf(context.getPackageManager()).installPackage(pkg);
        shadowOf(context.getPackageManager()).setApplicationIcon(APP, new ColorDrawable(Color.RED));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        Host.resetDatabase();
        // Restores the zone so a test that changes the default can't shift the next test's 10:00.
        TimeZone.setDefault(zone);
    }

    @Test
    public void aDistractingAppInFrontBringsThePopupWithItsUseToday() {
        inFront();
        // Resumed 30 min before now and paused 10 min before now: 30 − 10 = 20 minutes of use, the
        // "20m" the popup shows.
        usage(APP, 30 * MINUTE, 10 * MINUTE);
        startService();
        // The first check runs inside startService, while APP is not yet in the distracting set.
        assertNull("an app not marked distracting is left alone", nextStarted());

        usagePrefs.edit().putStringSet("DistractingApps", Set.of(APP)).commit();
        // 3.5 s of looper time is enough for at least one more check to run and pick up the new
        // set.
        idle(3_500);
        Intent intent = nextStarted();
        assertEquals(FullScreenPopupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(APP, intent.getStringExtra("appName"));
        assertFalse("no block is active", intent.hasExtra("blockId"));

        // The popup is built from the exact intent the service started, so it gets the same
        // extras.
        Activity popup = Robolectric.buildActivity(FullScreenPopupActivity.class, intent).setup().get();
        // The delay screen comes first; the popup body only shows once the 6 s below have passed.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.rl_screen_delay).getVisibility());
        idle(6_000);
        // Checks kept running during those 6 s and queued more popup intents, which are dropped
        // here so later nextStarted calls see only new ones.
        drainStarted();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_layout).getVisibility());
        assertEquals("Video", text(popup, R.id.popupMessageTextView));
        // Shown as 20m used against a 15m limit, so the 20-minute delay button is swapped for its
        // unclickable twin.
        assertEquals("20m", text(popup, R.id.usageTimeTextView));
        // No week of use yet: the limit is the 15-minute floor, crossed, so the longest delay goes.
        assertEquals("15m", text(popup, R.id.limitTextView));
        assertEquals(View.GONE, popup.findViewById(R.id.delay20MinButton).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.min20Not_clickable).getVisibility());

        popup.findViewById(R.id.ll_check_tasks_status).performClick();
        Intent tasks = nextStarted();
        assertEquals(MainActivity.class.getName(), tasks.getComponent().getClassName());
        assertEquals("todo_task", tasks.getStringExtra("openFragment"));
    }

    @Test
    public void aDelayKeepsThePopupAwayUntilItEnds() {
        inFront();
        usagePrefs.edit().putStringSet("DistractingApps", Set.of(APP)).commit();
        startService();
        Activity popup = Robolectric.buildActivity(FullScreenPopupActivity.class, nextStarted()).setup().get();
        idle(6_000);
        drainStarted();

        // The one-minute button closes the popup and stores a deadline on the uptime clock, not
        // the wall clock.
        popup.findViewById(R.id.delay1MinButton).performClick();
        assertTrue(popup.isFinishing());
        long until = usagePrefs.getLong("AppDelayTime" + APP, 0);
        // The deadline asserted for this button is two minutes after the click's uptime.
        assertEquals(SystemClock.uptimeMillis() + 2 * MINUTE, until);

        // Stops one millisecond short of the deadline: no popup may be started before it.
        idle(until - SystemClock.uptimeMillis() - 1);
        assertNull("quiet while the delay runs", nextStarted());
        // Once the deadline has passed, the next check starts the popup again for the same app.
        idle(3_500);
        Intent again = nextStarted();
        assertEquals(APP, again.getStringExtra("appName"));

        // Each longer delay lasts the minutes its button names.
        int[][] delays = {{R.id.delay5MinButton, 5}, {R.id.delay15MinButton, 15}, {R.id.delay20MinButton, 20}};
        for (int[] delay : delays) {
            // Each round rebuilds the popup from the same intent and clicks one button; each click
            // overwrites the single deadline key.
            popup = Robolectric.buildActivity(FullScreenPopupActivity.class, again).setup().get();
            idle(6_000);
            drainStarted();
            popup.findViewById(delay[0]).performClick();
            assertEquals(SystemClock.uptimeMillis() + delay[1] * MINUTE, usagePrefs.getLong("AppDelayTime" + APP, 0));
        }
    }

    @Test
    public void theOngoingNotificationShowsTodaysTotal() {
        // Use from 63 min to 1 min before now is 62 minutes, which the notification with id 1
        // shows as "1h 2m".
        usage(APP, 63 * MINUTE, MINUTE);
        startService();
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("1h 2m", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Total Screen time", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anActiveBlockShowsTheBlockingPaneWhoseOverrideSpendsOneEmergencyUse() {
        // Block 09:00–11:00 on all days with one emergency use; at 10:00:01 it is active.
        int id = addBlock("Deep work", "09:00", "11:00", 1);
        inFront();
        usagePrefs.edit().putStringSet("DistractingApps", Set.of(APP)).commit();
        startService();
        Intent intent = nextStarted();
        // The service's intent carries the active block's id, which switches the popup to its
        // blocking pane.
        assertEquals(id, intent.getIntExtra("blockId", -1));

        Activity popup = Robolectric.buildActivity(FullScreenPopupActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.blocking_time_popup_layout).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.rl_screen_delay).getVisibility());
        assertEquals("Deep work", text(popup, R.id.tvPopupTitle));
        assertEquals("09:00", text(popup, R.id.startTime_tv));
        assertEquals("11:00", text(popup, R.id.endTime_tv));
        assertEquals("Emergency uses 1 left", text(popup, R.id.tvPopupMessage));

        // The override spends the block's only emergency use and lets the app through for 6
        // minutes.
        popup.findViewById(R.id.btnPopupOverride).performClick();
        assertTrue(popup.isFinishing());
        long until = usagePrefs.getLong("AppDelayTime" + APP, 0);
        assertEquals("the app is let through for 6 minutes", SystemClock.uptimeMillis() + 6 * MINUTE, until);
        // The use count is written to Room off the main thread, so the test polls until it reads
        // 0.
        Host.waitFor(Duration.ZERO, 5000, () -> blocks().get(0).getEmergencyUses() == 0);

        idle(until - SystemClock.uptimeMillis() - 1);
        assertNull(nextStarted());
        idle(3_500);
        // After the pass runs out the app is blocked again, and the new intent carries the spent
        // count of 0.
        intent = nextStarted();
        assertEquals(0, intent.getIntExtra("emergencyUses", -1));
        popup = Robolectric.buildActivity(FullScreenPopupActivity.class, intent).setup().get();
        // At zero the override refuses: the popup stays open, a toast explains, and neither the
        // deadline nor the count changes.
        popup.findViewById(R.id.btnPopupOverride).performClick();
        assertFalse("refused at zero", popup.isFinishing());
        assertEquals("Emergency are used up", ShadowToast.getTextOfLatestToast());
        assertEquals(until, usagePrefs.getLong("AppDelayTime" + APP, 0));
        assertEquals(0, blocks().get(0).getEmergencyUses());
    }

    @Test
    public void aBlocksStartNotificationIsPostedOnce() {
        // Without this permission the block start notification would not be expected to appear.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        int first = addBlock("Night Sleep", "10:00", "11:00", 4);
        startService();
        // A block's start notification uses the block id plus 100 as its notification id.
        Host.waitFor(Duration.ZERO, 5000, () -> shadowOf(manager).getNotification(first + 100) != null);
        assertEquals("Night Sleep season started",
                shadowOf(manager).getNotification(first + 100).extras.getString(Notification.EXTRA_TITLE));
        // Cancelling it means that if the next check posted it again, getNotification would find
        // it.
        manager.cancel(first + 100);

        // The next check, 30 s on and still in the start's minute, posts a new block's start but not the first again.
        int second = addBlock("Study Time", "10:00", "11:00", 4);
        idle(30_000);
        Host.waitFor(Duration.ZERO, 5000, () -> shadowOf(manager).getNotification(second + 100) != null);
        assertNull(shadowOf(manager).getNotification(first + 100));
    }

    @Test
    public void theBlockNoticeNamesAnUninstalledAppPlainlyAndADismissClearsItsShowingFlag() {
        // A package that is not installed has no label, so the notice falls back to "Unknown App".
        Intent intent = new Intent(context, BlockPopupActivity.class).putExtra("appName", "com.example.gone");
        ActivityController<BlockPopupActivity> notice = Robolectric.buildActivity(BlockPopupActivity.class, intent).setup();
        assertEquals("Unknown App", text(notice.get(), R.id.closePopupAppName));
        assertTrue(BlockPopupActivity.isBlockPopupCurrentlyVisible());

        // A "dismiss" intent delivered to the running notice closes it and clears the static
        // visible flag.
        notice.newIntent(new Intent(context, BlockPopupActivity.class).putExtra("action", "dismiss"));
        assertTrue(notice.get().isFinishing());
        assertFalse(BlockPopupActivity.isBlockPopupCurrentlyVisible());
    }

    @Test
    public void aBlockOnOtherDaysAnnouncesNeitherStartNorEnd() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Tomorrow's short English day name, so these blocks are set for a day other than today.
        String tomorrow = new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date(now + 24 * 60 * MINUTE));
        int starting = addBlock("Study Time", "10:00", "11:00", 4, tomorrow);
        // This block ends at 10:00, which would call for an end notification, whose id is the
        // block id plus 200.
        int ending = addBlock("Night Sleep", "09:00", "10:00", 4, tomorrow);
        // The control block, set for every day, starts now and must be announced.
        int today = addBlock("Reading", "10:00", "11:00", 4, "All days");
        startService();
        // Blocks are checked in order, so the last one's notification comes after the others'.
        Host.waitFor(Duration.ZERO, 5000, () -> shadowOf(manager).getNotification(today + 100) != null);
        assertNull(shadowOf(manager).getNotification(starting + 100));
        assertNull(shadowOf(manager).getNotification(ending + 200));
    }

    @Test
    public void theAppMonitorStopsPollingWhenDestroyed() {
        inFront();
        usagePrefs.edit().putStringSet("DistractingApps", Set.of(APP)).commit();
        // Creating the monitor is enough to start one check, which hands off to OverlayService.
        ServiceController<AppMonitorService> monitor = Robolectric.buildService(AppMonitorService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OverlayService.class.getName(), nextService().getComponent().getClassName());

        monitor.destroy();
        // 10 s of looper time would hold further checks if any were still scheduled.
        idle(10_000);
        assertNull("no poll after destroy", nextService());
    }

    private void startService() {
        // startCommand with flags 0 and start id 1; the looper idle then runs the first check the
        // service posted.
        service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** APP is the app last used, all through the test. */
    private void inFront() {
        // One daily usage-stats entry covering an hour either side of now, with APP last used at
        // now.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(APP).setFirstTimeStamp(now - 60 * MINUTE)
                        .setLastTimeStamp(now + 60 * MINUTE).setLastTimeUsed(now).build());
    }

    /** The app was on screen from {@code from} until {@code until} before now. */
    private void usage(String pkg, long from, long until) {
        UsageStatsManager usm = context.getSystemService(UsageStatsManager.class);
        // A resumed event at now − from followed by a paused event at now − until, so from must
        // exceed until for a positive span.
        shadowOf(usm).addEvent(pkg, now - from, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(usm).addEvent(pkg, now - until, UsageEvents.Event.ACTIVITY_PAUSED);
    }

    private int addBlock(String title, String start, String end, int uses) {
        return addBlock(title, start, end, uses, "All days");
    }

    /**
     * Inserts off the main thread, then takes the last row of getAllTimeBlocksSync as the new
     * block and returns its generated id.
     */
    private int addBlock(String title, String start, String end, int uses, String days) {
        TimeBlockEntity block = new TimeBlockEntity(title, start, end, false, "", uses, days, "💼");
        offMain(() -> {
            AppDatabase.getInstance(context).timeBlockDao().insertTimeBlock(block);
            return null;
        });
        List<TimeBlockEntity> blocks = blocks();
        return blocks.get(blocks.size() - 1).getId();
    }

    private List<TimeBlockEntity> blocks() {
        return offMain(() -> AppDatabase.getInstance(context).timeBlockDao().getAllTimeBlocksSync());
    }

    /** Room refuses the main thread. */
    private static <T> T offMain(Callable<T> work) {
        try {
            // A new single-thread executor runs the work and get() blocks until it finishes; any
            // failure inside is rethrown as an AssertionError carrying the cause.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that comes due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent nextStarted() {
        // Pops one started-activity intent from the queue, or returns null when none is left.
        return shadowOf((Application) Host.context()).getNextStartedActivity();
    }

    private static Intent nextService() {
        // Same as nextStarted, but for started services.
        return shadowOf((Application) Host.context()).getNextStartedService();
    }

    /** The polls go on while the popup shows. */
    private static void drainStarted() {
        while (nextStarted() != null) {
        }
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view has that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

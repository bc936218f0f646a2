/*
 * Drives MainActivity through Robolectric. When usage access is ignored, a launcher intent routes
 * to onboarding; otherwise it opens MainActivity, whose bottom navigation swaps fragments in
 * R.id.frameLayout and whose openFragment extra picks the tab, either on create or through
 * onNewIntent. The last test follows the notification permission request on to OverlayService,
 * which is built from the intent the activity started and must post a start notice for a time
 * block inserted for the current minute. Host holds the shared state: clips are registered before
 * each test, and launched activities and the database are cleared after it.
 */
package com.fenvanor.ai.Activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvanor.ai.Activitys.Onboarding.OnboardingActivity;
import com.fenvanor.ai.Ai.Ai_Activity;
import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.Class.TimeBlockEntity;
import com.fenvanor.ai.Fragments.Home_Fragment;
import com.fenvanor.ai.Fragments.ToDo_Task_Fragment;
import com.fenvanor.ai.Fragments.Usage_Fragment;
import com.fenvanor.ai.Host;
import com.fenvanor.ai.R;
import com.fenvanor.ai.Service.OverlayService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.registerClips();
    }

    @After
    public void tearDown() {
        // These calls run after every test, so launched screens and database rows such as the
        // Reading block inserted below do not carry into the next test.
        Host.closeLaunched();
        Host.resetDatabase();
    }

    /**
     * The intent names no activity, only the launcher action, category and package, so the screen
     * it opens depends on the app's own routing.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.fenvanor.ai");
    }

    private static Fragment shown(Activity activity) {
        // Fragment transactions commit on the main looper, so the looper is drained before the
        // lookup; without this, the previous tab's fragment could still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void withoutUsageAccessTheLauncherLeadsIntoOnboarding() {
        // Marking usage stats as ignored for this uid and package is what sends the launcher to
        // onboarding instead of MainActivity.
        shadowOf(Host.context().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), Host.context().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(Host.launch(launcherIntent()) instanceof OnboardingActivity);
    }

    @Test
    public void theLauncherShowsHomeStartsTheReminderServiceAndTheTabsSwitch() {
        Activity main = Host.launch(launcherIntent());
        assertTrue(main instanceof MainActivity);
        assertTrue(shown(main) instanceof Home_Fragment);
        assertEquals(OverlayService.class.getName(),
                shadowOf(Host.context()).getNextStartedService().getComponent().getClassName());

        BottomNavigationView nav = main.findViewById(R.id.btmnav);
        nav.setSelectedItemId(R.id.nav_usage);
        assertTrue(shown(main) instanceof Usage_Fragment);
        nav.setSelectedItemId(R.id.nav_todo_task);
        assertTrue(shown(main) instanceof ToDo_Task_Fragment);
        nav.setSelectedItemId(R.id.nav_home);
        assertTrue(shown(main) instanceof Home_Fragment);

        // The assistant opens its own screen and the home tab stays selected.
        nav.setSelectedItemId(R.id.nav_ai_assistant);
        assertEquals(Ai_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
    }

    @Test
    public void theOpenFragmentExtraPicksTheTab() {
        // setup() runs create, start and resume, so the extra is read during the first display;
        // the controller is kept so a second intent can be delivered later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Host.context(), MainActivity.class).putExtra("openFragment", "todo_task")).setup();
        MainActivity main = controller.get();
        assertTrue(shown(main) instanceof ToDo_Task_Fragment);
        assertEquals(R.id.nav_todo_task, ((BottomNavigationView) main.findViewById(R.id.btmnav)).getSelectedItemId());

        // A running MainActivity gets the extra through onNewIntent.
        controller.newIntent(new Intent(Host.context(), MainActivity.class).putExtra("openFragment", "screen_usage_fg"));
        assertTrue(shown(main) instanceof Usage_Fragment);
        assertEquals(R.id.nav_usage, ((BottomNavigationView) main.findViewById(R.id.btmnav)).getSelectedItemId());
    }

    @Test
    public void theLauncherAsksForNotificationsUntilGrantedAndThenABlockAnnouncesItsStart() throws Exception {
        Activity main = Host.launch(launcherIntent());
        // The launch must have asked for exactly POST_NOTIFICATIONS; request holds the code that
        // the result is returned with.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The intent that started OverlayService is kept so the real service can be built from it
        // further down.
        Intent service = shadowOf(Host.context()).getNextStartedService();
        // The user allows it in the system's dialog; the next start asks no more.
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result is fed back by hand in place of the dialog's answer; together with the
        // granted shadow permission, the next launcher start must make no request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(Host.launch(launcherIntent())).getLastRequestedPermission());

        // The wall clock reads 10:00:01, so the block starts this minute.
        TimeZone zone = TimeZone.getDefault();
        Host.wallClockAtTen();
        ServiceController<OverlayService> overlay = null;
        try {
            // The block runs from 10:00 to 11:00 on all days, which matches the wall clock set
            // just above.
            TimeBlockEntity block = new TimeBlockEntity("Reading", "10:00", "11:00", false, "", 4, "All days", "💼");
            // The insert and the read run on a separate thread, and get() blocks until they
            // finish, so the id is known before the service starts; the row is found by its title,
            // and -1 means it was not saved.
            int id = Executors.newSingleThreadExecutor().submit(() -> {
                AppDatabase.getInstance(Host.context()).timeBlockDao().insertTimeBlock(block);
                for (TimeBlockEntity saved : AppDatabase.getInstance(Host.context()).timeBlockDao().getAllTimeBlocksSync()) {
                    if (saved.getTitle().equals("Reading")) return saved.getId();
                }
                return -1;
            }).get();
            // A real service is built from the captured intent and given one start command with
            // flags 0 and start id 1.
            overlay = Robolectric.buildService(OverlayService.class, service).create().startCommand(0, 1);
            NotificationManager manager = Host.context().getSystemService(NotificationManager.class);
            // The notice is looked up under the block's id plus 100, so id 1 is read as
            // notification 101; the test waits for it with a 5000 limit before reading its title.
            Host.waitFor(Duration.ZERO, 5000, () -> shadowOf(manager).getNotification(id + 100) != null);
            assertEquals("Reading season started",
                    shadowOf(manager).getNotification(id + 100).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            // The service is destroyed and the saved zone restored even when an assertion fails,
            // so later tests keep the default zone that was set before.
            if (overlay != null) overlay.destroy();
            TimeZone.setDefault(zone);
        }
    }
}

/*
 * Exercises MinimalisticActivity, the home screen, and AppDrawerActivity. It covers the drawer's
 * name filter and launch, the ad views against the subscription flag, and the work-app slots kept
 * in the default shared preferences. It also covers the battery ring and the day streak, including
 * its freeze while another app is the default home. setUp installs four fake launcher apps and
 * keeps the default preferences, which most tests seed before building a fresh activity and read
 * afterwards.
 */
package com.fenvanor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.AppDrawerActivity;
import com.fenvanor.ai.Activitys.MinimalisticActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;

/** The minimalist home screen, its app drawer and the launcher streak. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Context context;
    /**
     * The default shared preferences, which hold the work-app slots and the streak keys read by
     * both activities.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.registerClips();
        context = Host.context();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Host.installApp("org.example.zoo", "Zoo");
        Host.installApp("org.example.camera", "Camera");
        Host.installApp("org.example.maps", "Maps");
        Host.installApp("org.example.notes", "Notes");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the shown app names in list order, each followed by a comma; a single match gives
     * "Zoo,".
     */
    private static String rows(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.textViewAppName)).getText()).append(',');
        }
        return out.toString();
    }

    /**
     * Types the query and returns the rows shown once the filter, which runs on its own thread and
     * posts to the main thread, shows the expected number of rows matching it.
     */
    private static String search(Activity drawer, String query, int expectedRows) throws InterruptedException {
        RecyclerView list = drawer.findViewById(R.id.recyclerViewApps);
        ((SearchView) drawer.findViewById(R.id.searchViewApps)).setQuery(query, false);
        // Stays empty if no round ever lays out a row.
        String rows = "";
        for (int i = 0; i < 200; i++) {
            idle();
            // A RecyclerView lays out its children only after measure and layout, so each round
            // gives it a fixed 480 by 800 size to bind the filtered rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            rows = rows(list);
            // Stops once the count matches and the names contain the query, ignoring case; an
            // empty query matches any rows, so then only the count matters. After 200 rounds the
            // last rows are returned anyway, and the caller's assertion fails.
            if (list.getChildCount() == expectedRows && rows.toLowerCase().contains(query.toLowerCase())) break;
            Thread.sleep(10);
        }
        return rows;
    }

    private Activity home() {
        // Each call builds and resumes a new activity, so preferences changed before the call are
        // read afresh.
        return Robolectric.buildActivity(MinimalisticActivity.class).setup().get();
    }

    private Activity drawer() {
        return Robolectric.buildActivity(AppDrawerActivity.class).setup().get();
    }

    private void addToWorkApps(Activity drawer, String label) throws InterruptedException {
        // The label must filter the list to one row, so that the first child is that app.
        search(drawer, label, 1);
        RecyclerView list = drawer.findViewById(R.id.recyclerViewApps);
        list.getChildAt(0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.option_add_to_work).performClick();
        idle();
    }

    @Test
    public void drawerListsAppsByNameFiltersAndStartsTheTappedOne() throws InterruptedException {
        Activity drawer = drawer();
        // All rows are sorted by name: the four apps installed here plus a fifth. "ZO" keeps only
        // Zoo, matching regardless of case.
        assertEquals("Camera,FenvaNor,Maps,Notes,Zoo,", search(drawer, "", 5));
        assertEquals("Zoo,", search(drawer, "ZO", 1));

        ((RecyclerView) drawer.findViewById(R.id.recyclerViewApps)).getChildAt(0).performClick();
        Intent started = shadowOf(drawer).getNextStartedActivity();
        assertEquals("org.example.zoo", started.getComponent().getPackageName());
    }

    @Test
    public void drawerBannerAndHomeAdsAreRequestedOnlyForAUserWhoIsNotSubscribed() {
        assertEquals(1, ((ViewGroup) drawer().findViewById(R.id.banner)).getChildCount());
        assertEquals(View.VISIBLE, home().findViewById(R.id.openAllApp_AD_tv).getVisibility());
        // apply updates the in-memory preferences at once, so the activities built next already
        // see the flag.
        context.getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_USER_SUBSCRIBED", true).apply();
        assertEquals(0, ((ViewGroup) drawer().findViewById(R.id.banner)).getChildCount());
        // The home screen's ad label goes with the interstitials it loads when it opens.
        assertEquals(View.GONE, home().findViewById(R.id.openAllApp_AD_tv).getVisibility());
    }

    @Test
    public void addToWorkAppsFillsFreeSlotsShowsThemAtHomeAndRefusesAFourth() throws InterruptedException {
        // Slot 1 holds Maps before the drawer opens. Zoo then fills slot 2, the second Zoo is
        // refused, Camera fills slot 3, and Notes is refused because the section is full.
        prefs.edit().putString("pref_work_app_1", "org.example.maps").apply();
        Activity drawer = drawer();
        addToWorkApps(drawer, "Zoo");
        addToWorkApps(drawer, "Zoo");
        assertEquals("App already in Work section", ShadowToast.getTextOfLatestToast());
        addToWorkApps(drawer, "Camera");
        addToWorkApps(drawer, "Notes");
        assertEquals("Work section is full (Max 3 apps)", ShadowToast.getTextOfLatestToast());
        assertEquals("org.example.zoo", prefs.getString("pref_work_app_2", null));
        assertEquals("org.example.camera", prefs.getString("pref_work_app_3", null));

        Activity home = home();
        TextView slot2 = home.findViewById(R.id.textViewWorkApp2);
        assertEquals("Zoo", slot2.getText().toString());
        slot2.performClick();
        assertEquals("org.example.zoo", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());

        slot2.performLongClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        assertEquals("Remove 'Zoo' from this slot?",
                ((TextView) remove.findViewById(R.id.dialog_message)).getText().toString());
        remove.findViewById(R.id.btn_remove).performClick();
        idle();
        // Removing clears only slot 2's key and hides its view; slot 1 still shows Maps.
        assertNull(prefs.getString("pref_work_app_2", null));
        assertEquals(View.GONE, slot2.getVisibility());
        assertEquals("Maps", ((TextView) home.findViewById(R.id.textViewWorkApp1)).getText().toString());
    }

    @Test
    public void batteryRingFollowsTheBatteryBroadcast() {
        Activity home = home();
        // Level 30 on a scale of 200 is 15 percent. Idling one second of looper time delivers the
        // broadcast before the ring is drawn.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View ring = home.findViewById(R.id.batteryView);
        // The ring is drawn onto an off-screen canvas so that ShadowCanvas records the arcs it
        // paints. The single arc sweeps 0.15 × 360 = 54 degrees.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(1, shadow.getArcPaintHistoryCount());
        assertEquals(54f, shadow.getDrawnArc(0).sweepAngle, 0.01f); // 15 % of the ring
    }

    private void otherHomeIsDefault() {
        // A resolve result for the home intent in another package, with priority 100, so a lookup
        // of the home app finds that package instead.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "org.example.home";
        home.activityInfo.name = "org.example.home.Home";
        home.priority = 100;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Sets the stored streak, opens the home screen and returns the shown count. */
    private String streakAfter(int count, Integer lastDaysAgo, Integer freezeDaysAgo) {
        LocalDate today = LocalDate.now();
        // clear removes every default-preferences key first, so dates, freezes and slots from an
        // earlier call do not carry into the next case. Dates are stored as ISO strings counted
        // back from today.
        SharedPreferences.Editor editor = prefs.edit().clear().putInt("pref_streak_count", count);
        if (lastDaysAgo != null) editor.putString("pref_last_streak_date", today.minusDays(lastDaysAgo).toString());
        if (freezeDaysAgo != null) {
            editor.putString("pref_streak_freeze_start_date", today.minusDays(freezeDaysAgo).toString());
        }
        editor.apply();
        Activity home = home();
        return ((TextView) home.findViewById(R.id.textViewStreakMain)).getText().toString();
    }

    @Test
    public void streakCountsDaysAsDefaultHomeKeepsAShortGapAndResetsAfterALongOne() {
        String today = LocalDate.now().toString();
        // Worked cases without another home registered. With no date the count starts at 1. From
        // yesterday it adds one, 4 to 5. Already counted today it stays at 5. A three-day gap
        // keeps 10 and moves the date to today, while a four-day gap resets to 1. From yesterday
        // with a freeze set it adds one, 10 to 11, and removes the freeze.
        assertEquals("1", streakAfter(0, null, null));
        assertEquals(today, prefs.getString("pref_last_streak_date", null));
        assertEquals("5", streakAfter(4, 1, null));
        assertEquals(today, prefs.getString("pref_last_streak_date", null));
        assertEquals("5", streakAfter(5, 0, null));
        assertEquals("10", streakAfter(10, 3, null));
        assertEquals(today, prefs.getString("pref_last_streak_date", null));
        assertEquals("1", streakAfter(10, 4, null));
        assertEquals("11", streakAfter(10, 1, 1));
        assertNull(prefs.getString("pref_streak_freeze_start_date", null));
    }

    @Test
    public void streakFreezesWhileAnotherHomeIsDefaultAndResetsAfterTwoDays() {
        otherHomeIsDefault();
        String today = LocalDate.now().toString();
        // While another home is the default, the count holds at 10 and a freeze starts today. A
        // freeze one day old still holds 10, but one two days old resets the count to 0 and
        // removes both dates.
        assertEquals("10", streakAfter(10, 1, null));
        assertEquals(today, prefs.getString("pref_streak_freeze_start_date", null));
        assertEquals("10", streakAfter(10, 2, 1));
        assertEquals("0", streakAfter(10, 3, 2));
        assertNull(prefs.getString("pref_last_streak_date", null));
        assertNull(prefs.getString("pref_streak_freeze_start_date", null));

        Activity home = home();
        View setDefault = home.findViewById(R.id.ll_buttonSetDefaultLauncher);
        assertEquals(View.VISIBLE, setDefault.getVisibility());
        setDefault.performClick();
        assertEquals(android.provider.Settings.ACTION_HOME_SETTINGS,
                shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void milestoneShowsTheStreakDialogOnceAndSharesItsScreenshotThroughTheProvider() {
        // A count of 7 already dated today, so opening the home screen keeps 7 and the milestone
        // for 7 is due.
        prefs.edit().putInt("pref_streak_count", 7)
                .putString("pref_last_streak_date", LocalDate.now().toString()).apply();
        ActivityController<MinimalisticActivity> controller =
                Robolectric.buildActivity(MinimalisticActivity.class).setup();
        // Idling five seconds of looper time runs the delayed showing of the streak dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MinimalisticActivity home = controller.get();
        DialogFragment streak = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("streak_7");
        View card = streak.requireView();
        assertEquals("7", ((TextView) card.findViewById(R.id.tvStreakCount)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.tvPercentile)).getText().toString().contains("30%"));

        // Share starts a chooser wrapping an ACTION_SEND of a PNG whose content URI comes from the
        // app's file provider. The file at the same path under the cache directory must be
        // non-empty, so the screenshot was written before sharing.
        card.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fenvanor.ai.fileprovider", image.getAuthority());
        assertTrue(image.getPath(), image.getPath().startsWith("/screen_shots/streak_"));
        assertTrue(new File(context.getCacheDir(), image.getPath()).length() > 0);

        // Rate opens the store page for the app's own package.
        card.findViewById(R.id.btnRate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.fenvanor.ai",
                shadowOf(home).getNextStartedActivity().getDataString());

        card.findViewById(R.id.ivClose).performClick();
        // After the close and a pause and resume, no streak_7 fragment is present and
        // shown_milestone_7 is set, so the dialog for 7 is shown only once.
        controller.pause().resume();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("streak_7"));
        assertTrue(prefs.getBoolean("shown_milestone_7", false));
    }
}

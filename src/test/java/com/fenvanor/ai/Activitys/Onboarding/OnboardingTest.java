/*
 * Walks the onboarding flow under Robolectric. The intro screen types its messages and plays voice
 * clips, the usage access popup leads to settings, Calculate_US_Activity turns a week of fake
 * usage events into hours, lost and saved years and a list of top apps, and choosing apps leads on
 * to PermissionActivity. Every MediaPlayer created is captured through a create listener, so
 * clips() can check which raw clip each step played and in what order. Time is driven by idling
 * the main looper: type() advances six seconds so typed text and revealed buttons finish, and
 * calculate() also waits for the screen's background count.
 */
package com.fenvanor.ai.Activitys.Onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.PermissionActivity;
import com.fenvanor.ai.Host;
import com.fenvanor.ai.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * One hour in milliseconds, used to place and size usage sessions.
     */
    private static final long HOUR = 3600_000L;

    /** Every MediaPlayer the screens create, in order; each remembers the clip it was made for. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Host.registerClips();
        // The listener adds each new player's shadow to players; it is set for every test because
        // JUnit builds a fresh test instance, and so a fresh list, for each test method.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void introTypesItsStepsWithVoiceAndTheMuteToggleIsKept() {
        Activity activity = startIntro();
        TextView text = activity.findViewById(R.id.first_text);
        TextView button = activity.findViewById(R.id.continue_Onboarding);
        assertEquals("Hey, FenvaNor! On average, users reduce their screen time by 2-3 hours daily.",
                text.getText().toString());
        assertEquals("Let's Start", button.getText().toString());
        // Only the greeting clip has played at this point.
        assertEquals(List.of(R.raw.hey_fenvanor), clips());

        ImageView toggle = activity.findViewById(R.id.sound_tutorial_img);
        assertEquals(R.drawable.volume, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // Tapping the speaker switches to the mute icon and stores audio_enabled false in
        // onboarding_prefs, which the later screens read.
        toggle.performClick();
        assertEquals(R.drawable.volume_mute, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertFalse(prefs("onboarding_prefs").getBoolean("audio_enabled", true));

        button.performClick();
        // The button stays hidden while the next message types and comes back once type() has let
        // the typing run out.
        assertEquals(View.GONE, button.getVisibility());
        type();
        assertEquals("First, help us calculate your screen time.", text.getText().toString());
        assertEquals("Calculate", button.getText().toString());
        // Muted: the second step plays no clip.
        assertEquals(List.of(R.raw.hey_fenvanor), clips());

        // The choice is kept: the next screen starts muted and speaks no result.
        Activity calculate = calculate();
        ImageView calculateToggle = calculate.findViewById(R.id.sound_tutorial_img_btn);
        assertEquals(R.drawable.volume_mute, shadowOf(calculateToggle.getDrawable()).getCreatedFromResId());
        assertEquals(List.of(R.raw.hey_fenvanor), clips());
    }

    @Test
    public void withoutUsageAccessThePopupOpensItsSettingsAndTheReturnGoesOnToCalculate() {
        AppOpsManager appOps = Host.context().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                Host.context().getPackageName(), AppOpsManager.MODE_IGNORED);
        // The activity is built with a controller so its lifecycle can be stepped by hand around
        // the trip to settings.
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        Activity activity = controller.get();
        clickThroughIntro(activity);

        // With usage access ignored, the last intro press must show a dialog and start nothing
        // yet.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        popup.findViewById(R.id.btnAllow).performClick();
        assertFalse(popup.isShowing());
        // Allow closes the popup and opens the usage access settings for this app's package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertEquals("package:com.fenvanor.ai", settings.getDataString());

        // The user allows it in the settings and comes back.
        controller.pause().stop();
        // Access is granted while the screen is stopped, so the check on restart and resume finds
        // it and moves on to the calculate screen.
        Host.grantUsageAccess();
        controller.restart().resume();
        assertEquals(Calculate_US_Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withUsageAccessBackFromCalculateStaysAndTheVoiceEndsWithTheScreen() {
        Host.grantUsageAccess();
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        Activity activity = controller.get();
        clickThroughIntro(activity);
        assertEquals(Calculate_US_Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The user comes back from the calculate screen and stays on the intro.
        controller.pause().stop();
        controller.restart().resume();
        // Coming back when access was already granted must not start Calculate_US_Activity a
        // second time.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second, fresh intro checks the voice: after button_next the newest player is the one
        // speaking, and destroying the screen must move it to END rather than leave it playing.
        ActivityController<OnboardingActivity> left = Robolectric.buildActivity(OnboardingActivity.class).setup();
        left.get().findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer voice = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, voice.getState());
        left.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, voice.getState());
    }

    @Test
    public void weekOfUsageGivesHoursYearsAndTheVoiceOfItsBand() {
        // hours a day -> the band's words, lost years, saved years, the band's clip, the time in its colour
        Object[][] bands = {
                {2.0, "Your average screen time is 2h 0m. Keep it up", "6.7", "3.3", R.raw.less_than_three, "2h 0m", R.color.green},
                {3.5, "Your average screen time of 3h 30m needs improvement", "11.7", "6.7", R.raw.less_than_five, "3h 30m", R.color.red},
                {6.0, "Oops, your average screen time is 6h 0m.", "20.0", "10.0", R.raw.less_than_eight, "6h 0m", R.color.red},
                {9.0, "averaging 9h 0m a day", "30.0", "10.0", R.raw.more_than_eight, "9h 0m", R.color.red},
        };
        // In every row the lost years equal the daily hours × 80 / 24; for example, 2 h gives
        // 6.67, shown as 6.7.
        for (Object[] band : bands) {
            // Each band is a week of its own: the events of the one before are dropped.
            ShadowUsageStatsManager.reset();
            // now anchors every session inside the seven days before the screen opens.
            long now = System.currentTimeMillis();
            // Two apps, their use spread over the week: seven sessions that sum to 7 days of the band.
            long dailyMs = (long) ((double) band[0] * HOUR);
            for (int day = 1; day <= 7; day++) {
                use("com.example.video", now - day * 24 * HOUR + HOUR, dailyMs * 2 / 3);
                use("com.example.chat", now - day * 24 * HOUR + 12 * HOUR, dailyMs / 3);
            }
            // Clips from the previous band are cleared so only this screen's players are compared.
            players.clear();
            Activity activity = calculate();
            String usage = text(activity, R.id.tvUsage);
            assertTrue(usage, usage.contains((String) band[1]));
            // Exactly one span colours the time inside the message; it must cover the band's time
            // text and use the band's colour, which is green only for the 2 h band.
            Spanned typed = (Spanned) ((TextView) activity.findViewById(R.id.tvUsage)).getText();
            ForegroundColorSpan[] colours = typed.getSpans(0, typed.length(), ForegroundColorSpan.class);
            assertEquals(1, colours.length);
            assertEquals(band[5], usage.substring(typed.getSpanStart(colours[0]), typed.getSpanEnd(colours[0])));
            assertEquals(activity.getColor((Integer) band[6]), colours[0].getForegroundColor());
            assertEquals(List.of((Integer) band[4]), clips());

            // Each press of next types one message and plays one clip, giving the band clip, then
            // lose_years, then save_years.
            activity.findViewById(R.id.next_btn).performClick();
            type();
            assertEquals("If you keep doing this, you will lose " + band[2] + " years of your life.",
                    text(activity, R.id.tvYear_lose));
            activity.findViewById(R.id.next_btn).performClick();
            type();
            assertEquals("Don't worry, you can save " + band[3] + " years of your life with FenvaNor.",
                    text(activity, R.id.tv_year_save));
            assertEquals("Next step", text(activity, R.id.next_btn));
            assertEquals(List.of((Integer) band[4], R.raw.lose_years, R.raw.save_years), clips());
        }
    }

    @Test
    public void choosingAppsKeepsThemAndOnlyThenTheLastStepOpensPermissions() {
        long now = System.currentTimeMillis();
        String[] apps = {"com.example.video", "com.example.chat", "com.example.game", "com.example.news"};
        // Each of the four apps is also installed. Video gets 4 h, chat 3 h, game 2 h and news 1
        // h, with start times 6 h apart beginning two days ago, so the ranking is video, chat,
        // game, news.
        for (int i = 0; i < apps.length; i++) {
            Host.installApp(apps[i], apps[i]);
            use(apps[i], now - 2 * 24 * HOUR + i * 6 * HOUR, (4 - i) * HOUR);
        }
        Activity activity = calculate();
        View next = activity.findViewById(R.id.next_btn);
        View note = activity.findViewById(R.id.note_btn);
        // The three presses step past the usage, lost years and saved years messages to the app
        // selection.
        next.performClick();
        next.performClick();
        next.performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_top_apps);
        // The list fills asynchronously; waiting for three rows shows that only the top three apps
        // are listed and news is left out.
        Host.waitFor(Duration.ofMillis(10), 10_000, () -> list.getChildCount() == 3);
        type();
        assertEquals("Let's select at least one app to start reducing screen time.", text(activity, R.id.tvUsage));
        assertEquals(List.of("com.example.video", "com.example.chat", "com.example.game"), rowNames(list));
        // The week's 4 h of the top app, per day.
        assertEquals("34m", ((TextView) list.getChildAt(0).findViewById(R.id.usage_time)).getText().toString());
        assertEquals(R.raw.select_one_app, (int) clips().get(clips().size() - 1));
        // With nothing chosen, next is hidden and the note is shown in its place.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, note.getVisibility());

        // Switching on rows 1 and 2 stores chat and game in UsagePrefs right away and brings next
        // back labelled Final step.
        switchOf(list, 1).performClick();
        switchOf(list, 2).performClick();
        assertEquals(Set.of("com.example.chat", "com.example.game"), distractingApps());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, note.getVisibility());
        assertEquals("Final step", text(activity, R.id.next_btn));

        // Switching both off empties the set and hides next again, so at least one app must be
        // chosen.
        switchOf(list, 1).performClick();
        switchOf(list, 2).performClick();
        assertEquals(Collections.emptySet(), distractingApps());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, note.getVisibility());

        switchOf(list, 0).performClick();
        assertEquals(Set.of("com.example.video"), distractingApps());
        // Nothing has been started yet; only the press of next opens PermissionActivity, in a new
        // cleared task.
        assertNull(shadowOf(activity).getNextStartedActivity());
        next.performClick();
        Intent permissions = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permissions.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, permissions.getFlags());
    }

    /** Launches the intro, presses Let's Start and lets the first message type out. */
    private Activity startIntro() {
        Activity activity = Host.launch(new Intent(Host.context(), OnboardingActivity.class));
        // The fragment container stays hidden until button_next is pressed and the looper has been
        // drained.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container).getVisibility());
        activity.findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        type();
        return activity;
    }

    /**
     * Presses through both intro steps with the same pauses a user would see; the final press
     * either shows the usage access popup or starts the calculate screen.
     */
    private void clickThroughIntro(Activity activity) {
        activity.findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type();
        activity.findViewById(R.id.continue_Onboarding).performClick();
        type();
        activity.findViewById(R.id.continue_Onboarding).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the calculate screen and waits for its background count and the typed result. */
    private Activity calculate() {
        // The screen shows next only once its result is ready, so waiting for next to become
        // visible, with a 10,000 limit, stands for the background count finishing.
        Activity activity = Robolectric.buildActivity(Calculate_US_Activity.class).setup().get();
        View next = activity.findViewById(R.id.next_btn);
        Host.waitFor(Duration.ofMillis(10), 10_000, () -> next.getVisibility() == View.VISIBLE);
        type();
        return activity;
    }

    /**
     * Records one session as a resumed event at from and a paused event at from + length, which is
     * how a length of use is handed to the screen.
     */
    private static void use(String packageName, long from, long length) {
        UsageStatsManager usage = Host.context().getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent(event(packageName, from, UsageEvents.Event.ACTIVITY_RESUMED));
        shadowOf(usage).addEvent(event(packageName, from + length, UsageEvents.Event.ACTIVITY_PAUSED));
    }

    private static UsageEvents.Event event(String packageName, long time, int type) {
        // Every event uses the class name packageName + ".Main".
        return ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName).setClass(packageName + ".Main")
                .setTimeStamp(time).setEventType(type).build();
    }


    /**
     * Reads the app_name text of each row currently attached, in display order.
     */
    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the switch in the given row; rows are children of the RecyclerView, so row must be
     * below getChildCount().
     */
    private static SwitchCompat switchOf(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.switch_button);
    }

    private static Set<String> distractingApps() {
        // The stored set is copied into a new HashSet for comparison, and a missing key gives an
        // empty set.
        return new HashSet<>(prefs("UsagePrefs").getStringSet("DistractingApps", Collections.emptySet()));
    }

    private static SharedPreferences prefs(String name) {
        return Host.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Maps each captured player to its source resource id, in creation order.
     */
    private List<Integer> clips() {
        List<Integer> clips = new ArrayList<>();
        for (ShadowMediaPlayer player : players) clips.add(player.getSourceResId());
        return clips;
    }

    /** Lets the typing and the button's reveal run out. */
    private static void type() {
        // Advances the main looper's clock by six seconds and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }
}

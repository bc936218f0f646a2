/*
 * Exercises the Shorts/Reels blocker screen, the website blocker screen, WebsiteBlockerManager's
 * URL rules and AppAccessibilityService. Screen tests launch through Host, tap views by id and
 * check what lands in AppSettings or WebsiteBlockerManager. turnServiceOn writes the secure
 * settings that mark the accessibility service enabled, and the screens read them to decide
 * whether to show the permission banner and to save switches. Service tests build node trees with
 * node and its shape helpers. feed sets a tree as the active window and waits for the service's
 * own handler thread, and backs then reads the global actions the service performed.
 */
package com.fenvanor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.ShortsBlockerActivity;
import com.fenvanor.ai.Activitys.WebsiteBlockerActivity;
import com.fenvanor.ai.Others.WebsiteBlockerManager;
import com.fenvanor.ai.Service.AppAccessibilityService;
import com.fenvanor.ai.SharedPreferences.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Shorts/Reels blocker and the website blocker: their screens and the accessibility service. */
@RunWith(RobolectricTestRunner.class)
public class BlockerTest {
    /**
     * Used both as event package names and as view-id prefixes inside the built node trees.
     */
    private static final String YT = "com.google.android.youtube";
    private static final String IG = "com.instagram.android";
    /**
     * Boxed so it compares directly with the List<Integer> that backs returns.
     */
    private static final Integer BACK = AccessibilityService.GLOBAL_ACTION_BACK;

    private final Context context = Host.context();

    @Before
    public void setUp() {
        // Runs before every test.
        Host.registerClips();
    }

    @Test
    public void shortsSwitchesAreSavedOnlyWhileTheServiceIsOnAndModesToggle() {
        // With the service off, tapping the first row's switch saves nothing, shows the permission
        // toast and leaves the banner visible.
        Activity off = launch(ShortsBlockerActivity.class);
        row(off, R.id.rv_shorts_content_items, 0).findViewById(R.id.switch_button).performClick();
        assertFalse(AppSettings.isYouTubeShortsEnabled(context));
        assertEquals("Allow Accessibility permission to make it work!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, off.findViewById(R.id.ll_permission).getVisibility());

        // Marking the service enabled before a fresh launch makes the new screen hide the banner
        // and let switches save.
        turnServiceOn();
        Activity on = launch(ShortsBlockerActivity.class);
        assertEquals(View.GONE, on.findViewById(R.id.ll_permission).getVisibility());
        View youtube = row(on, R.id.rv_shorts_content_items, 0);
        View instagram = row(on, R.id.rv_shorts_content_items, 1);
        assertEquals("YouTube Shorts", text(youtube, R.id.app_name));
        assertEquals("Normal Mode", text(instagram, R.id.block_mode_text));
        // Each switch saves only its own item; YouTube on leaves Instagram off until its own
        // switch is tapped.
        youtube.findViewById(R.id.switch_button).performClick();
        assertTrue(AppSettings.isYouTubeShortsEnabled(context));
        assertFalse(AppSettings.isInstagramReelsEnabled(context));
        instagram.findViewById(R.id.switch_button).performClick();
        assertTrue(AppSettings.isInstagramReelsEnabled(context));

        // The mode control cycles Normal to Hard and back, per item by its display name; the row
        // is looked up again after each tap because the tap rebinds it.
        instagram.findViewById(R.id.block_mode).performClick();
        assertEquals("Hard", AppSettings.getItemMode(context, "Instagram Reels"));
        assertEquals("Normal", AppSettings.getItemMode(context, "YouTube Shorts"));
        assertEquals("Hard Mode", text(row(on, R.id.rv_shorts_content_items, 1), R.id.block_mode_text));
        row(on, R.id.rv_shorts_content_items, 1).findViewById(R.id.block_mode).performClick();
        assertEquals("Normal", AppSettings.getItemMode(context, "Instagram Reels"));
    }

    @Test
    public void aRowReboundToTheOtherItemLeavesThatItemsSwitchAsItWas() {
        turnServiceOn();
        Activity activity = launch(ShortsBlockerActivity.class);
        row(activity, R.id.rv_shorts_content_items, 0).findViewById(R.id.switch_button).performClick();
        // Each mode tap rebinds its row in a new holder; the holder the change animation
        // released is then bound to the other item.
        row(activity, R.id.rv_shorts_content_items, 1).findViewById(R.id.block_mode).performClick();
        // Lets the change animation finish, so the holder it released is reused for the other row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(activity, R.id.rv_shorts_content_items, 0).findViewById(R.id.block_mode).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A fresh lookup lays the list out and binds again; the saved switches must still be
        // YouTube on and Instagram off, so binding a reused holder must not write a switch value.
        row(activity, R.id.rv_shorts_content_items, 0);
        assertTrue(AppSettings.isYouTubeShortsEnabled(context));
        assertFalse(AppSettings.isInstagramReelsEnabled(context));
    }

    @Test
    public void permissionDialogOpensAccessibilitySettingsAndTheBannerHidesOnceOn() {
        Activity activity = launch(ShortsBlockerActivity.class);
        // Opening the screen without the service sets this onboarding flag.
        assertTrue(context.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)
                .getBoolean("audio_played_need_accessibility", false));
        activity.findViewById(R.id.ll_accessibilityPermission).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Agreeing closes the dialog and starts the system accessibility settings screen.
        dialog.findViewById(R.id.btn_agree_continue).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        View banner = activity.findViewById(R.id.ll_permission);
        // Three seconds later the banner is still shown because nothing changed; once the service
        // is on, one more second is enough for the screen to hide it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, banner.getVisibility());
        turnServiceOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void theAccessibilityCheckStopsWhenTheScreenClosesWithoutTheService() {
        // The same check runs for both screens that start the accessibility check.
        for (Class<? extends Activity> screen : List.of(ShortsBlockerActivity.class, WebsiteBlockerActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            controller.get().findViewById(R.id.ll_accessibilityPermission).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_continue).performClick();
            // Closes the screen while the service is still off, after the settings screen was
            // requested.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A next scheduled time of zero means nothing is left queued on the main looper, so
            // the repeated check did not outlive its screen.
            assertEquals(screen.getSimpleName(), Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void supportSheetOffersEmailAndWhatsApp() {
        Activity activity = launch(ShortsBlockerActivity.class);
        activity.findViewById(R.id.btn_help_support).performClick();
        // WhatsApp is not installed on the test device, so the option only shows a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.option_whatsapp).performClick();
        assertEquals("WhatsApp not installed", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_help_support).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The email option closes the sheet and starts a chooser whose wrapped intent is a SENDTO
        // with a mailto address.
        sheet.findViewById(R.id.option_email).performClick();
        assertFalse(sheet.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getDataString(), email.getDataString().startsWith("mailto:"));
    }

    @Test
    public void hardModeSendsAShortOrReelBackAtOnceAndAPlainVideoNever() throws Exception {
        AppSettings.setYouTubeShortsEnabled(context, true);
        AppSettings.setInstagramReelsEnabled(context, true);
        // Hard mode for both items, so even the first Short or Reel is refused.
        AppSettings.setItemMode(context, "YouTube Shorts", "Hard");
        AppSettings.setItemMode(context, "Instagram Reels", "Hard");
        AppAccessibilityService service = Robolectric.setupService(AppAccessibilityService.class);

        // A regular watch-player screen is never sent back.
        feed(service, YT, video("View 12 comments"));
        assertEquals(Collections.emptyList(), backs(service));
        // A Short is sent back at once.
        feed(service, YT, youtubeShort("View 12 comments"));
        assertEquals(List.of(BACK), backs(service));
        // The same Short again inside the same second does not add a second back.
        feed(service, YT, youtubeShort("View 12 comments"));
        assertEquals("one back per screen within a second", 1, backs(service).size());

        // An Instagram screen without the clips container is left alone; the container nested one
        // level down is enough to trigger a back.
        feed(service, IG, node("com.instagram.android:id/feed", null));
        assertEquals(1, backs(service).size());
        feed(service, IG, node(null, null, node(IG + ":id/clips_video_container", null)));
        assertEquals(List.of(BACK, BACK), backs(service));

        // With Shorts off, even a Short with a new comment count causes no back.
        AppSettings.setYouTubeShortsEnabled(context, false);
        feed(service, YT, video(null));
        feed(service, YT, youtubeShort("View 40 comments"));
        assertEquals(2, backs(service).size());
    }

    @Test
    public void normalModeLetsOneShortThroughAndSendsTheNextBack() throws Exception {
        AppSettings.setYouTubeShortsEnabled(context, true);
        AppSettings.setInstagramReelsEnabled(context, true);
        AppAccessibilityService service = Robolectric.setupService(AppAccessibilityService.class);

        // Regular videos are ignored whatever their comment labels.
        feed(service, YT, video("View 12 comments"));
        feed(service, YT, video("View 30 comments"));
        // In normal mode the first Short passes, and repeating it with the same comment label
        // still counts as the same Short.
        feed(service, YT, youtubeShort("View 12 comments"));
        feed(service, YT, youtubeShort("View 12 comments"));
        assertEquals(Collections.emptyList(), backs(service));
        // A different comment label marks the next Short, which is sent back.
        feed(service, YT, youtubeShort("View 30 comments"));
        assertEquals(List.of(BACK), backs(service));

        // Reels follow the same rule: the like count tells one Reel from the next, so the first
        // passes and the second is sent back.
        feed(service, IG, reel("Like number is 120. Liked by friends"));
        assertEquals(1, backs(service).size());
        feed(service, IG, reel("Like number is 75. Liked by friends"));
        assertEquals(List.of(BACK, BACK), backs(service));
    }

    @Test
    public void websiteSwitchAddAndDeleteReachTheManagerAndTheServiceBlocksInBrowsers() throws Exception {
        Activity activity = launch(WebsiteBlockerActivity.class);
        // Tapping the built-in switch turns the built-in list on in the manager.
        activity.findViewById(R.id.switchBuiltIn).performClick();
        assertTrue(WebsiteBlockerManager.isBuiltInEnabled(context));

        EditText field = activity.findViewById(R.id.editTextUserWebsite);
        View add = activity.findViewById(R.id.buttonAddUserWebsite);
        // Blank input adds nothing silently; an address with a space gives the Invalid URL toast;
        // neither is stored.
        field.setText("   ");
        add.performClick();
        field.setText("bad site");
        add.performClick();
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptySet(), WebsiteBlockerManager.getUserWebsites(context));
        // Mixed case, a www prefix, a path and a query are reduced to the bare host "example.com";
        // the field is then cleared and a row appears.
        field.setText("Www.Example.com/news?id=3");
        add.performClick();
        assertEquals(Collections.singleton("example.com"), WebsiteBlockerManager.getUserWebsites(context));
        assertEquals("", field.getText().toString());
        assertEquals("example.com", text(row(activity, R.id.recyclerViewUser, 0), R.id.textViewWebsite));

        AppAccessibilityService service = Robolectric.setupService(AppAccessibilityService.class);
        // A different domain in the browser's address bar is not blocked.
        feed(service, "com.android.chrome", browser("com.android.chrome:id/url_bar", "example.org/news"));
        assertEquals(Collections.emptyList(), backs(service));
        // A subdomain of the stored site is blocked.
        feed(service, "com.android.chrome", browser("com.android.chrome:id/url_bar", "m.example.com/news"));
        assertEquals(List.of(BACK), backs(service));
        // The same domain shown by another package under another bar id sends nothing back.
        feed(service, "com.other.reader", browser("reader:id/url", "example.com"));
        assertEquals(1, backs(service).size());

        // Deleting the row removes the site from the manager and from the list.
        row(activity, R.id.recyclerViewUser, 0).findViewById(R.id.buttonDelete).performClick();
        assertEquals(Collections.emptySet(), WebsiteBlockerManager.getUserWebsites(context));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerViewUser)).getAdapter().getItemCount());
    }

    @Test
    public void urlRules() {
        // The first domain is one from the built-in list: it is blocked only while the built-in
        // switch is on, even with a scheme, www and a query.
        assertFalse(WebsiteBlockerManager.isUrlBlocked(context, "pornhub.com"));
        WebsiteBlockerManager.setBuiltInEnabled(context, true);
        assertTrue(WebsiteBlockerManager.isUrlBlocked(context, "https://www.pornhub.com/view?v=1"));
        WebsiteBlockerManager.setBuiltInEnabled(context, false);
        assertFalse(WebsiteBlockerManager.isUrlBlocked(context, "https://www.pornhub.com/view?v=1"));

        // A user entry matches the bare name, www, a different case and a full URL with a path.
        WebsiteBlockerManager.addUserWebsite(context, "example.com");
        assertTrue(WebsiteBlockerManager.isUrlBlocked(context, "example.com"));
        assertTrue(WebsiteBlockerManager.isUrlBlocked(context, "www.example.com"));
        assertTrue(WebsiteBlockerManager.isUrlBlocked(context, "HTTPS://Example.com/a/b?c=d"));
        // An entry stored with www still matches the name without it.
        WebsiteBlockerManager.addUserWebsite(context, "www.shop.test");
        assertTrue(WebsiteBlockerManager.isUrlBlocked(context, "shop.test/cart"));
        assertTrue(WebsiteBlockerManager.isUrlBlocked(context, "https://www.shop.test"));
        // Only the host is matched: a longer name ending in the same letters, a path holding the
        // name, or a query holding it are not blocked.
        assertFalse(WebsiteBlockerManager.isUrlBlocked(context, "notexample.com"));
        assertFalse(WebsiteBlockerManager.isUrlBlocked(context, "example.org/example.com"));
        assertFalse(WebsiteBlockerManager.isUrlBlocked(context, "google.com/search?q=example.com"));
    }

    private void turnServiceOn() {
        // Both settings are written: the global accessibility flag and the enabled-services list
        // holding this service's flattened component name.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, AppAccessibilityService.class).flattenToString());
    }

    private Activity launch(Class<? extends Activity> screen) {
        return Host.launch(new Intent(context, screen));
    }

    /** The RecyclerView's row at the position, laid out as a screen would. */
    private static View row(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        // Drains pending adapter updates before laying out.
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 1080 by 1920 measure and layout makes the RecyclerView bind visible holders;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        // The view found by id must be a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** One window event of the app, with the window's node tree; waits for the service's thread. */
    private static void feed(AppAccessibilityService service, String packageName, AccessibilityNodeInfo root)
            throws InterruptedException {
        // Seals the root as nodes delivered by the system are sealed.
        root.setSealed(true);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(packageName);
        // Content-changed event for the given package, handed to the service directly.
        service.onAccessibilityEvent(event);
        // The service does its work on its own HandlerThread, read here by reflection; a latch
        // posted to that looper runs only after every task posted before it.
        HandlerThread thread = ReflectionHelpers.getField(service, "handlerThread");
        CountDownLatch done = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(done::countDown);
        // Fails if the service thread has not caught up within 10 seconds.
        assertTrue("service thread", done.await(10, TimeUnit.SECONDS));
    }

    private static List<Integer> backs(AppAccessibilityService service) {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    /**
     * Builds a node with an optional view id and content description and attaches the given
     * children through the shadow.
     */
    private static AccessibilityNodeInfo node(String viewId, CharSequence description, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(viewId);
        node.setContentDescription(description);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    private static AccessibilityNodeInfo youtubeShort(String comments) {
        // A Short is recognised by the reel player container id, with a child whose description
        // holds the comment label.
        return node(null, null, node(YT + ":id/reel_player_page_container", null, node(null, comments)));
    }

    private static AccessibilityNodeInfo video(String comments) {
        // A regular video has the watch player id and its comment label on a sibling, not inside
        // the player.
        return node(null, null, node(YT + ":id/watch_player", null), node(null, comments));
    }

    private static AccessibilityNodeInfo reel(String likes) {
        // A Reel is the clips view pager with the like label two levels down.
        return node(IG + ":id/clips_viewer_view_pager", null, node(null, null, node(null, likes)));
    }

    private static AccessibilityNodeInfo browser(String barId, String address) {
        // The address is the text of the bar node, placed next to a "Tabs" node.
        AccessibilityNodeInfo bar = node(barId, null);
        bar.setText(address);
        return node(null, null, node(null, "Tabs"), bar);
    }
}

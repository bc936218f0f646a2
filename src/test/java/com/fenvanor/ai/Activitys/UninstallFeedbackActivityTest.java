/*
 * Exercises UninstallFeedbackActivity. The send button opens a WhatsApp link carrying the trimmed
 * feedback and the device model, but only when the text is not blank; skip opens this app's
 * details settings; and a close control appears after three seconds and returns to MainActivity.
 * Ads go through the static InterstitialAdManager.highAd, which the tests seed with CountingAd to
 * see whether the screen requests, shows or drops an interstitial, and the subscription flag in
 * app_prefs_sub turns this off. The static fields are nulled after each test so one test's ad
 * cannot reach the next.
 */
package com.fenvanor.ai.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.Host;
import com.fenvanor.ai.Others.InAppReviews;
import com.fenvanor.ai.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The uninstall shortcut's feedback screen, the interstitial it owes a free user only, and the review request. */
@RunWith(RobolectricTestRunner.class)
public class UninstallFeedbackActivityTest {

    @After
    public void clearAds() {
        InterstitialAdManager.highAd = null;
        InterstitialAdManager.lowAd = null;
    }

    @Test
    public void buttonsSendTheTypedFeedbackOpenAppInfoAndCloseAfterThreeSeconds() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(Host.context().getPackageManager()).installPackage(whatsApp);
        Activity activity = Host.launch(new Intent(Host.context(), UninstallFeedbackActivity.class));
        EditText feedback = activity.findViewById(R.id.et_feedback);

        // Feedback made only of spaces must start nothing.
        feedback.setText("   ");
        activity.findViewById(R.id.btn_send_uninstall).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        feedback.setText(" Too many popups ");
        activity.findViewById(R.id.btn_send_uninstall).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        assertEquals("api.whatsapp.com", send.getData().getHost());
        // Leading and trailing spaces are trimmed before the feedback is placed after the device
        // model.
        assertEquals("Device: " + Build.MODEL + "\nFeedback: Too many popups", send.getData().getQueryParameter("text"));

        activity.findViewById(R.id.btn_skip_uninstall).performClick();
        Intent skip = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, skip.getAction());
        assertEquals(Uri.fromParts("package", "com.fenvanor.ai", null), skip.getData());

        View close = activity.findViewById(R.id.ll_close_un);
        // After 2900 ms close is still hidden, and 100 ms more makes it visible, so it appears
        // exactly 3000 ms after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeUserRequestsAnInterstitialAndSeesItOnSkip() {
        // Seeding highAd before launch shows whether the launch touches it: for a free user it
        // ends up null, unlike the subscriber case, where the same object stays.
        InterstitialAdManager.highAd = new CountingAd();
        Activity activity = Host.launch(new Intent(Host.context(), UninstallFeedbackActivity.class));
        // The request went out and came back with no ad.
        assertNull(InterstitialAdManager.highAd);

        CountingAd ad = new CountingAd();
        // A fresh ad put in place after launch is the one the skip press shows, exactly once.
        InterstitialAdManager.highAd = ad;
        activity.findViewById(R.id.btn_skip_uninstall).performClick();
        assertEquals(1, ad.shown);
    }

    @Test
    public void anAdThatFailsToShowIsDroppedAndNotShownAgain() {
        Activity activity = Host.launch(new Intent(Host.context(), UninstallFeedbackActivity.class));
        CountingAd ad = new CountingAd();
        // failsToShow makes show() report failure through the callback the screen installed; the
        // screen must then null highAd, so a second skip finds no ad and shown stays at 1.
        ad.failsToShow = true;
        InterstitialAdManager.highAd = ad;
        activity.findViewById(R.id.btn_skip_uninstall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(InterstitialAdManager.highAd);
        activity.findViewById(R.id.btn_skip_uninstall).performClick();
        assertEquals(1, ad.shown);
    }

    @Test
    public void subscriberRequestsNoAdAndIsShownNone() {
        // commit() writes synchronously, so the flag is in place before the screen reads it at
        // launch.
        Host.context().getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_USER_SUBSCRIBED", true).commit();
        CountingAd ad = new CountingAd();
        InterstitialAdManager.highAd = ad;
        Activity activity = Host.launch(new Intent(Host.context(), UninstallFeedbackActivity.class));
        assertSame(ad, InterstitialAdManager.highAd);

        activity.findViewById(R.id.btn_skip_uninstall).performClick();
        assertEquals(0, ad.shown);
    }

    @Test
    public void reviewRequestCopesWithoutThePlayStore() {
        Activity activity = Host.launch(new Intent(Host.context(), UninstallFeedbackActivity.class));
        new InAppReviews().askUserForReview(activity);
        // Five seconds of looper time let the review flow run out; the screen must still be open
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.isFinishing());
    }

    /** An interstitial as AdMob would hand out one that loaded. */
    private static class CountingAd extends InterstitialAd {
        int shown;
        boolean failsToShow;
        private FullScreenContentCallback callback;

        @Override
        public void show(Activity activity) {
            shown++;
            // Failure is reported only when the screen has set a callback; with none, the call is
            // just counted.
            if (failsToShow && callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(0, "The ad has expired.", "com.google.android.gms.ads"));
            }
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }
    }
}

/*
 * Robolectric tests for the offer screen and the offer fragment, where time moves only through
 * idleFor on the main looper. The countdown and the late close button change only when a test
 * advances that clock. The shouldShow rules are checked by moving stored timestamps into the past.
 * dismissFragment builds a fresh host activity each time and taps close to raise the dismiss
 * count. Both the screen's and the fragment's keys are read from the
 * ExtraOfferActivity.OFFER_PREFS file.
 */
package com.fenvanor.ai.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvanor.ai.Fragments.ExtraOfferFragment;
import com.fenvanor.ai.Host;
import com.fenvanor.ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The discount offer: its countdown, the late close button, the dismiss rules, and billing that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ExtraOfferTest {

    @Test
    public void offerCountsDownShowsCloseAfterThreeSecondsAndKeepsTheDismiss() {
        Activity offer = Host.launch(new Intent(Host.context(), ExtraOfferActivity.class).putExtra("offerCode", "FENVANOR72"));
        View close = offer.findViewById(R.id.iv_close);
        // Read right after launch; at least 299 of the 300 seconds remain, and with that offer
        // code the discount reads 72%.
        int left = secondsLeft(offer);
        assertTrue(String.valueOf(left), left >= 299);
        assertEquals("72%", ((TextView) offer.findViewById(R.id.tv_discount)).getText().toString());
        assertEquals(View.GONE, close.getVisibility());

        // After 2.9 s the button is still hidden; 0.1 s more reaches 3 s and it appears, which
        // pins the delay at three seconds.
        idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, close.getVisibility());
        idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, close.getVisibility());
        // 2.9 + 0.1 + 57 = 60 seconds since the first read, so the countdown shows exactly one
        // minute less, for example 299 becomes 239.
        idleFor(Duration.ofSeconds(57));
        assertEquals(left - 60, secondsLeft(offer));

        // This clock read and the one after the click bracket the tap, so the stored dismiss time
        // must fall between them.
        long before = System.currentTimeMillis();
        close.performClick();

        assertTrue(offer.isFinishing());
        assertEquals(1, offerPrefs().getInt(ExtraOfferActivity.KEY_DISMISS_COUNT, 0));
        long dismissed = offerPrefs().getLong(ExtraOfferActivity.KEY_DISMISS_TIMESTAMP, -1);
        assertTrue(dismissed >= before && dismissed <= System.currentTimeMillis());
    }

    @Test
    public void offerClosesItselfWhenTheFiveMinutesAreOver() {
        Activity offer = Host.launch(new Intent(Host.context(), ExtraOfferActivity.class));
        // 299 s leaves the offer open and the 300th second finishes it. The dismiss count stays 0,
        // because only the close tap records a dismissal.
        idleFor(Duration.ofSeconds(299));
        assertFalse(offer.isFinishing());
        idleFor(Duration.ofSeconds(1));
        assertTrue(offer.isFinishing());
        assertEquals(0, offerPrefs().getInt(ExtraOfferActivity.KEY_DISMISS_COUNT, 0));
    }

    @Test
    public void withBillingUnpaidSubscribingLeavesTheUserUnsubscribed() {
        Activity offer = Host.launch(new Intent(Host.context(), ExtraOfferActivity.class));
        idleFor(Duration.ofSeconds(3));

        offer.findViewById(R.id.btn_get_pro).performClick();
        // Three more seconds of looper time pass after the tap. The unset subscription flag, the
        // still-open screen, no started activity and the "--" price together show that nothing was
        // bought.
        idleFor(Duration.ofSeconds(3));

        assertFalse(Host.context().getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE)
                .getBoolean("IS_USER_SUBSCRIBED", false));
        assertFalse(offer.isFinishing());
        assertNull(shadowOf(offer).getNextStartedActivity());
        assertEquals("--", ((TextView) offer.findViewById(R.id.tv_discounted_price)).getText().toString());
    }

    @Test
    public void fragmentShowsTwoDaysAfterTheFirstCheckThenSevenAndTenDaysAfterDismissals() {
        // The app reads the wall clock: the time that passed is made by moving the stored times back.
        Context context = Host.context();
        // On fresh preferences the first check says no. The next two lines set the install time
        // back to one minute short of two days and then to exactly two days, so the offer shows
        // from the two-day mark on.
        assertFalse(ExtraOfferFragment.shouldShow(context));
        assertFalse(shouldShowAfter(ExtraOfferFragment.KEY_INSTALL_TIMESTAMP, Duration.ofDays(2).minusMinutes(1)));
        assertTrue(shouldShowAfter(ExtraOfferFragment.KEY_INSTALL_TIMESTAMP, Duration.ofDays(2)));

        // After one dismissal, the install time no longer decides: the wait is seven days from the
        // dismiss time, checked with the same minute-short and exact bounds.
        dismissFragment();
        assertEquals(1, offerPrefs().getInt(ExtraOfferFragment.KEY_DISMISS_COUNT, 0));
        assertFalse(ExtraOfferFragment.shouldShow(context));
        assertFalse(shouldShowAfter(ExtraOfferFragment.KEY_DISMISS_TIMESTAMP, Duration.ofDays(7).minusMinutes(1)));
        assertTrue(shouldShowAfter(ExtraOfferFragment.KEY_DISMISS_TIMESTAMP, Duration.ofDays(7)));

        // A second dismissal lengthens the wait to ten days.
        dismissFragment();
        assertFalse(shouldShowAfter(ExtraOfferFragment.KEY_DISMISS_TIMESTAMP, Duration.ofDays(10).minusMinutes(1)));
        assertTrue(shouldShowAfter(ExtraOfferFragment.KEY_DISMISS_TIMESTAMP, Duration.ofDays(10)));
    }

    private static boolean shouldShowAfter(String key, Duration passed) {
        // commit writes synchronously, so the value is in place when shouldShow reads it. The
        // stored time is now minus the span, which makes it exactly that old.
        offerPrefs().edit().putLong(key, System.currentTimeMillis() - passed.toMillis()).commit();
        return ExtraOfferFragment.shouldShow(Host.context());
    }

    /** Shows the fragment as MainActivity hosts it and taps its close button once it appears. */
    private static void dismissFragment() {
        // A new, fully set-up activity on each call, so every dismissal starts from a newly
        // created fragment.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExtraOfferFragment fragment = new ExtraOfferFragment();
        // commitNow attaches the fragment and creates its view before requireView is called, which
        // would otherwise throw.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View close = fragment.requireView().findViewById(R.id.iv_close);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(Duration.ofSeconds(3));
        close.performClick();
        // Runs the looper briefly so work posted by the click is done before checking that the
        // fragment is gone.
        idleFor(Duration.ofMillis(1));
        assertFalse(fragment.isAdded());
    }

    /**
     * Rebuilds the remaining seconds from the two text views: a minute text of 4 and a second text
     * of 59 give 4 * 60 + 59 = 299.
     */
    private static int secondsLeft(Activity offer) {
        return Integer.parseInt(((TextView) offer.findViewById(R.id.tv_minute)).getText().toString()) * 60
                + Integer.parseInt(((TextView) offer.findViewById(R.id.tv_second)).getText().toString());
    }

    private static SharedPreferences offerPrefs() {
        return Host.context().getSharedPreferences(ExtraOfferActivity.OFFER_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Advances the main looper's clock by the span and runs every task that falls due, which is
     * how these tests move time.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}

package com.fenvanor.ai.Ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps at most one loaded interstitial per priority in static fields; null means no ad of that
 * priority is ready to show.
 */
public class InterstitialAdManager {

    public static InterstitialAd highAd;
    public static InterstitialAd normalAd;
    public static InterstitialAd lowAd;


    // Loads the high-priority ad; the low-priority one is loaded only if that fails
    public static void loadAll(Context ctx) {
        MobileAds.initialize(ctx, status -> {});
        loadHigh(ctx);
    }

    /**
     * A failed high load immediately starts a low load, so lowAd is only refreshed after a high
     * failure; a successful high load leaves lowAd as it was.
     */
    private static void loadHigh(Context ctx) {
        String adId = "YOUR_HIGH_INTERSTITIAL_AD_UNIT_ID";
        InterstitialAd.load(ctx,
                adId,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        highAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError err) {
                        highAd = null;
                        // fallback immediately
                        loadLow(ctx);
                    }
                }
        );
    }


    private static void loadLow(Context ctx) {
        String adId = "YOUR_LOW_INTERSTITIAL_AD_UNIT_ID";
        InterstitialAd.load(ctx,
                adId,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        lowAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError err) {
                        lowAd = null;
                    }
                }
        );
    }

    // Call this whenever you want to show the “best available” interstitial:
    public static void showIfReady(Activity activity) {
        // highAd wins when both are loaded; with neither loaded the call does nothing.
        if (highAd != null) {
            showAndReload(highAd, activity, () -> highAd = null);
        } else if (lowAd != null) {
            showAndReload(lowAd, activity, () -> lowAd = null);
        }
    }

    /**
     * The field is cleared when the ad is dismissed or fails to show, and either restarts the chain
     * from the high-priority load. The callback is set before show so that a failure reaches it.
     */
    private static void showAndReload(InterstitialAd ad, Activity activity, Runnable clearRef) {
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // clear the stale reference, then preload the next ad
                clearRef.run();
                // The application context is passed so the new requests do not hold the activity
                // that showed the ad.
                loadAll(activity.getApplicationContext());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // the ad can't be shown again: drop it and load the next one
                clearRef.run();
                loadAll(activity.getApplicationContext());
            }
        });
        ad.show(activity);
    }
}

/*
 * Preloads one interstitial ad and publishes it through a static field that other code can read.
 * Loading is asynchronous, so loadedAd keeps its previous value until one of the callbacks sets
 * it.
 */
package com.fenvanor.ai.Ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAd_AdMob {
    /**
     * Null until the first load succeeds, and reset to null after a failed load, so callers must
     * check it before showing.
     */
    public static InterstitialAd loadedAd;


    public static  void loadIntAds(Context context){
        // Initialize ads library
        MobileAds.initialize(context, status -> {
        });

        String  admob_id= "YOUR_INTERSTITIAL_AD_UNIT_ID";

        // Load Interstitial Ad
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, admob_id, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        loadedAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loadedAd = null;
                    }
                });
    }




}

package com.fenvanor.ai.Ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Banner_AdMob {

    public static String bannerAdsId = "YOUR_BANNER_AD_UNIT_ID";


    /**
     * Each call creates a new AdView and appends it to the container, so calling it twice on the
     * same container leaves two banners.
     */
    public static void loadBanner(LinearLayout adContainer, Context context) {

        // Initialize ads library
        MobileAds.initialize(context, status -> {
        });

        // Create and configure the ad view
        AdView adView = new AdView(context);
        adContainer.addView(adView);
        adView.setAdUnitId(bannerAdsId);         // Set the ad unit before loading
        adView.setAdSize(AdSize.BANNER);         // Standard banner size

        // Load the ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


}

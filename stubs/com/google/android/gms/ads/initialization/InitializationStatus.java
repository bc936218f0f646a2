// Stand-in for Google Mobile Ads (AdMob): see MobileAds.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

/*
 * Reads and writes the blocker switches and modes in one preferences file, each getter with a
 * fallback. Both switches read false and every mode reads "Normal" until something is saved.
 * Writes use apply, so the new value is visible to later reads in this process at once while the
 * disk write is queued.
 */
package com.fenvanor.ai.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Shorts/Reels blocker's settings: whether each item is blocked, and its mode, "Normal"
 * (one is let through, the next is closed) or "Hard" (every one is closed).
 */
public class AppSettings {
    private static final String PREFS_NAME = "AppSettings";
    private static final String KEY_YOUTUBE_SHORTS = "youtube_shorts_enabled";
    private static final String KEY_INSTAGRAM_REELS = "instagram_reels_enabled";
    private static final String KEY_MODE_PREFIX = "mode_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isYouTubeShortsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_YOUTUBE_SHORTS, false);
    }

    public static void setYouTubeShortsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_YOUTUBE_SHORTS, enabled).apply();
    }

    public static boolean isInstagramReelsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_INSTAGRAM_REELS, false);
    }

    public static void setInstagramReelsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_INSTAGRAM_REELS, enabled).apply();
    }

    /**
     * Each mode is keyed by the item name with the "mode_" prefix, so an item named "Reels" is
     * stored under "mode_Reels". A name that was never saved reads "Normal".
     */
    public static String getItemMode(Context context, String itemName) {
        return prefs(context).getString(KEY_MODE_PREFIX + itemName, "Normal");
    }

    public static void setItemMode(Context context, String itemName, String mode) {
        prefs(context).edit().putString(KEY_MODE_PREFIX + itemName, mode).apply();
    }
}

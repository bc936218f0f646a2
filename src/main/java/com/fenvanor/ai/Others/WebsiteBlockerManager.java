/*
 * Keeps the website blocker's settings in one preferences file and decides whether an address is
 * blocked. isUrlBlocked turns the typed text into a host, checks the user's sites, and checks the
 * built-in list only when that list is switched on. The user's sites are stored as one string set,
 * which every add or remove reads as a copy, changes and writes back whole.
 */
package com.fenvanor.ai.Others;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The website blocker's lists: a built-in list of adult sites, switched on or off as a whole, and
 * the sites the user added. A site blocks its host and every subdomain of it.
 */
public class WebsiteBlockerManager {
    private static final String PREFS_NAME = "WebsiteBlockerPrefs";
    private static final String KEY_BUILT_IN_ENABLED = "built_in_enabled";
    private static final String KEY_USER_WEBSITES = "user_websites";

    /**
     * Fixed in code; switching the built-in list off skips it without changing it.
     */
    private static final Set<String> BUILT_IN_WEBSITES = new HashSet<>(Arrays.asList(
            "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com", "redtube.com", "youporn.com",
            "spankbang.com", "brazzers.com", "onlyfans.com", "chaturbate.com"));

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isBuiltInEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BUILT_IN_ENABLED, false);
    }

    public static void setBuiltInEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BUILT_IN_ENABLED, enabled).apply();
    }

    public static Set<String> getUserWebsites(Context context) {
        // Copied into a new HashSet because the set SharedPreferences returns must not be modified
        // in place; callers can edit the copy freely.
        return new HashSet<>(prefs(context).getStringSet(KEY_USER_WEBSITES, new HashSet<>()));
    }

    public static void addUserWebsite(Context context, String domain) {
        Set<String> websites = getUserWebsites(context);
        String site = domain.toLowerCase(Locale.ROOT);
        websites.add(site.startsWith("www.") ? site.substring(4) : site);
        prefs(context).edit().putStringSet(KEY_USER_WEBSITES, websites).apply();
    }

    public static void removeUserWebsite(Context context, String domain) {
        Set<String> websites = getUserWebsites(context);
        websites.remove(domain);
        prefs(context).edit().putStringSet(KEY_USER_WEBSITES, websites).apply();
    }

    /** The address bar's text may come without a scheme, e.g. "example.com/page". */
    public static boolean isUrlBlocked(Context context, String url) {
        String text = url.trim().toLowerCase(Locale.ROOT);
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        String host = Uri.parse(text).getHost();
        // Text from which no host can be read is never blocked.
        if (host == null) return false;
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        if (isOnList(host, getUserWebsites(context))) return true;
        return isBuiltInEnabled(context) && isOnList(host, BUILT_IN_WEBSITES);
    }

    private static boolean isOnList(String host, Set<String> domains) {
        for (String domain : domains) {
            // The leading dot keeps similar names apart: with "example.com" listed,
            // "m.example.com" matches but "myexample.com" does not.
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        return false;
    }
}

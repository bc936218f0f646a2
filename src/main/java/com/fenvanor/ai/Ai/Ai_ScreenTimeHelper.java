package com.fenvanor.ai.Ai;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All results are whole seconds built only from activity resume, pause and stop events. The two
 * clock packages are dropped before any counting, so they never appear in any result.
 */
public class Ai_ScreenTimeHelper {

    // ── Clock exclusions ──────────────────────────────────────────
    private static final String CLOCK_APP_PACKAGE = "com.google.android.deskclock";
    private static final String VIVO_CLOCK_APP_PACKAGE = "com.android.deskclock";


    /**
     * --- CORE ENGINE: Calculates precise usage using UsageEvents ---
     * Can filter for a specific package, or fetch stats for all packages.
     *
     * @param usageStatsManager The system service.
     * @param startTime         The beginning of the query window (in milliseconds).
     * @param endTime           The end of the query window (in milliseconds).
     * @param targetPackage     The specific package to query (or null for all apps).
     * @return A map where the key is the package name and the value is the total usage in seconds.
     */
    public static HashMap<String, Long> fetchUsageForInterval(
            UsageStatsManager usageStatsManager,
            long startTime,
            long endTime,
            String targetPackage) {

        // Map to store: Package Name -> Total Usage in milliseconds
        HashMap<String, Long> appUsageMap = new HashMap<>();
        // Only sessions opened and closed inside the window count. A resume before startTime whose
        // pause falls inside is dropped, and an app still in the foreground at endTime adds
        // nothing for that open session.
        UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, endTime);

        // Map to store: Package Name + Class Name -> Event that started the current foreground session
        Map<String, UsageEvents.Event> fgStartEvents = new HashMap<>();

        while (usageEvents.hasNextEvent()) {
            // A fresh Event on each pass is required because resume events are kept in
            // fgStartEvents; reusing one object would overwrite the stored start times.
            UsageEvents.Event currentEvent = new UsageEvents.Event();
            usageEvents.getNextEvent(currentEvent);
            String packageName = currentEvent.getPackageName();
            // Sessions are tracked per activity (package plus class name), so two overlapping
            // activities of one app are both counted in full.
            String key = currentEvent.getPackageName() + currentEvent.getClassName();

            // 1. Clock Exclusion Filter
            if (CLOCK_APP_PACKAGE.equals(packageName) || VIVO_CLOCK_APP_PACKAGE.equals(packageName)) {
                continue;
            }

            // 2. Specific Package Filter (optimization: skip processing if not the target app)
            if (targetPackage != null && !packageName.equals(targetPackage)) {
                continue;
            }

            switch (currentEvent.getEventType()) {

                case UsageEvents.Event.ACTIVITY_RESUMED: // 1 (Foreground start)
                    // A second resume for the same activity with no pause in between replaces the
                    // earlier start, and the earlier open span is not counted.
                    fgStartEvents.put(key, currentEvent);
                    break;

                case UsageEvents.Event.ACTIVITY_PAUSED: // 2 (Foreground stop)
                // A pause removes the start entry, so a stop that follows the same pause finds
                // nothing and the session is not counted twice.
                case UsageEvents.Event.ACTIVITY_STOPPED: // 23 (Activity stopped, often paired with pause/resume)

                    UsageEvents.Event startEvent = fgStartEvents.get(key);

                    if (startEvent != null) {
                        // Example: resumed at 10,000 ms and paused at 70,500 ms adds 60,500 ms to
                        // that package.
                        long sessionDuration = currentEvent.getTimeStamp() - startEvent.getTimeStamp();

                        long totalDuration = appUsageMap.getOrDefault(packageName, 0L);
                        appUsageMap.put(packageName, totalDuration + sessionDuration);

                        // Clear the start event once the session is closed
                        fgStartEvents.remove(key);
                    }
                    break;
            }
        }

        // Convert final usage time from milliseconds to seconds for easier consumption
        appUsageMap.replaceAll((pkg, duration) -> duration / 1000L);
        // Values were truncated per app total, not per session: 60,500 ms + 1,700 ms = 62,200 ms
        // becomes 62 s, and a total under 1,000 ms becomes 0.
        return appUsageMap;
    }


    // --- PUBLIC API METHODS ---

    /**
     * 1. Gets the total screen time for the current day (from midnight to now).
     * Excludes the clock app.
     *
     * @param usageStatsManager The system service.
     * @return Total screen time in seconds.
     */
    public static long fetchTotalScreenTimeToday(UsageStatsManager usageStatsManager) {
        // Start is local midnight in the default time zone. Milliseconds are not reset, so the
        // start lies up to 999 ms after midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long startTime = calendar.getTimeInMillis();
        long endTime = System.currentTimeMillis();

        // Reuse the core engine for today's data across ALL apps
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startTime, endTime, null);

        // Sum the values, EXCLUDING the clock app explicitly from the map sum if needed (though the core method handles it)
        long totalTimeSeconds = 0;
        for (Map.Entry<String, Long> entry : usageMap.entrySet()) {
            // Re-verify clock exclusion in the summary step
            if (!CLOCK_APP_PACKAGE.equals(entry.getKey()) && !VIVO_CLOCK_APP_PACKAGE.equals(entry.getKey())) {
                totalTimeSeconds += entry.getValue();
            }
        }

        return totalTimeSeconds;
    }

    /**
     * 2. Gets the screen time usage for a specific app for the current day.
     * Excludes the clock app.
     *
     * @param usageStatsManager The system service.
     * @param packageName       The package name of the app to check (e.g., "com.google.android.youtube").
     * @return Screen time for the app in seconds.
     */
    public static long fetchAppUsageToday(UsageStatsManager usageStatsManager, String packageName) {

        // First, check for and exclude the clock app
        if (CLOCK_APP_PACKAGE.equals(packageName) || VIVO_CLOCK_APP_PACKAGE.equals(packageName) ) return 0L;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long startTime = calendar.getTimeInMillis();
        long endTime = System.currentTimeMillis();

        // Use the core engine targeted at the specific package
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startTime, endTime, packageName);

        // Returns 0 when the app had no closed session today.
        return usageMap.getOrDefault(packageName, 0L);
    }


    // --- 7-DAY AVERAGING METHODS ---

    /**
     * Helper method to get the total screen time for a continuous date range.
     */
    public static long fetchTotalScreenTimeForDateRange(UsageStatsManager usageStatsManager, long startTime, long endTime) {

        // Reuse the core engine for the entire date range across ALL apps
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startTime, endTime, null);

        long totalTimeSeconds = 0;
        for (Map.Entry<String, Long> entry : usageMap.entrySet()) {
            // Re-verify clock exclusion
            if (!CLOCK_APP_PACKAGE.equals(entry.getKey()) &&!VIVO_CLOCK_APP_PACKAGE.equals(entry.getKey())) {
                totalTimeSeconds += entry.getValue();
            }
        }
        return totalTimeSeconds;
    }

    /**
     * Helper method to get the usage for a specific app for a continuous date range.
     */
    public static long fetchAppUsageForDateRange(UsageStatsManager usageStatsManager, String packageName, long startTime, long endTime) {
        // Exclude clock app
        if (CLOCK_APP_PACKAGE.equals(packageName) ||VIVO_CLOCK_APP_PACKAGE.equals(packageName)) return 0L;

        // Reuse the core engine for the entire date range targeted at a specific app
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startTime, endTime, packageName);

        return usageMap.getOrDefault(packageName, 0L);
    }

    /**
     * Helper method to get the usage for all apps for a continuous date range.
     * Excludes the clock app.
     */
    public static HashMap<String, Long> fetchAllAppUsageForDateRange(UsageStatsManager usageStatsManager, long startTime, long endTime) {

        // Core engine is called with null to fetch data for all apps
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startTime, endTime, null);

        // Final cleanup step to ensure clock is removed (should be done in core, but good defense)
        usageMap.remove(CLOCK_APP_PACKAGE);
        usageMap.remove(VIVO_CLOCK_APP_PACKAGE);

        return usageMap;
    }

    /**
     * Gets the total screen time averaged over the last 7 full days (starting from 7 days ago to now).
     *
     * @param usageStatsManager The system service.
     * @return Average screen time in seconds.
     */
    public static long getSevenDayAverageScreenTime(UsageStatsManager usageStatsManager) {
        long endTime = System.currentTimeMillis();

        // Go back 7 days (7 * 24 * 60 * 60 * 1000 milliseconds)
        long sevenDaysInMillis = 7L * 24L * 60L * 60L * 1000L;
        // The window is a fixed 604,800,000 ms back from now, not aligned to midnight. At 15:00 it
        // runs from 15:00 seven days earlier.
        long startTime = endTime - sevenDaysInMillis;

        // Integer division: 25,205 s over the week gives 3,600 s a day, and a total under 7 s
        // gives 0.
        long totalTimeSeconds = fetchTotalScreenTimeForDateRange(usageStatsManager, startTime, endTime);

        // Divide by 7 to get the 7 Day Daily-Average
        return totalTimeSeconds / 7L;
    }

    /**
     * Gets average screen time for a specific app over the last 7 full days.
     *
     * @param usageStatsManager The system service.
     * @param packageName       The package name of the app to check.
     * @return Average screen time for the app in seconds.
     */
    public static long getSevenDayAverageAppUsage(UsageStatsManager usageStatsManager, String packageName) {
        long endTime = System.currentTimeMillis();

        // Go back 7 days (7 * 24 * 60 * 60 * 1000 milliseconds)
        long sevenDaysInMillis = 7L * 24L * 60L * 60L * 1000L;
        long startTime = endTime - sevenDaysInMillis;

        // Clock packages return 0 before any query is made.
        long totalAppUsageSeconds = fetchAppUsageForDateRange(usageStatsManager, packageName, startTime, endTime);

        // Divide by 7 to get the 7 Day Daily-Average
        return totalAppUsageSeconds / 7L;
    }

    /**
     * Gets a list of the top N most used apps (by package name) for the current day, ranked by duration.
     * Excludes the clock app.
     *
     * @param usageStatsManager The system service.
     * @param limit             The maximum number of top apps to return (e.g., 5).
     * @return A List of Map.Entry, where the key is Package Name and the value is Usage time in seconds.
     */
    public static List<Map.Entry<String, Long>> getTopUsedAppsToday(UsageStatsManager usageStatsManager, int limit) {
        // limit must be zero or more, since Math.min passes a negative limit through and subList
        // then throws. Apps with equal usage keep HashMap iteration order.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long startTime = calendar.getTimeInMillis();
        long endTime = System.currentTimeMillis();

        // Reuse the core engine to get usage for all apps for today
        HashMap<String, Long> usageMap = fetchAllAppUsageForDateRange(usageStatsManager, startTime, endTime);

        // Convert Map to List, sort, and limit.
        List<Map.Entry<String, Long>> sortedList = new ArrayList<>(usageMap.entrySet());

        // Sort in descending order based on the usage duration (value)
        sortedList.sort(Map.Entry.comparingByValue(java.util.Comparator.reverseOrder()));

        // Return only the top 'limit' apps
        return sortedList.subList(0, Math.min(limit, sortedList.size()));
    }


    /**
     * Gets a list of the top N most used apps by averaging screen time over the last 7 full days.
     *
     * This is done by:
     * 1. Fetching the total usage for all apps over the 7-day period.
     * 2. Dividing that total by 7 to get the daily average for each app.
     * 3. Sorting the resulting daily averages.
     *
     * @param usageStatsManager The system service.
     * @param limit             The maximum number of top apps to return (e.g., 5).
     * @return A List of Map.Entry, where the key is Package Name and the value is the Average Usage time in seconds.
     */
    public static List<Map.Entry<String, Long>> getTopUsedAppsSevenDayAverage(UsageStatsManager usageStatsManager, int limit) {
        Calendar calendar = Calendar.getInstance();

        // 1. Define the 7 day range
        // End time is now
        long endTime = System.currentTimeMillis();

        // Start time is 7 days ago from now (7 days back * 24 hr * 60 min * 60 sec * 1000 ms)
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        // Unlike the fixed 7 × 24 h span used by the averages above, this goes back seven calendar
        // days. Across a daylight-saving change the window is 167 or 169 hours.
        long startTime = calendar.getTimeInMillis();

        // 2. Fetch total 7-day usage for all apps
        // UsageMap contains Package Name -> Total Seconds over 7 days
        HashMap<String, Long> totalSevenDayUsageMap = fetchAllAppUsageForDateRange(usageStatsManager, startTime, endTime);

        // 3. Convert total usage to 7-day daily average
        for (Map.Entry<String, Long> entry : totalSevenDayUsageMap.entrySet()) {
            // setValue writes through to the HashMap, so the sorted list built below sees the
            // averages, not the totals.
            long totalUsageSeconds = entry.getValue();
            // Each app's total is truncated separately: 4,000 s becomes 571 s a day.
            long averageDailyUsageSeconds = totalUsageSeconds / 7L;

            // Update the map with the average value
            entry.setValue(averageDailyUsageSeconds);
        }

        // 4. Convert Map to List, sort, and limit.
        List<Map.Entry<String, Long>> sortedList = new ArrayList<>(totalSevenDayUsageMap.entrySet());

        // Sort in descending order based on the average usage duration (value)
        sortedList.sort(Map.Entry.comparingByValue(java.util.Comparator.reverseOrder()));

        // Return only the top 'limit' apps
        return sortedList.subList(0, Math.min(limit, sortedList.size()));
    }


    //  To get the App Name from Package Name

    /**
     * Returns the human-readable app name (e.g. "Telegram", "Google Clock")
     * for the given package name. If the app or its label is not found,
     * returns "(Unknown)".
     */
    public static String getAppNameFromPackage(@NonNull Context context, @NonNull String packageName) {
        // Returns "(Unknown)" for any package the PackageManager cannot resolve, including one
        // removed after its usage was recorded.
        PackageManager pm = context.getPackageManager();
        // Try to fetch the ApplicationInfo. If not found, we'll catch and return "(Unknown)".
        ApplicationInfo ai = null;
        try {
            // Flag 0 requests no extra metadata; only the label is needed.
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ai remains null if package isn't installed
        }

        // If ai is non-null, use getApplicationLabel to fetch its label
        return ai != null
                ? pm.getApplicationLabel(ai).toString()
                : "(Unknown)";
    }

}

/*
 * Turns Android usage events into foreground time in seconds per package. fetchUsageForInterval
 * pairs each activity's resume event with its next pause or stop, keyed by package plus class
 * name, and sums the gaps per package. Every other method calls it with either a start-of-today
 * window or a caller-given window, then sums, looks up or trims the resulting map. The two clock
 * packages are skipped inside the event loop, so they never reach any result. All methods are
 * static and share no state.
 */
package com.fenvanor.ai;

import android.annotation.SuppressLint;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ScreenUsageHelper {

    /**
     * Events from this package and the next one are dropped before pairing, so neither appears in
     * any returned total.
     */
    private static final String CLOCK_APP_PACKAGE = "com.google.android.deskclock";

    private static final String VIVO_CLOCK_APP_PACKAGE = "com.android.deskclock";

    /**
     * A null targetedPackage means all packages. Pause or stop events with no earlier resume are
     * ignored, and a resume still open at endTime adds nothing. A second resume for the same key
     * replaces the first, so the earlier start is lost.
     */
    @SuppressLint("NewApi")
    public static HashMap<String, Long> fetchUsageForInterval(UsageStatsManager usageStatsManager,
                                                             long startTime, long endTime,
                                                             String targetedPackage) {
        HashMap<String, Long> appUsageMap = new HashMap<>();
        UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, endTime);

        // Map to store ongoing events by a combination of package name and class name
        Map<String, UsageEvents.Event> ongoingEvents = new HashMap<>();

        while (usageEvents.hasNextEvent()) {
            // A new Event is needed each time because getNextEvent fills the object it is given,
            // and resume events are kept in ongoingEvents; reusing one object would overwrite
            // them.
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);

            String packageName = event.getPackageName();
            if (CLOCK_APP_PACKAGE.equals(packageName)
                    || VIVO_CLOCK_APP_PACKAGE.equals(packageName)) {
                continue;
            }

            if (targetedPackage != null && !packageName.equals(targetedPackage)) {
                continue;
            }

            String eventKey = packageName + event.getClassName(); // Unique key for each app activity

            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                // Store the ongoing event
                ongoingEvents.put(eventKey, event);
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED
                    || event.getEventType() == UsageEvents.Event.ACTIVITY_STOPPED) {
                // Calculate duration if an ongoing event exists
                UsageEvents.Event startEvent = ongoingEvents.get(eventKey);
                if (startEvent != null) {
                    long duration = event.getTimeStamp() - startEvent.getTimeStamp();
                    appUsageMap.put(packageName, appUsageMap.getOrDefault(packageName, 0L) + duration);
                    // Removing the start stops a pause followed by a stop from counting twice:
                    // resume at 1000 and pause at 5000 adds 4000 ms, and a stop at 6000 then finds
                    // no start.
                    ongoingEvents.remove(eventKey); // Remove the event after calculating duration
                }
            }
        }

        // Convert durations from milliseconds to seconds
        appUsageMap.replaceAll((pkg, duration) -> duration / 1000); // Converting millisecond to seconds

        return appUsageMap;
    }


    @SuppressLint("NewApi")
    public static long fetchTotalScreenTimeToday(UsageStatsManager usageStatsManager) {
        // Get the current time and calculate the start of the day
        Calendar calendar = Calendar.getInstance();
        // Clearing the time fields gives local midnight of the current day in the default time
        // zone, so the window runs from midnight to now.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startOfDay = calendar.getTimeInMillis();

        // Get usage statistics for today
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startOfDay,
                System.currentTimeMillis(), null);

        long totalScreenTime = 0;
        for (Map.Entry<String, Long> entry : usageMap.entrySet()) {
            if (CLOCK_APP_PACKAGE.equals(entry.getKey())
                    || VIVO_CLOCK_APP_PACKAGE.equals(entry.getKey())) {
                continue;
            }
            totalScreenTime += entry.getValue();
        }
        return totalScreenTime;
    }



    @SuppressLint("NewApi")
    public static long fetchAppUsageToday(UsageStatsManager usageStatsManager, String packageName) {
        // Returns zero for clock packages without querying, since their events would be filtered
        // out anyway.
        if (CLOCK_APP_PACKAGE.equals(packageName)
                || VIVO_CLOCK_APP_PACKAGE.equals(packageName)) {
            return 0;
        }

        // Get the start of today
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startOfDay = calendar.getTimeInMillis();

        // Fetch usage stats
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startOfDay,
                System.currentTimeMillis(), packageName);

        // Zero is returned when no resume-and-pause pair was completed for the package today.
        return usageMap.getOrDefault(packageName, 0L);
    }


    /**
     * Each package is truncated to whole seconds before summing, so the total can be lower than
     * the truncated sum of raw milliseconds.
     */
    @SuppressLint("NewApi")
    public static long fetchTotalScreenTimeForDateRange(UsageStatsManager usageStatsManager,
                                                        long startTime, long endTime) {

        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager, startTime,
                endTime, null);

        long totalScreenTime = 0;
        for (Map.Entry<String, Long> entry : usageMap.entrySet()) {
            if (CLOCK_APP_PACKAGE.equals(entry.getKey())
                    || VIVO_CLOCK_APP_PACKAGE.equals(entry.getKey())) {
                continue;
            }
            totalScreenTime += entry.getValue();
        }
        return totalScreenTime;
    }

    @SuppressLint("NewApi")
    public static long fetchAppUsageForDateRange(UsageStatsManager usageStatsManager,
                                                 String packageName,
                                                 long startTime, long endTime) {
        if (CLOCK_APP_PACKAGE.equals(packageName)
                || VIVO_CLOCK_APP_PACKAGE.equals(packageName)) {
            return 0;
        }

        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager,
                startTime, endTime, packageName);

        return usageMap.getOrDefault(packageName, 0L);
    }


    /**
     * The map returned is the new HashMap built by fetchUsageForInterval, with package names as
     * keys and seconds as values.
     */
    @SuppressLint("NewApi")
    public static HashMap<String, Long> fetchAllAppUsageForDateRange(UsageStatsManager usageStatsManager,
                                                                     long startTime, long endTime) {
        HashMap<String, Long> usageMap = fetchUsageForInterval(usageStatsManager,
                startTime, endTime, null);
        usageMap.remove(CLOCK_APP_PACKAGE);
        usageMap.remove(VIVO_CLOCK_APP_PACKAGE);
        return usageMap;
    }
}

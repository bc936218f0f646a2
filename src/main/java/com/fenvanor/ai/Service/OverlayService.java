/*
 * Runs as a sticky foreground service that enforces user-chosen app blocking and keeps a status
 * notification up to date. One handler drives three repeating loops: every 3.5 seconds it reads
 * usage statistics to find the most recently used package and shows or dismisses a full-screen
 * popup; every 30 seconds it rewrites the persistent notification with today's screen time; and
 * every 30 seconds it posts start and end notifications for scheduled time blocks. onCreate starts
 * the popup and block-notification loops, while onStartCommand posts the foreground notification
 * and starts the screen-time loop. Time blocks are read synchronously from the database on
 * short-lived single-thread executors and matched against the current day and HH:mm time.
 * SharedPreferences hold the distracting-app set, per-app delay deadlines and the once-per-day
 * notification flags.
 */
package com.fenvanor.ai.Service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvanor.ai.Activitys.FullScreenPopupActivity;
import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.Class.TimeBlockEntity;
import com.fenvanor.ai.Class.Utils.DayUtils;
import com.fenvanor.ai.R;
import com.fenvanor.ai.ScreenUsageHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class OverlayService extends Service {

    /**
     * Opened in onCreate on the "UsagePrefs" file; the poll loop reads the distracting-app set
     * from it on every tick, so changes to that set take effect on the next poll without
     * restarting the service.
     */
    private SharedPreferences sharedPreferences;
    private static final String DISTRACTING_APPS_KEY = "DistractingApps";
    /**
     * Also serves as the look-back window in getForegroundApp, so only packages used within the
     * last 3.5 seconds can be reported.
     */
    private static final long POLLING_INTERVAL = 3500; // 3.5 second polling interval
    private static final long NOTIFICATION_UPDATE_INTERVAL = 30000;
    /**
     * All three loops post to this one handler and reschedule themselves, so their run methods
     * execute one at a time on its looper and must not block for long.
     */
    private Handler handler = new Handler();

    private static final long NOTIF_CHECK_INTERVAL = 30000L; // Check every 30 seconds
    /**
     * Reposts itself after every run, so the block-notification check repeats until onDestroy
     * removes it.
     */
    private final Runnable notificationCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            checkBlockingNotifications();
            handler.postDelayed(this, NOTIF_CHECK_INTERVAL);
        }
    };

    private static final String CHANNEL_ID = "OverlayServiceChannel";
    private static final int FOREGROUND_SERVICE_ID = 1; // Reserved ID for the permanent notification

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("UsagePrefs", MODE_PRIVATE);

        handler.post(foregroundAppChecker); // Start polling for foreground apps

        startNotificationChecker();

    }

    /**
     * Decides popup visibility on each poll. A distracting package in front opens the popup. Any
     * other package, except this app's own, dismisses it. When this app itself is in front,
     * nothing changes.
     */
    private final Runnable foregroundAppChecker = new Runnable() {
        @Override
        public void run() {
            String foregroundApp = getForegroundApp();
            // Falls back to an empty set, so before any app is chosen nothing matches and the
            // popup is never launched.
            Set<String> distractingApps = sharedPreferences.getStringSet(DISTRACTING_APPS_KEY, new HashSet<>());

            if (foregroundApp == null) {
                // No foreground app detected
                if (!FullScreenPopupActivity.isPopupCurrentlyVisible()) {
                    removePopupIfVisible();
                }
            } else if (distractingApps.contains(foregroundApp)) {
                // Runs on every 3.5-second poll while the distracting app stays in front;
                // launchFullScreenPopup relies on its intent flags to reuse the running popup
                // rather than stacking new ones.
                launchFullScreenPopup(foregroundApp);
            } else if (!foregroundApp.equals(getPackageName())
             ) {
                // If not a distracting app and the popup is visible, close it
                removePopupIfVisible();
            }

            // Schedule the next check
            handler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    // Helper method to remove the popup if it's currently visible
    private void removePopupIfVisible() {
        // Only acts when the popup reports itself visible, so calling this every poll while
        // ordinary apps are in front does not start any activity.
        if (FullScreenPopupActivity.isPopupCurrentlyVisible()) {
            Intent intent = new Intent(this, FullScreenPopupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "dismiss"); // Start FullScreenPopupActivity in dismiss mode
            // Closing is delegated: the popup is started again with the dismiss extra, and
            // CLEAR_TOP lets the existing instance receive it and finish itself.
            startActivity(intent); // FullScreenPopupActivity will handle the termination
        }
    }



    /**
     * Returns the package with the latest last-used time among stats from the last
     * POLLING_INTERVAL milliseconds. It returns null when a system service is missing, when
     * nothing was used in that window, or when usage access is denied.
     */
    private String getForegroundApp() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return null;

        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) return null;

            long currentTime = System.currentTimeMillis();
            // With a 3.5-second window, an app left open without fresh usage events can drop out
            // of the result, and then null is returned.
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - POLLING_INTERVAL, currentTime);
            if (stats != null) {
                UsageStats recentStats = null;
                for (UsageStats usageStats : stats) {
                    // A plain maximum search; with ties the earlier entry in the list is kept.
                    if (recentStats == null || usageStats.getLastTimeUsed() > recentStats.getLastTimeUsed()) {
                        recentStats = usageStats;
                    }
                }
                if (recentStats != null) {
                    return recentStats.getPackageName();
                }
            }
        } catch (SecurityException e) {
            Log.e("OverlayService", "App does not have GET_USAGE_STATS permission.", e);

            // On the main thread
            (new Handler(Looper.getMainLooper())).post(() -> {
                Toast.makeText(getApplicationContext(), "Oops: App doesn't have USAGE permission", Toast.LENGTH_SHORT).show();

            });
        }

        return null;
    }

    /**
     * The argument is the package name from the poll loop, and it is passed on under both
     * "appName" and "blockedAppName".
     */
    private void launchFullScreenPopup(String appName) {
        Log.d("OverlayService", "launchFullScreenPopup run");

        // Check Delay logic
        long delayEndTime = getSharedPreferences("UsagePrefs", MODE_PRIVATE).getLong("AppDelayTime" + appName, 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime < delayEndTime) {
            return; // Don't show pop up
        }

        // Waits for up to 500 ms on a database read; null means no block is active now, or the
        // lookup failed or timed out.
        TimeBlockEntity activeBlock = getActiveBlockEntity();

        Intent intent = new Intent(this, FullScreenPopupActivity.class);
        // Without an active block, the popup receives only the "appName" extra and no schedule
        // details.
        if (activeBlock != null) {
            Log.d("OverlayService", "activeBlock found");
            intent.putExtra("emergencyUses", activeBlock.getEmergencyUses());
            intent.putExtra("blockId", activeBlock.getId());
            intent.putExtra("blockedAppName", appName);
            intent.putExtra("emoji", activeBlock.getEmoji());
            intent.putExtra("title", activeBlock.getTitle());
            intent.putExtra("blockTimeRange", activeBlock.getStartTime() + " - " + activeBlock.getEndTime());
        }
        intent.putExtra("appName", appName);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP and
        // REORDER_TO_FRONT bring an existing popup forward instead of adding copies on every poll.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }


    // FG service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundServiceWithNotification();

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onCreate again and restarts the polling loops.
        return START_STICKY; // Restart service if terminated
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every posted loop must be removed here, because each one reposts itself and would
        // otherwise keep running on the handler after the service is gone.
        handler.removeCallbacks(foregroundAppChecker);
        handler.removeCallbacks(notificationUpdater);
        handler.removeCallbacks(notificationCheckerRunnable);
    }

    /**
     * Posts the persistent notification and starts the screen-time loop. It runs on every
     * onStartCommand, and creating a channel that already exists keeps the user's settings for
     * that channel.
     */
    private void startForegroundServiceWithNotification() {
        // Create notification channel
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Usages Time",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        // Create and start foreground service with notification
        Notification notification = createNotification("App Monitoring Active", "Your selected apps are being monitored.");
        // ID 1 is shared with updateNotification, so later updates replace this notification
        // instead of adding new ones.
        startForeground(FOREGROUND_SERVICE_ID, notification);

        // Start updating notification periodically
        handler.post(notificationUpdater);
    }

    private Notification createNotification(String title, String content) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping opens
        // MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.logo_fenvanor)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW) // Less disruptive
                .build();
    }

    /**
     * Refreshes the persistent notification with today's total screen time every 30 seconds, but
     * only while the launcher, this app or no app is in front, so a recount does not run while
     * another app is in use.
     */
    private final Runnable notificationUpdater = new Runnable() {
        @Override
        public void run() {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            String foregroundApp = getForegroundApp(); // Get the current foreground app

            if (usageStatsManager != null) {
                String packageName = getPackageName();
                // Only refresh the screen time on the home screen, in this app, or when no app is detected

                if (isHomeScreen(foregroundApp) || foregroundApp == null || foregroundApp.equals(packageName)){
                // The total is passed to formatTime, which reads its argument as seconds.
                long totalScreenTime = ScreenUsageHelper.fetchTotalScreenTimeToday(usageStatsManager);
                updateNotification(formatTime(totalScreenTime), "Total Screen time");
                }

            }

            // Schedule the next update
            handler.postDelayed(this, NOTIFICATION_UPDATE_INTERVAL);
        }
    };

    /**
     * Compares against the activity that the default HOME intent resolves to. When no single
     * default launcher is set, resolveActivity may return a chooser activity, and then the
     * comparison does not match.
     */
    private boolean isHomeScreen(String packageName) {
        if (packageName == null) return false;

        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolveInfo = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo.packageName.equals(packageName);
        }

        return false;
    }

    private String getAppName(String packageName) {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
            return getPackageManager().getApplicationLabel(appInfo).toString(); // Return the human-readable app name
        } catch (PackageManager.NameNotFoundException e) {
            return packageName; // Fallback to package name if resolution fails
        }
    }

    /**
     * Reuses FOREGROUND_SERVICE_ID, so the foreground notification is rewritten in place and keeps
     * its tap action to MainActivity.
     */
    private void updateNotification(String title, String content) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            Notification notification = createNotification(title, content);
            manager.notify(FOREGROUND_SERVICE_ID, notification); // Use the same ID as the foreground notification
        }
    }

    /**
     * Reads duration as seconds. For example, 5000 gives 1 hour and (5000/60)%60 = 23 minutes, so
     * "1h 23m"; 120 gives "2m"; 45 gives "45s". Whole hours keep a "0m" suffix, as in 3600 giving
     * "1h 0m".
     */
    private String formatTime(long duration) {
        long minutes = duration / 60 % 60;
        long hours = duration / 3600;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return duration + "s";
        }
    }

    private boolean isBlockingScheduleActive() {
        AppDatabase db = AppDatabase.getInstance(getApplicationContext());

        // Use ExecutorService to run DB queries off the main thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<TimeBlockEntity> blocks = db.timeBlockDao().getAllTimeBlocksSync(); // Synchronous query
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Calendar now = Calendar.getInstance();
                Date currentTime;

                try {
                    currentTime = sdf.parse(sdf.format(now.getTime()));
                    String currentDay = DayUtils.getCurrentDayAbbreviation();

                    if (blocks != null) {
                        for (TimeBlockEntity block : blocks) {
                            // Check if the current day matches any of the selected days for this block
                            if (!DayUtils.isDaySelected(block.getDays(), currentDay)) {
                                continue; // Skip if current day is not in the selected days
                            }

                            Date startTime = sdf.parse(block.getStartTime());
                            Date endTime = sdf.parse(block.getEndTime());

                            if (endTime.before(startTime) || endTime.equals(startTime)) {
                                if (currentTime.compareTo(startTime) >= 0 || currentTime.compareTo(endTime) < 0) {
                                    return true;
                                }
                            } else {
                                if (currentTime.compareTo(startTime) >= 0 && currentTime.compareTo(endTime) < 0) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        boolean result = false;
        try {
            result = future.get(500, TimeUnit.MILLISECONDS); // Wait for the result
        } catch (Exception e) {
            e.printStackTrace();
        }

        executor.shutdown();
        return result;
    }

    /**
     * Returns the first block, in DAO order, that is scheduled for today and whose HH:mm range
     * contains the current minute. It returns null when no block matches, when any time fails to
     * parse, or when the lookup takes more than 500 ms.
     */
    private TimeBlockEntity getActiveBlockEntity() {
        AppDatabase db = AppDatabase.getInstance(getApplicationContext());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<TimeBlockEntity> future = executor.submit(new Callable<TimeBlockEntity>() {
            @Override
            public TimeBlockEntity call() {
                List<TimeBlockEntity> blocks = db.timeBlockDao().getAllTimeBlocksSync();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Calendar now = Calendar.getInstance();
                Date currentTime;

                try {
                    // Round-tripping through "HH:mm" drops the date and seconds, so the current
                    // time lands on the same reference day as the parsed block times and the
                    // comparisons below match by clock time only.
                    currentTime = sdf.parse(sdf.format(now.getTime()));
                    String currentDay = DayUtils.getCurrentDayAbbreviation();

                    if (blocks != null) {
                        for (TimeBlockEntity block : blocks) {

                            if (!DayUtils.isDaySelected(block.getDays(), currentDay)) {
                                continue;
                            }

                            Date startTime = sdf.parse(block.getStartTime());
                            Date endTime = sdf.parse(block.getEndTime());

                            // An end time at or before the start time marks a range that crosses
                            // midnight. For 22:00–06:00, 23:30 matches through the first test and
                            // 05:00 through the second, while 12:00 matches neither. When start
                            // equals end, every minute matches, so the block covers the whole day.
                            if (endTime.before(startTime) || endTime.equals(startTime)) {
                                if (currentTime.compareTo(startTime) >= 0 || currentTime.compareTo(endTime) < 0) {
                                    return block;
                                }
                            } else {
                                // In a same-day range the start is included and the end is
                                // excluded, so 09:00–17:00 matches 09:00 but not 17:00.
                                if (currentTime.compareTo(startTime) >= 0 && currentTime.compareTo(endTime) < 0) {
                                    return block;
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A bad time on any block ends the whole scan, so later blocks are not checked
                    // on that call.
                    e.printStackTrace();
                }

                return null;
            }
        });

        TimeBlockEntity result = null;
        try {
            // Blocks the calling thread, here the handler's, for up to 500 ms; a timeout or any
            // failure leaves the result null, which the popup treats as having no active block.
            result = future.get(500, TimeUnit.MILLISECONDS); // Wait for the result
        } catch (Exception e) {
            e.printStackTrace();
        }

        // shutdown lets a query that timed out run to completion but accepts no new tasks, so each
        // call's executor thread can end.
        executor.shutdown();
        return result;
    }

    private void startNotificationChecker() {
        // Start the perpetual task
        handler.post(notificationCheckerRunnable);
    }

    /**
     * Runs the database read and the notification posting on a fresh background thread, so the
     * handler's loop is not blocked. shutdown right after execute lets the queued task finish and
     * then ends the thread.
     */
    private void checkBlockingNotifications() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            List<TimeBlockEntity> timeBlocks = db.timeBlockDao().getAllTimeBlocksSync();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            // Get current time
            Date currentTime;
            try {
                // The time is truncated to the minute, and block times parse to whole minutes, so
                // the difference is always a multiple of 60000 ms.
                currentTime = sdf.parse(sdf.format(Calendar.getInstance().getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }

            // Generate today's date in yyyyMMdd format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // The date goes into the flag keys, so each block can notify once per calendar day,
            // and yesterday's flags are not read again.
            String todayDate = dateFormat.format(Calendar.getInstance().getTime());

            // Get notification status from SharedPreferences
            SharedPreferences notificationPrefs = getSharedPreferences("NotificationPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = notificationPrefs.edit();
            String currentDay = DayUtils.getCurrentDayAbbreviation();

            // The list is used without a null check, unlike the DAO results in
            // getActiveBlockEntity.
            for (TimeBlockEntity block : timeBlocks) {
                // A block announces its start and end only on its selected days
                if (!DayUtils.isDaySelected(block.getDays(), currentDay)) {
                    continue;
                }

                // Parse blocking start and end times
                Date startTime;
                Date endTime;
                try {
                    startTime = sdf.parse(block.getStartTime());
                    endTime = sdf.parse(block.getEndTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A malformed time skips only this block; the other blocks are still checked.
                    continue;
                }

                // Generate keys with block id + today's date
                String startNotificationKey = "notified_start_" + block.getId() + "_" + todayDate;
                String endNotificationKey = "notified_end_" + block.getId() + "_" + todayDate;

                // Check if blocking has started and if the notification hasn't been sent today
                if (currentTime.getTime() - startTime.getTime() >= -NOTIF_CHECK_INTERVAL &&
                        currentTime.getTime() - startTime.getTime() <= NOTIF_CHECK_INTERVAL &&
                        !notificationPrefs.getBoolean(startNotificationKey, false)) {

                    // Send notification for blocking start
                    sendNotification("blocking_notification_start", "Blocking Start Notifications", block.getTitle() + " season started",
                            "Your season is active from " + block.getStartTime() + " to " + block.getEndTime(),
                            block.getId() + 100,
                            Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.start_notification)
                    );

                    // Mark notification as sent
                    editor.putBoolean(startNotificationKey, true);
                }

                // Check if blocking has ended and if the notification hasn't been sent today
                if (currentTime.getTime() - endTime.getTime() >= -NOTIF_CHECK_INTERVAL &&
                        currentTime.getTime() - endTime.getTime() <= NOTIF_CHECK_INTERVAL &&
                        !notificationPrefs.getBoolean(endNotificationKey, false)) {

                    // Send notification for blocking end
                    sendNotification("blocking_notification_end", "Blocking End Notifications",
                            "\ud83c\udf89 Congratulations!",
                            "You successfully finished your " + block.getTitle() + " season",
                            block.getId() + 200,
                            Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.complete_notification)
                    );

                    // Mark notification as sent
                    editor.putBoolean(endNotificationKey, true);
                }
            }

            // apply writes asynchronously; the in-memory preferences update at once, so the next
            // 30-second pass already sees the flags.
            editor.apply(); // Apply all changes to SharedPreferences
        });

        executor.shutdown();
    }


    /**
     * Creates or updates a high-importance channel with a sound, then posts the notification. It
     * does nothing more when the POST_NOTIFICATIONS permission has not been granted.
     */
    private void sendNotification(String channelId, String channelName, String title, String content, int notificationId, Uri sound) {
        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH // Importance for heads-up and sound
        );

        // Set sound for the channel
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // On Android 8 and later the sound is taken from the channel. Once a channel exists, its
        // sound cannot be changed by the app, so later changes to the sound only apply to a
        // channel id that is new.
        channel.setSound(sound, audioAttributes);

        // Create the notification channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.logo_fenvanor)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(sound);

        // Set intent to open the app when the notification is tapped
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 and the same MainActivity target as the persistent notification, so the
        // system treats both as the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // Show notification
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // POST_NOTIFICATIONS is a runtime permission from Android 13 on; without it, the method
        // returns silently and the caller still marks the notification as sent.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManagerCompat.notify(notificationId, builder.build());
    }
}

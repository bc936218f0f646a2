/*
 * Runs as a foreground service that every two seconds asks the usage-stats service for recent
 * package usage. It picks the package with the latest last-used time and checks it against the
 * "DistractingApps" set in the "UsagePrefs" preferences. On a match, it starts OverlayService as a
 * foreground service with a message naming that package. The polling loop is posted on a Handler
 * in onCreate and removed in onDestroy.
 */
package com.fenvanor.ai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenvanor.ai.Service.OverlayService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppMonitorService extends Service {

    private static final String CHANNEL_ID = "AppMonitorChannel";
    private static final int NOTIFICATION_ID = 1;

    private Handler handler;
    private Runnable runnable;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("App Monitoring")
                .setContentText("Monitoring foreground apps")
                .setSmallIcon(R.drawable.logo_fenvanor)
                .build();
        // The channel must exist before this notification is posted, which is why
        // createNotificationChannel runs first.
        startForeground(NOTIFICATION_ID, notification);

        // This Handler binds to the looper of the thread running onCreate, which for a Service is
        // the main thread, so every poll runs there.
        handler = new Handler();
        // Poll the foreground app every two seconds
        runnable = new Runnable() {
            @Override
            public void run() {
                checkForegroundApp();
                // The runnable reschedules itself after each check, so the loop continues until
                // onDestroy removes it.
                handler.postDelayed(this, 2000);
            }
        };
        handler.post(runnable);
    }

    private void checkForegroundApp() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // When the query returns null or an empty list, this poll does nothing and the next one
        // runs two seconds later.
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 2000, time);
        if (appList != null && !appList.isEmpty()) {
            UsageStats currentApp = null;
            for (UsageStats usageStats : appList) {
                // A strict greater-than keeps the first entry on ties; for example, two stats both
                // last used at 5000 ms leave the earlier one in the list as currentApp.
                if (currentApp == null || usageStats.getLastTimeUsed() > currentApp.getLastTimeUsed()) {
                    currentApp = usageStats;
                }
            }
            if (currentApp != null) {
                String packageName = currentApp.getPackageName();
                SharedPreferences prefs = getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
                // The empty-set default means nothing matches until a set has been stored under
                // this key.
                Set<String> distractingApps = prefs.getStringSet("DistractingApps", new HashSet<>());
                // A match triggers the popup on every poll, so an app left open starts
                // OverlayService again every two seconds.
                if (distractingApps.contains(packageName)) {
                    showPopup("The app " + packageName + " is open.");
                }
            }
        }
    }

    private void showPopup(String message) {
        Intent intent = new Intent(this, OverlayService.class);
        intent.putExtra("message", message);
        ContextCompat.startForegroundService(this, intent);
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "App Monitor Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without removing the runnable, the handler would keep polling after the service is
        // destroyed.
        handler.removeCallbacks(runnable);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}

/*
 * Runs a focus session either as a countdown timer or as a stopwatch, driven by start, pause,
 * reset and mode-switch actions carried in start intents. Each action updates the fields, writes
 * them to the service preferences through saveState and publishes a TimerState on the static
 * timerStateLiveData. A recreated service can therefore resume in loadState, and observers see the
 * current time, mode and state. While a session runs, a second main-thread loop polls the most
 * recent foreground package every half second and reopens FocusModeActivity when it is one of the
 * selected apps. When a timer finishes, it notifies, posts a SessionResult, saves its times and
 * resets.
 */
package com.fenvanor.ai;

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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;

import com.fenvanor.ai.Activitys.FocusModeActivity;
import com.fenvanor.ai.Class.SessionResult;
import com.fenvanor.ai.Class.TimerState;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class FocusModeService extends Service {

    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_RESET = "ACTION_RESET";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_SWITCH_MODE = "ACTION_SWITCH_MODE";

    private static final int COMPLETION_NOTIFICATION_ID = 3;
    private static final String CHANNEL_ID = "FocusModeChannel";
    private static final String COMPLETION_CHANNEL_ID = "FocusCompletionChannel";

    private static final int NOTIFICATION_ID = 2;

    public static final String PREFS_NAME_SERVICE = "FocusModeServicePrefs";
    public static final String KEY_MODE = "KEY_MODE";
    public static final String KEY_STATE = "KEY_STATE";
    public static final String KEY_TOTAL_TIME_MILLIS = "KEY_TOTAL_TIME_MILLIS";
    public static final String KEY_END_TIME = "KEY_END_TIME";
    public static final String KEY_STOPWATCH_START_TIME = "KEY_STOPWATCH_START_TIME";
    public static final String KEY_STOPWATCH_ELAPSED_TIME = "KEY_STOPWATCH_ELAPSED_TIME";

    private static final String KEY_DEFAULT_TIMER_DURATION = "DEFAULT_TIMER_DURATION";

    /**
     * In TIMER mode this holds the full duration while stopped and the remaining milliseconds
     * while paused. Because it is static, getTotalTimeForTimer can read it without an instance.
     */
    private static long totalTimeForTimer;

    /**
     * Static so observers can follow the service without binding; postValue delivers the value on
     * the main thread.
     */
    public static MutableLiveData<TimerState> timerStateLiveData = new MutableLiveData<>();

    private FocusModeActivity.Mode currentMode;
    private FocusModeActivity.FocusState currentState;

    private SharedPreferences servicePrefs;

    /**
     * Wall-clock time at which a running timer reaches zero; resetAction sets it to 0.
     */
    private long endTime;

    /**
     * stopwatchStartTime marks the latest start or resume, and stopwatchElapsedTime adds up the
     * spans of earlier runs.
     */
    private long stopwatchStartTime;
    private long stopwatchElapsedTime;

    private CountDownTimer countDownTimer;
    /**
     * Both handlers run their tasks on the main thread, the same thread as the lifecycle
     * callbacks.
     */
    private final Handler stopwatchHandler = new Handler(Looper.getMainLooper());
    private final Handler appBlockerHandler = new Handler(Looper.getMainLooper());

    public static long getTotalTimeForTimer() {
        return totalTimeForTimer;
    }

    /**
     * Session start reported in SessionResult; 0 means not yet set.
     */
    private long currentSessionStartTime;

    public static final String KEY_SESSION_START_TIME = "KEY_SESSION_START_TIME";
    public static final String KEY_SESSION_FINISHED_AT = "KEY_SESSION_FINISHED_AT";
    private static final String KEY_CURRENT_SESSION_START_TIME = "KEY_CURRENT_SESSION_START_TIME";

    public static MutableLiveData<SessionResult> sessionFinishedEvent = new MutableLiveData<>();


    private final Runnable stopwatchRunnable = new Runnable() {
        @Override
        public void run() {
            // This check makes the loop end by itself once the stopwatch is paused, reset or
            // switched away from.
            if (currentState == FocusModeActivity.FocusState.RUNNING && currentMode == FocusModeActivity.Mode.STOPWATCH) {
                broadcastCurrentState();
                updateNotification(getCurrentTime());
                stopwatchHandler.postDelayed(this, 1000);
            }
        }
    };

    // Brings the focus screen back whenever a selected app comes to the foreground
    private final Runnable blockDistractingAppsTask = new Runnable() {
        @Override
        public void run() {
            String currentForegroundApp = getForegroundApp();
            // Skipping the app's own package stops the reopened focus screen from matching itself.
            if (currentForegroundApp != null && !currentForegroundApp.equals(getPackageName())) {
                SharedPreferences prefs = getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
                Set<String> selectedApps = prefs.getStringSet("FocusModeSelectedApps", new HashSet<>());
                if (selectedApps.contains(currentForegroundApp)) {
                    launchFullScreenPopup();
                }
            }
            // The task reposts itself whether or not it matched, so it stops only when pauseAction
            // or resetAction removes it.
            appBlockerHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        servicePrefs = getSharedPreferences(PREFS_NAME_SERVICE, MODE_PRIVATE);

        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID, "Focus Timer", NotificationManager.IMPORTANCE_LOW
        );
        manager.createNotificationChannel(serviceChannel);
        NotificationChannel completionChannel = new NotificationChannel(
                COMPLETION_CHANNEL_ID,
                "Focus Session Complete",
                NotificationManager.IMPORTANCE_HIGH
        );
        completionChannel.enableVibration(true);
        // A null sound makes the completion alert vibrate without playing a sound.
        completionChannel.setSound(null, null);
        manager.createNotificationChannel(completionChannel);

        // State is loaded before the first broadcast so observers receive the stored mode, state
        // and time.
        loadState();
        broadcastCurrentState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart can deliver, skips all actions and leaves the session
        // to loadState's resumption.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // The session start is read only on a START while not running. A missing extra gives
            // 0, and startAction then uses the current time in TIMER mode.
            if (action.equals(ACTION_START) && currentState != FocusModeActivity.FocusState.RUNNING) {
                currentSessionStartTime = intent.getLongExtra("sessionStartTime", 0);
            }

            switch (action) {
                case ACTION_START:
                    startAction();
                    break;
                case ACTION_PAUSE:
                    pauseAction();
                    break;
                case ACTION_RESET:
                    resetAction();
                    break;
                case ACTION_SWITCH_MODE:
                    FocusModeActivity.Mode mode = (FocusModeActivity.Mode) intent.getSerializableExtra("mode");
                    // A missing "totalTime" extra gives 0, which switchToMode replaces with 25
                    // minutes.
                    long newTotalTime = intent.getLongExtra("totalTime", 0);
                    switchToMode(mode, newTotalTime);
                    break;
            }
        }
        return START_STICKY;
    }

    private void startAction() {
        // Guarding against a second start avoids a second CountDownTimer and duplicate posts of
        // the handler tasks.
        if (currentState == FocusModeActivity.FocusState.RUNNING) return;

        currentState = FocusModeActivity.FocusState.RUNNING;

        if (currentMode == FocusModeActivity.Mode.TIMER) {
            // After a pause, totalTimeForTimer holds the remaining time. For example, pausing with
            // 600,000 ms left and resuming at time t gives endTime t + 600,000.
            endTime = System.currentTimeMillis() + totalTimeForTimer;
            if (currentSessionStartTime == 0) {
                currentSessionStartTime = System.currentTimeMillis();
            }
            startTimer(totalTimeForTimer);
        } else {
            // Time from earlier runs is already in stopwatchElapsedTime, so only the restart point
            // changes here.
            stopwatchStartTime = System.currentTimeMillis();
            stopwatchHandler.post(stopwatchRunnable);
        }

        appBlockerHandler.post(blockDistractingAppsTask);

        // Posting the foreground notification with getCurrentTime shows the correct value
        // immediately, before the first tick.
        startForeground(NOTIFICATION_ID, createNotification(getCurrentTime()));
        saveState();
        broadcastCurrentState();
    }

    private void pauseAction() {
        if (currentState != FocusModeActivity.FocusState.RUNNING) return;

        currentState = FocusModeActivity.FocusState.PAUSED;

        if (currentMode == FocusModeActivity.Mode.TIMER) {
            if (countDownTimer != null) countDownTimer.cancel();
            // Example: with endTime 1,000,000 and a pause at 400,000, the timer keeps 600,000 ms
            // for the next start.
            totalTimeForTimer = endTime - System.currentTimeMillis();
        } else {
            stopwatchHandler.removeCallbacks(stopwatchRunnable);
            // Example: a run started at 1,000 and paused at 61,000 adds 60,000 ms.
            stopwatchElapsedTime += System.currentTimeMillis() - stopwatchStartTime;
        }

        appBlockerHandler.removeCallbacks(blockDistractingAppsTask);

        updateNotification(getCurrentTime());
        saveState();
        broadcastCurrentState();
    }

    private void resetAction() {
        // This method is also called by switchToMode, when a timer finishes, and from loadState
        // when a stored timer has already expired.
        currentState = FocusModeActivity.FocusState.STOPPED;

        if (countDownTimer != null) countDownTimer.cancel();
        stopwatchHandler.removeCallbacks(stopwatchRunnable);
        appBlockerHandler.removeCallbacks(blockDistractingAppsTask);

        stopwatchElapsedTime = 0;

        if (currentMode == FocusModeActivity.Mode.TIMER) {
            // The default comes from the last switchToMode, with 1,500,000 ms (25 minutes) as the
            // fallback.
            totalTimeForTimer = servicePrefs.getLong(KEY_DEFAULT_TIMER_DURATION, 25 * 60 * 1000);
            endTime = 0;
            currentSessionStartTime = 0;
        }

        saveState();
        broadcastCurrentState();
        // Passing true removes the ongoing notification along with foreground status.
        stopForeground(true);
    }

    private void switchToMode(FocusModeActivity.Mode mode, long newTotalTime) {
        // Modes change only while stopped; a switch that arrives while running or paused is
        // ignored.
        if (currentState != FocusModeActivity.FocusState.STOPPED) return;

        currentMode = mode;

        if (currentMode == FocusModeActivity.Mode.TIMER) {
            totalTimeForTimer = newTotalTime > 0 ? newTotalTime : 25 * 60 * 1000;
            // Persisting the duration lets later resets restore it.
            servicePrefs.edit().putLong(KEY_DEFAULT_TIMER_DURATION, totalTimeForTimer).apply();
        }
        resetAction();
    }

    private void startTimer(long timeToRun) {
        // The timer ticks every 500 ms, and each tick passes the remaining milliseconds to the
        // notification.
        countDownTimer = new CountDownTimer(timeToRun, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                broadcastCurrentState();
                updateNotification(millisUntilFinished);
            }

            @Override
            public void onFinish() {

                long finishTime = System.currentTimeMillis();

                // The completion notice uses its own id, so it stays visible after resetAction
                // removes the ongoing notification.
                sendCompletionNotification();

                SessionResult result = new SessionResult(currentSessionStartTime, finishTime);
                sessionFinishedEvent.postValue(result);

                SharedPreferences.Editor editor = servicePrefs.edit();
                editor.putLong(KEY_SESSION_START_TIME, currentSessionStartTime);
                editor.putLong(KEY_SESSION_FINISHED_AT, System.currentTimeMillis());
                editor.apply();

                // Resetting after completion restores the default duration and leaves foreground
                // state.
                resetAction();
            }
        }.start();
    }

    private void sendCompletionNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);

        Intent notificationIntent = new Intent(this, FocusModeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, COMPLETION_CHANNEL_ID)
                .setContentTitle("🎊 Pomodoro Finished!")
                .setContentText("Time to take a short break.")
                .setSmallIcon(R.drawable.checked)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{0, 500, 250, 500})
                .setSound(null)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        manager.notify(COMPLETION_NOTIFICATION_ID, notification);
    }

    private void launchFullScreenPopup() {
        Intent popupIntent = new Intent(this, FocusModeActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
        popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(popupIntent);
    }


    /**
     * Enums are stored by name so that loadState can rebuild them with valueOf.
     */
    private void saveState() {
        SharedPreferences.Editor editor = servicePrefs.edit();
        editor.putString(KEY_MODE, currentMode.name());
        editor.putString(KEY_STATE, currentState.name());
        editor.putLong(KEY_TOTAL_TIME_MILLIS, totalTimeForTimer);
        editor.putLong(KEY_END_TIME, endTime);
        editor.putLong(KEY_STOPWATCH_START_TIME, stopwatchStartTime);
        editor.putLong(KEY_STOPWATCH_ELAPSED_TIME, stopwatchElapsedTime);
        editor.putLong(KEY_CURRENT_SESSION_START_TIME, currentSessionStartTime);
        editor.apply();
    }

    private void loadState() {
        // The mode defaults to TIMER and the state to STOPPED when nothing has been saved yet.
        currentMode = FocusModeActivity.Mode.valueOf(servicePrefs.getString(KEY_MODE, FocusModeActivity.Mode.TIMER.name()));
        currentState = FocusModeActivity.FocusState.valueOf(servicePrefs.getString(KEY_STATE, FocusModeActivity.FocusState.STOPPED.name()));
        totalTimeForTimer = servicePrefs.getLong(KEY_TOTAL_TIME_MILLIS, 25 * 60 * 1000);
        endTime = servicePrefs.getLong(KEY_END_TIME, 0);
        stopwatchStartTime = servicePrefs.getLong(KEY_STOPWATCH_START_TIME, 0);
        stopwatchElapsedTime = servicePrefs.getLong(KEY_STOPWATCH_ELAPSED_TIME, 0);
        currentSessionStartTime = servicePrefs.getLong(KEY_CURRENT_SESSION_START_TIME, 0);

        // Resume a session that was running when the service was recreated
        if (currentState == FocusModeActivity.FocusState.RUNNING) {
            if (currentMode == FocusModeActivity.Mode.TIMER) {
                // Example: with a saved endTime of 500,000 and a current time of 380,000, the
                // timer restarts with 120,000 ms. When the end has already passed, the session
                // resets without a completion notice.
                long remaining = endTime - System.currentTimeMillis();
                if (remaining > 0) startTimer(remaining);
                else resetAction();
            } else {
                // The saved stopwatchStartTime is kept, so time during which the service was down
                // still counts.
                stopwatchHandler.post(stopwatchRunnable);
            }

            appBlockerHandler.post(blockDistractingAppsTask);
            startForeground(NOTIFICATION_ID, createNotification(getCurrentTime()));
        }
    }

    private long getCurrentTime() {
        if (currentMode == FocusModeActivity.Mode.TIMER) {
            if (currentState == FocusModeActivity.FocusState.RUNNING) {
                // The remaining time is clamped at 0 so a late read never shows negative time.
                return Math.max(0, endTime - System.currentTimeMillis());
            } else {
                return totalTimeForTimer;
            }
        } else {
            if (currentState == FocusModeActivity.FocusState.RUNNING) {
                return System.currentTimeMillis() - stopwatchStartTime + stopwatchElapsedTime;
            } else {
                return stopwatchElapsedTime;
            }
        }
    }

    private void broadcastCurrentState() {
        timerStateLiveData.postValue(new TimerState(getCurrentTime(), currentMode, currentState));
    }

    private void updateNotification(long time) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Reusing NOTIFICATION_ID replaces the ongoing notification, and setOnlyAlertOnce keeps
        // these updates silent.
        manager.notify(NOTIFICATION_ID, createNotification(time));
    }

    private Notification createNotification(long time) {
        Intent notificationIntent = new Intent(this, FocusModeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = currentMode == FocusModeActivity.Mode.TIMER ? "Focus Timer Active" : "Stopwatch Active";
        String contentText = "Elapsed Time: " + formatTime(time);

        if(currentMode == FocusModeActivity.Mode.TIMER){
            contentText = "Time Remaining: " + formatTime(time);
        }

        if(currentState == FocusModeActivity.FocusState.PAUSED){
            title += " (Paused)";
        }

        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Focus Mode",
                NotificationManager.IMPORTANCE_LOW
        );
        getSystemService(NotificationManager.class).createNotificationChannel(serviceChannel);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.focus_mode)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .build();
    }

    private String formatTime(long millis) {
        // Integer division truncates. For example, 3,725,900 ms gives 3725 s, which becomes
        // 01:02:05.
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    private String getForegroundApp() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // The query covers the last ten seconds; a null or empty result makes this return null.
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
        if (appList != null) {
            SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
            for (UsageStats usageStats : appList) {
                // Entries with equal last-used times overwrite each other, so the later one in the
                // list wins, and lastKey then gives the most recent.
                sortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!sortedMap.isEmpty()) {
                return sortedMap.get(sortedMap.lastKey()).getPackageName();
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // A running session is paused so its remaining or elapsed time is saved; a paused one is
        // already saved and pauseAction returns at once.
        if (currentState != FocusModeActivity.FocusState.STOPPED) pauseAction();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is controlled only through start
        // intents.
        return null;
    }
}

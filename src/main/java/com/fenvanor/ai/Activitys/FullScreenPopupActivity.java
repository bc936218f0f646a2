/*
 * Shows a full-screen interruption when a watched app is opened, in one of two modes chosen by
 * checkBlockingCondition. During an active time block from the database it shows the blocking
 * panel with emergency overrides. Otherwise a five-second countdown gives way to a usage panel
 * that compares today's usage with a limit derived from the 7-day average. Each exit path either
 * writes a per-app delay deadline into "UsagePrefs" and finishes, or sends the user to the home
 * screen and finishes. The static isPopupVisible flag is set on create and resume and cleared on
 * pause, destroy and exit, and other code reads it through the static accessors.
 */
package com.fenvanor.ai.Activitys;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvanor.ai.Ads.Banner_AdMob;
import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.Ads.InterstitialAd_AdMob;
import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.Class.TimeBlockEntity;
import com.fenvanor.ai.Class.Utils.DayUtils;
import com.fenvanor.ai.R;
import com.fenvanor.ai.ScreenUsageHelper;
import com.fenvanor.ai.TaskStorage;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FullScreenPopupActivity extends Activity {

    /**
     * Prefix for the delay-deadline key; handleDelayButtonClick appends the app's package name, so
     * each app has its own deadline in "UsagePrefs".
     */
    public static final String APP_DELAY_KEY = "AppDelayTime";
    private ProgressBar progressBar;
    private TextView usageTimeTextView, limitTextView, appNameTextView;
    private LinearLayout delay1MinButton, delay5MinButton, delay15MinButton, delay20MinButton, min20Not_clickable;
    private TextView popupMessageTextView;
    private ProgressBar delayProgressBar;
    private TextView animatedText;
    private LinearLayout popup_layout;
    private RelativeLayout rl_screen_delay;
    private LinearLayout blocking_time_popup_layout;
    private Handler handler = new Handler();
    private String appName;
    private SharedPreferences sharedPreferences;
    private LinearLayout closePopupButton,closePopupButton_ll;
    private TextView closePopupAppName,closePopupAppName_rl;
    private TextView tv_tasks_status;
    /**
     * Intent extra keys read by AllBlockingPopup to fill the blocking panel.
     */
    public static final String EXTRA_EMERGENCY_USES = "emergencyUses";
    public static final String EXTRA_BLOCKED_APP_NAME = "blockedAppName";
    public static final String EXTRA_BLOCK_TIME_RANGE = "blockTimeRange";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_EMOJI = "emoji";
    private TextView tvPopupTitle, tvPopupEmoji, tvPopupMessage;
    private ProgressBar progressBar_blockTime;
    private TextView startTimeTv, endTimeTv;
    private TextView delay5MinAD_tv,min6AD_tv,delay20MinAD_tv,delay10MinAD_tv;
    private TextView closeBlockPopupAppName;
    private LinearLayout ll_check_tasks_status;
    private int emergencyUses;
    private String blockedAppName;
    private String blockTimeRange;

    /**
     * Database id of the time block, used when persisting the decremented emergency count; it is
     * -1 when the extra is absent.
     */
    private int blockId;
    private boolean isUserSubscribed;

    /**
     * Each entry takes one %s, filled with the app label; displayMotivationalMessage walks them in
     * order across launches, so reordering changes which text follows which.
     */
    private final String[] motivationalTexts = {
            "Is opening %s right for you?",  // 0

            "Do you really need %s now?",  // 1

            "%s can wait. Can you?",  // 2


            "Could you spend this time better than using %s?",  // 3


            "Will %s bring you closer to your goals?",  // 4


            "What if you skipped %s for now?",  // 5

            "Is %s really worth your valuable time?",  // 6

            "Will %s make today better or worse?",  // 7

            "Are you opening %s out of habit or purpose?",  // 8

            "Can %s truly add value to this moment?",  // 9

            "What if you paused before using %s?",  // 10

            "Does %s help you reach your dreams?",  // 11

            "What else could you do instead of opening %s?",  // 12

            "Are you sure %s deserves your time right now?",  // 13


            "Could delaying %s make you feel more productive?",  // 14

            "Could you skip %s this time?",  // 15


            "What’s a better use of time than %s?",  // 16

            "Does %s make today better?",  // 17

            "Is %s the best choice now?",  // 18

            "Could you delay %s a bit?",  // 19

            "Does %s align with your plans?",  // 20

            "Will %s make you feel better?",  // 21

            "Could you try something else instead of %s?",  // 22


            "Is %s helping or distracting you?"  // 23


    };

    /**
     * Set once per instance when today's usage exceeds the computed limit; it gates the 5-minute
     * button's ad and keeps the button swap from running twice.
     */
    private boolean limitCrossed = false;
    /**
     * Static, so it is shared by all instances and readable without one; it tracks whether a popup
     * is in the foreground, since onPause clears it.
     */
    private static boolean isPopupVisible = false;

    /**
     * Delay lengths in milliseconds passed to handleDelayButtonClick; for example 120000 ms is two
     * minutes.
     */
    private static final long TWO_MINUTES = 120000;
    private static final long FIVE_MINUTES = 300000;
    private static final long SIX_MINUTES = 360000;
    private static final long FIFTEEN_MINUTES = 900000;
    private static final long TWENTY_MINUTES = 1200000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_popup);
        delay20MinAD_tv = findViewById(R.id.delay20MinAD_tv);
        delay10MinAD_tv = findViewById(R.id.delay10MinAD_tv);
        delay5MinAD_tv = findViewById(R.id.delay5MinAD_tv);
        // Subscription state is read once here and reused by every ad decision in this activity.
        SharedPreferences sharedPreferencesCheckSub = getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE);
        isUserSubscribed = sharedPreferencesCheckSub.getBoolean("IS_USER_SUBSCRIBED", false);

        if (!isUserSubscribed) {

            InterstitialAdManager.loadAll(this);
            Banner_AdMob.loadBanner(findViewById(R.id.banner), this);

            delay20MinAD_tv.setVisibility(View.VISIBLE);
            delay10MinAD_tv.setVisibility(View.VISIBLE);

        }

        rl_screen_delay = findViewById(R.id.rl_screen_delay);
        blocking_time_popup_layout = findViewById(R.id.blocking_time_popup_layout);
        delayProgressBar = findViewById(R.id.delay_progress_bar);
        animatedText = findViewById(R.id.animated_text);
        // Runs before appName and the usage views are assigned; the countdown path only reaches
        // the usage panel after five seconds, by which time onCreate has finished.
        checkBlockingCondition();
        closePopupAppName = findViewById(R.id.closePopupAppName);
        closePopupAppName_rl = findViewById(R.id.closePopupAppName_rl);
        isPopupVisible = true;

        // Get the popup count from the Intent
        int popupCount = getIntent().getIntExtra("popupCount", 1); // Default to 1 if not set

        // Update the TextView with the app name and popup count
        popupMessageTextView = findViewById(R.id.popupMessageTextView);
        // The same view is looked up again as appNameTextView below and overwritten with the app
        // label, so this text does not stay on screen.
        popupMessageTextView.setText(appName + " is open\nPopup Count: " + popupCount);
        closePopupButton = findViewById(R.id.closePopupButton);
        closePopupButton_ll = findViewById(R.id.closePopupButton_ll);
        closePopupButton.setOnClickListener(view -> {
            Close_PopupButton();
        });
        closePopupButton_ll.setOnClickListener(view -> {
            Close_PopupButton();
        });
        // The appName extra is a package name: it drives the icon and label lookup here and is the
        // suffix of the delay key.
        appName = getIntent().getStringExtra("appName");
        PackageManager packageManager = getPackageManager();
        String appLabel = null;
        Drawable appIcon = null;
        // If the package is not installed, appLabel and appIcon stay null.
        try {
            appIcon = packageManager.getApplicationIcon(appName);
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appName, 0);
            appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must be assigned before displayMotivationalMessage, which reads and writes the message
        // index in these preferences.
        sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        displayMotivationalMessage(appLabel);  // Display a motivational message with the app label

        ((ImageView) findViewById(R.id.popup_app_icon)).setImageDrawable(appIcon);
        appNameTextView = findViewById(R.id.popupMessageTextView);
        appNameTextView.setText(appLabel);
        closePopupAppName.setText(appLabel);
        closePopupAppName_rl.setText(appLabel);
        usageTimeTextView = findViewById(R.id.usageTimeTextView);
        limitTextView = findViewById(R.id.limitTextView);
        progressBar = findViewById(R.id.progressBar);

// ---- Vibration when popup appears ----
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(50); // short 50ms vibration
        }

        delay1MinButton = findViewById(R.id.delay1MinButton);
        delay5MinButton = findViewById(R.id.delay5MinButton);
        delay15MinButton = findViewById(R.id.delay15MinButton);
        delay20MinButton = findViewById(R.id.delay20MinButton);
        min20Not_clickable = findViewById(R.id.min20Not_clickable);

        // Records a TWO_MINUTES delay without any ad.
        delay1MinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDelayButtonClick(TWO_MINUTES);
            }
        });

        delay5MinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 5-minute option costs an ad only after the limit is crossed; before that it
                // is free for unsubscribed users too.
                if (limitCrossed && !isUserSubscribed) {
                    InterstitialAdManager.showIfReady(FullScreenPopupActivity.this);

                }
                handleDelayButtonClick(FIVE_MINUTES);
            }
        });

        delay15MinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 15- and 20-minute options show an ad to unsubscribed users whenever one is
                // ready.
                if (!isUserSubscribed) {
                    InterstitialAdManager.showIfReady(FullScreenPopupActivity.this);
                }
                handleDelayButtonClick(FIFTEEN_MINUTES);
            }
        });

        delay20MinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserSubscribed) {
                    InterstitialAdManager.showIfReady(FullScreenPopupActivity.this);
                }
                handleDelayButtonClick(TWENTY_MINUTES);
            }
        });
        // Always prepares the blocking panel, even when it stays hidden, so both modes are
        // populated.
        AllBlockingPopup();
    }
    /**
     * Switches between the two modes; onResume calls it as well, so returning to the popup
     * re-evaluates the schedule.
     */
    private void checkBlockingCondition() {
        if (isBlockingScheduleActive()){
            Log.d("OverlayService", "isBlockingScheduleActive found");
            blocking_time_popup_layout.setVisibility(View.VISIBLE);
            rl_screen_delay.setVisibility(View.GONE);
        } else {
            blocking_time_popup_layout.setVisibility(View.GONE);
            startCountdownWithTextAnimation();
        }
    }

    /**
     * Sends the user to the launcher rather than back to the intercepted app, then finishes; no
     * delay deadline is written.
     */
    private void Close_PopupButton(){
        isPopupVisible = false;
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
    }
    /**
     * With 24 texts, a stored index of 23 gives (23 + 1) % 24 = 0, wrapping to the first text; the
     * default -1 makes a first run show index 0.
     */
    private void displayMotivationalMessage(String appLabel) {
        // Get the last selected motivational message index from SharedPreferences
        int lastMessageIndex = sharedPreferences.getInt("lastMessageIndex", -1);

        // Cycle through motivational texts (start from the next index in the list)
        int nextMessageIndex = (lastMessageIndex + 1) % motivationalTexts.length;

        // Get the next motivational message from the list
        String message = String.format(motivationalTexts[nextMessageIndex], appLabel);

        // Display the message
        animatedText.setText(message);

        // Save the new message index to SharedPreferences to use as the next starting point
        sharedPreferences.edit().putInt("lastMessageIndex", nextMessageIndex).apply();

        // Animate the display to make it visually appealing
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(animatedText, "alpha", 0f, 1f);
        fadeInAnimator.setDuration(500);
        fadeInAnimator.start();
    }

    /**
     * The bar counts elapsed time up to 5000, about 100 updates at 50 ms ticks. When the timer
     * ends, the delay screen slides up by its own height while fading, and only after that
     * animation ends is it hidden and the usage panel shown.
     */
    private void startCountdownWithTextAnimation() {
        delayProgressBar.setMax(5000);
        delayProgressBar.setProgress(0);

        new CountDownTimer(5000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                delayProgressBar.setProgress((int) (5000 - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                rl_screen_delay.animate()
                        .alpha(0f)
                        .translationYBy(-rl_screen_delay.getHeight())
                        .setDuration(400)
                        .withEndAction(() -> {
                            rl_screen_delay.setVisibility(View.GONE);
                            showPopupWithAnimation();
                        })
                        .start();
            }
        }.start();
    }

    /**
     * Usage data is filled in while the panel is transparent, so the fade-in reveals finished
     * values; a view property animation starts by itself without start().
     */
    private void showPopupWithAnimation() {
        popup_layout = findViewById(R.id.popup_layout);
        popup_layout.setAlpha(0f);
        popup_layout.setVisibility(View.VISIBLE);

        updateUsageInfo();

        popup_layout.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Stores now plus the chosen duration as an absolute deadline: a FIVE_MINUTES press at time T
     * stores T + 300000. apply() writes asynchronously while the activity finishes right away.
     */
    private void handleDelayButtonClick(long delayDurationMillis) {
        SharedPreferences sharedPreferences = getSharedPreferences("UsagePrefs", MODE_PRIVATE);
        long newDelayTime = System.currentTimeMillis() + delayDurationMillis;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(APP_DELAY_KEY + appName, newDelayTime);
        editor.apply();

        isPopupVisible = false;
        finish();
    }

    /**
     * Sums foreground time over the last 7 days from an aggregated query and divides by 7, so 7
     * hours in total averages one hour per day; a package absent from the map averages 0.
     */
    private long get7DayAverageUsage(String packageName) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long end = System.currentTimeMillis();
        long start = end - TimeUnit.DAYS.toMillis(7);
        Map<String, UsageStats> statsMap = usageStatsManager.queryAndAggregateUsageStats(start, end);
        long totalForegroundTime = 0;

        UsageStats usageStats = statsMap.get(packageName);
        if (usageStats != null) {
            totalForegroundTime = usageStats.getTotalTimeInForeground();
        }
        return totalForegroundTime / 7;  // Average over 7 days
    }

    /**
     * Bounds for the computed daily limit: 15 minutes and 140 minutes.
     */
    private static final long MIN_LIMIT = TimeUnit.MINUTES.toMillis(15); // 15 min
    private static final long MAX_LIMIT = TimeUnit.HOURS.toMillis(2) + TimeUnit.MINUTES.toMillis(20);     // 2h 20m
    /**
     * Light users (average up to 40 minutes) get 120% of their average and heavier users get 80%,
     * then the result is clamped. Examples: 30 min gives 36 min; 10 min gives 12, raised to 15; 60
     * min gives 48; 4 h gives 192 min, lowered to 140. The rule jumps at the boundary: 40 min
     * gives 48 but 41 min gives 32.8.
     */
    private long computeDynamicLimit(long averageDailyUsage) {
        long calculatedLimit;

        if (averageDailyUsage <= TimeUnit.MINUTES.toMillis(40)) {
            // Light user; increase the limit by 20%.
            calculatedLimit = (long)(averageDailyUsage * 1.2);
        } else {
            // Heavy user; decrease the limit by 20%.
            calculatedLimit = (long)(averageDailyUsage * 0.8);
        }

        // Clamp the limit between the minimum and maximum bounds.
        if (calculatedLimit < MIN_LIMIT) {
            calculatedLimit = MIN_LIMIT;
        } else if (calculatedLimit > MAX_LIMIT) {
            calculatedLimit = MAX_LIMIT;
        }
        return calculatedLimit;
    }

    /**
     * Today's usage from ScreenUsageHelper is passed on and treated as seconds, while the limit is
     * in milliseconds.
     */
    private void updateUsageInfo() {
        long averageDailyUsage = get7DayAverageUsage(appName);
        long dynamicLimit = computeDynamicLimit(averageDailyUsage);
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long usageTimeToday = ScreenUsageHelper.fetchAppUsageToday(usageStatsManager, appName);
        updateUsageUI(usageTimeToday, dynamicLimit);
    }

    /**
     * The limit is at least MIN_LIMIT, so the division below never divides by zero.
     */
    private void updateUsageUI(long usageTimeInSeconds, long dynamicLimitMillis) {
        long usageTimeInMillis = TimeUnit.SECONDS.toMillis(usageTimeInSeconds);
        // Calculate percentage based on dynamic limit.
        int percentage = (int) ((usageTimeInSeconds * 100000L) / dynamicLimitMillis);
        animateProgressBar(percentage);
        String formattedUsageTime = formatUsageTime(usageTimeInMillis);
        usageTimeTextView.setText(formattedUsageTime);
        String formattedLimitTime = formatUsageTime(dynamicLimitMillis);
        limitTextView.setText(formattedLimitTime);
        // If the app usage time has crossed the dynamic limit,
        // update the UI to show that the limit has been exceeded.
        if (!limitCrossed && usageTimeInMillis > dynamicLimitMillis) {
            limitCrossed = true;
            // Hide the clickable 20-minute button and show the non-clickable one.
            delay20MinButton.setVisibility(View.GONE);
            min20Not_clickable.setVisibility(View.VISIBLE);
            if (!isUserSubscribed){
                // Show an ad placeholder (or any message) to indicate the delay option.
                delay5MinAD_tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Animates from the bar's current progress to the target capped at 101, recoloring the bar on
     * each frame through updateProgressBarColor.
     */
    private void animateProgressBar(int targetPercentage) {
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress",
                progressBar.getProgress(), Math.min(targetPercentage, 101));
        progressAnimator.setDuration(1000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.start();

        progressAnimator.addUpdateListener(valueAnimator -> {
            int progress = (int) valueAnimator.getAnimatedValue();
            updateProgressBarColor(progress);
        });
    }

    /**
     * Below 50 the tint blends from green toward red by progress / 50, so 25 gives the midpoint
     * blend; from 50 up it is fully red.
     */
    private void updateProgressBarColor(int progress) {
        int startColor = Color.parseColor("#00FF0B");  // Green
        int endColor = Color.parseColor("#F4511E");    // Red

        if (progress >= 50) {
            progressBar.setProgressTintList(ColorStateList.valueOf(endColor));
        } else {
            float fraction = progress / 50f;
            int currentColor = (int) new ArgbEvaluator().evaluate(fraction, startColor, endColor);
            progressBar.setProgressTintList(ColorStateList.valueOf(currentColor));
        }
    }

    /**
     * Shows only the largest useful units: 3725000 ms is 3725 s, giving "1h 2m"; 125000 ms gives
     * "2m"; 45000 ms gives "45s". Seconds are dropped once minutes are present.
     */
    private String formatUsageTime(long usageTimeInMillis) {
        long seconds = usageTimeInMillis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return seconds + "s";
        }
    }

    public static boolean isPopupCurrentlyVisible() {
        return isPopupVisible;
    }

    /**
     * Back behaves like the close buttons: the user lands on the launcher instead of the
     * intercepted app.
     */
    @Override
    public void onBackPressed() {
        isPopupVisible = false;
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("FullScreenPopupActivity", "Popup dismissed or destroyed.");
        // Clears the shared flag even when the activity is destroyed without going through an exit
        // path.
        setPopupCurrentlyVisible(false);
    }

    public static void setPopupCurrentlyVisible(boolean isVisible) {
        isPopupVisible = isVisible;
    }

    /**
     * Shows the already loaded interstitial, if there is one; when it is dismissed, the loaded
     * reference is cleared and a new ad is requested for the next call.
     */
    private void showInterstitialAd() {
        if (null != InterstitialAd_AdMob.loadedAd) {
            InterstitialAd_AdMob.loadedAd.show(FullScreenPopupActivity.this);
            InterstitialAd_AdMob.loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    InterstitialAd_AdMob.loadedAd = null;
                    InterstitialAd_AdMob.loadIntAds(getApplicationContext());
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Called each time the activity is visible

        checkBlockingCondition();
        // Restores the flag cleared by onPause.
        isPopupVisible = true;

        // Check tasks status
        TaskStorage taskStorage = new TaskStorage(this);
        tv_tasks_status = findViewById(R.id.tv_tasks_status);
        ll_check_tasks_status = findViewById(R.id.ll_check_tasks_status);

        // Click listener only needs to be set once, but safe to re-set
        ll_check_tasks_status.setOnClickListener(v -> {
            Intent intent = new Intent(FullScreenPopupActivity.this, MainActivity.class);
            intent.putExtra("openFragment", "todo_task");
            startActivity(intent);
            finish();
        });

        // A null or empty message hides the row entirely.
        String tasksStatus = taskStorage.getTodayTaskStatusMessage();
        if (!TextUtils.isEmpty(tasksStatus)) {
            ll_check_tasks_status.setVisibility(View.VISIBLE);
            tv_tasks_status.setText(tasksStatus);
        } else {
            ll_check_tasks_status.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the blocking panel from intent extras and wires its override and close buttons;
     * emergencyUses defaults to 4 when the extra is absent.
     */
    private void AllBlockingPopup(){
        // Get extras from intent

        Intent intent = getIntent();
        emergencyUses = intent.getIntExtra(EXTRA_EMERGENCY_USES, 4);
        blockedAppName = intent.getStringExtra(EXTRA_BLOCKED_APP_NAME);
        blockTimeRange = intent.getStringExtra(EXTRA_BLOCK_TIME_RANGE);
        blockId = intent.getIntExtra("blockId", -1);
        tvPopupTitle = findViewById(R.id.tvPopupTitle);
        tvPopupEmoji = findViewById(R.id.tvPopupEmoji);
        tvPopupMessage = findViewById(R.id.tvPopupMessage);
        LinearLayout btnPopupOverride = findViewById(R.id.btnPopupOverride);
        LinearLayout btnBlockPopupClose = findViewById(R.id.btnBlockPopupClose);
        progressBar_blockTime = findViewById(R.id.progressBar_blockTime);
        startTimeTv = findViewById(R.id.startTime_tv);
        endTimeTv = findViewById(R.id.endTime_tv);
        min6AD_tv = findViewById(R.id.min6AD_tv);
        closeBlockPopupAppName = findViewById(R.id.closeBlockPopupAppName);

        // Get extras
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String emoji = getIntent().getStringExtra(EXTRA_EMOJI);
        // A missing or empty emoji falls back to a default.
        if (emoji == null || emoji.isEmpty()) {
            emoji = "😴";
        }


        tvPopupEmoji.setText(emoji);
        tvPopupTitle.setText(title);
        PackageManager pm = getPackageManager();
        if (!isUserSubscribed){
            min6AD_tv.setVisibility(View.VISIBLE);
        }
        // This local shadows the field appName; the field keeps the package name used for the
        // delay key.
        String appName = "Unknown App";
        if (blockedAppName != null && !blockedAppName.isEmpty()) {
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(blockedAppName, 0);
                appName = pm.getApplicationLabel(appInfo).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Show it in the UI

        closeBlockPopupAppName.setText(appName);


        // Expects a range such as "22:00 - 06:00" with exactly one hyphen; each side is trimmed
        // before display.
        if (blockTimeRange != null && blockTimeRange.contains("-")) {
            String[] times = blockTimeRange.split("-");
            if (times.length == 2) {
                String startTimeText = times[0].trim();
                String endTimeText = times[1].trim();
                startTimeTv.setText(startTimeText);
                endTimeTv.setText(endTimeText);
            }
        }

        String message = "Emergency uses " + emergencyUses + " left";
        tvPopupMessage.setText(message);

        // Handle buttons
        btnPopupOverride.setOnClickListener(v -> {
            if (emergencyUses > 0) {
                emergencyUses--;
                isPopupVisible = false;

                // The database write runs on its own thread so the UI thread is not blocked; the
                // activity can finish before the write completes.
                new Thread(() -> {
                    AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                    db.timeBlockDao().updateEmergencyCount(blockId, emergencyUses);
                }).start();

                handleDelayButtonClick(SIX_MINUTES);
                if (!isUserSubscribed){
                    InterstitialAdManager.showIfReady(FullScreenPopupActivity.this);
                }

            } else {
                // Reached once the count is zero; no delay is recorded and the popup stays open.
                Toast.makeText(this, "Emergency are used up", Toast.LENGTH_SHORT).show();
            }
        });

        btnBlockPopupClose.setOnClickListener(v -> {

            Close_PopupButton();
        });



        if (blockTimeRange != null && blockTimeRange.contains("-")) {
            String[] times = blockTimeRange.split("-");
            if (times.length == 2) {
                String startTimeText = times[0].trim();
                String endTimeText = times[1].trim();

                // Parses hours and minutes on both ends into today's calendar times; a non-numeric
                // part is caught and leaves the bar unchanged.
                try {

                    // parse hour and minute of both ends
                    String[] startTimeParts = startTimeText.split(":");
                    int startHour = Integer.parseInt(startTimeParts[0]);
                    int startMinute = Integer.parseInt(startTimeParts[1]);

                    String[] endTimeParts = endTimeText.split(":");
                    int endHour = Integer.parseInt(endTimeParts[0]);
                    int endMinute = Integer.parseInt(endTimeParts[1]);

                    Calendar nowCal = Calendar.getInstance();

                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
                    startCalendar.set(Calendar.MINUTE, startMinute);
                    startCalendar.set(Calendar.SECOND, 0);
                    startCalendar.set(Calendar.MILLISECOND, 0);

                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
                    endCalendar.set(Calendar.MINUTE, endMinute);
                    endCalendar.set(Calendar.SECOND, 0);
                    endCalendar.set(Calendar.MILLISECOND, 0);

                    // If end is before start, adjust properly
                    if (endCalendar.getTimeInMillis() <= startCalendar.getTimeInMillis()) {
                        if (nowCal.before(endCalendar)) {
                            // We are already past midnight, so start was yesterday
                            startCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        } else {
                            // Otherwise the block ends tomorrow
                            endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    }

                    long totalBlockDuration = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                    long elapsedDuration = nowCal.getTimeInMillis() - startCalendar.getTimeInMillis();

                    // The percentage stays 0 when the span is not positive, and clamping covers
                    // times outside the range.
                    int percentage = 0;
                    if (totalBlockDuration > 0) {
                        percentage = (int) ((elapsedDuration * 100) / totalBlockDuration);
                    }

                    // In case of weird values
                    if (percentage < 0) percentage = 0;
                    if (percentage > 100) percentage = 100;

                    progressBar_blockTime.setProgress(percentage);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the database query off the calling thread but waits at most 500 ms for it; a timeout or
     * any exception counts as no active block, and shutdown does not interrupt a query still
     * running.
     */
    private boolean isBlockingScheduleActive() {
        AppDatabase db = AppDatabase.getInstance(getApplicationContext());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<TimeBlockEntity> blocks = db.timeBlockDao().getAllTimeBlocksSync();
                // Formatting and then parsing now with HH:mm drops the date, so now and each
                // block's times are compared as times of day on the same reference day.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date currentTime = sdf.parse(sdf.format(java.util.Calendar.getInstance().getTime()));
                String currentDay = DayUtils.getCurrentDayAbbreviation();


                if (blocks != null) {
                    for (TimeBlockEntity block : blocks) {
                        // Blocks not scheduled for today's day abbreviation are skipped.
                        if (!DayUtils.isDaySelected(block.getDays(), currentDay)) continue;

                        Date startTime = sdf.parse(block.getStartTime());
                        Date endTime = sdf.parse(block.getEndTime());
                        boolean isWithinTimeRange = false;

                        // True only when end is strictly later than start.
                        boolean endsAfterStart = !endTime.before(startTime) && !endTime.equals(startTime);

                        if (endsAfterStart) {
                            // e.g., 13:00 - 16:00
                            if (currentTime.compareTo(startTime) >= 0 && currentTime.compareTo(endTime) < 0) {
                                isWithinTimeRange = true;
                            }
                        } else {
                            // e.g., 22:00 - 04:00, crosses midnight
                            if (currentTime.compareTo(startTime) >= 0 || currentTime.compareTo(endTime) < 0) {
                                isWithinTimeRange = true;
                            }
                        }

                        // The first matching block ends the search; the order of the blocks does
                        // not change the result.
                        if (isWithinTimeRange) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        boolean isActive = false;
        try {
            isActive = future.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        return isActive;
    }


    /**
     * Only a "dismiss" action is handled; setIntent is not called, so getIntent() keeps returning
     * the original extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && "dismiss".equals(intent.getStringExtra("action"))) {
            finish(); // Close popup when requested from another activity
        }
    }
    /**
     * Clears the flag whenever the popup leaves the foreground, including when a delay or override
     * finishes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPopupVisible = false;
    }

}

/*
 * Runs a minimal home screen that shows the clock, battery level, today's screen time, three
 * user-chosen work apps and a daily streak, and routes taps and swipes to other screens. onCreate
 * binds views and listeners and restores the visibility flags. onResume starts the per-minute
 * clock refresh and the battery receiver, reloads the work apps, rechecks whether this package is
 * the default home app, advances the streak and shows screen time. onPause stops both the clock
 * and the receiver. State lives in three preference stores: the default one for work apps, streak
 * and milestone flags, a named one for button visibility, and a subscription store that decides
 * whether ads load and show.
 */
package com.fenvanor.ai.Activitys;

import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.Ads.InterstitialAd_AdMob;
import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.Fragments.StreakDialogFragment;
import com.fenvanor.ai.Others.BatteryCircleView;
import com.fenvanor.ai.R;
import com.fenvanor.ai.ScreenUsageHelper;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Home-screen activity whose state is split between view fields set in onCreate and preference
 * values reread on each resume.
 */
public class MinimalisticActivity extends AppCompatActivity {

    private static final String TAG = "MinimalisticActivityLauncher";
    /**
     * Window in milliseconds within which a second back press counts as a double press.
     */
    private static final int BACK_PRESS_INTERVAL = 2000;
    /**
     * Name of the separate preference file that holds only the two button-visibility flags;
     * everything else uses the default preferences.
     */
    private static final String PREFS_NAME = "MinimalisticPrefs";
    private static final String KEY_ALL_APPS_VIS = "llAllAppsVisible";
    private static final String KEY_OPEN_APP_VIS = "llOpenAppVisible";
    /**
     * Prefix for per-milestone flags, e.g. a streak of 7 uses "shown_milestone_7", so each
     * milestone dialog appears at most once while that flag stays stored.
     */
    private static final String PREF_SHOWN_PREFIX = "shown_milestone_";
    /**
     * Preference keys for the three work-app slots; each value is a package name, and a missing or
     * empty value hides the slot.
     */
    public static final String PREF_WORK_APP_1 = "pref_work_app_1";
    public static final String PREF_WORK_APP_2 = "pref_work_app_2";
    public static final String PREF_WORK_APP_3 = "pref_work_app_3";
    /**
     * Streak count (int), date of the last counted day, and the day a freeze began; both dates are
     * stored as ISO local-date text such as yyyy-MM-dd so LocalDate.parse can read them back.
     */
    public static final String PREF_STREAK_COUNT = "pref_streak_count";
    public static final String PREF_LAST_STREAK_DATE = "pref_last_streak_date";
    public static final String PREF_STREAK_FREEZE_START_DATE = "pref_streak_freeze_start_date";
    /**
     * Streak counts that trigger a one-time celebration dialog in checkForMilestone; lookups are
     * by exact value, so a count jumping past a milestone skips it.
     */
    private static final Set<Integer> STREAK_MILESTONES = new HashSet<>(Arrays.asList(3, 7, 14, 21, 30, 45, 60,
            75, 90, 105, 120, 150, 180, 210, 240, 270, 300, 330, 365,
            547, 730, 912, 1095));
    private LinearLayout llAllApps;
    private LinearLayout ll_open_app;
    private LinearLayout ll_Launcher;
    private TextView buttonAllApps;
    private ImageButton imageButtonPhone;
    private ImageButton imageButtonCamera;
    private ImageButton imageButtonGoogle;
    private TextView textViewTime;
    private TextView textViewDate;
    private TextView screen_usage_tv;
    private TextView textViewStreakMain;
    /**
     * Cached subscription flag; read in onCreate and again in onResume, and consulted by the
     * all-apps click and the left swipe before showing an interstitial.
     */
    private boolean isUserSubscribed;
    private TextView openAllApp_AD_tv;
    private BatteryCircleView batteryView;
    private TextView textViewWorkApp1;
    private TextView textViewWorkApp2;
    private TextView textViewWorkApp3;
    private LinearLayout ll_buttonSetDefaultLauncher;
    private ImageView ivToggleAllApps;
    private ImageView ivToggleOpenApp;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    private Handler timeHandler;
    private Runnable timeRunnable;
    private SharedPreferences sharedPreferences;
    private PackageManager packageManager;
    private GestureDetectorCompat gestureDetector;
    private BroadcastReceiver batteryReceiver;
    private SharedPreferences prefs;
    /**
     * In-memory copies of the two visibility flags; the toggle methods flip these and then write
     * them to prefs, so the field and the stored value stay equal.
     */
    private boolean isAllAppsVisible;
    private boolean isOpenAppVisible;
    Toast exitToast;
    /**
     * Time of the last back press in epoch milliseconds; starts at 0, so the very first press
     * never qualifies as a double press.
     */
    private long backPressedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing plus FLAG_FULLSCREEN hide the status bar; WindowInsetsHelper below
        // then pads the root layout so content clears the system bars.
        EdgeToEdge.enable(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_minimalistic);

        ll_Launcher = findViewById(R.id.ll_Launcher);
        openAllApp_AD_tv = findViewById(R.id.openAllApp_AD_tv);

        WindowInsetsHelper.applyWindowInsets(ll_Launcher);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));

        // Unsubscribed users get ads loaded up front and the ad hint label shown; subscribed users
        // see neither.
        isUserSubscribed = getSharedPreferences("app_prefs_sub", MODE_PRIVATE).getBoolean("IS_USER_SUBSCRIBED", false);
        if (!isUserSubscribed) {
            InterstitialAdManager.loadAll(this);
            openAllApp_AD_tv.setVisibility(View.VISIBLE);
        } else {
            openAllApp_AD_tv.setVisibility(View.GONE);
        }

        packageManager = getPackageManager();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        ivToggleAllApps = findViewById(R.id.ivToggleAllApps);

        textViewTime = findViewById(R.id.textViewTime);
        textViewDate = findViewById(R.id.textViewDate);
        textViewStreakMain = findViewById(R.id.textViewStreakMain);
        batteryView = findViewById(R.id.batteryView);
        textViewWorkApp1 = findViewById(R.id.textViewWorkApp1);
        textViewWorkApp2 = findViewById(R.id.textViewWorkApp2);
        textViewWorkApp3 = findViewById(R.id.textViewWorkApp3);
        llAllApps = findViewById(R.id.ll_buttonAllApps);
        ll_buttonSetDefaultLauncher = findViewById(R.id.ll_buttonSetDefaultLauncher);
        ll_open_app = findViewById(R.id.ll_open_app);
        screen_usage_tv = findViewById(R.id.screen_usage_tv);
        imageButtonPhone = findViewById(R.id.imageButtonPhone);
        imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
        imageButtonCamera = findViewById(R.id.imageButtonCamera);

        // The time pattern yields e.g. "9:05 pm" or "9:05 PM" depending on locale, and
        // updateTimeAndDate uppercases it so the marker is always capitals.
        timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        timeHandler = new Handler(Looper.getMainLooper());
        // Self-rescheduling tick: each run redraws the clock and posts itself again 60000 ms
        // later; onResume starts it and onPause removes it, so no ticks run while paused.
        // Refreshes are spaced from resume time, not aligned to the wall-clock minute.
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimeAndDate();
                timeHandler.postDelayed(this, 60000);
            }
        };

        // Opens the app drawer first and then asks the ad manager to show an interstitial if one
        // is ready, only for unsubscribed users; the left swipe does the same.
        llAllApps.setOnClickListener(v -> {
            Intent intent = new Intent(MinimalisticActivity.this, AppDrawerActivity.class);
            startActivity(intent);
            if (!isUserSubscribed) {
                InterstitialAdManager.showIfReady(MinimalisticActivity.this);
            }
        });


        // ACTION_DIAL opens the dialer without placing a call; a device with no dialer throws
        // ActivityNotFoundException, which becomes a toast.
        imageButtonPhone.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MinimalisticActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        });

        // resolveActivity returns null when no camera app handles the still-image intent, so the
        // toast path replaces a crash.
        imageButtonCamera.setOnClickListener(v -> {
            Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(MinimalisticActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        });

        // Pinning the package restricts the web-search intent to that one app; if it is not
        // installed the intent resolves to null and a toast is shown.
        imageButtonGoogle.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.setPackage("com.google.android.googlequicksearchbox");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(MinimalisticActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        });

        ll_buttonSetDefaultLauncher.setOnClickListener(v -> openHomeScreenSettings());

        ll_open_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MinimalisticActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        ivToggleOpenApp = findViewById(R.id.ivToggleOpenApp);

        // Both visibility flags default to true, so on first launch the all-apps and open-app
        // buttons are visible.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isAllAppsVisible = prefs.getBoolean(KEY_ALL_APPS_VIS, true);
        isOpenAppVisible = prefs.getBoolean(KEY_OPEN_APP_VIS, true);

        llAllApps.setVisibility(isAllAppsVisible ? View.VISIBLE : View.GONE);
        ll_open_app.setVisibility(isOpenAppVisible ? View.VISIBLE : View.GONE);

        ivToggleAllApps.setOnClickListener(v -> toggleAllAppsVisibility());

        ivToggleOpenApp.setOnClickListener(v -> toggleOpenAppVisibility());

        setupBatteryReceiver();
        loadWorkApps();

        // The detector sees touches on the root layout only; a fling over a child view that
        // consumes its own touches never reaches it.
        gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener());
        ll_Launcher.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        // Shows the stored streak immediately; onResume updates and redraws it afterwards.
        displayCurrentStreak();
    }

    ////////////////////////////////////////Screen usage start

    private String formatTime(long totalSeconds) {
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return totalSeconds + "s";
        }
    }

    ////////////////////////////////////////Screen usage end

    private void openHomeScreenSettings() {
        // Opens the system screen where the user picks the default home app; devices without that
        // screen fall into the catch.
        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot open Home settings", e);
            Toast.makeText(this, "Could not open Home settings screen.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the HOME intent with MATCH_DEFAULT_ONLY and compares the resolved package with
     * ours. When no default home app is chosen, the system chooser is what resolves, its package
     * differs, and the result is false.
     */
    private boolean isMyAppLauncherDefault() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return getPackageName().equals(resolveInfo.activityInfo.packageName);
        }
        return false;
    }

    /**
     * Runs on every resume, so the set-as-default button disappears as soon as the user returns
     * after making this the home app.
     */
    private void checkAndShowSetDefaultButton() {
        if (!isMyAppLauncherDefault()) {
            ll_buttonSetDefaultLauncher.setVisibility(View.VISIBLE);
        } else {
            ll_buttonSetDefaultLauncher.setVisibility(View.GONE);
        }
    }

    private void updateTimeAndDate() {
        Calendar calendar = Calendar.getInstance();
        // Both strings come from a single Calendar reading, so time and date cannot disagree
        // across midnight.
        String formattedTime = timeFormat.format(calendar.getTime()).toUpperCase(Locale.getDefault());
        textViewTime.setText(formattedTime);
        textViewDate.setText(dateFormat.format(calendar.getTime()));
    }

    private void setupBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onResume delivers the
        // current level at once. The level is scaled to a percentage, e.g. level 90 with scale 200
        // gives 45; a missing extra (-1) leaves the view unchanged, and a scale of 0 is not
        // guarded.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level != -1 && scale != -1) batteryView.setLevel((int) (((float) level / scale) * 100));
            }
        };
    }

    /**
     * Called from onCreate, onResume and after a removal, so each slot always reflects the current
     * preference values.
     */
    private void loadWorkApps() {
        loadAndSetupWorkApp(PREF_WORK_APP_1, textViewWorkApp1);
        loadAndSetupWorkApp(PREF_WORK_APP_2, textViewWorkApp2);
        loadAndSetupWorkApp(PREF_WORK_APP_3, textViewWorkApp3);
    }

    /**
     * Three outcomes per slot: no stored package hides it, a package the PackageManager no longer
     * finds shows "App not found" with no actions, and a found package shows its label with tap to
     * launch and long-press to remove. Listeners are cleared explicitly in the first two cases
     * because the same TextView is reused across reloads and would otherwise keep an old package's
     * handlers.
     */
    private void loadAndSetupWorkApp(String prefKey, @NonNull TextView textView) {
        String packageName = sharedPreferences.getString(prefKey, null);
        if (packageName != null && !packageName.isEmpty()) {
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                CharSequence appLabel = packageManager.getApplicationLabel(appInfo);
                textView.setText(appLabel);
                textView.setOnClickListener(v -> launchApp(packageName));
                // The label is captured once here so the long-press dialog names the app as it was
                // when the slot loaded.
                final String finalAppName = appLabel.toString();
                textView.setOnLongClickListener(v -> {
                    showRemoveConfirmationDialog(prefKey, finalAppName);
                    return true;
                });
                textView.setVisibility(View.VISIBLE);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Work app not found (package removed?): " + packageName);
                textView.setText("App not found");
                textView.setOnClickListener(null);
                textView.setOnLongClickListener(null);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setVisibility(View.GONE);
            textView.setOnClickListener(null);
            textView.setOnLongClickListener(null);
        }
    }

    private void showRemoveConfirmationDialog(String prefKey, String appName) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_remove_app_mini, null);
        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        TextView messageTextView = dialogView.findViewById(R.id.dialog_message);
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
        Button removeButton = dialogView.findViewById(R.id.btn_remove);

        titleTextView.setText("Work App");
        messageTextView.setText("Remove '" + appName + "' from this slot?");

        // The dialog uses a custom layout, and its window background is set transparent so only
        // the layout's own shape shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        cancelButton.setOnClickListener(v -> alertDialog.dismiss());
        removeButton.setOnClickListener(v -> {
            removeWorkApp(prefKey);
            alertDialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so the
     * loadWorkApps call right after already sees the slot as empty and hides it.
     */
    private void removeWorkApp(String prefKey) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(prefKey);
        editor.apply();
        Toast.makeText(this, "App removed from work slot", Toast.LENGTH_SHORT).show();
        loadWorkApps();
    }

    private void launchApp(String packageName) {
        // getLaunchIntentForPackage returns null for a package with no launchable activity, such
        // as one uninstalled since the slot was loaded.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "App could not be launched", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error launching app: " + packageName, e);
            }
        } else {
            Toast.makeText(this, "App not found or cannot be launched", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "No launch intent found for: " + packageName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a subscription value changed while this screen was paused
        // takes effect here without recreating the activity.
        isUserSubscribed = getSharedPreferences("app_prefs_sub", MODE_PRIVATE).getBoolean("IS_USER_SUBSCRIBED", false);

        if (!isUserSubscribed) {
            InterstitialAd_AdMob.loadIntAds(this);
            openAllApp_AD_tv.setVisibility(View.VISIBLE);
        } else {
            openAllApp_AD_tv.setVisibility(View.GONE);
        }
        // Posting immediately draws the clock at once instead of waiting a minute; the runnable
        // then keeps itself going.
        timeHandler.post(timeRunnable);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        loadWorkApps();
        checkAndShowSetDefaultButton();
        // The streak must be updated before it is displayed, otherwise the label would show the
        // count from before today's check.
        updateStreakIfNeeded();
        displayCurrentStreak();
//        screen usage stats
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long totalScreenTimeToday = ScreenUsageHelper.fetchTotalScreenTimeToday(usageStatsManager);
        screen_usage_tv.setText(formatTime(totalScreenTimeToday));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the post and the register in onResume; each resume re-registers, so each pause
        // must undo both.
        timeHandler.removeCallbacks(timeRunnable);
        unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onBackPressed() {
        // Double-press rule: e.g. presses at t=0 and t=1500 ms open the main app and finish this
        // screen, while presses 2500 ms apart only show the toast twice. The timestamp is reset on
        // every press, so each lone press starts a new window.
        if (backPressedTime + BACK_PRESS_INTERVAL > System.currentTimeMillis()) {
            if (exitToast != null) exitToast.cancel();
            Intent intent = new Intent(MinimalisticActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            exitToast = Toast.makeText(this, "Press back again to open FenvaNor", Toast.LENGTH_SHORT);
            exitToast.show();
        }
        backPressedTime = System.currentTimeMillis();
        // Back also dismisses the all-apps toggle icon if it is showing.
        if (ivToggleAllApps.getVisibility() == View.VISIBLE) ivToggleAllApps.setVisibility(View.GONE);
    }

    private void onSwipeRight() {
        Intent intent = new Intent(this, MainActivity.class);
        // The extra asks MainActivity to open its screen-usage fragment directly.
        intent.putExtra("openFragment", "screen_usage_fg");
        startActivity(intent);
    }

    private void onSwipeLeft() {
        Intent intent = new Intent(MinimalisticActivity.this, AppDrawerActivity.class);
        startActivity(intent);
        if (!isUserSubscribed) {
            InterstitialAdManager.showIfReady(MinimalisticActivity.this);
        }
    }

    /**
     * A swipe up only reveals the two toggle icons; dispatchTouchEvent hides them again on the
     * next touch outside them.
     */
    private void onSwipeUp() {
        showToggleIcon();
    }

    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both limits are in pixels and pixels per second, so a fling must travel more than 100 px
         * along its main axis and move faster than 100 px/s.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The larger of the two deltas picks the axis: e.g. dx = -180, dy = 40 is a left
            // swipe. Screen y grows downward, so a negative dy is an upward swipe; a downward
            // swipe is still consumed but does nothing.
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) onSwipeRight();
                else onSwipeLeft();
                return true;
            } else if (Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY < 0) onSwipeUp();
                return true;
            }
            return false;
        }
    }

    // --- streak code start ---
    private void updateStreakIfNeeded() {
        // The Context overload is used here; it logs its decision, unlike the no-argument check
        // used for the button.
        boolean isDefault = isMyAppLauncherDefault(this);
        LocalDate todayDate = LocalDate.now();
        String todayStr = todayDate.format(DateTimeFormatter.ISO_LOCAL_DATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        int currentStreak = sharedPreferences.getInt(PREF_STREAK_COUNT, 0);
        String lastActiveDateStr = sharedPreferences.getString(PREF_LAST_STREAK_DATE, null);
        String freezeStartDateStr = sharedPreferences.getString(PREF_STREAK_FREEZE_START_DATE, null);

        // Checks the count read before today's update, so a milestone reached today shows its
        // dialog on a later resume.
        checkForMilestone(currentStreak);

        Log.d(TAG, "Streak Check - Today: " + todayStr + ", isDefault: " + isDefault + ", Current Streak: " + currentStreak + ", Last Active Date: " + lastActiveDateStr + ", Freeze Start Date: " + freezeStartDateStr);

        // Not default: the first such resume starts a freeze dated today, provided there is a
        // streak or a last date to keep. Freeze begun on day D: resumes on D and D+1 keep the
        // streak, and a resume on D+2 or later resets it to 0 and clears both dates. A non-default
        // resume always returns without counting the day. An unreadable freeze date resets the
        // streak at once.
        if (!isDefault) {
            if (freezeStartDateStr == null) {
                if (currentStreak > 0 || lastActiveDateStr != null) {
                    Log.i(TAG, "Launcher not default. Starting 2-day freeze period from today.");
                    editor.putString(PREF_STREAK_FREEZE_START_DATE, todayStr);
                    editor.apply();
                } else {
                    Log.d(TAG, "Launcher not default, but streak was already 0. No action needed.");
                }
            } else {
                try {
                    LocalDate freezeStartDate = LocalDate.parse(freezeStartDateStr);
                    long daysElapsedSinceFreezeStart = ChronoUnit.DAYS.between(freezeStartDate, todayDate);
                    Log.d(TAG, "Launcher not default. Freeze started on: " + freezeStartDateStr + ". Days elapsed: " + daysElapsedSinceFreezeStart);

                    if (daysElapsedSinceFreezeStart >= 2) {
                        Log.i(TAG, "Freeze period exceeded (>= 2 days). Resetting streak to 0.");
                        editor.putInt(PREF_STREAK_COUNT, 0);
                        editor.remove(PREF_LAST_STREAK_DATE);
                        editor.remove(PREF_STREAK_FREEZE_START_DATE);
                        editor.apply();
                    } else {
                        Log.d(TAG, "Launcher still not default, but within freeze period.");
                    }
                } catch (DateTimeParseException e) {
                    Log.e(TAG, "Error parsing freeze start date '" + freezeStartDateStr + "'. Resetting streak.", e);
                    editor.putInt(PREF_STREAK_COUNT, 0);
                    editor.remove(PREF_LAST_STREAK_DATE);
                    editor.remove(PREF_STREAK_FREEZE_START_DATE);
                    editor.apply();
                }
            }
            return;
        } else {
            // Becoming default again ends any freeze; the stored count and last date are
            // untouched, so the gap is then judged by the missed-days rule below.
            if (freezeStartDateStr != null) {
                Log.i(TAG, "Launcher is default again. Clearing freeze start date.");
                editor.remove(PREF_STREAK_FREEZE_START_DATE);
                editor.apply();
            }
        }

        // No last date means a fresh start at 1, e.g. on first use or after a freeze reset, which
        // removes the date.
        if (lastActiveDateStr == null) {
            Log.i(TAG, "Launcher is default. No previous date found. Starting streak at 1.");
            editor.putInt(PREF_STREAK_COUNT, 1);
            editor.putString(PREF_LAST_STREAK_DATE, todayStr);
            editor.apply();
            return;
        }

        // Only one increment per calendar day, however many times the screen resumes.
        if (lastActiveDateStr.equals(todayStr)) {
            Log.d(TAG, "Launcher is default. Streak already updated for today.");
            return;
        }

        try {
            LocalDate lastActiveDate = LocalDate.parse(lastActiveDateStr);
            // Last day D: today D+1 increments. Today D+3 gives missedDays 3 - 1 = 2, within
            // grace, so the count is kept unchanged and only the date moves to today. Today D+4
            // gives 3 missed days and restarts at 1. Today before D, as after a clock change, also
            // restarts at 1.
            if (todayDate.isEqual(lastActiveDate.plusDays(1))) {
                int newStreak = currentStreak + 1;
                Log.i(TAG, "Launcher is default. Consecutive day! Incrementing streak to " + newStreak);
                editor.putInt(PREF_STREAK_COUNT, newStreak);
                editor.putString(PREF_LAST_STREAK_DATE, todayStr);
                editor.apply();
            } else if (todayDate.isAfter(lastActiveDate.plusDays(1))) {
                long missedDays = ChronoUnit.DAYS.between(lastActiveDate, todayDate) - 1;
                Log.d(TAG, "Launcher is default. Missed days detected. Last active: " + lastActiveDateStr + ". Days missed: " + missedDays);
                if (missedDays <= 2) {
                    Log.i(TAG, "Within 2-day missed grace period. Preserving streak (" + currentStreak + "), updating last active date to today.");
                    editor.putString(PREF_LAST_STREAK_DATE, todayStr);
                    editor.apply();
                } else {
                    Log.i(TAG, "Missed days grace period exceeded (> 2 days). Resetting streak to 1.");
                    editor.putInt(PREF_STREAK_COUNT, 1);
                    editor.putString(PREF_LAST_STREAK_DATE, todayStr);
                    editor.apply();
                }
            } else {
                Log.w(TAG, "Launcher is default. Today (" + todayStr + ") is not after last active date (" + lastActiveDateStr + "). Resetting streak to 1.");
                editor.putInt(PREF_STREAK_COUNT, 1);
                editor.putString(PREF_LAST_STREAK_DATE, todayStr);
                editor.apply();
            }
        } catch (DateTimeParseException e) {
            Log.e(TAG, "Error parsing last active date '" + lastActiveDateStr + "'. Resetting streak.", e);
            editor.putInt(PREF_STREAK_COUNT, 1);
            editor.putString(PREF_LAST_STREAK_DATE, todayStr);
            editor.remove(PREF_STREAK_FREEZE_START_DATE);
            editor.apply();
        }
    }

    /**
     * The flag is written right after the dialog is shown and is never cleared here, so a
     * milestone reached again after a reset does not show again.
     */
    private void checkForMilestone(int streak) {
        if (STREAK_MILESTONES.contains(streak)) {
            String milestoneKey = PREF_SHOWN_PREFIX + streak;
            if (!sharedPreferences.getBoolean(milestoneKey, false)) {
                StreakDialogFragment streakDialog = StreakDialogFragment.newInstance(streak);
                streakDialog.show(getSupportFragmentManager(), "streak_" + streak);
                sharedPreferences.edit().putBoolean(milestoneKey, true).apply();
            }
        }
    }

    private boolean isMyAppLauncherDefault(Context context) {
        final PackageManager pm = context.getPackageManager();
        // The component is used only for its package name, which is this app's own package, so the
        // check is equivalent to the no-argument version above.
        ComponentName componentName = new ComponentName(context, MainActivity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            boolean isDefault = componentName.getPackageName().equals(resolveInfo.activityInfo.packageName);
            Log.d(TAG, "Is default launcher check: " + isDefault + " (Default: " + resolveInfo.activityInfo.packageName + ", Ours: " + componentName.getPackageName() + ")");
            return isDefault;
        }
        Log.w(TAG, "Could not determine default launcher.");
        return false;
    }

    private void displayCurrentStreak() {
        // Guarded because the views and preferences are assigned in onCreate; %d with the default
        // locale renders the digits as that locale writes them.
        if (textViewStreakMain != null && sharedPreferences != null) {
            int currentStreak = sharedPreferences.getInt(PREF_STREAK_COUNT, 0);
            textViewStreakMain.setText(String.format(Locale.getDefault(), "%d", currentStreak));
        }
    }

    /**
     * Shows the statically held ad if one is loaded; on dismissal the static reference is cleared
     * and a new ad is requested with the application context, so nothing holds on to this
     * activity.
     */
    private void showInterstitialAd() {
        if (InterstitialAd_AdMob.loadedAd != null) {
            InterstitialAd_AdMob.loadedAd.show(this);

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

    // --- streak code end ---

    private void showToggleIcon() {
        ivToggleAllApps.setImageResource(isAllAppsVisible ? R.drawable.delete : R.drawable.add_multiple);
        ivToggleAllApps.setVisibility(View.VISIBLE);
        ivToggleOpenApp.setImageResource(isOpenAppVisible ? R.drawable.delete : R.drawable.add_multiple);
        ivToggleOpenApp.setVisibility(View.VISIBLE);
    }

    /**
     * Flips the flag, applies it to the button and icon, and persists it so onCreate restores the
     * same state next launch.
     */
    private void toggleAllAppsVisibility() {
        isAllAppsVisible = !isAllAppsVisible;
        llAllApps.setVisibility(isAllAppsVisible ? View.VISIBLE : View.GONE);
        ivToggleAllApps.setImageResource(isAllAppsVisible ? R.drawable.delete : R.drawable.add_multiple);
        prefs.edit().putBoolean(KEY_ALL_APPS_VIS, isAllAppsVisible).apply();
    }

    private void toggleOpenAppVisibility() {
        isOpenAppVisible = !isOpenAppVisible;
        ll_open_app.setVisibility(isOpenAppVisible ? View.VISIBLE : View.GONE);
        ivToggleOpenApp.setImageResource(isOpenAppVisible ? R.drawable.delete : R.drawable.add_multiple);
        prefs.edit().putBoolean(KEY_OPEN_APP_VIS, isOpenAppVisible).apply();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ivToggleAllApps.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            ivToggleAllApps.getLocationOnScreen(location);
            float x = ev.getRawX();
            float y = ev.getRawY();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (x < location[0] || x > location[0] + ivToggleAllApps.getWidth() || y < location[1] || y > location[1] + ivToggleAllApps.getHeight()) {
                    ivToggleAllApps.setVisibility(View.GONE);
                }
            }
        }
        if (ivToggleOpenApp.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            ivToggleOpenApp.getLocationOnScreen(location);
            float x = ev.getRawX();
            float y = ev.getRawY();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (x < location[0] || x > location[0] + ivToggleOpenApp.getWidth() || y < location[1] || y > location[1] + ivToggleOpenApp.getHeight()) {
                    ivToggleOpenApp.setVisibility(View.GONE);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}

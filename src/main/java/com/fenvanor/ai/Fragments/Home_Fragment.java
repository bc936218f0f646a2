/*
 * Runs the app's home screen: it shows today's total and distracting-app usage, walks the user
 * through overlay, battery-optimization and default-launcher settings, and lists scheduled time
 * blocks stored in a Room database. onCreateView binds views and listeners, starts a background
 * usage scan, and calls allPlanSchedule to observe the time-block table. onResume resets daily
 * emergency counts, refreshes the permission rows and template buttons, and starts a ten-second
 * status refresh that onPause stops. Time-block changes are written on background threads and
 * reach the list only through the observed query. The prefs field is repointed from the default
 * preferences to UsagePrefs partway through onCreateView.
 */
package com.fenvanor.ai.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvanor.ai.Activitys.AddTimeBlockActivity;
import com.fenvanor.ai.Activitys.FocusModeActivity;
import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Activitys.MinimalisticActivity;
import com.fenvanor.ai.Activitys.ShortsBlockerActivity;
import com.fenvanor.ai.Activitys.WebsiteBlockerActivity;
import com.fenvanor.ai.Adapters.HomeSelectedAdapter;
import com.fenvanor.ai.Adapters.TimeBlockAdapter;
import com.fenvanor.ai.Ads.InterstitialAd_AdMob;
import com.fenvanor.ai.Ai.Ai_Activity;
import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.Class.TimeBlockEntity;
import com.fenvanor.ai.Class.Utils.DayUtils;
import com.fenvanor.ai.Class.Utils.VibrationUtil;
import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.Model.AppUsageInfo;
import com.fenvanor.ai.Model.TimeBlock;
import com.fenvanor.ai.R;
import com.fenvanor.ai.ScreenUsageHelper;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Home_Fragment extends Fragment {

    /**
     * Key of the day-streak counter. It is read from the default shared preferences, not from
     * UsagePrefs.
     */
    public static final String PREF_STREAK_COUNT = "pref_streak_count";
    /**
     * Created once on first use and then reused, so removeCallbacks in onPause and
     * startPollingOverlayPermissionStatus can find the same instance.
     */
    private Runnable checkPermissionRunnable;
    /**
     * True while the overlay poll should keep rescheduling itself. onPause leaves it set, so
     * onResume can restart the poll.
     */
    private boolean isPollingOverlayPermission = false;
    private Handler pollingHandler;
    /**
     * Application context kept for ad reloads, which can run after the fragment's own context is
     * gone.
     */
    private Context appContext;
    FirebaseAnalytics home_analytics;
    LinearLayout ll_side_nav_menu, ll_Add_more_app, ll_btn_add_taskA, ll_btn_add_taskB, ll_btn_add_taskC,
            ll_allTask, ll_focus_mode_btn, ll_shorts_blocker_btn, ll_website_blocker_btn, ll_top_usage;
    ConstraintLayout usage_time_CLayout;
    private LinearLayout ll_check_permission, ll_display_over_apps, ll_background_permission,
            ll_minimalistic_phone, ll_day_streak;
    ImageView img_angle_right, logo_img;
    private LinearLayout home_ll;
    ShimmerFrameLayout shimmer_usage_time, shimmer_app_item;
    /**
     * File that holds the distracting-app set. After prefs is repointed to it, it also holds the
     * template flags.
     */
    private static final String PREFS_NAME = "UsagePrefs";
    private static final String DISTRACTING_APPS_KEY = "DistractingApps";
    private TextView appUsageTimeTextView, distractingUsageTimeTextView, textViewStreakCount;
    private RecyclerView selectedAppsRecyclerView;
    private HomeSelectedAdapter homeSelectedAdapter;
    private SharedPreferences sharedPreferences;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * 10 s status refresh runs on that thread.
     */
    private Handler handler = new Handler();
    private SharedPreferences prefs;
    private boolean isMIUIDevice;
    /**
     * Refreshes block statuses at once and then reposts itself every 10000 ms. onResume starts the
     * chain and onPause removes it, so one chain runs while the fragment is resumed.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateBlockStatuses();

            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        home_analytics = FirebaseAnalytics.getInstance(requireContext());

        home_ll = view.findViewById(R.id.home_ll);
        WindowInsetsHelper.applyWindowInsets(home_ll);

        Activity activity = getActivity();

        // Initialize ShimmerView
        shimmer_usage_time = view.findViewById(R.id.shimmer_usage_time);
        // Both shimmer placeholders keep animating until hideProgressBar runs at the end of the
        // usage scan.
        shimmer_usage_time.startShimmer();

        shimmer_app_item = view.findViewById(R.id.shimmer_app_item);
        shimmer_app_item.startShimmer();

        ll_side_nav_menu = view.findViewById(R.id.ll_side_nav_menu);

        logo_img = view.findViewById(R.id.logo_img);

        ll_Add_more_app = view.findViewById(R.id.ll_add_more_app);

        ll_shorts_blocker_btn = view.findViewById(R.id.ll_shorts_blocker_btn);
        ll_website_blocker_btn = view.findViewById(R.id.ll_website_blocker_btn);
        ll_focus_mode_btn = view.findViewById(R.id.ll_focus_mode_btn);

        ll_top_usage = view.findViewById(R.id.ll_top_usage);
        usage_time_CLayout = view.findViewById(R.id.usage_time_CLayout);

        ll_check_permission = view.findViewById(R.id.ll_check_permission);
        ll_display_over_apps = view.findViewById(R.id.ll_display_over_apps);
        ll_background_permission = view.findViewById(R.id.ll_background_permission);

        appUsageTimeTextView = view.findViewById(R.id.allAppUsageTextView);
        distractingUsageTimeTextView = view.findViewById(R.id.distractingUsageTextView);

        selectedAppsRecyclerView = view.findViewById(R.id.selected_recyclerView);
        selectedAppsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        homeSelectedAdapter = new HomeSelectedAdapter(requireContext());
        // Rows come from fetchAndDisplayUsageData once the background scan posts its results.
        selectedAppsRecyclerView.setAdapter(homeSelectedAdapter);

        sharedPreferences = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The scan starts before the listeners are wired. It runs on its own thread while the rest
        // of the setup continues here.
        fetchAndDisplayUsageData();

        // Check Subscription
        appContext = requireContext().getApplicationContext();
        SharedPreferences subPrefs = appContext.getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE);
        // Read once per view creation. The lambdas below capture this value, so a later change in
        // subscription takes effect only when the view is recreated.
        boolean isSubscribed = subPrefs.getBoolean("IS_USER_SUBSCRIBED", false);

        // Event Listeners

        ll_top_usage.setOnClickListener(v -> {
            // The usage row, the add-more-apps row and the usage-time card all switch the host to
            // the usage tab. This only happens when the host is MainActivity.
            if (requireContext() instanceof MainActivity) {
                ((MainActivity) requireContext()).navigateToFragment(new Usage_Fragment(), R.id.nav_usage);
            }
        });

        logo_img.setOnClickListener(v -> {
            if (requireContext() instanceof MainActivity) {
                startActivity(new Intent(requireContext(), Ai_Activity.class));
            }
        });

        ll_Add_more_app.setOnClickListener(v -> {
            if (requireContext() instanceof MainActivity) {
                ((MainActivity) requireContext()).navigateToFragment(new Usage_Fragment(), R.id.nav_usage);
            }

            // The ad is requested after navigation has started. It is shown only when the activity
            // captured at creation exists and the user is not subscribed.
            if (activity != null && !isSubscribed) {
                showInterstitialAd();
            }

        });

        usage_time_CLayout.setOnClickListener(v -> {
            if (requireContext() instanceof MainActivity) {
                ((MainActivity) requireContext()).navigateToFragment(new Usage_Fragment(), R.id.nav_usage);
            }
        });

        ll_shorts_blocker_btn.setOnClickListener(v -> {
            // Audio playing in the host is stopped before the Shorts blocker screen opens.
            MainActivity currentActivity = (MainActivity) getActivity();
            if (currentActivity != null) {
                currentActivity.stopAudio();
            }

            if (requireContext() instanceof MainActivity) {
                startActivity(new Intent(requireContext(), ShortsBlockerActivity.class));
            }
        });

        ll_website_blocker_btn.setOnClickListener(v -> {
            if (requireContext() instanceof MainActivity) {
                startActivity(new Intent(requireContext(), WebsiteBlockerActivity.class));
            }

            if (activity != null && !isSubscribed) {
                showInterstitialAd();
            }

        });

        ll_focus_mode_btn.setOnClickListener(v -> {
            if (requireContext() instanceof MainActivity) {
                startActivity(new Intent(requireContext(), FocusModeActivity.class));
            }
        });

        ll_side_nav_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            }
        });


        // Minimalistic Section
        textViewStreakCount = view.findViewById(R.id.textViewStreakCount);

        ll_minimalistic_phone = view.findViewById(R.id.ll_minimalistic_phone);
        ll_day_streak = view.findViewById(R.id.ll_day_streak);
        img_angle_right = view.findViewById(R.id.img_angle_right);

        ll_minimalistic_phone.setOnClickListener(v -> {

            Activity currentActivity = getActivity();

            // If this app is already the default home app, the minimal screen is started and the
            // host is finished, which removes it from the back stack. Otherwise the launcher guide
            // dialog leads to the home settings.
            if (isMyAppLauncherDefault(currentActivity)) {
                if (currentActivity != null) {
                    currentActivity.startActivity(new Intent(currentActivity, MinimalisticActivity.class));
                    currentActivity.finish();
                }

            } else {

                handlePermission("LAUNCHER");
            }
        });

        // Initialize SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // This reads the default preferences, because prefs is only repointed to UsagePrefs
        // further down.
        if (textViewStreakCount != null) {
            int streakCount = prefs.getInt(PREF_STREAK_COUNT, 0);
            textViewStreakCount.setText(String.valueOf(streakCount));
        }

        // Permissions Section
        isMIUIDevice = isMIUIDevice();

        ll_display_over_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePermission("OVERLAY");
            }
        });

        // Battery row: if the exemption is already granted, only a toast appears. On MIUI the
        // guide dialog is shown first. On other devices the system exemption request opens
        // directly.
        ll_background_permission.setOnClickListener(v -> {
            if (isIgnoringBatteryOptimizations()) {
                Toast.makeText(requireContext(), "Battery Optimization Already Allow", Toast.LENGTH_SHORT).show();
            } else {

                if (isMIUIDevice) {
                    handlePermission("BATTERY");
                } else {

                    requestDisableBatteryOptimization();
                }
            }
        });
        // Sets the first visibility of the permission rows. onResume runs this again after the
        // user returns from settings.
        updateUIofPermission();

        // Time Block Section
        rvTimeBlocks = view.findViewById(R.id.rvTimeBlocks);
        btnAddBlock = view.findViewById(R.id.btnAddBlock);
        btnTemplate1 = view.findViewById(R.id.btnTemplate1);
        btnTemplate2 = view.findViewById(R.id.btnTemplate2);
        btnTemplate3 = view.findViewById(R.id.btnTemplate3);

        // From here on prefs is UsagePrefs. The template flags and the auto-selection flag are
        // stored in this file.
        prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Hides the templates already marked as used before their click listeners are attached.
        updateTemplateButtonsVisibility();


        // A template is added only if its flag is still unset. The ad check runs on every click
        // either way.
        btnTemplate1.setOnClickListener(v -> {
            if (!prefs.getBoolean(TEMPLATE_1_USED, false)) {
                addTemplateBlock(1);
            }

            if (activity != null && !isSubscribed) {
                showInterstitialAd();
            }

        });

        btnTemplate2.setOnClickListener(v -> {
            if (!prefs.getBoolean(TEMPLATE_2_USED, false)) {
                addTemplateBlock(2);
            }

            if (activity != null && !isSubscribed) {
                showInterstitialAd();
            }

        });

        btnTemplate3.setOnClickListener(v -> {
            if (!prefs.getBoolean(TEMPLATE_3_USED, false)) {
                addTemplateBlock(3);
            }
            if (activity != null && !isSubscribed) {
                showInterstitialAd();
            }
        });

        // This must run after prefs is repointed and the template buttons are found, because it
        // may auto-add template 1 and hide its button.
        allPlanSchedule();

        // Load Animation Once
        LottieAnimationView lottie_hello_animation = view.findViewById(R.id.lta_hello_animation);
        // Set the animation to not repeat
        lottie_hello_animation.setRepeatCount(0);

        // Repeat count 0 plays the greeting once, and this listener then removes it from the
        // layout.
        lottie_hello_animation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hide the animation view
                lottie_hello_animation.setVisibility(View.GONE);
            }
        });

        return view;
    }

    private void hideKeyboard() {
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Replaces both shimmer placeholders with the real usage row. It must run on the main thread
     * because it changes views.
     */
    private void hideProgressBar() {
        shimmer_usage_time.stopShimmer();
        shimmer_usage_time.setVisibility(View.GONE);

        shimmer_app_item.stopShimmer();
        shimmer_app_item.setVisibility(View.GONE);

        ll_top_usage.setVisibility(View.VISIBLE);
    }

    private void fetchAndDisplayUsageData() {
        // A new single-thread executor is made for each call, so each scan gets its own worker
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Activity activity = getActivity(); // Get reference to the activity
            // If the fragment is detached before the worker starts, nothing is scanned and nothing
            // is posted.
            if (activity == null) return;

            UsageStatsManager usageStatsManager = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
            PackageManager packageManager = activity.getPackageManager();

            List<ApplicationInfo> installedApps = getInstalledAndRelevantSystemApps();
            // The default empty set means no distracting apps are chosen. The returned set is only
            // read here.
            Set<String> distractingApps = sharedPreferences.getStringSet(DISTRACTING_APPS_KEY, new HashSet<>());

            List<AppUsageInfo> appUsageInfoList = new ArrayList<>();
            List<AppUsageInfo> distractingAppUsageInfoList = new ArrayList<>();

            long totalAllAppsUsageTime = 0;
            long totalDistractingAppsUsageTime = 0;

            for (ApplicationInfo app : installedApps) {
                String packageName = app.packageName;
                // Each app's usage for today is added to the overall total whether or not it is
                // marked distracting.
                long usageTime = ScreenUsageHelper.fetchAppUsageToday(usageStatsManager, packageName);
                totalAllAppsUsageTime += usageTime;

                String appName = app.loadLabel(packageManager).toString();
                Drawable icon = app.loadIcon(packageManager);

                AppUsageInfo appUsageInfo = new AppUsageInfo(appName, icon, packageName, usageTime);
                appUsageInfoList.add(appUsageInfo);

                if (distractingApps.contains(packageName)) {
                    totalDistractingAppsUsageTime += usageTime;
                    // Distracting apps get a separate AppUsageInfo in their own list. Sorting the
                    // full list for the top apps therefore does not reorder this one.
                    distractingAppUsageInfoList.add(new AppUsageInfo(appName, icon, packageName, usageTime));
                }
            }

            // Final copies for lambda
            long finalTotalAllAppsUsageTime = totalAllAppsUsageTime;
            long finalTotalDistractingAppsUsageTime = totalDistractingAppsUsageTime;

            handler.post(() -> {
                // Results are dropped if the fragment was detached while the scan ran.
                if (getActivity() == null) return;

                appUsageTimeTextView.setText(formatTime(finalTotalAllAppsUsageTime));
                distractingUsageTimeTextView.setText(formatTime(finalTotalDistractingAppsUsageTime));

                // With no distracting apps chosen, the two most-used apps are shown with flag
                // false. For example, usages of 300, 50 and 900 show 900 and 300. Otherwise every
                // distracting app is shown with flag true.
                if (distractingApps.isEmpty()) {
                    List<AppUsageInfo> top = getTopAppsByUsage(appUsageInfoList, 2);
                    homeSelectedAdapter.updateSelectedAppList(top, false);
                } else {
                    homeSelectedAdapter.updateSelectedAppList(distractingAppUsageInfoList, true);
                }

                hideProgressBar();
            });
        });
        // The queued work still runs; the thread ends after it.
        executor.shutdown();
    }

    /**
     * Every non-system package is kept. A system package is kept only when it has a launch intent,
     * which drops background-only system components from the totals.
     */
    private List<ApplicationInfo> getInstalledAndRelevantSystemApps() {
        PackageManager packageManager = requireContext().getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> applicationInfos = new ArrayList<>();

        for (ApplicationInfo packageInfo : packages) {
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                if (isRelevantSystemApp(packageInfo)) {
                    applicationInfos.add(packageInfo);
                }
            } else {
                applicationInfos.add(packageInfo);
            }
        }
        return applicationInfos;
    }

    private boolean isRelevantSystemApp(ApplicationInfo packageInfo) {
        Activity activity = getActivity();

        if (activity == null) return false;

        PackageManager packageManager = activity.getPackageManager();

        // A system app counts as relevant only when the package manager can return a launch intent
        // for it. A detached fragment makes every system app count as not relevant.
        return packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null;
    }

    /**
     * Sorts the given list in place, highest usage first, and returns a subList view backed by it.
     * For example, a list of one item with count 2 returns one item, and an empty list returns an
     * empty view.
     */
    private List<AppUsageInfo> getTopAppsByUsage(List<AppUsageInfo> appUsageInfoList, int count) {
        Collections.sort(appUsageInfoList, (a1, a2) -> Long.compare(a2.getUsageTime(), a1.getUsageTime()));
        return appUsageInfoList.subList(0, Math.min(count, appUsageInfoList.size()));
    }

    /**
     * The input is treated as seconds. For example, 3725 gives hours 1 and minutes 2, so "1h 2m".
     * 120 gives "2m", and 59 gives "59s".
     */
    private String formatTime(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return seconds + "s";
        }
    }


    /**
     * Checks if all required permissions are granted.
     */
    private boolean areAllPermissionsGranted() {
        // The warning panel hides only when both the overlay permission and the battery exemption
        // are granted.
        return Settings.canDrawOverlays(requireContext()) && isIgnoringBatteryOptimizations();
    }

    /**
     * Checks if the app is ignoring battery optimizations.
     */
    private boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(requireContext().getPackageName());
    }

    /**
     * Opens the system dialog that asks to exempt this package from battery optimization.
     */
    private void requestDisableBatteryOptimization() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(android.net.Uri.parse("package:" + requireContext().getPackageName()));
        startActivity(intent);
    }

    /**
     * The battery row is updated only when overlay is granted. While overlay is missing, the
     * battery row keeps whatever visibility it already had.
     */
    private void updateUIofPermission() {
        // Initial visibility based on permissions
        if (!areAllPermissionsGranted()) {
            ll_check_permission.setVisibility(View.VISIBLE);
        } else {
            ll_check_permission.setVisibility(View.GONE);
        }

        // Specific layouts visibility
        if (Settings.canDrawOverlays(requireContext())) {
            ll_display_over_apps.setVisibility(View.GONE);

            if (isIgnoringBatteryOptimizations()) {

                ll_background_permission.setVisibility(View.GONE);
            } else {

                ll_background_permission.setVisibility(View.VISIBLE);
            }
        } else {
            ll_display_over_apps.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared flow for launcher, overlay and battery. If the permission is already granted, a toast
     * appears and the rows refresh. Otherwise a guide dialog opens, and its OK button starts the
     * matching settings request.
     */
    private void handlePermission(String permissionType) {
        if (isPermissionGranted(permissionType)) {
            Toast.makeText(requireContext(), "Permission already granted!", Toast.LENGTH_SHORT).show();
            updateUIofPermission();
            return;
        }
        showPermissionGuideDialog(permissionType, () -> {
            switch (permissionType) {
                case "LAUNCHER":
                    requestDefaultLauncherPermission();
                    break;
                case "OVERLAY":
                    requestOverlayPermission();
                    break;
                case "BATTERY":
                    requestDisableBatteryOptimization();
                    break;
            }
            // Runs right after the settings screen is launched, before the user acts, so it shows
            // the state at that moment. onResume refreshes again when the user comes back.
            updateUIofPermission(); // Update UI after action
        });
    }

    /**
     * Shows a borderless dialog with a guide picture for the permission type. The given action
     * runs only when OK is tapped.
     */
    private void showPermissionGuideDialog(String permissionType, Runnable onOkClick) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_permission_guide);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView guideImage = dialog.findViewById(R.id.guideImage);
        LinearLayout btnOk = dialog.findViewById(R.id.btnOk);

        // Set the drawable based on permission type
        int drawableRes = 0;
        switch (permissionType) {
            case "LAUNCHER":
                drawableRes = R.drawable.launcher_guide;
                break;

            case "OVERLAY":
                drawableRes = R.drawable.display_overlay_permission_guide;
                break;

            case "BATTERY":
                if (isMIUIDevice) {
                    drawableRes = R.drawable.miui_battery_permission_guide;
                }
                break;
        }
        // A value of 0 means no picture applies, for example BATTERY on a non-MIUI device, so the
        // image view is left empty.
        if (drawableRes != 0) {
            Glide.with(this).load(drawableRes).into(guideImage);
        }

        // Vibration needs an attached fragment. The dialog is dismissed before the action runs, so
        // the settings screen opens with no dialog left behind.
        btnOk.setOnClickListener(v -> {
            if (isAdded()) {
                VibrationUtil.vibrate(requireContext(), 50L);
            }
            dialog.dismiss();
            onOkClick.run();
        });

        dialog.show();
    }


    /**
     * LAUNCHER always reports false, so its guide dialog appears every time. Default-launcher
     * status is checked separately by isMyAppLauncherDefault.
     */
    private boolean isPermissionGranted(String permissionType) {
        switch (permissionType) {
            case "LAUNCHER":
                return false;
            case "OVERLAY":
                return hasOverlayPermission();
            case "BATTERY":
                return isIgnoringBatteryOptimizations();
            default:
                return false;
        }
    }


    /**
     * The overlay settings page is opened only when permission is missing. If it is already
     * granted, the app restarts at once through onOverlayPermissionGranted.
     */
    private void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(requireContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + requireContext().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // startActivity returns no result, so a grant is detected by polling every 500 ms.
            startPollingOverlayPermissionStatus();
        } else {
            onOverlayPermissionGranted();
        }
    }

    private boolean hasOverlayPermission() {
        Context context = getContext();
        if (context == null) {
            Log.w("Home_Fragment", "hasOverlayPermission called when context was null.");
            return false;
        }
        return Settings.canDrawOverlays(context);
    }


    /**
     * Starts one self-rescheduling check on the main looper. It stops when permission is granted,
     * the fragment detaches, or the flag is cleared.
     */
    private void startPollingOverlayPermissionStatus() {
        if (pollingHandler == null) {
            pollingHandler = new Handler(Looper.getMainLooper());
        }

        if (checkPermissionRunnable == null) {
            checkPermissionRunnable = new Runnable() {
                @Override
                public void run() {
                    // A detached fragment ends the poll and clears the flag, so onResume will not
                    // restart it.
                    if (!isAdded() || getActivity() == null) {
                        isPollingOverlayPermission = false;
                        return;
                    }
                    if (hasOverlayPermission()) {
                        isPollingOverlayPermission = false;
                        onOverlayPermissionGranted();
                    } else if (isPollingOverlayPermission && pollingHandler != null) {
                        pollingHandler.postDelayed(this, 500);
                    }
                }
            };
        }

        // The guard prevents a second chain. removeCallbacks also drops any check still queued
        // from a paused poll.
        if (!isPollingOverlayPermission) {
            isPollingOverlayPermission = true;
            pollingHandler.removeCallbacks(checkPermissionRunnable);
            pollingHandler.postDelayed(checkPermissionRunnable, 500);
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task with a fresh MainActivity, which
     * rebuilds the UI with the new permission.
     */
    private void onOverlayPermissionGranted() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Opens the system home-app settings. If that screen cannot be started, the exception is
     * logged and the user is asked to change it by hand.
     */
    private void requestDefaultLauncherPermission() {
        Activity activity = getActivity();

        Toast.makeText(activity, "Please set this app as the default launcher first", Toast.LENGTH_LONG).show();

        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            activity.startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(activity, "Something went wrong! please do manually.", Toast.LENGTH_SHORT).show();

            Log.e("DefaultLauncherCheck", "Failed to open HOME_SETTINGS", e);
        }
    }

    /**
     * Resolves the HOME intent to the activity that would answer it by default and compares only
     * package names. A null context gives false.
     */
    private boolean isMyAppLauncherDefault(Context context) {

        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();

        ComponentName myComponentName = new ComponentName(context, MainActivity.class);

        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_HOME);

        // If several home apps exist and none is the default, the match returned is not this
        // package's activity, so the result is false.
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return myComponentName.getPackageName().equals(resolveInfo.activityInfo.packageName);
        }
        return false;
    }


    /**
     * When this app is the default launcher, the streak counter replaces the arrow on the
     * minimal-phone row. Otherwise the arrow is shown instead.
     */
    private void dayStreakVisibilityChecker() {
        if (isMyAppLauncherDefault(getActivity())) {
            ll_day_streak.setVisibility(View.VISIBLE);
            img_angle_right.setVisibility(View.GONE);

        } else {
            ll_day_streak.setVisibility(View.GONE);
            img_angle_right.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Checks if the current device is running MIUI.
     */
    private boolean isMIUIDevice() {
        // True only when the manufacturer string contains "xiaomi" and the MIUI property read
        // returns a non-null value. Any exception gives false.
        try {
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String miuiVersion = getSystemProperty("ro.miui.ui.version.name");
            return manufacturer.contains("xiaomi") && miuiVersion != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads an Android system property via reflection.
     */
    private String getSystemProperty(String propName) {
        // SystemProperties is a hidden class, so it is reached by reflection. Its get method is
        // static, hence the null receiver. Any reflection failure returns null.
        try {
            @SuppressLint("PrivateApi")
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, propName);
        } catch (Exception e) {
            return null;
        }
    }


    // Priority manage Section

    private RecyclerView rvTimeBlocks;
    private LinearLayout btnAddBlock;
    /**
     * Holds the entity list delivered by the observer. updateBlockStatuses and
     * resetEmergencyCountsIfNeeded change these objects in place.
     */
    private TimeBlockAdapter adapter;
    private List<TimeBlock> timeBlockList;
    private AppDatabase appDatabase;
    /**
     * Request code matched in onActivityResult to recognise a new block returned from
     * AddTimeBlockActivity.
     */
    private static final int ADD_TIME_BLOCK_REQUEST = 1;


    /**
     * Template-used flags stored in UsagePrefs. updateTemplateIfDelete rebuilds them from the
     * table on each resume.
     */
    private static final String TEMPLATE_1_USED = "template1_used";
    private static final String TEMPLATE_2_USED = "template2_used";
    private static final String TEMPLATE_3_USED = "template3_used";


    private LinearLayout btnTemplate1, btnTemplate2, btnTemplate3;

    /**
     * Daily allowance of emergency uses. It is also the fallback when a new block's value cannot
     * be parsed.
     */
    private static final int MAX_EMERGENCY_USES = 4;

    private void allPlanSchedule() {
        timeBlockList = new ArrayList<>();
        adapter = new TimeBlockAdapter(new ArrayList<>());

        rvTimeBlocks.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvTimeBlocks.setAdapter(adapter);

        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // is added again with the next view.
        appDatabase = AppDatabase.getInstance(requireContext());

        // Observe database changes
        appDatabase.timeBlockDao().getAllTimeBlocks().observe(getViewLifecycleOwner(), new Observer<List<TimeBlockEntity>>() {
            @Override
            public void onChanged(List<TimeBlockEntity> timeBlockEntities) {
                // Each change in the table replaces the adapter's list with fresh entity objects.
                adapter.setTimeBlockList(timeBlockEntities);
            }
        });

        btnAddBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(requireContext(), AddTimeBlockActivity.class);
                // The new block comes back through onActivityResult with request code
                // ADD_TIME_BLOCK_REQUEST.
                startActivityForResult(intent, ADD_TIME_BLOCK_REQUEST);
            }
        });

        // Add the first template automatically once
        try {
            // Template 1 is added once per install state. The auto-selected flag is set even when
            // template 1 was already used, so this never runs again.
            if (!prefs.getBoolean("template1_auto_selected", false)) {
                if (!prefs.getBoolean(TEMPLATE_1_USED, false)) {
                    addTemplateBlock(1);
                    prefs.edit().putBoolean(TEMPLATE_1_USED, true).apply();
                }
                prefs.edit().putBoolean("template1_auto_selected", true).apply();
            }
        } catch (Exception e) {
            Log.e("Home_Fragment", "Error during auto-select template", e);
        }
    }

    /**
     * Marks each block active or inactive for the current clock time and computes its countdown.
     * It works only on blocks whose day list includes today. All times are parsed as HH:mm, so
     * they share one base day.
     */
    private void updateBlockStatuses() {
        // Formatting and then parsing drops the date part of the current time. Current, start and
        // end times can then be compared directly.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentTimeStr = sdf.format(Calendar.getInstance().getTime());

        try {
            Date currentTime = sdf.parse(currentTimeStr);
            String currentDayAbbr = DayUtils.getCurrentDayAbbreviation();

            for (TimeBlockEntity block : adapter.getTimeBlockList()) {
                boolean isScheduledForToday = DayUtils.isDaySelected(block.getDays(), currentDayAbbr);

                if (!isScheduledForToday) {
                    block.setActive(false);
                    block.setRemainingTime("");
                } else {
                    Date startTime = sdf.parse(block.getStartTime());
                    Date endTime = sdf.parse(block.getEndTime());
                    long remainingMs = 0;
                    boolean isActive = false;

                    // An end at or before the start means the block crosses midnight. For example,
                    // 23:00 to 07:00 at 23:30 is active with 30m plus 7h, shown as "7h 30m". At
                    // 03:00 it is active with 4h left. An equal start and end counts as active all
                    // day.
                    if (endTime.before(startTime) || endTime.equals(startTime)) {
                        if (currentTime.compareTo(startTime) >= 0 || currentTime.compareTo(endTime) < 0) {
                            isActive = true;
                            if (currentTime.compareTo(startTime) >= 0) {
                                // Lenient default parsing puts "24:00" one day after "00:00". The
                                // difference is therefore a full day, which measures the time left
                                // until midnight.
                                Date midnight = sdf.parse("24:00");
                                Date zeroAm = sdf.parse("00:00");
                                remainingMs = (midnight.getTime() - currentTime.getTime()) + (endTime.getTime() - zeroAm.getTime());
                            } else {
                                remainingMs = endTime.getTime() - currentTime.getTime();
                            }
                        } else {
                            // Before an overnight block starts, the countdown runs to its start.
                            // For example, 23:00 checked at 12:00 gives "11h 0m".
                            remainingMs = startTime.getTime() - currentTime.getTime();
                        }
                    } else {
                        // Same-day block: active from its start inclusive to its end exclusive.
                        // For example, 09:00 to 12:00 at 10:15 leaves "1h 45m". After the end,
                        // remainingMs stays 0.
                        if (!currentTime.before(startTime) && currentTime.before(endTime)) {
                            isActive = true;
                            remainingMs = endTime.getTime() - currentTime.getTime();
                        } else if (currentTime.before(startTime)) {
                            remainingMs = startTime.getTime() - currentTime.getTime();
                        }
                    }

                    block.setActive(isActive);
                    // A zero remainder, such as after a same-day block has ended, clears the text
                    // instead of showing "0h 0m".
                    if (remainingMs > 0) {
                        block.setRemainingTime(formatDuration(remainingMs));
                    } else {
                        block.setRemainingTime("");
                    }
                }
                // Only the status is written back, each block on its own new thread, so the UI
                // thread never waits on the database and a row changed elsewhere keeps its change.
                new Thread(() -> appDatabase.timeBlockDao().updateBlockStatus(block.getId(), block.isActive(), block.getRemainingTime())).start();
            }
            // Redraws the rows from the entities changed in place, before the database writes
            // finish.
            adapter.notifyDataSetChanged();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates to whole minutes. For example, 90,000,000 ms is 1500 minutes, which is 1 day and 1
     * hour, shown as "1d 1h". 6,300,000 ms is 105 minutes, shown as "1h 45m".
     */
    private String formatDuration(long ms) {
        long totalMinutes = ms / (1000 * 60);
        long days = totalMinutes / (60 * 24);
        long hours = (totalMinutes % (60 * 24)) / 60;
        long minutes = totalMinutes % 60;

        if (days > 0) {
            return days + "d " + hours + "h";
        } else {
            return hours + "h " + minutes + "m";
        }
    }

    /**
     * The overlay poll and the status refresh stop while the fragment is in the background.
     * onResume restarts both.
     */
    @Override
    public void onPause() {
        super.onPause();
        // isPollingOverlayPermission stays true, so onResume can post the poll again.
        if (pollingHandler != null && checkPermissionRunnable != null) {
            pollingHandler.removeCallbacks(checkPermissionRunnable);
        }

        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data is stored.
        if (requestCode == ADD_TIME_BLOCK_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // Retrieve data from the returned Intent
            String title = data.getStringExtra("title");
            String startTime = data.getStringExtra("startTime");
            String endTime = data.getStringExtra("endTime");
            String emergencyUsesStr = data.getStringExtra("emergencyUses");
            String days = data.getStringExtra("days");
            String emoji = data.getStringExtra("emoji");

            // Integer.parseInt throws NumberFormatException on null or non-numeric text. A missing
            // or bad extra therefore leaves the default of 4.
            int emergencyUses = MAX_EMERGENCY_USES;
            try {
                emergencyUses = Integer.parseInt(emergencyUsesStr);
            } catch (NumberFormatException e) {
                // Keep the default value
            }

            // A new block starts inactive with no countdown. The 10 s refresh fills in its status.
            final TimeBlockEntity newBlock = new TimeBlockEntity(title, startTime, endTime, false, "", emergencyUses, days, emoji);
            // Inserted off the main thread. The list updates when the observed query emits the new
            // row.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    appDatabase.timeBlockDao().insertTimeBlock(newBlock);
                }
            }).start();
            // The toast appears right away and does not wait for the insert to finish.
            Toast.makeText(getActivity(), "New Time Block added", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores the full emergency allowance once per calendar day for each block the adapter holds
     * now. Rows not yet delivered by the observer are not touched.
     */
    private void resetEmergencyCountsIfNeeded() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(Calendar.getInstance().getTime());

        for (TimeBlockEntity block : adapter.getTimeBlockList()) {
            String lastDate = block.getLastResetDate();
            // A block with no reset date, or one set on another day, is reset. A block already
            // reset today is left alone.
            if (lastDate == null || !lastDate.equals(today)) {
                block.setEmergencyUses(MAX_EMERGENCY_USES);
                block.setLastResetDate(today);
                // Unlike the status refresh, this writes the whole entity, so the new count and
                // reset date are saved together.
                new Thread(() -> appDatabase.timeBlockDao().updateTimeBlock(block)).start();
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Each template button is hidden exactly when its flag in UsagePrefs is true.
     */
    private void updateTemplateButtonsVisibility() {
        btnTemplate1.setVisibility(prefs.getBoolean(TEMPLATE_1_USED, false) ? View.GONE : View.VISIBLE);
        btnTemplate2.setVisibility(prefs.getBoolean(TEMPLATE_2_USED, false) ? View.GONE : View.VISIBLE);
        btnTemplate3.setVisibility(prefs.getBoolean(TEMPLATE_3_USED, false) ? View.GONE : View.VISIBLE);
    }

    /**
     * Inserts one of three preset blocks, each for all days, and marks it used. Template 1 runs
     * from 23:00 to 07:00, so it takes the overnight branch of updateBlockStatuses.
     */
    private void addTemplateBlock(int templateNumber) {
        String title = "";
        String startTime = "";
        String endTime = "";
        String emoji = "";
        String days = "";

        switch (templateNumber) {
            case 1:
                title = "Night Sleep";
                emoji = "🌙";
                startTime = "23:00";
                endTime = "07:00";
                days = "All days";
                break;
            case 2:
                title = "Work Focus";
                emoji = "💼";
                startTime = "09:00";
                endTime = "12:00";
                days = "All days";
                break;

            case 3:
                title = "Study Time";
                emoji = "📚";
                startTime = "14:00";
                endTime = "17:00";
                days = "All days";

                break;

        }

        TimeBlockEntity newBlock = new TimeBlockEntity(title, startTime, endTime, false, "", MAX_EMERGENCY_USES, days, emoji);
        // Room's transaction executor runs tasks one at a time. A later updateTemplateIfDelete
        // read therefore sees this insert.
        appDatabase.getTransactionExecutor().execute(() -> appDatabase.timeBlockDao().insertTimeBlock(newBlock));

        // Mark this template as "used"

        prefs.edit().putBoolean(getTemplateKey(templateNumber), true).apply();

        // The flag and the buttons change at once on the calling thread, without waiting for the
        // insert.
        updateTemplateButtonsVisibility();
    }

    /**
     * Maps a template number from 1 to 3 to its flag key in UsagePrefs.
     */
    private String getTemplateKey(int templateNumber) {
        switch (templateNumber) {
            case 1:
                return TEMPLATE_1_USED;
            case 2:
                return TEMPLATE_2_USED;
            case 3:
                return TEMPLATE_3_USED;
            default:
                return "";
        }
    }

    /**
     * Rebuilds the three template flags from the table. A deleted template's button comes back on
     * the next resume.
     */
    private void updateTemplateIfDelete() {
        // Room's transaction executor runs one task at a time in order, so this reads after a
        // template insert queued before it.
        appDatabase.getTransactionExecutor().execute(() -> {
            boolean is1Used = false, is2Used = false, is3Used = false;
            List<TimeBlockEntity> currentBlocks = appDatabase.timeBlockDao().getAllTimeBlocksSync();

            for (TimeBlockEntity block : currentBlocks) {
                // A template counts as present only when both its title and its emoji match. A
                // renamed copy does not count.
                if (block.getTitle().equals("Night Sleep") && block.getEmoji().equals("🌙")) {
                    is1Used = true;
                }
                if (block.getTitle().equals("Work Focus") && block.getEmoji().equals("💼")) {
                    is2Used = true;
                }
                if (block.getTitle().equals("Study Time") && block.getEmoji().equals("📚")) {
                    is3Used = true;
                }
            }

            // All three flags are overwritten, including ones already true, so the file matches
            // the table after the query.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(TEMPLATE_1_USED, is1Used);
            editor.putBoolean(TEMPLATE_2_USED, is2Used);
            editor.putBoolean(TEMPLATE_3_USED, is3Used);
            editor.apply();

            // The fragment may have detached while the query ran.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> updateTemplateButtonsVisibility());
            }
        });
    }


    @Override
    public void onResume() {
        // Runs each time the fragment comes back. Counts, permission rows and templates refresh
        // before the 10 s status chain starts.
        super.onResume();
        resetEmergencyCountsIfNeeded();
        updateUIofPermission();
        updateTemplateIfDelete();
        // post runs the first refresh on the next loop pass instead of waiting 10 s.
        handler.post(updateRunnable);
        dayStreakVisibilityChecker();
        // Restarts a poll that onPause interrupted while the user was in overlay settings.
        if (isPollingOverlayPermission) {
            pollingHandler.postDelayed(checkPermissionRunnable, 500);
        }
    }

    /**
     * An ad is shown only if one is already loaded. After it is dismissed or fails to show, the
     * shared slot is cleared and the next ad is loaded with the application context.
     */
    private void showInterstitialAd() {

        // loadedAd is a static slot shared across screens. When it is empty, the click shows
        // nothing.
        if (InterstitialAd_AdMob.loadedAd != null) {
            InterstitialAd_AdMob.loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    InterstitialAd_AdMob.loadedAd = null;
                    InterstitialAd_AdMob.loadIntAds(appContext);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    InterstitialAd_AdMob.loadedAd = null;
                    InterstitialAd_AdMob.loadIntAds(appContext);
                }
            });
            // The callback is attached before show, so it is already in place for both dismissal
            // and failure.
            InterstitialAd_AdMob.loadedAd.show(requireActivity());
        }
    }

}

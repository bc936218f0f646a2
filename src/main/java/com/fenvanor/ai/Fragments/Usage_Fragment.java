/*
 * Shows the device's screen time for one chosen day: the overall total, the total of the listed
 * apps, the time in apps the user marked as distracting, and a list of apps sorted by usage, above
 * a seven-day bar graph. Any change of date, whether from the arrow buttons or a graph bar, moves
 * currentDate and starts a LoadUsageDataTask, which cancels any load still running. The task
 * gathers per-app usage on a worker thread and fills the views when it finishes. The set of
 * distracting apps is kept in SharedPreferences and flipped through the adapter's callback. A
 * separate chain asks for the overlay permission through a guide dialog and then polls for it.
 */
package com.fenvanor.ai.Fragments;

import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Adapters.UsageAdapter;
import com.fenvanor.ai.Ai.Ai_Activity;
import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.Model.AppUsageInfo;
import com.fenvanor.ai.Others.UsageGraphView;
import com.fenvanor.ai.R;
import com.fenvanor.ai.ScreenUsageHelper;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Usage_Fragment extends Fragment {
    private static final String PREFS_NAME = "UsagePrefs";
    public static final String DISTRACTING_APPS_KEY = "DistractingApps";
    public static final String EXTRA_PROMPT = "com.fenvanor.ai.EXTRA_PROMPT";
    private LinearLayout screen_usage_ll;
    ShimmerFrameLayout shimmer_usage_fragment, shimmer_top_usage_frg;
    private LinearLayout ll_usage_apps_item, ll_try_ai, ll_top_usage_frg, ll_show_all_apps;
    UsageGraphView usageGraphView;
    private RecyclerView usageRecyclerView;
    private TextView totalScreenTimeTextView;
    private TextView totalAllAppsScreenTimeTextView;
    private TextView distractingUsageTimeTextView;
    private SharedPreferences sharedPreferences;
    // The load's worker thread reads through this; the fragment may detach while it runs.
    private Context appContext;
    private UsageAdapter usageAdapter;
    private LocalDate currentDate;
    private TextView dateTextView;
    private AppCompatImageButton prevDayButton, nextDayButton, nextDayButton_not;
    /**
     * Created on the main thread, so anything posted to it, such as updateUsageTask, runs there
     * and may touch views.
     */
    private Handler handler = new Handler();
    private AsyncTask<Void, Void, List<AppUsageInfo>> currentTask;
    private boolean showAllApps = false;

    /**
     * Reloads the current day once each time it is posted; it does not post itself again.
     */
    private Runnable updateUsageTask = new Runnable() {
        @Override
        public void run() {
            fetchAndDisplayUsageData();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usage, container, false);
        screen_usage_ll = view.findViewById(R.id.screen_usage_ll);
        WindowInsetsHelper.applyWindowInsets(screen_usage_ll);
        shimmer_usage_fragment = view.findViewById(R.id.shimmer_usage_fragment);
        shimmer_top_usage_frg = view.findViewById(R.id.shimmer_top_usage_frg);
        usageRecyclerView = view.findViewById(R.id.recycler_view);
        totalScreenTimeTextView = view.findViewById(R.id.totalScreenTimeTextView);
        totalAllAppsScreenTimeTextView = view.findViewById(R.id.totalAllAppsScreenTimeTextView);
        distractingUsageTimeTextView = view.findViewById(R.id.distractingUsageTimeTextView);
        ll_usage_apps_item = view.findViewById(R.id.ll_usage_apps_item);
        ll_top_usage_frg = view.findViewById(R.id.ll_top_usage_frg);
        ll_try_ai = view.findViewById(R.id.ll_try_ai);
        // The prompt goes to the AI screen under EXTRA_PROMPT, and only when the host is
        // MainActivity; from any other host the click does nothing.
        ll_try_ai.setOnClickListener(v -> {
            if (requireContext() instanceof MainActivity) {
                Intent intent = new Intent(requireContext(), Ai_Activity.class);
                intent.putExtra(EXTRA_PROMPT, "How much i use my phone?");
                startActivity(intent);
            }
        });

        ll_show_all_apps = view.findViewById(R.id.ll_show_all_apps);
        // Nothing in this class sets showAllApps back to false, so later loads, including those
        // for other days, also list apps that have zero usage.
        ll_show_all_apps.setOnClickListener(v -> {
            showAllApps = true;
            ll_show_all_apps.setVisibility(View.GONE);
            fetchAndDisplayUsageData();
        });

        usageGraphView = view.findViewById(R.id.usageGraphView);

        usageRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter reports a tapped package to toggleDistractingApp, which only saves the set;
        // the distracting total is not recalculated until the next load.
        usageAdapter = new UsageAdapter(requireContext(), this::toggleDistractingApp);
        usageRecyclerView.setAdapter(usageAdapter);

        sharedPreferences = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The application context is kept because the worker thread and the package queries use it
        // after the fragment may have lost its own context.
        appContext = requireContext().getApplicationContext();
        currentDate = LocalDate.now();
        prevDayButton = view.findViewById(R.id.prevDayButton);
        nextDayButton = view.findViewById(R.id.nextDayButton);
        nextDayButton_not = view.findViewById(R.id.nextDayButton_not);
        dateTextView = view.findViewById(R.id.dateTextView);

        prevDayButton.setOnClickListener(v -> navigateToPreviousDay());
        nextDayButton.setOnClickListener(v -> navigateToNextDay());

        // Bar index 6 is today and index 0 is six days ago. For example, index 4 selects two days
        // ago, and tapping the bar already shown only re-highlights it.
        usageGraphView.setOnBarClickListener(index -> {
            LocalDate selectedDate = LocalDate.now().minusDays(6 - index); // Calculate correct date
            if (!selectedDate.equals(currentDate)) {
                currentDate = selectedDate;
                updateDateDisplay();
                fetchAndDisplayUsageData();
            }
            usageGraphView.highlightBar(index); // Highlight the clicked bar
        });

        // The load started here is asynchronous, while fetchUsageData builds the graph
        // synchronously on the main thread with seven total-time queries.
        updateDateDisplay();
        fetchAndDisplayUsageData();
        fetchUsageData();

        return view;
    }

    private void navigateToPreviousDay() {
        // The highlighted index is 6 minus the number of days back. For example, going three days
        // back gives bar 3.
        currentDate = currentDate.minusDays(1);
        updateDateDisplay();
        fetchAndDisplayUsageData();
        usageGraphView.highlightBar(6 - (int) ChronoUnit.DAYS.between(currentDate, LocalDate.now())); // Highlight the correct bar
    }

    private void navigateToNextDay() {
        // Moving forward stops at today, so currentDate never passes LocalDate.now().
        if (!currentDate.equals(LocalDate.now())) {
            currentDate = currentDate.plusDays(1);
            updateDateDisplay();
            fetchAndDisplayUsageData();
            usageGraphView.highlightBar(6 - (int) ChronoUnit.DAYS.between(currentDate, LocalDate.now())); // Highlight the correct bar

        }
    }

    private void updateDateDisplay() {
        // Days other than today are shown in LocalDate's ISO year-month-day form. The two next
        // buttons swap so that only the disabled-looking one appears on today.
        dateTextView.setText(currentDate.equals(LocalDate.now()) ? "Today" : currentDate.toString());
        if (!currentDate.equals(LocalDate.now())) {
            nextDayButton.setVisibility(View.VISIBLE);
            nextDayButton_not.setVisibility(View.GONE);
        } else {
            nextDayButton.setVisibility(View.GONE);
            nextDayButton_not.setVisibility(View.VISIBLE);
        }
    }

    private void fetchAndDisplayUsageData() {
        // Shimmer placeholders replace the content until onPostExecute swaps them back.
        shimmer_usage_fragment.startShimmer();
        shimmer_usage_fragment.setVisibility(View.VISIBLE);
        shimmer_top_usage_frg.startShimmer();
        shimmer_top_usage_frg.setVisibility(View.VISIBLE);
        ll_usage_apps_item.setVisibility(View.GONE);
        ll_top_usage_frg.setVisibility(View.GONE);

        // The day's range runs from local midnight to the next local midnight, in the system time
        // zone, so a daylight-saving day covers 23 or 25 hours rather than 24.
        long startOfDay = currentDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long endOfDay = currentDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

        // Only the newest task may fill the views. Cancelling the old one keeps a slower load for
        // an earlier date from overwriting the current one.
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new LoadUsageDataTask(startOfDay, endOfDay).execute();
    }

    /**
     * A fresh instance is built for each load, so the three totals start at zero. They are filled
     * in doInBackground and read in onPostExecute.
     */
    private class LoadUsageDataTask extends AsyncTask<Void, Void, List<AppUsageInfo>> {
        private final long startTime;
        private final long endTime;
        long totalScreenTime = 0;
        long totalAppScreenTime = 0;
        long distractingUsageTime = 0;

        LoadUsageDataTask(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        protected List<AppUsageInfo> doInBackground(Void... voids) {
            // The cancellation checks here and inside the loop let a replaced or destroyed load
            // stop early and return null.
            if (isCancelled()) return null;

            UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
            // The device-wide total comes from the helper and is kept apart from the per-app sum
            // below, so the two figures can differ.
            totalScreenTime = ScreenUsageHelper.fetchTotalScreenTimeForDateRange(usageStatsManager, startTime, endTime);
            List<AppUsageInfo> appUsageList = new ArrayList<>();
            Set<String> distractingApps = getDistractingApps();
            List<ApplicationInfo> installedApps = getInstalledAndRelevantSystemApps();
            PackageManager packageManager = appContext.getPackageManager();

            for (ApplicationInfo app : installedApps) {
                if (isCancelled()) return null;

                String packageName = app.packageName;
                long usageTime = ScreenUsageHelper.fetchAppUsageForDateRange(usageStatsManager, packageName, startTime, endTime);
                // Apps with no usage are skipped unless showAllApps is set. Only the apps that are
                // listed add to the app total and the distracting total.
                if (usageTime > 0 || showAllApps) {
                    String appName = app.loadLabel(packageManager).toString();
                    Drawable appIcon = app.loadIcon(packageManager);
                    appUsageList.add(new AppUsageInfo(appName, appIcon, packageName, usageTime));
                    totalAppScreenTime += usageTime;
                    if (distractingApps.contains(packageName)) {
                        distractingUsageTime += usageTime;
                    }
                }
            }

            // The list is sorted by usage time in descending order, so the heaviest app comes
            // first and zero-usage apps come last.
            appUsageList.sort((a1, a2) -> Long.compare(a2.getUsageTime(), a1.getUsageTime()));
            return appUsageList;
        }

        @Override
        protected void onPostExecute(List<AppUsageInfo> appUsageList) {
            // On a task that was not cancelled, the shimmers are hidden, the three totals are
            // formatted, and the list is handed to the adapter along with a fresh copy of the
            // distracting set.
            if (!isCancelled()) {
                shimmer_usage_fragment.stopShimmer();
                shimmer_usage_fragment.setVisibility(View.GONE);
                shimmer_top_usage_frg.stopShimmer();
                shimmer_top_usage_frg.setVisibility(View.GONE);
                ll_usage_apps_item.setVisibility(View.VISIBLE);
                ll_top_usage_frg.setVisibility(View.VISIBLE);
                totalScreenTimeTextView.setText(formatTime(totalScreenTime));
                totalAllAppsScreenTimeTextView.setText(formatTime(totalAppScreenTime));
                distractingUsageTimeTextView.setText(formatTime(distractingUsageTime));
                usageAdapter.updateAppUsageList(appUsageList, getDistractingApps());

                if (showAllApps) {
                    ll_show_all_apps.setVisibility(View.GONE);
                } else {
                    // The installed-app list is queried again here on the main thread. The link
                    // appears only when some relevant apps were left out of the list because they
                    // had no usage.
                    if (appUsageList.size() < getInstalledAndRelevantSystemApps().size()) {
                        ll_show_all_apps.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Builds seven totals from six days ago up to today, with short weekday labels in the default
     * locale. Bar i therefore matches today minus (6 - i) days.
     */
    private void fetchUsageData() {
        List<Long> usageData = new ArrayList<>();
        List<String> dayLabels = new ArrayList<>();

        UsageStatsManager usageStatsManager = (UsageStatsManager) requireContext().getSystemService(Context.USAGE_STATS_SERVICE);
        LocalDate endDate = LocalDate.now();
        for (int i = 6; i >= 0; i--) {
            LocalDate date = endDate.minusDays(i);
            long startOfDay = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long endOfDay = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long totalTime = ScreenUsageHelper.fetchTotalScreenTimeForDateRange(usageStatsManager, startOfDay, endOfDay);
            usageData.add(totalTime);
            dayLabels.add(date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()));
        }

        usageGraphView.setUsageData(usageData, dayLabels);
        usageGraphView.highlightBar(6 - (int) ChronoUnit.DAYS.between(currentDate, LocalDate.now())); // Highlight initial bar
    }

    /**
     * Keeps every app without FLAG_SYSTEM, and a system app only when it has a launch intent, so
     * background system packages stay out of the list.
     */
    private List<ApplicationInfo> getInstalledAndRelevantSystemApps() {
        PackageManager packageManager = appContext.getPackageManager();
        List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> relevantApps = new ArrayList<>();

        for (ApplicationInfo app : allApps) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || isRelevantSystemApp(app)) {
                relevantApps.add(app);
            }
        }
        return relevantApps;
    }

    private boolean isRelevantSystemApp(ApplicationInfo appInfo) {
        return appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null;
    }

    /**
     * The input is treated as seconds. For example, 3725 gives 1 hour and 125 seconds left over,
     * which becomes 2 minutes, so "1h 2m". 120 gives "2m", and 59 gives "59s".
     */
    private String formatTime(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return seconds + "s";
    }

    private void toggleDistractingApp(String packageName) {
        // getDistractingApps returns a copy. The Set returned by SharedPreferences.getStringSet
        // must not be changed in place, so the edited copy is written back whole.
        Set<String> distractingApps = getDistractingApps();
        if (distractingApps.contains(packageName)) {
            distractingApps.remove(packageName);
        } else {
            distractingApps.add(packageName);
        }
        sharedPreferences.edit().putStringSet(DISTRACTING_APPS_KEY, distractingApps).apply();
    }

    private Set<String> getDistractingApps() {
        // A missing key gives an empty set, so callers never receive null.
        return new HashSet<>(sharedPreferences.getStringSet(DISTRACTING_APPS_KEY, new HashSet<>()));
    }

    private void checkPermissions() {
        // Starts the overlay-permission chain only when overlays are not yet allowed.
        if (!Settings.canDrawOverlays(requireContext())) {
            handlePermission("OVERLAY");
        }
    }

    /**
     * Shows the guide dialog when the permission is missing; otherwise a toast says it is already
     * granted.
     */
    private void handlePermission(String permissionType) {
        if (!isPermissionGranted(permissionType)) {
            showPermissionGuideDialog(permissionType, () -> {
                if (permissionType.equals("OVERLAY")) {
                    // The request needs the fragment to be attached, because it calls
                    // requireContext and startActivity.
                    if (isAdded()) {
                        requestOverlayPermission();
                    } else {
                        Toast.makeText(requireContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(requireContext(), "Permission already granted!", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPermissionGuideDialog(String permissionType, Runnable onOkClick) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_permission_guide);

        // The window background is made transparent so that the dialog layout's own shape is what
        // shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        ImageView guideImage = dialog.findViewById(R.id.guideImage);
        LinearLayout btnOk = dialog.findViewById(R.id.btnOk);

        // Only the OVERLAY type has a guide image. For any other type the image view is left
        // empty.
        int imageResId = 0;
        if (permissionType.equals("OVERLAY")) {
            imageResId = R.drawable.display_overlay_permission_guide;
        }

        if (imageResId != 0) {
            Glide.with(this)
                    .load(imageResId)
                    .into(guideImage);
        }

        // The dialog is dismissed before the callback runs, so the callback can open another
        // screen without the dialog in front of it.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            onOkClick.run();
        });

        dialog.show();
    }

    private boolean isPermissionGranted(String permissionType) {
        if (permissionType.equals("OVERLAY")) {
            return hasOverlayPermission();
        }
        // An unknown permission type counts as not granted.
        return false;
    }

    private void requestOverlayPermission() {
        Context context = requireContext();
        if (context != null && !Settings.canDrawOverlays(context)) {
            // Opens the system overlay settings page for this package. Polling then watches for
            // the user's choice.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            startPollingOverlayPermissionStatus();
        } else if (context != null) {
            // Reached when overlays are already allowed. The app restarts at once instead of
            // opening settings.
            onOverlayPermissionGranted();
        }
    }

    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(requireContext());
    }

    /**
     * Checks every 500 ms, reposting itself until the permission is granted, and then restarts the
     * app once.
     */
    private void startPollingOverlayPermissionStatus() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasOverlayPermission()) {
                    onOverlayPermissionGranted();
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    private void onOverlayPermissionGranted() {
        Intent intent = new Intent(requireContext(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task with a fresh MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts one reload, which cancels the load started in onCreateView if that
        // load is still running.
        handler.post(updateUsageTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending reload if it has not run yet.
        handler.removeCallbacks(updateUsageTask);
    }
}

/*
 * Runs a focus-session stopwatch and keeps FocusModeService running while a session is on. The
 * session start time is saved in FocusModePrefs under FocusModeStartTime, where 0 or a missing key
 * means no session, so restoreFocusModeState can resume the display when the view is recreated;
 * elapsed time then includes the time spent away. Starting a session requires a non-empty
 * DistractingApps set in UsagePrefs, and without one the user is sent to the usage screen.
 * updateStopwatch reschedules itself every second on stopwatchHandler until stop, cancel or view
 * destruction removes it.
 */
package com.fenvanor.ai.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.FocusModeService;
import com.fenvanor.ai.R;

import java.util.HashSet;
import java.util.Set;

public class FocusModeFragment extends Fragment {

    private TextView tvHours, tvMinutes, tvSeconds;
    private Button btnStartStop, btnCancel;
    /**
     * Tracks whether FocusModeStartTime is saved; toggleFocusMode flips it and cancelFocusMode
     * clears it.
     */
    private boolean isFocusModeOn = false;
    private Handler stopwatchHandler = new Handler();
    private long startTime = 0L;
    private RelativeLayout focus_ll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_focus_mode, container, false);

        focus_ll = rootView.findViewById(R.id.focus_ll);
        WindowInsetsHelper.applyWindowInsets(focus_ll);

        tvHours = rootView.findViewById(R.id.tv_hours);
        tvMinutes = rootView.findViewById(R.id.tv_minutes);
        tvSeconds = rootView.findViewById(R.id.tv_seconds);
        btnStartStop = rootView.findViewById(R.id.btn_start_resume);
        btnCancel = rootView.findViewById(R.id.btn_cancel);

        btnStartStop.setOnClickListener(v -> toggleFocusMode());
        btnCancel.setOnClickListener(v -> cancelFocusMode());

        restoreFocusModeState();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stopwatch holds this view; a new view restarts it from the saved start time.
        stopwatchHandler.removeCallbacks(updateStopwatch);
    }

    private void toggleFocusMode() {
        // Apps are needed to start focus mode, not to stop it.
        if (!isFocusModeOn && !areDistractingAppsSelected()) {
            // Only a MainActivity host can switch to the usage screen; the toast and the early
            // return happen either way.
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).navigateToFragment(new Usage_Fragment(), R.id.nav_usage);
            }
            Toast.makeText(requireContext(), "Please select app to start Focus Mode", Toast.LENGTH_SHORT).show();
            return;
        }

        isFocusModeOn = !isFocusModeOn;

        SharedPreferences prefs = requireContext().getSharedPreferences("FocusModePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

            // Reuses a saved start time when one exists, so turning the session on keeps counting
            // from the earlier start rather than from now.
            if (isFocusModeOn) {
                long savedStartTime = prefs.getLong("FocusModeStartTime", 0);
                if (savedStartTime == 0) {
                    startTime = System.currentTimeMillis();
                    editor.putLong("FocusModeStartTime", startTime);
                } else {
                    startTime = savedStartTime;
                }
                editor.apply();
                stopwatchHandler.post(updateStopwatch);
                btnStartStop.setText("Stop Focus Mode");
                btnStartStop.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.light_red)));

                startFocusModeService();
            } else {
                // Stopping freezes the display at its last value and deletes the start time, so
                // the next start counts from zero.
                stopwatchHandler.removeCallbacks(updateStopwatch);
                btnStartStop.setText("Start Focus Mode");
                btnStartStop.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
                editor.remove("FocusModeStartTime");
                editor.apply();

                stopFocusModeService();
            }
    }


    private boolean areDistractingAppsSelected() {
        SharedPreferences prefs = requireContext().getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
        Set<String> distractingApps = prefs.getStringSet("DistractingApps", new HashSet<>());
        // An empty set, which is also the default when the key is missing, counts as no selection.
        return distractingApps != null && !distractingApps.isEmpty();
    }

    /**
     * Unlike stopping through the toggle, this also resets the display to 00:00:00, and it runs
     * whether or not a session is on.
     */
    private void cancelFocusMode() {
        isFocusModeOn = false;
        stopwatchHandler.removeCallbacks(updateStopwatch);

        SharedPreferences prefs = requireContext().getSharedPreferences("FocusModePrefs", Context.MODE_PRIVATE);
        prefs.edit().remove("FocusModeStartTime").apply();

        stopFocusModeService();

        tvHours.setText("00");
        tvMinutes.setText("00");
        tvSeconds.setText("00");
        btnStartStop.setText("Start Focus Mode");
        btnStartStop.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
    }

    /**
     * Called from onCreateView after the views are bound, so the stopwatch can write to them
     * straight away.
     */
    private void restoreFocusModeState() {
        SharedPreferences prefs = requireContext().getSharedPreferences("FocusModePrefs", Context.MODE_PRIVATE);
        long savedStartTime = prefs.getLong("FocusModeStartTime", 0);
        if (savedStartTime != 0) {
            isFocusModeOn = true;
            startTime = savedStartTime;
            stopwatchHandler.post(updateStopwatch);
            btnStartStop.setText("Stop Focus Mode");
            btnStartStop.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        }
    }

    private final Runnable updateStopwatch = new Runnable() {
        @Override
        public void run() {
            // Recomputes from the saved start time instead of counting ticks, so late deliveries
            // do not add up. Example: 3,725,000 ms elapsed gives 1 hour, 62 % 60 = 2 minutes and
            // 3725 % 60 = 5 seconds, shown as 01:02:05; hours are not wrapped.
            long elapsedMillis = System.currentTimeMillis() - startTime;
            int hours = (int) (elapsedMillis / 3600000);
            int minutes = (int) (elapsedMillis / 60000 % 60);
            int seconds = (int) (elapsedMillis / 1000 % 60);
            tvHours.setText(String.format("%02d", hours));
            tvMinutes.setText(String.format("%02d", minutes));
            tvSeconds.setText(String.format("%02d", seconds));
            // Reschedules itself each time; only removeCallbacks ends the loop.
            stopwatchHandler.postDelayed(this, 1000);
        }
    };

    private void startFocusModeService() {
        Intent serviceIntent = new Intent(requireContext(), FocusModeService.class);
        // ContextCompat uses startForegroundService on Android 8.0 and later and startService
        // before that.
        ContextCompat.startForegroundService(requireContext(), serviceIntent);
    }

    private void stopFocusModeService() {
        Intent serviceIntent = new Intent(requireContext(), FocusModeService.class);
        requireContext().stopService(serviceIntent);
    }

    private void onBackPress() {
        // Handle back press
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (requireActivity() instanceof MainActivity) {
                    ((MainActivity) requireActivity()).navigateToFragment(new Home_Fragment(), R.id.nav_home);
                }
            }
        };
        // Binding the callback to the view lifecycle owner removes it when the view is destroyed;
        // getViewLifecycleOwner requires the view to exist when this runs.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }
}

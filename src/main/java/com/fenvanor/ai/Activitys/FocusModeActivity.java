/*
 * Drives a focus timer screen that reflects and controls a background service, which owns the
 * countdown or stopwatch clock. User actions become Intents with action strings sent through
 * startService. The screen only learns the mode, state and time from the service's LiveData, so
 * the fields here mirror the service rather than lead it. Each finished timer session is appended
 * to a numbered list for the current day, kept as JSON in shared preferences. Starting requires a
 * saved, non-empty set of "distracting" app packages, chosen in a dialog that also runs on first
 * launch. Interstitial ads are loaded and shown only while the stored subscription flag is false.
 */
package com.fenvanor.ai.Activitys;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Adapters.AppListAdapter;
import com.fenvanor.ai.Adapters.SessionAdapter;
import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.FocusModeService;
import com.fenvanor.ai.Fragments.TimePickerFragment;
import com.fenvanor.ai.Model.AppInfo_Focus;
import com.fenvanor.ai.Others.CircularTimerView;
import com.fenvanor.ai.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class FocusModeActivity extends AppCompatActivity implements TimePickerFragment.TimePickerListener {

    /**
     * Keys in the focus_prefs file: the session lines as a JSON array, the yyyy-MM-dd day they
     * belong to, and the end time of the last logged finish. KEY_FIRST_TIME_SETUP_COMPLETE is
     * stored in UsagePrefs instead.
     */
    private static final String KEY_SESSIONS = "today_sessions";
    private static final String KEY_DATE = "sessions_date";
    private static final String KEY_FIRST_TIME_SETUP_COMPLETE = "first_time_setup_complete";
    private static final String KEY_LAST_CONSUMED_FINISH_TIME = "last_consumed_finish_time";
    private static final String PREFS_NAME = "focus_prefs";

    /**
     * Mode values travel to the service as the Serializable "mode" extra and come back as
     * state.mode in the observed state.
     */
    public enum Mode { TIMER, STOPWATCH }
    public enum FocusState { STOPPED, PAUSED, RUNNING }

    private Mode currentMode = Mode.TIMER;
    /**
     * currentState is only assigned by the LiveData observer, so click handlers act on the last
     * state the service published.
     */
    private FocusState currentState = FocusState.STOPPED, previousState = FocusState.STOPPED;

    /**
     * Default of 25 minutes, 1,500,000 ms; it is replaced by the service's total on each TIMER
     * update and by onTimeSet.
     */
    private long totalTimeForTimer = 25 * 60 * 1000;
    /**
     * Refreshed only when a timer starts from STOPPED; otherwise the last stored value, 0 before
     * any timer start, is sent with ACTION_START.
     */
    private long sessionStartTime;

    // UI elements
    private CircularTimerView circularTimerView;
    private TextView timerText, timerSubText;
    private FloatingActionButton btnPlayPause, btnReset;
    private MaterialCardView llTodaySessions;
    private View completionBanner;
    private RecyclerView recyclerViewSessions;
    private SessionAdapter sessionAdapter;
    private List<String> sessionList;

    private LinearLayout stopwatchButton, timerButton;
    private ImageView stopwatchIcon, timerIcon;
    private TextView stopwatchText, timerTexts, tv_focus_mode_header;

    private LinearLayout ll_back_focus_mode, ll_select_apps, ll_bottomToggleContainer, ll_focus_mode_header;
    private SharedPreferences prefs;

    /**
     * Root view, used both for system bar padding and as the scene root for layout transitions in
     * updateUI.
     */
    private ViewGroup mainf;
    /**
     * Loaded in onResume, so it stays false until the first resume has read the preference.
     */
    private boolean isUserSubscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focus_mode);
        // Keeps the display on for as long as this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pads the root by the system bar insets so controls are not drawn under the status or
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainf), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The order matters: views must exist before the adapter is attached, prefs must be set
        // before loadSessions reads them, and loading precedes the observer so the first updateUI
        // already sees the loaded sessions.
        initializeViews();
        setupRecyclerViewAndPrefs();
        loadSessions();
        setupServiceObserver();
        setupListeners();

        // Starts the service with no action set, before any command intent is sent.
        startService(new Intent(this, FocusModeService.class));
    }

    private void initializeViews() {
        circularTimerView = findViewById(R.id.circularTimerView);
        timerText = findViewById(R.id.timerText);
        timerSubText = findViewById(R.id.timerSubText);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnReset = findViewById(R.id.btnReset);
        llTodaySessions = findViewById(R.id.sessionsCard);
        completionBanner = findViewById(R.id.completionBanner);
        recyclerViewSessions = findViewById(R.id.recyclerViewSessions);
        stopwatchButton = findViewById(R.id.stopwatchButton);
        timerButton = findViewById(R.id.timerButton);
        stopwatchIcon = findViewById(R.id.stopwatchIcon);
        timerIcon = findViewById(R.id.timerIcon);
        stopwatchText = findViewById(R.id.stopwatchText);
        timerTexts = findViewById(R.id.timerTexts);
        ll_back_focus_mode = findViewById(R.id.ll_back_focus_mode);
        ll_select_apps = findViewById(R.id.ll_select_apps);
        ll_bottomToggleContainer = findViewById(R.id.ll_bottomToggleContainer);
        tv_focus_mode_header = findViewById(R.id.tv_focus_mode_header);
        ll_focus_mode_header = findViewById(R.id.ll_focus_mode_header);
        mainf = findViewById(R.id.mainf);
    }

    /**
     * The adapter holds this same list object, so every later add must be followed by a notify
     * call for the rows to update.
     */
    private void setupRecyclerViewAndPrefs() {
        sessionList = new ArrayList<>();
        sessionAdapter = new SessionAdapter(sessionList);
        recyclerViewSessions.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewSessions.setAdapter(sessionAdapter);
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void setupServiceObserver() {
        // LiveData delivers on the main thread and skips null states. The handler copies mode and
        // state from the service, then redraws.
        FocusModeService.timerStateLiveData.observe(this, state -> {
            if (state == null) return;
            currentState = state.state;
            // The comparison needs the old mode, so it runs before the assignment. The animator's
            // listener reads currentMode on later frames, by which time it holds the new mode.
            if (currentMode != state.mode) animateToggleSwitch();
            currentMode = state.mode;
            if (currentMode == Mode.TIMER) {
                // The service's total is read only in TIMER mode, so the progress ratio in
                // updateUI uses the same duration as the countdown.
                totalTimeForTimer = FocusModeService.getTotalTimeForTimer();
            }
            updateToggleState();
            // Runs after both fields are updated, because updateUI branches on mode and state.
            updateUI(state.timeInMillis);
            previousState = currentState;
        });

        // LiveData hands its latest value to each new observer, such as after recreation. Logging,
        // storing endTime and then setting null keeps one finish from being logged twice.
        FocusModeService.sessionFinishedEvent.observe(this, result -> {
            if (result != null) {
                logSession(result.startTime, result.endTime);
                showCompletionBanner();
                prefs.edit().putLong(KEY_LAST_CONSUMED_FINISH_TIME, result.endTime).apply();
                FocusModeService.sessionFinishedEvent.setValue(null);
            }
        });
    }

    private void setupListeners() {
        // A duration can be picked only in TIMER mode while STOPPED. The picked value comes back
        // through onTimeSet.
        circularTimerView.setOnClickListener(v -> {
            if (currentMode == Mode.TIMER && currentState == FocusState.STOPPED) {
                new TimePickerFragment().show(getSupportFragmentManager(), "timePicker");
            }
        });

        // RUNNING pauses. Both STOPPED and PAUSED send ACTION_START, so resuming uses the same
        // command as a fresh start.
        btnPlayPause.setOnClickListener(v -> {
            if (currentState == FocusState.RUNNING) {
                sendCommandToService("ACTION_PAUSE");
            } else {
                // Check if at least one app is selected
                if (!areDistractingAppsSelected()) {
                    Toast.makeText(this, "Please select at least one distracting app first.", Toast.LENGTH_LONG).show();
                    return;
                }

                // A resume keeps the first start time, so the logged range covers the whole
                // session including pauses.
                if (currentState == FocusState.STOPPED && currentMode == Mode.TIMER) {
                    sessionStartTime = System.currentTimeMillis();
                }
                Intent intent = new Intent(this, FocusModeService.class);
                intent.setAction("ACTION_START");
                intent.putExtra("sessionStartTime", sessionStartTime);
                startService(intent);
            }
        });

        // An active or paused session needs confirmation before reset. When stopped, the reset is
        // sent at once.
        btnReset.setOnClickListener(v -> {
            if (currentState == FocusState.RUNNING || currentState == FocusState.PAUSED) {
                showRestartDialog();
            } else {
                sendCommandToService("ACTION_RESET");
            }
        });

        stopwatchButton.setOnClickListener(v -> requestModeSwitch(Mode.STOPWATCH));
        timerButton.setOnClickListener(v -> requestModeSwitch(Mode.TIMER));
        ll_back_focus_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                if (!isUserSubscribed) {
                    InterstitialAdManager.showIfReady(FocusModeActivity.this);
                }
            }
        });
        ll_select_apps.setOnClickListener(v -> showSelectAppsDialog(false));

        // Runs on every onCreate and opens the mandatory app picker until the setup flag has been
        // saved.
        checkIfFirstTimeLaunch();
    }

    /**
     * The flag lives in UsagePrefs, so the day-rollover clear of focus_prefs in loadSessions does
     * not reset it.
     */
    private void checkIfFirstTimeLaunch() {
        SharedPreferences prefs = getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
        boolean isFirstTimeComplete = prefs.getBoolean(KEY_FIRST_TIME_SETUP_COMPLETE, false);

        if (!isFirstTimeComplete) {
            showSelectAppsDialog(true);
        }
    }

    /**
     * Logs a finish recorded by the service only when its timestamp is newer than the last
     * consumed one. Example: finished 1000, consumed 900 logs the session and stores 1000, so a
     * second call does nothing. A missing start time of 0 marks the finish as consumed without
     * logging it.
     */
    private void checkIfSessionFinished() {
        SharedPreferences servicePrefs = getSharedPreferences("FocusModeServicePrefs", Context.MODE_PRIVATE);
        long finishedAtTimestamp = servicePrefs.getLong("KEY_SESSION_FINISHED_AT", 0);
        long lastConsumedTimestamp = prefs.getLong(KEY_LAST_CONSUMED_FINISH_TIME, 0);

        if (finishedAtTimestamp > 0 && finishedAtTimestamp > lastConsumedTimestamp) {
            long startTimestamp = servicePrefs.getLong("KEY_SESSION_START_TIME", 0);

            if (startTimestamp > 0) {
                logSession(startTimestamp, finishedAtTimestamp);
                showCompletionBanner();
            }

            prefs.edit().putLong(KEY_LAST_CONSUMED_FINISH_TIME, finishedAtTimestamp).apply();
        }
    }

    @Override
    public void onTimeSet(int hours, int minutes, int seconds) {
        // Example: 1 h 30 m 0 s gives (3600 + 1800 + 0) * 1000 = 5,400,000 ms. The long casts keep
        // the product from overflowing int.
        totalTimeForTimer = ((long) hours * 3600 + (long) minutes * 60 + seconds) * 1000;
        // A picked duration of zero falls back to the 25 minute default instead of sending an
        // empty timer.
        if (totalTimeForTimer == 0) totalTimeForTimer = 25 * 60 * 1000;
        // Sent even when already in TIMER mode, because that is how the new totalTime reaches the
        // service.
        requestModeSwitch(Mode.TIMER);
    }

    private void requestModeSwitch(Mode newMode) {
        // Only a repeat switch to STOPWATCH is skipped. TIMER to TIMER passes so that a changed
        // duration is still sent.
        if (currentMode == newMode && newMode == Mode.STOPWATCH) return;

        // Mode changes are refused while a session is running or paused; the user must reset
        // first.
        if (currentState == FocusState.RUNNING || currentState == FocusState.PAUSED) {
            Toast.makeText(this, "Please restart the current timer before switching.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, FocusModeService.class);
        intent.setAction("ACTION_SWITCH_MODE");
        intent.putExtra("mode", newMode);
        // totalTime is attached for both modes, carrying the current timer duration.
        intent.putExtra("totalTime", totalTimeForTimer);
        startService(intent);
    }

    private void sendCommandToService(String action) {
        Intent intent = new Intent(this, FocusModeService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Sets the per-mode texts and visibility first, then the play/pause icon and the chrome that
     * depends only on RUNNING.
     */
    private void updateUI(long timeInMillis) {
        if (currentMode == Mode.TIMER) {
            tv_focus_mode_header.setText("Pomodoro Timer");
            circularTimerView.setVisibility(View.VISIBLE);
            // The sessions card is shown only when today's list has entries, and is hidden again
            // below while a timer runs.
            llTodaySessions.setVisibility(sessionList.isEmpty() ? View.GONE : View.VISIBLE);
            timerSubText.setVisibility(View.VISIBLE);

            if (currentState == FocusState.STOPPED) {
                // A stopped timer shows a full ring whatever time value arrives.
                circularTimerView.setProgress(1.0f);
                timerSubText.setText("Tap to set time");
            } else {
                // Progress is timeInMillis over the total, e.g. 750,000 of 1,500,000 ms gives 0.5.
                // The guard prevents dividing by zero.
                if (totalTimeForTimer > 0) circularTimerView.setProgress((float) timeInMillis / totalTimeForTimer);
                timerSubText.setText(currentState == FocusState.PAUSED ? "Paused" : "");
                if (currentState == FocusState.RUNNING) {
                    // INVISIBLE rather than GONE keeps the subtext's space, so the timer text does
                    // not shift while running.
                    timerSubText.setVisibility(View.INVISIBLE);
                    llTodaySessions.setVisibility(View.GONE);
                }
            }
            timerText.setText(formatTime(timeInMillis));
        } else {
            tv_focus_mode_header.setText("Focus Timer");
            circularTimerView.setVisibility(View.VISIBLE);
            timerSubText.setVisibility(View.GONE);
            llTodaySessions.setVisibility(View.GONE);
            completionBanner.setVisibility(View.GONE);
            timerText.setText(formatTime(timeInMillis));
        }

        // Start values are captured here, so only the visibility changes made after this call are
        // animated.
        TransitionManager.beginDelayedTransition(mainf, new AutoTransition());

        // While running, the header, back button, app picker and mode toggle are hidden, leaving
        // only the timer controls.
        if (currentState == FocusState.RUNNING) {
            btnPlayPause.setImageResource(R.drawable.ic_pause);
            ll_focus_mode_header.setVisibility(View.GONE);
            ll_back_focus_mode.setVisibility(View.GONE);
            ll_select_apps.setVisibility(View.GONE);
            ll_bottomToggleContainer.setVisibility(View.GONE);
        } else {
            btnPlayPause.setImageResource(R.drawable.play);
            ll_focus_mode_header.setVisibility(View.VISIBLE);
            ll_back_focus_mode.setVisibility(View.VISIBLE);
            ll_select_apps.setVisibility(View.VISIBLE);
            ll_bottomToggleContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Confirms a reset with mode-specific text. Only the restart button sends ACTION_RESET; cancel
     * just closes.
     */
    private void showRestartDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_restart_pomodoro, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        TextView tvTitle = dialogView.findViewById(R.id.tvTitle_dia);
        TextView tvHint = dialogView.findViewById(R.id.tvHint_dia);

        // A transparent window background lets the inflated layout's own shape and background
        // show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        if (currentMode == Mode.TIMER) {
            tvTitle.setText("Restart Timer?");
            tvHint.setText("Your Pomodoro doesn't count if you end this and restart. Wait for it to finish to get credit for your session.");
        } else {
            tvTitle.setText("Restart Stopwatch?");
            tvHint.setText("Restarting will reset the current stopwatch session. Are you sure you want to start over?");
        }

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btnRestart).setOnClickListener(v -> {
            dialog.dismiss();
            sendCommandToService("ACTION_RESET");
        });
        dialog.show();
    }

    /**
     * Returns true only for a stored, non-empty set. A missing key yields the empty default and
     * therefore false.
     */
    private boolean areDistractingAppsSelected() {
        SharedPreferences prefs = getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
        Set<String> selectedApps = prefs.getStringSet("FocusModeSelectedApps", new HashSet<>());
        return selectedApps != null && !selectedApps.isEmpty();
    }

    /**
     * Example: 3,723,000 ms gives 1 h, 2 m, 3 s, "01:02:03"; 65,000 ms has no hours and gives
     * "01:05". Hours are not wrapped, so 25 h shows as 25.
     */
    private String formatTime(long millis) {
        long seconds = (millis / 1000) % 60, minutes = (millis / (1000 * 60)) % 60, hours = (millis / (1000 * 60 * 60));
        if (hours > 0) return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        else return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private void logSession(long startTime, long endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String startTimeText = sdf.format(new Date(startTime)), endTimeText = sdf.format(new Date(endTime));
        // Numbering uses the list size plus one, so it continues after sessions loaded earlier in
        // the day.
        String sessionText = String.format(Locale.getDefault(), "%d. Pomodoro Finished %s - %s", sessionList.size() + 1, startTimeText, endTimeText);

        sessionList.add(sessionText);
        sessionAdapter.notifyItemInserted(sessionList.size() - 1);
        recyclerViewSessions.scrollToPosition(sessionList.size() - 1);
        llTodaySessions.setVisibility(View.VISIBLE);
        // The whole list is saved after each add, stamped with today's date.
        saveSessions();
    }

    private void showCompletionBanner() {
        completionBanner.setVisibility(View.VISIBLE);
        // Hides the banner 5000 ms after each call.
        new Handler(Looper.getMainLooper()).postDelayed(() -> completionBanner.setVisibility(View.GONE), 5000);
    }

    private void saveSessions() {
        JSONArray jsonArray = new JSONArray(sessionList);
        // The date is taken at save time, so sessions saved just before midnight are discarded by
        // a load the next day.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        prefs.edit().putString(KEY_SESSIONS, jsonArray.toString()).putString(KEY_DATE, currentDate).apply();
    }

    private void loadSessions() {
        String storedDate = prefs.getString(KEY_DATE, "");
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // Stored sessions are used only when their date string equals today's date in the same
        // format.
        if (currentDate.equals(storedDate)) {
            String sessionsJson = prefs.getString(KEY_SESSIONS, "[]");
            try {
                JSONArray jsonArray = new JSONArray(sessionsJson);
                // If parsing fails partway, the entries read before the error stay in the list.
                for (int i = 0; i < jsonArray.length(); i++) sessionList.add(jsonArray.getString(i));
            } catch (JSONException e) { e.printStackTrace(); }
        } else {
            // Stored sessions belong to an earlier day
            prefs.edit().clear().apply();
        }
        // A full notify is used here because the rows were added in bulk without individual insert
        // notifications.
        if (!sessionList.isEmpty()) {
            llTodaySessions.setVisibility(View.VISIBLE);
            sessionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the active mode's button as selected and tints its icon and label with the active
     * color, and the other with the inactive color.
     */
    private void updateToggleState() {
        boolean isTimerMode = (currentMode == Mode.TIMER);
        stopwatchButton.setSelected(!isTimerMode);
        timerButton.setSelected(isTimerMode);
        int activeColor = ContextCompat.getColor(this, R.color.toggle_text_active), inactiveColor = ContextCompat.getColor(this, R.color.toggle_text_inactive);
        stopwatchIcon.setColorFilter(isTimerMode ? inactiveColor : activeColor);
        timerIcon.setColorFilter(isTimerMode ? activeColor : inactiveColor);
        stopwatchText.setTextColor(isTimerMode ? inactiveColor : activeColor);
        timerTexts.setTextColor(!isTimerMode ? inactiveColor : activeColor);
    }

    private void animateToggleSwitch() {
        // Over 300 ms the newly active button grows from 0.95 to 1.0 and the other shrinks from
        // 1.0 to 0.95; at v = 0.5 both are 0.975.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.addUpdateListener(va -> {
            float v = (float) va.getAnimatedValue();
            if (currentMode == Mode.TIMER) {
                timerButton.setScaleX(0.95f + v * 0.05f);
                timerButton.setScaleY(0.95f + v * 0.05f);
                stopwatchButton.setScaleX(1.0f - v * 0.05f);
                stopwatchButton.setScaleY(1.0f - v * 0.05f);
            } else {
                stopwatchButton.setScaleX(0.95f + v * 0.05f);
                stopwatchButton.setScaleY(0.95f + v * 0.05f);
                timerButton.setScaleX(1.0f - v * 0.05f);
                timerButton.setScaleY(1.0f - v * 0.05f);
            }
        });
        animator.start();
    }

    /**
     * Save stays disabled until the app list has loaded. During first-time setup the dialog cannot
     * be dismissed by back or an outside touch, and cancel closes the whole activity.
     */
    private void showSelectAppsDialog(final boolean isFirstTimeSetup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_select_apps, null);
        builder.setView(view);
        RecyclerView recyclerView = view.findViewById(R.id.apps_recycler_view);
        ProgressBar progressBar = view.findViewById(R.id.apps_progress_bar);
        Button btnCancel = view.findViewById(R.id.btn_dialog_cancel);
        Button btnSave = view.findViewById(R.id.btn_dialog_save);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        btnCancel.setOnClickListener(v -> {
            if (isFirstTimeSetup) {
                // Inform the user and close the activity
                Toast.makeText(this, "Select save to continue.", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                finish(); // This closes the FocusModeActivity
            } else {
                dialog.dismiss(); // Otherwise, just close the dialog
            }
        });
        btnSave.setEnabled(false);
        dialog.setCancelable(!isFirstTimeSetup);

        // The callback runs from onPostExecute on the main thread. It enables Save and binds it to
        // the adapter's list, which holds the user's checkbox changes.
        LoadAppsTask task = new LoadAppsTask(this, recyclerView, progressBar, adapter -> {
            btnSave.setEnabled(true);
            btnSave.setOnClickListener(v -> {
                saveSelectedApps(adapter.getAppList());
                // The setup flag is written only on Save, so cancelling first-time setup reopens
                // the dialog on the next launch.
                if (isFirstTimeSetup) {
                    SharedPreferences.Editor editor = getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE).edit();
                    editor.putBoolean(KEY_FIRST_TIME_SETUP_COMPLETE, true);
                    editor.apply();
                }
                dialog.dismiss();
            });
        });
        task.execute();
        dialog.show();
    }

    private void saveSelectedApps(List<AppInfo_Focus> appList) {
        SharedPreferences prefs = getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
        Set<String> selectedPackages = new HashSet<>();
        // Only items both selected and selectable are stored, so blocked packages never enter the
        // set. Saving with none checked stores an empty set, which later blocks starting.
        for (AppInfo_Focus app : appList) if (app.isSelected && app.isSelectable) selectedPackages.add(app.packageName);
        prefs.edit().putStringSet("FocusModeSelectedApps", selectedPackages).apply();
        Toast.makeText(this, "saved!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the list of launchable installed apps on a background thread, marking protected
     * packages as unselectable, then shows it in the dialog's RecyclerView.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo_Focus>> {
        private final Context context;
        private final PackageManager pm;
        private final RecyclerView rv;
        private final ProgressBar pb;
        private final OnAppsLoadedListener listener;

        interface OnAppsLoadedListener { void onAppsLoaded(AppListAdapter adapter); }

        LoadAppsTask(Context context, RecyclerView rv, ProgressBar pb, OnAppsLoadedListener listener) {
            // The application context is used for preferences, the package name and the layout
            // manager.
            this.context = context.getApplicationContext();
            this.pm = context.getPackageManager();
            this.rv = rv;
            this.pb = pb;
            this.listener = listener;
        }

        @Override protected void onPreExecute() { super.onPreExecute(); pb.setVisibility(View.VISIBLE); rv.setVisibility(View.GONE); }
        /**
         * Runs off the main thread, so it only builds data and touches no views.
         */
        @Override protected List<AppInfo_Focus> doInBackground(Void... voids) {
            // Essential apps, this app and the launcher can never be blocked
            List<String> blacklist = new ArrayList<>(Arrays.asList("com.android.phone", "com.android.camera", "com.android.dialer", "com.android.mms", "com.android.contacts", "com.android.settings", "com.google.android.gm", "com.google.android.apps.messaging","com.google.android.apps.maps", "com.google.android.deskclock", "com.android.deskclock", "com.google.android.apps.weather","com.transsion.deskclock", "com.transsion.calculator", "com.transsion.camera","com.sh.smart.caller"));
            blacklist.add(context.getPackageName());
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN); launcherIntent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the default home activity so the current launcher joins the protected list.
            ResolveInfo resolveInfo = pm.resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
            blacklist.add(resolveInfo.activityInfo.packageName);
            SharedPreferences prefs = context.getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
            // The null default tells "never saved" apart from "saved as empty", which drives the
            // preselection below.
            Set<String> selectedPackages = prefs.getStringSet("FocusModeSelectedApps", null);
            List<AppInfo_Focus> allApps = new ArrayList<>();
            List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo app : installedApps) {
                // Only packages with a launch intent are listed, which leaves out most background
                // system packages.
                if (pm.getLaunchIntentForPackage(app.packageName) != null) {
                    String appName = app.loadLabel(pm).toString(), packageName = app.packageName; Drawable icon = app.loadIcon(pm);
                    boolean isBlacklisted = blacklist.contains(packageName), isSelectable = !isBlacklisted;
                    boolean isSelected;
                    // With no saved selection yet, every selectable app starts selected
                    if (isBlacklisted) isSelected = false; else if (selectedPackages == null) isSelected = true; else isSelected = selectedPackages.contains(packageName);
                    allApps.add(new AppInfo_Focus(appName, packageName, icon, isSelected, isSelectable));
                }
            }
            // Sorted by label, ignoring case, so the list order does not depend on package names.
            Collections.sort(allApps, (o1, o2) -> o1.appName.compareToIgnoreCase(o2.appName));
            return allApps;
        }
        /**
         * Runs on the main thread: swaps the progress bar for the list, attaches a fresh adapter,
         * then hands it to the listener.
         */
        @Override protected void onPostExecute(List<AppInfo_Focus> appList) {
            super.onPostExecute(appList);
            pb.setVisibility(View.GONE); rv.setVisibility(View.VISIBLE);
            AppListAdapter adapter = new AppListAdapter(appList);
            rv.setLayoutManager(new LinearLayoutManager(context)); rv.setAdapter(adapter);
            if (listener != null) listener.onAppsLoaded(adapter);
        }
    }
    @Override
    public void onBackPressed() {
        // Runs the default back handling, then shows a ready interstitial only when the user is
        // not subscribed.
        super.onBackPressed();
        if(!isUserSubscribed) {
            InterstitialAdManager.showIfReady(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so a subscription change made on another screen applies when
        // the user returns.
        SharedPreferences prefs = getSharedPreferences("app_prefs_sub", MODE_PRIVATE);
        isUserSubscribed = prefs.getBoolean("IS_USER_SUBSCRIBED", false);

        // Ads are preloaded only for users who are not subscribed, so they can be shown on a later
        // back press.
        if(!isUserSubscribed){
            InterstitialAdManager.loadAll(this);
        }
    }

}

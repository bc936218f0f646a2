/*
 * Measures the last seven days of screen time on a background thread and turns the daily average
 * into years of life lost and years that could be saved. It then reveals the results step by step.
 * While the worker runs, a dotted "calculating" text ticks on the main-thread handler. The worker
 * posts its results back, which stops the ticker, types the first message and shows the next
 * button. Each press of that button advances the state field through three steps: lost years,
 * saved years, and a list of the three most-used apps loaded by a second worker. The press after
 * that opens the permission screen. Audio clips go with each step unless the user has muted them,
 * a choice kept in shared preferences.
 */
package com.fenvanor.ai.Activitys.Onboarding;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.PermissionActivity;
import com.fenvanor.ai.Adapters.UsageAdapter;
import com.fenvanor.ai.Model.AppUsageInfo;
import com.fenvanor.ai.R;
import com.fenvanor.ai.ScreenUsageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Calculate_US_Activity extends AppCompatActivity {

    private Context mContext;
    private TextView tvUsage, tvYearLose, tvYearSave;
    private Button nextBtn, note_btn;

    private RecyclerView recyclerTopApps;
    private OnboardingAdapter onboardingAdapter;
    private Set<String> distractingApps;

    /**
     * Created on the main thread during construction, so everything posted to it runs on the UI
     * thread. Both worker threads use it to hand results back to views, and the typing and waiting
     * tickers reschedule themselves through it.
     */
    private Handler handler = new Handler();
    private Runnable waitingRunnable;
    /**
     * Set on the main thread once results arrive. The waiting ticker checks it so that a tick
     * already queued does not overwrite the result text.
     */
    private boolean calculationDone = false;

    /**
     * Every character in animateText costs one post, so a 100-character message takes about 100 ×
     * 25 = 2,500 ms to type.
     */
    private long typingDelay = 25; // Delay in ms for character-by-character text appearance

    /**
     * Written by the calculation thread and read later by the button handler to build the lost and
     * saved messages.
     */
    private double avgDailyUsageHours = 0;
    private double lostYears = 0;
    private double savedYears = 0;

    /**
     * Read by the next-button handler: 0 shows lost years, 1 shows saved years, 2 shows the app
     * list and 3 opens the permission screen. Each of the first three presses advances it by one.
     */
    private int state = 0; // To track the button click state

    private ImageView audioToggle_img_btn;
    /**
     * Loaded from onboarding_prefs in onCreate with true as the default, so audio plays until the
     * user mutes it.
     */
    private boolean isAudioEnabled; // State for audio toggle
    /**
     * Holds at most one clip; stopAudio releases and clears it before any new clip is created.
     */
    private MediaPlayer mediaPlayer; // For playing audio



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_calculate_us);
        // EdgeToEdge lets content draw under the system bars, so the root view is padded by the
        // bar insets to keep its children out from under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mains), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        audioToggle_img_btn = findViewById(R.id.sound_tutorial_img_btn);
        tvUsage = findViewById(R.id.tvUsage);
        tvYearLose = findViewById(R.id.tvYear_lose);
        tvYearSave = findViewById(R.id.tv_year_save);

        nextBtn = findViewById(R.id.next_btn);
        note_btn = findViewById(R.id.note_btn);
        recyclerTopApps = findViewById(R.id.recycler_top_apps);

        // Hide initial elements
        tvYearLose.setVisibility(View.GONE);
        // The lost and saved lines appear only after the matching button presses. The button stays
        // hidden until the calculation has posted its result, so state 0 cannot be acted on early.
        tvYearSave.setVisibility(View.GONE);
        nextBtn.setVisibility(View.GONE);

        // Started before the worker so the placeholder text shows while usage stats are read.
        startWaitingAnimation();

        // Usage stats are read off the main thread; every view update from here goes back through
        // handler.post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);



                long toTime = System.currentTimeMillis();
                // The window is exactly 7 × 86,400,000 ms ending now, which matches the divisor of
                // 7 below.
                long fromTime = toTime - (7L * 24 * 60 * 60 * 1000); // Last 7 days


                long totalUsageSeconds = ScreenUsageHelper.fetchTotalScreenTimeForDateRange(usageStatsManager, fromTime, toTime);
                // Integer division drops leftover seconds; for example, 100,800 s over the week
                // gives 14,400 s a day.
                long avgDailyUsageSeconds = totalUsageSeconds / 7;

                // Dividing by 3600.0 keeps the fraction, so 14,400 s becomes 4.0 hours and 9,000 s
                // becomes 2.5 hours. The lost-years figure treats this as a share of each day over
                // 80 years: 4.0 hours gives 4 × 80 / 24 = 13.33 years.
                avgDailyUsageHours = avgDailyUsageSeconds / 3600.0;

                // Calculate lost years
                lostYears = avgDailyUsageHours * 80 / 24; // Assume 80-year lifespan and 24-hour period

                // Calculate saved years based on usage limits
                if (avgDailyUsageHours >= 4) {
                    // Four or more hours caps the saving at three hours a day: 3 × 80 / 24 = 10.0
                    // years.
                    savedYears = 3 * 80.0 / 24;
                } else if (avgDailyUsageHours >= 3) {
                    // From three up to four hours, two hours a day are counted: 2 × 80 / 24 =
                    // 6.67, rounded to 6.7.
                    savedYears = 2 * 80.0 / 24;
                } else {
                    // Below three hours, at most one hour is counted. For 2.5 hours that gives 80
                    // / 24 = 3.33, shown as 3.3; for 0.5 hours it gives 0.5 × 80 / 24 = 1.67,
                    // shown as 1.7.
                    savedYears = Math.min(1, avgDailyUsageHours) * 80 / 24;
                }

                // Round values for better readability
                lostYears = Math.round(lostYears * 10.0) / 10.0;
                // Multiplying by 10, rounding and dividing by 10.0 keeps one decimal place: 13.333
                // becomes 133, then 13.3.
                savedYears = Math.round(savedYears * 10.0) / 10.0;

                // Display Text (first message)
                String avgUsageText;
                int textColor;
                // The 3, 5 and 8 hour thresholds pick both the message and its highlight colour,
                // and only the band under 3 hours is green. The same bands choose the audio clip
                // once the result is posted.
                if (avgDailyUsageHours < 3) {
                    avgUsageText = "Your average screen time is " + formatTime(avgDailyUsageSeconds) + ". Keep it up, and take it to the next level";
                    textColor = ContextCompat.getColor(Calculate_US_Activity.this, R.color.green);
                } else if (avgDailyUsageHours < 5) {
                    avgUsageText = "Your average screen time of " + formatTime(avgDailyUsageSeconds) + " needs improvement for better health.";
                    textColor = ContextCompat.getColor(Calculate_US_Activity.this, R.color.red);
                } else if (avgDailyUsageHours < 8) {
                    avgUsageText = "Oops, your average screen time is " + formatTime(avgDailyUsageSeconds) + ". This isn't good for your mental health.";
                    textColor = ContextCompat.getColor(Calculate_US_Activity.this, R.color.red);
                } else {
                    avgUsageText = "Your screen time has reached an unhealthy level, averaging " + formatTime(avgDailyUsageSeconds) + " a day. This is a serious issue.";
                    textColor = ContextCompat.getColor(Calculate_US_Activity.this, R.color.red);
                }

                // Recalculate lost years from the unrounded daily usage
                lostYears = Math.round(avgDailyUsageHours * 80 / 24 * 10.0) / 10.0;
                savedYears = Math.round(savedYears * 10.0) / 10.0;

                // Results are handed to the main thread because this worker must not touch views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the flag and removing the queued tick together ensure that no
                        // later tick rewrites tvUsage over the typed message.
                        calculationDone = true;
                        stopWaitingAnimation();
                        // The formatted time is passed as the highlight, so it turns coloured once
                        // typing finishes, for example "4h 0m" in red.
                        animateText(tvUsage, avgUsageText, formatTime(avgDailyUsageSeconds), textColor); // Pass color to animateText

                        // Play appropriate audio
                        if (avgDailyUsageHours < 3) {
                            playAudioForMessage("avg_usage_low");
                        } else if (avgDailyUsageHours < 5) {
                            playAudioForMessage("avg_usage_medium");
                        } else if (avgDailyUsageHours < 8) {
                            playAudioForMessage("avg_usage_high");
                        } else {
                            playAudioForMessage("avg_usage_unhealthy");
                        }

                        // The button becomes usable only now, with state reset to 0 so that the
                        // first press shows the lost-years line.
                        nextBtn.setVisibility(View.VISIBLE);
                        state = 0;
                    }
                });
            }

        }).start();

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press cuts off the previous step's clip before the next one starts.
                stopAudio(); // Stop audio when button is clicked
                if (state == 0) {
                    // Second state
                    String lostYearsText = "If you keep doing this, you will lose " + lostYears + " years of your life.";
                    tvYearLose.setVisibility(View.VISIBLE);
                    // The highlight string is built the same way as the number inside the
                    // sentence, so indexOf finds it, for example "13.3 years".
                    animateText(tvYearLose, lostYearsText, lostYears + " years", ContextCompat.getColor(Calculate_US_Activity.this, R.color.red));

                    playAudioForMessage("lost_years");
                    state = 1;
                } else if (state == 1) {
                    String saveYearsText = "Don't worry, you can save " + savedYears + " years of your life with FenvaNor.";
                    tvYearSave.setVisibility(View.VISIBLE);
                    animateText(tvYearSave, saveYearsText, savedYears + " years", ContextCompat.getColor(Calculate_US_Activity.this, R.color.green));


                    playAudioForMessage("saved_years");

                    nextBtn.setText("Next step");

                    state = 2;
                } else if (state == 2) {

                    // Hide previously shown years and update for the next step
                    tvYearLose.setVisibility(View.GONE);
                    tvYearSave.setVisibility(View.GONE);

                    // Update the main usage text and button text
                    String finalUsageText = "Let's select at least one app to start reducing screen time.";
                    // An empty highlight is found at index 0 and yields a zero-length span, so the
                    // sentence shows with no coloured part.
                    animateText(tvUsage, finalUsageText, "", ContextCompat.getColor(Calculate_US_Activity.this, R.color.green));

                    // Show RecyclerView
                    recyclerTopApps.setVisibility(View.VISIBLE);

                    // Play audio for this step
                    playAudioForMessage("select_one");

                    // Load top three apps and update the adapter
                    loadTopThreeApps();

                    // Hidden until at least one app is marked. The list loader and the adapter
                    // callback show it again when the distracting set is non-empty.
                    nextBtn.setVisibility(View.GONE);

                    // Set to 3 so that the next press, once the button is visible again, opens the
                    // permission screen.
                    state = 3;

                    nextBtn.setText("Final step");
                } else {
                    // Core logic after user selects an app
                    Intent intent=new Intent(Calculate_US_Activity.this , PermissionActivity.class);
                    // CLEAR_TASK with NEW_TASK removes this activity and the rest of its task, so
                    // Back from the permission screen does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                          | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            }
        });

        // Load and apply audio state from SharedPreferences
        isAudioEnabled = getSharedPreferences("onboarding_prefs", MODE_PRIVATE).getBoolean("audio_enabled", true);
        // The icon must match the stored state before the user can toggle it.
        updateAudioToggleButtonIcon(); // Set initial icon based on the loaded state

        audioToggle_img_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAudioEnabled = !isAudioEnabled; // Toggle the state
                updateAudioToggleButtonIcon(); // Update the icon
                // Save the new audio state to SharedPreferences
                SharedPreferences.Editor editor = getSharedPreferences("onboarding_prefs", MODE_PRIVATE).edit();
                editor.putBoolean("audio_enabled", isAudioEnabled);
                // apply writes in the background, so the click returns without waiting for
                // storage.
                editor.apply();

                // Turning audio back on does not replay the current step; sound resumes with the
                // next playAudioForMessage call.
                if (!isAudioEnabled) {
                    stopAudio(); // Stop current audio if toggled off
                }
            }
        });
    }

    /**
     * Ticks once a second on the handler, cycling the text from "calculating." to
     * "calculating...." (one to four dots). It stops when calculationDone is set or its callbacks
     * are removed.
     */
    private void startWaitingAnimation() {
        waitingRunnable = new Runnable() {
            // A field of the anonymous runnable, so the count persists between ticks.
            int dotCount = 0;

            @Override
            public void run() {
                if (!calculationDone) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < dotCount; i++) {
                        sb.append(".");
                    }
                    tvUsage.setText("calculating." + sb.toString());
                    dotCount = (dotCount + 1) % 4; // for the values 0, 1, 2, 3
                    handler.postDelayed(this, 1000); // Update every 1000 ms

                }
            }
        };
        handler.post(waitingRunnable);
    }

    private void stopWaitingAnimation() {
        // Drops any queued tick of the waiting text.
        handler.removeCallbacks(waitingRunnable);
    }

    /**
     * Types fullText one character every typingDelay ms through the handler. It then replaces the
     * plain text with a SpannableString that colours the first occurrence of highlightText. If
     * highlightText is not in fullText, the final text has no span.
     */
    private void animateText(TextView textView, String fullText, String highlightText, int textColor) {
        textView.setText("");
        // A single-element array lets the anonymous runnable advance the index across posts.
        final int[] index = {0};

        Runnable typingRunnable = new Runnable() {
            @Override
            public void run() {
                if (index[0] < fullText.length()) {
                    textView.append(String.valueOf(fullText.charAt(index[0])));
                    index[0]++;

                    handler.postDelayed(this, typingDelay);
                } else {
                    // Highlight the time portion after the full text is displayed
                    SpannableString spannableString = new SpannableString(fullText);
                    // Only the first match is coloured. In "Your average screen time is 4h 0m…",
                    // the match starts at 28 and the span runs from 28 to 33.
                    int startIndex = fullText.indexOf(highlightText);

                    if (startIndex >= 0) {
                        int endIndex = startIndex + highlightText.length();
                        // Exclusive-exclusive bounds keep the span from growing if text is later
                        // inserted at its edges.
                        spannableString.setSpan(
                                new ForegroundColorSpan(textColor), // Use the passed text color (red/green)
                                startIndex,
                                endIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                    textView.setText(spannableString);
                }
            }
        };

        handler.post(typingRunnable);
    }


    /**
     * Splits seconds into whole hours and leftover minutes, dropping the remaining seconds: 9,000
     * s gives "2h 30m" and 59 s gives "0h 0m".
     */
    private String formatTime(long avgUsageSeconds) {
        long hours = avgUsageSeconds / 3600;
        long minutes = (avgUsageSeconds % 3600) / 60;

        return hours + "h " + minutes + "m";
    }


    /**
     * Maps a step key to a raw clip and plays it only when audio is enabled. An unknown key leaves
     * resId at 0, so nothing plays. MediaPlayer.create returns null when the clip cannot be
     * prepared, and that case is logged instead of started.
     */
    private void playAudioForMessage(String messageKey) {
        if (isAudioEnabled) {
            // Releasing the old player first keeps at most one clip playing and one player held.
            stopAudio(); // Stop any currently playing audio
            int resId = 0;
            switch (messageKey) {
                case "avg_usage_low":
                    resId = R.raw.less_than_three;
                    break;
                case "avg_usage_medium":
                    resId = R.raw.less_than_five;
                    break;
                case "avg_usage_high":
                    resId = R.raw.less_than_eight;
                    break;
                case "avg_usage_unhealthy":
                    resId = R.raw.more_than_eight;
                    break;
                case "lost_years":
                    resId = R.raw.lose_years;
                    break;
                case "saved_years":
                    resId = R.raw.save_years;
                    break;
                case "select_one":
                    resId = R.raw.select_one_app;
                    break;

            }
            if (resId != 0) {
                mediaPlayer = MediaPlayer.create(this, resId);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                } else {
                    Log.e("CalculateUSActivity", "Failed to create MediaPlayer.");
                }
            }
        }
    }

    /**
     * Stops a playing clip, then releases the player and clears the field. Calling it again, or
     * when nothing is loaded, does nothing.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    private void updateAudioToggleButtonIcon() {
        if (isAudioEnabled) {
            audioToggle_img_btn.setImageResource(R.drawable.volume);
        } else {
            audioToggle_img_btn.setImageResource(R.drawable.volume_mute);
        }
    }

    /**
     * Reads per-app usage for the same seven-day window on a worker thread and sorts packages by
     * total, largest first. It keeps the first three whose ApplicationInfo resolves; packages that
     * are not installed are skipped without using up a slot. The adapter, the list animation and
     * the button visibility are then set up on the main thread.
     */
    private void loadTopThreeApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

                long toTime = System.currentTimeMillis();
                long fromTime = toTime - (7L * 24 * 60 * 60 * 1000);

                HashMap<String, Long> appUsageData =
                        ScreenUsageHelper.fetchAllAppUsageForDateRange(usageStatsManager, fromTime, toTime);

                List<Map.Entry<String, Long>> sortedList = new ArrayList<>(appUsageData.entrySet());
                Collections.sort(sortedList, new Comparator<Map.Entry<String, Long>>() {
                    @Override
                    public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                        // The arguments are swapped so that larger totals sort first.
                        return Long.compare(o2.getValue(), o1.getValue());
                    }
                });

                PackageManager pm = getPackageManager();
                List<AppUsageInfo> topThreeApps = new ArrayList<>();
                int count = 0;
                for (Map.Entry<String, Long> entry : sortedList) {
                    if (count >= 3) {
                        break;
                    }
                    String packageName = entry.getKey();
                    try {
                        ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                        String appName = pm.getApplicationLabel(appInfo).toString();
                        Drawable appIcon = pm.getApplicationIcon(appInfo);
                        // The per-day figure is the weekly total divided by 7, in the helper's
                        // unit, with the remainder dropped.
                        long dailyUsage = entry.getValue() / 7;
                        topThreeApps.add(new AppUsageInfo(appName, appIcon, packageName, dailyUsage, false));
                        count++;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Ignore
                    }
                }

                // Load distracting apps before creating the adapter
                SharedPreferences prefs = getSharedPreferences("UsagePrefs", MODE_PRIVATE);
                Set<String> distractingApps = prefs.getStringSet("DistractingApps", new HashSet<>());
                // Guards against a null set so the emptiness checks below cannot fail.
                if (distractingApps == null){
                    distractingApps = new HashSet<>();
                }

                // An effectively final copy, needed so the runnable posted below can capture it.
                final Set<String> finalDistractingSet = distractingApps;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is created here, on the main UI thread.
                        onboardingAdapter = new OnboardingAdapter(Calculate_US_Activity.this, new UsageAdapter.OnAppClickListener() {
                            @Override
                            public void onAppClick(String packageName) {
                                SharedPreferences prefs = getSharedPreferences("UsagePrefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // After each tap, the adapter's current selection replaces the
                                // stored set, so the choice survives leaving this screen.
                                editor.putStringSet("DistractingApps", onboardingAdapter.getDistractingApps());
                                editor.apply();

                                // Next is offered only while at least one app is selected;
                                // otherwise the note button shows in its place.
                                if (!onboardingAdapter.getDistractingApps().isEmpty()) {
                                    nextBtn.setVisibility(View.VISIBLE);
                                    note_btn.setVisibility(View.GONE);
                                } else {
                                    nextBtn.setVisibility(View.GONE);
                                    note_btn.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // Update the adapter with the loaded data
                        onboardingAdapter.updateAppUsageList(topThreeApps, finalDistractingSet);

                        recyclerTopApps.setLayoutManager(new LinearLayoutManager(Calculate_US_Activity.this));
                        recyclerTopApps.setAdapter(onboardingAdapter); // Set the adapter here

                        LayoutAnimationController controller =
                                AnimationUtils.loadLayoutAnimation(Calculate_US_Activity.this, R.anim.layout_animation_fall_down);
                        recyclerTopApps.setLayoutAnimation(controller);

                        // Makes the rows fall in with the loaded animation on the next layout pass
                        // after the adapter is set.
                        recyclerTopApps.scheduleLayoutAnimation();

                        // Update button visibility based on loaded data
                        if (!finalDistractingSet.isEmpty()) {
                            nextBtn.setVisibility(View.VISIBLE);
                            note_btn.setVisibility(View.GONE);
                        } else {
                            nextBtn.setVisibility(View.GONE);
                            note_btn.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the media player so no clip keeps playing after the screen closes.
        stopAudio(); // Release MediaPlayer when activity is destroyed
        // Passing null drops every pending post on this handler, including the typing and ticker
        // runnables, so none of them touch views after destruction.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Only MODE_ALLOWED counts as granted; any other mode, including the default mode, returns
     * false.
     */
    private boolean isUsageStatsPermissionGranted() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if usage stats permission is already granted
        if (!isUsageStatsPermissionGranted()) {
            // Sends the user back to onboarding when usage access is missing. This activity is not
            // finished, so it stays beneath the onboarding screen in the stack.
            startActivity(new Intent(this, OnboardingActivity.class));
        }
    }
}

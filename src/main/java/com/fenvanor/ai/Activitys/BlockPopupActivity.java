/*
 * Full-screen popup for a blocked package named by the appName extra, built entirely from intent
 * extras. It shows a title, an emoji, the app label, the remaining emergency uses, the block's
 * start and end times, and how far the current time is through the block. The override button
 * lowers the count, writes it to the database on a background thread, stores a delay end time five
 * minutes ahead in "UsagePrefs" and finishes. Close and back bring the home screen forward. A
 * static flag marks the popup as showing: onCreate sets it, and the override, close, back and
 * dismiss paths clear it.
 */
package com.fenvanor.ai.Activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.R;

import java.util.Calendar;

public class BlockPopupActivity extends AppCompatActivity {

    /**
     * Defaults to -1 when the extra is absent; it is the row id passed to updateEmergencyCount.
     */
    private int blockId;
    private String appName;
    /**
     * Defaults to 4 when the extra is absent. It is lowered locally before being written to the
     * database.
     */
    private int emergencyUses;
    private String blockedAppName;
    private String blockTimeRange;
    private TextView closePopupAppName, tvPopupTitle, tvPopupEmoji, tvPopupMessage;
    private ProgressBar progressBar_blockTime;
    private TextView startTimeTv, endTimeTv;
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_EMOJI = "emoji";
    public static final String APP_DELAY_KEY = "AppDelayTime";
    public static final String EXTRA_EMERGENCY_USES = "emergencyUses";
    public static final String EXTRA_BLOCKED_APP_NAME = "blockedAppName";
    public static final String EXTRA_BLOCK_TIME_RANGE = "blockTimeRange";
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000;
    /**
     * Static, so it is shared by all instances and can be read through
     * isBlockPopupCurrentlyVisible without an instance.
     */
    private static boolean isPopupVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_block_popup);

        // Treated as a package name: it is used for the label lookup and as the suffix of the
        // delay preference key.
        appName = getIntent().getStringExtra("appName");
        isPopupVisible = true;

        Intent intent = getIntent();
        emergencyUses = intent.getIntExtra(EXTRA_EMERGENCY_USES, 4);
        blockedAppName = intent.getStringExtra(EXTRA_BLOCKED_APP_NAME);
        blockTimeRange = intent.getStringExtra(EXTRA_BLOCK_TIME_RANGE);
        blockId = intent.getIntExtra("blockId", -1);

        tvPopupTitle = findViewById(R.id.tvPopupTitle);
        tvPopupEmoji = findViewById(R.id.tvPopupEmoji);
        tvPopupMessage = findViewById(R.id.tvPopupMessage);
        LinearLayout btnOverride = findViewById(R.id.btnPopupOverride);
        LinearLayout btnClose = findViewById(R.id.btnPopupClose);
        progressBar_blockTime = findViewById(R.id.progressBar_blockTime);
        startTimeTv = findViewById(R.id.startTime_tv);
        endTimeTv = findViewById(R.id.endTime_tv);
        closePopupAppName = findViewById(R.id.closePopupAppName);

        String title = intent.getStringExtra(EXTRA_TITLE);
        String emoji = intent.getStringExtra(EXTRA_EMOJI);
        if (emoji == null || emoji.isEmpty()) {
            emoji = "😴";
        }
        tvPopupEmoji.setText(emoji);
        tvPopupTitle.setText(title);

        // Display only. "22:00 - 06:00" splits into "22:00 " and " 06:00", which are then trimmed.
        // A string with more than one hyphen gives more than two parts and is skipped.
        if (blockTimeRange != null && blockTimeRange.contains("-")) {
            String[] parts = blockTimeRange.split("-");
            if (parts.length == 2) {
                String startTimeStr = parts[0].trim();
                String endTimeStr = parts[1].trim();

                startTimeTv.setText(startTimeStr);
                endTimeTv.setText(endTimeStr);
            }
        }

        PackageManager manager = getPackageManager();
        String appLabel = "Unknown App";
        try {
            ApplicationInfo info = manager.getApplicationInfo(appName, 0);
            appLabel = manager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        closePopupAppName.setText(appLabel);

        // Built once; it is not refreshed after an override because the activity finishes right
        // away.
        String initialMessage = "Emergency uses " + emergencyUses + " left";
        tvPopupMessage.setText(initialMessage);

        btnOverride.setOnClickListener(v -> {
            // At zero uses only a toast appears, and the popup stays open.
            if (emergencyUses > 0) {
                emergencyUses--;
                isPopupVisible = false;

                // The database write runs off the main thread; handleDelayButtonClick does not
                // wait for it to finish.
                new Thread(() -> {
                    AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                    db.timeBlockDao().updateEmergencyCount(blockId, emergencyUses);
                }).start();
                handleDelayButtonClick(FIVE_MINUTES);
            } else {
                Toast.makeText(this, "Emergency are used up", Toast.LENGTH_SHORT).show();
            }
        });
        // Sends the user to the home screen with a new-task flag and then finishes this popup.
        btnClose.setOnClickListener(v -> {
            isPopupVisible = false;
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            finish();
        });

        // Both times must be hour:minute in 24-hour form. A NumberFormatException leaves the
        // progress bar at its initial value.
        if (blockTimeRange != null && blockTimeRange.contains("-")) {
            String[] parts = blockTimeRange.split("-");
            if (parts.length == 2) {
                String startTimeStr = parts[0].trim();
                String endTimeStr = parts[1].trim();

                try {
                    // --- Parse start time ---
                    String[] startTimeParts = startTimeStr.split(":");
                    int startHour = Integer.parseInt(startTimeParts[0]);
                    int startMinute = Integer.parseInt(startTimeParts[1]);

                    // --- Parse end time ---
                    String[] endTimeParts = endTimeStr.split(":");
                    int endHour = Integer.parseInt(endTimeParts[0]);
                    int endMinute = Integer.parseInt(endTimeParts[1]);

                    // --- Get current time ---
                    Calendar now = Calendar.getInstance();

                    // Each calendar keeps today's date and takes the given hour and minute, with
                    // seconds and milliseconds zeroed.
                    Calendar startCal = Calendar.getInstance();
                    startCal.set(Calendar.HOUR_OF_DAY, startHour);
                    startCal.set(Calendar.MINUTE, startMinute);
                    startCal.set(Calendar.SECOND, 0);
                    startCal.set(Calendar.MILLISECOND, 0);

                    Calendar endCal = Calendar.getInstance();
                    endCal.set(Calendar.HOUR_OF_DAY, endHour);
                    endCal.set(Calendar.MINUTE, endMinute);
                    endCal.set(Calendar.SECOND, 0);
                    endCal.set(Calendar.MILLISECOND, 0);

                    // --- Handle midnight crossover (e.g., 22:00 - 06:00) ---
                    if (endCal.getTimeInMillis() <= startCal.getTimeInMillis()) {
                        // If end is before start, block looks like: 22 → 6 AM = next day
                        if (now.before(endCal)) {
                            // After midnight but before end → block started yesterday
                            startCal.add(Calendar.DATE, -1);
                        } else {
                            // After start → belongs to today → set end = tomorrow
                            endCal.add(Calendar.DATE, 1);
                        }
                    }

                    // --- Calculate progress ---
                    long totalBlockDuration = endCal.getTimeInMillis() - startCal.getTimeInMillis();
                    // Example for 22:00-06:00. At 23:00 the end moves to tomorrow: total 8h,
                    // elapsed 1h, 100/8 → 12%. At 02:00 the start moves to yesterday: elapsed 4h →
                    // 50%.
                    long currentProgress = now.getTimeInMillis() - startCal.getTimeInMillis();

                    int progressPercentage = 0;
                    if (totalBlockDuration > 0) {
                        // Elapsed time is multiplied by 100 before dividing, so the long integer
                        // division keeps percent precision; the result is truncated, not rounded.
                        progressPercentage = (int) ((currentProgress * 100) / totalBlockDuration);
                    }

                    // Clamp values between 0-100
                    if (progressPercentage < 0) progressPercentage = 0;
                    // Clamping covers a current time outside the window. For 08:00-10:00 checked
                    // at 11:00, the raw value is 150 and is shown as 100.
                    if (progressPercentage > 100) progressPercentage = 100;

                    progressBar_blockTime.setProgress(progressPercentage);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleDelayButtonClick(long delayDuration) {
        SharedPreferences sp = getSharedPreferences("UsagePrefs", Context.MODE_PRIVATE);
        // The delay ends at the current time plus the given duration, which is FIVE_MINUTES on the
        // override path.
        long blockEndTime = System.currentTimeMillis() + delayDuration;
        SharedPreferences.Editor editor = sp.edit();
        // The key is "AppDelayTime" joined directly to the package name with no separator.
        editor.putLong(APP_DELAY_KEY + appName, blockEndTime);
        editor.apply();
        isPopupVisible = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Clears the flag and brings the home screen forward, but does not call super or finish,
        // so this activity stays in its task.
        isPopupVisible = false;

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public static boolean isBlockPopupCurrentlyVisible() {
        return isPopupVisible;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a new intent with action "dismiss" closes the popup. Other extras on a new intent
        // are ignored and the displayed data is not re-read.
        if (intent != null && "dismiss".equals(intent.getStringExtra("action"))) {
            isPopupVisible = false;
            finish();
        }
    }
}

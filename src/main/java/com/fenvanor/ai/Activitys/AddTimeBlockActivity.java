/*
 * Screen for creating or editing a time block: a title, an emoji, start and end times, the
 * weekdays it applies to and a count of emergency uses. In onCreate, an intent carrying "blockId"
 * switches to edit mode, where the fields are filled from intent extras and delete is shown;
 * otherwise every day starts checked. Saving builds a TimeBlockEntity from the current view text,
 * hands the insert or update to the DAO on a new thread, and finishes at once. The weekday
 * checkboxes round-trip through one string: buildDaysString writes it and populateDaysCheckboxes
 * reads it back through DayUtils.
 */
package com.fenvanor.ai.Activitys;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.Class.TimeBlockEntity;
import com.fenvanor.ai.Class.Utils.DayUtils;
import com.fenvanor.ai.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddTimeBlockActivity extends AppCompatActivity {
    private LinearLayout btnStartTime, btnEndTime;
    private EditText etBlockTitle, etEmoji;
    private TextView tvStartTime, tvEndTime;
    private Button btnSaveBlock, btnDeleteBlock;
    private ImageView cross_or_back;
    private LinearLayout ll_apps_block_selected;
    private CheckBox cbMonday, cbTuesday, cbWednesday, cbThursday, cbFriday, cbSaturday, cbSunday;
    private TextView etEmergencyUses, seasonAppsBlockTv;
    private ImageButton btnDecreaseUse, btnAddUse;

    private static final String PREFS_NAME = "UsagePrefs";
    private static final String DISTRACTING_APPS_KEY = "DistractingApps";
    /**
     * Upper bound for the plus button and the starting value of the counter on a new block.
     */
    private static final int MAX_EMERGENCY_USES = 4;

    private SharedPreferences prefs;
    /**
     * -1 marks a new block; any other value makes save update that row and lets delete remove it.
     */
    private int blockId = -1;
    private AppDatabase appDatabase;
    /**
     * Written only by the time picker callback; saving reads tvStartTime and tvEndTime text
     * instead, so the labels are what gets stored.
     */
    private int startHour, startMinute, endHour, endMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time_block);

        // Initialize UI components
        etBlockTitle = findViewById(R.id.etBlockTitle);
        btnStartTime = findViewById(R.id.btnStartTime);
        btnEndTime = findViewById(R.id.btnEndTime);
        btnSaveBlock = findViewById(R.id.btnSaveBlock);
        btnDeleteBlock = findViewById(R.id.btnDeleteBlock);
        etEmoji = findViewById(R.id.etEmoji);
        tvStartTime = findViewById(R.id.tvStartTime);
        tvEndTime = findViewById(R.id.tvEndTime);
        cross_or_back = findViewById(R.id.cross_or_back);
        ll_apps_block_selected = findViewById(R.id.ll_apps_block_selected);
        cbMonday = findViewById(R.id.cbMonday);
        cbTuesday = findViewById(R.id.cbTuesday);
        cbWednesday = findViewById(R.id.cbWednesday);
        cbThursday = findViewById(R.id.cbThursday);
        cbFriday = findViewById(R.id.cbFriday);
        cbSaturday = findViewById(R.id.cbSaturday);
        cbSunday = findViewById(R.id.cbSunday);
        etEmergencyUses = findViewById(R.id.etEmergencyUses);
        btnDecreaseUse = findViewById(R.id.btnDecreaseUse);
        btnAddUse = findViewById(R.id.btnAddUse);

        // Initialize database
        appDatabase = AppDatabase.getInstance(getApplicationContext());
        etEmoji.setOnClickListener(v -> {
            openEmojiPickerDialog();
        });
        cross_or_back.setOnClickListener(v -> {
            onBackPressed();
        });
        // Set default value for emergency uses if not specified
        etEmergencyUses.setText(String.valueOf(MAX_EMERGENCY_USES));

        btnAddUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text is the only place the count lives, so it is parsed back on every
                // click; at 3 it becomes 4, at 4 the toast shows and nothing changes.
                int currentValue = Integer.parseInt(etEmergencyUses.getText().toString());
                if (currentValue < MAX_EMERGENCY_USES) { // Assuming max value is 4
                    etEmergencyUses.setText(String.valueOf(currentValue + 1));
                } else {
                    Toast.makeText(AddTimeBlockActivity.this, "Only 4 limited use", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnDecreaseUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = Integer.parseInt(etEmergencyUses.getText().toString());
                // Together with the plus button this keeps the count within 0 to 4 when it starts
                // in that range.
                if (currentValue > 0) { // Assuming min value is 0
                    etEmergencyUses.setText(String.valueOf(currentValue - 1));
                } else {
                    Toast.makeText(AddTimeBlockActivity.this, "Emergency uses cannot be less than 0", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Set up time picker dialogs
        btnStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(true);
            }
        });
        btnEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(false);
            }
        });


        // Check if editing an existing block
        if (getIntent().hasExtra("blockId")) {
            blockId = getIntent().getIntExtra("blockId", -1);
            populateFieldsFromIntent();
            btnDeleteBlock.setVisibility(View.VISIBLE);
        } else {
            // A new block defaults to every day, which buildDaysString turns into "All days"
            // unless a box is unchecked.
            cbMonday.setChecked(true);
            cbTuesday.setChecked(true);
            cbWednesday.setChecked(true);
            cbThursday.setChecked(true);
            cbFriday.setChecked(true);
            cbSaturday.setChecked(true);
            cbSunday.setChecked(true);
            btnDeleteBlock.setVisibility(View.GONE);
        }

        // Set up click listeners
        btnSaveBlock.setOnClickListener(view -> saveOrUpdateBlock());
        btnDeleteBlock.setOnClickListener(view -> deleteBlock());
        // Both this view and prefs must be set before updateSelectedAppsCount runs on the next
        // lines, since it reads the one and writes the other.
        seasonAppsBlockTv = findViewById(R.id.season_apps_block_tv);


        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        updateSelectedAppsCount();
        // Opens the app selection screen in MainActivity and finishes this activity without
        // saving, so any unsaved edits here are dropped.
        ll_apps_block_selected.setOnClickListener(view -> {
            Intent intent = new Intent(AddTimeBlockActivity.this, MainActivity.class);
            intent.putExtra("openFragment", "screen_usage_fg"); // Pass flag to open fragment
            startActivity(intent);
            finish(); // Optionally finish the current activity
        });
    }

    /**
     * The picker always opens at the current clock time, not at a previously chosen time; the flag
     * decides which hour and minute fields and which label the callback writes.
     */
    private void showTimePickerDialog(boolean isStartTime) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.ThemeDialogTimePicker, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (isStartTime) {
                    startHour = hourOfDay;
                    startMinute = minute;
                    tvStartTime.setText(formatTime(hourOfDay, minute));
                } else {
                    endHour = hourOfDay;
                    endMinute = minute;
                    tvEndTime.setText(formatTime(hourOfDay, minute));
                }
            }
        }, hour, minute, DateFormat.is24HourFormat(this));

        timePickerDialog.show();
    }

    private String formatTime(int hour, int minute) {
        // Always zero-padded 24-hour text, even when the picker shows 12-hour mode: hour 9, minute
        // 5 gives "09:05".
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * Extras are copied as given; only the emoji gets a fallback, "😴", when it is missing.
     */
    private void populateFieldsFromIntent() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String emoji = intent.getStringExtra("emoji");
        String startTime = intent.getStringExtra("startTime");
        String endTime = intent.getStringExtra("endTime");
        String emergencyUses = intent.getStringExtra("emergencyUses");
        String days = intent.getStringExtra("days");

        etBlockTitle.setText(title);
        etEmoji.setText(emoji != null ? emoji : "😴");
        tvStartTime.setText(startTime);
        tvEndTime.setText(endTime);
        etEmergencyUses.setText(emergencyUses);

        populateDaysCheckboxes(days);
    }

    private void populateDaysCheckboxes(String days) {
        // A missing, empty or "All days" string checks every box, matching the string
        // buildDaysString writes when all seven are checked.
        if (days == null || days.isEmpty() || days.equalsIgnoreCase("All days")) {
            cbMonday.setChecked(true);
            cbTuesday.setChecked(true);
            cbWednesday.setChecked(true);
            cbThursday.setChecked(true);
            cbFriday.setChecked(true);
            cbSaturday.setChecked(true);
            cbSunday.setChecked(true);
        } else {
            // Reads the range ("Mon - Fri") or list ("Mon, Wed") that buildDaysString writes.
            cbMonday.setChecked(DayUtils.isDaySelected(days, "Mon"));
            cbTuesday.setChecked(DayUtils.isDaySelected(days, "Tue"));
            cbWednesday.setChecked(DayUtils.isDaySelected(days, "Wed"));
            cbThursday.setChecked(DayUtils.isDaySelected(days, "Thu"));
            cbFriday.setChecked(DayUtils.isDaySelected(days, "Fri"));
            cbSaturday.setChecked(DayUtils.isDaySelected(days, "Sat"));
            cbSunday.setChecked(DayUtils.isDaySelected(days, "Sun"));
        }
    }

    /**
     * Returns the fields as an activity result instead of writing the database; days and emoji are
     * not included in the result.
     */
    private void saveTimeBlock() {
        String title = etBlockTitle.getText().toString().trim();
        String emergencyUses = etEmergencyUses.getText().toString().trim();
        String startTime = tvStartTime.getText().toString();
        String endTime = tvEndTime.getText().toString();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("title", title);
        resultIntent.putExtra("startTime", startTime);
        resultIntent.putExtra("endTime", endTime);
        resultIntent.putExtra("emergencyUses", emergencyUses);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Encodes the checked days in Mon to Sun order: all seven give "All days", Mon, Tue and Wed
     * give "Mon - Wed", Mon and Wed give "Mon, Wed", Fri alone gives "Fri", and no days give an
     * empty string from the join.
     */
    private String buildDaysString() {
        List<String> daysList = new ArrayList<>();
        if (cbMonday.isChecked()) daysList.add("Mon");
        if (cbTuesday.isChecked()) daysList.add("Tue");
        if (cbWednesday.isChecked()) daysList.add("Wed");
        if (cbThursday.isChecked()) daysList.add("Thu");
        if (cbFriday.isChecked()) daysList.add("Fri");
        if (cbSaturday.isChecked()) daysList.add("Sat");
        if (cbSunday.isChecked()) daysList.add("Sun");

        if (daysList.size() == 7) {
            return "All days";
        } else {
            // Built in the same order as daysList, so the first and last entries of daysList are
            // the ends of any range found here.
            List<Integer> dayNumbers = new ArrayList<>();
            if (cbMonday.isChecked()) dayNumbers.add(1); // Monday
            if (cbTuesday.isChecked()) dayNumbers.add(2); // Tuesday
            if (cbWednesday.isChecked()) dayNumbers.add(3); // Wednesday
            if (cbThursday.isChecked()) dayNumbers.add(4); // Thursday
            if (cbFriday.isChecked()) dayNumbers.add(5); // Friday
            if (cbSaturday.isChecked()) dayNumbers.add(6); // Saturday
            if (cbSunday.isChecked()) dayNumbers.add(7); // Sunday

            boolean isSequential = true;
            // Consecutive numbers must differ by exactly 1; Sun is 7 and Mon is 1, so Sat, Sun and
            // Mon are not treated as a range and come out as "Mon, Sat, Sun".
            for (int i = 1; i < dayNumbers.size(); i++) {
                if (dayNumbers.get(i) - dayNumbers.get(i - 1) != 1) {
                    isSequential = false;
                    break;
                }
            }

            // The size check keeps a single day from being written as "Fri - Fri".
            if (isSequential && dayNumbers.size() > 1) {
                return daysList.get(0) + " - " + daysList.get(daysList.size() - 1);
            } else {
                return TextUtils.join(", ", daysList);
            }
        }
    }

    private void saveOrUpdateBlock() {
        String title = etBlockTitle.getText().toString().trim();
        String emoji = etEmoji.getText().toString();
        String startTime = tvStartTime.getText().toString();
        String endTime = tvEndTime.getText().toString();
        String emergencyUsesStr = etEmergencyUses.getText().toString().trim();
        String days = buildDaysString();
        // Falls back to 4 when the label text does not parse, for example when it is empty.
        int emergencyUses = 4;

        try {
            emergencyUses = Integer.parseInt(emergencyUsesStr);
        } catch (NumberFormatException ignored) {
        }

        // A fresh entity is built from the screen each time; for an edit, the id set below makes
        // the update target the existing row.
        TimeBlockEntity timeBlock = new TimeBlockEntity(title, startTime, endTime, false, "", emergencyUses, days, emoji);
        if (blockId != -1) {
            timeBlock.setId(blockId);
            // Database work runs on a new thread so it stays off the main thread; finish() below
            // does not wait for it to complete.
            new Thread(() -> appDatabase.timeBlockDao().updateTimeBlock(timeBlock)).start();
            Toast.makeText(this, "Season updated", Toast.LENGTH_SHORT).show();
        } else {
            new Thread(() -> appDatabase.timeBlockDao().insertTimeBlock(timeBlock)).start();
        }

        finish();
    }

    private void deleteBlock() {
        if (blockId != -1) {
            // Only the id comes from this screen; the other constructor values are empty or zero.
            // With no blockId the screen just closes.
            TimeBlockEntity timeBlock = new TimeBlockEntity("", "", "", false, "", 0, "", "");
            timeBlock.setId(blockId);
            new Thread(() -> appDatabase.timeBlockDao().deleteTimeBlock(timeBlock)).start();
            Toast.makeText(this, "Season deleted", Toast.LENGTH_SHORT).show();
        }
        finish();
    }


    private void openEmojiPickerDialog() {
        final String[] emojis = {
                // Work, Study, and Productivity
                "💼", "📚", "📝", "💡", "📈", "🎯", "🏆", "⌚", "🕒", "🔒", "🔑",
                "📌", "🗂️", "📅", "✏️", "✅", "🔨", "🚀", "⚙️", "💻", "📊",
                "🔍", "🧠", "🎧", "🕰️", "💪", "🔥",

                // Studying and Focus
                "📖", "🏅", "🤓", "😴", "🧘‍♂️", "🧘‍♀️",

                // Recreation / General Time
                "🎉", "🥇", "🏋️‍♂️", "🏋️‍♀️", "⏱️", "🌙", "⏲️", "🚴‍♂️", "🚴‍♀️", "🤩"
        };


        // Six columns, with rows = ceil(count / 6); the 43 emojis below need 8 rows, the last
        // holding one.
        GridLayout emojiGridLayout = new GridLayout(this);
        int columnCount = 6;
        emojiGridLayout.setColumnCount(columnCount);
        emojiGridLayout.setRowCount((int) Math.ceil((double) emojis.length / columnCount));
        int padding = dpToPx(16);
        emojiGridLayout.setPadding(padding, padding, padding, padding);
        emojiGridLayout.setUseDefaultMargins(true);

        // One-element holder because the click listeners are created before the dialog exists and
        // a captured local must stay effectively final; it is filled once the dialog is built
        // below.
        final android.app.AlertDialog[] alertDialogHolder = new android.app.AlertDialog[1];
        for (int i = 0; i < emojis.length; i++) {
            final String emoji = emojis[i];
            TextView emojiView = new TextView(this);
            emojiView.setText(emoji);
            emojiView.setTextSize(30);
            emojiView.setGravity(Gravity.CENTER);
            int emojiPadding = dpToPx(8);
            emojiView.setPadding(emojiPadding, emojiPadding, emojiPadding, emojiPadding);
            emojiView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etEmoji.setText(emoji);
                    // Picking an emoji writes it to etEmoji and closes the dialog, so a single tap
                    // both selects and confirms.
                    if (alertDialogHolder[0] != null && alertDialogHolder[0].isShowing()) {
                        alertDialogHolder[0].dismiss();
                    }
                }
            });
            emojiGridLayout.addView(emojiView);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(16));
        emojiGridLayout.setBackground(background);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setView(emojiGridLayout).create();
        alertDialogHolder[0] = dialog;

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the white rounded grid background show its
            // corners; the dialog is pinned to the bottom at full width.
            ColorDrawable dialogColor = new ColorDrawable(android.graphics.Color.TRANSPARENT);
            window.setBackgroundDrawable(dialogColor);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }

        dialog.show();
    }

    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 16 dp at density 2.625 is
        // 42.0, plus 0.5 is 42.5, truncated to 42.
        return (int) (dp * scale + 0.5f);
    }

    private void updateSelectedAppsCount() {
        // The label shows how many apps are stored in the shared set; with nothing stored the
        // empty default set gives 0.
        Set<String> selectedApps = prefs.getStringSet(DISTRACTING_APPS_KEY, new HashSet<>());
        int count = (selectedApps != null) ? selectedApps.size() : 0;
        seasonAppsBlockTv.setText(String.valueOf(count));
    }
}

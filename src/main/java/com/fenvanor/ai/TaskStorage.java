package com.fenvanor.ai;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenvanor.ai.Model.DayTasks;
import com.fenvanor.ai.Model.Task_Model;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps at most 28 days of tasks as one JSON string in SharedPreferences.
 */
public class TaskStorage {

    private static final String PREFS_NAME = "TaskPrefs";
    private static final String DAY_TASKS_KEY = "DayTasksList";
    private static final int MAX_DAY_GROUPS = 28; // Maximum number of day groups to store

    private SharedPreferences sharedPreferences;

    public TaskStorage(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Method to save DayTasks list (all active days)
    public void saveDayTasks(List<DayTasks> dayTasks) {
        // Sort the list by date in descending order (most recent dates first)
        Collections.sort(dayTasks, new Comparator<DayTasks>() {
            @Override
            public int compare(DayTasks o1, DayTasks o2) {
                // Dates are compared as strings, which orders them by time only for zero-padded
                // yyyy-MM-dd values. A null date throws here.
                return o2.getDate().compareTo(o1.getDate()); // Compare dates in descending order
            }
        });

        // If we have more than MAX_DAY_GROUPS, remove the older ones
        if (dayTasks.size() > MAX_DAY_GROUPS) {
            // subList is a view of dayTasks, so it is copied before clear, which would otherwise
            // invalidate it. The caller's list is sorted and cut in place.
            List<DayTasks> newDayTasksList = new ArrayList<>(dayTasks.subList(0, MAX_DAY_GROUPS)); // Keep only the most recent 28 groups
            dayTasks.clear();
            dayTasks.addAll(newDayTasksList);
        }

        // Convert the list of DayTasks to JSON
        Gson gson = new Gson();
        String json = gson.toJson(dayTasks);

        // Save the JSON string in SharedPreferences
        sharedPreferences.edit().putString(DAY_TASKS_KEY, json).apply();
    }

    // Method to load DayTasks list (all active days)
    public List<DayTasks> loadDayTasks() {
        Gson gson = new Gson();
        String json = sharedPreferences.getString(DAY_TASKS_KEY, null);

        Type type = new TypeToken<List<DayTasks>>() {
        }.getType();
        // With nothing stored, an empty list is returned.
        List<DayTasks> dayTasks = json == null ? new ArrayList<>() : gson.fromJson(json, type);

        // Sort the list to maintain chronological order (descending)
        Collections.sort(dayTasks, new Comparator<DayTasks>() {
            @Override
            public int compare(DayTasks o1, DayTasks o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });

        // If we have more than MAX_DAY_GROUPS, remove the older ones
        if (dayTasks.size() > MAX_DAY_GROUPS) {
            List<DayTasks> newDayTasksList = new ArrayList<>(dayTasks.subList(0, MAX_DAY_GROUPS));
            // A list longer than the limit is written back cut down, so loading can also change
            // storage.
            saveDayTasks(newDayTasksList); // Save the truncated list back to storage
            return newDayTasksList;
        }

        return dayTasks;
    }

    // Helper method to get the current date as a formatted string
    public static String getTodayDate() {
        // The date uses the default time zone and locale. A new formatter is made on each call
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Checks A, then B, then C, and reports the first category with a pending task. A task is
     * pending only if it has a description and is neither completed nor crossed.
     */
    public String getTodayTaskStatusMessage() {
        List<DayTasks> dayTasksList = loadDayTasks();
        String todayDate = TaskStorage.getTodayDate(); // Format: "yyyy-MM-dd"

        for (DayTasks dayTasks : dayTasksList) {
            if (dayTasks.getDate().equals(todayDate)) {
                // Check if the current day's tasks are empty
                if (dayTasks.getTasksA().isEmpty() && dayTasks.getTasksB().isEmpty()
                        && dayTasks.getTasksC().isEmpty()) {
                    return "Let's create tasks for today";
                }

                // Check task A first
                boolean tasksAIncomplete = false;
                for (Task_Model task : dayTasks.getTasksA()) {
                    if (!TextUtils.isEmpty(task.getDescription()) && !task.isCompleted() && !task.isCrossed()) {
                        tasksAIncomplete = true;
                        break;
                    }
                }
                if (tasksAIncomplete) {
                    return "Task A is still pending";
                }

                // Check task B if task A is complete
                boolean tasksBIncomplete = false;
                for (Task_Model task : dayTasks.getTasksB()) {
                    if (!TextUtils.isEmpty(task.getDescription()) && !task.isCompleted() && !task.isCrossed()) {
                        tasksBIncomplete = true;
                        break;
                    }
                }
                if (tasksBIncomplete) {
                    return "You have created Task B, but still pending";
                }

                // Check task C if task B is complete
                boolean tasksCIncomplete = false;
                for (Task_Model task : dayTasks.getTasksC()) {
                    if (!TextUtils.isEmpty(task.getDescription()) && !task.isCompleted() && !task.isCrossed()) {
                        tasksCIncomplete = true;
                        break;
                    }
                }
                if (tasksCIncomplete) {
                    return "Task C is currently incomplete";
                }

                // All tasks are complete
                return "";
            }
        }

        // Default message if no DayTasks found for today
        return "Let's create tasks for today";
    }

}

/*
 * Room entity for one time block. Room builds rows through the no-argument constructor and the
 * setters. App code uses the @Ignore constructor, which also stamps lastResetDate with today's
 * date. remainingTime is stored as text; the DAO's status update writes it together with active,
 * and the emergency count has its own update by id.
 */
package com.fenvanor.ai.Class;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One scheduled blocking time ("season") in Room: times are "HH:mm", days as AddTimeBlockActivity
 * writes them ("All days", "Mon - Fri", "Mon, Wed"), and emergencyUses the overrides left today,
 * reset daily through lastResetDate ("yyyy-MM-dd").
 */
@Entity(tableName = "time_blocks")
public class TimeBlockEntity {
    /**
     * With autoGenerate, an id of 0 on insert lets SQLite choose the next rowid, so a new block
     * needs no id set; the assigned id is what the DAO's single-column updates match on.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String title;
    private String startTime;
    private String endTime;
    private boolean active;
    private String remainingTime;
    private int emergencyUses;
    private String days;
    private String emoji;
    /**
     * Stored as the "yyyy-MM-dd" string, not a timestamp, so "is it still the same day" is a plain
     * string comparison with today's date in that format.
     */
    private String lastResetDate;

    public TimeBlockEntity() {
    }

    /** A new block's count is today's, so the daily reset does not overwrite it before tomorrow. */
    @Ignore
    public TimeBlockEntity(String title, String startTime, String endTime, boolean active, String remainingTime,
                           int emergencyUses, String days, String emoji) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.active = active;
        this.remainingTime = remainingTime;
        this.emergencyUses = emergencyUses;
        this.days = days;
        this.emoji = emoji;
        // Locale.getDefault() means the digits follow the device locale. Any string compared
        // against this one has to be formatted the same way to match.
        this.lastResetDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getRemainingTime() { return remainingTime; }
    public void setRemainingTime(String remainingTime) { this.remainingTime = remainingTime; }
    public int getEmergencyUses() { return emergencyUses; }
    public void setEmergencyUses(int emergencyUses) { this.emergencyUses = emergencyUses; }
    public String getDays() { return days; }
    public void setDays(String days) { this.days = days; }
    public String getEmoji() { return emoji; }
    public void setEmoji(String emoji) { this.emoji = emoji; }
    public String getLastResetDate() { return lastResetDate; }
    public void setLastResetDate(String lastResetDate) { this.lastResetDate = lastResetDate; }
}

/*
 * Stores one time block: a title, start, end and remaining time kept as strings, an active flag
 * and a count of remaining emergency uses.
 */
package com.fenvanor.ai.Model;

public class TimeBlock {
    private String title;
    private String startTime;
    private String endTime;
    private boolean isActive;
    private String remainingTime;
    private int remainingEmergencyUses;

    /**
     * Title, start and end can only be set here; the active flag, remaining time and emergency-use
     * count also have setters, so a block can be updated in place.
     */
    public TimeBlock(String title, String startTime, String endTime, boolean isActive, String remainingTime, int emergencyUses) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isActive = isActive;
        this.remainingTime = remainingTime;
        this.remainingEmergencyUses = emergencyUses;
    }




    public String getTitle() {
        return title;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getRemainingEmergencyUses() {
        return remainingEmergencyUses;

    }

    public String getRemainingTime() {
        return remainingTime;
    }

    // Setters
    public void setRemainingEmergencyUses(int remainingEmergencyUses) {
        // Stores any int as given, so callers keep the count in range.
        this.remainingEmergencyUses = remainingEmergencyUses;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
    public void setRemainingTime(String remainingTime) {
        this.remainingTime = remainingTime;
    }
}

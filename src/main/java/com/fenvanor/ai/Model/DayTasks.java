/*
 * Groups the tasks of one date into three separate lists plus an expanded flag; the lists start
 * empty and are filled by callers through the getters.
 */
package com.fenvanor.ai.Model;

import java.util.ArrayList;

public class DayTasks {
    private String date;
    private ArrayList<Task_Model> tasksA;
    private ArrayList<Task_Model> tasksB;
    private ArrayList<Task_Model> tasksC;
    private boolean expanded;

    public DayTasks(String date) {
        this.date = date;
        this.tasksA = new ArrayList<>();
        this.tasksB = new ArrayList<>();
        this.tasksC = new ArrayList<>();
        this.expanded = false;  // Default state is collapsed
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the list itself, not a copy, so adding to the result changes this object; the same
     * holds for the other two getters.
     */
    public ArrayList<Task_Model> getTasksA() {
        return tasksA;
    }

    public ArrayList<Task_Model> getTasksB() {
        return tasksB;
    }

    public ArrayList<Task_Model> getTasksC() {
        return tasksC;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

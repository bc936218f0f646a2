package com.fenvanor.ai.Model;

/**
 * One to-do task. TaskStorage keeps it as Gson JSON inside DayTasks, so a task read back from an
 * older save may lack a field: the description is then "".
 */
public class Task_Model {
    private String title;
    private String description;
    private boolean completed;
    private boolean crossed;

    public Task_Model(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCrossed() {
        return crossed;
    }

    public void setCrossed(boolean crossed) {
        this.crossed = crossed;
    }
}

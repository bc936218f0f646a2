package com.fenvanor.ai.Model;

/**
 * One row of the Shorts/Reels blocker: the item's name, its icon, whether it is blocked and its
 * mode, "Normal" or "Hard".
 */
public class BlockerItem {
    private final String name;
    private final int iconResId;
    private boolean enabled;
    private String mode;

    public BlockerItem(String name, int iconResId, boolean enabled, String mode) {
        this.name = name;
        this.iconResId = iconResId;
        this.enabled = enabled;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}

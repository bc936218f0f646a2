/*
 * Immutable snapshot of one app's usage row. A changed time means a new object, which
 * AppDiffCallback then sees as the same package with new contents.
 */
package com.fenvanor.ai.Model;

import android.graphics.drawable.Drawable;

/**
 * One app's row in the usage lists: its label, icon, package and the time used, in seconds.
 */
public class AppUsageInfo {
    private final String appName;
    private final Drawable appIcon;
    private final String packageName;
    private final long usageTime;
    /**
     * False whenever the four-argument constructor is used; only the five-argument one can set it.
     */
    private final boolean isSelected;

    public AppUsageInfo(String appName, Drawable appIcon, String packageName, long usageTime) {
        this(appName, appIcon, packageName, usageTime, false);
    }

    public AppUsageInfo(String appName, Drawable appIcon, String packageName, long usageTime, boolean isSelected) {
        this.appName = appName;
        this.appIcon = appIcon;
        this.packageName = packageName;
        this.usageTime = usageTime;
        this.isSelected = isSelected;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getUsageTime() {
        return usageTime;
    }
}

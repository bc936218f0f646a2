package com.fenvanor.ai.Model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app drawer. Fields are public, as in AppInfo_Focus.
 */
public class AppInfo {
    public CharSequence label;
    public String packageName;
    public Drawable icon;

    public AppInfo(CharSequence label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }
}

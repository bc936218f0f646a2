/*
 * Holds one app's display name, package name, icon and two selection flags as public fields that
 * callers read and change directly; nothing here ties isSelected to isSelectable.
 */
package com.fenvanor.ai.Model;

import android.graphics.drawable.Drawable;

public class AppInfo_Focus {
    public String appName;
    public String packageName;
    public Drawable icons;
    public boolean isSelected ;
    public boolean isSelectable;

    public AppInfo_Focus(String appName, String packageName, Drawable icons, boolean isSelected,boolean isSelectable) {
        this.appName = appName;
        this.packageName = packageName;
        this.icons = icons;
        this.isSelected = isSelected;
        this.isSelectable = isSelectable;
    }
}

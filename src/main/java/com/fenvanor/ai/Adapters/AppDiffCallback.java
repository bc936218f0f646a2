/*
 * Gives DiffUtil two snapshots of app usage rows, so a list can update only the rows that changed.
 * Rows are matched by package name, and only matched pairs are compared on usage time and label.
 * The constructor takes the new list first, then the old.
 */
package com.fenvanor.ai.Adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.fenvanor.ai.Model.AppUsageInfo;

import java.util.List;

/**
 * Compares two app lists: the same package is the same item, and it is unchanged while its label
 * and usage time are.
 */
public class AppDiffCallback extends DiffUtil.Callback {
    private final List<AppUsageInfo> newList;
    private final List<AppUsageInfo> oldList;

    public AppDiffCallback(List<AppUsageInfo> newList, List<AppUsageInfo> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).getPackageName().equals(newList.get(newItemPosition).getPackageName());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        AppUsageInfo oldItem = oldList.get(oldItemPosition);
        AppUsageInfo newItem = newList.get(newItemPosition);
        // Icons are not compared, so a change of icon alone counts as unchanged contents.
        return oldItem.getUsageTime() == newItem.getUsageTime() && oldItem.getAppName().equals(newItem.getAppName());
    }
}

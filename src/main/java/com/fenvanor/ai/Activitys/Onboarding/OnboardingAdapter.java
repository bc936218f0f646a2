/*
 * Shows one row per AppUsageInfo, with its icon, name, usage time and a switch, and tracks which
 * package names are switched on in a set that outlives list updates. updateAppUsageList swaps in
 * new rows, optionally resets the selection, and redraws every row. Each row's switch reads its
 * state from the set. Toggling a switch edits the set first and then calls the listener, so
 * getDistractingApps already reflects the change when the listener runs.
 */
package com.fenvanor.ai.Activitys.Onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Adapters.UsageAdapter;
import com.fenvanor.ai.Model.AppUsageInfo;
import com.fenvanor.ai.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.ViewHolder> {

    private List<AppUsageInfo> appUsageList; // List containing app usage information.


    private Context context;
    private UsageAdapter.OnAppClickListener listener;
    /**
     * Holds package names, not positions, so selections survive reordering or replacing the list.
     */
    private Set<String> distractingApps = new HashSet<>(); // Store all distracting apps across all screens

    public OnboardingAdapter(Context context, UsageAdapter.OnAppClickListener listener){
        this.context = context;
        this.listener = listener;
    }

    // Interface to handle clicks on individual app items.
    public interface OnAppClickListener {
        void onAppClick(String packageName);
    }

    // Method to update the adapter with new app usage data when available.
    public void updateAppUsageList(List<AppUsageInfo> appUsageList, Set<String> currentSelections) {
        this.appUsageList = appUsageList;
        // A null selection keeps the existing set; a non-null one replaces it entirely, even if
        // empty.
        if (currentSelections != null) {
            this.distractingApps.clear();
            this.distractingApps.addAll(currentSelections);
        }
        notifyDataSetChanged();
    }

    // Get all currently selected distracting apps across all screens
    public Set<String> getDistractingApps() {
        // Returns the live set rather than a copy, so changes made by a caller show up in the
        // switches the next time rows are bound.
        return distractingApps;
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.onboarding_app_items, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppUsageInfo appInfo = appUsageList.get(position);
        holder.appNameTextView.setText(appInfo.getAppName());
        holder.appIconImageView.setImageDrawable(appInfo.getAppIcon());
        holder.usageTimeTextView.setText(formatTime(appInfo.getUsageTime()));

        // Remove any existing listener to prevent random behavior
        holder.switch_button_for_app.setOnCheckedChangeListener(null);

        // Set checked state after removing the listener
        boolean isChecked = distractingApps.contains(appInfo.getPackageName());
        // The listener was removed above so that restoring a recycled row's state does not add or
        // remove packages or call the listener for the previous app in that row.
        holder.switch_button_for_app.setChecked(isChecked);

        // Add listener after setting the state
        holder.switch_button_for_app.setOnCheckedChangeListener((buttonView, isCheckedNow) -> {
            if (isCheckedNow) {
                distractingApps.add(appInfo.getPackageName());
            } else {
                distractingApps.remove(appInfo.getPackageName());
            }
            // Notify listener for any additional handling
            listener.onAppClick(appInfo.getPackageName());
        });
    }
    @Override
    public int getItemCount() {
        // Before the first update the list is null, so the list shows no rows instead of failing.
        return appUsageList != null ? appUsageList.size() : 0;
    }

    /**
     * Treats the value as seconds. For example, 3725 gives 1h 2m, 125 gives 2m and 45 gives 45s;
     * leftover seconds are dropped whenever minutes or hours are shown.
     */
    private String formatTime(long totalSeconds) {

        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return totalSeconds + "s";
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIconImageView;
        TextView appNameTextView;
        TextView usageTimeTextView;
        SwitchCompat switch_button_for_app;

        public ViewHolder(View itemView) {
            super(itemView);
            appIconImageView = itemView.findViewById(R.id.app_icon);
            appNameTextView = itemView.findViewById(R.id.app_name);
            usageTimeTextView = itemView.findViewById(R.id.usage_time);
            switch_button_for_app = itemView.findViewById(R.id.switch_button);
        }
    }
}

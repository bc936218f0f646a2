/*
 * Lists installed apps with their icon, name and usage time, plus a switch that marks each app as
 * distracting. Rows appear only after updateAppUsageList supplies both the usage list and the set
 * of distracting package names. Each switch tap reports the package name to OnAppClickListener and
 * then adds the name to, or removes it from, that same set in place.
 */
package com.fenvanor.ai.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Model.AppUsageInfo;
import com.fenvanor.ai.R;

import java.util.List;
import java.util.Set;

public class UsageAdapter extends RecyclerView.Adapter<UsageAdapter.ViewHolder> {

    /**
     * Stays null until updateAppUsageList is called. getItemCount reports zero in that case.
     */
    private List<AppUsageInfo> appUsageList;
    private Context context;
    /**
     * The caller's set, changed in place by switch taps, so the caller can see the current
     * selection without it being passed back.
     */
    private Set<String> distractingApps;
    private OnAppClickListener listener;

    public UsageAdapter(Context context, OnAppClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces both the list and the set, then rebinds every row, since any switch state may have
     * changed.
     */
    public void updateAppUsageList(List<AppUsageInfo> newAppUsageList, Set<String> distractingApps) {
        this.appUsageList = newAppUsageList;
        this.distractingApps = distractingApps;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_usage, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the application usage info from the list
        AppUsageInfo appUsageInfo = appUsageList.get(position);

        // Bind data to the views
        holder.appNameTextView.setText(appUsageInfo.getAppName());
        holder.appIconImageView.setImageDrawable(appUsageInfo.getAppIcon());
        // The usage value is treated as a count of seconds by formatTime.
        holder.usageTimeTextView.setText(formatTime(appUsageInfo.getUsageTime()));

        // Set the state of the switch based on whether the app is marked as distracting
        holder.switch_button_for_app.setChecked(distractingApps.contains(appUsageInfo.getPackageName()));

        // Set listener for the switch to mark app as distracting or not
        holder.switch_button_for_app.setOnClickListener(v -> {
            // Both branches send the same call, so the listener is not told which way the switch
            // moved. The set is updated after the callback, so during the callback the listener
            // still sees the set as it was before the tap.
            if (holder.switch_button_for_app.isChecked()) {
                // User wants to restrict this app
                listener.onAppClick(appUsageInfo.getPackageName());
                distractingApps.add(appUsageInfo.getPackageName());
            } else {
                listener.onAppClick(appUsageInfo.getPackageName());
                distractingApps.remove(appUsageInfo.getPackageName());
            }
        });
    }


    @Override
    public int getItemCount() {
        return appUsageList != null ? appUsageList.size() : 0;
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

    // Interface for click listener to handle app click events
    public interface OnAppClickListener {
        void onAppClick(String packageName);
    }

    /**
     * Shows hours and minutes when there is at least one hour, minutes alone when there is at
     * least one minute, and otherwise raw seconds. For example, 3725 gives "1h 2m", 125 gives "2m"
     * and 45 gives "45s". Leftover seconds are dropped once minutes show.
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
}

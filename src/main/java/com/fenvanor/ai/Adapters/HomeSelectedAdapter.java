/*
 * Shows apps on the home screen with their icon, name and usage time, the time written as hours
 * and minutes, minutes only, or seconds. While the flag passed with the list says distracting apps
 * have not been selected, the first two rows show an add-app area that opens Usage_Fragment
 * through MainActivity. updateSelectedAppList replaces the adapter's own list with the contents of
 * the given one and refreshes the rows.
 */
package com.fenvanor.ai.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Fragments.Usage_Fragment;
import com.fenvanor.ai.Model.AppUsageInfo;
import com.fenvanor.ai.R;

import java.util.ArrayList;
import java.util.List;

public class HomeSelectedAdapter extends RecyclerView.Adapter<HomeSelectedAdapter.ViewHolder> {

    /**
     * Owned by the adapter; its contents are replaced only through updateSelectedAppList.
     */
    private final List<AppUsageInfo> appUsageInfoList = new ArrayList<>();
    private final Context context;
    /**
     * Set together with the list, so the add-app rows change only when the list is updated.
     */
    private boolean isDistractingAppsSelected;

    public HomeSelectedAdapter(Context context) {
        this.context = context;
    }

    public void updateSelectedAppList(List<AppUsageInfo> newList, boolean isDistractingAppsSelected) {

        this.appUsageInfoList.clear();
        this.appUsageInfoList.addAll(newList);

        this.isDistractingAppsSelected = isDistractingAppsSelected;

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new AppDiffCallback(newList, appUsageInfoList));
        appUsageInfoList.clear();
        appUsageInfoList.addAll(newList);
        diffResult.dispatchUpdatesTo(this);
        // Rebinds every row, so each row also picks up a changed isDistractingAppsSelected value.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_item_home, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        AppUsageInfo appUsageInfo = appUsageInfoList.get(position);
        holder.appNameTextView.setText(appUsageInfo.getAppName());
        holder.appIconImageView.setImageDrawable(appUsageInfo.getAppIcon());
        holder.usageTimeTextView.setText(formatTime(appUsageInfo.getUsageTime()));

        // Only positions 0 and 1 get the add-app area while the flag is false; every other row,
        // and every row once the flag is true, hides it, which also resets recycled rows.
        if (!isDistractingAppsSelected && position < 2) {
            holder.addAppLayout.setVisibility(View.VISIBLE);
            holder.addAppLayout.setOnClickListener(v -> {
                // The tap does nothing unless the adapter was built with a MainActivity as its
                // context.
                if (context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.navigateToFragment(new Usage_Fragment(), R.id.nav_usage);
                }
            });
        } else {
            holder.addAppLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return appUsageInfoList.size();
    }

    /**
     * Takes seconds: 3725 gives "1h 2m", 125 gives "2m", 45 gives "45s". Leftover seconds are
     * dropped once there is at least a minute, and the last branch prints the whole value, which
     * is below 60 there.
     */
    private String formatTime(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return seconds + "s";
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIconImageView;
        TextView appNameTextView;
        TextView usageTimeTextView;
        LinearLayout addAppLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            appIconImageView = itemView.findViewById(R.id.app_icon);
            appNameTextView = itemView.findViewById(R.id.app_name);
            usageTimeTextView = itemView.findViewById(R.id.usage_time);
            addAppLayout = itemView.findViewById(R.id.ll_add_app);
        }
    }
}

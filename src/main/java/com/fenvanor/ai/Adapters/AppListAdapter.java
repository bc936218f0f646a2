/*
 * Shows a checklist of apps, each row with an icon, a name and a checkbox, and lets the user tick
 * or untick only the rows marked selectable. The adapter works directly on the list passed in,
 * with no copy. A tap flips isSelected on the AppInfo_Focus object itself, so the caller reads the
 * choices back from getAppList or from its own reference to the same list.
 */
package com.fenvanor.ai.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Model.AppInfo_Focus;
import com.fenvanor.ai.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    private final List<AppInfo_Focus> appList;

    public AppListAdapter(List<AppInfo_Focus> appList) {
        this.appList = appList;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_app_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppInfo_Focus appInfo = appList.get(position);
        holder.appName.setText(appInfo.appName);
        holder.appIcon.setImageDrawable(appInfo.icons);

        // Bind checkbox state (checked or unchecked)
        holder.appCheckbox.setChecked(appInfo.isSelected);

        // Disable checkbox interaction and alpha effect if not selectable
        holder.appCheckbox.setEnabled(appInfo.isSelectable);
        holder.itemView.setEnabled(appInfo.isSelectable); // Disable item click if not selectable
        holder.itemView.setAlpha(appInfo.isSelectable ? 1.0f : 0.5f); // Slight transparency for visual feedback

        // Handle click on the entire item
        holder.itemView.setOnClickListener(v -> {
            // Rows for non-selectable apps are also disabled; this check stops the toggle if a
            // click still arrives for one of them.
            if (appInfo.isSelectable) {
                appInfo.isSelected = !appInfo.isSelected; // Toggle checkbox
                // The checkbox is set directly rather than through a notify call, so the row is
                // not rebound.
                holder.appCheckbox.setChecked(appInfo.isSelected); // Update checkbox state
            }
        });
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        CheckBox appCheckbox;

        AppViewHolder(@NonNull View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            appCheckbox = itemView.findViewById(R.id.app_checkbox);
        }
    }

    /**
     * Returns the same list the constructor received, now carrying the isSelected values changed
     * by taps.
     */
    public List<AppInfo_Focus> getAppList() {
        return appList;
    }
}

/*
 * Shows a searchable list of apps in a RecyclerView, one label per row, and passes taps and
 * long-presses on a row to the listeners given to the constructor. The adapter keeps two lists: a
 * full copy of the apps given at construction and a filtered copy that the rows are bound from.
 * The Filter returned by getFilter builds a new list from the full copy by case-insensitive
 * substring match on each label. publishResults then swaps that list into the filtered copy and
 * refreshes every row. The full copy is set only in the constructor, so later changes to the
 * caller's list do not reach the adapter.
 */
package com.fenvanor.ai.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Model.AppInfo;
import com.fenvanor.ai.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> implements Filterable {

    /**
     * Source for every filter run; filtering reads it but never changes it.
     */
    private List<AppInfo> appListFull;
    /**
     * What the rows display; getItemCount and onBindViewHolder read it, and publishResults clears
     * and refills it in place.
     */
    private List<AppInfo> appListFiltered;
    private Context context;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    // Constructor
    public AppAdapter(Context context, List<AppInfo> appList, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        this.context = context;
        this.appListFull = new ArrayList<>(appList); // Initialize with full list
        this.appListFiltered = new ArrayList<>(appList); // Initialize with filtered list
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_app, parent, false);
        return new AppViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        // Position indexes the filtered list, not the full one, so after a search position 0 is
        // the first match.
        AppInfo appInfo = appListFiltered.get(position);
        holder.appName.setText(appInfo.label);

        // Handle item click
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(appInfo); // Call the click listener
            }
        });

        // Handle item long-click
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(appInfo, v);
                return true; // Indicate that the long-click was handled
            }
            return false; // No long-click handler
        });
    }

    @Override
    public int getItemCount() {
        return appListFiltered.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView appName;

        AppViewHolder(@NonNull View itemView) {
            super(itemView);
            appName = itemView.findViewById(R.id.textViewAppName);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(AppInfo appInfo);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(AppInfo appInfo, View view);
    }

    // Implement Filterable methods
    @Override
    public Filter getFilter() {
        return appFilter;
    }

    /**
     * performFiltering runs on a worker thread and only reads appListFull; publishResults then
     * changes appListFiltered on the main thread.
     */
    private Filter appFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<AppInfo> filteredList = new ArrayList<>();
            // A null or empty query copies the whole list, so clearing the search shows every app
            // again.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(appListFull); // No filter applied; show all apps
            } else {
                // The query is lower-cased and trimmed but labels are only lower-cased; for
                // example the query " Mail " becomes "mail" and matches a label "MyMail".
                String filterPattern = constraint.toString().toLowerCase(Locale.ROOT).trim();
                for (AppInfo appInfo : appListFull) {
                    if (appInfo.label.toString().toLowerCase(Locale.ROOT).contains(filterPattern)) {
                        filteredList.add(appInfo);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clearing in place keeps the same list object that onBindViewHolder and getItemCount
            // read.
            appListFiltered.clear();
            if (results.values != null) {
                // performFiltering sets values to an ArrayList of AppInfo on both of its paths,
                // which is what this unchecked cast relies on.
                appListFiltered.addAll((List<AppInfo>) results.values);
            }
            notifyDataSetChanged(); // Refresh RecyclerView
        }
    };
}

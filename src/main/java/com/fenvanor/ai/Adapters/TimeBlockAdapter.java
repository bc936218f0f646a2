/*
 * Shows TimeBlockEntity rows with title, time range, emoji, days and a status line. Tapping a row
 * opens AddTimeBlockActivity with that block's fields passed as extras. The caller can swap in a
 * new list through setTimeBlockList, which rebinds every row, and can read the current list back
 * through getTimeBlockList.
 */
package com.fenvanor.ai.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvanor.ai.Activitys.AddTimeBlockActivity;
import com.fenvanor.ai.Class.TimeBlockEntity;
import com.fenvanor.ai.R;

import java.util.List;

public class TimeBlockAdapter extends RecyclerView.Adapter<TimeBlockAdapter.ViewHolder> {

    /**
     * Held by reference. The getter returns this same instance, not a copy.
     */
    private List<TimeBlockEntity> timeBlockList;

    public TimeBlockAdapter(List<TimeBlockEntity> timeBlockList) {
        this.timeBlockList = timeBlockList;
    }

    /**
     * notifyDataSetChanged rebinds all rows, because the new list may differ anywhere, including
     * in each block's remaining time.
     */
    public void setTimeBlockList(List<TimeBlockEntity> timeBlockList) {
        this.timeBlockList = timeBlockList;
        notifyDataSetChanged();
    }

    public List<TimeBlockEntity> getTimeBlockList() {
        return timeBlockList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_time_block, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TimeBlockEntity timeBlock = timeBlockList.get(position);

        holder.tvBlockTitle.setText(timeBlock.getTitle());
        // The start and end values are joined with " - " exactly as the entity returns them. No
        // formatting happens here.
        holder.tvTimeRange.setText(timeBlock.getStartTime() + " - " + timeBlock.getEndTime());
        holder.tvEmoji.setText(timeBlock.getEmoji());

        // There are three status cases. An active block shows "Active X left". An inactive block
        // with a non-empty remaining time shows "Starts in X". Anything else shows "Not Active".
        // Both animations show only while the block is active.
        if (timeBlock.isActive()) {
            holder.tvStatus.setText("Active "+ timeBlock.getRemainingTime()+" left");
            holder.active_animation.setVisibility(View.VISIBLE);
            holder.emoji_animation_bg.setVisibility(View.VISIBLE);
        } else {
            // Both animation views are set in every branch, because a recycled holder may still
            // show them from an earlier active row.
            holder.active_animation.setVisibility(View.GONE);
            holder.emoji_animation_bg.setVisibility(View.GONE);
            if (timeBlock.getRemainingTime() != null && !timeBlock.getRemainingTime().isEmpty()) {
                holder.tvStatus.setText("Starts in " + timeBlock.getRemainingTime());
            } else {
                holder.tvStatus.setText("Not Active");
            }
        }

        holder.tvDays.setText(timeBlock.getDays());

        // The listener captures the block bound here, so a tap sends that row's values as they
        // were at bind time.
        holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, AddTimeBlockActivity.class);

            intent.putExtra("blockId", timeBlock.getId());
            intent.putExtra("title", timeBlock.getTitle());
            intent.putExtra("emoji", timeBlock.getEmoji());
            intent.putExtra("startTime", timeBlock.getStartTime());
            intent.putExtra("endTime", timeBlock.getEndTime());
            // Emergency uses is sent as a String, not a number, so the receiving activity has to
            // read it as a string extra.
            intent.putExtra("emergencyUses", String.valueOf(timeBlock.getEmergencyUses()));
            intent.putExtra("days", timeBlock.getDays());

            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return timeBlockList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvBlockTitle, tvTimeRange, tvStatus, tvDays, tvEmoji;
        LottieAnimationView active_animation, emoji_animation_bg;

        public ViewHolder(View itemView) {
            super(itemView);
            tvBlockTitle = itemView.findViewById(R.id.tvBlockTitle);
            tvTimeRange = itemView.findViewById(R.id.tvTimeRange);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDays = itemView.findViewById(R.id.tvDays);
            tvEmoji = itemView.findViewById(R.id.tvEmoji);
            active_animation = itemView.findViewById(R.id.active_animation);
            emoji_animation_bg = itemView.findViewById(R.id.emoji_animation_bg);
        }
    }
}

/*
 * Lists blockable items, each with an icon, a name, an on/off switch and a mode label that flips
 * between Normal and Hard. Switch changes update the item and are reported to the
 * OnToggleListener, which decides what to persist. Mode taps are handled here: the item's mode is
 * changed, saved through AppSettings with the item's name, confirmed with a toast, and the row is
 * redrawn.
 */
package com.fenvanor.ai.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Model.BlockerItem;
import com.fenvanor.ai.R;
import com.fenvanor.ai.SharedPreferences.AppSettings;

import java.util.List;

public class BlockerAdapter extends RecyclerView.Adapter<BlockerAdapter.BlockerViewHolder> {

    /**
     * Held by reference, so setEnabled and setMode calls change the caller's objects.
     */
    private final List<BlockerItem> items;
    private final OnToggleListener toggleListener;

    public interface OnToggleListener {
        void onToggle(BlockerItem item, boolean isChecked);
    }

    public BlockerAdapter(List<BlockerItem> items, OnToggleListener toggleListener) {
        this.items = items;
        this.toggleListener = toggleListener;
    }

    @Override
    public BlockerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shorts_app_item, parent, false);
        return new BlockerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BlockerViewHolder holder, int position) {
        BlockerItem item = items.get(position);
        holder.appName.setText(item.getName());
        holder.appIcon.setImageResource(item.getIconResId());

        // Set the SwitchCompat state; a recycled row's listener still belongs to its previous item
        holder.switchButton.setOnCheckedChangeListener(null);
        // The state is set before the new listener is attached, so binding a row does not fire
        // onToggle.
        holder.switchButton.setChecked(item.isEnabled());
        holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            item.setEnabled(isChecked);
            // toggleListener is called with no null check, so the constructor needs a non-null
            // listener for switch changes to work.
            toggleListener.onToggle(item, isChecked);
        });

        // Set mode text
        holder.blockModeText.setText(item.getMode() + " Mode");

        // Handle mode button clicks to toggle mode
        holder.blockModeLayout.setOnClickListener(v -> {
            // Any mode other than exactly "Normal" counts as Hard here: Normal becomes Hard, and
            // Hard or any other value becomes Normal.
            String newMode = "Normal".equals(item.getMode()) ? "Hard" : "Normal";
            item.setMode(newMode);
            // The mode is persisted here by passing the item's name and the new value, while
            // switch state is left to the toggle listener.
            AppSettings.setItemMode(v.getContext(), item.getName(), newMode);
            Toast.makeText(v.getContext(), item.getName() + " switched to " + newMode + " Mode", Toast.LENGTH_SHORT).show();

            // Rebinds the row so the mode label shows the new value.
            notifyItemChanged(position); // Notify adapter to update the UI
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class BlockerViewHolder extends RecyclerView.ViewHolder {

        ImageView appIcon;
        TextView appName;
        SwitchCompat switchButton;
        TextView blockModeText;
        LinearLayout blockModeLayout;

        public BlockerViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            switchButton = itemView.findViewById(R.id.switch_button);
            blockModeText = itemView.findViewById(R.id.block_mode_text);
            blockModeLayout = itemView.findViewById(R.id.block_mode);
        }
    }
}

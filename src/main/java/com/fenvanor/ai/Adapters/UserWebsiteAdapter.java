/*
 * Shows the websites the user has added, each with a delete button. Deleting removes the entry
 * through WebsiteBlockerManager and from the adapter's own list, then updates the rows on screen.
 */
package com.fenvanor.ai.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Others.WebsiteBlockerManager;
import com.fenvanor.ai.R;

import java.util.List;

public class UserWebsiteAdapter extends RecyclerView.Adapter<UserWebsiteAdapter.ViewHolder> {

    /**
     * Held by reference, so deletions here also shorten the caller's list.
     */
    private List<String> websites;
    private Context context;

    public UserWebsiteAdapter(List<String> websites, Context context) {
        this.websites = websites;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_website_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String website = websites.get(position);
        holder.textViewWebsite.setText(website);

        holder.buttonDelete.setOnClickListener(v -> {
            // The position is read when the button is clicked, not taken from bind time, because
            // earlier deletions shift rows. The check skips clicks while the holder has no
            // position or points past the end of the list.
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION && currentPosition < websites.size()) {
                // Remove the website from the list
                WebsiteBlockerManager.removeUserWebsite(context, website);
                websites.remove(currentPosition);

                // Notify adapter about the removal
                notifyItemRemoved(currentPosition);
                // Rebinds the rows after the removed one so they pick up their new positions.
                notifyItemRangeChanged(currentPosition, websites.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        return websites.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewWebsite;
        ImageButton buttonDelete;

        ViewHolder(View itemView) {
            super(itemView);
            textViewWebsite = itemView.findViewById(R.id.textViewWebsite);
            buttonDelete = itemView.findViewById(R.id.buttonDelete);
        }
    }
}

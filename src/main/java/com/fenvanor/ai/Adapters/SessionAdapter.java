/*
 * Shows a list of session strings, one TextView per row, bound straight from the list passed to
 * the constructor.
 */
package com.fenvanor.ai.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.R;

import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {

    /**
     * Held by reference, not copied; after the caller changes it, a notify call on this adapter is
     * needed before the rows change.
     */
    private List<String> sessionList;

    public SessionAdapter(List<String> sessionList) {
        this.sessionList = sessionList;
    }

    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_focus_session_tv, parent, false);
        return new SessionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
        // Each string is shown exactly as stored, with no formatting here.
        String session = sessionList.get(position);
        holder.sessionText.setText(session);  // Set session data
    }

    @Override
    public int getItemCount() {
        return sessionList.size();
    }

    static class SessionViewHolder extends RecyclerView.ViewHolder {
        TextView sessionText;

        public SessionViewHolder(@NonNull View itemView) {
            super(itemView);
            sessionText = itemView.findViewById(R.id.sessionText);
        }
    }
}

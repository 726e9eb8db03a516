/*
 * Binds activity log items into rows of a RecyclerView. setList replaces the backing list and
 * redraws every row. onBindViewHolder fills one row from one item and hides the description and
 * user views when they have no value. prettyTime shortens the server timestamp for display.
 */
package com.rk.rkenterprises;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rk.rkenterprises.data.Models;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogsAdapter extends RecyclerView.Adapter<ActivityLogsAdapter.LogViewHolder> {

    private final Context context;
    private List<Models.ActivityLogItem> list = new ArrayList<>();

    public ActivityLogsAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<Models.ActivityLogItem> list) {
        // The given list is held by reference; null becomes an empty list so getItemCount never
        // fails, and notifyDataSetChanged redraws all rows.
        this.list = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_activity_log, parent, false);
        return new LogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        Models.ActivityLogItem log = list.get(position);
        holder.tvAction.setText(log.action != null ? log.action : "activity");
        String desc = log.description != null ? log.description : "";
        holder.tvDescription.setText(desc);
        holder.tvDescription.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        holder.tvTime.setText(prettyTime(log.createdAt));
        // Visibility is set in both branches because a recycled holder may still carry the
        // previous row's hidden or shown state.
        if (log.user != null && log.user.name != null) {
            holder.tvUser.setText("by " + log.user.name);
            holder.tvUser.setVisibility(View.VISIBLE);
        } else {
            holder.tvUser.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Shortens an ISO-like timestamp by text edits alone, without parsing. Example:
     * "2000-01-02T03:04:05.678Z" loses the T, is cut at the dot to "2000-01-02 03:04:05", and is
     * trimmed to 16 characters as "2000-01-02 03:04". A trailing Z is stripped only when no
     * fraction removed it first; null or empty input gives a dash.
     */
    private static String prettyTime(String value) {
        if (value == null || value.isEmpty()) {
            return "—";
        }
        String normalized = value.replace('T', ' ');
        int dot = normalized.indexOf('.');
        if (dot > 0) {
            normalized = normalized.substring(0, dot);
        }
        if (normalized.endsWith("Z")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.length() > 16 ? normalized.substring(0, 16) : normalized;
    }

    static class LogViewHolder extends RecyclerView.ViewHolder {
        final TextView tvAction;
        final TextView tvDescription;
        final TextView tvTime;
        final TextView tvUser;

        LogViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAction = itemView.findViewById(R.id.tv_log_action);
            tvDescription = itemView.findViewById(R.id.tv_log_description);
            tvTime = itemView.findViewById(R.id.tv_log_time);
            tvUser = itemView.findViewById(R.id.tv_log_user);
        }
    }
}

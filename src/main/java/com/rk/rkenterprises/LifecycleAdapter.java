/*
 * Renders one section's rows, each with a title, an optional subtitle, meta and status, and one
 * shared action button, then reports taps to a listener tagged with the section key. The owner
 * builds LifecycleRow values and hands them to setRows. One listener can serve several adapters by
 * switching on the key it receives.
 */
package com.rk.rkenterprises;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LifecycleAdapter extends RecyclerView.Adapter<LifecycleAdapter.RowViewHolder> {

    /**
     * Both callbacks receive this adapter's section key and the tapped row. onRowAction fires from
     * the button, and onRowClick fires from the whole row.
     */
    public interface OnRowActionListener {
        void onRowAction(String sectionKey, LifecycleRow row);
        void onRowClick(String sectionKey, LifecycleRow row);
    }

    /**
     * Immutable row data. A null or empty subtitle, meta or status hides its view, and a null
     * title shows a dash.
     */
    public static class LifecycleRow {
        public final int id;
        public final String title;
        public final String subtitle;
        public final String meta;
        public final String status;

        public LifecycleRow(int id, String title, String subtitle, String meta, String status) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.meta = meta;
            this.status = status;
        }
    }

    private final String sectionKey;
    private final String actionLabel;
    private final OnRowActionListener listener;
    private List<LifecycleRow> rows = new ArrayList<>();

    /**
     * A null or empty actionLabel hides the button on every row. With a null listener, taps do
     * nothing.
     */
    public LifecycleAdapter(String sectionKey, String actionLabel, OnRowActionListener l) {
        this.sectionKey = sectionKey;
        this.actionLabel = actionLabel;
        this.listener = l;
    }

    public void setRows(List<LifecycleRow> data) {
        // The given list is held as is, and null becomes an empty list. Every call rebinds all
        // rows.
        this.rows = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lifecycle_row, parent, false);
        return new RowViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        LifecycleRow row = rows.get(position);
        // Each optional view's visibility is set on every bind because holders are recycled and
        // would otherwise keep the previous row's state.
        holder.tvTitle.setText(row.title != null ? row.title : "—");

        if (row.subtitle != null && !row.subtitle.isEmpty()) {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setText(row.subtitle);
        } else {
            holder.tvSubtitle.setVisibility(View.GONE);
        }

        if (row.meta != null && !row.meta.isEmpty()) {
            holder.tvMeta.setVisibility(View.VISIBLE);
            holder.tvMeta.setText(row.meta);
        } else {
            holder.tvMeta.setVisibility(View.GONE);
        }

        if (row.status != null && !row.status.isEmpty()) {
            holder.tvStatus.setVisibility(View.VISIBLE);
            // Upper-casing with Locale.US keeps the result independent of the device locale, so
            // "pending" becomes "PENDING".
            holder.tvStatus.setText(row.status.toUpperCase(Locale.US));
        } else {
            holder.tvStatus.setVisibility(View.GONE);
        }

        if (actionLabel != null && !actionLabel.isEmpty()) {
            holder.btnAction.setVisibility(View.VISIBLE);
            holder.btnAction.setText(actionLabel);
            // Click listeners are rebound on each bind and capture this row, so a recycled holder
            // reports the row it now shows.
            holder.btnAction.setOnClickListener(v -> {
                if (listener != null) listener.onRowAction(sectionKey, row);
            });
        } else {
            holder.btnAction.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onRowClick(sectionKey, row);
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Caches the row's views so that findViewById runs once per holder, not on every bind.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvSubtitle;
        final TextView tvMeta;
        final TextView tvStatus;
        final MaterialButton btnAction;

        RowViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_row_title);
            tvSubtitle = v.findViewById(R.id.tv_row_subtitle);
            tvMeta = v.findViewById(R.id.tv_row_meta);
            tvStatus = v.findViewById(R.id.tv_row_status);
            btnAction = v.findViewById(R.id.btn_row_action);
        }
    }
}

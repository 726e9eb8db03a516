/*
 * Feeds a RecyclerView from a list of prebuilt Row values, each drawn into the
 * item_investor_transaction layout. setRows swaps the whole list and redraws. onCreateViewHolder
 * inflates a holder that looks up its four text views once. onBindViewHolder copies one Row's
 * texts and colour into that holder and wires click and long-press. The listener fields are read
 * when the tap happens, not when the row is bound, so listeners set after setRows still take
 * effect.
 */
package com.rk.rkenterprises;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic statement rows on item_investor_transaction: a title, a detail of one or more lines,
 * a value in its own colour and a sub line. The row's tag carries the object it was built from.
 */
public class RowsAdapter extends RecyclerView.Adapter<RowsAdapter.RowHolder> {

    public static class Row {
        public final String title, detail, value, sub;
        public final int colorRes;
        public final Object tag;

        /**
         * colorRes must be a colour resource id, because onBindViewHolder resolves it with
         * Context.getColor; a raw colour value would fail to resolve on bind.
         */
        public Row(String title, String detail, String value, int colorRes, String sub, Object tag) {
            this.title = title;
            this.detail = detail;
            this.value = value;
            this.colorRes = colorRes;
            this.sub = sub;
            this.tag = tag;
        }
    }

    public interface OnRowListener {
        void onRow(Row row);
    }

    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before the first setRows. setRows keeps the caller's list
     * object itself, so later edits to that list show only after another notify.
     */
    private List<Row> rows = new ArrayList<>();
    private OnRowListener onRowClick, onRowLongPress;

    public RowsAdapter(Context context) {
        this.context = context;
    }

    public void setRows(List<Row> rows) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never meet null.
        this.rows = rows != null ? rows : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setOnRowClick(OnRowListener listener) {
        this.onRowClick = listener;
    }

    public void setOnRowLongPress(OnRowListener listener) {
        this.onRowLongPress = listener;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the layout params from the XML while
        // leaving the RecyclerView to add the view itself.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_investor_transaction, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        Row row = rows.get(position);
        holder.tvTitle.setText(row.title);
        holder.tvDetail.setText(row.detail);
        holder.tvValue.setText(row.value);
        holder.tvValue.setTextColor(context.getColor(row.colorRes));
        holder.tvSub.setText(row.sub);
        holder.itemView.setOnClickListener(v -> {
            if (onRowClick != null) onRowClick.onRow(row);
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false when no long-press listener is set leaves the press unconsumed, so
            // the click listener can still fire when the finger lifts. Returning true below
            // consumes the press.
            if (onRowLongPress == null) return false;
            onRowLongPress.onRow(row);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle, tvDetail, tvValue, tvSub;

        RowHolder(@NonNull View itemView) {
            super(itemView);
            // The investor-transaction ids are reused generically: the title goes in the project
            // slot, the detail in the description slot, the value in the amount slot and the sub
            // line in the date slot.
            tvTitle = itemView.findViewById(R.id.tv_inv_tx_project);
            tvDetail = itemView.findViewById(R.id.tv_inv_tx_desc);
            tvValue = itemView.findViewById(R.id.tv_inv_tx_amount);
            tvSub = itemView.findViewById(R.id.tv_inv_tx_date);
        }
    }
}

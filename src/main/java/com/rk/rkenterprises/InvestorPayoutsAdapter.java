/*
 * Renders investor payout records as RecyclerView rows. setPayouts replaces the held list and
 * redraws every row. onBindViewHolder formats the payout at each position, using fallbacks for
 * missing fields, and attaches a long-press handler that passes that payout to the registered
 * listener. The listener field is read only when the press happens, so it can be set before or
 * after data arrives.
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
import java.util.Locale;

public class InvestorPayoutsAdapter extends RecyclerView.Adapter<InvestorPayoutsAdapter.PayoutViewHolder> {

    private final Context context;
    /**
     * Starts empty so getItemCount returns zero before any data is set.
     */
    private List<Models.InvestorPayoutDto> list = new ArrayList<>();
    private OnPayoutLongPressListener payoutLongPressListener;

    public interface OnPayoutLongPressListener {
        void onPayoutLongClick(Models.InvestorPayoutDto payout);
    }

    public InvestorPayoutsAdapter(Context context) {
        this.context = context;
    }

    public void setOnPayoutLongPressListener(OnPayoutLongPressListener listener) {
        this.payoutLongPressListener = listener;
    }

    public void setPayouts(List<Models.InvestorPayoutDto> payouts) {
        // A null argument becomes an empty list, so getItemCount and onBindViewHolder never
        // dereference null; a non-null list is held as given, not copied.
        this.list = payouts != null ? payouts : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PayoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_investor_payout, parent, false);
        return new PayoutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PayoutViewHolder holder, int position) {
        Models.InvestorPayoutDto payout = list.get(position);
        
        // Keeps only the first ten characters of the date string, trimming anything after them; a
        // null or shorter value shows "N/A".
        holder.tvDate.setText(payout.payoutDate != null && payout.payoutDate.length() >= 10 
                ? payout.payoutDate.substring(0, 10) : "N/A");
                
        String projectName = (payout.project != null && payout.project.name != null) ? payout.project.name : ("Project #" + payout.projectId);
        holder.tvProject.setText(projectName);
        
        // Grouping with no decimals in the US locale, so 1234567.4 shows as "- PKR 1,234,567"
        // whatever the device language.
        holder.tvAmount.setText("- PKR " + String.format(Locale.US, "%,.0f", payout.amount));
        
        String refText = (payout.referenceNo != null && !payout.referenceNo.isEmpty()) ? (" · Ref: " + payout.referenceNo) : "";
        String method = (payout.paymentMethod != null && !payout.paymentMethod.isEmpty()) ? payout.paymentMethod : "Payment";
        // Joins method and reference, e.g. "Cash · Ref: 77"; with both absent the text is just
        // "Payment".
        holder.tvMethod.setText(method + refText);
        
        if (payout.notes != null && !payout.notes.isEmpty()) {
            holder.tvNotes.setVisibility(View.VISIBLE);
            holder.tvNotes.setText(payout.notes);
        } else {
            // GONE collapses the row; this reset is needed because a recycled holder may still
            // show an earlier payout's notes.
            holder.tvNotes.setVisibility(View.GONE);
        }
        
        // The event is consumed only when a listener exists; otherwise false leaves the long press
        // unhandled.
        holder.itemView.setOnLongClickListener(v -> {
            if (payoutLongPressListener != null) {
                payoutLongPressListener.onPayoutLongClick(payout);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class PayoutViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvProject, tvAmount, tvMethod, tvNotes;

        public PayoutViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_inv_payout_date);
            tvProject = itemView.findViewById(R.id.tv_inv_payout_project);
            tvAmount = itemView.findViewById(R.id.tv_inv_payout_amount);
            tvMethod = itemView.findViewById(R.id.tv_inv_payout_method);
            tvNotes = itemView.findViewById(R.id.tv_inv_payout_notes);
        }
    }
}

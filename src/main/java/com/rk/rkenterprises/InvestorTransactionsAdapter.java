/*
 * Lists investor capital transactions in a RecyclerView, one row each with date, project, amount
 * and description. setTransactions replaces the list and redraws all rows. onBindViewHolder fills
 * each row, using fallbacks for missing fields. A long press passes that row's transaction to the
 * listener registered at the moment of the press, if any.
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

public class InvestorTransactionsAdapter extends RecyclerView.Adapter<InvestorTransactionsAdapter.TransactionViewHolder> {

    private final Context context;
    private List<Models.TransactionDto> list = new ArrayList<>();
    private OnTransactionLongPressListener transactionLongPressListener;

    public interface OnTransactionLongPressListener {
        void onTransactionLongClick(Models.TransactionDto transaction);
    }

    public InvestorTransactionsAdapter(Context context) {
        this.context = context;
    }

    public void setOnTransactionLongPressListener(OnTransactionLongPressListener listener) {
        this.transactionLongPressListener = listener;
    }

    public void setTransactions(List<Models.TransactionDto> transactions) {
        // A null argument becomes an empty list; a non-null list is held as given, not copied.
        this.list = transactions != null ? transactions : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_investor_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        Models.TransactionDto tx = list.get(position);
        
        // The date is shown in full, unlike the trimmed payout date; only null becomes "N/A".
        holder.tvDate.setText(tx.date != null ? tx.date : "N/A");
        // Falls back to the numeric id when the nested project or its name is missing, e.g.
        // "Project #7".
        String projectName = (tx.project != null && tx.project.name != null) ? tx.project.name : ("Project #" + tx.projectId);
        holder.tvProject.setText(projectName);
        // Shown with a plus sign and grouped whole units, so 2500.6 reads "+ PKR 2,501".
        holder.tvAmount.setText("+ PKR " + String.format(Locale.US, "%,.0f", tx.amount));
        // Null and empty descriptions both get the default text.
        holder.tvDesc.setText(tx.description != null && !tx.description.isEmpty() ? tx.description : "Capital Inflow Payment");
        
        // Consumes the press only when a listener is set; otherwise returns false.
        holder.itemView.setOnLongClickListener(v -> {
            if (transactionLongPressListener != null) {
                transactionLongPressListener.onTransactionLongClick(tx);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvProject, tvAmount, tvDesc;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_inv_tx_date);
            tvProject = itemView.findViewById(R.id.tv_inv_tx_project);
            tvAmount = itemView.findViewById(R.id.tv_inv_tx_amount);
            tvDesc = itemView.findViewById(R.id.tv_inv_tx_desc);
        }
    }
}

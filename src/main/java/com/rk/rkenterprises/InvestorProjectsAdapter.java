/*
 * Shows an investor's stake in each project as a RecyclerView row: project name, status, equity
 * percentage, invested amount and profit. setProjectShares swaps in a new list and redraws all
 * rows. onBindViewHolder formats the share at each position. A long press hands that share to the
 * registered listener, which is read at press time, so it can be registered in any order.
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
import com.rk.rkenterprises.util.ProjectStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InvestorProjectsAdapter extends RecyclerView.Adapter<InvestorProjectsAdapter.ProjectShareViewHolder> {

    private final Context context;
    private List<Models.ProjectInvestorShare> list = new ArrayList<>();
    private OnShareLongPressListener shareLongPressListener;

    public interface OnShareLongPressListener {
        void onShareLongClick(Models.ProjectInvestorShare share);
    }

    public InvestorProjectsAdapter(Context context) {
        this.context = context;
    }

    public void setOnShareLongPressListener(OnShareLongPressListener listener) {
        this.shareLongPressListener = listener;
    }

    public void setProjectShares(List<Models.ProjectInvestorShare> shares) {
        // A null argument becomes an empty list; a non-null list is held as given, not copied.
        this.list = shares != null ? shares : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProjectShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_investor_project, parent, false);
        return new ProjectShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectShareViewHolder holder, int position) {
        Models.ProjectInvestorShare share = list.get(position);
        
        // A null name falls back to the project id, e.g. "Project Site #12"; an empty name is
        // shown as empty.
        holder.tvProjectName.setText(share.projectName != null ? share.projectName : ("Project Site #" + share.projectId));
        
        // A non-empty status goes through ProjectStatus.label. Otherwise the payout status
        // decides: the literal-first equalsIgnoreCase keeps a null payoutStatus from throwing, and
        // that case yields "Running".
        String statusText = (share.status != null && !share.status.isEmpty()) 
                ? ProjectStatus.label(share.status) 
                : ("Settled".equalsIgnoreCase(share.payoutStatus) ? "Settled" : "Running");
        // Locale.US keeps upper-casing independent of the device language, whose case rules can
        // differ, for example for the letter i.
        holder.tvProjectStatus.setText(statusText.toUpperCase(Locale.US));
        
        // One decimal place followed by a literal percent sign, so 25 becomes "25.0% Equity".
        holder.tvPercentageBadge.setText(String.format(Locale.US, "%.1f%% Equity", share.sharePercentage));
        holder.tvInvestedAmount.setText("PKR " + String.format(Locale.US, "%,.0f", share.investmentAmount));
        
        // Grouped with no decimals, e.g. 150000.0 becomes "PKR 150,000".
        holder.tvProjectedProfit.setText("PKR " + String.format(Locale.US, "%,.0f", share.investorProfit));
        
        // Returns true to consume the press only when a listener is set.
        holder.itemView.setOnLongClickListener(v -> {
            if (shareLongPressListener != null) {
                shareLongPressListener.onShareLongClick(share);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ProjectShareViewHolder extends RecyclerView.ViewHolder {
        TextView tvProjectName, tvProjectStatus, tvPercentageBadge, tvInvestedAmount, tvProjectedProfit;

        public ProjectShareViewHolder(@NonNull View itemView) {
            super(itemView);
            tvProjectName = itemView.findViewById(R.id.tv_share_project_name);
            tvProjectStatus = itemView.findViewById(R.id.tv_share_project_status);
            tvPercentageBadge = itemView.findViewById(R.id.tv_share_percentage_badge);
            tvInvestedAmount = itemView.findViewById(R.id.tv_share_invested_amount);
            tvProjectedProfit = itemView.findViewById(R.id.tv_share_projected_profit);
        }
    }
}

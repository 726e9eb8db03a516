/*
 * Shows the investor directory as a searchable RecyclerView list and opens the details screen when
 * a row is tapped. It keeps two lists: fullList holds everything passed to setInvestors, and
 * filteredList is the subset chosen by filter. Positions and counts refer to filteredList. filter
 * has nothing to match until setInvestors has run. Each change to filteredList ends in
 * notifyDataSetChanged so rows rebind.
 */
package com.rk.rkenterprises;

import android.content.Context;
import android.content.Intent;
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

public class InvestorsAdapter extends RecyclerView.Adapter<InvestorsAdapter.InvestorViewHolder> {

    private final Context context;
    private List<Models.InvestorDto> fullList = new ArrayList<>();
    /**
     * Must stay a list owned by the adapter, never the caller's, because filter clears it in
     * place; sharing the caller's list would empty fullList too.
     */
    private List<Models.InvestorDto> filteredList = new ArrayList<>();

    public InvestorsAdapter(Context context) {
        this.context = context;
    }

    public void setInvestors(List<Models.InvestorDto> investors) {
        this.fullList = investors != null ? investors : new ArrayList<>();
        // Copied so that filter's clear leaves fullList and the caller's list intact.
        this.filteredList = new ArrayList<>(this.fullList);
        notifyDataSetChanged();
    }

    public void filter(String query) {
        filteredList.clear();
        // A null or blank query restores every investor.
        if (query == null || query.trim().isEmpty()) {
            filteredList.addAll(fullList);
        } else {
            // The query is lower-cased and trimmed. Names are lower-cased too, while phone and
            // CNIC are matched as stored, which suits digits. For example " Star " matches a name
            // "Star Traders", and "0300" matches any phone or CNIC containing it.
            String lowerQuery = query.toLowerCase().trim();
            for (Models.InvestorDto inv : fullList) {
                boolean matchesName = inv.name != null && inv.name.toLowerCase().contains(lowerQuery);
                boolean matchesPhone = inv.phone != null && inv.phone.contains(lowerQuery);
                boolean matchesCnic = inv.cnic != null && inv.cnic.contains(lowerQuery);
                // One matching field is enough to keep an investor, and fullList order is
                // preserved.
                if (matchesName || matchesPhone || matchesCnic) {
                    filteredList.add(inv);
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public InvestorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_investor, parent, false);
        return new InvestorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InvestorViewHolder holder, int position) {
        Models.InvestorDto inv = filteredList.get(position);
        
        // Initial Avatar
        String initial = (inv.name != null && !inv.name.isEmpty()) ? inv.name.substring(0, 1).toUpperCase() : "I";
        holder.tvAvatar.setText(initial);
        holder.tvName.setText(inv.name != null ? inv.name : "Investor");
        
        // Contact info
        StringBuilder contacts = new StringBuilder();
        // Phone and CNIC are joined with a bullet only when both exist. A phone alone gives just
        // the number, a CNIC alone gives "CNIC: ..." and neither gives "No contact details".
        if (inv.phone != null && !inv.phone.isEmpty()) {
            contacts.append(inv.phone);
        }
        if (inv.cnic != null && !inv.cnic.isEmpty()) {
            if (contacts.length() > 0) contacts.append(" • ");
            contacts.append("CNIC: ").append(inv.cnic);
        }
        holder.tvPhone.setText(contacts.length() > 0 ? contacts.toString() : "No contact details");
        
        // Projects count
        int projCount = inv.projects;
        // Singular only for exactly one, so 0 reads "0 projects".
        holder.tvProjectsBadge.setText(projCount + (projCount == 1 ? " project" : " projects"));
        
        // Amounts
        holder.tvTotal.setText("PKR " + String.format(Locale.US, "%,.0f", inv.total));
        // The return percentage is appended only when present, e.g. netProfit 15000 with returnPct
        // 7.5 gives "PKR 15,000  (7.5%)".
        holder.tvNetProfit.setText("PKR " + String.format(Locale.US, "%,.0f", inv.netProfit) + 
                (inv.returnPct != null ? ("  (" + inv.returnPct + "%)") : ""));
        
        // Zero counts as green; only negative profit is red.
        int profitColor = inv.netProfit >= 0 ? R.color.inflow_green : R.color.outflow_red;
        holder.tvNetProfit.setTextColor(context.getColor(profitColor));

        // Each bind replaces the click handler, so a recycled row opens the investor it now shows.
        // The details screen receives the investor's id and contact fields through extras under
        // these keys.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, InvestorDetailsActivity.class);
            intent.putExtra("extra_investor_id", inv.id);
            intent.putExtra("extra_investor_name", inv.name);
            intent.putExtra("extra_investor_phone", inv.phone);
            intent.putExtra("extra_investor_cnic", inv.cnic);
            intent.putExtra("extra_investor_email", inv.email);
            intent.putExtra("extra_investor_address", inv.address);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // Counts filtered rows, so positions in onBindViewHolder index filteredList, not fullList.
        return filteredList.size();
    }

    static class InvestorViewHolder extends RecyclerView.ViewHolder {
        TextView tvAvatar, tvName, tvPhone, tvProjectsBadge, tvTotal, tvNetProfit;

        public InvestorViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAvatar = itemView.findViewById(R.id.tv_investor_avatar);
            tvName = itemView.findViewById(R.id.tv_investor_name);
            tvPhone = itemView.findViewById(R.id.tv_investor_phone);
            tvProjectsBadge = itemView.findViewById(R.id.tv_investor_projects_badge);
            tvTotal = itemView.findViewById(R.id.tv_investor_total_invested);
            tvNetProfit = itemView.findViewById(R.id.tv_investor_total_credited);
        }
    }
}

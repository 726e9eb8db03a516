/*
 * Renders client payments as RecyclerView rows and forwards taps and long presses on a row to a
 * listener. The owner supplies data through setList, which triggers a full rebind.
 * onBindViewHolder then fills the holder's four text views from the payment at that position,
 * showing negative amounts as red outflows and all others as green inflows.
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

public class ClientPaymentsAdapter extends RecyclerView.Adapter<ClientPaymentsAdapter.PaymentViewHolder> {

    public interface OnPaymentClickListener {
        void onPaymentClick(Models.ClientPayment payment);
        void onPaymentLongClick(Models.ClientPayment payment);
    }

    private final Context context;
    private final OnPaymentClickListener listener;
    private List<Models.ClientPayment> list = new ArrayList<>();

    public ClientPaymentsAdapter(Context context, OnPaymentClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and turns null into an empty list so
     * getItemCount and onBindViewHolder never see null; notifyDataSetChanged rebinds every visible
     * row.
     */
    public void setList(List<Models.ClientPayment> data) {
        this.list = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_client_payment, parent, false);
        return new PaymentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentViewHolder h, int position) {
        Models.ClientPayment payment = list.get(position);

        // Falls back to the project id when the project or its name is missing, so projectId 7
        // gives "Project #7"; a source label is then prefixed, as in "Label · Project #7".
        String projectText = payment.project != null && payment.project.name != null
                ? payment.project.name
                : "Project #" + payment.projectId;
        if (payment.sourceLabel != null) {
            projectText = payment.sourceLabel + " · " + projectText;
        }
        h.tvProject.setText(projectText);

        // The sign picks the prefix and colour while only the absolute value is printed, and
        // Locale.US fixes comma grouping with no decimals: -250000 becomes "− PKR 250,000" in red,
        // 1500 becomes "+ PKR 1,500" in green.
        boolean outflow = payment.amount < 0;
        h.tvAmount.setText((outflow ? "− " : "+ ") + "PKR " + String.format(Locale.US, "%,.0f", Math.abs(payment.amount)));
        h.tvAmount.setTextColor(context.getColor(outflow ? R.color.outflow_red : R.color.inflow_green));

        // Meta text always starts with the date or a dash and adds method and investor on that
        // line when present; balance and lock reason each get a line of their own.
        StringBuilder meta = new StringBuilder();
        meta.append(payment.paymentDate != null ? payment.paymentDate : "—");
        if (payment.paymentMethod != null && !payment.paymentMethod.isEmpty()) {
            meta.append(" · ").append(payment.paymentMethod);
        }
        if (payment.investor != null && payment.investor.name != null) {
            meta.append(" · ").append(payment.investor.name);
        }
        if (payment.runningBalance != null) {
            meta.append("\nBalance PKR ").append(String.format(Locale.US, "%,.0f", payment.runningBalance));
        }
        if (payment.lockedReason != null) {
            meta.append("\n🔒 ").append(payment.lockedReason);
        }
        h.tvMeta.setText(meta.toString());

        String description = payment.description != null ? payment.description : "";
        h.tvDescription.setText(description);
        h.tvDescription.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);

        // Listeners are reset on every bind because holders are recycled, so each lambda must
        // capture the payment now in this row; with a null listener taps do nothing.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPaymentClick(payment);
            }
        });

        h.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onPaymentLongClick(payment);
            }
            // Returning true consumes the long press so it is not also delivered as an ordinary
            // click.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        final TextView tvProject;
        final TextView tvAmount;
        final TextView tvMeta;
        final TextView tvDescription;

        PaymentViewHolder(@NonNull View v) {
            super(v);
            tvProject = v.findViewById(R.id.tv_cp_project);
            tvAmount = v.findViewById(R.id.tv_cp_amount);
            tvMeta = v.findViewById(R.id.tv_cp_meta);
            tvDescription = v.findViewById(R.id.tv_cp_description);
        }
    }
}

/*
 * Binds vendor rows into a RecyclerView and forwards three gestures per row (tap, the pay button
 * and long press) to one listener given at construction; setList swaps the backing list wholesale
 * and redraws every row.
 */
package com.rk.rkenterprises;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.Models;

import java.util.ArrayList;
import java.util.List;

public class VendorsAdapter extends RecyclerView.Adapter<VendorsAdapter.VendorViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 before the first setList; setList keeps the given list
     * itself, so later changes to it show only after another notify.
     */
    private List<Models.Vendor> list = new ArrayList<>();
    private final OnVendorClickListener listener;

    public interface OnVendorClickListener {
        void onVendorClick(Models.Vendor vendor);
        void onPayVendor(Models.Vendor vendor);
        void onVendorLongPress(Models.Vendor vendor);
    }

    public VendorsAdapter(OnVendorClickListener listener) {
        this.listener = listener;
    }

    public void setList(List<Models.Vendor> newList) {
        this.list = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VendorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vendor, parent, false);
        return new VendorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VendorViewHolder holder, int position) {
        Models.Vendor vendor = list.get(position);
        holder.tvName.setText(vendor.name);
        holder.tvCategory.setText(vendor.category != null ? vendor.category : "Supplier");
        // Uses the device's default locale, so 125000 becomes 125,000 under US rules; a null
        // category shows Supplier, but an empty one stays empty.
        holder.tvBalance.setText("PKR " + String.format("%,.0f", vendor.balance));
        // Shows person • phone; the person part is dropped when null or empty, and No Phone
        // appears only for a null phone.
        String contactStr = (vendor.contactPerson != null && !vendor.contactPerson.isEmpty() ? vendor.contactPerson + " • " : "")
                + (vendor.phone != null ? vendor.phone : "No Phone");
        holder.tvContact.setText(contactStr);

        // Listeners are reattached on every bind so each recycled row captures the vendor
        // currently at its position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onVendorClick(vendor);
        });

        holder.btnPay.setOnClickListener(v -> {
            if (listener != null) listener.onPayVendor(vendor);
        });

        // Consumes the long press only when a listener exists; otherwise it returns false so the
        // system handles it.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onVendorLongPress(vendor);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class VendorViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvCategory, tvBalance, tvContact;
        MaterialButton btnPay;
        public VendorViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_vendor_name);
            tvCategory = itemView.findViewById(R.id.tv_vendor_category);
            tvBalance = itemView.findViewById(R.id.tv_vendor_balance);
            tvContact = itemView.findViewById(R.id.tv_contact_info);
            btnPay = itemView.findViewById(R.id.btn_vendor_pay);
        }
    }
}

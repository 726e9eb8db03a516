/*
 * Binds company records to list rows and reports taps to a listener, using the same setList,
 * create and bind cycle as the payment list. Each row shows a name with a one-letter avatar,
 * contact details joined on one line, a project count, and an address that is hidden when absent.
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

public class CompaniesAdapter extends RecyclerView.Adapter<CompaniesAdapter.CompanyViewHolder> {

    public interface OnCompanyClickListener {
        void onCompanyClick(Models.Company company);
    }

    private final Context context;
    private final OnCompanyClickListener listener;
    private List<Models.Company> list = new ArrayList<>();

    public CompaniesAdapter(Context context, OnCompanyClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Null becomes an empty list so size and get calls stay valid; the caller's list is kept
     * without copying.
     */
    public void setList(List<Models.Company> data) {
        this.list = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CompanyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_company, parent, false);
        return new CompanyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CompanyViewHolder h, int position) {
        Models.Company company = list.get(position);

        // A null name shows "Company #" plus the id, so id 12 gives "Company #12". The avatar
        // below stays blank for both null and empty names, because charAt(0) would throw on an
        // empty string.
        h.tvName.setText(company.name != null ? company.name : "Company #" + company.id);

        if (company.name != null && !company.name.isEmpty()) {
            h.tvAvatar.setText(String.valueOf(Character.toUpperCase(company.name.charAt(0))));
        } else {
            h.tvAvatar.setText("");
        }

        List<String> contactLines = new ArrayList<>();
        if (company.email != null && !company.email.isEmpty()) contactLines.add(company.email);
        if (company.phone != null && !company.phone.isEmpty()) contactLines.add(company.phone);
        h.tvContact.setText(contactLines.isEmpty() ? "No contact details" : join(contactLines, " · "));

        // Locale.US keeps the digits ASCII whatever the device locale.
        h.tvCounts.setText(String.format(Locale.US, "%d projects", company.projectsCount));

        String address = company.address != null ? company.address : "";
        h.tvAddress.setText(address);
        h.tvAddress.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);

        h.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCompanyClick(company);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Puts the separator only between items: ["a","b","c"] gives "a · b · c", a single item comes
     * back alone, and an empty list gives "".
     */
    private static String join(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) builder.append(separator);
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    static class CompanyViewHolder extends RecyclerView.ViewHolder {
        final TextView tvAvatar;
        final TextView tvName;
        final TextView tvContact;
        final TextView tvCounts;
        final TextView tvAddress;

        CompanyViewHolder(@NonNull View v) {
            super(v);
            tvAvatar = v.findViewById(R.id.tv_company_avatar);
            tvName = v.findViewById(R.id.tv_company_name);
            tvContact = v.findViewById(R.id.tv_company_contact);
            tvCounts = v.findViewById(R.id.tv_company_counts);
            tvAddress = v.findViewById(R.id.tv_company_address);
        }
    }
}

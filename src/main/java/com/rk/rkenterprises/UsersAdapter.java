/*
 * Renders one row per user. A tap on the row goes to onEditUser, and the two buttons go to
 * onToggleUser and onDeleteUser on the listener supplied by UsersActivity. setList replaces the
 * whole list and rebinds every row. currentUserId is fixed at construction and marks the signed-in
 * user's row, whose toggle and delete are disabled.
 */
package com.rk.rkenterprises;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.Models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {

    public interface OnUserActionListener {
        void onEditUser(Models.UserItem user);
        void onToggleUser(Models.UserItem user);
        void onDeleteUser(Models.UserItem user);
    }

    private final Context context;
    private final OnUserActionListener listener;
    private final int currentUserId;
    /**
     * The list starts empty, so getItemCount returns 0 before the first setList.
     */
    private List<Models.UserItem> list = new ArrayList<>();

    public UsersAdapter(Context context, OnUserActionListener listener, int currentUserId) {
        this.context = context;
        this.listener = listener;
        this.currentUserId = currentUserId;
    }

    /**
     * Keeps the passed list itself rather than a copy, and turns null into an empty list. Every
     * row is redrawn because no diff is computed.
     */
    public void setList(List<Models.UserItem> newList) {
        this.list = newList != null ? newList : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        Models.UserItem u = list.get(position);

        // A null name shows "User" but a blank avatar; an empty name shows empty text and also a
        // blank avatar.
        holder.tvName.setText(u.name != null ? u.name : "User");
        if (u.name != null && !u.name.isEmpty()) {
            holder.tvAvatar.setText(String.valueOf(Character.toUpperCase(u.name.charAt(0))));
        } else {
            holder.tvAvatar.setText("");
        }
        holder.tvEmail.setText(u.email != null ? u.email : "");
        // A null role shows as "VIEWER". Locale.US keeps the uppercase result independent of the
        // device locale.
        holder.tvRole.setText((u.role != null ? u.role : "viewer").toUpperCase(Locale.US));

        // Any status other than "active" (ignoring case), including null, shows INACTIVE and
        // offers Activate.
        boolean active = "active".equalsIgnoreCase(u.status);
        holder.tvStatus.setText(active ? "ACTIVE" : "INACTIVE");
        holder.btnToggle.setText(active ? "Deactivate" : "Activate");

        // Toggle and delete are disabled for the logged-in user's own row.
        boolean isSelf = u.id == currentUserId;
        holder.btnToggle.setEnabled(!isSelf);
        holder.btnToggle.setAlpha(isSelf ? 0.4f : 1f);
        holder.btnDelete.setEnabled(!isSelf);
        holder.btnDelete.setAlpha(isSelf ? 0.4f : 1f);

        // Listeners are set again on each bind because holders are recycled; each lambda captures
        // this row's user.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onEditUser(u);
        });
        holder.btnToggle.setOnClickListener(v -> {
            // isSelf is checked again here as well as through setEnabled, so the signed-in user's
            // own row never triggers toggle or delete.
            if (listener != null && !isSelf) listener.onToggleUser(u);
        });
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null && !isSelf) listener.onDeleteUser(u);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up each row view once when the holder is created, so binding only sets values.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {

        final TextView tvAvatar, tvName, tvEmail, tvRole, tvStatus;
        final MaterialButton btnToggle, btnDelete;

        UserViewHolder(View itemView) {
            super(itemView);
            tvAvatar = itemView.findViewById(R.id.tv_user_avatar);
            tvName = itemView.findViewById(R.id.tv_user_name);
            tvEmail = itemView.findViewById(R.id.tv_user_email);
            tvRole = itemView.findViewById(R.id.tv_user_role);
            tvStatus = itemView.findViewById(R.id.tv_user_status);
            btnToggle = itemView.findViewById(R.id.btn_user_toggle);
            btnDelete = itemView.findViewById(R.id.btn_user_delete);
        }
    }
}

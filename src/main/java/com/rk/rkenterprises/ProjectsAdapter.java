/*
 * Binds project records into RecyclerView cards, colouring each card and status chip from the
 * project's status and showing its budget alongside either collection progress or, for sold
 * completed company projects, the sale amount and ROI. setList swaps the backing list and forces a
 * full rebind. onBindViewHolder then restyles each reused row and routes card taps and the focus
 * button to the listener. A looping hammer animator lives on the holder so both rebinding and
 * onViewRecycled can cancel it. The focus button compares the project id with the selected id held
 * by PreferencesManager.
 */
package com.rk.rkenterprises;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.util.ProjectStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> {
    /**
     * Starts empty so getItemCount returns 0 before setList is first called.
     */
    private List<Models.Project> list = new ArrayList<>();
    private final OnProjectClickListener listener;

    public ProjectsAdapter(OnProjectClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list reference; notifyDataSetChanged rebinds every visible row, so later
     * edits to that list show only after another notify.
     */
    public void setList(List<Models.Project> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_project, parent, false);
        return new ProjectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position) {
        Models.Project project = list.get(position);
        holder.tvName.setText(project.name);

        // The tone supplies the chip, chip text, card and stroke colours applied below.
        ProjectStatus.Tone tone = ProjectStatus.tone(holder.itemView.getContext(), project.status);
        holder.tvStatus.setText(ProjectStatus.label(project.status).toUpperCase(Locale.US));
        holder.tvStatus.setTextColor(tone.chipText);
        ViewCompat.setBackgroundTintList(holder.tvStatus,
                ColorStateList.valueOf(tone.chip));

        if (holder.itemView instanceof MaterialCardView) {
            MaterialCardView card = (MaterialCardView) holder.itemView;
            card.setCardBackgroundColor(tone.card);
            card.setStrokeColor(tone.stroke);
            // Converts 1.5dp to pixels, e.g. density 2.0 gives a 3 px stroke.
            card.setStrokeWidth((int) (1.5f * card.getResources().getDisplayMetrics().density));
        }

        boolean working = ProjectStatus.isWorking(project.status);
        if (holder.tape != null) holder.tape.setVisibility(working ? View.VISIBLE : View.GONE);

        // The previous animator is cancelled and rotation reset first, so a reused row doesn't
        // keep swinging from an earlier project and a non-working row's hammer is left upright.
        if (holder.hammer != null) {
            if (holder.hammerAnim != null) {
                holder.hammerAnim.cancel();
                holder.hammerAnim = null;
            }
            holder.hammer.setRotation(0f);
            holder.hammer.setVisibility(working ? View.VISIBLE : View.GONE);
            if (working) {
                // Places the pivot at 80% of the declared layout width and height, so the hammer
                // swings around a point near its lower right.
                holder.hammer.setPivotX(holder.hammer.getLayoutParams().width * 0.8f);
                holder.hammer.setPivotY(holder.hammer.getLayoutParams().height * 0.8f);
                // Swings between -22 and 14 degrees, reversing after each 520 ms pass, so a full
                // back-and-forth takes 1040 ms and repeats until cancelled.
                holder.hammerAnim = ObjectAnimator.ofFloat(holder.hammer, View.ROTATION, -22f, 14f);
                holder.hammerAnim.setDuration(520);
                holder.hammerAnim.setRepeatCount(ObjectAnimator.INFINITE);
                holder.hammerAnim.setRepeatMode(ObjectAnimator.REVERSE);
                holder.hammerAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                holder.hammerAnim.start();
            }
        }

        // Grouped with no decimals, e.g. 2500000 becomes "PKR 2,500,000".
        holder.tvBudget.setText("PKR " + String.format("%,.0f", project.totalBudget));
        holder.tvReceived.setText("PKR " + String.format("%,.0f", project.totalReceivedAmount));

        // Sold, completed company projects show the sale amount and ROI instead of collection progress
        boolean showSoldSummary = project.isCompanyProject()
                && project.saleAmount != null
                && project.saleAmount > 0
                && "Completed".equals(ProjectStatus.group(project.status));

        Context ctx = holder.itemView.getContext();
        if (holder.tvReceivedLabel != null) {
            holder.tvReceivedLabel.setText(showSoldSummary ? "Project sale amount" : "Received (inflow)");
        }

        // The received text set above is overwritten with the sale amount here.
        if (showSoldSummary) {
            holder.tvReceived.setText("PKR " + String.format(Locale.US, "%,.0f", project.saleAmount));
            // A missing ROI counts as 0 for the bar and colour, but the text shows "Sold" instead
            // of a percentage.
            double roi = project.roiPercent != null ? project.roiPercent : 0d;
            if (holder.progressCollected != null) {
                // ROI is rounded and clamped to 0..100 for the bar, e.g. 37.6 gives 38, -12 gives
                // 0 and 140 gives 100.
                holder.progressCollected.setProgress((int) Math.min(100, Math.max(0, Math.round(roi))));
            }
            if (holder.tvPercent != null) {
                // Only positive values get an explicit "+", e.g. "ROI +37.6%"; negative values
                // carry their own minus from the format.
                holder.tvPercent.setText(project.roiPercent != null
                        ? String.format(Locale.US, "ROI %s%.1f%%", roi > 0 ? "+" : "", roi)
                        : "Sold");
                holder.tvPercent.setTextColor(ContextCompat.getColor(ctx,
                        roi < 0 ? R.color.outflow_red : R.color.inflow_green));
            }
        } else {
            // A zero or negative budget yields 0. Otherwise, e.g. 750,000 received of 1,000,000
            // gives 75 and "75% collected".
            double pct = project.totalBudget > 0
                    ? (project.totalReceivedAmount / project.totalBudget) * 100 : 0;
            if (holder.progressCollected != null) {
                // Over-collection, e.g. 120, still prints 120% but the bar is capped at 100.
                holder.progressCollected.setProgress(
                        (int) Math.min(100, Math.max(0, Math.round(pct))));
            }
            if (holder.tvPercent != null) {
                holder.tvPercent.setText(String.format(Locale.US, "%.0f%% collected", pct));
                holder.tvPercent.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
            }
        }

        // The lambda captures the project bound at this moment, so the listener receives that
        // row's record.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onProjectClick(project);
        });

        // Rebuilt on every bind so the focus button reflects the stored selection each time a row
        // is shown.
        PreferencesManager pm = new PreferencesManager(holder.itemView.getContext());
        boolean inFocus = pm.getSelectedProjectId() == project.id;
        styleFocusButton(holder.btnFocus, inFocus);
        holder.btnFocus.setOnClickListener(v -> {
            if (listener != null) listener.onSetFocus(project);
        });
    }

    /**
     * Sets text, icon, tint and stroke in both branches because the button is reused across rows.
     * In the off state the stroke colour is left alone but hidden by a zero width.
     */
    static void styleFocusButton(@NonNull MaterialButton btn, boolean inFocus) {
        Context ctx = btn.getContext();
        int green = ContextCompat.getColor(ctx, R.color.inflow_green);
        int navy = ContextCompat.getColor(ctx, R.color.brand_navy);

        btn.setEnabled(true);
        if (inFocus) {
            btn.setText("In focus");
            btn.setIconResource(R.drawable.ic_action_check);
            btn.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, R.color.inflow_badge_bg)));
            btn.setTextColor(green);
            btn.setIconTint(ColorStateList.valueOf(green));
            btn.setStrokeColor(ColorStateList.valueOf(green));
            btn.setStrokeWidth((int) (1.5f * ctx.getResources().getDisplayMetrics().density));
        } else {
            btn.setText("Switch project");
            btn.setIconResource(R.drawable.ic_swap_projects);
            btn.setBackgroundTintList(ColorStateList.valueOf(navy));
            btn.setTextColor(Color.WHITE);
            btn.setIconTint(ColorStateList.valueOf(Color.WHITE));
            btn.setStrokeWidth(0);
        }
    }

    /**
     * Cancels the looping animator so a row leaving the screen stops animating before it is
     * reused.
     */
    @Override
    public void onViewRecycled(@NonNull ProjectViewHolder holder) {
        if (holder.hammerAnim != null) {
            holder.hammerAnim.cancel();
            holder.hammerAnim = null;
        }
        super.onViewRecycled(holder);
    }

    /**
     * Caches view lookups once per holder. The label, percent, progress, hammer and tape views are
     * null-checked during binding, so an item layout may omit them.
     */
    static class ProjectViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvStatus, tvBudget, tvReceived, tvReceivedLabel, tvPercent;
        ProgressBar progressCollected;
        MaterialButton btnFocus;
        ImageView hammer;
        View tape;
        /**
         * Non-null only while a working project's animation runs on this holder.
         */
        ObjectAnimator hammerAnim;

        public ProjectViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_project_name);
            tvStatus = itemView.findViewById(R.id.tv_project_status);
            tvBudget = itemView.findViewById(R.id.tv_total_budget);
            tvReceived = itemView.findViewById(R.id.tv_received_amount);
            tvReceivedLabel = itemView.findViewById(R.id.tv_received_label);
            btnFocus = itemView.findViewById(R.id.btn_select_focus);
            tvPercent = itemView.findViewById(R.id.tv_project_percent);
            progressCollected = itemView.findViewById(R.id.progress_project_collected);
            hammer = itemView.findViewById(R.id.iv_status_hammer);
            tape = itemView.findViewById(R.id.construction_tape);
        }
    }

    /**
     * Card taps go to onProjectClick and the focus button to onSetFocus, each with the row's
     * project.
     */
    public interface OnProjectClickListener {
        void onProjectClick(Models.Project project);
        void onSetFocus(Models.Project project);
    }

    /**
     * Reads the current list size, which reflects the latest list passed to setList.
     */
    @Override
    public int getItemCount() { return list.size(); }
}

/*
 * Turns the full category list into a flat list of display rows. The search query is applied
 * first. Matches are split into used heads (at least one transaction), sorted by spend from
 * highest to lowest, and unused heads, sorted by name. A single toggle row sits above the unused
 * heads, which stay folded unless opened or a search is active. setList, filter and each toggle
 * tap all call rebuild, which redoes the whole row list and refreshes the RecyclerView. Row taps,
 * long-presses and delete taps are passed to the listener.
 */
package com.rk.rkenterprises;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.util.IconCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the hosting screen. Each method receives the head bound to the row that was
     * acted on.
     */
    public interface OnCategoryActionListener {
        void onDeleteCategory(Models.ExpenseHead head);
        void onCategoryClick(Models.ExpenseHead head);
        void onEditCategory(Models.ExpenseHead head);
    }

    private static final int TYPE_CATEGORY = 0;
    /**
     * Also used as the marker object stored in rows for the toggle row; it is boxed to an Integer
     * there.
     */
    private static final int TYPE_UNUSED_HEADER = 1;

    private final OnCategoryActionListener listener;
    /**
     * Starts as true, so edit and delete are offered until setCanManage says otherwise.
     */
    private boolean canManage = true;
    /**
     * Keeps the caller's list reference; rebuild only reads it.
     */
    private List<Models.ExpenseHead> all = new ArrayList<>();
    /** Flat, filtered display list: category rows plus at most one toggle row
     *  for the unused rollup, which folds closed by default. */
    private final List<Object> rows = new ArrayList<>();
    private boolean unusedOpen = false;
    /**
     * usedCount and unusedCount cover the whole list. unusedShown counts only the unused heads
     * matching the current query, and the toggle label displays it.
     */
    private int usedCount, unusedCount, unusedShown;
    /**
     * Always stored trimmed and lower-cased, so rebuild can compare it directly.
     */
    private String query = "";

    public CategoriesAdapter(OnCategoryActionListener listener) {
        this.listener = listener;
    }

    public void setCanManage(boolean canManage) {
        this.canManage = canManage;
        notifyDataSetChanged();
    }

    public void setList(List<Models.ExpenseHead> list) {
        // Null is stored as an empty list, so rebuild never has to check it.
        this.all = (list != null) ? list : new ArrayList<>();
        rebuild();
    }

    public void filter(String text) {
        // "  Cem " becomes "cem", and null becomes "", which turns filtering off.
        this.query = text == null ? "" : text.trim().toLowerCase(Locale.US);
        rebuild();
    }

    public int getFilteredCount() {
        int n = 0;
        // Counts only category rows, so a lone toggle row still counts as empty.
        for (Object row : rows) if (row instanceof Models.ExpenseHead) n++;
        return n;
    }

    /** Used/unused split of the whole, unfiltered list. */
    public int getUsedCount() { return usedCount; }
    public int getUnusedCount() { return unusedCount; }

    private void rebuild() {
        List<Models.ExpenseHead> used = new ArrayList<>();
        List<Models.ExpenseHead> unused = new ArrayList<>();
        for (Models.ExpenseHead h : all) {
            if (!query.isEmpty()) {
                // Matching is a case-insensitive substring test. A head with a null name never
                // matches a non-empty query.
                boolean hit = h.name != null && h.name.toLowerCase(Locale.US).contains(query);
                if (!hit) continue;
            }
            (h.transactionCount > 0 ? used : unused).add(h);
        }
        Collections.sort(used, (a, b) -> Double.compare(b.totalSpent, a.totalSpent));
        // String.valueOf turns a null name into "null", so the sort does not throw.
        Collections.sort(unused, (a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name)));
        // Counts are of the whole register, not the filtered rows.
        usedCount = 0; unusedCount = 0;
        for (Models.ExpenseHead h : all) {
            if (h.transactionCount > 0) usedCount++; else unusedCount++;
        }

        rows.clear();
        rows.addAll(used);
        // Counted before folding, so a closed section still reports how many heads it holds.
        unusedShown = unused.size();
        if (!unused.isEmpty()) {
            // With 3 used matches and 2 unused ones, the rows become 3 heads, the toggle, and then
            // the 2 unused heads only if the section is open or a search is active.
            rows.add(TYPE_UNUSED_HEADER);
            // Folded by default; an active search always opens it so
            // matches can't hide behind the toggle.
            if (unusedOpen || !query.isEmpty()) rows.addAll(unused);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything in rows that is not a head is the toggle marker.
        return rows.get(position) instanceof Models.ExpenseHead ? TYPE_CATEGORY : TYPE_UNUSED_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_UNUSED_HEADER) {
            TextView toggle = new TextView(parent.getContext());
            float density = parent.getResources().getDisplayMetrics().density;
            // Padding is given in dp and scaled by screen density: at a density of 2.0 this is
            // 36px horizontally and 32px vertically.
            int pad = (int) (18 * density);
            int padY = (int) (16 * density);
            toggle.setPadding(pad, padY, pad, padY);
            toggle.setTextSize(14);
            toggle.setTypeface(toggle.getTypeface(), android.graphics.Typeface.BOLD);
            toggle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_secondary));
            toggle.setBackgroundResource(android.R.drawable.list_selector_background);
            toggle.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(toggle) {};
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof CategoryViewHolder)) {
            TextView toggle = (TextView) holder.itemView;
            // Uses the same open test as rebuild, so the arrow and the visible rows agree.
            boolean open = unusedOpen || !query.isEmpty();
            toggle.setText((open ? "▾  " : "▸  ")
                    + "Unused categories (" + unusedShown + ")"
                    + (open ? "" : " — tap to show"));
            // A tap flips the stored flag and rebuilds. While a search is active the section stays
            // open anyway, and the flag takes effect once the query is cleared.
            toggle.setOnClickListener(v -> { unusedOpen = !unusedOpen; rebuild(); });
            return;
        }
        CategoryViewHolder vh = (CategoryViewHolder) holder;
        // The cast holds because getItemViewType sent only head rows to CategoryViewHolder.
        Models.ExpenseHead head = (Models.ExpenseHead) rows.get(position);

        vh.tvName.setText((head.name != null ? head.name : "Unnamed Head")
                + (head.isMaterial ? "  · stock" : ""));
        vh.tvTxCount.setText(head.transactionCount > 0
                ? head.transactionCount + (head.transactionCount == 1 ? " entry" : " entries")
                : "Not used yet");
        vh.tvSpent.setText("PKR " + String.format(Locale.US, "%,.0f", head.totalSpent));

        String emoji = IconCatalog.emojiFor(head.icon);
        // Falls back to the name's first letter when the stored icon id has no emoji in the
        // catalog.
        vh.tvEmoji.setText(emoji != null ? emoji : getIconLetter(head.name));
        // The color is chosen from the name, so the same name always gets the same color.
        int colorRes = getIconColorRes(head.name);
        vh.tvEmoji.setTextColor(ContextCompat.getColor(vh.tvEmoji.getContext(), colorRes));

        // Ones nothing has ever posted against stand back — the
        // Unused section below holds them.
        vh.itemView.setAlpha(head.transactionCount > 0 ? 1.0f : 0.75f);

        vh.itemView.setOnClickListener(v -> { if (listener != null) listener.onCategoryClick(head); });
        // Long-press edits.
        vh.itemView.setOnLongClickListener(v -> {
            // When editing is not allowed, returning false leaves the long-press unconsumed.
            if (listener != null && canManage) { listener.onEditCategory(head); return true; }
            return false;
        });
        // The delete button may be absent from the layout, so both its visibility and its listener
        // are guarded.
        if (vh.btnDelete != null) {
            vh.btnDelete.setVisibility(canManage ? View.VISIBLE : View.GONE);
            vh.btnDelete.setOnClickListener(v -> {
                if (listener != null) listener.onDeleteCategory(head);
            });
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    private String getIconLetter(String name) {
        // Null or blank names show "#". "  beam" gives "B".
        if (name == null || name.trim().isEmpty()) return "#";
        return name.trim().substring(0, 1).toUpperCase(Locale.US);
    }

    private int getIconColorRes(String name) {
        String lower = name != null ? name.toLowerCase(Locale.US) : "";
        // Lower-casing first makes the color ignore case. If hashCode is Integer.MIN_VALUE,
        // Math.abs leaves it negative and the remainder is negative too; that falls through to the
        // default branch.
        int hash = Math.abs(lower.hashCode()) % 5;
        switch (hash) {
            case 0: return R.color.brand_navy;
            case 1: return R.color.brand_blue;
            case 2: return R.color.accent_gold_dark;
            case 3: return R.color.outflow_red;
            case 4:
            default: return R.color.inflow_green;
        }
    }

    /**
     * Looks up the row's views once when the holder is created, so binding reuses them.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvEmoji, tvName, tvTxCount, tvSpent;
        ImageButton btnDelete;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEmoji = itemView.findViewById(R.id.tv_category_emoji);
            tvName = itemView.findViewById(R.id.tv_category_name);
            tvTxCount = itemView.findViewById(R.id.tv_category_tx_count);
            tvSpent = itemView.findViewById(R.id.tv_category_spent);
            btnDelete = itemView.findViewById(R.id.btn_delete_category);
        }
    }
}

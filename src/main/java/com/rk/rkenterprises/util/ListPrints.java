/*
 * Builds printable HTML reports for expense category spend, one category's ledger, site inventory
 * and daily labour, and sends each to PrintPage.print under a fixed file name. Each public method
 * totals its list, renders one table row per item, adds a placeholder row when the list is empty
 * and then a total row, and wraps summary boxes and the table between PrintPage.open and
 * PrintPage.close. Model names and descriptions go through PrintPage.esc, amounts through
 * PrintPage.rs, and dates and quantities through the two private helpers at the end.
 */
package com.rk.rkenterprises.util;

import android.content.Context;

import com.rk.rkenterprises.data.Models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Report prints for expense categories, site inventory and labour. */
public final class ListPrints {
    /**
     * Static-only utility; it is not meant to be instantiated.
     */
    private ListPrints() {}

    // ── Expenses → Categories ──────────────────────────────────────────────
    public static void categories(Context ctx, List<Models.ExpenseHead> heads, String scope) {
        // Only heads with spending are listed; the rest are counted as not used.
        List<Models.ExpenseHead> used = new ArrayList<>();
        // grand and entries sum only used heads; empty counts the heads left out.
        double grand = 0; int entries = 0; int empty = 0;
        for (Models.ExpenseHead h : heads) {
            // A head counts as used only by transactionCount, so a head with a nonzero totalSpent
            // but zero count is counted as not used and its amount stays out of the total.
            if (h.transactionCount > 0) { used.add(h); grand += h.totalSpent; entries += h.transactionCount; }
            else empty++;
        }
        // Sorts largest spend first.
        Collections.sort(used, (a, b) -> Double.compare(b.totalSpent, a.totalSpent));

        StringBuilder rows = new StringBuilder();
        int i = 1;
        for (Models.ExpenseHead h : used) {
            // Share of the grand total, e.g. heads of 300 and 100 give 75.0% and 25.0%; the grand
            // > 0 guard avoids dividing by zero and prints 0.0%.
            double share = grand > 0 ? h.totalSpent * 100.0 / grand : 0;
            rows.append("<tr><td>").append(i++).append("</td><td><b>").append(PrintPage.esc(h.name)).append("</b>")
                    .append(h.isMaterial ? " <span class='small'>· stock</span>" : "").append("</td>")
                    .append("<td class='num'>").append(h.transactionCount).append("</td>")
                    .append("<td class='num'>").append(PrintPage.rs(h.totalSpent)).append("</td>")
                    .append("<td class='num'>").append(String.format(Locale.US, "%.1f%%", share)).append("</td></tr>");
        }
        // colspan 5 spans all five columns of this table.
        if (used.isEmpty()) rows.append("<tr><td colspan='5' class='muted'>No spending recorded yet.</td></tr>");
        // The total row prints 100% as fixed text, including when no head was used.
        rows.append("<tr class='total'><td></td><td>Total</td><td class='num'>").append(entries)
                .append("</td><td class='num'>").append(PrintPage.rs(grand)).append("</td><td class='num'>100%</td></tr>");

        // The scope is escaped for the page header.
        StringBuilder h = new StringBuilder(PrintPage.open(ctx, "Expense categories", "Category spend", PrintPage.esc(scope)));
        h.append("<div class='boxes'>")
                .append(PrintPage.box("Total spend", PrintPage.rs(grand), null))
                .append(PrintPage.box("Categories used", String.valueOf(used.size()), null))
                .append(PrintPage.box("Entries", String.valueOf(entries), null))
                .append(PrintPage.box("Not used", String.valueOf(empty), null))
                .append("</div>")
                .append("<table><thead><tr><th>#</th><th>Category</th><th class='num'>Entries</th><th class='num'>Spent</th><th class='num'>Share</th></tr></thead><tbody>")
                .append(rows).append("</tbody></table>")
                .append(PrintPage.close(ctx, "Prepared by", scope));
        PrintPage.print(ctx, "Expense_Categories", h.toString());
    }

    // One expense category's ledger with a running total.
    public static void categoryEntries(Context ctx, String category, List<Models.TransactionDto> entries,
                                       String scope, boolean showProject) {
        // The total is summed in a separate first pass over the list.
        double spent = 0;
        for (Models.TransactionDto t : entries) spent += t.amount;

        StringBuilder rows = new StringBuilder();
        double running = 0;
        for (Models.TransactionDto t : entries) {
            // The running total follows list order; this method does not sort, so the ledger reads
            // in whatever order the caller supplies.
            running += t.amount;
            // Negative amounts get the 'pos' style and a minus sign in front; the project name is
            // shown only when showProject is set and the entry has a project.
            rows.append("<tr><td>").append(date(t.date)).append("</td><td>")
                    .append(showProject && t.project != null ? "<b>" + PrintPage.esc(t.project.name) + "</b><br>" : "")
                    .append(PrintPage.esc(t.description != null && !t.description.isEmpty() ? t.description : "—")).append("</td>")
                    .append("<td class='num'>").append(t.amount < 0 ? "<span class='pos'>− " + PrintPage.rs(t.amount) + "</span>" : PrintPage.rs(t.amount)).append("</td>")
                    .append("<td class='num'><b>").append(PrintPage.rs(running)).append("</b></td></tr>");
        }
        // colspan 4 matches the four ledger columns.
        if (entries.isEmpty()) rows.append("<tr><td colspan='4' class='muted'>No entries in this category yet.</td></tr>");
        rows.append("<tr class='total'><td></td><td>Total</td><td class='num'>").append(PrintPage.rs(spent)).append("</td><td></td></tr>");

        StringBuilder h = new StringBuilder(PrintPage.open(ctx, "Category statement", category, PrintPage.esc(scope)));
        h.append("<div class='boxes'>")
                .append(PrintPage.box("Total spend", PrintPage.rs(spent), null))
                .append(PrintPage.box("Entries", String.valueOf(entries.size()), null))
                .append("</div>")
                .append("<table><thead><tr><th>Date</th><th>Details</th><th class='num'>Amount</th><th class='num'>Running total</th></tr></thead><tbody>")
                .append(rows).append("</tbody></table>")
                .append(PrintPage.close(ctx, "Prepared by", scope));
        PrintPage.print(ctx, "Category_Statement", h.toString());
    }

    // ── Materials → Site Stock (inventory) ─────────────────────────────────
    public static void inventory(Context ctx, List<Models.SiteInventoryItem> items, String scope, boolean showProject) {
        // Each line is worth quantity × rate plus carriage, e.g. 10 × 450 + 200 = 4,700; carriage
        // is also summed separately for its own box and column.
        double grand = 0, carriage = 0;
        for (Models.SiteInventoryItem it : items) {
            grand += it.quantity * it.unitPrice + it.carriage;
            carriage += it.carriage;
        }
        StringBuilder rows = new StringBuilder();
        // The row amount repeats the formula used for grand, so both must change together or the
        // rows will not add up to the total.
        for (Models.SiteInventoryItem it : items) {
            rows.append("<tr><td>").append(date(it.date)).append("</td><td>")
                    .append(showProject && it.project != null ? "<b>" + PrintPage.esc(it.project.name) + "</b><br>" : "")
                    .append(PrintPage.esc(it.category != null ? it.category.name : "—")).append("</td>")
                    .append("<td class='num'>").append(qty(it.quantity)).append(it.unit != null && it.unit.name != null ? " " + PrintPage.esc(it.unit.name) : "").append("</td>")
                    .append("<td class='num'>").append(PrintPage.rs(it.unitPrice)).append("</td>")
                    .append("<td class='num'>").append(it.carriage > 0 ? PrintPage.rs(it.carriage) : "—").append("</td>")
                    .append("<td class='num'><b>").append(PrintPage.rs(it.quantity * it.unitPrice + it.carriage)).append("</b></td>")
                    .append("<td>").append(PrintPage.esc(it.vendor != null ? it.vendor.name : "—")).append("</td></tr>");
        }
        // colspan 7 spans all seven inventory columns.
        if (items.isEmpty()) rows.append("<tr><td colspan='7' class='muted'>No material recorded yet.</td></tr>");
        // The total row puts the carriage sum under Carriage and the grand value under Amount,
        // leaving Quantity and Rate blank.
        rows.append("<tr class='total'><td></td><td>Total</td><td></td><td></td><td class='num'>").append(PrintPage.rs(carriage))
                .append("</td><td class='num'>").append(PrintPage.rs(grand)).append("</td><td></td></tr>");

        StringBuilder h = new StringBuilder(PrintPage.open(ctx, "Site inventory", "Material received", PrintPage.esc(scope)));
        h.append("<div class='boxes'>")
                .append(PrintPage.box("Total value", PrintPage.rs(grand), null))
                .append(PrintPage.box("Carriage", PrintPage.rs(carriage), null))
                .append(PrintPage.box("Entries", String.valueOf(items.size()), null))
                .append("</div>")
                .append("<table><thead><tr><th>Date</th><th>Material</th><th class='num'>Quantity</th><th class='num'>Rate</th><th class='num'>Carriage</th><th class='num'>Amount</th><th>Supplier</th></tr></thead><tbody>")
                .append(rows).append("</tbody></table>")
                .append(PrintPage.close(ctx, "Store keeper", scope));
        PrintPage.print(ctx, "Site_Inventory", h.toString());
    }

    // ── Labour ─────────────────────────────────────────────────────────────
    public static void workforce(Context ctx, List<Models.LaborLogItem> logs, String scope, boolean showProject) {
        // heads adds workerCount across logs, giving worker-days, e.g. 5 workers on each of two
        // logs gives 10.
        double wages = 0; int heads = 0;
        StringBuilder rows = new StringBuilder();
        for (Models.LaborLogItem l : logs) {
            // Wages are the stored totalDailyAmount per log, not recomputed from workerCount ×
            // dailyWagePerHead.
            wages += l.totalDailyAmount; heads += l.workerCount;
            rows.append("<tr><td>").append(date(l.date)).append("</td><td>")
                    .append(showProject && l.project != null ? "<b>" + PrintPage.esc(l.project.name) + "</b><br>" : "")
                    .append(PrintPage.esc(l.supervisorName != null ? l.supervisorName : "—")).append("</td>")
                    .append("<td class='num'>").append(l.workerCount).append("</td>")
                    .append("<td class='num'>").append(PrintPage.rs(l.dailyWagePerHead)).append("</td>")
                    .append("<td class='num'><b>").append(PrintPage.rs(l.totalDailyAmount)).append("</b></td>")
                    .append("<td class='small'>").append(PrintPage.esc(l.description != null ? l.description : "")).append("</td></tr>");
        }
        // colspan 6 matches the six labour columns.
        if (logs.isEmpty()) rows.append("<tr><td colspan='6' class='muted'>No labour recorded yet.</td></tr>");
        rows.append("<tr class='total'><td></td><td>Total</td><td class='num'>").append(heads)
                .append("</td><td></td><td class='num'>").append(PrintPage.rs(wages)).append("</td><td></td></tr>");

        StringBuilder h = new StringBuilder(PrintPage.open(ctx, "Workforce & labour", "Daily labour", PrintPage.esc(scope)));
        h.append("<div class='boxes'>")
                .append(PrintPage.box("Total wages", PrintPage.rs(wages), null))
                .append(PrintPage.box("Worker-days", String.valueOf(heads), null))
                .append(PrintPage.box("Entries", String.valueOf(logs.size()), null))
                .append("</div>")
                .append("<table><thead><tr><th>Date</th><th>Supervisor</th><th class='num'>Workers</th><th class='num'>Wage / head</th><th class='num'>Amount</th><th>Note</th></tr></thead><tbody>")
                .append(rows).append("</tbody></table>")
                .append(PrintPage.close(ctx, "Site supervisor", scope));
        PrintPage.print(ctx, "Workforce", h.toString());
    }

    /**
     * Turns a value whose first 10 characters are yyyy-MM-dd into dd MMM yyyy and ignores anything
     * after them. Null gives an empty string, a shorter value is escaped as is, and an unparseable
     * prefix is escaped unchanged; new formatters are built on each call.
     */
    private static String date(String d) {
        if (d == null || d.length() < 10) return d == null ? "" : PrintPage.esc(d);
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d.substring(0, 10)));
        } catch (Exception e) { return PrintPage.esc(d.substring(0, 10)); }
    }

    /**
     * Whole numbers print with thousands grouping and no decimals, e.g. 1500.0 becomes 1,500,
     * while others keep two decimals, e.g. 12.5 becomes 12.50.
     */
    private static String qty(double q) {
        return q == Math.rint(q) ? String.format(Locale.US, "%,.0f", q) : String.format(Locale.US, "%,.2f", q);
    }
}

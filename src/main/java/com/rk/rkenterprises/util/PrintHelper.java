/*
 * Turns transaction records into printable HTML vouchers and ledger statements, and into
 * plain-text summaries handed to the Android share chooser. The print paths build markup in order
 * with PrintPage: open writes the letterhead, box, rs, signed and esc format the values, close
 * ends the page, and print sends the string to the system print service. close has to come last
 * because it ends the HTML body that open leaves open. Amounts in words come from convertToWords,
 * which uses lakh and crore grouping. The share methods do not use PrintPage; they send a
 * fixed-format text message through an ACTION_SEND intent.
 */
package com.rk.rkenterprises.util;

import android.content.Context;
import android.content.Intent;

import com.rk.rkenterprises.data.Models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrintHelper {
    /**
     * UNITS is indexed directly by values 0 to 19, and index 0 is empty so a zero adds no word.
     * TENS is indexed by the tens digit; its slots 0 and 1 are unused because 10 to 19 come from
     * UNITS.
     */
    private static final String[] UNITS = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

    /**
     * Zero is handled here because spellNumber returns an empty string for 0. The voucher passes
     * the rounded absolute amount, so the input is non-negative there. Only n modulo 10^12 is
     * spelled.
     */
    public static String convertToWords(long n) {
        if (n == 0) return "Zero Rupees Only";
        String res = spellNumber(n % 1000000000000L);
        return res + " Rupees Only";
    }

    /**
     * Recursively splits n by Indian grouping into hundreds, thousands, lakhs (10^5) and crores
     * (10^7). It spells the leading part and recurses on the remainder only when that is non-zero,
     * so no trailing space or empty word appears. Example: 123456 is below 10^7, so it becomes
     * spellNumber(1) + " Lakh " + spellNumber(23456), giving "One Lakh Twenty Three Thousand Four
     * Hundred Fifty Six".
     */
    private static String spellNumber(long n) {
        if (n == 0) return "";
        if (n < 20) return UNITS[(int) n];
        if (n < 100) return TENS[(int) n / 10] + ((n % 10 != 0) ? " " + UNITS[(int) n % 10] : "");
        if (n < 1000) return UNITS[(int) n / 100] + " Hundred" + ((n % 100 != 0) ? " " + spellNumber(n % 100) : "");
        if (n < 100000) return spellNumber(n / 1000) + " Thousand" + ((n % 1000 != 0) ? " " + spellNumber(n % 1000) : "");
        if (n < 10000000) return spellNumber(n / 100000) + " Lakh" + ((n % 100000 != 0) ? " " + spellNumber(n % 100000) : "");
        // Every value from one crore up lands here, and the crore count itself recurses. For
        // example, 1,500,000,000 gives 150 crore with no remainder and spells as "One Hundred
        // Fifty Crore".
        return spellNumber(n / 10000000) + " Crore" + ((n % 10000000 != 0) ? " " + spellNumber(n % 10000000) : "");
    }

    public static void printCashVoucher(Context context, Models.TransactionDto t) {
        // The type match ignores case; a null type, or any type other than "Credit", is treated as
        // a debit.
        boolean credit = t.type != null && t.type.equalsIgnoreCase("Credit");
        // A credit is money in unless it is negative (a returned credit); a debit is money out
        // unless it is negative (a refund). For example, a Debit of -500 gives inflow true and the
        // title "Refund Receipt".
        boolean inflow = credit ? t.amount >= 0 : t.amount < 0;

        String title = credit ? (t.amount < 0 ? "Payment Voucher (credit returned)" : "Receipt Voucher")
                : (t.amount < 0 ? "Refund Receipt" : "Payment Voucher");

        // When the record has no date, today's date is used in the same yyyy-MM-dd form.
        String date = t.date != null ? t.date : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String project = t.project != null ? t.project.name : "—";
        String head = t.expenseHead != null ? t.expenseHead.name
                : (credit ? "Credit / capital" : "General expense");
        String investor = (t.investor != null && t.investor.name != null) ? t.investor.name : null;

        // The detail line contains raw <b> markup, and open inserts detail lines unescaped, so the
        // date is escaped here.
        StringBuilder b = new StringBuilder(PrintPage.open(context, "Voucher", title,
                "<b>Voucher #VCH-" + t.id + "</b> · " + PrintPage.esc(date),
                PrintPage.esc(project)));

        // Amount, direction and date boxes
        b.append("<div class='boxes'>")
                .append(PrintPage.box("Amount", PrintPage.rs(t.amount), inflow ? "pos" : "neg"))
                .append(PrintPage.box("Type", inflow ? "Money in" : "Money out", null))
                .append(PrintPage.box("Date", PrintPage.esc(date), null))
                .append("</div>");

        // Amount in words
        b.append("<div class='muted' style='margin:2px 0 8px'><i>(")
                .append(convertToWords(Math.round(Math.abs(t.amount))))
                .append(")</i></div>");

        // This key/value table labels its second row Source for credits and Expense head for
        // debits. The Investor row appears only when an investor name is present.
        b.append("<table class='kv'>")
                .append("<tr><th>Project</th><td>").append(PrintPage.esc(project)).append("</td></tr>")
                .append("<tr><th>").append(credit ? "Source" : "Expense head").append("</th><td>")
                .append(PrintPage.esc(head)).append("</td></tr>");
        if (investor != null) {
            b.append("<tr><th>Investor</th><td>").append(PrintPage.esc(investor)).append("</td></tr>");
        }
        // A blank or whitespace-only description prints as a dash. The final amount takes its sign
        // from inflow, not from t.amount, so a refund of -500 prints as + Rs 500.
        b.append("<tr><th>Particulars</th><td>")
                .append(PrintPage.esc(t.description == null || t.description.trim().isEmpty() ? "—" : t.description))
                .append("</td></tr>")
                .append("<tr><th>Amount</th><td>")
                .append(PrintPage.signed(inflow ? Math.abs(t.amount) : -Math.abs(t.amount)))
                .append("</td></tr></table>");

        // close must be appended last because it ends the body and html elements that
        // PrintPage.open started.
        b.append(PrintPage.close(context, credit ? "Received by" : "Paid by / Site supervisor",
                title + " #VCH-" + t.id));
        // The job name includes the id, so saved PDFs for different vouchers get different names.
        PrintPage.print(context, "Voucher_" + t.id, b.toString());
    }

    public static void printProjectLedger(Context context, String projectName, List<Models.TransactionDto> transactions) {
        // The records are copied into a new list, so sorting never reorders the caller's list;
        // null input gives an empty statement.
        List<Models.TransactionDto> sorted = new ArrayList<>(transactions != null ? transactions : new ArrayList<>());
        Collections.sort(sorted, (a, b) -> {
            // String comparison orders yyyy-MM-dd dates chronologically, and a null date compares
            // as the text "null". Entries with the same date fall back to id order, which keeps
            // the running balance the same from one print to the next.
            int cmp = String.valueOf(a.date).compareTo(String.valueOf(b.date));
            if (cmp != 0) return cmp;
            return Integer.compare(a.id, b.id);
        });
        double sumCredit = 0, sumDebit = 0, balance = 0;
        StringBuilder rows = new StringBuilder();
        int i = 1;
        for (Models.TransactionDto t : sorted) {
            boolean isCredit = t.type != null && t.type.equalsIgnoreCase("Credit");
            // The amount is signed so credits add and debits subtract; a negative credit becomes
            // an outflow and a negative debit an inflow. Example: Credit 1000 then Debit 300 gives
            // amt +1000 then -300, balance 1000 then 700, sumCredit 1000 and sumDebit 300.
            double amt = isCredit ? t.amount : -t.amount;
            if (amt >= 0) sumCredit += amt; else sumDebit += -amt;
            balance += amt;
            String head = t.expenseHead != null ? t.expenseHead.name : (isCredit ? (t.amount < 0 ? "Returned" : "Credit") : "General expense");
            // Each row puts amt in only one of the in and out columns. rs drops the sign, so the
            // minus prefixes are added here. The last column is the running balance after this
            // entry.
            rows.append("<tr><td class='muted'>").append(i++).append("</td>")
                .append("<td style='white-space:nowrap'>").append(PrintPage.esc(t.date)).append("</td>")
                .append("<td><b>").append(PrintPage.esc(head)).append("</b>")
                .append(t.investor != null && t.investor.name != null ? " — " + PrintPage.esc(t.investor.name) : "")
                .append(t.description != null && !t.description.isEmpty() ? "<div class='small'>" + PrintPage.esc(t.description) + "</div>" : "")
                .append("</td>")
                .append("<td class='num'>").append(amt >= 0 ? "<span class='pos'>+ " + PrintPage.rs(amt) + "</span>" : "—").append("</td>")
                .append("<td class='num'>").append(amt < 0 ? "<span class='neg'>− " + PrintPage.rs(amt) + "</span>" : "—").append("</td>")
                .append("<td class='num'><b>").append(balance < 0 ? "− " : "").append(PrintPage.rs(balance)).append("</b></td></tr>");
        }
        // The header is built after the loop because its summary boxes need the final totals.
        StringBuilder b = new StringBuilder(PrintPage.open(context, "Ledger statement", "Financial Ledger", "<b>" + PrintPage.esc(projectName) + "</b>"));
        b.append("<div class='boxes'>")
         .append(PrintPage.box("Balance", (balance < 0 ? "− " : "") + PrintPage.rs(balance), balance < 0 ? "neg" : null))
         .append(PrintPage.box("Money in (+)", PrintPage.rs(sumCredit), "pos"))
         .append(PrintPage.box("Money out (−)", PrintPage.rs(sumDebit), "neg"))
         .append(PrintPage.box("Entries", String.valueOf(sorted.size()), null))
         .append("</div>");
        b.append("<table><thead><tr><th style='width:22px'>#</th><th style='width:64px'>Date</th>")
         .append("<th>Head / details</th><th class='num'>Money in (+)</th><th class='num'>Money out (−)</th><th class='num'>Balance</th></tr></thead><tbody>");
        b.append(rows);
        // An empty list gets no closing-total row, so the table shows only its header.
        if (!sorted.isEmpty()) {
            b.append("<tr class='total'><td></td><td></td><td>Closing balance · ").append(sorted.size()).append(" entries</td>")
             .append("<td class='num pos'>+ ").append(PrintPage.rs(sumCredit)).append("</td>")
             .append("<td class='num neg'>− ").append(PrintPage.rs(sumDebit)).append("</td>")
             .append("<td class='num'>").append(balance < 0 ? "− " : "").append(PrintPage.rs(balance)).append("</td></tr>");
        }
        b.append("</tbody></table>");
        // close escapes footerLabel, so projectName is passed here unescaped.
        b.append(PrintPage.close(context, "Prepared by", "Ledger · " + projectName));
        PrintPage.print(context, "Ledger_Statement", b.toString());
    }

    /**
     * Sends a complete HTML document that the caller already holds, such as one built from
     * PrintPage.open and close, straight to the print service.
     */
    public static void printHtml(Context context, String jobName, String html) {
        PrintPage.print(context, jobName, html);
    }

    /**
     * Builds a plain-text voucher with asterisk-wrapped headings and hands it to the system share
     * chooser; nothing is printed.
     */
    public static void shareVoucherText(Context context, Models.TransactionDto t) {
        boolean credit = t.type != null && t.type.equalsIgnoreCase("Credit");

        String title = credit ? "OFFICIAL CASH RECEIPT" : "OFFICIAL PAYMENT VOUCHER";
        String project = t.project != null ? t.project.name : "Organization Global";
        String head = t.expenseHead != null ? t.expenseHead.name : (credit ? "Capital Inflow" : "General Expense");
        String date = t.date != null ? t.date : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // The amount keeps its sign and is shown with comma grouping and no decimals. The printed
        // voucher shows the absolute value instead.
        String text = "\ud83c\udfe2 *ACME HOLDINGS*\n" +
                "\ud83d\udcc4 *" + title + "*\n" +
                "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n" +
                "\ud83c\udd94 Voucher #: VCH-" + t.id + "\n" +
                "\ud83d\udcc5 Date: " + date + "\n" +
                "\ud83c\udfaf Project: " + project + "\n" +
                "\ud83c\udff7\ufe0f Category: " + head + "\n" +
                "\ud83d\udcb0 Amount: PKR " + String.format(Locale.US, "%,.0f", t.amount) + "/-\n" +
                "\ud83d\udcdd Description: " + (t.description != null ? t.description : "N/A") + "\n" +
                "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n" +
                "ACME Financial Management System";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser shows the app picker every time instead of using a default handler.
        context.startActivity(Intent.createChooser(intent, "Share Voucher via"));
    }

    /**
     * Raw amounts are summed by type without flipping signs, and a null or non-Credit type counts
     * as a debit. A null list gives zero totals and zero records.
     */
    public static void shareLedgerSummary(Context context, String projectName, List<Models.TransactionDto> transactions) {
        double credits = 0, debits = 0;
        if (transactions != null) {
            for (Models.TransactionDto t : transactions) {
                if ("Credit".equalsIgnoreCase(t.type)) credits += t.amount;
                else debits += t.amount;
            }
        }

        // The net balance is credits minus debits, so a negative stored amount moves its own total
        // the opposite way.
        String text = "\ud83c\udfe2 *ACME HOLDINGS - FINANCIAL SUMMARY*\n" +
                "\ud83c\udfaf *Focus:* " + projectName + "\n" +
                "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n" +
                "\ud83d\udfe2 Total Inflow (Credits): PKR " + String.format(Locale.US, "%,.0f", credits) + "\n" +
                "\ud83d\udd34 Total Outflow (Debits): PKR " + String.format(Locale.US, "%,.0f", debits) + "\n" +
                "\u2696\ufe0f *Net Balance:* PKR " + String.format(Locale.US, "%,.0f", (credits - debits)) + "\n" +
                "\ud83d\udcca Total Records: " + (transactions != null ? transactions.size() : 0) + "\n" +
                "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n" +
                "Generated via ACME Mobile App";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "Share Statement via"));
    }
}

/*
 * Assembles printable HTML pages from fragments and prints them through an off-screen WebView.
 * Callers build a page in this order: open writes the doctype, stylesheet and letterhead and
 * leaves the body open; the content is appended using box, rs, signed and esc; close adds the
 * signature row and footer and ends the document; print renders the string. open and close read
 * the company name and logo from PreferencesManager, and print reads the backend base URL from it.
 */
package com.rk.rkenterprises.util;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rk.rkenterprises.data.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared HTML-to-PDF print helper. Builds one A4 document with a letterhead
 * from company settings, real <table>s (so multi-page printing repeats the
 * header row and never splits a row) and a prepared-by postamble, loads it
 * into a WebView and sends it to android.print.PrintManager.
 */
public final class PrintPage {
    private PrintPage() {}

    /** Stylesheet inlined into every printed document. */
    public static final String CSS =
        "@page{size:A4 portrait;margin:10mm}"
        + "*{-webkit-print-color-adjust:exact;print-color-adjust:exact;box-sizing:border-box}"
        + "body{font-family:'Segoe UI',Arial,sans-serif;color:#0f172a;font-size:10.5px;margin:0}"
        + ".head{display:flex;justify-content:space-between;align-items:flex-start;border-bottom:2px solid #0f172a;padding-bottom:8px;margin-bottom:10px}"
        + ".eyebrow{font-size:9px;font-weight:800;letter-spacing:.12em;text-transform:uppercase;color:#475569}"
        + "h1{font-size:19px;font-weight:900;margin:3px 0}"
        + ".muted{color:#64748b}.small{font-size:9px;color:#64748b}"
        + ".boxes{display:flex;gap:6px;margin-bottom:8px}"
        + ".box{flex:1;border:1px solid #cbd5e1;border-radius:8px;padding:6px 9px}"
        + ".box b{display:block;font-size:13px;margin-top:1px}"
        + ".parts{display:flex;flex-wrap:wrap;gap:4px 14px;font-size:10px;margin-bottom:8px;color:#334155}"
        + "table{width:100%;border-collapse:collapse}"
        + "th{background:#f1f5f9;text-align:left;font-size:8.5px;font-weight:800;text-transform:uppercase;letter-spacing:.05em;padding:5px 6px;border-bottom:1.5px solid #cbd5e1;color:#334155}"
        + "td{padding:5px 6px;border-bottom:1px solid #e2e8f0;vertical-align:top;font-size:10px}"
        + "tr{page-break-inside:avoid}"
        + "thead{display:table-header-group}"
        + ".num{text-align:right;white-space:nowrap}"
        + ".pos{color:#047857;font-weight:800}.neg{color:#be123c;font-weight:800}"
        + ".total td{background:#f8fafc;font-weight:900;border-top:1.5px solid #0f172a}"
        + ".sign{margin-top:34px;display:flex;justify-content:space-between}"
        + ".sign div{width:38%;border-top:1px solid #0f172a;padding-top:3px;text-align:center;font-size:10px}"
        + ".foot{margin-top:12px;display:flex;justify-content:space-between;font-size:9px;color:#64748b}"
        + ".kv{width:100%;margin:8px 0}.kv th{width:32%;background:#f8fafc;text-transform:none;font-size:10px;letter-spacing:0}";

    /** Opens a document: letterhead (company name, heading, detail lines, print time) + optional logo. */
    public static String open(Context ctx, String eyebrow, String heading, String... details) {
        PreferencesManager p = new PreferencesManager(ctx);
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'>")
                .append("<style>").append(CSS).append("</style></head><body>")
                .append("<div class='head'><div><div class='eyebrow'>").append(esc(p.getCompanyName()))
                .append(" · ").append(esc(eyebrow)).append("</div>")
                .append("<h1>").append(esc(heading)).append("</h1>");
        // Details are inserted as raw HTML so callers can pass markup such as <b>, which means any
        // user text in them must already be escaped. Null and empty entries are skipped.
        for (String d : details) if (!TextUtils.isEmpty(d)) b.append("<div class='muted'>").append(d).append("</div>");
        // The print time comes from the device clock and is formatted in US English whatever the
        // device locale.
        b.append("<div class='muted'>Printed ")
                .append(new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date()))
                .append("</div></div>");
        String logo = p.getCompanyLogoUrl();
        // The logo is the second flex child of .head, so space-between pushes it to the right.
        // Without a logo URL the letterhead is text only.
        if (!TextUtils.isEmpty(logo)) {
            b.append("<img src='").append(esc(logo)).append("' alt='' style='height:52px'>");
        }
        // This ends the .head div; the body stays open for the caller's content until close.
        b.append("</div>");
        return b.toString();
    }

    /** Closes with a signature line and a footer in the firm's name. */
    public static String close(Context ctx, String preparedBy, String footerLabel) {
        PreferencesManager p = new PreferencesManager(ctx);
        String co = p.getCompanyName();
        // The company name appears twice: under the right-hand signature line and at the left of
        // the footer.
        return "<div class='sign'><div>" + esc(preparedBy) + "</div><div>For " + esc(co) + "</div></div>"
                + "<div class='foot'><span>" + esc(co) + "</span><span>" + esc(footerLabel) + "</span></div>"
                + "</body></html>";
    }

    /** A totals stat-box. */
    public static String box(String label, String value, String cls) {
        // The label is escaped but the value is inserted raw, so callers pass preformatted or
        // already-escaped text. A null cls leaves the class empty.
        return "<div class='box'><span class='eyebrow'>" + esc(label) + "</span>"
                + "<b class='" + (cls == null ? "" : cls) + "'>" + value + "</b></div>";
    }

    /**
     * rs always drops the sign and rounds to whole rupees with comma grouping, so -1234.6 gives
     * "Rs 1,235"; callers add any sign themselves.
     */
    public static String rs(double n) { return "Rs " + String.format(Locale.US, "%,.0f", Math.abs(n)); }

    /** + Rs ... (green) / − Rs ... (red). */
    public static String signed(double n) {
        // Zero counts as positive, so 0 prints as a green + Rs 0.
        return "<span class='" + (n < 0 ? "neg" : "pos") + "'>" + (n < 0 ? "− " : "+ ") + rs(n) + "</span>";
    }

    public static String esc(String s) {
        // Null becomes an empty string, so optional fields can be passed without a check.
        return s == null ? "" : TextUtils.htmlEncode(s);
    }

    /** Loads the document into a WebView and sends it to the system print service (PDF/printer). */
    public static void print(final Context ctx, final String jobName, String html) {
        // The WebView is never added to a layout; it exists only to lay out the HTML for printing.
        final WebView wv = new WebView(ctx);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.setWebViewClient(new WebViewClient() {
            // Printing starts only after the page has finished loading; starting earlier could
            // capture an incomplete layout.
            @Override public void onPageFinished(WebView view, String url) {
                PrintManager pm = (PrintManager) ctx.getSystemService(Context.PRINT_SERVICE);
                // If no print service is available, nothing happens and no error is reported.
                if (pm == null) return;
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(jobName);
                // A4 is preselected to match the @page rule in CSS.
                pm.print(jobName, adapter,
                        new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
            }
        });
        // baseUrl = the connected backend so relative URLs such as the letterhead logo resolve.
        wv.loadDataWithBaseURL(new PreferencesManager(ctx).getBaseUrl(), html, "text/html", "UTF-8", null);
    }
}

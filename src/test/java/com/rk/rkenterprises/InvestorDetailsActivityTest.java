/*
 * Tests the investor journey screen against the stub server. Setup goes through the stub's tables
 * and the app's ApiService calls for receiving, investing, paying out, taking back and setting
 * equity. The activity is then opened by investor id and read once its progress bar is gone and
 * the name is filled. Money is followed as two balances, waiting with the company and in projects,
 * and their sum is the total each step shows. The tests cover the profile and lists, the money
 * dialogs with their share calculator and limits, and deleting entries or the investor. They also
 * cover CSV export, the printed statement, the WhatsApp summary and projects that are already
 * settled.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import retrofit2.Call;
import retrofit2.Response;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InvestorDetailsActivityTest extends StubHarness {
    /**
     * Every entry in these tests is dated today, so the expected strings contain it and each
     * duration reads 0.0.
     */
    private static final String TODAY = Store.today();

    // ── setup through the stub and the app's ApiService ─────────────────────

    private int investor(String name, String phone) {
        return id(insert("investors", "name", name, "phone", phone, "status", "Active"));
    }

    private int project(String name, double budget) {
        return project(name, "Internal Asset", "Active", budget);
    }

    /**
     * Builds a cash request dated today, and sets byCost only when a project is given. In the
     * assertions a share follows from amount over budget: 300,000 into a 1,000,000 project is 30%.
     */
    private static Models.InvestorMoneyRequest money(double amount, Integer projectId) {
        Models.InvestorMoneyRequest r = new Models.InvestorMoneyRequest();
        r.amount = amount;
        r.date = TODAY;
        r.projectId = projectId;
        r.paymentMethod = "Cash";
        if (projectId != null) r.byCost = true;
        return r;
    }

    /** Runs a call and returns the message it answered with (body or error body). */
    private static String run(Call<Models.CommonResponse> call) throws Exception {
        Response<Models.CommonResponse> r = call.execute();
        return r.isSuccessful() ? r.body().message
                : r.code() + " " + new com.google.gson.Gson().fromJson(r.errorBody().string(), JsonObject.class).get("message").getAsString();
    }

    private List<JsonObject> entries(int investorId) {
        return server.store.where("investor_entries", e -> Store.intOrNull(e, "investor_id") == investorId);
    }

    // ── the screen ──────────────────────────────────────────────────────────

    private InvestorDetailsActivity open(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InvestorDetailsActivity.class)
                .putExtra("extra_investor_id", id);
        // The investor id travels as the extra_investor_id extra.
        InvestorDetailsActivity a = Robolectric.buildActivity(InvestorDetailsActivity.class, i).setup().get();
        loaded(a);
        return a;
    }

    private static void loaded(InvestorDetailsActivity a) {
        // Waits until the progress bar is gone and the name is filled, then idles 100 ms so that
        // the lists can bind.
        waitUntil("journey loaded", () -> a.findViewById(R.id.pb_investor_details).getVisibility() == View.GONE
                && text(a, R.id.tv_det_name).length() > 0);
        idleFor(100);
    }

    /** Waits for the toast of a finished action and the reload that follows it. */
    private static void done(InvestorDetailsActivity a, String toast) {
        // The toast comes first and the reload after it, so both are awaited before the screen is
        // read.
        waitForToast(toast);
        loaded(a);
    }

    private static String row(InvestorDetailsActivity a, int list, int position) {
        View v = row((RecyclerView) a.findViewById(list), position);
        // Joins the row's four fields with " | " so that one string compares the whole row; fields
        // that span lines keep their newlines.
        return text(v, R.id.tv_inv_tx_project) + " | " + text(v, R.id.tv_inv_tx_desc) + " | "
                + text(v, R.id.tv_inv_tx_amount) + " | " + text(v, R.id.tv_inv_tx_date);
    }

    private static View stepView(InvestorDetailsActivity a, int position) {
        return row((RecyclerView) a.findViewById(R.id.rv_investor_transactions), position);
    }

    private static int rows(InvestorDetailsActivity a, int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    /** The first plain TextView of the dialog whose text passes the test. */
    private static TextView find(View v, Predicate<String> test) {
        // EditTexts are skipped: they extend TextView and would otherwise match on their typed
        // text.
        return views(v, TextView.class).stream().filter(t -> !(t instanceof EditText) && test.test(t.getText().toString()))
                .findFirst().orElse(null);
    }

    /** The FormDialog field under a label. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T field(Dialog d, String label) {
        // The field is taken as the view right after its label in the same parent, and the label
        // must match exactly. Without a match, l is null and getParent throws.
        TextView l = find(d.getWindow().getDecorView(), label::equals);
        ViewGroup form = (ViewGroup) l.getParent();
        return (T) form.getChildAt(form.indexOfChild(l) + 1);
    }

    private static String calc(Dialog d) {
        return find(d.getWindow().getDecorView(), t -> t.startsWith("Project cost:")).getText().toString();
    }

    private static void choose(Spinner sp, int position) {
        sp.setSelection(position);
        // Idles so the selection listener runs, for example to show the share field.
        idleFor(50);
    }

    /**
     * Opens the move-money chooser. Item 0 invests waiting money and item 1 takes capital back, as
     * the tests use them.
     */
    private static void moveMoney(InvestorDetailsActivity a, int item) {
        a.findViewById(R.id.btn_capital_payout).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
    }

    // ── jobs ────────────────────────────────────────────────────────────────

    @Test
    public void journeyShowsProfileBalancesProjectsAndStepsNewestFirst() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "03001112233");
        JsonObject inv = server.store.find("investors", id);
        inv.addProperty("cnic", "35202-1234567-1");
        inv.addProperty("address", "Model Town");
        int p = project("Gulberg Villas", 1_000_000);
        // 500,000 is received and then 300,000 is invested in the 1,000,000 project. That leaves
        // 200,000 waiting and 300,000 (30%) in projects, for a total of 500,000.
        run(api().investorReceive(id, money(500_000, null)));
        run(api().investorInvest(id, money(300_000, p)));

        InvestorDetailsActivity a = open(id);
        assertEquals("Ayesha Malik", a.getSupportActionBar().getTitle().toString());
        assertEquals("A", text(a, R.id.tv_det_avatar));
        assertEquals("03001112233", text(a, R.id.tv_det_phone));
        assertEquals("ACTIVE", text(a, R.id.tv_det_status));
        assertEquals("CNIC: 35202-1234567-1", text(a, R.id.tv_det_cnic));
        assertEquals(View.GONE, a.findViewById(R.id.tv_det_email).getVisibility());
        // Joined today, so the time with the company reads 0.0 years.
        assertEquals("Model Town · With the company since " + TODAY + " (0.0 years)", text(a, R.id.tv_det_address));
        assertEquals("Rs 500,000", text(a, R.id.tv_det_total_invested));
        // No project has been settled, so the profit is Rs 0.
        assertEquals("Rs 0", text(a, R.id.tv_det_projected_profit));
        assertEquals("Rs 200,000", text(a, R.id.tv_det_total_credited));
        assertEquals("Rs 300,000", text(a, R.id.tv_det_active_projects));
        assertEquals("Gulberg Villas  ·  30% | Capital Rs 300,000\n" + TODAY + " → now · 0.0 months | At sale | Running",
                row(a, R.id.rv_investor_projects, 0));
        // Steps are newest first. An investment only moves money between the two balances, hence
        // "↔ moved" with the total unchanged.
        assertEquals("Invested in the project — Gulberg Villas (30%) | " + TODAY + " · Cash\n"
                + "With company Rs 200,000 · In projects Rs 300,000 | ↔ moved | Total Rs 500,000", row(a, R.id.rv_investor_transactions, 0));
        assertEquals("Money received | " + TODAY + " · Cash\nWith company Rs 500,000 · In projects Rs 0 | + Rs 500,000 | Total Rs 500,000",
                row(a, R.id.rv_investor_transactions, 1));
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_transactions).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rv_investor_payouts).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_capital_deposit).getVisibility());

        // An investor with no phone and no history shows the placeholders and the empty-list
        // notes.
        InvestorDetailsActivity fresh = open(investor("Bilal", null));
        assertEquals("No phone", text(fresh, R.id.tv_det_phone));
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.tv_no_projects).getVisibility());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.tv_no_transactions).getVisibility());
    }

    @Test
    public void receiveMoneyStraightIntoAProjectByShare() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        int p = project("Gulberg Villas", 2_000_000);
        InvestorDetailsActivity a = open(id);

        a.findViewById(R.id.btn_capital_deposit).performClick();
        AlertDialog d = dialog();
        // An empty amount is caught in the dialog, which stays open.
        ok(d);
        assertEquals("Enter an amount.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        EditText share = field(d, "Or the share % to buy");
        // The share field stays hidden until a project is chosen.
        assertEquals(View.GONE, share.getVisibility());
        choose(field(d, "Put it into (optional)"), 1);
        assertEquals(View.VISIBLE, share.getVisibility());
        // With the share field focused, its text drives the amount: 25% of 2,000,000 = 500,000.
        share.requestFocus();
        share.setText("25");
        assertEquals("500000", ((EditText) field(d, "Amount (PKR)")).getText().toString());
        assertTrue(calc(d), calc(d).contains("New share bought: + 25%\nShare after this: 25%"));
        ((EditText) field(d, "Reference (optional)")).setText("TRX-9");
        ok(d);
        // With a project chosen, the whole receipt goes straight in, and nothing is left waiting.
        done(a, "Rs 500,000 received; Rs 500,000 went into Gulberg Villas (25% held).");

        assertEquals("Rs 500,000", text(a, R.id.tv_det_active_projects));
        assertEquals("Rs 0", text(a, R.id.tv_det_total_credited));
        assertTrue(row(a, R.id.rv_investor_projects, 0).startsWith("Gulberg Villas  ·  25% | Capital Rs 500,000"));
        // One Credit transaction on the project is linked to the investor, and both the deposit
        // and invest entries point to it through transaction_id.
        JsonObject tx = server.store.table("transactions").get(0);
        assertEquals("Credit", Store.str(tx, "type"));
        assertEquals(500_000, Store.num(tx, "amount"), 0);
        assertEquals(p, (int) Store.intOrNull(tx, "project_id"));
        assertEquals(id, (int) Store.intOrNull(tx, "investor_id"));
        assertEquals("investor", Store.str(tx, "related_type"));
        List<JsonObject> made = entries(id);
        assertEquals(2, made.size());
        assertEquals("deposit", Store.str(made.get(0), "kind"));
        assertEquals("invest", Store.str(made.get(1), "kind"));
        for (JsonObject e : made) assertEquals(tx.get("id"), e.get("transaction_id"));
        // The details join the payment method and the reference.
        assertEquals("Cash · Ref TRX-9", Store.str(made.get(0), "details"));
    }

    @Test
    public void payTheInvestorNotMoreThanIsWaiting() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        run(api().investorReceive(id, money(100_000, null)));
        // The server refuses to pay out more than is waiting.
        assertEquals("422 Only Rs 100,000 is waiting with the company.", run(api().investorPayOut(id, money(150_000, null))));
        InvestorDetailsActivity a = open(id);

        a.findViewById(R.id.btn_capital_withdraw).performClick();
        AlertDialog d = dialog();
        EditText amount = field(d, "Amount (PKR)");
        amount.setText("150000");
        ok(d);
        // The dialog checks the same limit before sending and stays open.
        assertEquals("Only Rs 100,000 is waiting with the company.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // The "Pay full amount" link fills in the whole waiting sum.
        find(d.getWindow().getDecorView(), "Pay full amount · Rs 100,000"::equals).performClick();
        assertEquals("100000", amount.getText().toString());
        amount.setText("40000");
        ok(d);
        done(a, "Rs 40,000 paid to Ayesha Malik.");
        // 100,000 − 40,000 = 60,000 is both waiting and the total, since nothing is in projects.
        assertEquals("Rs 60,000", text(a, R.id.tv_det_total_credited));
        assertEquals("Rs 60,000", text(a, R.id.tv_det_total_invested));
        assertTrue(row(a, R.id.rv_investor_transactions, 0), row(a, R.id.rv_investor_transactions, 0)
                .matches("(?s)Paid to the investor \\| .* \\| − Rs 40,000 \\| Total Rs 60,000"));
        // Index 1 is the second entry made, the payout after the deposit.
        assertEquals("payout", Store.str(entries(id).get(1), "kind"));
    }

    @Test
    public void investWaitingMoneyThenTakeCapitalBack() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        project("Gulberg Villas", 1_000_000);
        run(api().investorReceive(id, money(600_000, null)));
        InvestorDetailsActivity a = open(id);

        moveMoney(a, 0);
        AlertDialog d = dialog();
        EditText amount = field(d, "Amount (PKR)");
        amount.setText("700000");
        ok(d);
        // An investment is capped at the money waiting with the company.
        assertEquals("Only Rs 600,000 is waiting with the company.", ShadowToast.getTextOfLatestToast());
        amount.setText("400000");
        // 400,000 of a 1,000,000 budget buys 40%.
        assertTrue(calc(d), calc(d).contains("Goes into the project: Rs 400,000\nNew share bought: + 40%"));
        ok(d);
        done(a, "Rs 400,000 went into Gulberg Villas (40% held).");
        assertEquals("Rs 400,000", text(a, R.id.tv_det_active_projects));
        // 600,000 − 400,000 = 200,000 stays waiting.
        assertEquals("Rs 200,000", text(a, R.id.tv_det_total_credited));

        moveMoney(a, 1);
        d = dialog();
        // The project spinner lists the projects that hold this investor's capital, each with its
        // amount.
        assertEquals("Gulberg Villas · Rs 400,000", ((Spinner) field(d, "Project")).getSelectedItem().toString());
        ((EditText) field(d, "Amount (PKR)")).setText("100000");
        ok(d);
        done(a, "Rs 100,000 taken back from Gulberg Villas.");
        // Taking 100,000 back leaves 300,000 in projects (30%), and waiting money rises to
        // 300,000.
        assertEquals("Rs 300,000", text(a, R.id.tv_det_active_projects));
        assertEquals("Rs 300,000", text(a, R.id.tv_det_total_credited));
        assertTrue(row(a, R.id.rv_investor_projects, 0).startsWith("Gulberg Villas  ·  30% | Capital Rs 300,000"));
        assertTrue(row(a, R.id.rv_investor_transactions, 0).startsWith("Capital taken back — Gulberg Villas (30%)"));
        // Index 1 is the invest entry, which carries the project id.
        int p = Store.intOrNull(entries(id).get(1), "project_id");
        // 300,001 is one rupee more than the 300,000 of capital left.
        assertEquals("422 Only Rs 300,000 of capital is in Gulberg Villas.", run(api().investorTakeBack(id, money(300_001, p))));
    }

    @Test
    public void setEquityThenMoneyPaysWhatIsUnpaidBeforeBuyingMore() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        int p = project("Gulberg Villas", 1_000_000);
        run(api().investorReceive(id, money(300_000, null)));
        InvestorDetailsActivity a = open(id);

        a.findViewById(R.id.btn_assign_project).performClick();
        AlertDialog d = dialog();
        ((EditText) field(d, "Equity %")).setText("125");
        ok(d);
        assertEquals("Enter a share between 0 and 100.", ShadowToast.getTextOfLatestToast());
        ((EditText) field(d, "Equity %")).setText("25");
        ok(d);
        // Setting equity assigns a share with no capital paid, so the row shows 25% held and
        // Capital Rs 0.
        done(a, "Equity in Gulberg Villas set to 25%.");
        assertTrue(row(a, R.id.rv_investor_projects, 0).startsWith("Gulberg Villas  ·  25% | Capital Rs 0"));

        // 25% of a 1,000,000 project is held and unpaid: 5% more costs 250,000 + 50,000.
        moveMoney(a, 0);
        d = dialog();
        EditText share = field(d, "Or the share % to buy");
        share.requestFocus();
        share.setText("5");
        // The unpaid 25% costs 250,000 and the new 5% costs 50,000, which gives 300,000.
        assertEquals("300000", ((EditText) field(d, "Amount (PKR)")).getText().toString());
        // The most that can go in is the 250,000 unpaid plus the 75% still open (750,000), which
        // is 1,000,000.
        assertTrue(calc(d), calc(d).contains("Still to pay for the 25% already held: Rs 250,000\nMost that can go in: Rs 1,000,000"));
        assertTrue(calc(d), calc(d).contains("Pays for the share already held: Rs 250,000\nNew share bought: + 5%\n"
                + "Share already held: 25%\nShare after this: 30%"));
        ok(d);
        done(a, "Rs 300,000 went into Gulberg Villas (30% held).");
        assertTrue(row(a, R.id.rv_investor_projects, 0).startsWith("Gulberg Villas  ·  30% | Capital Rs 300,000"));

        // The server keeps the shares within 100% and within what was paid for.
        Models.Project room = api().getInvestor(id).execute().body().openProjects.get(0);
        // After paying, 30% is held with nothing unpaid, and 70% of 1,000,000 = 700,000 is left to
        // buy.
        assertEquals(30, room.mine, 1e-9);
        assertEquals(0, room.unpaid, 1e-9);
        assertEquals(700_000, room.maxAmount, 1e-9);
        int other = investor("Bilal", "0301");
        // A second investor cannot take 75% when 30% is already owned.
        assertEquals("422 Only 70% of Gulberg Villas is open: the other investors own 30%.",
                run(api().investorSetEquity(other, new Models.AssignEquityRequest(p, 75))));
        // A share below what the paid capital buys is refused.
        assertEquals("422 The capital already paid buys 30% of Gulberg Villas; take capital back to lower the share.",
                run(api().investorSetEquity(id, new Models.AssignEquityRequest(p, 10))));
        // Only 700,000 fits in the 70% that is open; the other 100,000 of the 800,000 stays
        // waiting.
        assertEquals("Rs 800,000 received; Rs 700,000 went into Gulberg Villas (70% held). Rs 100,000 stays waiting with the company.",
                run(api().investorReceive(other, money(800_000, p))));
        // Once the project is fully owned, even 1,000 cannot buy a share.
        assertEquals("422 No share left to buy: the investors already own 100%.",
                run(api().investorReceive(investor("Sana", null), money(1_000, p))));
        // With a zero budget no share can be worked out.
        assertEquals("422 This project has no budget yet, so a share cannot be worked out.",
                run(api().investorInvest(other, money(1_000, project("Empty plot", 0)))));
    }

    @Test
    public void tappingAStepAsksForItsVoucher() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        run(api().investorReceive(id, money(50_000, null)));
        InvestorDetailsActivity a = open(id);
        // Step 0 is the only step, the 50,000 receipt.
        stepView(a, 0).performClick();
        assertEquals("Preparing the voucher…", ShadowToast.getTextOfLatestToast());
        waitUntil("voucher printed", () -> !PrintedPages.pages.isEmpty());   // not left in flight for the next test
    }

    @Test
    public void deletingAnEntryRemovesTheCreditItCameFromUnlessBalancesWouldGoNegative() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        int p = project("Gulberg Villas", 1_000_000);
        // Receiving into a project writes a deposit and an invest entry, and the other two calls
        // write one each. Newest first, the four steps are: 0 the 100,000 investment, 1 the
        // 100,000 receipt, 2 the 200,000 investment and 3 the 200,000 receipt.
        run(api().investorReceive(id, money(200_000, p)));
        run(api().investorReceive(id, money(100_000, null)));
        run(api().investorInvest(id, money(100_000, p)));
        InvestorDetailsActivity a = open(id);
        assertEquals(4, rows(a, R.id.rv_investor_transactions));

        // Deleting the 100,000 receipt would leave the later 100,000 investment with no waiting
        // money, so it is refused and all four entries stay.
        stepView(a, 1).performLongClick();
        ok(dialog());
        waitForToast("Deleting this would take the account below zero; delete the later steps first.");
        assertEquals(4, entries(id).size());

        // Step 3 is the oldest, the 200,000 receipt into the project, and its invest entry goes
        // with it, hence "2 entries".
        stepView(a, 3).performLongClick();
        AlertDialog confirm = dialog();
        assertTrue(find(confirm.getWindow().getDecorView(), t -> t.startsWith("Delete \"Money received\" of + Rs 200,000?")) != null);
        ok(confirm);
        done(a, "2 entries deleted with their credit.");
        assertEquals(2, rows(a, R.id.rv_investor_transactions));
        assertTrue(server.store.table("transactions").isEmpty());
        // What is left is the 100,000 that was received and then invested, now in projects.
        assertEquals("Rs 100,000", text(a, R.id.tv_det_active_projects));
    }

    @Test
    public void editTheInvestorAndDeleteOnlyWithoutHistory() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        // The note is set straight in the stub and is not part of the form, and it must survive
        // the update.
        server.store.find("investors", id).addProperty("notes", "Prefers cheques");
        run(api().investorReceive(id, money(10_000, null)));
        InvestorDetailsActivity a = open(id);

        shadowOf(a).clickMenuItem(R.id.action_edit_investor);
        AlertDialog d = dialog();
        ((EditText) field(d, "Name")).setText("Ayesha M. Khan");
        ((EditText) field(d, "Address")).setText("DHA Lahore");
        // Status position 1 is Inactive, as the status shown after the update confirms.
        choose(field(d, "Status"), 1);
        ok(d);
        done(a, "Investor updated.");
        assertEquals("Ayesha M. Khan", text(a, R.id.tv_det_name));
        assertEquals("INACTIVE", text(a, R.id.tv_det_status));
        assertTrue(text(a, R.id.tv_det_address).startsWith("DHA Lahore · "));
        assertEquals("Prefers cheques", Store.str(server.store.find("investors", id), "notes"));

        shadowOf(a).clickMenuItem(R.id.action_delete_investor);
        ok(dialog());
        // An investor with history cannot be deleted, and the screen stays open.
        waitForToast("This investor has account history and cannot be deleted. Mark them Inactive instead.");
        assertFalse(a.isFinishing());

        int bare = investor("Bilal", null);
        InvestorDetailsActivity b = open(bare);
        shadowOf(b).clickMenuItem(R.id.action_delete_investor);
        ok(dialog());
        waitForToast("Investor deleted.");
        // An investor with no entries is deleted, and the screen closes.
        assertTrue(b.isFinishing());
        assertNull(server.store.find("investors", bare));
    }

    @Test
    public void exportTheStatementAsCsv() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        // The comma in the project name checks the CSV quoting.
        int p = project("Gulberg, Phase 2", 1_000_000);
        // 250,000 into a 1,000,000 budget is a 25% share.
        run(api().investorReceive(id, money(250_000, p)));
        InvestorDetailsActivity a = open(id);
        shadowOf(a).clickMenuItem(R.id.action_export_statement);
        waitUntil("share sheet", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share chooser wraps the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is read back from the cache directory by the URI's last path segment.
        File csv = new File(a.getCacheDir(), uri.getLastPathSegment());
        assertTrue(csv.getName().startsWith("investor_statement_"));
        // Rows are oldest first, and a receipt into a project makes two rows: the money received,
        // then the investment, with the project name quoted.
        assertEquals("Date,Step,Project,Share %,Money in,Money out,With company,In projects,Total,Details\n"
                + TODAY + ",Money received,,,250000,0,250000,0,250000,Cash\n"
                + TODAY + ",Invested in the project,\"Gulberg, Phase 2\",25,0,0,0,250000,250000,Cash\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void printTheStatementOldestFirst() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        run(api().investorReceive(id, money(90_000, null)));
        // 90,000 − 15,000 = 75,000 is left waiting, as the statement shows.
        run(api().investorPayOut(id, money(15_000, null)));
        InvestorDetailsActivity a = open(id);
        PrintedPages.pages.clear();
        a.findViewById(R.id.btn_print_statement).performClick();
        String html = lastPrint();
        assertTrue(html.contains("<h1>Ayesha Malik — Investment Journey</h1>"));
        assertTrue(html.contains("<span class='muted'>Waiting with company</span><b>Rs 75,000</b>"));
        // The numbering and the indexOf order together prove the steps are printed oldest first.
        int first = html.indexOf("<td class='muted'>1</td><td>" + TODAY + "</td><td><b>Money received</b>");
        int second = html.indexOf("<td class='muted'>2</td><td>" + TODAY + "</td><td><b>Paid to the investor</b>");
        assertTrue(first > 0 && second > first);
    }

    @Test
    public void aJourneyWithoutProjectOrStepListsPrintsAndHasNoCapitalToTakeBack() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        run(api().investorReceive(id, money(90_000, null)));
        Models.InvestorShowResponse bare = api().getInvestor(id).execute().body();
        // Nulling both lists and serving this altered reply for the investor GET checks that the
        // screen copes without them.
        bare.projects = null;
        bare.steps = null;
        JsonObject reply = new com.google.gson.Gson().toJsonTree(bare).getAsJsonObject();
        serveFirst("GET", "api/v1/investors/{id}", req -> StubServer.Reply.json(200, reply));
        InvestorDetailsActivity a = open(id);
        // With no projects list there is no capital to take back.
        moveMoney(a, 1);
        waitForToast("This investor has no money in a running project.");
        PrintedPages.pages.clear();
        a.findViewById(R.id.btn_print_statement).performClick();
        assertTrue(lastPrint().contains("<h1>Ayesha Malik — Investment Journey</h1>"));
    }

    @Test
    public void shareASummaryOnWhatsapp() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300-1112233");
        run(api().investorReceive(id, money(75_000, null)));
        InvestorDetailsActivity a = open(id);
        a.findViewById(R.id.btn_share_whatsapp).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getData().toString();
        // The phone 0300-1112233 loses its dash, and the leading 0 becomes 92.
        assertTrue(url, url.startsWith("https://wa.me/923001112233?text="));
        // The + 5 skips past "text=" before decoding.
        String message = URLDecoder.decode(url.substring(url.indexOf("text=") + 5), "UTF-8");
        assertTrue(message, message.startsWith("*Ayesha Malik — Investment account*\nTotal with the company: Rs 75,000\n"
                + "In projects: Rs 0\nWaiting with company: Rs 75,000\nNet profit: Rs 0\n"));
    }

    @Test
    public void settledProjectsShowReturnAndProfitOrLossAndCannotBeUndone() throws Exception {
        signInAdmin();
        int id = investor("Ayesha Malik", "0300");
        int won = project("Gulberg Villas", 1_000_000), lost = project("Bahria Plot", 500_000);
        run(api().investorReceive(id, money(300_000, won)));
        run(api().investorReceive(id, money(100_000, lost)));
        // What the projects area's settlement writes for each owner when a project is sold.
        for (double[] s : new double[][]{{won, 300_000, 60_000}, {lost, 100_000, -30_000}}) {
            server.store.find("projects", (int) s[0]).addProperty("status", "Completed");
            insert("investor_entries", "investor_id", id, "kind", "settlement", "project_id", (int) s[0], "capital", s[1],
                    "profit", s[2], "amount", s[1] + s[2], "date", TODAY);
        }
        InvestorDetailsActivity a = open(id);
        // Net profit 60,000 − 30,000 = 30,000, and 30,000 over 400,000 of capital is 7.5%; it is
        // shown in green because it is positive.
        assertEquals("Rs 30,000  (7.5%)", text(a, R.id.tv_det_projected_profit));
        assertEquals(a.getColor(R.color.inflow_green), ((TextView) a.findViewById(R.id.tv_det_projected_profit)).getCurrentTextColor());
        // 360,000 + 70,000 = 430,000 is back with the company, and nothing is left in projects.
        assertEquals("Rs 430,000", text(a, R.id.tv_det_total_credited));
        assertEquals("Rs 0", text(a, R.id.tv_det_active_projects));
        assertEquals("Gulberg Villas  ·  30% | Capital Rs 300,000\n" + TODAY + " → " + TODAY + " · 0.0 months | + Rs 60,000 | Settled · back Rs 360,000",
                row(a, R.id.rv_investor_projects, 0));
        // 100,000 of a 500,000 budget is a 20% share.
        assertEquals("Bahria Plot  ·  20% | Capital Rs 100,000\n" + TODAY + " → " + TODAY + " · 0.0 months | − Rs 30,000 | Settled · back Rs 70,000",
                row(a, R.id.rv_investor_projects, 1));
        assertEquals("Project sold and settled — Bahria Plot (20%) | " + TODAY + " · Capital Rs 100,000 − loss Rs 30,000 = Rs 70,000 back with the company\n"
                + "With company Rs 430,000 · In projects Rs 0 | − Rs 30,000 | Total Rs 430,000", row(a, R.id.rv_investor_transactions, 0));
        // Before the loss the total was 400,000 + 60,000 = 460,000.
        assertTrue(row(a, R.id.rv_investor_transactions, 1).endsWith("| + Rs 60,000 | Total Rs 460,000"));

        assertEquals(a.getColor(R.color.outflow_red),
                ((TextView) stepView(a, 0).findViewById(R.id.tv_inv_tx_amount)).getCurrentTextColor());
        // Settlement entries cannot be deleted, and the server refuses the same delete.
        stepView(a, 0).performLongClick();
        assertEquals("Entries of a project settlement cannot be deleted.", ShadowToast.getTextOfLatestToast());
        // The last entry is the second settlement inserted, for Bahria Plot.
        int settlement = entries(id).get(entries(id).size() - 1).get("id").getAsInt();
        assertEquals("422 Entries of a project settlement cannot be deleted.", run(api().deleteInvestorEntry(settlement)));
        // Both projects are Completed, so there is no open project to invest in and no running
        // capital to take back.
        moveMoney(a, 0);
        assertEquals("No open company project to invest in.", ShadowToast.getTextOfLatestToast());
        moveMoney(a, 1);
        assertEquals("This investor has no money in a running project.", ShadowToast.getTextOfLatestToast());
    }
}

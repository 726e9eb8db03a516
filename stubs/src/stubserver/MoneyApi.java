/*
 * Part of the stand-in REST server (see StubServer): ledger, categories, client payments and the
 * company account. Also the vouchers of ledger entries, client payments and investor entries, and
 * the uploaded receipt images served under storage/.
 *
 * Its own tables: client_payments (project_id, investor_id, share_percentage, amount,
 * payment_date, payment_method, description, transaction_id: the mirrored Credit in transactions,
 * related_type "client_payment") and stored_files (path, mime, data in base64).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static stubserver.Store.bool;
import static stubserver.Store.intOrNull;
import static stubserver.Store.num;
import static stubserver.Store.str;

public final class MoneyApi {
    static final int PER_PAGE = 20;
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

    private MoneyApi() {}

    static void register(StubServer s) {
        Store store = s.store;

        // ── categories ──────────────────────────────────────────────────────
        s.on("GET", "api/v1/expense-heads", req -> {
            Integer pid = req.intQuery("project_id");
            Set<Integer> visible = visibleIds(store, req.user);
            JsonArray data = new JsonArray();
            for (JsonObject h : store.table("expense_heads")) {
                int hid = h.get("id").getAsInt();
                double spent = 0;
                int count = 0;
                for (JsonObject t : store.table("transactions")) {
                    if (!approved(t) || !"Debit".equalsIgnoreCase(str(t, "type"))
                            || !Integer.valueOf(hid).equals(intOrNull(t, "expense_head_id"))
                            || !inScope(t, pid, visible)) continue;
                    spent += num(t, "amount");
                    count++;
                }
                JsonObject o = h.deepCopy();
                o.addProperty("is_material", bool(h, "is_material"));
                o.addProperty("total_spent", spent);
                o.addProperty("transaction_count", count);
                data.add(o);
            }
            return StubServer.Reply.ok(null, data);
        });
        s.on("POST", "api/v1/expense-heads", req -> {
            if (!AuthApi.can(req.user, "debit_manage")) return forbidden("You don't have permission to change categories.");
            StubServer.Reply bad = checkHead(store, req.body, 0);
            if (bad != null) return bad;
            JsonObject h = new JsonObject();
            h.addProperty("name", str(req.body, "name").trim());
            h.addProperty("icon", str(req.body, "icon") != null ? str(req.body, "icon") : "construction");
            h.addProperty("is_material", bool(req.body, "is_material"));
            return StubServer.Reply.ok("Category created.", store.insert("expense_heads", h));
        });
        s.on("PUT", "api/v1/expense-heads/{id}", req -> {
            if (!AuthApi.can(req.user, "debit_manage")) return forbidden("You don't have permission to change categories.");
            JsonObject h = store.find("expense_heads", req.intParam("id"));
            if (h == null) return StubServer.Reply.error(404, "Category not found.");
            StubServer.Reply bad = checkHead(store, req.body, h.get("id").getAsInt());
            if (bad != null) return bad;
            h.addProperty("name", str(req.body, "name").trim());
            if (str(req.body, "icon") != null) h.addProperty("icon", str(req.body, "icon"));
            if (req.body.has("is_material")) h.addProperty("is_material", bool(req.body, "is_material"));
            return StubServer.Reply.ok("Category updated.", h);
        });
        s.on("DELETE", "api/v1/expense-heads/{id}", req -> {
            if (!AuthApi.can(req.user, "debit_manage")) return forbidden("You don't have permission to change categories.");
            int id = req.intParam("id");
            if (store.find("expense_heads", id) == null) return StubServer.Reply.error(404, "Category not found.");
            store.remove("expense_heads", id);
            // Its entries stay in the ledger, unlinked.
            for (JsonObject t : store.table("transactions")) {
                if (Integer.valueOf(id).equals(intOrNull(t, "expense_head_id"))) t.add("expense_head_id", null);
            }
            return StubServer.Reply.ok("Category deleted.", null);
        });

        // ── ledger ──────────────────────────────────────────────────────────
        s.on("GET", "api/v1/project-ledger", req -> {
            List<JsonObject> rows = ledgerRows(store, req);
            if (rows == null) return forbidden("You don't have permission to view the ledger.");
            int page = req.intQuery("page") != null ? Math.max(1, req.intQuery("page")) : 1;
            JsonArray data = new JsonArray();
            for (JsonObject t : page(rows, page)) data.add(txView(store, t));
            return StubServer.Reply.ok(null, paginated(data, page, rows.size()));
        });
        s.on("GET", "api/v1/transactions/export", req -> {
            List<JsonObject> rows = ledgerRows(store, req);
            if (rows == null) return forbidden("You don't have permission to view the ledger.");
            String search = req.query.get("search");
            StringBuilder csv = new StringBuilder("Date,Project,Type,Category,Description,Payment method,Amount\n");
            for (JsonObject t : rows) {
                JsonObject v = txView(store, t);
                String project = nameOf(v, "project"), head = nameOf(v, "expense_head");
                if (search != null && !search.isEmpty() && !(str(t, "description") + " " + head + " " + project)
                        .toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) continue;
                csv.append(csvLine(str(t, "date"), project, str(t, "type"), head, str(t, "description"),
                        str(t, "payment_method"), plain(num(t, "amount"))));
            }
            return StubServer.Reply.text("text/csv; charset=utf-8", csv.toString());
        });
        s.on("POST", "api/v1/transaction", req -> {
            String type = typeOf(str(req.body, "type"));
            if (type == null) return invalid("The type must be Debit or Credit.");
            if (!AuthApi.can(req.user, type.equals("Debit") ? "debit_manage" : "credit_manage")) {
                return forbidden(type.equals("Debit") ? "You don't have permission to record debits."
                        : "You don't have permission to record credits.");
            }
            double amount = num(req.body, "amount");
            if (amount <= 0) return invalid("The amount must be greater than 0.");
            String date = str(req.body, "date");
            if (date == null || !date.matches(DATE)) return invalid("The date must be a date (YYYY-MM-DD).");
            Integer pid = intOrNull(req.body, "project_id");
            StubServer.Reply bad = checkProjectOpen(store, req.user, pid);
            if (bad != null) return bad;
            Integer headId = intOrNull(req.body, "expense_head_id");
            if (type.equals("Debit") && (headId == null || store.find("expense_heads", headId) == null)) {
                return invalid("Please choose an expense category.");
            }
            Integer investorId = type.equals("Credit") ? intOrNull(req.body, "investor_id") : null;
            if (investorId != null && store.find("investors", investorId) == null) return invalid("Unknown investor.");

            JsonObject t = new JsonObject();
            t.addProperty("project_id", pid);
            t.addProperty("type", type);
            t.addProperty("amount", amount);
            t.addProperty("date", date);
            t.addProperty("description", str(req.body, "description"));
            t.addProperty("expense_head_id", type.equals("Debit") ? headId : null);
            t.addProperty("investor_id", investorId);
            t.add("vendor_id", null);
            t.addProperty("payment_method", str(req.body, "payment_method"));
            t.addProperty("payer", investorId != null ? str(store.find("investors", investorId), "name") : null);
            t.addProperty("related_type", investorId != null ? "investor" : null);
            t.addProperty("related_id", investorId);
            t.addProperty("attachment_path", saveUpload(store, str(req.body, "receipt_base64"), "receipts"));
            t.addProperty("status", "approved");
            store.insert("transactions", t);
            if (investorId != null) {
                // The investor's money put into the project: in with the company, then invested.
                for (String kind : new String[]{"deposit", "invest"}) {
                    JsonObject e = new JsonObject();
                    e.addProperty("investor_id", investorId);
                    e.addProperty("kind", kind);
                    e.addProperty("amount", amount);
                    e.addProperty("project_id", kind.equals("invest") ? pid : null);
                    e.addProperty("date", date);
                    e.addProperty("details", str(req.body, "description"));
                    e.addProperty("transaction_id", t.get("id").getAsInt());
                    store.insert("investor_entries", e);
                }
            }
            return StubServer.Reply.ok(type + " recorded.", txView(store, t));
        });
        s.on("PUT", "api/v1/transaction/{id}", req -> {
            JsonObject t = store.find("transactions", req.intParam("id"));
            if (t == null || !visible(store, req.user, intOrNull(t, "project_id"))) {
                return StubServer.Reply.error(404, "Transaction not found.");
            }
            StubServer.Reply bad = checkManageTx(req.user, t);
            if (bad != null) return bad;
            double amount = num(req.body, "amount");
            if (amount == 0) return invalid("The amount cannot be zero.");
            String date = str(req.body, "date");
            if (date == null || !date.matches(DATE)) return invalid("The date must be a date (YYYY-MM-DD).");
            Integer headId = intOrNull(req.body, "expense_head_id");
            if (headId != null && store.find("expense_heads", headId) == null) return invalid("Unknown expense category.");
            t.addProperty("amount", amount);
            t.addProperty("date", date);
            t.addProperty("description", str(req.body, "description"));
            if ("Debit".equals(str(t, "type")) && headId != null) t.addProperty("expense_head_id", headId);
            // Records made from this entry follow it.
            JsonObject payment = mirroredPayment(store, t);
            if (payment != null) {
                payment.addProperty("amount", amount);
                payment.addProperty("payment_date", date);
                payment.addProperty("description", str(req.body, "description"));
            }
            for (JsonObject e : store.where("investor_entries", e -> sameTx(e, t))) {
                e.addProperty("amount", amount);
                e.addProperty("date", date);
            }
            return StubServer.Reply.ok("Transaction updated.", null);
        });
        s.on("DELETE", "api/v1/transaction/{id}", req -> {
            JsonObject t = store.find("transactions", req.intParam("id"));
            if (t == null || !visible(store, req.user, intOrNull(t, "project_id"))) {
                return StubServer.Reply.error(404, "Transaction not found.");
            }
            StubServer.Reply bad = checkManageTx(req.user, t);
            if (bad != null) return bad;
            JsonObject payment = mirroredPayment(store, t);
            if (payment != null) store.remove("client_payments", payment.get("id").getAsInt());
            store.table("investor_entries").removeIf(e -> sameTx(e, t));
            store.remove("transactions", t.get("id").getAsInt());
            return StubServer.Reply.ok("Transaction deleted.", null);
        });

        // ── client payments ─────────────────────────────────────────────────
        s.on("GET", "api/v1/client-payments", req -> {
            if (!AuthApi.can(req.user, "credit_view")) return forbidden("You don't have permission to view credits.");
            List<JsonObject> rows = paymentsNewestFirst(store, req);
            int page = req.intQuery("page") != null ? Math.max(1, req.intQuery("page")) : 1;
            double total = 0;
            for (JsonObject p : rows) total += num(p, "amount");
            JsonArray data = new JsonArray();
            for (JsonObject p : page(rows, page)) data.add(p);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("total_received", total);
            o.add("data", paginated(data, page, rows.size()));
            return StubServer.Reply.ok(o);
        });
        s.on("GET", "api/v1/client-payments/export", req -> {
            if (!AuthApi.can(req.user, "credit_view")) return forbidden("You don't have permission to view credits.");
            StringBuilder csv = new StringBuilder("Date,Project,Source,Method,Investor,Description,Amount,Running balance\n");
            for (JsonObject p : paymentsNewestFirst(store, req)) {
                csv.append(csvLine(str(p, "payment_date"), nameOf(p, "project"), str(p, "source_label"),
                        str(p, "payment_method"), nameOf(p, "investor"), str(p, "description"),
                        plain(num(p, "amount")), plain(num(p, "running_balance"))));
            }
            return StubServer.Reply.text("text/csv; charset=utf-8", csv.toString());
        });
        s.on("POST", "api/v1/client-payments", req -> {
            if (!AuthApi.can(req.user, "credit_manage")) return forbidden("You don't have permission to record credits.");
            StubServer.Reply bad = checkPayment(store, req);
            if (bad != null) return bad;
            JsonObject p = new JsonObject();
            fillPayment(p, req.body);
            store.insert("client_payments", p);
            JsonObject t = new JsonObject();
            t.addProperty("type", "Credit");
            t.add("expense_head_id", null);
            t.add("vendor_id", null);
            t.addProperty("related_type", "client_payment");
            t.addProperty("related_id", p.get("id").getAsInt());
            t.add("attachment_path", null);
            t.addProperty("status", "approved");
            mirror(store, p, t);
            store.insert("transactions", t);
            p.addProperty("transaction_id", t.get("id").getAsInt());
            return StubServer.Reply.ok("Payment recorded.", paymentView(store, p, null));
        });
        s.on("PUT", "api/v1/client-payments/{id}", req -> {
            if (!AuthApi.can(req.user, "credit_manage")) return forbidden("You don't have permission to change credits.");
            JsonObject p = store.find("client_payments", req.intParam("id"));
            if (p == null || !visible(store, req.user, intOrNull(p, "project_id"))) {
                return StubServer.Reply.error(404, "Payment not found.");
            }
            if (booksClosed(store.find("projects", p.get("project_id").getAsInt()))) return invalid(LOCKED);
            StubServer.Reply bad = checkPayment(store, req);
            if (bad != null) return bad;
            fillPayment(p, req.body);
            JsonObject t = mirrorOf(store, p);
            if (t != null) mirror(store, p, t);
            return StubServer.Reply.ok("Payment updated.", paymentView(store, p, null));
        });
        s.on("DELETE", "api/v1/client-payments/{id}", req -> {
            if (!AuthApi.can(req.user, "credit_manage")) return forbidden("You don't have permission to delete credits.");
            JsonObject p = store.find("client_payments", req.intParam("id"));
            if (p == null || !visible(store, req.user, intOrNull(p, "project_id"))) {
                return StubServer.Reply.error(404, "Payment not found.");
            }
            if (booksClosed(store.find("projects", p.get("project_id").getAsInt()))) return invalid(LOCKED);
            JsonObject t = mirrorOf(store, p);
            if (t != null) store.remove("transactions", t.get("id").getAsInt());
            store.remove("client_payments", p.get("id").getAsInt());
            return StubServer.Reply.ok("Payment deleted.", null);
        });

        // ── company account ─────────────────────────────────────────────────
        s.on("GET", "api/v1/company-account", req -> {
            if (!AuthApi.isAdmin(req.user)) return forbidden("Admin access required.");
            Integer pid = req.intQuery("project");
            List<JsonObject> rows = store.where("company_account",
                    r -> pid == null || pid.equals(intOrNull(r, "project_id")));
            rows.sort(Comparator.comparing((JsonObject r) -> String.valueOf(str(r, "date")))
                    .thenComparingInt(r -> r.get("id").getAsInt()));
            double in = 0, out = 0;
            List<JsonObject> entries = new ArrayList<>();
            for (JsonObject r : rows) {
                boolean isIn = "in".equals(str(r, "direction"));
                double amount = num(r, "amount");
                if (isIn) in += amount; else out += amount;
                JsonObject e = new JsonObject();
                e.addProperty("id", r.get("id").getAsInt());
                e.addProperty("date", str(r, "date"));
                e.addProperty("type", isIn ? "in" : "out");
                e.addProperty("label", intOrNull(r, "project_id") != null ? "Project return" : isIn ? "Money in" : "Money out");
                e.add("project", ref(store, "projects", intOrNull(r, "project_id")));
                e.addProperty("amount", isIn ? amount : -amount);
                e.addProperty("balance", in - out);
                e.addProperty("description", str(r, "description"));
                entries.add(0, e);
            }
            int page = req.intQuery("page") != null ? Math.max(1, req.intQuery("page")) : 1;
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("balance", in - out);
            o.addProperty("money_in", in);
            o.addProperty("money_out", out);
            o.add("entries", paginated(Store.array(page(entries, page)), page, entries.size()));
            return StubServer.Reply.ok(o);
        });
        s.on("POST", "api/v1/company-account", req -> {
            if (!AuthApi.isAdmin(req.user)) return forbidden("Admin access required.");
            String direction = str(req.body, "direction");
            if (!"in".equals(direction) && !"out".equals(direction)) return invalid("The direction must be in or out.");
            double amount = num(req.body, "amount");
            if (amount <= 0) return invalid("The amount must be greater than 0.");
            String date = str(req.body, "date") != null && !str(req.body, "date").isEmpty() ? str(req.body, "date") : Store.today();
            if (!date.matches(DATE)) return invalid("The date must be a date (YYYY-MM-DD).");
            JsonObject r = new JsonObject();
            r.addProperty("direction", direction);
            r.addProperty("amount", amount);
            r.addProperty("date", date);
            r.addProperty("description", str(req.body, "description"));
            r.add("project_id", null);
            store.insert("company_account", r);
            return StubServer.Reply.ok(direction.equals("in") ? "Money in recorded." : "Money out recorded.", null);
        });

        // ── vouchers and stored receipts ────────────────────────────────────
        s.on("GET", "api/v1/vouchers/{type}/{id}", req -> voucher(store, req));
        s.onOpen("GET", "storage/{folder}/{file}", req -> {
            String path = req.params.get("folder") + "/" + req.params.get("file");
            for (JsonObject f : store.table("stored_files")) {
                if (path.equals(str(f, "path"))) {
                    return new StubServer.Reply(200, str(f, "mime"), Base64.getDecoder().decode(str(f, "data")));
                }
            }
            return StubServer.Reply.error(404, "File not found.");
        });
    }

    static final String LOCKED = "The project's books are closed: its entries can no longer change.";

    // ── uploads ─────────────────────────────────────────────────────────────

    /**
     * Stores an uploaded image (a data URI or plain base64, as receipt_base64 and
     * attachment_base64 carry it) and gives its path under storage/, or null when there is none.
     */
    public static String saveUpload(Store store, String base64, String folder) {
        if (base64 == null || base64.trim().isEmpty()) return null;
        String mime = "image/jpeg", data = base64.trim();
        if (data.startsWith("data:")) {
            int comma = data.indexOf(',');
            mime = data.substring(5, data.indexOf(';') > 0 && data.indexOf(';') < comma ? data.indexOf(';') : comma);
            data = data.substring(comma + 1);
        }
        Base64.getDecoder().decode(data); // refuses what is not base64
        JsonObject f = new JsonObject();
        f.addProperty("mime", mime);
        f.addProperty("data", data);
        store.insert("stored_files", f);
        String path = folder + "/" + f.get("id").getAsInt() + (mime.endsWith("png") ? ".png" : ".jpg");
        f.addProperty("path", path);
        return path;
    }

    // ── ledger ──────────────────────────────────────────────────────────────

    /**
     * The approved entries a request asks for, newest first, or null when the user may see
     * neither side of the ledger. A user who sees only one side gets only that side.
     */
    private static List<JsonObject> ledgerRows(Store store, StubServer.Req req) {
        boolean debits = AuthApi.can(req.user, "debit_view"), credits = AuthApi.can(req.user, "credit_view");
        if (!debits && !credits) return null;
        Integer pid = req.intQuery("project_id"), head = req.intQuery("expense_head_id");
        String type = typeOf(req.query.get("type"));
        Set<Integer> visible = visibleIds(store, req.user);
        List<JsonObject> rows = store.where("transactions", t -> {
            String tt = typeOf(str(t, "type"));
            return approved(t) && inScope(t, pid, visible)
                    && (type == null || type.equals(tt))
                    && ("Credit".equals(tt) ? credits : debits)
                    && (head == null || head.equals(intOrNull(t, "expense_head_id")));
        });
        rows.sort(newestFirst("date"));
        return rows;
    }

    /** A ledger row as the app reads it: the record with its project, category and investor. */
    private static JsonObject txView(Store store, JsonObject t) {
        JsonObject v = t.deepCopy();
        v.add("project", ref(store, "projects", intOrNull(t, "project_id")));
        JsonObject head = intOrNull(t, "expense_head_id") != null ? store.find("expense_heads", intOrNull(t, "expense_head_id")) : null;
        v.add("expense_head", head != null ? head.deepCopy() : null);
        v.add("investor", ref(store, "investors", intOrNull(t, "investor_id")));
        // A payment to a supplier reads as the vendor it went to (the app counts suppliers by it).
        if (intOrNull(t, "vendor_id") != null) {
            v.addProperty("related_type", "App\\Models\\Vendor");
            v.addProperty("related_id", intOrNull(t, "vendor_id"));
        }
        return v;
    }

    private static StubServer.Reply checkManageTx(JsonObject user, JsonObject t) {
        boolean credit = "Credit".equals(typeOf(str(t, "type")));
        if (!AuthApi.can(user, credit ? "credit_manage" : "debit_manage")) {
            return forbidden(credit ? "You don't have permission to change credits." : "You don't have permission to change debits.");
        }
        return null;
    }

    private static boolean sameTx(JsonObject entry, JsonObject t) {
        return t.get("id").getAsInt() == (intOrNull(entry, "transaction_id") != null ? intOrNull(entry, "transaction_id") : -1);
    }

    private static JsonObject mirroredPayment(Store store, JsonObject t) {
        if (!"client_payment".equals(str(t, "related_type")) || intOrNull(t, "related_id") == null) return null;
        return store.find("client_payments", intOrNull(t, "related_id"));
    }

    // ── client payments ─────────────────────────────────────────────────────

    /** The payments in scope as the app reads them, newest first, each with its running balance. */
    private static List<JsonObject> paymentsNewestFirst(Store store, StubServer.Req req) {
        Integer pid = req.intQuery("project_id");
        Set<Integer> visible = visibleIds(store, req.user);
        List<JsonObject> rows = store.where("client_payments", p -> inScope(p, pid, visible));
        rows.sort(newestFirst("payment_date").reversed());
        List<JsonObject> out = new ArrayList<>();
        double running = 0;
        for (JsonObject p : rows) {
            running += num(p, "amount");
            out.add(0, paymentView(store, p, running));
        }
        return out;
    }

    private static JsonObject paymentView(Store store, JsonObject p, Double running) {
        JsonObject v = p.deepCopy();
        JsonObject project = store.find("projects", p.get("project_id").getAsInt());
        v.add("project", ref(store, "projects", intOrNull(p, "project_id")));
        v.addProperty("client_name", str(project, "client_name"));
        v.addProperty("client_phone", str(project, "client_phone"));
        boolean investor = intOrNull(p, "investor_id") != null;
        v.addProperty("source", investor ? "investor" : "client");
        v.addProperty("source_label", investor ? "Investor capital" : "Client payment");
        v.add("investor", ref(store, "investors", intOrNull(p, "investor_id")));
        v.addProperty("running_balance", running);
        boolean closed = booksClosed(project);
        v.addProperty("can_edit", !closed);
        v.addProperty("locked_reason", closed ? LOCKED : null);
        return v;
    }

    private static StubServer.Reply checkPayment(Store store, StubServer.Req req) {
        StubServer.Reply bad = checkProjectOpen(store, req.user, intOrNull(req.body, "project_id"));
        if (bad != null) return bad;
        if (num(req.body, "amount") <= 0) return invalid("The amount must be greater than 0.");
        String date = str(req.body, "payment_date");
        if (date == null || !date.matches(DATE)) return invalid("The payment date must be a date (YYYY-MM-DD).");
        Integer investorId = intOrNull(req.body, "investor_id");
        if (investorId != null && store.find("investors", investorId) == null) return invalid("Unknown investor.");
        return null;
    }

    private static void fillPayment(JsonObject p, JsonObject body) {
        p.addProperty("project_id", intOrNull(body, "project_id"));
        p.addProperty("investor_id", intOrNull(body, "investor_id"));
        p.addProperty("share_percentage", body.has("share_percentage") && !body.get("share_percentage").isJsonNull()
                ? num(body, "share_percentage") : null);
        p.addProperty("amount", num(body, "amount"));
        p.addProperty("payment_date", str(body, "payment_date"));
        p.addProperty("payment_method", str(body, "payment_method") != null ? str(body, "payment_method") : "Cash");
        p.addProperty("description", str(body, "description"));
    }

    /** Copies a payment onto its mirrored Credit in the ledger. */
    private static void mirror(Store store, JsonObject p, JsonObject t) {
        t.addProperty("project_id", intOrNull(p, "project_id"));
        t.addProperty("amount", num(p, "amount"));
        t.addProperty("date", str(p, "payment_date"));
        t.addProperty("description", str(p, "description") != null ? str(p, "description") : "Client payment");
        t.addProperty("investor_id", intOrNull(p, "investor_id"));
        t.addProperty("payment_method", str(p, "payment_method"));
        t.addProperty("payer", str(store.find("projects", p.get("project_id").getAsInt()), "client_name"));
    }

    private static JsonObject mirrorOf(Store store, JsonObject p) {
        for (JsonObject t : store.table("transactions")) {
            if ("client_payment".equals(str(t, "related_type"))
                    && p.get("id").getAsInt() == (intOrNull(t, "related_id") != null ? intOrNull(t, "related_id") : -1)) return t;
        }
        return null;
    }

    // ── vouchers ────────────────────────────────────────────────────────────

    private static StubServer.Reply voucher(Store store, StubServer.Req req) {
        String type = req.params.get("type");
        int id = req.intParam("id");
        String title, number, date, party, projectName, details;
        double amount;
        List<String[]> lines = new ArrayList<>();
        switch (type) {
            case "transaction": {
                JsonObject t = store.find("transactions", id);
                if (t == null || !visible(store, req.user, intOrNull(t, "project_id"))) {
                    return StubServer.Reply.error(404, "Transaction not found.");
                }
                boolean credit = "Credit".equals(typeOf(str(t, "type")));
                if (!AuthApi.can(req.user, credit ? "credit_view" : "debit_view")) return forbidden("You don't have permission to view this entry.");
                JsonObject v = txView(store, t);
                title = credit ? "Credit Voucher" : "Debit Voucher";
                number = (credit ? "CV-" : "DV-") + String.format(Locale.US, "%05d", id);
                date = str(t, "date");
                amount = num(t, "amount");
                projectName = nameOf(v, "project");
                party = nameOf(v, "investor") != null ? nameOf(v, "investor") : str(t, "payer");
                details = str(t, "description");
                lines.add(new String[]{"Category", credit ? "Credit" : nameOf(v, "expense_head")});
                lines.add(new String[]{"Payment method", str(t, "payment_method")});
                break;
            }
            case "credit": {
                JsonObject p = store.find("client_payments", id);
                if (p == null || !visible(store, req.user, intOrNull(p, "project_id"))) {
                    return StubServer.Reply.error(404, "Payment not found.");
                }
                if (!AuthApi.can(req.user, "credit_view")) return forbidden("You don't have permission to view credits.");
                JsonObject v = paymentView(store, p, null);
                title = "Receipt Voucher";
                number = "CR-" + String.format(Locale.US, "%05d", id);
                date = str(p, "payment_date");
                amount = num(p, "amount");
                projectName = nameOf(v, "project");
                party = nameOf(v, "investor") != null ? nameOf(v, "investor") : str(v, "client_name");
                details = str(p, "description");
                lines.add(new String[]{"Source", str(v, "source_label")});
                lines.add(new String[]{"Payment method", str(p, "payment_method")});
                break;
            }
            case "investor": {
                JsonObject e = store.find("investor_entries", id);
                if (e == null) return StubServer.Reply.error(404, "Investor entry not found.");
                if (!AuthApi.can(req.user, "investors_view")) return forbidden("You don't have permission to view investors.");
                title = "Investor Voucher";
                number = "IV-" + String.format(Locale.US, "%05d", id);
                date = str(e, "date");
                amount = num(e, "amount");
                JsonObject project = ref(store, "projects", intOrNull(e, "project_id"));
                projectName = project != null ? str(project, "name") : null;
                JsonObject investor = ref(store, "investors", intOrNull(e, "investor_id"));
                party = investor != null ? str(investor, "name") : null;
                details = str(e, "details");
                String kind = str(e, "kind") != null ? str(e, "kind") : "";
                lines.add(new String[]{"Entry", kind.isEmpty() ? "" : Character.toUpperCase(kind.charAt(0)) + kind.substring(1).replace('_', ' ')});
                if ("settlement".equals(kind)) {
                    lines.add(new String[]{"Capital", money(num(e, "capital"))});
                    lines.add(new String[]{"Profit", money(num(e, "profit"))});
                }
                break;
            }
            default:
                return StubServer.Reply.error(404, "Unknown voucher type.");
        }
        StringBuilder rows = new StringBuilder();
        rows.append(row("Date", date)).append(row("Project", projectName)).append(row("Party", party));
        for (String[] l : lines) rows.append(row(l[0], l[1]));
        rows.append(row("Details", details));
        String company = str(store.seed, "company_name");
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + " " + number + "</title>"
                + "<style>body{font-family:sans-serif;margin:24px;color:#111}h1{margin:0;font-size:20px}"
                + "h2{font-size:16px;margin:4px 0 16px}table{width:100%;border-collapse:collapse}"
                + "td{border:1px solid #ccc;padding:6px}td.k{width:30%;color:#555}.amt{font-size:20px;font-weight:bold;margin:16px 0}"
                + ".sig{display:flex;justify-content:space-between;margin-top:48px}</style></head><body>"
                + "<h1>" + esc(company) + "</h1><h2>" + esc(title) + " · No. " + number + "</h2>"
                + "<table>" + rows + "</table>"
                + "<p class='amt'>Amount: " + money(amount) + "</p>"
                + "<div class='sig'><span>Prepared by: " + esc(str(req.user, "name")) + "</span><span>Received by: ____________</span></div>"
                + "</body></html>";
        JsonObject v = new JsonObject();
        v.addProperty("number", number);
        v.addProperty("type", type);
        v.addProperty("date", date);
        v.addProperty("amount", amount);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("voucher", v);
        o.addProperty("html", html);
        return StubServer.Reply.ok(o);
    }

    private static String row(String k, String v) {
        return "<tr><td class='k'>" + esc(k) + "</td><td>" + esc(v != null ? v : "—") + "</td></tr>";
    }

    // ── shared rules and readers ────────────────────────────────────────────

    /** A project's books close when it is completed or closed (or flagged so). */
    static boolean booksClosed(JsonObject project) {
        String status = str(project, "status");
        return bool(project, "books_closed") || "Completed".equalsIgnoreCase(status) || "Closed".equalsIgnoreCase(status);
    }

    /** A project that exists, that the user may see and whose books are open; else the refusal. */
    private static StubServer.Reply checkProjectOpen(Store store, JsonObject user, Integer pid) {
        JsonObject project = pid != null ? store.find("projects", pid) : null;
        if (project == null) return invalid("Please choose a project.");
        if (!visible(store, user, pid)) return forbidden("You don't have access to this project.");
        if (booksClosed(project)) return invalid("This project's books are closed: no new entries.");
        return null;
    }

    private static StubServer.Reply checkHead(Store store, JsonObject body, int selfId) {
        String name = str(body, "name");
        if (name == null || name.trim().isEmpty()) return invalid("The name field is required.");
        for (JsonObject h : store.table("expense_heads")) {
            if (h.get("id").getAsInt() != selfId && name.trim().equalsIgnoreCase(str(h, "name"))) {
                return invalid("A category with this name already exists.");
            }
        }
        return null;
    }

    /** The ids of the projects a restricted user may see, or null when the user sees all. */
    private static Set<Integer> visibleIds(Store store, JsonObject user) {
        if (AuthApi.isAdmin(user) || AuthApi.allowedProjects(user).size() == 0) return null;
        Set<Integer> ids = new HashSet<>();
        for (JsonObject p : ProjectsApi.visibleProjects(store, user)) ids.add(p.get("id").getAsInt());
        return ids;
    }

    private static boolean visible(Store store, JsonObject user, Integer pid) {
        Set<Integer> ids = visibleIds(store, user);
        return ids == null || (pid != null && ids.contains(pid));
    }

    private static boolean inScope(JsonObject row, Integer pid, Set<Integer> visible) {
        Integer rowPid = intOrNull(row, "project_id");
        return (pid == null || pid.equals(rowPid)) && (visible == null || (rowPid != null && visible.contains(rowPid)));
    }

    /** Only approved entries count; a row with no status is taken as approved. */
    static boolean approved(JsonObject t) {
        return !"pending".equalsIgnoreCase(str(t, "status"));
    }

    private static String typeOf(String type) {
        return "debit".equalsIgnoreCase(type) ? "Debit" : "credit".equalsIgnoreCase(type) ? "Credit" : null;
    }

    private static Comparator<JsonObject> newestFirst(String dateKey) {
        return Comparator.comparing((JsonObject r) -> String.valueOf(str(r, dateKey)))
                .thenComparingInt(r -> r.get("id").getAsInt()).reversed();
    }

    private static <T> List<T> page(List<T> rows, int page) {
        int from = Math.min(rows.size(), (page - 1) * PER_PAGE);
        return rows.subList(from, Math.min(rows.size(), from + PER_PAGE));
    }

    private static JsonObject paginated(JsonArray data, int page, int total) {
        JsonObject o = new JsonObject();
        o.addProperty("current_page", page);
        o.addProperty("last_page", Math.max(1, (total + PER_PAGE - 1) / PER_PAGE));
        o.addProperty("per_page", PER_PAGE);
        o.addProperty("total", total);
        o.add("data", data);
        return o;
    }

    /** {id, name} of a row of another table, or null. */
    private static JsonObject ref(Store store, String table, Integer id) {
        JsonObject row = id != null ? store.find(table, id) : null;
        if (row == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", str(row, "name"));
        return o;
    }

    private static String nameOf(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? str(o.getAsJsonObject(key), "name") : null;
    }

    private static StubServer.Reply forbidden(String message) {
        return StubServer.Reply.error(403, message);
    }

    private static StubServer.Reply invalid(String message) {
        return StubServer.Reply.error(422, message);
    }

    private static String csvLine(String... cells) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            String c = cells[i] != null ? cells[i] : "";
            if (i > 0) b.append(',');
            boolean quote = c.contains(",") || c.contains("\"") || c.contains("\n") || c.contains("\r");
            b.append(quote ? "\"" + c.replace("\"", "\"\"") + "\"" : c);
        }
        return b.append('\n').toString();
    }

    private static String plain(double v) {
        return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    private static String money(double v) {
        return "PKR " + String.format(Locale.US, "%,.2f", v);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}

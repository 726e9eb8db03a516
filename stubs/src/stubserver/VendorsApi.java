/*
 * Part of the stand-in REST server (see StubServer): vendors, site inventory and workforce.
 *
 * Own tables:
 * - vendors: name, phone, category, contact_person, opening_balance, deleted_at (a deleted vendor
 *   keeps its history but leaves every list and figure).
 * - vendor_bills: vendor_id, project_id, amount, date, description, category_id, unit_id,
 *   quantity, unit_price, carriage, inventory_id.
 * - units: name (the measuring units of material; filled at start when empty).
 * - inventory: date, category_id, description, quantity, unit_id, unit_price, carriage, vendor_id
 *   (null = cash purchase), project_id, attachment_path (the bill photo, stored as MoneyApi stores
 *   uploads), transaction_id (cash) or bill_id (on a supplier's account).
 * - workforce: date, worker_count, daily_wage_per_head, total_daily_amount, supervisor_name,
 *   description, project_id, expense_head_id, transaction_id.
 * Money goes to the shared tables: a payment or a cash purchase or a day's wages is a Debit row
 * of transactions (related_type vendor_payment, inventory, workforce); material on credit is a
 * vendor bill.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import static stubserver.Store.bool;
import static stubserver.Store.intOrNull;
import static stubserver.Store.num;
import static stubserver.Store.str;

public final class VendorsApi {
    private VendorsApi() {}

    static final String NO_PERMISSION = "You don't have permission to do this.";

    static void register(StubServer s) {
        Store store = s.store;
        if (store.table("units").isEmpty()) {
            for (String u : new String[]{"Bag", "Ton", "Kg", "Cft", "Sq ft", "Piece", "Truck", "Litre"}) {
                JsonObject row = new JsonObject();
                row.addProperty("name", u);
                store.insert("units", row);
            }
        }

        // ── vendors ─────────────────────────────────────────────────────────
        s.on("GET", "api/v1/vendors", req -> {
            if (!viewVendors(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            Integer projectId = req.intQuery("project_id");
            JsonArray data = new JsonArray();
            List<JsonObject> vendors = liveVendors(store);
            vendors.sort(Comparator.comparing(v -> String.valueOf(str(v, "name")).toLowerCase()));
            for (JsonObject v : vendors) data.add(vendorJson(store, v, projectId));
            return StubServer.Reply.ok(null, data);
        });
        s.on("POST", "api/v1/vendors", req -> {
            if (!manageVendors(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            String name = trimmed(req.body, "name");
            if (name == null) return StubServer.Reply.error(422, "The vendor name is required.");
            JsonObject v = new JsonObject();
            v.addProperty("name", name);
            v.addProperty("phone", trimmed(req.body, "phone"));
            v.addProperty("category", trimmed(req.body, "category"));
            v.addProperty("contact_person", trimmed(req.body, "contact_person"));
            v.addProperty("opening_balance", num(req.body, "opening_balance"));
            store.insert("vendors", v);
            return StubServer.Reply.ok("Vendor created.", vendorJson(store, v, null));
        });
        s.on("PUT", "api/v1/vendors/{id}", req -> {
            if (!manageVendors(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            JsonObject v = liveVendor(store, req.intParam("id"));
            if (v == null) return StubServer.Reply.error(404, "Vendor not found.");
            // Fields left out of the request (null ones are not sent) keep their values.
            if (req.body.has("name") && trimmed(req.body, "name") == null)
                return StubServer.Reply.error(422, "The vendor name is required.");
            for (String key : new String[]{"name", "phone", "category", "contact_person"}) {
                if (req.body.has(key)) v.addProperty(key, trimmed(req.body, key));
            }
            if (intOrNull(req.body, "opening_balance") != null) v.addProperty("opening_balance", num(req.body, "opening_balance"));
            return StubServer.Reply.ok("Vendor updated.", vendorJson(store, v, null));
        });
        s.on("DELETE", "api/v1/vendors/{id}", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Only an administrator can delete a vendor.");
            JsonObject v = liveVendor(store, req.intParam("id"));
            if (v == null) return StubServer.Reply.error(404, "Vendor not found.");
            v.addProperty("deleted_at", Store.now());
            return StubServer.Reply.ok("Vendor deleted.", null);
        });
        s.on("POST", "api/v1/vendors/{id}/payment", req -> {
            if (!manageVendors(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            JsonObject v = liveVendor(store, req.intParam("id"));
            if (v == null) return StubServer.Reply.error(404, "Vendor not found.");
            double amount = num(req.body, "amount");
            if (amount <= 0) return StubServer.Reply.error(422, "The amount must be greater than zero.");
            JsonObject project = openProject(store, req.user, intOrNull(req.body, "project_id"));
            if (project == null) return StubServer.Reply.error(422, "Choose a project that is open for entries.");
            String remarks = trimmed(req.body, "description");
            JsonObject tx = debit(store, project, amount, date(req.body), remarks != null ? remarks : "Payment to " + str(v, "name"),
                    null, v.get("id").getAsInt(), "vendor_payment", v.get("id").getAsInt(), "approved", null);
            JsonObject data = new JsonObject();
            data.addProperty("transaction_id", tx.get("id").getAsInt());
            data.addProperty("balance", balance(store, v, null));
            return StubServer.Reply.ok("Payment recorded.", data);
        });
        s.on("GET", "api/v1/vendors/{id}/ledger", req -> {
            if (!viewVendors(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            JsonObject v = liveVendor(store, req.intParam("id"));
            if (v == null) return StubServer.Reply.error(404, "Vendor not found.");
            int id = v.get("id").getAsInt();
            List<JsonObject> rows = new java.util.ArrayList<>();
            for (JsonObject t : store.where("transactions", t -> isPayment(t, id))) rows.add(ledgerRow(store, t.deepCopy()));
            for (JsonObject b : store.where("vendor_bills", b -> id == intOr0(b, "vendor_id"))) rows.add(billRow(store, b));
            rows.sort(NEWEST_FIRST);
            JsonObject ledger = new JsonObject();
            ledger.addProperty("current_page", 1);
            ledger.add("data", Store.array(rows));
            ledger.addProperty("last_page", 1);
            ledger.addProperty("total", rows.size());
            JsonObject o = new JsonObject();
            o.add("vendor", vendorJson(store, v, null));
            o.add("ledger", ledger);
            return StubServer.Reply.ok(o);
        });
        s.on("POST", "api/v1/vendors/{id}/ledger", req -> {
            if (!manageVendors(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            JsonObject v = liveVendor(store, req.intParam("id"));
            if (v == null) return StubServer.Reply.error(404, "Vendor not found.");
            if (!"Credit".equalsIgnoreCase(str(req.body, "type")))
                return StubServer.Reply.error(422, "Only bills (type Credit) are recorded here; record payments as a payment.");
            double amount = num(req.body, "amount");
            if (amount <= 0) return StubServer.Reply.error(422, "The amount must be greater than zero.");
            JsonObject project = openProject(store, req.user, intOrNull(req.body, "project_id"));
            if (project == null) return StubServer.Reply.error(422, "Choose a project that is open for entries.");
            Integer categoryId = intOrNull(req.body, "category_id"), unitId = intOrNull(req.body, "unit_id");
            if (categoryId != null && store.find("expense_heads", categoryId) == null)
                return StubServer.Reply.error(422, "The material category does not exist.");
            if (unitId != null && store.find("units", unitId) == null)
                return StubServer.Reply.error(422, "The unit does not exist.");
            JsonObject item = null;
            if (categoryId != null && unitId != null && num(req.body, "quantity") > 0) {
                // Material on credit is material received at the site: it shows in the inventory too.
                item = inventoryRow(store, req.body, project, v.get("id").getAsInt());
            }
            JsonObject bill = bill(store, v, project, amount, req.body, item);
            JsonObject data = new JsonObject();
            data.addProperty("bill_id", bill.get("id").getAsInt());
            data.addProperty("balance", balance(store, v, null));
            return StubServer.Reply.ok("Bill recorded.", data);
        });

        // ── site inventory ──────────────────────────────────────────────────
        s.on("GET", "api/v1/inventory", req -> {
            if (!viewInventory(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            Integer projectId = req.intQuery("project_id");
            List<JsonObject> rows = new java.util.ArrayList<>();
            for (JsonObject it : store.where("inventory", it -> inScope(store, req.user, it, projectId))) rows.add(inventoryJson(store, it));
            rows.sort(NEWEST_FIRST);
            return StubServer.Reply.ok(null, page(rows));
        });
        s.on("GET", "api/v1/inventory/meta", req -> {
            if (!viewInventory(req.user)) return StubServer.Reply.error(403, NO_PERMISSION);
            JsonObject data = new JsonObject();
            JsonArray projects = new JsonArray();
            for (JsonObject p : ProjectsApi.visibleProjects(store, req.user)) if (!MoneyApi.booksClosed(p)) projects.add(ref(p));
            data.add("projects", projects);
            JsonArray categories = new JsonArray();
            for (JsonObject h : store.table("expense_heads")) if (bool(h, "is_material")) categories.add(ref(h));
            data.add("categories", categories);
            JsonArray units = new JsonArray();
            for (JsonObject u : store.table("units")) units.add(ref(u));
            data.add("units", units);
            JsonArray vendors = new JsonArray();
            for (JsonObject v : liveVendors(store)) vendors.add(ref(v));
            data.add("vendors", vendors);
            return StubServer.Reply.ok(null, data);
        });
        s.on("POST", "api/v1/inventory/log", req -> {
            if (!AuthApi.can(req.user, "inventory_manage") && !AuthApi.can(req.user, "debit_manage"))
                return StubServer.Reply.error(403, NO_PERMISSION);
            JsonObject project = openProject(store, req.user, intOrNull(req.body, "project_id"));
            if (project == null) return StubServer.Reply.error(422, "Choose a project that is open for entries.");
            JsonObject category = store.find("expense_heads", intOr0(req.body, "category_id"));
            if (category == null) return StubServer.Reply.error(422, "Choose the material.");
            if (store.find("units", intOr0(req.body, "unit_id")) == null) return StubServer.Reply.error(422, "Choose the unit.");
            double quantity = num(req.body, "quantity"), price = num(req.body, "unit_price"), carriage = num(req.body, "carriage");
            if (quantity <= 0) return StubServer.Reply.error(422, "The quantity must be greater than zero.");
            if (price < 0 || carriage < 0) return StubServer.Reply.error(422, "The price and carriage cannot be negative.");
            Integer vendorId = intOrNull(req.body, "vendor_id");
            JsonObject vendor = vendorId != null ? liveVendor(store, vendorId) : null;
            if (vendorId != null && vendor == null) return StubServer.Reply.error(422, "The supplier does not exist.");
            JsonObject item = inventoryRow(store, req.body, project, vendorId);
            item.addProperty("attachment_path", MoneyApi.saveUpload(store, str(req.body, "attachment_base64"), "inventory"));
            double amount = quantity * price + carriage;
            String message;
            if (vendor != null) {
                bill(store, vendor, project, amount, req.body, item);
                message = "Material logged on " + str(vendor, "name") + "'s account.";
            } else {
                boolean approved = AuthApi.can(req.user, "debit_manage");
                String desc = str(item, "description") != null ? str(item, "description")
                        : "Material: " + str(category, "name") + " × " + fmt(quantity);
                JsonObject tx = debit(store, project, amount, str(item, "date"), desc, category.get("id").getAsInt(), null,
                        "inventory", item.get("id").getAsInt(), approved ? "approved" : "pending", str(item, "attachment_path"));
                item.addProperty("transaction_id", tx.get("id").getAsInt());
                message = approved ? "Material logged." : "Material logged; the payment waits for approval.";
            }
            return StubServer.Reply.ok(message, inventoryJson(store, item));
        });

        // ── workforce ───────────────────────────────────────────────────────
        s.on("GET", "api/v1/workforce", req -> {
            if (!AuthApi.can(req.user, "debit_view") && !AuthApi.can(req.user, "workforce_manage"))
                return StubServer.Reply.error(403, NO_PERMISSION);
            Integer projectId = req.intQuery("project_id");
            List<JsonObject> rows = new java.util.ArrayList<>();
            for (JsonObject w : store.where("workforce", w -> inScope(store, req.user, w, projectId))) {
                JsonObject o = w.deepCopy();
                o.add("project", ref(store.find("projects", intOr0(w, "project_id"))));
                rows.add(o);
            }
            rows.sort(NEWEST_FIRST);
            JsonObject o = new JsonObject();
            o.add("data", page(rows));
            JsonArray heads = new JsonArray();
            for (JsonObject h : store.table("expense_heads")) if (isLabourHead(h)) heads.add(ref(h));
            o.add("labour_heads", heads);
            return StubServer.Reply.ok(o);
        });
        s.on("POST", "api/v1/workforce/entry", req -> {
            if (!AuthApi.can(req.user, "workforce_manage") && !AuthApi.can(req.user, "debit_manage"))
                return StubServer.Reply.error(403, NO_PERMISSION);
            JsonObject project = openProject(store, req.user, intOrNull(req.body, "project_id"));
            if (project == null) return StubServer.Reply.error(422, "Choose a project that is open for entries.");
            String supervisor = trimmed(req.body, "supervisor_name");
            if (supervisor == null) return StubServer.Reply.error(422, "The supervisor name is required.");
            int workers = intOr0(req.body, "worker_count");
            double wage = num(req.body, "daily_wage_per_head");
            if (workers <= 0 || wage <= 0) return StubServer.Reply.error(422, "Enter the workers and the wage per head (above zero).");
            Integer headId = intOrNull(req.body, "expense_head_id");
            if (headId != null && store.find("expense_heads", headId) == null)
                return StubServer.Reply.error(422, "The labour type does not exist.");
            JsonObject w = new JsonObject();
            w.addProperty("date", date(req.body));
            w.addProperty("worker_count", workers);
            w.addProperty("daily_wage_per_head", wage);
            w.addProperty("total_daily_amount", workers * wage);
            w.addProperty("supervisor_name", supervisor);
            w.addProperty("description", trimmed(req.body, "description"));
            w.addProperty("project_id", project.get("id").getAsInt());
            w.addProperty("expense_head_id", headId);
            store.insert("workforce", w);
            // As with a cash purchase, wages entered by a user who cannot manage debits wait for approval.
            boolean approved = AuthApi.can(req.user, "debit_manage");
            String desc = "Labour: " + workers + " workers × " + fmt(wage) + " (" + supervisor + ")"
                    + (str(w, "description") != null ? " · " + str(w, "description") : "");
            JsonObject tx = debit(store, project, workers * wage, str(w, "date"), desc, headId, null,
                    "workforce", w.get("id").getAsInt(), approved ? "approved" : "pending", null);
            w.addProperty("transaction_id", tx.get("id").getAsInt());
            return StubServer.Reply.ok(approved ? "Workforce entry logged." : "Workforce entry logged; the wages wait for approval.", w);
        });
    }

    /** What is owed to vendors, for one project or (null) all: used by the dashboard. */
    public static double dues(Store store, Integer projectId) {
        double due = 0;
        // An advance paid to one vendor does not lower what is owed to the others.
        for (JsonObject v : liveVendors(store)) due += Math.max(0, balance(store, v, projectId));
        return due;
    }

    /**
     * A vendor's outstanding payable: opening balance + bills - approved Debit transactions with
     * its vendor_id. For one project, only that project's bills and payments (the opening balance
     * belongs to no project).
     */
    static double balance(Store store, JsonObject v, Integer projectId) {
        int id = v.get("id").getAsInt();
        double b = projectId == null ? num(v, "opening_balance") : 0;
        for (JsonObject bill : store.table("vendor_bills")) {
            if (intOr0(bill, "vendor_id") == id && (projectId == null || intOr0(bill, "project_id") == projectId)) b += num(bill, "amount");
        }
        for (JsonObject t : store.table("transactions")) {
            if (isPayment(t, id) && (projectId == null || intOr0(t, "project_id") == projectId)) b -= num(t, "amount");
        }
        return b;
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator
            .comparing((JsonObject o) -> String.valueOf(str(o, "date")))
            .thenComparing(o -> String.valueOf(str(o, "created_at")))
            .thenComparing(o -> Math.abs(intOr0(o, "id")))
            .reversed();

    /** The vendors module as the profile gives it: debit view or manage, for unrestricted users. */
    private static boolean viewVendors(JsonObject u) {
        return AuthApi.can(u, "debit_view") && AuthApi.allowedProjects(u).size() == 0;
    }

    private static boolean manageVendors(JsonObject u) {
        return AuthApi.can(u, "debit_manage") && AuthApi.allowedProjects(u).size() == 0;
    }

    private static boolean viewInventory(JsonObject u) {
        return AuthApi.can(u, "debit_view") || AuthApi.can(u, "inventory_manage");
    }

    private static boolean isPayment(JsonObject t, int vendorId) {
        return intOr0(t, "vendor_id") == vendorId && "Debit".equals(str(t, "type")) && "approved".equals(str(t, "status"));
    }

    /** A labour head: a non-material expense head named for labour or wages, or with the labour icon. */
    private static boolean isLabourHead(JsonObject h) {
        String name = String.valueOf(str(h, "name")).toLowerCase();
        return !bool(h, "is_material") && (name.matches(".*(labou?r|wage).*") || "engineering".equals(str(h, "icon")));
    }

    private static List<JsonObject> liveVendors(Store store) {
        return store.where("vendors", v -> str(v, "deleted_at") == null);
    }

    private static JsonObject liveVendor(Store store, int id) {
        JsonObject v = store.find("vendors", id);
        return v != null && str(v, "deleted_at") == null ? v : null;
    }

    private static JsonObject vendorJson(Store store, JsonObject v, Integer projectId) {
        JsonObject o = v.deepCopy();
        o.addProperty("balance", balance(store, v, projectId));
        return o;
    }

    /** The project when it exists, the user may see it and its books are open; otherwise null. */
    private static JsonObject openProject(Store store, JsonObject user, Integer id) {
        if (id == null) return null;
        for (JsonObject p : ProjectsApi.visibleProjects(store, user)) {
            if (p.get("id").getAsInt() == id) return MoneyApi.booksClosed(p) ? null : p;
        }
        return null;
    }

    private static boolean inScope(Store store, JsonObject user, JsonObject row, Integer projectId) {
        int pid = intOr0(row, "project_id");
        if (projectId != null && pid != projectId) return false;
        for (JsonObject p : ProjectsApi.visibleProjects(store, user)) if (p.get("id").getAsInt() == pid) return true;
        return false;
    }

    private static JsonObject debit(Store store, JsonObject project, double amount, String date, String description,
                                    Integer headId, Integer vendorId, String relatedType, Integer relatedId,
                                    String status, String attachment) {
        JsonObject t = new JsonObject();
        t.addProperty("project_id", project.get("id").getAsInt());
        t.addProperty("type", "Debit");
        t.addProperty("amount", amount);
        t.addProperty("date", date);
        t.addProperty("description", description);
        t.addProperty("expense_head_id", headId);
        t.add("investor_id", null);
        t.addProperty("vendor_id", vendorId);
        t.add("payment_method", null);
        t.add("payer", null);
        t.addProperty("related_type", relatedType);
        t.addProperty("related_id", relatedId);
        t.addProperty("attachment_path", attachment);
        t.addProperty("status", status);
        return store.insert("transactions", t);
    }

    private static JsonObject bill(Store store, JsonObject vendor, JsonObject project, double amount, JsonObject body, JsonObject item) {
        JsonObject b = new JsonObject();
        b.addProperty("vendor_id", vendor.get("id").getAsInt());
        b.addProperty("project_id", project.get("id").getAsInt());
        b.addProperty("amount", amount);
        b.addProperty("date", date(body));
        b.addProperty("description", trimmed(body, "description"));
        b.addProperty("category_id", intOrNull(body, "category_id"));
        b.addProperty("unit_id", intOrNull(body, "unit_id"));
        b.addProperty("quantity", num(body, "quantity"));
        b.addProperty("unit_price", num(body, "unit_price"));
        b.addProperty("carriage", num(body, "carriage"));
        b.addProperty("inventory_id", item != null ? item.get("id").getAsInt() : null);
        store.insert("vendor_bills", b);
        if (item != null) item.addProperty("bill_id", b.get("id").getAsInt());
        return b;
    }

    private static JsonObject inventoryRow(Store store, JsonObject body, JsonObject project, Integer vendorId) {
        JsonObject it = new JsonObject();
        it.addProperty("date", date(body));
        it.addProperty("category_id", intOrNull(body, "category_id"));
        it.addProperty("description", trimmed(body, "description"));
        it.addProperty("quantity", num(body, "quantity"));
        it.addProperty("unit_id", intOrNull(body, "unit_id"));
        it.addProperty("unit_price", num(body, "unit_price"));
        it.addProperty("carriage", num(body, "carriage"));
        it.addProperty("vendor_id", vendorId);
        it.addProperty("project_id", project.get("id").getAsInt());
        it.add("attachment_path", null);
        return store.insert("inventory", it);
    }

    /**
     * An inventory item as the app reads it. A cash purchase takes its status from its debit, and
     * its voucher (transaction_id) only once the debit is approved; material on a supplier's
     * account is a bill and needs no approval.
     */
    private static JsonObject inventoryJson(Store store, JsonObject it) {
        JsonObject o = it.deepCopy();
        o.add("category", ref(store.find("expense_heads", intOr0(it, "category_id"))));
        o.add("unit", ref(store.find("units", intOr0(it, "unit_id"))));
        o.add("vendor", ref(store.find("vendors", intOr0(it, "vendor_id"))));
        o.add("project", ref(store.find("projects", intOr0(it, "project_id"))));
        JsonObject tx = intOrNull(it, "transaction_id") != null ? store.find("transactions", intOr0(it, "transaction_id")) : null;
        boolean pending = tx != null && !"approved".equals(str(tx, "status"));
        o.addProperty("status", pending ? "pending" : "approved");
        o.addProperty("transaction_id", tx != null && !pending ? tx.get("id").getAsInt() : null);
        return o;
    }

    /** A ledger transaction with the nested head and project the app's LedgerAdapter shows. */
    private static JsonObject ledgerRow(Store store, JsonObject t) {
        JsonObject head = intOrNull(t, "expense_head_id") != null ? store.find("expense_heads", intOr0(t, "expense_head_id")) : null;
        t.add("expense_head", head != null ? head.deepCopy() : null);
        t.add("project", ref(store.find("projects", intOr0(t, "project_id"))));
        return t;
    }

    /**
     * A bill as a statement row: type Credit (money the vendor is owed), its material as the head.
     * Its id is the bill's id negated, so the row's voucher, edit and delete actions, which act on
     * transactions, find nothing instead of another record with the same id.
     */
    private static JsonObject billRow(Store store, JsonObject b) {
        JsonObject t = new JsonObject();
        t.addProperty("id", -b.get("id").getAsInt());
        t.addProperty("date", str(b, "date"));
        t.addProperty("type", "Credit");
        t.addProperty("amount", num(b, "amount"));
        JsonObject unit = store.find("units", intOr0(b, "unit_id"));
        String material = num(b, "quantity") > 0
                ? fmt(num(b, "quantity")) + (unit != null ? " " + str(unit, "name") : "") + " @ " + fmt(num(b, "unit_price"))
                + (num(b, "carriage") > 0 ? " + carriage " + fmt(num(b, "carriage")) : "") : null;
        String desc = str(b, "description");
        t.addProperty("description", material == null ? (desc != null ? desc : "Bill")
                : "Bill: " + material + (desc != null ? " · " + desc : ""));
        t.addProperty("expense_head_id", intOrNull(b, "category_id"));
        t.addProperty("project_id", intOr0(b, "project_id"));
        t.addProperty("vendor_id", intOr0(b, "vendor_id"));
        t.addProperty("related_type", "vendor_bill");
        t.addProperty("related_id", b.get("id").getAsInt());
        t.addProperty("status", "approved");
        t.addProperty("created_at", str(b, "created_at"));
        return ledgerRow(store, t);
    }

    private static JsonObject page(List<JsonObject> rows) {
        JsonObject p = new JsonObject();
        p.addProperty("current_page", 1);
        p.add("data", Store.array(rows));
        p.addProperty("last_page", 1);
        p.addProperty("total", rows.size());
        return p;
    }

    /** {id, name} of a record, or JSON null. */
    private static JsonElement ref(JsonObject row) {
        if (row == null) return com.google.gson.JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("id", row.get("id").getAsInt());
        o.addProperty("name", str(row, "name"));
        return o;
    }

    private static int intOr0(JsonObject o, String key) {
        Integer i = intOrNull(o, key);
        return i != null ? i : 0;
    }

    private static String trimmed(JsonObject o, String key) {
        String v = str(o, key);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static String date(JsonObject body) {
        String d = trimmed(body, "date");
        return d != null ? d : Store.today();
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}

/*
 * Part of the stand-in REST server (see StubServer): the in-memory records, one table of JSON
 * objects per kind, seeded from seed.json at each start. Every row has id and created_at.
 *
 * Tables shared between the Api classes (JSON names as the app's Models use them):
 * - users: name, email, password, phone, role (admin|manager|accountant|viewer), status
 *   (active|inactive), allowed_projects [int], perm_<permission> flags as UsersActivity sends them.
 * - activity_logs: action, description, user_id, user_name (the actor's name when written).
 * - projects: name, project_type ("Internal Asset" = company project, else client project),
 *   status, location, category, description, client_name, client_phone, total_budget, start_date,
 *   end_date, company_id; lifecycle lists and settlement fields are ProjectsApi's own.
 * - expense_heads: name, is_material, icon.
 * - transactions, the ledger: project_id, type ("Credit"|"Debit"), amount, date, description,
 *   expense_head_id, investor_id, vendor_id, payment_method, payer, related_type, related_id,
 *   attachment_path, status ("approved"|"pending"; only approved rows count anywhere). Every money
 *   movement of any area that reaches a project's books is a row here, tagged by related_type:
 *   client_payment, vendor_payment, inventory, workforce, investor.
 * - vendors, vendor_bills: a vendor's balance is opening_balance + its bills - its approved
 *   Debit transactions with vendor_id.
 * - investor_entries, an investor's movements: investor_id, kind (deposit | payout | invest |
 *   take_back | settlement), amount, project_id, date, details, transaction_id (entries made
 *   from one credit share it), and for settlement: capital, profit (amount = capital + profit,
 *   back with the company).
 * - company_account: direction (in|out), amount, date, description, project_id.
 * - client_payments, companies, inventory, workforce: their Api's own.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class Store {
    /** The seed as read, for the parts that are not records (company, templates, release). */
    public final JsonObject seed;
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();

    Store(JsonObject seed) {
        this.seed = seed;
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("tables").entrySet()) {
            for (JsonElement row : e.getValue().getAsJsonArray()) insert(e.getKey(), row.getAsJsonObject().deepCopy());
        }
    }

    static Store seeded() {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("seed.json could not be read", e);
        }
    }

    public List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a record, giving it the next id (unless it has one) and a created_at stamp. */
    public JsonObject insert(String name, JsonObject row) {
        int id = row.has("id") ? row.get("id").getAsInt() : lastIds.getOrDefault(name, 0) + 1;
        lastIds.put(name, Math.max(id, lastIds.getOrDefault(name, 0)));
        row.addProperty("id", id);
        if (!row.has("created_at")) row.addProperty("created_at", now());
        table(name).add(row);
        return row;
    }

    public JsonObject find(String name, int id) {
        for (JsonObject row : table(name)) if (row.get("id").getAsInt() == id) return row;
        return null;
    }

    public List<JsonObject> where(String name, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : table(name)) if (test.test(row)) out.add(row);
        return out;
    }

    public boolean remove(String name, int id) {
        return table(name).removeIf(row -> row.get("id").getAsInt() == id);
    }

    // ── sessions ────────────────────────────────────────────────────────────

    public String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsInt());
        return token;
    }

    public void dropToken(String token) {
        tokens.remove(token);
    }

    /** The active user a live token belongs to, or null. */
    public JsonObject userForToken(String token) {
        Integer id = tokens.get(token);
        JsonObject user = id != null ? find("users", id) : null;
        return user != null && "active".equalsIgnoreCase(str(user, "status")) ? user : null;
    }

    /** The name of the record a path names directly (users/5), or null; read before a delete removes it. */
    String recordName(StubServer.Req req) {
        String[] parts = req.path.replaceFirst("^api/v1/", "").split("/");
        return parts.length > 1 && parts[1].matches("\\d+") && tables.containsKey(parts[0])
                ? str(find(parts[0], Integer.parseInt(parts[1])), "name") : null;
    }

    /**
     * Records who changed what, for the activity logs: the path's resource, record id and
     * sub-action (users/5/toggle), the record's name (the body's, else recordName from before the
     * change), the reply's own message, and the actor's name.
     */
    void logActivity(StubServer.Req req, StubServer.Reply reply, String recordName) {
        String[] parts = req.path.replaceFirst("^api/v1/", "").split("/");
        int at = 0;
        while (at < parts.length && !parts[at].matches("\\d+")) at++;
        String resource = String.join(" ", Arrays.copyOfRange(parts, 0, at)).replace('-', ' ');
        Integer id = at < parts.length ? Integer.valueOf(parts[at]) : null;
        String sub = at + 1 < parts.length
                ? String.join(" ", Arrays.copyOfRange(parts, at + 1, parts.length)).replace('-', ' ') : null;
        String verb = "DELETE".equals(req.method) ? "deleted" : "PUT".equals(req.method) || "PATCH".equals(req.method)
                ? "updated" : "created";
        String action = "logout".equals(resource) ? "signed out" : resource + " " + (sub != null ? sub : verb);
        String label = null, message = null;
        try {
            label = str(req.body, "name");
            if (label == null) label = recordName;
            message = str(JsonParser.parseString(new String(reply.bytes, StandardCharsets.UTF_8)).getAsJsonObject(), "message");
        } catch (Exception ignored) {}
        String what = "logout".equals(resource) ? "signed out"
                : (sub != null ? sub + " on" : verb) + " " + resource + (id != null ? " #" + id : "")
                + (label != null ? " \"" + label + "\"" : "") + (message != null ? ": " + message : "");
        JsonObject log = new JsonObject();
        log.addProperty("action", action);
        log.addProperty("description", str(req.user, "name") + " " + what);
        log.addProperty("user_id", req.user.get("id").getAsInt());
        log.addProperty("user_name", str(req.user, "name"));
        insert("activity_logs", log);
    }

    // ── small readers shared by the Api classes ─────────────────────────────

    public static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    public static double num(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Integer intOrNull(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? (int) o.get(key).getAsDouble() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) a.add(r);
        return a;
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}

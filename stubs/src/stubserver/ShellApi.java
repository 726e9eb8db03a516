/*
 * Part of the stand-in REST server (see StubServer): main shell, dashboard and app updates.
 *
 * The dashboard's figures are computed on each call from the stored projects and approved
 * transactions of the scope (one project, or every project the user may see):
 * - total_credits / total_debits: sums of Credit / Debit amounts; cash_in_hand = credits - debits.
 * - total_land_cost (= plot_cost): debits on an expense head whose name holds "land" or "plot";
 *   construction_cost: the other debits; capital_executed: all debits.
 * - expected_budget: sum of the projects' total_budget; remaining_budget = expected - executed;
 *   budget_used_percent = executed / expected * 100 (0 without a budget).
 * - active_projects_count and capital_by_project: projects whose status is active or Active Site (or unset),
 *   finishing or snagging; each one's capital is its debits.
 * - vendor_due_total: VendorsApi.dues; top_categories: debits by expense head, largest five;
 *   recent_activities: the latest ten transactions; cash_flow: credits and debits per day
 *   (duration < 0, last N days) or per month (N > 0 months, 0 = since the first record).
 * The release (GET api/v1/app/latest) comes from seed.json's "release"; its file is served from
 * stubs/data, with size and SHA-256 computed from the file's bytes.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Store.intOrNull;
import static stubserver.Store.num;
import static stubserver.Store.str;

public final class ShellApi {
    private ShellApi() {}

    /** Cash-flow periods offered to the app: negative = days, 0 = lifetime, positive = months. */
    private static final int[] DURATIONS = {-7, -15, -30, 3, 6, 12, 0};

    static void register(StubServer s) {
        Store store = s.store;
        s.on("GET", "api/v1/dashboard/metrics", req -> {
            if (!AuthApi.can(req.user, "dashboard_view")) {
                return StubServer.Reply.error(403, "You do not have permission to view the dashboard.");
            }
            Integer projectId = req.intQuery("project_id");
            List<JsonObject> projects = ProjectsApi.visibleProjects(store, req.user);
            if (projectId != null) {
                JsonObject p = null;
                for (JsonObject candidate : projects) if (candidate.get("id").getAsInt() == projectId) p = candidate;
                if (p == null) return StubServer.Reply.error(404, "Project not found or not accessible.");
                projects = List.of(p);
            }
            Integer duration = req.intQuery("duration");
            return StubServer.Reply.ok(null, metrics(store, req.user, projects, projectId,
                    duration != null ? duration : -15));
        });
        s.onOpen("GET", "api/v1/app/latest", req -> {
            JsonObject release = store.seed.getAsJsonObject("release");
            byte[] file = release != null ? releaseFile(release) : null;
            if (file == null) return StubServer.Reply.ok("No app version has been published yet.", null);
            JsonObject data = new JsonObject();
            data.addProperty("version_code", release.get("version_code").getAsLong());
            data.addProperty("version_name", str(release, "version_name"));
            data.addProperty("notes", str(release, "notes"));
            data.addProperty("file_size", file.length);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) sha.append(String.format("%02x", b));
            data.addProperty("sha256", sha.toString());
            data.addProperty("download_url", s.baseUrl() + "api/v1/app/download");
            return StubServer.Reply.ok(null, data);
        });
        s.onOpen("GET", "api/v1/app/download", req -> {
            JsonObject release = store.seed.getAsJsonObject("release");
            byte[] file = release != null ? releaseFile(release) : null;
            if (file == null) return StubServer.Reply.error(404, "No app version has been published yet.");
            return new StubServer.Reply(200, "application/vnd.android.package-archive", file);
        });
    }

    /** The bytes of the release's file in stubs/data, or null when there is none. */
    private static byte[] releaseFile(JsonObject release) throws Exception {
        String name = str(release, "file");
        if (name == null || !release.has("version_code")) return null;
        try (InputStream in = ShellApi.class.getResourceAsStream("/" + name)) {
            return in != null ? in.readAllBytes() : null;
        }
    }

    private static boolean running(JsonObject project) {
        String status = str(project, "status");
        String s = status == null ? "" : status.trim().toLowerCase(Locale.US);
        return s.isEmpty() || s.equals("active") || s.equals("active site") || s.equals("finishing") || s.equals("snagging");
    }

    private static JsonObject metrics(Store store, JsonObject user, List<JsonObject> projects,
                                      Integer projectId, int duration) {
        Map<Integer, JsonObject> byId = new LinkedHashMap<>();
        for (JsonObject p : projects) byId.put(p.get("id").getAsInt(), p);
        boolean everything = projectId == null && AuthApi.allowedProjects(user).size() == 0;
        List<JsonObject> txs = store.where("transactions", t -> "approved".equalsIgnoreCase(str(t, "status"))
                && (everything || byId.containsKey(intOrNull(t, "project_id"))));

        double credits = 0, debits = 0, land = 0;
        Map<String, Double> byHead = new LinkedHashMap<>();
        Map<Integer, Double> spentByProject = new LinkedHashMap<>();
        for (JsonObject t : txs) {
            double amount = num(t, "amount");
            if ("Credit".equalsIgnoreCase(str(t, "type"))) {
                credits += amount;
                continue;
            }
            if (!"Debit".equalsIgnoreCase(str(t, "type"))) continue;
            debits += amount;
            Integer headId = intOrNull(t, "expense_head_id");
            JsonObject head = headId != null ? store.find("expense_heads", headId) : null;
            String headName = head != null && str(head, "name") != null ? str(head, "name") : "General";
            if (ProjectsApi.isLandHead(store, headId)) land += amount;
            byHead.merge(headName, amount, Double::sum);
            Integer pid = intOrNull(t, "project_id");
            if (pid != null) spentByProject.merge(pid, amount, Double::sum);
        }

        double budget = 0;
        int active = 0;
        JsonArray capitalRows = new JsonArray();
        double capitalTotal = 0;
        for (JsonObject p : projects) {
            budget += num(p, "total_budget");
            if (!running(p)) continue;
            active++;
            double spent = spentByProject.getOrDefault(p.get("id").getAsInt(), 0.0);
            if (spent <= 0) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", p.get("id").getAsInt());
            row.addProperty("name", str(p, "name"));
            row.addProperty("amount", spent);
            capitalRows.add(row);
            capitalTotal += spent;
        }

        JsonObject d = new JsonObject();
        d.addProperty("scope", projectId != null ? "project" : "global");
        d.addProperty("total_credits", credits);
        d.addProperty("total_debits", debits);
        d.addProperty("cash_in_hand", credits - debits);
        d.addProperty("total_land_cost", land);
        d.addProperty("plot_cost", land);
        d.addProperty("construction_cost", debits - land);
        d.addProperty("capital_executed", debits);
        d.addProperty("active_projects_count", active);
        d.addProperty("vendor_due_total", VendorsApi.dues(store, projectId));
        d.addProperty("expected_budget", budget);
        d.addProperty("remaining_budget", budget - debits);
        d.addProperty("budget_used_percent", budget > 0 ? debits / budget * 100 : 0);
        d.add("can_see_funds", AuthApi.profile(store, user).get("can_see_funds"));
        if (projectId != null) d.add("investors", ProjectsApi.projectInvestors(store, projects.get(0)));

        JsonObject capital = new JsonObject();
        capital.addProperty("total", capitalTotal);
        capital.add("projects", capitalRows);
        d.add("capital_by_project", capital);

        JsonArray top = new JsonArray();
        byHead.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(5)
                .forEach(e -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", e.getKey());
                    o.addProperty("amount", e.getValue());
                    top.add(o);
                });
        d.add("top_categories", top);
        d.add("cash_flow", cashFlow(txs, duration));

        List<JsonObject> recent = new ArrayList<>(txs);
        recent.sort(Comparator.comparing((JsonObject t) -> String.valueOf(str(t, "date")))
                .thenComparing(t -> t.get("id").getAsInt()).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject t : recent.subList(0, Math.min(10, recent.size()))) rows.add(withRelations(store, t));
        d.add("recent_activities", rows);
        return d;
    }

    /** A transaction as the ledger rows read it, with its expense head, project and investor. */
    private static JsonObject withRelations(Store store, JsonObject t) {
        JsonObject o = t.deepCopy();
        Integer head = intOrNull(t, "expense_head_id"), project = intOrNull(t, "project_id"),
                investor = intOrNull(t, "investor_id");
        if (head != null && store.find("expense_heads", head) != null) o.add("expense_head", store.find("expense_heads", head));
        if (project != null && store.find("projects", project) != null) {
            JsonObject p = new JsonObject();
            p.addProperty("id", project);
            p.addProperty("name", str(store.find("projects", project), "name"));
            o.add("project", p);
        }
        if (investor != null && store.find("investors", investor) != null) {
            JsonObject i = new JsonObject();
            i.addProperty("id", investor);
            i.addProperty("name", str(store.find("investors", investor), "name"));
            o.add("investor", i);
        }
        return o;
    }

    private static JsonObject cashFlow(List<JsonObject> txs, int duration) {
        boolean perDay = duration < 0;
        SimpleDateFormat key = new SimpleDateFormat(perDay ? "yyyy-MM-dd" : "yyyy-MM", Locale.US);
        SimpleDateFormat label = new SimpleDateFormat(perDay ? "dd MMM" : "MMM yy", Locale.US);
        Calendar cal = Calendar.getInstance();
        int buckets = Math.min(Math.abs(duration), perDay ? 366 : 120);
        if (duration == 0) {
            // Lifetime: every month from the earliest record's month to this one.
            String first = null;
            for (JsonObject t : txs) {
                String date = str(t, "date");
                if (date != null && date.length() >= 7 && (first == null || date.compareTo(first) < 0)) first = date;
            }
            buckets = 1;
            if (first != null) {
                int months = (cal.get(Calendar.YEAR) - Integer.parseInt(first.substring(0, 4))) * 12
                        + cal.get(Calendar.MONTH) + 1 - Integer.parseInt(first.substring(5, 7));
                buckets = Math.max(1, Math.min(months + 1, 120));
            }
        }
        cal.add(perDay ? Calendar.DAY_OF_MONTH : Calendar.MONTH, -(buckets - 1));
        Map<String, JsonObject> points = new LinkedHashMap<>();
        for (int i = 0; i < buckets; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("month", label.format(cal.getTime()));
            p.addProperty("in", 0);
            p.addProperty("out", 0);
            points.put(key.format(cal.getTime()), p);
            cal.add(perDay ? Calendar.DAY_OF_MONTH : Calendar.MONTH, 1);
        }
        for (JsonObject t : txs) {
            String date = str(t, "date");
            JsonObject p = date != null && date.length() >= 10 ? points.get(date.substring(0, perDay ? 10 : 7)) : null;
            if (p == null) continue;
            String side = "Credit".equalsIgnoreCase(str(t, "type")) ? "in" : "Debit".equalsIgnoreCase(str(t, "type")) ? "out" : null;
            if (side != null) p.addProperty(side, p.get(side).getAsDouble() + num(t, "amount"));
        }
        JsonObject flow = new JsonObject();
        flow.addProperty("per", perDay ? "day" : "month");
        flow.addProperty("duration", duration);
        JsonArray options = new JsonArray();
        for (int value : DURATIONS) {
            JsonObject o = new JsonObject();
            o.addProperty("value", value);
            o.addProperty("label", value < 0 ? "Last " + -value + " days" : value == 0 ? "Lifetime" : "Last " + value + " months");
            options.add(o);
        }
        flow.add("options", options);
        JsonArray list = new JsonArray();
        for (JsonElement p : points.values()) list.add(p);
        flow.add("points", list);
        return flow;
    }
}

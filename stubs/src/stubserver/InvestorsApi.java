/*
 * Part of the stand-in REST server (see StubServer): investors and companies.
 *
 * An investor's account is replayed from their investor_entries (see Store), oldest first:
 * deposit adds to the money waiting with the company, payout takes it out, invest moves it into
 * a project, take_back moves it back, settlement returns a project's capital plus profit. A
 * share in a company project follows the capital paid for it (capital / project cost), or the
 * equity set for it in this class's own table investor_equity (investor_id, project_id, share,
 * date) where that is higher; the part not yet paid for is "unpaid".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import static stubserver.Store.intOrNull;
import static stubserver.Store.num;
import static stubserver.Store.str;

public final class InvestorsApi {
    private InvestorsApi() {}

    static void register(StubServer s) {
        Store store = s.store;
        s.on("GET", "api/v1/investors", req -> {
            if (!AuthApi.can(req.user, "investors_view")) return denied();
            JsonArray data = new JsonArray();
            double invested = 0, paid = 0, held = 0, profit = 0;
            for (JsonObject inv : store.table("investors")) {
                Journey j = new Journey(store, inv, null);
                JsonObject row = j.investorRow();
                row.addProperty("projects", j.projectRows().size());
                data.add(row);
                invested += j.inProjects;
                paid += j.withdrawn;
                held += j.withCompany;
                profit += j.profit - j.loss;
            }
            JsonObject totals = new JsonObject();
            totals.addProperty("investors", data.size());
            totals.addProperty("invested", money(invested));
            totals.addProperty("paid", money(paid));
            totals.addProperty("held", money(held));
            totals.addProperty("profit", money(profit));
            JsonObject o = new JsonObject();
            o.add("data", data);
            o.add("totals", totals);
            o.add("open_projects", openProjects(store, req.user, 0));
            o.addProperty("can_manage", AuthApi.can(req.user, "investors_manage"));
            return StubServer.Reply.ok(o);
        });
        s.on("POST", "api/v1/investors", req -> {
            if (!AuthApi.can(req.user, "investors_manage")) return denied();
            if (blank(str(req.body, "name"))) return StubServer.Reply.error(422, "The name field is required.");
            JsonObject inv = new JsonObject();
            copyProfile(req.body, inv);
            inv.addProperty("status", "Active");
            store.insert("investors", inv);
            return StubServer.Reply.ok("Investor registered.", inv);
        });
        s.on("GET", "api/v1/investors/{id}", req -> {
            if (!AuthApi.can(req.user, "investors_view")) return denied();
            JsonObject inv = store.find("investors", req.intParam("id"));
            if (inv == null) return StubServer.Reply.error(404, "Investor not found.");
            Journey j = new Journey(store, inv, null);
            JsonArray projects = j.projectRows();
            int settled = 0;
            for (int i = 0; i < projects.size(); i++)
                if (projects.get(i).getAsJsonObject().get("settled").getAsBoolean()) settled++;
            JsonObject summary = new JsonObject();
            summary.addProperty("projects", projects.size());
            summary.addProperty("settled_projects", settled);
            summary.addProperty("invested", money(j.inProjects));
            summary.addProperty("total", money(j.withCompany + j.inProjects));
            summary.addProperty("profit", money(j.profit));
            summary.addProperty("loss", money(j.loss));
            summary.addProperty("net_profit", money(j.profit - j.loss));
            summary.addProperty("return_pct", j.returnPct());
            String since = j.since();
            summary.addProperty("since", since);
            summary.addProperty("years", since == null ? 0
                    : Math.round(ChronoUnit.DAYS.between(LocalDate.parse(since), LocalDate.now()) / 365.25 * 10) / 10.0);
            summary.addProperty("available", money(j.withCompany));
            summary.addProperty("withdrawn", money(j.withdrawn));
            summary.addProperty("deposited", money(j.deposited));
            JsonObject o = new JsonObject();
            o.add("investor", j.investorRow());
            o.add("summary", summary);
            o.add("projects", projects);
            o.add("steps", j.steps);
            o.add("open_projects", openProjects(store, req.user, inv.get("id").getAsInt()));
            o.addProperty("can_manage", AuthApi.can(req.user, "investors_manage"));
            o.addProperty("can_delete_entries", AuthApi.isAdmin(req.user));
            return StubServer.Reply.ok(o);
        });
        s.on("PUT", "api/v1/investors/{id}", req -> {
            if (!AuthApi.can(req.user, "investors_manage")) return denied();
            JsonObject inv = store.find("investors", req.intParam("id"));
            if (inv == null) return StubServer.Reply.error(404, "Investor not found.");
            if (blank(str(req.body, "name"))) return StubServer.Reply.error(422, "The name field is required.");
            copyProfile(req.body, inv);
            if (!blank(str(req.body, "status"))) inv.addProperty("status", str(req.body, "status"));
            return StubServer.Reply.ok("Investor updated.", inv);
        });
        s.on("DELETE", "api/v1/investors/{id}", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Only an administrator can delete an investor.");
            int id = req.intParam("id");
            if (store.find("investors", id) == null) return StubServer.Reply.error(404, "Investor not found.");
            if (!store.where("investor_entries", e -> Objects.equals(intOrNull(e, "investor_id"), id)).isEmpty()
                    || !store.where("transactions", t -> Objects.equals(intOrNull(t, "investor_id"), id)).isEmpty())
                return StubServer.Reply.error(422, "This investor has account history and cannot be deleted. Mark them Inactive instead.");
            store.table("investor_equity").removeIf(q -> Objects.equals(intOrNull(q, "investor_id"), id));
            store.remove("investors", id);
            return StubServer.Reply.ok("Investor deleted.", null);
        });
        for (String kind : new String[]{"deposit", "withdraw", "invest", "return"})
            s.on("POST", "api/v1/investors/{id}/" + kind, req -> move(store, req, kind));
        s.on("POST", "api/v1/investors/{id}/assign-project", req -> {
            if (!AuthApi.can(req.user, "investors_manage")) return denied();
            JsonObject inv = store.find("investors", req.intParam("id"));
            if (inv == null) return StubServer.Reply.error(404, "Investor not found.");
            JsonObject p = openCompanyProject(store, intOrNull(req.body, "project_id"));
            if (p == null) return StubServer.Reply.error(422, "Pick an open company project.");
            double share = num(req.body, "share_percentage");
            if (share < 0 || share > 100) return StubServer.Reply.error(422, "Enter a share between 0 and 100.");
            int id = inv.get("id").getAsInt(), pid = p.get("id").getAsInt();
            JsonObject room = room(store, p, id);
            if (share + num(room, "others") > 100.0001)
                return StubServer.Reply.error(422, "Only " + pct(100 - num(room, "others")) + " of " + str(p, "name")
                        + " is open: the other investors own " + pct(num(room, "others")) + ".");
            double cost = num(p, "total_budget"), paid = cost > 0 ? capitalIn(store, id, pid) / cost * 100 : 0;
            if (share < paid - 0.0001)
                return StubServer.Reply.error(422, "The capital already paid buys " + pct(paid) + " of " + str(p, "name")
                        + "; take capital back to lower the share.");
            store.table("investor_equity").removeIf(q -> Objects.equals(intOrNull(q, "investor_id"), id)
                    && Objects.equals(intOrNull(q, "project_id"), pid));
            JsonObject q = new JsonObject();
            q.addProperty("investor_id", id);
            q.addProperty("project_id", pid);
            q.addProperty("share", share);
            q.addProperty("date", Store.today());
            store.insert("investor_equity", q);
            return StubServer.Reply.ok("Equity in " + str(p, "name") + " set to " + pct(share) + ".", null);
        });
        s.on("DELETE", "api/v1/investors/entries/{entryId}", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Only an administrator can delete journal entries.");
            JsonObject e = store.find("investor_entries", req.intParam("entryId"));
            if (e == null) return StubServer.Reply.error(404, "Entry not found.");
            if ("settlement".equals(str(e, "kind")))
                return StubServer.Reply.error(422, "Entries of a project settlement cannot be deleted.");
            Integer tx = intOrNull(e, "transaction_id");
            List<JsonObject> group = tx == null ? List.of(e)
                    : store.where("investor_entries", x -> tx.equals(intOrNull(x, "transaction_id")));
            JsonObject inv = store.find("investors", intOrNull(e, "investor_id"));
            if (inv != null && new Journey(store, inv, group::contains).lowest < -0.5)
                return StubServer.Reply.error(422, "Deleting this would take the account below zero; delete the later steps first.");
            for (JsonObject x : group) store.remove("investor_entries", x.get("id").getAsInt());
            if (tx != null) store.remove("transactions", tx);
            return StubServer.Reply.ok(group.size() == 1 ? "Entry deleted."
                    : group.size() + " entries deleted with their credit.", null);
        });
        s.on("GET", "api/v1/investors/{id}/export", req -> {
            if (!AuthApi.can(req.user, "investors_view")) return denied();
            JsonObject inv = store.find("investors", req.intParam("id"));
            if (inv == null) return StubServer.Reply.error(404, "Investor not found.");
            StringBuilder csv = new StringBuilder("Date,Step,Project,Share %,Money in,Money out,With company,In projects,Total,Details\n");
            for (com.google.gson.JsonElement el : new Journey(store, inv, null).steps) {
                JsonObject st = el.getAsJsonObject();
                csv.append(String.join(",", cell(str(st, "date")), cell(str(st, "step")), cell(str(st, "project")),
                        figure(st, "share"), figure(st, "in"), figure(st, "out"), figure(st, "with_company"),
                        figure(st, "in_projects"), figure(st, "total"), cell(str(st, "details")))).append('\n');
            }
            return StubServer.Reply.text("text/csv; charset=utf-8", csv.toString());
        });

        s.on("GET", "api/v1/companies", req -> {
            if (!AuthApi.can(req.user, "projects_view")) return denied();
            JsonArray data = new JsonArray();
            for (JsonObject c : store.table("companies")) {
                JsonObject row = c.deepCopy();
                row.addProperty("projects_count", store.where("projects",
                        p -> Objects.equals(intOrNull(p, "company_id"), c.get("id").getAsInt())).size());
                data.add(row);
            }
            return StubServer.Reply.ok(null, data);
        });
    }

    /** Receive (optionally straight into a project), pay out, invest waiting money, take capital back. */
    private static StubServer.Reply move(Store store, StubServer.Req req, String kind) {
        if (!AuthApi.can(req.user, "investors_manage")) return denied();
        JsonObject inv = store.find("investors", req.intParam("id"));
        if (inv == null) return StubServer.Reply.error(404, "Investor not found.");
        double amount = num(req.body, "amount");
        if (amount < 1) return StubServer.Reply.error(422, "Enter an amount.");
        int id = inv.get("id").getAsInt();
        String date = blank(str(req.body, "date")) ? Store.today() : str(req.body, "date");
        String details = join(str(req.body, "payment_method"),
                blank(str(req.body, "reference_no")) ? null : "Ref " + str(req.body, "reference_no"), str(req.body, "notes"));
        Integer projectId = intOrNull(req.body, "project_id");
        double waiting = new Journey(store, inv, null).withCompany;
        String name = str(inv, "name");

        if (kind.equals("withdraw")) {
            if (amount > waiting + 0.5) return onlyWaiting(waiting);
            entry(store, id, "payout", amount, null, date, details, null);
            return StubServer.Reply.ok(rs(amount) + " paid to " + name + ".", null);
        }
        if (kind.equals("return")) {
            JsonObject p = projectId == null ? null : store.find("projects", projectId);
            if (p == null) return StubServer.Reply.error(422, "Pick a project.");
            if (!store.where("investor_entries", e -> "settlement".equals(str(e, "kind"))
                    && projectId.equals(intOrNull(e, "project_id"))).isEmpty())
                return StubServer.Reply.error(422, str(p, "name") + " is settled; its capital came back with the sale.");
            double capital = capitalIn(store, id, projectId);
            if (amount > capital + 0.5)
                return StubServer.Reply.error(422, "Only " + rs(capital) + " of capital is in " + str(p, "name") + ".");
            entry(store, id, "take_back", amount, projectId, date, details, null);
            return StubServer.Reply.ok(rs(amount) + " taken back from " + str(p, "name") + ".", null);
        }
        if (kind.equals("deposit") && projectId == null) {
            entry(store, id, "deposit", amount, null, date, details, null);
            return StubServer.Reply.ok(rs(amount) + " received from " + name + ".", null);
        }
        // Money into a project buys share by its cost: first what is unpaid on the share already
        // held, then the company's open part; anything above that stays waiting.
        JsonObject p = openCompanyProject(store, projectId);
        if (p == null) return StubServer.Reply.error(422, "Pick an open company project.");
        if (kind.equals("invest") && amount > waiting + 0.5) return onlyWaiting(waiting);
        JsonObject room = room(store, p, id);
        if (num(room, "cost") <= 0)
            return StubServer.Reply.error(422, "This project has no budget yet, so a share cannot be worked out.");
        if (num(room, "max_amount") < 1)
            return StubServer.Reply.error(422, "No share left to buy: the investors already own "
                    + pct(num(room, "others") + num(room, "mine")) + ".");
        double accepted = Math.min(amount, num(room, "max_amount"));
        Integer tx = null;
        if (kind.equals("deposit")) {
            JsonObject t = new JsonObject();
            t.addProperty("project_id", projectId);
            t.addProperty("type", "Credit");
            t.addProperty("amount", money(accepted));
            t.addProperty("date", date);
            t.addProperty("description", "Investment from " + name + (details == null ? "" : " · " + details));
            t.addProperty("investor_id", id);
            t.addProperty("payment_method", str(req.body, "payment_method"));
            t.addProperty("payer", name);
            t.addProperty("related_type", "investor");
            t.addProperty("related_id", id);
            t.addProperty("status", "approved");
            tx = store.insert("transactions", t).get("id").getAsInt();
            entry(store, id, "deposit", amount, null, date, details, tx);
        }
        entry(store, id, "invest", accepted, projectId, date, details, tx);
        String left = amount > accepted ? " " + rs(amount - accepted) + " stays waiting with the company." : "";
        return StubServer.Reply.ok((kind.equals("deposit") ? rs(amount) + " received; " : "")
                + rs(accepted) + " went into " + str(p, "name") + " (" + pct(num(room(store, p, id), "mine")) + " held)." + left, null);
    }

    private static void entry(Store store, int investorId, String kind, double amount, Integer projectId,
                              String date, String details, Integer tx) {
        JsonObject e = new JsonObject();
        e.addProperty("investor_id", investorId);
        e.addProperty("kind", kind);
        e.addProperty("amount", money(amount));
        e.addProperty("project_id", projectId);
        e.addProperty("date", date);
        e.addProperty("details", details);
        e.addProperty("transaction_id", tx);
        store.insert("investor_entries", e);
    }

    /**
     * A project's investors, for the areas that split a project by equity: {investor_id, name,
     * share, capital}, capital being what was invested less what was taken back (settlement
     * returns leave it as it stood at the sale).
     */
    public static List<JsonObject> owners(Store store, int projectId) {
        Map<Integer, Double> capital = new LinkedHashMap<>(ProjectsApi.investorCapital(store, projectId));
        for (JsonObject q : store.where("investor_equity", q -> Objects.equals(intOrNull(q, "project_id"), projectId)))
            capital.putIfAbsent(intOrNull(q, "investor_id"), 0.0);
        JsonObject p = store.find("projects", projectId);
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<Integer, Double> c : capital.entrySet()) {
            double share = share(store, c.getKey(), projectId, c.getValue(), num(p, "total_budget"));
            if (share <= 0 && c.getValue() <= 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("investor_id", c.getKey());
            o.addProperty("name", str(store.find("investors", c.getKey()), "name"));
            o.addProperty("share", share);
            o.addProperty("capital", money(c.getValue()));
            out.add(o);
        }
        return out;
    }

    /** The share held: the capital paid over the cost, or the equity set where that is higher. */
    static double share(Store store, int investorId, int projectId, double capital, double cost) {
        double set = 0;
        for (JsonObject q : store.where("investor_equity", q -> Objects.equals(intOrNull(q, "investor_id"), investorId)
                && Objects.equals(intOrNull(q, "project_id"), projectId))) set = num(q, "share");
        return Math.round(Math.max(set, cost > 0 ? capital / cost * 100 : 0) * 10000) / 10000.0;
    }

    private static double capitalIn(Store store, int investorId, int projectId) {
        for (JsonObject o : owners(store, projectId))
            if (o.get("investor_id").getAsInt() == investorId) return num(o, "capital");
        return 0;
    }

    /** A company project still open to investors (not sold, closed or cancelled), or null. */
    private static JsonObject openCompanyProject(Store store, Integer projectId) {
        JsonObject p = projectId == null ? null : store.find("projects", projectId);
        if (p == null || !ProjectsApi.COMPANY_TYPE.equals(str(p, "project_type"))) return null;
        String status = str(p, "status") == null ? "" : str(p, "status").toLowerCase(Locale.US);
        if (status.contains("complete") || status.contains("closed") || status.contains("cancel")) return null;
        return store.where("investor_entries", e -> "settlement".equals(str(e, "kind"))
                && projectId.equals(intOrNull(e, "project_id"))).isEmpty() ? p : null;
    }

    private static JsonArray openProjects(Store store, JsonObject user, int investorId) {
        JsonArray out = new JsonArray();
        for (JsonObject p : ProjectsApi.visibleProjects(store, user))
            if (openCompanyProject(store, p.get("id").getAsInt()) != null) out.add(room(store, p, investorId));
        return out;
    }

    /** A project as the money dialogs read it: cost, mine, others, free, unpaid, max_amount, owners. */
    private static JsonObject room(Store store, JsonObject p, int investorId) {
        double cost = num(p, "total_budget"), mine = 0, myCapital = 0, others = 0;
        JsonArray owners = new JsonArray();
        for (JsonObject o : owners(store, p.get("id").getAsInt())) {
            boolean me = o.get("investor_id").getAsInt() == investorId;
            if (me) { mine = num(o, "share"); myCapital = num(o, "capital"); } else others += num(o, "share");
            JsonObject row = o.deepCopy();
            row.addProperty("me", me);
            owners.add(row);
        }
        double free = Math.max(0, 100 - mine - others), unpaid = Math.max(0, mine * cost / 100 - myCapital);
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "name", "status", "project_type", "total_budget"}) r.add(k, p.get(k));
        r.addProperty("cost", cost);
        r.addProperty("mine", mine);
        r.addProperty("others", others);
        r.addProperty("free", free);
        r.addProperty("unpaid", money(unpaid));
        r.addProperty("max_amount", money(unpaid + free * cost / 100));
        r.add("owners", owners);
        return r;
    }

    /** One investor's account replayed from their entries, oldest first, with running balances. */
    static final class Journey {
        final Store store;
        final JsonObject investor;
        final int id;
        double withCompany, inProjects, deposited, withdrawn, profit, loss, settledCapital;
        /** The lowest balance a step left, with the company or in a project: below zero only if entries contradict. */
        double lowest;
        String first;
        final JsonArray steps = new JsonArray();
        final Map<Integer, Double> capital = new HashMap<>();
        final Map<Integer, JsonObject> settlements = new HashMap<>();
        final Map<Integer, String> starts = new LinkedHashMap<>();

        Journey(Store store, JsonObject investor, Predicate<JsonObject> leaveOut) {
            this.store = store;
            this.investor = investor;
            this.id = investor.get("id").getAsInt();
            List<JsonObject> rows = store.where("investor_entries", e -> Objects.equals(intOrNull(e, "investor_id"), id)
                    && (leaveOut == null || !leaveOut.test(e)));
            rows.sort(Comparator.comparing((JsonObject e) -> Objects.toString(str(e, "date"), ""))
                    .thenComparingInt(e -> e.get("id").getAsInt()));
            for (JsonObject e : rows) {
                String kind = str(e, "kind"), date = str(e, "date");
                double amount = num(e, "amount"), in = 0, out = 0;
                Integer pid = intOrNull(e, "project_id");
                double held = pid == null ? 0 : capital.getOrDefault(pid, 0.0);
                String label, details = str(e, "details");
                switch (Objects.toString(kind, "")) {
                    case "deposit": withCompany += amount; deposited += amount; in = amount; label = "Money received"; break;
                    case "payout": withCompany -= amount; withdrawn += amount; out = amount; label = "Paid to the investor"; break;
                    case "invest": withCompany -= amount; inProjects += amount; held += amount; label = "Invested in the project"; break;
                    case "take_back": withCompany += amount; inProjects -= amount; held -= amount; label = "Capital taken back"; break;
                    case "settlement": {
                        double cap = num(e, "capital"), pr = num(e, "profit");
                        withCompany += amount;
                        inProjects -= cap;
                        held -= cap;
                        settledCapital += cap;
                        if (pr >= 0) { profit += pr; in = pr; } else { loss -= pr; out = -pr; }
                        settlements.put(pid, e);
                        label = "Project sold and settled";
                        details = join("Capital " + rs(cap) + (pr >= 0 ? " + profit " : " − loss ") + rs(Math.abs(pr))
                                + " = " + rs(amount) + " back with the company", details);
                        break;
                    }
                    default: continue;
                }
                if (first == null) first = date;
                JsonObject st = new JsonObject();
                st.addProperty("id", e.get("id").getAsInt());
                st.addProperty("entry_id", "settlement".equals(kind) ? null : e.get("id").getAsInt());
                st.addProperty("date", date);
                st.addProperty("step", label);
                st.addProperty("type", kind);
                if (pid != null) {
                    starts.putIfAbsent(pid, date);
                    JsonObject p = store.find("projects", pid);
                    st.addProperty("project", projectName(p, pid));
                    st.addProperty("share", share(store, id, pid, "settlement".equals(kind) ? num(e, "capital") : held,
                            num(p, "total_budget")));
                    capital.put(pid, held);
                }
                st.addProperty("in_projects", money(inProjects));
                st.addProperty("in", money(in));
                st.addProperty("out", money(out));
                st.addProperty("total", money(withCompany + inProjects));
                st.addProperty("with_company", money(withCompany));
                st.addProperty("details", details);
                st.addProperty("moved", in == 0 && out == 0);
                st.addProperty("settlement", "settlement".equals(kind));
                st.add("attachment_url", null);
                steps.add(st);
                lowest = Math.min(lowest, Math.min(withCompany, held));
            }
        }

        JsonObject investorRow() {
            JsonObject o = investor.deepCopy();
            o.addProperty("total", money(withCompany + inProjects));
            o.addProperty("invested", money(inProjects));
            o.addProperty("available", money(withCompany));
            o.addProperty("net_profit", money(profit - loss));
            o.addProperty("return_pct", returnPct());
            o.addProperty("since", since());
            return o;
        }

        Double returnPct() {
            return settledCapital > 0 ? Math.round((profit - loss) / settledCapital * 1000) / 10.0 : null;
        }

        /** The earlier of the first step and the registration. */
        String since() {
            String registered = day(str(investor, "created_at"));
            return first == null || (registered != null && registered.compareTo(first) < 0) ? registered : day(first);
        }

        /** One row per project the investor has money or equity in, running or settled. */
        JsonArray projectRows() {
            Set<Integer> ids = new LinkedHashSet<>(starts.keySet());
            for (JsonObject q : store.where("investor_equity", q -> Objects.equals(intOrNull(q, "investor_id"), id)))
                ids.add(intOrNull(q, "project_id"));
            JsonArray rows = new JsonArray();
            for (int pid : ids) {
                JsonObject p = store.find("projects", pid), settled = settlements.get(pid);
                String start = starts.get(pid);
                if (start == null) for (JsonObject q : store.where("investor_equity", q -> Objects.equals(intOrNull(q, "investor_id"), id)
                        && Objects.equals(intOrNull(q, "project_id"), pid))) start = str(q, "date");
                double cap = settled != null ? num(settled, "capital") : capital.getOrDefault(pid, 0.0);
                String end = settled != null ? str(settled, "date") : null;
                JsonObject r = new JsonObject();
                r.addProperty("project", projectName(p, pid));
                r.addProperty("project_id", pid);
                r.addProperty("start", start);
                r.addProperty("end", end);
                r.addProperty("months", start == null ? 0 : Math.round(ChronoUnit.DAYS.between(LocalDate.parse(day(start)),
                        end == null ? LocalDate.now() : LocalDate.parse(day(end))) / 30.4375 * 10) / 10.0);
                r.addProperty("share", share(store, id, pid, cap, num(p, "total_budget")));
                r.addProperty("capital", money(cap));
                r.addProperty("returned", settled == null ? null : num(settled, "amount"));
                r.addProperty("profit", settled == null ? null : num(settled, "profit"));
                r.addProperty("settled", settled != null);
                rows.add(r);
            }
            return rows;
        }
    }

    // ── small helpers ───────────────────────────────────────────────────────

    private static void copyProfile(JsonObject from, JsonObject to) {
        for (String k : new String[]{"name", "phone", "cnic", "email", "address", "notes"}) {
            String v = str(from, k);
            to.addProperty(k, blank(v) ? null : v.trim());
        }
    }

    private static String projectName(JsonObject p, int id) {
        return p != null && str(p, "name") != null ? str(p, "name") : "Project #" + id;
    }

    private static StubServer.Reply onlyWaiting(double waiting) {
        return StubServer.Reply.error(422, "Only " + rs(waiting) + " is waiting with the company.");
    }

    private static StubServer.Reply denied() {
        return StubServer.Reply.error(403, "You don't have permission to do this.");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String join(String... parts) {
        List<String> kept = new ArrayList<>();
        for (String p : parts) if (!blank(p)) kept.add(p.trim());
        return kept.isEmpty() ? null : String.join(" · ", kept);
    }

    private static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String rs(double v) {
        return "Rs " + String.format(Locale.US, "%,.0f", v);
    }

    private static String pct(double v) {
        return (v == Math.rint(v) ? String.format(Locale.US, "%.0f", v) : String.format(Locale.US, "%.2f", v)) + "%";
    }

    private static String figure(JsonObject o, String key) {
        if (str(o, key) == null) return "";
        double v = num(o, key);
        return v == Math.rint(v) ? String.format(Locale.US, "%.0f", v) : String.format(Locale.US, "%.2f", v);
    }

    private static String day(String date) {
        return date == null || date.length() < 10 ? date : date.substring(0, 10);
    }

    private static String cell(String v) {
        if (v == null) return "";
        return v.contains(",") || v.contains("\"") || v.contains("\n") ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
    }
}

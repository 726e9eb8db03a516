/*
 * Part of the stand-in REST server (see StubServer): projects, lifecycle, settlement and agreements.
 *
 * Money follows the Store schema: a project's costs are its approved Debit transactions (the
 * plot is the part booked under an expense head named like "land" or "plot"), what it received
 * its approved Credit transactions, and an investor's capital in it is invest minus take_back in
 * investor_entries. Equity is capital over the project's cost base: before the sale the larger of
 * its budget, its cost so far and the capital put in; at the sale its total cost (or the capital,
 * if larger). The company holds what is left.
 *
 * Own tables, each row with project_id: project_parties, project_documents, project_boq_items,
 * project_milestones, project_certifications, project_change_orders, project_material_specs,
 * project_substitutions, project_progress_logs, project_snags, project_handovers,
 * project_agreement_versions, project_settlements (the sale and its split as saved).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Store.intOrNull;
import static stubserver.Store.num;
import static stubserver.Store.str;

public final class ProjectsApi {
    private ProjectsApi() {}

    static final String COMPANY_TYPE = "Internal Asset";
    static final List<String> STATUSES = Arrays.asList(
            "Draft", "Planning", "Contract Review", "Agreement Pending", "Agreement Approved", "Ready to Mobilize",
            "Active Site", "On Hold", "Finishing", "Substantially Complete", "Snagging", "Handover",
            "Defects Liability", "Completed", "Closed", "Cancelled");
    static final List<String> PRE_ACTIVATION = Arrays.asList(
            "Draft", "Planning", "Contract Review", "Agreement Pending", "Agreement Approved", "Ready to Mobilize", "On Hold");
    static final List<String> PARTY_TYPES = Arrays.asList(
            "Client", "Contractor", "Architect", "Engineer", "Consultant", "Project Manager", "Other");
    static final List<String> SEVERITIES = Arrays.asList("Low", "Medium", "High", "Critical");
    static final List<String> CO_STATUSES = Arrays.asList("Approved", "Rejected", "Under Review", "Client Approval", "Cancelled");
    static final List<String> SUB_STATUSES = Arrays.asList("Approved", "Rejected", "Cancelled");
    static final List<String> SNAG_STATUSES = Arrays.asList("Open", "Assigned", "In Progress", "Resolved", "Verified", "Rejected");
    static final List<String> AGREEMENT_STATUSES = Arrays.asList("Draft", "Under Review", "Approved", "Executed");
    /** Keys a create or an edit may set on the project row. */
    static final List<String> EDITABLE = Arrays.asList("name", "location", "project_type", "category", "description",
            "client_name", "client_phone", "start_date", "end_date", "company_id");

    static final String NO_MANAGE = "You do not have permission to manage projects.";

    /** A refusal carried out of a handler as its reply. */
    static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Work {
        StubServer.Reply run(StubServer.Req req) throws Exception;
    }

    private static StubServer.Handler guarded(Work w) {
        return req -> {
            try {
                return w.run(req);
            } catch (Refusal r) {
                return StubServer.Reply.error(r.status, r.getMessage());
            }
        };
    }

    static void register(StubServer s) {
        Store store = s.store;

        s.on("GET", "api/v1/projects", guarded(req -> {
            JsonArray data = new JsonArray();
            for (JsonObject p : visibleProjects(store, req.user)) data.add(listRow(store, p));
            return StubServer.Reply.ok(null, data);
        }));

        // Before projects/{id}, so "create-meta" is not read as an id.
        s.on("GET", "api/v1/projects/create-meta", guarded(req -> {
            JsonObject data = new JsonObject();
            data.add("companies", named(store.table("companies")));
            data.add("investors", named(store.table("investors")));
            data.add("package_templates", templates(store).deepCopy());
            return StubServer.Reply.ok(null, data);
        }));

        s.on("POST", "api/v1/projects", guarded(req -> {
            manage(req);
            JsonObject b = req.body;
            String name = trimmed(b, "name");
            if (name == null) throw new Refusal(422, "The project name is required.");
            double budget = num(b, "total_budget");
            if (budget <= 0) throw new Refusal(422, "The total budget must be above 0.");
            String status = trimmed(b, "status");
            if (status == null) status = "Planning";
            if (!STATUSES.contains(status)) throw new Refusal(422, "Unknown project status '" + status + "'.");
            String key = trimmed(b, "package_template");
            JsonObject template = null;
            if (key != null) {
                if (!templates(store).has(key)) throw new Refusal(422, "Unknown package template '" + key + "'.");
                template = templates(store).getAsJsonObject(key);
            }
            JsonObject p = new JsonObject();
            for (String k : EDITABLE) if (b.has(k) && !b.get(k).isJsonNull()) p.add(k, b.get(k).deepCopy());
            p.addProperty("name", name);
            if (trimmed(b, "project_type") == null) p.addProperty("project_type", "Contracted");
            p.addProperty("status", status);
            p.addProperty("total_budget", budget);
            if (template != null) {
                p.addProperty("package_template", key);
                for (String term : new String[]{"retention_percentage", "defect_liability_months",
                        "liquidated_damages_daily", "contract_duration_months"}) {
                    if (template.has(term)) p.add(term, template.get(term).deepCopy());
                }
            }
            store.insert("projects", p);
            int pid = p.get("id").getAsInt();
            if (template != null) {
                for (JsonElement e : arr(template, "milestones")) {
                    JsonObject m = e.getAsJsonObject();
                    JsonObject row = child(pid);
                    row.addProperty("name", str(m, "name"));
                    row.addProperty("percentage", num(m, "percentage"));
                    row.add("due_date", null);
                    row.addProperty("status", "Pending");
                    store.insert("project_milestones", row);
                }
                for (JsonElement e : arr(template, "material_specs")) {
                    JsonObject row = e.getAsJsonObject().deepCopy();
                    row.addProperty("project_id", pid);
                    store.insert("project_material_specs", row);
                }
            }
            return StubServer.Reply.ok("Project '" + name + "' created.", listRow(store, p));
        }));

        s.on("GET", "api/v1/projects/{id}", guarded(req -> {
            JsonObject p = project(store, req);
            return StubServer.Reply.ok(null, detail(store, p));
        }));

        s.on("PUT", "api/v1/projects/{id}", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject b = req.body;
            if (b.has("name") && trimmed(b, "name") == null) throw new Refusal(422, "The project name is required.");
            if (b.has("total_budget") && !b.get("total_budget").isJsonNull()) {
                if (num(b, "total_budget") <= 0) throw new Refusal(422, "The total budget must be above 0.");
                p.addProperty("total_budget", num(b, "total_budget"));
            }
            for (String k : EDITABLE) if (b.has(k)) p.add(k, b.get(k).deepCopy());
            return StubServer.Reply.ok("Project updated.", null);
        }));

        s.on("DELETE", "api/v1/projects/{id}", guarded(req -> {
            JsonObject p = project(store, req);
            if (!AuthApi.isAdmin(req.user)) throw new Refusal(403, "Only an administrator can delete a project.");
            int pid = p.get("id").getAsInt();
            if (!store.where("investor_entries", e -> pid == intOr(e, "project_id")).isEmpty()) {
                throw new Refusal(422, "Investors have money booked in this project; it cannot be deleted.");
            }
            for (String t : new String[]{"transactions", "client_payments", "inventory", "workforce",
                    "project_parties", "project_documents", "project_boq_items", "project_milestones",
                    "project_certifications", "project_change_orders", "project_material_specs",
                    "project_substitutions", "project_progress_logs", "project_snags", "project_handovers",
                    "project_agreement_versions", "project_settlements"}) {
                store.table(t).removeIf(r -> pid == intOr(r, "project_id"));
            }
            store.remove("projects", pid);
            return StubServer.Reply.ok("Project '" + str(p, "name") + "' deleted.", null);
        }));

        registerLifecycle(s, store);
        registerSettlement(s, store);
        registerAgreement(s, store);
    }

    // ── lifecycle ───────────────────────────────────────────────────────────

    private static void registerLifecycle(StubServer s, Store store) {
        s.on("POST", "api/v1/projects/{id}/activate", guarded(req -> {
            JsonObject p = managed(store, req);
            String status = statusOf(p);
            if (!PRE_ACTIVATION.contains(status)) throw new Refusal(422, "A project in '" + status + "' cannot be activated.");
            String start = require(req.body, "actual_start_date", "The actual start date is required.");
            p.addProperty("actual_start_date", start);
            for (String k : new String[]{"project_manager", "site_supervisor", "activation_notes"}) copy(req.body, k, p);
            p.addProperty("status", "Active Site");
            return StubServer.Reply.ok("Project activated.", null);
        }));

        s.on("POST", "api/v1/projects/{id}/transition-status", guarded(req -> {
            JsonObject p = managed(store, req);
            String target = require(req.body, "status", "Choose a status.");
            if (!STATUSES.contains(target)) throw new Refusal(422, "Unknown project status '" + target + "'.");
            if (target.equals(statusOf(p))) throw new Refusal(422, "Project is already in '" + target + "'.");
            if (isCompany(p) && ("Completed".equals(target) || "Closed".equals(target)) && settlementOf(store, p) == null) {
                throw new Refusal(422, "A company project is completed by settling its sale.");
            }
            p.addProperty("status", target);
            copy(req.body, "transition_notes", p);
            if ("Completed".equals(target)) p.addProperty("completed_date", Store.today());
            return StubServer.Reply.ok("Status changed to " + target + ".", null);
        }));

        s.on("POST", "api/v1/projects/{id}/parties", guarded(req -> {
            JsonObject p = managed(store, req);
            String type = require(req.body, "party_type", "Choose a party type.");
            if (!PARTY_TYPES.contains(type)) throw new Refusal(422, "Unknown party type '" + type + "'.");
            JsonObject row = child(p);
            row.addProperty("party_type", type);
            row.addProperty("name", require(req.body, "name", "Name is required."));
            for (String k : new String[]{"company_name", "role_title", "phone", "email"}) copy(req.body, k, row);
            store.insert("project_parties", row);
            return StubServer.Reply.ok("Stakeholder added.", null);
        }));
        removeRoute(s, store, "parties/{rowId}", "project_parties", "Stakeholder removed.");

        s.on("POST", "api/v1/projects/{id}/documents", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject row = child(p);
            row.addProperty("title", require(req.body, "title", "Title and type are required."));
            row.addProperty("document_type", require(req.body, "document_type", "Title and type are required."));
            copy(req.body, "description", row);
            row.addProperty("document_number", nextNumber(store, "project_documents", p, "DOC-"));
            row.addProperty("issue_date", Store.today());
            row.addProperty("status", "Registered");
            store.insert("project_documents", row);
            return StubServer.Reply.ok("Document registered.", null);
        }));
        removeRoute(s, store, "documents/{rowId}", "project_documents", "Document removed.");

        s.on("POST", "api/v1/projects/{id}/boq-items", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject b = req.body;
            String description = require(b, "description", "Description and unit are required.");
            String unit = require(b, "unit", "Description and unit are required.");
            double qty = num(b, "quantity");
            if (qty <= 0) throw new Refusal(422, "Enter a quantity above 0.");
            if (!b.has("client_rate") || b.get("client_rate").isJsonNull()) throw new Refusal(422, "Client rate is required.");
            JsonObject row = child(p);
            String section = trimmed(b, "section");
            row.addProperty("section", section != null ? section : "General Works");
            row.addProperty("description", description);
            row.addProperty("quantity", qty);
            row.addProperty("unit", unit);
            row.addProperty("client_rate", num(b, "client_rate"));
            if (b.has("contractor_cost_rate") && !b.get("contractor_cost_rate").isJsonNull()) {
                row.addProperty("contractor_cost_rate", num(b, "contractor_cost_rate"));
            }
            row.addProperty("boq_number", nextNumber(store, "project_boq_items", p, "BOQ-"));
            store.insert("project_boq_items", row);
            return StubServer.Reply.ok("BOQ item added.", null);
        }));
        removeRoute(s, store, "boq-items/{rowId}", "project_boq_items", "BOQ item removed.");

        s.on("POST", "api/v1/projects/{id}/milestones/{rowId}/certify", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject m = childRow(store, "project_milestones", p, req.intParam("rowId"));
            double pct = num(req.body, "percentage_certified");
            if (pct <= 0 || pct > 100) throw new Refusal(422, "Percentage must be between 0.01 and 100.");
            double left = round2(num(m, "percentage") - certifiedOf(store, m));
            if (pct > left + 1e-9) {
                throw new Refusal(422, left <= 0 ? "This milestone is already fully certified."
                        : "Only " + plain(left) + "% of this milestone is left to certify.");
            }
            double amount = contractValue(p) * pct / 100;
            JsonObject c = child(p);
            c.addProperty("project_milestone_id", m.get("id").getAsInt());
            c.addProperty("certification_number", nextNumber(store, "project_certifications", p, "CERT-"));
            c.addProperty("certified_date", Store.today());
            c.addProperty("percentage_certified", pct);
            c.addProperty("amount_certified", round2(amount));
            c.addProperty("net_certified_amount", round2(amount * (1 - num(p, "retention_percentage") / 100)));
            copy(req.body, "notes", c);
            c.addProperty("status", "Certified");
            store.insert("project_certifications", c);
            m.addProperty("status", certifiedOf(store, m) >= num(m, "percentage") - 1e-9 ? "Certified" : "Partially Certified");
            return StubServer.Reply.ok("Milestone certified.", null);
        }));

        s.on("POST", "api/v1/projects/{id}/change-orders", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject b = req.body;
            String msg = "Title, category and description are required.";
            JsonObject row = child(p);
            row.addProperty("title", require(b, "title", msg));
            row.addProperty("category", require(b, "category", msg));
            row.addProperty("description", require(b, "description", msg));
            if (!b.has("cost_impact") || b.get("cost_impact").isJsonNull()) throw new Refusal(422, "Cost impact is required.");
            copy(b, "reason", row);
            row.addProperty("cost_impact", num(b, "cost_impact"));
            row.addProperty("time_impact_days", (int) num(b, "time_impact_days"));
            row.addProperty("change_order_number", nextNumber(store, "project_change_orders", p, "CO-"));
            row.addProperty("request_date", Store.today());
            row.addProperty("status", "Draft");
            store.insert("project_change_orders", row);
            return StubServer.Reply.ok("Change order raised.", null);
        }));
        statusRoute(s, store, "change-orders", "project_change_orders", CO_STATUSES,
                Arrays.asList("Approved", "Rejected", "Cancelled"), "Change order");

        s.on("POST", "api/v1/projects/{id}/substitutions", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject b = req.body;
            Integer specId = intOrNull(b, "material_spec_id");
            JsonObject spec = specId == null ? null : store.find("project_material_specs", specId);
            if (spec == null || intOr(spec, "project_id") != p.get("id").getAsInt()) {
                throw new Refusal(422, "Choose one of this project's material specifications.");
            }
            JsonObject row = child(p);
            row.addProperty("material_spec_id", specId);
            row.addProperty("original_specification_summary", specSummary(spec));
            row.addProperty("proposed_alternative_brand", require(b, "proposed_alternative_brand", "Alternative brand and reason are required."));
            row.addProperty("reason", require(b, "reason", "Alternative brand and reason are required."));
            row.addProperty("cost_impact", num(b, "cost_impact"));
            row.addProperty("time_impact_days", (int) num(b, "time_impact_days"));
            row.addProperty("request_date", Store.today());
            row.addProperty("status", "Pending");
            store.insert("project_substitutions", row);
            return StubServer.Reply.ok("Substitution requested.", null);
        }));
        statusRoute(s, store, "substitutions", "project_substitutions", SUB_STATUSES,
                Arrays.asList("Approved", "Rejected", "Cancelled"), "Substitution");

        s.on("POST", "api/v1/projects/{id}/progress-logs", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject b = req.body;
            String date = require(b, "log_date", "Enter a date and progress values between 0 and 100.");
            double actual = num(b, "overall_progress_pct"), planned = num(b, "planned_progress_pct");
            if (actual < 0 || actual > 100 || planned < 0 || planned > 100) {
                throw new Refusal(422, "Enter a date and progress values between 0 and 100.");
            }
            JsonObject row = child(p);
            row.addProperty("log_date", date);
            row.addProperty("overall_progress_pct", actual);
            row.addProperty("planned_progress_pct", planned);
            row.addProperty("variance_pct", round2(actual - planned));
            copy(b, "work_package_summary", row);
            copy(b, "notes", row);
            store.insert("project_progress_logs", row);
            return StubServer.Reply.ok("Progress logged.", null);
        }));

        s.on("POST", "api/v1/projects/{id}/snags", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject b = req.body;
            String msg = "Location, category and description are required.";
            JsonObject row = child(p);
            row.addProperty("location", require(b, "location", msg));
            row.addProperty("category", require(b, "category", msg));
            row.addProperty("description", require(b, "description", msg));
            String severity = trimmed(b, "severity");
            if (severity == null) severity = "Medium";
            if (!SEVERITIES.contains(severity)) throw new Refusal(422, "Unknown severity '" + severity + "'.");
            row.addProperty("severity", severity);
            copy(b, "assigned_to", row);
            copy(b, "due_date", row);
            row.addProperty("snag_number", nextNumber(store, "project_snags", p, "SN-"));
            row.addProperty("date_reported", Store.today());
            row.addProperty("status", "Open");
            store.insert("project_snags", row);
            return StubServer.Reply.ok("Snag recorded.", null);
        }));
        statusRoute(s, store, "snags", "project_snags", SNAG_STATUSES, Arrays.asList(), "Snag");

        s.on("POST", "api/v1/projects/{id}/handover", guarded(req -> {
            JsonObject p = managed(store, req);
            if (PRE_ACTIVATION.contains(statusOf(p))) throw new Refusal(422, "Activate the project before handing it over.");
            int pid = p.get("id").getAsInt();
            if (!store.where("project_handovers", r -> pid == intOr(r, "project_id")).isEmpty()) {
                throw new Refusal(422, "The handover is already recorded.");
            }
            String date = require(req.body, "handover_date", "Handover date is required.");
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            fmt.setLenient(false);
            try {
                cal.setTime(fmt.parse(date));
            } catch (Exception e) {
                throw new Refusal(422, "Handover date must be YYYY-MM-DD.");
            }
            int dlpMonths = p.has("defect_liability_months") ? (int) num(p, "defect_liability_months") : 12;
            cal.add(Calendar.MONTH, dlpMonths);
            JsonObject row = child(p);
            row.addProperty("handover_date", date);
            String clientRep = trimmed(req.body, "client_representative");
            row.addProperty("client_representative", clientRep != null ? clientRep : str(p, "client_name"));
            String contractorRep = trimmed(req.body, "contractor_representative");
            row.addProperty("contractor_representative", contractorRep != null ? contractorRep : str(req.user, "name"));
            copy(req.body, "handover_notes", row);
            copy(req.body, "outstanding_items", row);
            row.addProperty("dlp_end_date", fmt.format(cal.getTime()));
            row.addProperty("certificate_number", String.format(Locale.US, "DLP-%04d", pid));
            row.addProperty("status", "Executed");
            store.insert("project_handovers", row);
            p.addProperty("status", "Handover");
            p.addProperty("handover_date", date);
            p.addProperty("handover_certificate_number", str(row, "certificate_number"));
            return StubServer.Reply.ok("Handover executed; DLP certificate " + str(row, "certificate_number")
                    + " runs to " + str(row, "dlp_end_date") + ".", null);
        }));
    }

    private static void removeRoute(StubServer s, Store store, String path, String table, String message) {
        s.on("DELETE", "api/v1/projects/{id}/" + path, guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject row = childRow(store, table, p, req.intParam("rowId"));
            store.remove(table, row.get("id").getAsInt());
            return StubServer.Reply.ok(message, null);
        }));
    }

    private static void statusRoute(StubServer s, Store store, String path, String table, List<String> allowed,
                                    List<String> settled, String what) {
        s.on("POST", "api/v1/projects/{id}/" + path + "/{rowId}/status", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject row = childRow(store, table, p, req.intParam("rowId"));
            String status = require(req.body, "status", "Choose a status.");
            if (!allowed.contains(status)) throw new Refusal(422, "Unknown status '" + status + "'.");
            String current = str(row, "status");
            if (settled.contains(current)) throw new Refusal(422, what + " is already " + current + ".");
            if (status.equals(current)) throw new Refusal(422, what + " is already " + current + ".");
            row.addProperty("status", status);
            copy(req.body, "notes", row);
            if ("project_substitutions".equals(table) && "Approved".equals(status)) {
                // An approved substitution replaces the brand in the specification.
                JsonObject spec = store.find("project_material_specs", intOr(row, "material_spec_id"));
                if (spec != null) spec.addProperty("brand", str(row, "proposed_alternative_brand"));
            }
            return StubServer.Reply.ok(what + " is now " + status + ".", null);
        }));
    }

    // ── settlement (selling a company project) ──────────────────────────────

    private static void registerSettlement(StubServer s, Store store) {
        s.on("GET", "api/v1/investors/settle/{id}", guarded(req -> {
            JsonObject p = settleable(store, req);
            double sale = parse(req.query.get("sale_amount")), costs = parse(req.query.get("sale_costs"));
            if (sale < 1) throw new Refusal(422, "Enter the sale amount.");
            JsonObject o = new JsonObject();
            o.add("preview", preview(store, p, sale, costs));
            return StubServer.Reply.ok(o);
        }));

        s.on("POST", "api/v1/investors/settle/{id}", guarded(req -> {
            JsonObject p = settleable(store, req);
            manage(req);
            JsonObject b = req.body;
            if (num(b, "confirm") != 1) throw new Refusal(422, "Confirm the settlement.");
            double sale = num(b, "sale_amount"), costs = num(b, "sale_costs");
            if (sale < 1) throw new Refusal(422, "Enter the sale amount.");
            String date = trimmed(b, "settled_on");
            if (date == null) date = Store.today();
            int pid = p.get("id").getAsInt();
            JsonObject pv = preview(store, p, sale, costs);
            JsonObject saved = pv.deepCopy();
            saved.addProperty("project_id", pid);
            saved.addProperty("sale_amount", sale);
            saved.addProperty("sale_costs", costs);
            saved.addProperty("settled_on", date);
            copy(b, "notes", saved);
            store.insert("project_settlements", saved);
            for (JsonElement e : pv.getAsJsonArray("lines")) {
                JsonObject l = e.getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.addProperty("investor_id", l.get("investor_id").getAsInt());
                entry.addProperty("kind", "settlement");
                entry.addProperty("project_id", pid);
                entry.addProperty("capital", num(l, "capital"));
                entry.addProperty("profit", num(l, "profit_share"));
                entry.addProperty("amount", num(l, "total_return"));
                entry.addProperty("date", date);
                entry.addProperty("details", "Return from the sale of " + str(p, "name"));
                store.insert("investor_entries", entry);
            }
            double companyReturn = num(pv.getAsJsonObject("company"), "total_return");
            if (Math.abs(companyReturn) > 0.005) {
                JsonObject row = new JsonObject();
                row.addProperty("direction", companyReturn >= 0 ? "in" : "out");
                row.addProperty("amount", round2(Math.abs(companyReturn)));
                row.addProperty("date", date);
                row.addProperty("description", "Company's return from the sale of " + str(p, "name"));
                row.addProperty("project_id", pid);
                store.insert("company_account", row);
            }
            p.addProperty("status", "Completed");
            p.addProperty("completed_date", date);
            return StubServer.Reply.ok("Sale saved: " + str(p, "name") + " is completed and the returns are booked.", null);
        }));
    }

    private static JsonObject settleable(Store store, StubServer.Req req) {
        JsonObject p = project(store, req);
        if (!isCompany(p)) throw new Refusal(422, "Only a company project is settled by a sale.");
        if (settlementOf(store, p) != null) throw new Refusal(422, "This project is already settled.");
        return p;
    }

    /** What a sale would give: costs, profit and each owner's capital plus share of the profit. */
    static JsonObject preview(Store store, JsonObject p, double sale, double costs) {
        int pid = p.get("id").getAsInt();
        double land = landCost(store, pid), total = cost(store, pid);
        double profit = sale - costs - total;
        Map<Integer, Double> capital = investorCapital(store, pid);
        double invested = 0;
        for (double c : capital.values()) invested += c;
        double base = Math.max(total, invested);
        JsonObject o = new JsonObject();
        o.addProperty("total_cost", round2(total));
        o.addProperty("land_cost", round2(land));
        o.addProperty("construction_cost", round2(total - land));
        o.addProperty("profit", round2(profit));
        if (total > 0) o.addProperty("profit_pct", round2(profit / total * 100));
        else o.add("profit_pct", null);
        JsonArray lines = new JsonArray();
        double paidOut = 0;
        for (Map.Entry<Integer, Double> e : capital.entrySet()) {
            double share = e.getValue() / base;
            JsonObject l = new JsonObject();
            l.addProperty("investor_id", e.getKey());
            l.addProperty("investor", investorName(store, e.getKey()));
            l.addProperty("share", round2(share * 100));
            l.addProperty("capital", round2(e.getValue()));
            l.addProperty("profit_share", round2(profit * share));
            l.addProperty("total_return", round2(e.getValue() + profit * share));
            paidOut += round2(e.getValue() + profit * share);
            lines.add(l);
        }
        o.add("lines", lines);
        JsonObject company = new JsonObject();
        company.addProperty("share", base > 0 ? round2((base - invested) / base * 100) : 100);
        company.addProperty("capital", round2(Math.max(0, total - invested)));
        company.addProperty("total_return", round2(sale - costs - paidOut));
        o.add("company", company);
        return o;
    }

    // ── agreement ───────────────────────────────────────────────────────────

    private static void registerAgreement(StubServer s, Store store) {
        s.on("GET", "api/v1/projects/{id}/agreement", guarded(req -> {
            JsonObject p = project(store, req);
            int pid = p.get("id").getAsInt();
            JsonObject d = new JsonObject();
            d.addProperty("id", pid);
            d.addProperty("name", str(p, "name"));
            d.addProperty("contract_number", contractNumber(p));
            d.addProperty("company_name", str(store.seed, "company_name"));
            String html = str(p, "agreement_html");
            d.addProperty("agreement_html", html != null ? html : agreementHtml(store, p));
            d.addProperty("agreement_status", agreementStatus(p));
            d.addProperty("agreement_version", agreementVersion(p));
            d.addProperty("stamp_paper_mode", Store.bool(p, "stamp_paper_mode"));
            d.add("agreement_versions", Store.array(store.where("project_agreement_versions", r -> pid == intOr(r, "project_id"))));
            return StubServer.Reply.ok(null, d);
        }));

        s.on("POST", "api/v1/projects/{id}/agreement/save-draft", guarded(req -> {
            JsonObject p = managed(store, req);
            JsonObject b = req.body;
            String html = str(b, "agreement_html");
            if (html == null || html.trim().isEmpty()) throw new Refusal(422, "The agreement text is empty.");
            String status = trimmed(b, "agreement_status");
            if (status == null) status = agreementStatus(p);
            if (!AGREEMENT_STATUSES.contains(status)) throw new Refusal(422, "Unknown agreement status '" + status + "'.");
            String message = "Agreement saved.";
            if (Store.bool(b, "create_new_version")) {
                String version = String.valueOf(Integer.parseInt(agreementVersion(p)) + 1);
                JsonObject v = child(p);
                v.addProperty("version", version);
                v.addProperty("status", status);
                v.addProperty("agreement_html", html);
                copy(b, "change_summary", v);
                v.addProperty("created_by", req.user.get("id").getAsInt());
                store.insert("project_agreement_versions", v);
                p.addProperty("agreement_version", version);
                message = "Agreement saved as version " + version + ".";
            }
            p.addProperty("agreement_html", html);
            p.addProperty("agreement_status", status);
            if (b.has("stamp_paper_mode") && !b.get("stamp_paper_mode").isJsonNull()) {
                p.addProperty("stamp_paper_mode", Store.bool(b, "stamp_paper_mode"));
            }
            JsonObject data = new JsonObject();
            data.addProperty("agreement_status", status);
            data.addProperty("agreement_version", agreementVersion(p));
            return StubServer.Reply.ok(message, data);
        }));
    }

    static String contractNumber(JsonObject p) {
        return String.format(Locale.US, "RK-C-%04d", p.get("id").getAsInt());
    }

    private static String agreementStatus(JsonObject p) {
        String s = str(p, "agreement_status");
        return s != null ? s : "Draft";
    }

    private static String agreementVersion(JsonObject p) {
        String v = str(p, "agreement_version");
        return v != null ? v : "1";
    }

    /** The agreement as the project's own fields give it, until one is saved. */
    static String agreementHtml(Store store, JsonObject p) {
        int pid = p.get("id").getAsInt();
        String client = str(p, "client_name") != null ? str(p, "client_name") : "the Client";
        StringBuilder h = new StringBuilder();
        h.append("<h2>Construction Agreement</h2>")
                .append("<p>Contract No. ").append(esc(contractNumber(p))).append("</p>")
                .append("<p>This agreement is made between <b>").append(esc(str(store.seed, "company_name")))
                .append("</b> (the Contractor) and <b>").append(esc(client)).append("</b>");
        if (str(p, "client_phone") != null) h.append(" (").append(esc(str(p, "client_phone"))).append(")");
        h.append(" for the project <b>").append(esc(str(p, "name"))).append("</b>");
        if (str(p, "location") != null) h.append(" at ").append(esc(str(p, "location")));
        h.append(".</p>");
        if (str(p, "category") != null || str(p, "description") != null) {
            h.append("<h3>Scope</h3><p>").append(esc(join(str(p, "category"), str(p, "description")))).append("</p>");
        }
        h.append("<h3>Contract value</h3><p>PKR ").append(money(contractValue(p))).append("</p>");
        h.append("<h3>Schedule</h3><p>Start: ").append(esc(orElse(str(p, "start_date"), "to be agreed")))
                .append(" · Completion: ").append(esc(orElse(str(p, "end_date"), "to be agreed"))).append("</p>");
        List<JsonObject> milestones = children(store, "project_milestones", pid);
        if (!milestones.isEmpty()) {
            h.append("<h3>Payment milestones</h3><ol>");
            for (JsonObject m : milestones) {
                h.append("<li>").append(esc(str(m, "name"))).append(" — ").append(plain(num(m, "percentage")))
                        .append("% (PKR ").append(money(contractValue(p) * num(m, "percentage") / 100)).append(")</li>");
            }
            h.append("</ol>");
        }
        List<JsonObject> specs = children(store, "project_material_specs", pid);
        if (!specs.isEmpty()) {
            h.append("<h3>Material specifications</h3><ul>");
            for (JsonObject sp : specs) h.append("<li>").append(esc(specSummary(sp))).append("</li>");
            h.append("</ul>");
        }
        if (p.has("retention_percentage") || p.has("defect_liability_months")) {
            h.append("<h3>Terms</h3><p>Retention ").append(plain(num(p, "retention_percentage")))
                    .append("% · Defects liability ").append(plain(num(p, "defect_liability_months")))
                    .append(" months · Delay damages PKR ").append(money(num(p, "liquidated_damages_daily")))
                    .append(" a day</p>");
        }
        return h.toString();
    }

    // ── what the screens read ───────────────────────────────────────────────

    /** A project as the list gives it (Models.Project), with its figures worked out. */
    static JsonObject listRow(Store store, JsonObject p) {
        int pid = p.get("id").getAsInt();
        JsonObject o = p.deepCopy();
        o.remove("agreement_html");
        double received = received(store, pid), spent = cost(store, pid);
        o.addProperty("total_received_amount", round2(received));
        JsonObject settlement = settlementOf(store, p);
        // As the ledger takes it: a sold, completed or closed project's books take no entries.
        o.addProperty("books_closed", Store.bool(p, "books_closed") || settlement != null
                || "Completed".equals(statusOf(p)) || "Closed".equals(statusOf(p)));
        Map<Integer, Double> capital = investorCapital(store, pid);
        double base = equityBase(p, spent, capital);
        double others = 0;
        JsonArray owners = new JsonArray();
        for (Map.Entry<Integer, Double> e : capital.entrySet()) {
            JsonObject w = new JsonObject();
            w.addProperty("name", investorName(store, e.getKey()));
            w.addProperty("share", round2(e.getValue() / base * 100));
            w.addProperty("capital", round2(e.getValue()));
            w.addProperty("me", false);
            others += e.getValue() / base * 100;
            owners.add(w);
        }
        o.add("owners", owners);
        o.addProperty("cost", round2(base));
        o.addProperty("others", round2(others));
        o.addProperty("mine", 0);
        o.addProperty("free", round2(Math.max(0, 100 - others)));
        o.addProperty("unpaid", 0);
        o.addProperty("max_amount", round2(base * Math.max(0, 100 - others) / 100));
        if (settlement != null) {
            double total = num(settlement, "total_cost"), profit = num(settlement, "profit");
            o.addProperty("sale_amount", num(settlement, "sale_amount"));
            o.addProperty("profit", profit);
            if (total > 0) o.addProperty("roi_percent", round2(profit / total * 100));
        }
        return o;
    }

    /** GET projects/{id}: the project with its lists, summary, contract and ownership. */
    static JsonObject detail(Store store, JsonObject p) {
        int pid = p.get("id").getAsInt();
        JsonObject project = listRow(store, p);
        double budget = num(p, "total_budget"), spent = cost(store, pid), received = received(store, pid);

        List<JsonObject> logs = children(store, "project_progress_logs", pid);
        logs.sort(Comparator.comparing((JsonObject l) -> String.valueOf(str(l, "log_date")))
                .thenComparingInt(l -> l.get("id").getAsInt()));
        double progress = logs.isEmpty() ? 0 : num(logs.get(logs.size() - 1), "overall_progress_pct");
        project.addProperty("current_progress_pct", progress);

        JsonArray boq = new JsonArray();
        for (JsonObject b : children(store, "project_boq_items", pid)) {
            JsonObject r = b.deepCopy();
            double amount = num(b, "quantity") * num(b, "client_rate");
            r.addProperty("amount", round2(amount));
            if (b.has("contractor_cost_rate")) {
                double cost = num(b, "quantity") * num(b, "contractor_cost_rate");
                r.addProperty("contractor_cost_total", round2(cost));
                r.addProperty("margin_percentage", amount != 0 ? round2((amount - cost) / amount * 100) : 0);
            } else {
                r.addProperty("contractor_cost_total", 0);
                r.addProperty("margin_percentage", 0);
            }
            boq.add(r);
        }
        project.add("boq_items", boq);

        JsonArray milestones = new JsonArray();
        for (JsonObject m : children(store, "project_milestones", pid)) {
            JsonObject r = m.deepCopy();
            r.addProperty("amount", round2(contractValue(p) * num(m, "percentage") / 100));
            milestones.add(r);
        }
        project.add("milestones", milestones);
        project.add("certifications", Store.array(children(store, "project_certifications", pid)));
        project.add("parties", Store.array(children(store, "project_parties", pid)));
        project.add("documents", Store.array(children(store, "project_documents", pid)));
        project.add("change_orders", Store.array(children(store, "project_change_orders", pid)));
        project.add("material_specifications", Store.array(children(store, "project_material_specs", pid)));
        project.add("material_substitutions", Store.array(children(store, "project_substitutions", pid)));
        project.add("progress_logs", Store.array(logs));
        project.add("snags", Store.array(children(store, "project_snags", pid)));
        project.add("handovers", Store.array(children(store, "project_handovers", pid)));
        project.add("client_payments", Store.array(store.where("client_payments", r -> pid == intOr(r, "project_id"))));

        JsonObject data = new JsonObject();
        data.add("project", project);
        data.addProperty("books_closed", project.get("books_closed").getAsBoolean());

        JsonObject summary = new JsonObject();
        summary.addProperty("project_cost_base", budget);
        summary.addProperty("total_spent", round2(spent));
        summary.addProperty("total_received", round2(received));
        summary.addProperty("cash_in_hand", round2(received - spent));
        double allDebits = 0;
        for (JsonObject t : store.where("transactions", t -> pid == intOr(t, "project_id") && "Debit".equals(str(t, "type")))) {
            allDebits += num(t, "amount");
        }
        summary.addProperty("total_debits_all", round2(allDebits));
        summary.addProperty("expenditure_ratio", budget > 0 ? round2(spent / budget * 100) : 0);
        summary.addProperty("current_progress_pct", progress);
        data.add("summary", summary);
        data.add("companies", named(store.table("companies")));

        if (isCompany(p)) {
            data.add("ownership", ownership(store, p, spent, received));
            JsonObject settlement = settlementOf(store, p);
            summary.addProperty("projected_profit", settlement != null ? num(settlement, "profit") : 0);
        } else {
            JsonObject contract = contract(store, p, received);
            data.add("contract", contract);
            summary.addProperty("projected_profit", round2(num(contract, "revised_value") - spent));
        }
        return data;
    }

    private static JsonObject ownership(Store store, JsonObject p, double spent, double received) {
        int pid = p.get("id").getAsInt();
        Map<Integer, Double> capital = investorCapital(store, pid);
        double base = equityBase(p, spent, capital);
        JsonObject o = new JsonObject();
        double land = landCost(store, pid);
        o.addProperty("land_total", round2(land));
        o.addProperty("land_source_label", land > 0 ? "paid from the project's books" : "no plot payment booked yet");
        o.addProperty("cost_so_far", round2(spent));
        o.addProperty("cost_base", num(p, "total_budget"));
        o.addProperty("money_left", round2(received - spent));
        JsonArray owners = new JsonArray();
        double invested = 0;
        for (Map.Entry<Integer, Double> e : capital.entrySet()) {
            JsonObject w = new JsonObject();
            w.addProperty("name", investorName(store, e.getKey()));
            w.addProperty("share", round2(e.getValue() / base * 100));
            w.addProperty("capital", round2(e.getValue()));
            owners.add(w);
            invested += e.getValue();
        }
        o.add("owners", owners);
        o.addProperty("company_share", round2((base - invested) / base * 100));
        o.addProperty("company_capital", round2(Math.max(0, spent - invested)));
        JsonObject s = settlementOf(store, p);
        if (s == null) {
            o.add("settlement", null);
        } else {
            JsonObject st = new JsonObject();
            for (String k : new String[]{"sale_amount", "sale_costs", "total_cost", "profit", "notes", "settled_on"}) {
                if (s.has(k)) st.add(k, s.get(k).deepCopy());
            }
            JsonArray lines = new JsonArray();
            for (JsonElement e : s.getAsJsonArray("lines")) {
                JsonObject l = e.getAsJsonObject(), r = new JsonObject();
                r.addProperty("name", str(l, "investor"));
                r.addProperty("share", num(l, "share"));
                r.addProperty("capital", num(l, "capital"));
                r.addProperty("total_return", num(l, "total_return"));
                lines.add(r);
            }
            st.add("lines", lines);
            st.addProperty("company_return", num(s.getAsJsonObject("company"), "total_return"));
            o.add("settlement", st);
        }
        return o;
    }

    private static JsonObject contract(Store store, JsonObject p, double received) {
        int pid = p.get("id").getAsInt();
        double variations = 0;
        for (JsonObject c : children(store, "project_change_orders", pid)) {
            if ("Approved".equals(str(c, "status"))) variations += num(c, "cost_impact");
        }
        JsonObject o = new JsonObject();
        o.addProperty("contract_value", contractValue(p));
        o.addProperty("approved_variations", round2(variations));
        o.addProperty("revised_value", round2(contractValue(p) + variations));
        o.addProperty("received", round2(received));
        o.addProperty("receivable", round2(contractValue(p) + variations - received));
        return o;
    }

    /**
     * A project's investors for the dashboard metrics of that project (ProjectInvestorShare): one
     * row per investor, with the equity of the ownership card, and the profit once it is sold.
     */
    public static JsonArray projectInvestors(Store store, JsonObject p) {
        int pid = p.get("id").getAsInt();
        Map<Integer, Double> capital = investorCapital(store, pid);
        JsonObject settlement = settlementOf(store, p);
        double base = equityBase(p, cost(store, pid), capital);
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, Double> e : capital.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("project_id", pid);
            o.addProperty("investor_id", e.getKey());
            o.addProperty("project_name", str(p, "name"));
            o.addProperty("investment_amount", round2(e.getValue()));
            o.addProperty("share_percentage", round2(e.getValue() / base * 100));
            o.addProperty("status", str(p, "status"));
            o.addProperty("payout_status", settlement != null ? "Settled" : "Running");
            double profit = 0;
            if (settlement != null) {
                for (JsonElement l : settlement.getAsJsonArray("lines")) {
                    JsonObject line = l.getAsJsonObject();
                    if (intOr(line, "investor_id") != e.getKey()) continue;
                    profit = num(line, "profit_share");
                    o.addProperty("share_percentage", num(line, "share"));
                }
            }
            o.addProperty("investor_profit", profit);
            out.add(o);
        }
        return out;
    }

    // ── money read from the shared tables ───────────────────────────────────

    /** A project's costs: its approved Debit transactions. */
    public static double cost(Store store, int projectId) {
        return sum(store, projectId, "Debit", false);
    }

    /** The part of the costs booked for the plot: expense heads named like "land" or "plot". */
    public static double landCost(Store store, int projectId) {
        return sum(store, projectId, "Debit", true);
    }

    /** What a project received: its approved Credit transactions. */
    public static double received(Store store, int projectId) {
        return sum(store, projectId, "Credit", false);
    }

    private static double sum(Store store, int projectId, String type, boolean landOnly) {
        double total = 0;
        for (JsonObject t : store.table("transactions")) {
            if (projectId != intOr(t, "project_id") || !type.equals(str(t, "type"))
                    || !"approved".equalsIgnoreCase(str(t, "status"))) continue;
            if (landOnly && !isLandHead(store, intOrNull(t, "expense_head_id"))) continue;
            total += num(t, "amount");
        }
        return total;
    }

    static boolean isLandHead(Store store, Integer headId) {
        JsonObject head = headId != null ? store.find("expense_heads", headId) : null;
        String name = head != null && str(head, "name") != null ? str(head, "name").toLowerCase(Locale.US) : "";
        return name.contains("land") || name.contains("plot");
    }

    /** Each investor's capital in a project: invest minus take_back, those still above zero. */
    public static Map<Integer, Double> investorCapital(Store store, int projectId) {
        Map<Integer, Double> out = new LinkedHashMap<>();
        for (JsonObject e : store.table("investor_entries")) {
            if (projectId != intOr(e, "project_id")) continue;
            String kind = str(e, "kind");
            double sign = "invest".equals(kind) ? 1 : "take_back".equals(kind) ? -1 : 0;
            if (sign == 0) continue;
            out.merge(intOr(e, "investor_id"), sign * num(e, "amount"), Double::sum);
        }
        out.values().removeIf(v -> v < 0.005);
        return out;
    }

    /** The cost the equity is measured against before a sale. */
    static double equityBase(JsonObject p, double spent, Map<Integer, Double> capital) {
        double invested = 0;
        for (double c : capital.values()) invested += c;
        return Math.max(Math.max(num(p, "total_budget"), spent), Math.max(invested, 1));
    }

    /** The saved sale of a project, or null. */
    static JsonObject settlementOf(Store store, JsonObject p) {
        int pid = p.get("id").getAsInt();
        for (JsonObject s : store.table("project_settlements")) if (pid == intOr(s, "project_id")) return s;
        return null;
    }

    static double contractValue(JsonObject p) {
        return num(p, "total_budget");
    }

    private static String investorName(Store store, int investorId) {
        JsonObject inv = store.find("investors", investorId);
        return inv != null && str(inv, "name") != null ? str(inv, "name") : "Investor #" + investorId;
    }

    // ── lookups and refusals ────────────────────────────────────────────────

    /** The projects a user may see: all, or only those in a restricted user's allowed list. */
    public static List<JsonObject> visibleProjects(Store store, JsonObject user) {
        JsonArray allowed = AuthApi.allowedProjects(user);
        if (AuthApi.isAdmin(user) || allowed.size() == 0) return store.table("projects");
        return store.where("projects", p -> {
            for (JsonElement id : allowed) if (id.getAsInt() == p.get("id").getAsInt()) return true;
            return false;
        });
    }

    /** The project of the path's {id}, if the user may see it. */
    private static JsonObject project(Store store, StubServer.Req req) {
        int id;
        try {
            id = req.intParam("id");
        } catch (NumberFormatException e) {
            throw new Refusal(404, "Project not found.");
        }
        for (JsonObject p : visibleProjects(store, req.user)) if (p.get("id").getAsInt() == id) return p;
        throw new Refusal(404, "Project not found.");
    }

    private static JsonObject managed(Store store, StubServer.Req req) {
        JsonObject p = project(store, req);
        manage(req);
        return p;
    }

    private static void manage(StubServer.Req req) {
        if (!AuthApi.can(req.user, "projects_manage")) throw new Refusal(403, NO_MANAGE);
    }

    private static JsonObject childRow(Store store, String table, JsonObject p, int rowId) {
        JsonObject row = store.find(table, rowId);
        if (row == null || intOr(row, "project_id") != p.get("id").getAsInt()) throw new Refusal(404, "Record not found.");
        return row;
    }

    private static List<JsonObject> children(Store store, String table, int pid) {
        return store.where(table, r -> pid == intOr(r, "project_id"));
    }

    private static JsonObject templates(Store store) {
        return store.seed.has("package_templates") ? store.seed.getAsJsonObject("package_templates") : new JsonObject();
    }

    private static String statusOf(JsonObject p) {
        String s = str(p, "status");
        return s != null ? s : "Draft";
    }

    private static boolean isCompany(JsonObject p) {
        return COMPANY_TYPE.equals(str(p, "project_type"));
    }

    private static double certifiedOf(Store store, JsonObject milestone) {
        double total = 0;
        int mid = milestone.get("id").getAsInt();
        for (JsonObject c : store.table("project_certifications")) {
            if (mid == intOr(c, "project_milestone_id")) total += num(c, "percentage_certified");
        }
        return total;
    }

    private static String nextNumber(Store store, String table, JsonObject p, String prefix) {
        int pid = p.get("id").getAsInt();
        return String.format(Locale.US, "%s%03d", prefix, children(store, table, pid).size() + 1);
    }

    private static String specSummary(JsonObject spec) {
        StringBuilder sb = new StringBuilder(orElse(str(spec, "material_name"), "Spec #" + intOr(spec, "id")));
        if (str(spec, "brand") != null) sb.append(" · ").append(str(spec, "brand"));
        if (str(spec, "model_grade") != null) sb.append(" ").append(str(spec, "model_grade"));
        return sb.toString();
    }

    // ── small helpers ───────────────────────────────────────────────────────

    private static JsonObject child(JsonObject p) {
        return child(p.get("id").getAsInt());
    }

    private static JsonObject child(int pid) {
        JsonObject row = new JsonObject();
        row.addProperty("project_id", pid);
        return row;
    }

    private static JsonArray named(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.get("id").getAsInt());
            o.addProperty("name", str(r, "name"));
            out.add(o);
        }
        return out;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String trimmed(JsonObject o, String key) {
        String s = str(o, key);
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String require(JsonObject o, String key, String message) {
        String s = trimmed(o, key);
        if (s == null) throw new Refusal(422, message);
        return s;
    }

    private static void copy(JsonObject from, String key, JsonObject to) {
        String s = trimmed(from, key);
        if (s != null) to.addProperty(key, s);
    }

    private static int intOr(JsonObject o, String key) {
        Integer v = intOrNull(o, key);
        return v != null ? v : -1;
    }

    private static double parse(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String plain(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(round2(v));
    }

    private static String money(double v) {
        return String.format(Locale.US, "%,.0f", v);
    }

    private static String orElse(String s, String other) {
        return s != null ? s : other;
    }

    private static String join(String a, String b) {
        return a == null ? orElse(b, "") : b == null ? a : a + " · " + b;
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

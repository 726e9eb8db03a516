/*
 * Holds the Gson-mapped data classes for the app's JSON traffic. Request classes are filled by
 * their constructors or by direct field assignment and then written out as bodies. Response
 * classes are filled from replies and nest lists, maps and paginated wrappers of the item classes.
 * @SerializedName binds a snake_case JSON key to a camelCase field, so renaming an annotated Java
 * field leaves the key as it is; a field without the annotation uses its own name as the key, so
 * renaming it changes the JSON. Primitive fields always hold a value and read 0 or false when a
 * key is absent, while boxed Integer, Double and Boolean fields stay null, which is how optional
 * values are told apart from zero.
 */
package com.rk.rkenterprises.data;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only groups the nested static classes and holds no state of its own, so each nested type is
 * created and used on its own as Models.X.
 */
public class Models {
    // ======== Auth ========
    public static class LoginRequest {
        /**
         * Both values are sent exactly as passed to the constructor; nothing here trims or checks
         * them, so any validation must happen before construction.
         */
        public String email;
        public String password;

        public LoginRequest(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    public static class LoginResponse {
        /**
         * success is a primitive, so a reply with no success key reads as false and cannot be told
         * apart from an explicit failure; token and user stay null unless the reply carries them.
         */
        public boolean success;
        public String token;
        public String message;
        public UserDto user;
    }

    public static class UserDto {
        /**
         * Fields with no key in the reply keep Java defaults: isAdmin and canSeeFunds read false,
         * id reads 0, and the maps and lists read null rather than empty, so callers must
         * null-check them before iterating.
         */
        public int id;
        public String name;
        public String email;
        public String role;
        @SerializedName("is_admin") public boolean isAdmin;
        /**
         * Keyed by whatever module names the server sends; a ModuleAccess whose view or manage key
         * is missing reads false for that flag, so an incomplete entry grants nothing.
         */
        public Map<String, ModuleAccess> modules;
        @SerializedName("allowed_projects") public java.util.List<Integer> allowedProjects;
        /**
         * Boxed so that the absence of a lock is null; an int here would turn a missing key into
         * project id 0.
         */
        @SerializedName("locked_project_id") public Integer lockedProjectId;
        @SerializedName("can_see_funds") public boolean canSeeFunds;
        @SerializedName("effective_permissions") public Map<String, Boolean> effectivePermissions;
        @SerializedName("role_label") public String roleLabel;
        /**
         * Values are untyped. Under Gson's default handling, JSON numbers arrive as Double,
         * objects as maps and arrays as lists, so callers must check types and cast before use.
         */
        public Map<String, Object> permissions;
    }

    public static class ModuleAccess {
        public boolean view;
        public boolean manage;
    }

    public static class MeResponse {
        /**
         * Carries the same UserDto shape as LoginResponse plus company branding, so code that
         * reads user fields works on either reply.
         */
        public boolean success;
        public String message;
        public UserDto user;
        public CompanyInfo company;
    }

    public static class CompanyInfo {
        public String name;
        /**
         * The logo and favicon are plain strings read from logo_url and favicon_url and are null
         * when the reply omits them.
         */
        @SerializedName("logo_url") public String logoUrl;
        @SerializedName("favicon_url") public String faviconUrl;
    }

    // ======== Projects ========
    public static class ProjectResponse {
        /**
         * data is null, not empty, when the key is missing; openForEntries below accepts that null
         * and returns an empty list.
         */
        public boolean success;
        public List<Project> data;
    }

    public static class Project {
        public int id;
        public String name;
        public String status;
        /**
         * The figures declared Double (max amount, cost, mine, others, free, unpaid, profit, ROI,
         * sale amount) stay null when the server leaves them out, so unboxing one without a null
         * check throws. totalBudget and totalReceivedAmount are primitives and read 0 instead.
         */
        @SerializedName("max_amount") public Double maxAmount;
        @SerializedName("total_budget") public double totalBudget;
        @SerializedName("total_received_amount") public double totalReceivedAmount;
        public Double cost;
        public Double mine;
        public Double others;
        public Double free;
        public Double unpaid;
        public Double profit;
        @SerializedName("roi_percent") public Double roiPercent;
        @SerializedName("sale_amount") public Double saleAmount;
        /**
         * Read as a primitive, so a project whose reply omits books_closed counts as open and
         * passes the openForEntries filter.
         */
        @SerializedName("books_closed") public boolean booksClosed;
        @SerializedName("project_type") public String projectType;
        /**
         * Per-owner share and capital rows; each RoomOwner has a me flag that marks the current
         * user's entry as the server sent it.
         */
        public java.util.List<RoomOwner> owners;

        public boolean isCompanyProject() {
            // Exact, case-sensitive match against the literal. Because equals is called on the
            // literal, a null projectType returns false instead of throwing, and a differently
            // cased value also returns false.
            return "Internal Asset".equals(projectType);
        }

        /** Only projects whose books are still open. */
        public static java.util.List<Project> openForEntries(java.util.List<Project> all) {
            // Builds a fresh list on each call, so the input is never changed and the result can
            // be modified freely, with input order kept. A null input gives an empty list, but
            // each element must be non-null because its flag is read directly. Example: three
            // projects with booksClosed false, true and false give a two-element list holding the
            // first and the third.
            java.util.List<Project> out = new java.util.ArrayList<>();
            if (all == null) return out;
            for (Project p : all) if (!p.booksClosed) out.add(p);
            return out;
        }

        /**
         * Returns the name as it is, so a project whose JSON had no name converts to null rather
         * than to a placeholder, unlike Company and InvestorDto, which fall back to an id label.
         */
        @Override public String toString() { return name; }
    }

    // ======== Categories ========
    public static class ExpenseHeadResponse {
        /**
         * Same wrapper pattern as ProjectResponse: a success flag plus a list that is null when
         * its key is absent.
         */
        public boolean success;
        public List<ExpenseHead> data;
    }

    public static class ExpenseHead {
        public int id;
        public String name;
        public String icon;
        /**
         * Primitive here, so a head whose reply omits the key reads as not material; the create
         * and update bodies use Boolean instead, so the flag can be left null there.
         */
        @SerializedName("is_material") public boolean isMaterial;
        /**
         * These aggregates come from the server and are only read here; nothing in this class
         * recomputes them from transactions, so they can lag behind local edits until the heads
         * are fetched again.
         */
        @SerializedName("total_spent") public double totalSpent;
        @SerializedName("transaction_count") public int transactionCount;

        /**
         * Yields the name, or null when the reply had none.
         */
        @Override public String toString() { return name; }
    }

    public static class CreateExpenseHeadRequest {
        /**
         * The constructor sets only name and icon; isMaterial stays null until a caller assigns
         * it, so the default request does not force the flag to false.
         */
        public String name;
        public String icon;
        @SerializedName("is_material") public Boolean isMaterial;

        public CreateExpenseHeadRequest(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * Same shape as the create request but a separate class, so changing one body's fields does
     * not alter the other's.
     */
    public static class UpdateExpenseHeadRequest {
        public String name;
        public String icon;
        @SerializedName("is_material") public Boolean isMaterial;

        public UpdateExpenseHeadRequest(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }
    }

    // ======== Transactions ========
    public static class SubmitTransactionRequest {
        /**
         * date and type are plain strings passed through unchanged, so their format must match
         * what the server expects; amount and projectId are primitives and are always written, 0
         * included.
         */
        public String date;
        public double amount;
        public String type;
        @SerializedName("project_id") public int projectId;
        /**
         * Boxed so a transaction without a category can carry a null id instead of 0.
         */
        @SerializedName("expense_head_id") public Integer expenseHeadId;
        public String description;
        /**
         * Holds the whole encoded receipt inside the JSON body, so the body grows with the image;
         * the shorter constructor leaves it null.
         */
        @SerializedName("receipt_base64") public String receiptBase64;
        /**
         * Neither constructor sets investorId or paymentMethod; callers assign them after
         * construction when needed, and otherwise both stay null.
         */
        @SerializedName("investor_id") public Integer investorId;
        @SerializedName("payment_method") public String paymentMethod;

        public SubmitTransactionRequest(String date, double amount, String type,
                                        int projectId, Integer expenseHeadId, String description,
                                        String receiptBase64) {
            this.date = date;
            this.amount = amount;
            this.type = type;
            this.projectId = projectId;
            this.expenseHeadId = expenseHeadId;
            this.description = description;
            this.receiptBase64 = receiptBase64;
        }

        /**
         * Delegates to the full constructor with a null receipt, so both paths assign the same six
         * fields the same way.
         */
        public SubmitTransactionRequest(String date, double amount, String type,
                                       int projectId, Integer expenseHeadId, String description) {
            this(date, amount, type, projectId, expenseHeadId, description, null);
        }
    }

    public static class SubmitTransactionResponse {
        /**
         * data is the TransactionDto parsed from the reply and is null when the reply carries
         * none.
         */
        public boolean success;
        public String message;
        public TransactionDto data;
    }

    // ======== Ledger ========
    public static class LedgerResponse {
        public boolean success;
        /**
         * Unlike the list wrappers above, data here is a page object, so the transaction rows sit
         * at data.data.
         */
        public PaginatedTransactions data;
    }

    public static class PaginatedTransactions {
        /**
         * currentPage and lastPage are read from the reply; comparing them tells whether a further
         * page exists, e.g. page 2 with lastPage 5 leaves three more. Both read 0 when the keys
         * are missing, which makes them equal.
         */
        @SerializedName("current_page") public int currentPage;
        public List<TransactionDto> data;
        @SerializedName("last_page") public int lastPage;
    }

    public static class TransactionDto {
        public int id;
        /**
         * date stays an unparsed string, so any parsing or formatting happens in the caller.
         */
        public String date;
        public String type;
        public double amount;
        public String description;
        /**
         * Both the nested head object and its id are mapped; the object is null when the reply
         * sends only the id, so code that needs the head's name must check it first. The same
         * pairing holds for project with projectId and for investor with investorId.
         */
        @SerializedName("expense_head") public ExpenseHead expenseHead;
        @SerializedName("expense_head_id") public Integer expenseHeadId;
        public Project project;
        /**
         * A primitive, so a missing key reads as 0, while investorId, being boxed, reads null.
         */
        @SerializedName("project_id") public int projectId;
        @SerializedName("investor_id") public Integer investorId;
        public InvestorDto investor;
        /**
         * A type string and an id that together refer to another record; both are null when the
         * reply gives no such link.
         */
        @SerializedName("related_type") public String relatedType;
        @SerializedName("related_id") public Integer relatedId;
        @SerializedName("attachment_path") public String attachmentPath;
    }

    /**
     * Carries only date, amount, category and description, so type and project cannot be changed
     * through this body; amount is primitive and always written.
     */
    public static class UpdateTransactionRequest {
        public String date;
        public double amount;
        @SerializedName("expense_head_id") public Integer expenseHeadId;
        public String description;

        public UpdateTransactionRequest(String date, double amount,
                                        Integer expenseHeadId, String description) {
            this.date = date;
            this.amount = amount;
            this.expenseHeadId = expenseHeadId;
            this.description = description;
        }
    }

    public static class GenericResponse {
        /**
         * Holds only a flag and a message; CommonResponse further down declares the same two
         * fields and deserializes the same way.
         */
        public boolean success;
        public String message;
    }

    // ======== Dashboard ========
    public static class DashboardMetricsResponse {
        public boolean success;
        public DashboardData data;
    }

    public static class DashboardData {
        /**
         * The totals are primitives, so a metric missing from the reply shows as 0 rather than
         * null, and a real zero cannot be told apart from an absent value.
         */
        @SerializedName("total_credits") public double totalCredits;
        @SerializedName("total_debits") public double totalDebits;
        @SerializedName("vendor_due_total") public double vendorDueTotal;
        @SerializedName("active_projects_count") public int activeProjectsCount;
        @SerializedName("total_land_cost") public double totalLandCost;
        @SerializedName("plot_cost") public double plotCost;
        @SerializedName("construction_cost") public double constructionCost;
        @SerializedName("plot_transfer") public double plotTransfer;
        @SerializedName("expected_budget") public double expectedBudget;
        /**
         * Read as sent; it is not derived here from expectedBudget, remainingBudget or the totals,
         * so the three need not agree if the reply is inconsistent.
         */
        @SerializedName("budget_used_percent") public double budgetUsedPercent;
        @SerializedName("remaining_budget") public double remainingBudget;
        @SerializedName("cash_in_hand") public double cashInHand;
        @SerializedName("capital_executed") public double capitalExecuted;
        public String scope;
        /** Which dashboard blocks this user's dashboard is set to show (default: all). */
        public DashboardWidgetsBlock widgets;

        /** True if no layout is set, otherwise whether the block is listed as visible. */
        public boolean showsWidget(String key) {
            // A null widgets block or a null layout shows everything. Otherwise the first slot
            // with an equal key decides, so with duplicate keys later slots are ignored, and a key
            // not listed returns false, as does every key when the layout is an empty list.
            // Example: layout [A visible, B hidden] gives true for A, false for B and false for C.
            // key must be non-null, since equals is called on it.
            if (widgets == null || widgets.layout == null) return true;
            for (WidgetSlot slot : widgets.layout) {
                if (key.equals(slot.key)) {
                    return slot.visible;
                }
            }
            return false;
        }
        /**
         * These list and block fields are null when the reply omits them, whatever showsWidget
         * returns for their widget, so a visible widget may still have no data to draw.
         */
        @SerializedName("top_categories") public List<TopCategoryItem> topCategories;
        @SerializedName("investors") public List<ProjectInvestorShare> investors;
        @SerializedName("cash_flow") public CashFlowBlock cashFlow;
        @SerializedName("capital_by_project") public CapitalByProject capitalByProject;
        @SerializedName("monthly_chart") public List<ChartItem> monthlyChart;
        @SerializedName("recent_activities") public List<TransactionDto> recentActivities;
        /**
         * Boxed here, unlike UserDto.canSeeFunds, so null means the reply did not say, and
         * unboxing it without a check throws.
         */
        @SerializedName("can_see_funds") public Boolean canSeeFunds;
    }

    public static class DashboardWidgetsBlock {
        /**
         * Slots keep the order of the reply, and showsWidget scans them front to back.
         */
        public List<WidgetSlot> layout;
    }

    public static class WidgetSlot {
        public String key;
        public String size;
        public boolean visible;
    }

    /** A money-vs-time chart. */
    public static class CashFlowBlock {
        /**
         * duration is the span currently in effect, options lists the spans offered with their
         * display labels, and points holds the chart entries, each with a month label.
         */
        @SerializedName("per") public String per;
        public int duration;
        public List<DurationOption> options;
        public List<CashFlowPoint> points;
    }
    public static class DurationOption {
        public int value;
        public String label;
    }
    public static class CashFlowPoint {
        public String month;
        /**
         * The JSON keys in and out map to moneyIn and moneyOut; each reads 0 for a point whose key
         * is missing.
         */
        @SerializedName("in") public double moneyIn;
        @SerializedName("out") public double moneyOut;
    }

    public static class TopCategoryItem {
        public String name;
        public double amount;
    }

    public static class ChartItem {
        /**
         * month is a label string as sent; credits and debits read 0 when absent.
         */
        public String month;
        public double credits;
        public double debits;
    }

    public static class CapitalByProject {
        /**
         * total is read from the reply and is not summed here from the project amounts, so it need
         * not equal their sum.
         */
        public double total;
        public List<CapitalProject> projects;
    }
    public static class CapitalProject {
        public int id;
        public String name;
        public double amount;
    }

    // ======== Project detail ========
    public static class ProjectDetailResponse {
        public boolean success;
        public String message;
        public ProjectDetailData data;
    }

    public static class ProjectDetailData {
        /**
         * booksClosed is read at this level next to the project; ProjectDetail itself has no such
         * field.
         */
        public ProjectDetail project;
        @SerializedName("books_closed") public boolean booksClosed;
        public ProjectSummary summary;
        public List<Company> companies;
        /**
         * Kept as raw JsonElement trees rather than typed classes, so their shape is not fixed
         * here; a caller must check each element's kind before reading it, and a missing key
         * leaves the field null.
         */
        public JsonElement contract;
        public JsonElement ownership;
    }

    public static class Company {
        public int id;
        public String name;
        public String email;
        public String phone;
        public String address;
        @SerializedName("projects_count") public int projectsCount;

        @Override public String toString() {
            // Falls back to an id label when name is null, e.g. id 7 gives Company #7; an empty
            // name is returned as it is.
            return name != null ? name : "Company #" + id;
        }
    }

    public static class ProjectSummary {
        /**
         * Every figure is a primitive taken from the reply and reads 0 when missing;
         * expenditureRatio and currentProgressPct are used as sent, not derived from the other
         * totals.
         */
        @SerializedName("project_cost_base") public double projectCostBase;
        @SerializedName("total_spent") public double totalSpent;
        @SerializedName("total_received") public double totalReceived;
        @SerializedName("projected_profit") public double projectedProfit;
        @SerializedName("cash_in_hand") public double cashInHand;
        @SerializedName("total_debits_all") public double totalDebitsAll;
        @SerializedName("expenditure_ratio") public double expenditureRatio;
        @SerializedName("current_progress_pct") public double currentProgressPct;
    }

    /**
     * Dates are strings as sent, and each nested list below is null rather than empty when its key
     * is missing, so loops over them need a null check.
     */
    public static class ProjectDetail {
        public int id;
        public String name;
        @SerializedName("project_type") public String projectType;
        /**
         * Boxed so a project with no company gives null rather than id 0.
         */
        @SerializedName("company_id") public Integer companyId;
        public String status;
        public String category;
        public String location;
        public String description;
        @SerializedName("client_name") public String clientName;
        @SerializedName("client_phone") public String clientPhone;
        @SerializedName("total_budget") public double totalBudget;
        @SerializedName("current_progress_pct") public double currentProgressPct;
        @SerializedName("start_date") public String startDate;
        @SerializedName("end_date") public String endDate;
        @SerializedName("actual_start_date") public String actualStartDate;
        @SerializedName("handover_date") public String handoverDate;
        @SerializedName("completed_date") public String completedDate;
        @SerializedName("handover_certificate_number") public String handoverCertificateNumber;
        @SerializedName("boq_items") public List<BoqItem> boqItems;
        @SerializedName("material_specifications") public List<MaterialSpec> materialSpecifications;
        @SerializedName("material_substitutions") public List<MaterialSubstitution> materialSubstitutions;
        @SerializedName("change_orders") public List<ChangeOrder> changeOrders;
        public List<ProjectDocument> documents;
        public List<ProjectParty> parties;
        public List<Milestone> milestones;
        public List<Certification> certifications;
        @SerializedName("progress_logs") public List<ProgressLog> progressLogs;
        public List<Snag> snags;
        public List<Handover> handovers;
        @SerializedName("client_payments") public List<ClientPayment> clientPayments;
    }

    public static class BoqItem {
        public int id;
        public String section;
        public String description;
        public double quantity;
        public String unit;
        @SerializedName("client_rate") public double clientRate;
        @SerializedName("contractor_cost_rate") public double contractorCostRate;
        /**
         * amount and contractorCostTotal come from the reply alongside the rates and quantity;
         * they are not recomputed here from quantity times rate, so changing quantity on this
         * object does not update them.
         */
        public double amount;
        @SerializedName("contractor_cost_total") public double contractorCostTotal;
        @SerializedName("margin_percentage") public double marginPercentage;
        @SerializedName("boq_number") public String boqNumber;
    }

    public static class MaterialSpec {
        public int id;
        public String category;
        @SerializedName("material_name") public String materialName;
        public String brand;
        @SerializedName("model_grade") public String modelGrade;

        @Override public String toString() {
            // Builds the label in steps: the name or an id label, then the brand after a middle
            // dot, then the grade after a space, skipping a null or empty brand or grade. Example:
            // name Cement, brand B, grade 53 gives "Cement · B 53"; a null name with id 12, no
            // brand and grade G gives "Spec #12 G".
            String base = materialName != null ? materialName : "Spec #" + id;
            if (brand != null && !brand.isEmpty()) base += " · " + brand;
            if (modelGrade != null && !modelGrade.isEmpty()) base += " " + modelGrade;
            return base;
        }
    }

    public static class ProjectParty {
        public int id;
        /**
         * partyType is a free string from the reply; this class does not restrict it to a set of
         * values.
         */
        @SerializedName("party_type") public String partyType;
        public String name;
        @SerializedName("company_name") public String companyName;
        @SerializedName("role_title") public String roleTitle;
        public String phone;
        public String email;
    }

    public static class Milestone {
        public int id;
        public String name;
        /**
         * percentage and amount are both read from the reply, and neither is computed from the
         * other here.
         */
        public double percentage;
        public double amount;
        @SerializedName("due_date") public String dueDate;
        public String status;
    }

    public static class Certification {
        public int id;
        @SerializedName("certification_number") public String certificationNumber;
        /**
         * Primitive link to a Milestone id; it reads 0 when the key is missing, which matches no
         * real milestone.
         */
        @SerializedName("project_milestone_id") public int projectMilestoneId;
        @SerializedName("certified_date") public String certifiedDate;
        /**
         * The certified and net certified amounts are separate values from the reply; nothing here
         * computes the gap between them.
         */
        @SerializedName("amount_certified") public double amountCertified;
        @SerializedName("net_certified_amount") public double netCertifiedAmount;
        @SerializedName("percentage_certified") public double percentageCertified;
        public String status;
    }

    public static class ProgressLog {
        public int id;
        @SerializedName("log_date") public String logDate;
        @SerializedName("overall_progress_pct") public double overallProgressPct;
        @SerializedName("planned_progress_pct") public double plannedProgressPct;
        /**
         * Read as sent rather than taken as overall minus planned here, so with overall 40 and
         * planned 45 the field still shows whatever the server reported.
         */
        @SerializedName("variance_pct") public double variancePct;
        @SerializedName("work_package_summary") public String workPackageSummary;
        public String notes;
    }

    public static class Snag {
        public int id;
        @SerializedName("snag_number") public String snagNumber;
        @SerializedName("date_reported") public String dateReported;
        public String location;
        public String category;
        public String description;
        public String severity;
        public String status;
        @SerializedName("assigned_to") public String assignedTo;
        @SerializedName("due_date") public String dueDate;
    }

    public static class Handover {
        public int id;
        /**
         * Dates, including dlpEndDate, are unparsed strings, and each reads null when missing.
         */
        @SerializedName("handover_date") public String handoverDate;
        @SerializedName("client_representative") public String clientRepresentative;
        @SerializedName("contractor_representative") public String contractorRepresentative;
        @SerializedName("handover_notes") public String handoverNotes;
        @SerializedName("outstanding_items") public String outstandingItems;
        @SerializedName("dlp_end_date") public String dlpEndDate;
        @SerializedName("certificate_number") public String certificateNumber;
        public String status;
    }

    public static class ClientPayment {
        public int id;
        @SerializedName("project_id") public int projectId;
        /**
         * The project and investor come as nested id/name pairs next to their raw ids; investorId
         * is boxed, so a payment with no investor gives null.
         */
        public SimpleItem project;
        @SerializedName("client_name") public String clientName;
        @SerializedName("client_phone") public String clientPhone;
        public double amount;
        @SerializedName("payment_date") public String paymentDate;
        public String source;
        @SerializedName("source_label") public String sourceLabel;
        @SerializedName("investor_id") public Integer investorId;
        public SimpleItem investor;
        @SerializedName("payment_method") public String paymentMethod;
        public String description;
        /**
         * runningBalance and canEdit are boxed, so a reply without them yields null, and code that
         * decides whether to allow editing must handle a null canEdit explicitly; lockedReason
         * carries the server's text and is null when none is sent.
         */
        @SerializedName("running_balance") public Double runningBalance;
        @SerializedName("can_edit") public Boolean canEdit;
        @SerializedName("locked_reason") public String lockedReason;
    }

    public static class ChangeOrder {
        public int id;
        @SerializedName("change_order_number") public String changeOrderNumber;
        public String title;
        public String category;
        public String description;
        /**
         * costImpact and timeImpactDays are primitives, so an order without them reads as zero
         * cost and zero days.
         */
        @SerializedName("cost_impact") public double costImpact;
        @SerializedName("time_impact_days") public int timeImpactDays;
        public String status;
        @SerializedName("request_date") public String requestDate;
    }

    public static class MaterialSubstitution {
        public int id;
        @SerializedName("material_spec_id") public int materialSpecId;
        /**
         * Three fields use Java names shorter than their JSON keys: originalSpecSummary maps to
         * original_specification_summary, and proposedBrand and proposedModel map to the
         * proposed_alternative_ keys.
         */
        @SerializedName("original_specification_summary") public String originalSpecSummary;
        @SerializedName("proposed_alternative_brand") public String proposedBrand;
        @SerializedName("proposed_alternative_model") public String proposedModel;
        public String reason;
        @SerializedName("cost_impact") public double costImpact;
        @SerializedName("time_impact_days") public int timeImpactDays;
        public String status;
        @SerializedName("request_date") public String requestDate;
    }

    public static class ProjectDocument {
        public int id;
        @SerializedName("document_type") public String documentType;
        public String title;
        @SerializedName("document_number") public String documentNumber;
        @SerializedName("issue_date") public String issueDate;
        public String status;
        public String description;
        /**
         * A path string as the server sent it; it is not turned into a full address here.
         */
        @SerializedName("file_path") public String filePath;
    }

    public static class ClientPaymentsResponse {
        public boolean success;
        @SerializedName("total_received")
        public double totalReceived;
        public PaginatedClientPayments data;
    }

    public static class PaginatedClientPayments {
        @SerializedName("current_page") public int currentPage;
        public List<ClientPayment> data;
        @SerializedName("last_page") public int lastPage;
        /**
         * Adds a total field that PaginatedTransactions lacks; it reads 0 when absent.
         */
        public int total;
    }

    // ======== Vendors & Ledger & Workforce ========
    public static class VendorLedgerResponse {
        public boolean success;
        /**
         * The vendor header and one ledger page arrive together; the ledger reuses
         * PaginatedTransactions, so its entries are TransactionDto rows at ledger.data.
         */
        public Vendor vendor;
        public PaginatedTransactions ledger;
    }

    public static class VendorsResponse {
        public boolean success;
        public List<Vendor> data;
    }

    public static class CompaniesResponse {
        public boolean success;
        public List<Company> data;
    }

    public static class CompanyRequest {
        public String name;
        public String email;
        public String phone;
        public String address;

        /**
         * All four fields are strings set straight from the arguments, so leaving one out means
         * passing null.
         */
        public CompanyRequest(String name, String email, String phone, String address) {
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.address = address;
        }
    }

    public static class DashboardSettingsResponse {
        public boolean success;
        public DashboardSettings data;
    }

    public static class DashboardSettings {
        /**
         * Theme, font, header style and transition are opaque strings passed through as sent. The
         * logo and favicon come back as plain strings under logo and favicon, while the request
         * sends images as base64 under other keys.
         */
        @SerializedName("theme_mode") public String themeMode;
        @SerializedName("dashboard_theme") public String dashboardTheme;
        @SerializedName("dashboard_font") public String dashboardFont;
        @SerializedName("dashboard_header_style") public String dashboardHeaderStyle;
        @SerializedName("login_transition") public String loginTransition;
        @SerializedName("company_name") public String companyName;
        public String logo;
        public String favicon;
    }

    public static class DashboardSettingsRequest {
        /**
         * No constructor, so a caller sets only the fields to change and the others stay null.
         */
        @SerializedName("theme_mode") public String themeMode;
        @SerializedName("dashboard_theme") public String dashboardTheme;
        @SerializedName("dashboard_font") public String dashboardFont;
        @SerializedName("dashboard_header_style") public String dashboardHeaderStyle;
        @SerializedName("login_transition") public String loginTransition;
        @SerializedName("company_name") public String companyName;
        @SerializedName("logo_base64") public String logoBase64;
        @SerializedName("favicon_base64") public String faviconBase64;
    }

    public static class ActivityLogsResponse {
        public boolean success;
        /**
         * The log rows are nested two levels down, at data.logs.data.
         */
        public ActivityLogsData data;
    }

    public static class ActivityLogsData {
        public PaginatedLogs logs;
    }

    public static class PaginatedLogs {
        @SerializedName("current_page") public int currentPage;
        public List<ActivityLogItem> data;
        @SerializedName("last_page") public int lastPage;
        public int total;
    }

    public static class ActivityLogItem {
        public int id;
        public String action;
        public String description;
        @SerializedName("created_at") public String createdAt;
        /**
         * The nested user is a UserItem and is null when the reply has none, so its toString
         * fallback applies only once an object exists.
         */
        public UserItem user;
    }

    public static class UserRequest {
        public String name;
        public String email;
        public String password;
        /**
         * role and status are plain strings that go out unchecked; password goes into the body as
         * given.
         */
        public String role;
        public String status;
        public String phone;
        /**
         * Starts as an empty list, so a caller can add ids without a null check, and an untouched
         * request still carries an empty list rather than null.
         */
        @SerializedName("allowed_projects") public List<Integer> allowedProjects = new ArrayList<>();
        /**
         * Each permission flag is boxed, so it can be left null instead of being forced to false.
         */
        @SerializedName("perm_dashboard_view") public Boolean permDashboardView;
        @SerializedName("perm_projects_view") public Boolean permProjectsView;
        @SerializedName("perm_projects_manage") public Boolean permProjectsManage;
        @SerializedName("perm_debit_view") public Boolean permDebitView;
        @SerializedName("perm_debit_manage") public Boolean permDebitManage;
        @SerializedName("perm_credit_view") public Boolean permCreditView;
        @SerializedName("perm_credit_manage") public Boolean permCreditManage;
        @SerializedName("perm_categories_view") public Boolean permCategoriesView;
        @SerializedName("perm_investors_view") public Boolean permInvestorsView;
        @SerializedName("perm_investors_manage") public Boolean permInvestorsManage;
    }

    public static class UsersResponse {
        public boolean success;
        public String message;
        public UsersData data;
    }

    public static class UsersData {
        /**
         * The three counts are primitives and read 0 when absent.
         */
        @SerializedName("total_users") public int totalUsers;
        @SerializedName("active_count") public int activeCount;
        @SerializedName("admin_count") public int adminCount;
        public PaginatedUsers users;
    }

    public static class PaginatedUsers {
        @SerializedName("current_page") public int currentPage;
        public List<UserItem> data;
        @SerializedName("last_page") public int lastPage;
        public int total;
    }

    public static class UserItem {
        public int id;
        public String name;
        public String email;
        public String phone;
        public String role;
        public String status;
        @SerializedName("created_at") public String createdAt;

        /**
         * An explicit no-argument constructor, so instances can be built empty and filled field by
         * field.
         */
        public UserItem() {}

        @Override public String toString() {
            // Prefers name, then email, then the literal User; e.g. a null name with an email set
            // gives the email.
            return name != null ? name : (email != null ? email : "User");
        }
    }

    public static class Vendor {
        public int id;
        public String name;
        public String phone;
        public String category;
        @SerializedName("contact_person") public String contactPerson;
        public double balance;

        /**
         * Yields the name, or null when the reply had none.
         */
        @Override public String toString() { return name; }
    }

    public static class VendorLedgerRequest {
        public String type;
        /**
         * amount and projectId are primitives and are always written; type and date are strings
         * passed through as set.
         */
        public double amount;
        public String date;
        @SerializedName("project_id") public int projectId;
        public String description;
        
        // Material linking fields (inline)
        @SerializedName("category_id") public Integer categoryId;
        /**
         * These are boxed like categoryId, so a plain ledger entry leaves all five null and only
         * an entry tied to material fills them in.
         */
        @SerializedName("unit_id") public Integer unitId;
        public Double quantity;
        @SerializedName("unit_price") public Double unitPrice;
        public Double carriage;
    }

    public static class LaborLogItem {
        public int id;
        public String date;
        @SerializedName("worker_count") public int workerCount;
        @SerializedName("daily_wage_per_head") public double dailyWagePerHead;
        /**
         * Read from the reply and not computed here from workerCount and dailyWagePerHead, so
         * editing either field on this object leaves the total unchanged.
         */
        @SerializedName("total_daily_amount") public double totalDailyAmount;
        @SerializedName("supervisor_name") public String supervisorName;
        public String description;
        public SimpleItem project;
        @SerializedName("project_id") public int projectId;
    }

    public static class WorkforceRequest {
        /**
         * No constructor. workerCount, dailyWagePerHead and projectId are primitives and are
         * written as 0 if never set, while expenseHeadId is boxed and can stay null.
         */
        public String date;
        @SerializedName("worker_count") public int workerCount;
        @SerializedName("daily_wage_per_head") public double dailyWagePerHead;
        @SerializedName("supervisor_name") public String supervisorName;
        public String description;
        @SerializedName("project_id") public int projectId;
        @SerializedName("expense_head_id") public Integer expenseHeadId;
    }

    public static class WorkforceResponse {
        public boolean success;
        public PaginatedWorkforce data;
        /**
         * Sent beside the page rather than inside it, so the list of heads does not change with
         * the page number.
         */
        @SerializedName("labour_heads") public List<SimpleItem> labourHeads;
    }

    public static class PaginatedWorkforce {
        @SerializedName("current_page") public int currentPage;
        public List<LaborLogItem> data;
        @SerializedName("last_page") public int lastPage;
    }

    // ======== Inventory ========
    public static class SiteInventoryItem {
        public int id;
        public String date;
        /**
         * Category, unit, vendor and project arrive as nested id/name pairs; transactionId is
         * boxed and null when no transaction is linked.
         */
        public SimpleItem category;
        public String description;
        public double quantity;
        public SimpleItem unit;
        @SerializedName("unit_price") public double unitPrice;
        public double carriage;
        public SimpleItem vendor;
        public SimpleItem project;
        @SerializedName("project_id") public int projectId;
        @SerializedName("attachment_path") public String attachmentPath;
        public String status;
        @SerializedName("transaction_id") public Integer transactionId;
    }

    public static class InventoryResponse {
        public boolean success;
        public PaginatedInventory data;
    }

    public static class PaginatedInventory {
        @SerializedName("current_page") public int currentPage;
        public List<SiteInventoryItem> data;
        @SerializedName("last_page") public int lastPage;
    }

    public static class InventoryRequest {
        public String date;
        /**
         * Unlike the item class, category, unit and project go out as bare ids; vendorId alone is
         * boxed and optional, and attachmentBase64 carries an encoded file inside the body.
         */
        @SerializedName("category_id") public int categoryId;
        public String description;
        public double quantity;
        @SerializedName("unit_id") public int unitId;
        @SerializedName("unit_price") public double unitPrice;
        public double carriage;
        @SerializedName("vendor_id") public Integer vendorId;
        @SerializedName("project_id") public int projectId;
        @SerializedName("attachment_base64") public String attachmentBase64;
    }

    // ======== Palettes & Meta ========
    public static class SimpleItem {
        /**
         * A generic id/name pair shared by projects, categories, units, vendors and labour heads;
         * toString returns the name, which is null when the reply had none.
         */
        public int id;
        public String name;

        @Override public String toString() { return name; }
    }

    public static class InventoryMetaResponse {
        public boolean success;
        public InventoryMetaData data;
    }

    public static class InventoryMetaData {
        /**
         * All four lists hold SimpleItem, so an id taken from one list must go into the matching
         * request field, e.g. an id from units into unitId.
         */
        public List<SimpleItem> projects;
        public List<SimpleItem> categories;
        public List<SimpleItem> units;
        public List<SimpleItem> vendors;
    }

    public static class VendorPaymentRequest {
        public double amount;
        public String date;
        @SerializedName("project_id") public int projectId;
        public String description;

        /**
         * All four values are required by the constructor; amount and projectId are primitives and
         * always written.
         */
        public VendorPaymentRequest(double amount, String date, int projectId, String description) {
            this.amount = amount;
            this.date = date;
            this.projectId = projectId;
            this.description = description;
        }
    }

    public static class CreateVendorRequest {
        public String name;
        public String phone;
        public String category;
        @SerializedName("contact_person") public String contactPerson;
        @SerializedName("opening_balance") public double openingBalance;

        /**
         * The parameter order (name, contactPerson, phone, category, balance) differs from the
         * field order, and since phone and contactPerson are both strings, swapping them at a call
         * site compiles and sends them under each other's keys.
         */
        public CreateVendorRequest(String name, String contactPerson, String phone, String category, double openingBalance) {
            this.name = name;
            this.contactPerson = contactPerson;
            this.phone = phone;
            this.category = category;
            this.openingBalance = openingBalance;
        }
    }

    public static class UpdateVendorRequest {
        public String name;
        public String phone;
        public String category;
        @SerializedName("contact_person") public String contactPerson;
        /**
         * Boxed in the update body, unlike the create body, so the opening balance can be left
         * null; the constructor keeps the same parameter order as the create request.
         */
        @SerializedName("opening_balance") public Double openingBalance;

        public UpdateVendorRequest(String name, String contactPerson, String phone, String category, Double openingBalance) {
            this.name = name;
            this.contactPerson = contactPerson;
            this.phone = phone;
            this.category = category;
            this.openingBalance = openingBalance;
        }
    }

    // ======== Admin Ledger & Actions ========

    public static class CreateProjectRequest {
        public String name;
        public String location;
        @SerializedName("total_budget") public double totalBudget;
        public String status;

        /**
         * totalBudget is a primitive and always written; the other three are strings set as given.
         */
        public CreateProjectRequest(String name, String location, double totalBudget, String status) {
            this.name = name;
            this.location = location;
            this.totalBudget = totalBudget;
            this.status = status;
        }
    }

    public static class CreateProjectResponse {
        public boolean success;
        public String message;
        /**
         * data is the created project as a Project, null if the reply has none.
         */
        public Project data;
    }

    public static class CreateProjectMetaResponse {
        public boolean success;
        public CreateProjectMeta data;
    }

    public static class CreateProjectMeta {
        public List<Company> companies;
        public List<InvestorDto> investors;
        /**
         * Keyed by whatever template keys the reply uses; each value's toString shows its name.
         */
        @SerializedName("package_templates") public Map<String, PackageTemplate> packageTemplates;
    }

    public static class PackageTemplate {
        public String name;
        public String description;
        @SerializedName("default_rate_sqft") public double defaultRateSqft;
        @SerializedName("contract_duration_months") public int contractDurationMonths;
        @SerializedName("defect_liability_months") public int defectLiabilityMonths;
        @SerializedName("retention_percentage") public double retentionPercentage;
        @SerializedName("liquidated_damages_daily") public double liquidatedDamagesDaily;
        /**
         * Kept as lists of untyped maps; under Gson's default number handling, numbers inside them
         * arrive as Double, so a value sent as 12 reads back as 12.0.
         */
        @SerializedName("material_specs") public List<Map<String, Object>> materialSpecs;
        @SerializedName("scope_items") public List<Map<String, Object>> scopeItems;
        @SerializedName("milestones") public List<Map<String, Object>> templateMilestones;

        @Override public String toString() {
            // Falls back to Object's default string of class name and hash when name is null.
            return name != null ? name : super.toString();
        }
    }

    // ======== Investors ========

    public static class InvestorDto {
        /**
         * Several figures overlap (total, invested, available, totalCredited, totalInvested), and
         * the primitive ones read 0 when a reply omits them, while returnPct is boxed and reads
         * null instead.
         */
        public int id;
        public String name;
        public String phone;
        public String cnic;
        public String email;
        public String address;
        public String notes;
        public String status;
        public double total;
        public double invested;
        public double available;
        @SerializedName("net_profit") public double netProfit;
        @SerializedName("return_pct") public Double returnPct;
        public int projects;
        @SerializedName("total_credited") public double totalCredited;
        @SerializedName("total_invested") public double totalInvested;
        @SerializedName("active_projects_count") public int activeProjectsCount;
        public String since;

        public InvestorDto() {}

        /**
         * Falls back to an id label when name is null, e.g. id 3 gives Investor #3.
         */
        @Override public String toString() { return name != null ? name : "Investor #" + id; }
    }

    public static class InvestorListResponse {
        public boolean success;
        public List<InvestorDto> data;
        public InvestorTotals totals;
        @SerializedName("open_projects") public java.util.List<Project> openProjects;
        /**
         * A primitive, so a reply without the key reads as no management rights.
         */
        @SerializedName("can_manage") public boolean canManage;
    }

    public static class InvestorShowResponse {
        public boolean success;
        public String message;
        public InvestorDto investor;
        public InvestorSummary summary;
        public java.util.List<InvestorStep> steps;
        public java.util.List<InvestorJourneyRow> projects;
        @SerializedName("open_projects") public java.util.List<Project> openProjects;
        /**
         * canManage and canDeleteEntries are separate flags, both false when their keys are
         * missing.
         */
        @SerializedName("can_manage") public boolean canManage;
        @SerializedName("can_delete_entries") public boolean canDeleteEntries;
    }

    public static class InvestorSummary {
        public int projects;
        @SerializedName("settled_projects") public int settledProjects;
        public double invested;
        public double total;
        public double profit;
        public double loss;
        @SerializedName("net_profit") public double netProfit;
        /**
         * The only boxed figure in the summary, so it can be null while the other totals read 0.
         */
        @SerializedName("return_pct") public Double returnPct;
        public double years;
        public String since;
        public double available;
        public double withdrawn;
        public double deposited;
    }

    public static class InvestorStep {
        /**
         * id and entryId are boxed and may be null; share is boxed too, while the money columns
         * are primitives that read 0.
         */
        public Integer id;
        @SerializedName("entry_id") public Integer entryId;
        public String date;
        public String step;
        public String type;
        public String project;
        public Double share;
        @SerializedName("in_projects") public double inProjects;
        /**
         * The JSON keys in and out map to moneyIn and moneyOut, as in CashFlowPoint.
         */
        @SerializedName("in") public double moneyIn;
        @SerializedName("out") public double moneyOut;
        public double total;
        @SerializedName("with_company") public double withCompany;
        public String details;
        /**
         * moved and settlement are flags that read false when absent.
         */
        public boolean moved;
        public boolean settlement;
        @SerializedName("attachment_url") public String attachmentUrl;
    }

    public static class InvestorJourneyRow {
        public String project;
        @SerializedName("project_id") public Integer projectId;
        public String start;
        public String end;
        public double months;
        public double share;
        public double capital;
        /**
         * returned and profit are boxed and stay null when the server does not send them, while
         * capital, share and months read 0.
         */
        public Double returned;
        public Double profit;
        public boolean settled;
    }

    public static class RoomOwner {
        public String name;
        public double share;
        public double capital;
        /**
         * Marks the row that belongs to the current user, false when the key is missing.
         */
        public boolean me;
    }

    public static class UpdateInvestorRequest {
        public String name;
        public String phone;
        public String cnic;
        public String email;
        public String address;
        public String notes;
        public String status;

        /**
         * Unlike CreateInvestorRequest, this body also carries status; all seven values are
         * strings passed as given.
         */
        public UpdateInvestorRequest(String name, String phone, String cnic, String email, String address, String notes, String status) {
            this.name = name;
            this.phone = phone;
            this.cnic = cnic;
            this.email = email;
            this.address = address;
            this.notes = notes;
            this.status = status;
        }
    }

    public static class InvestorTotals {
        public int investors;
        /**
         * All totals are primitives and read 0 when absent.
         */
        public double invested;
        public double paid;
        public double held;
        public double profit;
    }

    public static class ProjectInvestorShare {
        @SerializedName("project_id") public int projectId;
        @SerializedName("project_name") public String projectName;
        @SerializedName("investment_amount") public double investmentAmount;
        @SerializedName("share_percentage") public double sharePercentage;
        @SerializedName("expected_roi") public double expectedRoi;
        @SerializedName("payout_status") public String payoutStatus;
        /**
         * These projections come from the reply and are not derived here from investmentAmount or
         * sharePercentage.
         */
        @SerializedName("expected_sale") public double expectedSale;
        @SerializedName("total_cost") public double totalCost;
        @SerializedName("projected_profit") public double projectedProfit;
        @SerializedName("investor_profit") public double investorProfit;
        public String status;
    }

    public static class CreateInvestorRequest {
        public String name;
        public String phone;
        public String cnic;
        public String email;
        public String address;
        public String notes;

        /**
         * Has no status field, so status can only be sent through UpdateInvestorRequest.
         */
        public CreateInvestorRequest(String name, String phone, String cnic, String email, String address, String notes) {
            this.name = name;
            this.phone = phone;
            this.cnic = cnic;
            this.email = email;
            this.address = address;
            this.notes = notes;
        }
    }

    public static class AssignEquityRequest {
        /**
         * Both fields are primitives, so both are always written, even when 0.
         */
        @SerializedName("project_id") public int projectId;
        @SerializedName("share_percentage") public double sharePercentage;

        public AssignEquityRequest(int projectId, double sharePercentage) {
            this.projectId = projectId;
            this.sharePercentage = sharePercentage;
        }
    }

    /** Move a lump of money in or out of an investor's pocket. */
    public static class InvestorMoneyRequest {
        /**
         * No constructor, so callers set fields directly. byCost, sharePercentage and projectId
         * are boxed so each can stay null, while amount is primitive and always written.
         */
        public String date;
        public double amount;
        @SerializedName("by_cost") public Boolean byCost;
        @SerializedName("share_percentage") public Double sharePercentage;
        @SerializedName("project_id") public Integer projectId;
        @SerializedName("payment_method") public String paymentMethod;
        @SerializedName("reference_no") public String referenceNo;
        public String notes;
    }

    public static class InvestorPortfolioResponse {
        public boolean success;
        public InvestorPortfolioData data;
    }

    public static class InvestorPortfolioData {
        public InvestorDto investor;
        @SerializedName("project_shares") public List<ProjectInvestorShare> projectShares;
        public List<TransactionDto> transactions;
        /**
         * Read from the payouts key; the field name matches the key.
         */
        @SerializedName("payouts") public List<InvestorPayoutDto> payouts;
    }

    public static class InvestorPayoutDto {
        public int id;
        @SerializedName("investor_id") public int investorId;
        @SerializedName("project_id") public int projectId;
        /**
         * Carries both the raw projectId and a nested Project, which is null when the reply sends
         * only the id.
         */
        public Project project;
        public double amount;
        @SerializedName("payout_date") public String payoutDate;
        @SerializedName("payment_method") public String paymentMethod;
        @SerializedName("reference_no") public String referenceNo;
        public String notes;
    }

    // ======== Payouts ========

    public static class PayoutRequest {
        @SerializedName("project_id") public int projectId;
        public double amount;
        @SerializedName("payout_date") public String payoutDate;
        @SerializedName("payment_method") public String paymentMethod;
        @SerializedName("reference_no") public String referenceNo;
        public String notes;

        /**
         * All six values come from the constructor; projectId and amount are primitives and always
         * written.
         */
        public PayoutRequest(int projectId, double amount, String payoutDate, String paymentMethod, String referenceNo, String notes) {
            this.projectId = projectId;
            this.amount = amount;
            this.payoutDate = payoutDate;
            this.paymentMethod = paymentMethod;
            this.referenceNo = referenceNo;
            this.notes = notes;
        }
    }

    // ======== Move Capital ========

    public static class CapitalMoveRequest {
        @SerializedName("project_id") public int projectId;
        public double amount;
        public String date;
        @SerializedName("payment_method") public String paymentMethod;
        public String description;

        /**
         * Same pattern as PayoutRequest, with description instead of notes and no reference
         * number.
         */
        public CapitalMoveRequest(int projectId, double amount, String date, String paymentMethod, String description) {
            this.projectId = projectId;
            this.amount = amount;
            this.date = date;
            this.paymentMethod = paymentMethod;
            this.description = description;
        }
    }

    public static class AssignInvestorProjectRequest {
        @SerializedName("investor_id") public int investorId;
        @SerializedName("project_id") public int projectId;
        @SerializedName("investment_amount") public double investmentAmount;
        @SerializedName("share_percentage") public double sharePercentage;
        @SerializedName("expected_roi") public Double expectedRoi;
        public String notes;

        /**
         * expectedRoi is the only boxed value, so it alone can be null; the other numbers are
         * always written.
         */
        public AssignInvestorProjectRequest(int investorId, int projectId, double investmentAmount,
                double sharePercentage, Double expectedRoi, String notes) {
            this.investorId = investorId;
            this.projectId = projectId;
            this.investmentAmount = investmentAmount;
            this.sharePercentage = sharePercentage;
            this.expectedRoi = expectedRoi;
            this.notes = notes;
        }
    }

    public static class CommonResponse {
        /**
         * Same shape as GenericResponse.
         */
        public boolean success;
        public String message;
    }

    public static class AgreementData {
        public int id;
        public String name;
        @SerializedName("contract_number") public String contractNumber;
        @SerializedName("company_name") public String companyName;
        /**
         * Holds the full agreement markup as one string; each entry in agreementVersions carries
         * its own markup as well.
         */
        @SerializedName("agreement_html") public String agreementHtml;
        @SerializedName("agreement_status") public String agreementStatus;
        @SerializedName("agreement_version") public String agreementVersion;
        @SerializedName("stamp_paper_mode") public boolean stampPaperMode;
        @SerializedName("agreement_versions") public java.util.List<AgreementVersion> agreementVersions;
    }

    public static class AgreementResponse {
        public boolean success;
        public AgreementData data;
    }

    public static class SaveAgreementRequest {
        @SerializedName("agreement_html") public String agreementHtml;
        /**
         * createNewVersion is primitive and always written, while stampPaperMode is boxed and can
         * be null.
         */
        @SerializedName("create_new_version") public boolean createNewVersion;
        @SerializedName("change_summary") public String changeSummary;
        @SerializedName("agreement_status") public String agreementStatus;
        @SerializedName("stamp_paper_mode") public Boolean stampPaperMode;

        public SaveAgreementRequest(String agreementHtml, boolean createNewVersion, String changeSummary, String agreementStatus, Boolean stampPaperMode) {
            this.agreementHtml = agreementHtml;
            this.createNewVersion = createNewVersion;
            this.changeSummary = changeSummary;
            this.agreementStatus = agreementStatus;
            this.stampPaperMode = stampPaperMode;
        }
    }

    public static class AgreementState {
        /**
         * Read from the save reply, so a caller can update the shown status and version without
         * fetching the agreement again.
         */
        @SerializedName("agreement_status") public String agreementStatus;
        @SerializedName("agreement_version") public String agreementVersion;
    }

    public static class AgreementSaveResponse {
        public boolean success;
        public String message;
        public AgreementState data;
    }

    public static class TransitionStatusRequest {
        /**
         * Both values are strings set as given.
         */
        public String status;
        @SerializedName("transition_notes") public String transitionNotes;

        public TransitionStatusRequest(String status, String transitionNotes) {
            this.status = status;
            this.transitionNotes = transitionNotes;
        }
    }

    public static class AgreementVersion {
        public int id;
        @SerializedName("project_id") public int projectId;
        public String version;
        public String status;
        @SerializedName("agreement_html") public String agreementHtml;
        @SerializedName("change_summary") public String changeSummary;
        /**
         * Boxed so a version with no recorded creator gives null rather than 0.
         */
        @SerializedName("created_by") public Integer createdBy;
        @SerializedName("created_at") public String createdAt;
    }

    public static class PartyRequest {
        @SerializedName("party_type") public String partyType;
        public String name;
        @SerializedName("company_name") public String companyName;
        @SerializedName("role_title") public String roleTitle;
        public String phone;
        public String email;

        /**
         * The parameter order matches the field order.
         */
        public PartyRequest(String partyType, String name, String companyName, String roleTitle, String phone, String email) {
            this.partyType = partyType;
            this.name = name;
            this.companyName = companyName;
            this.roleTitle = roleTitle;
            this.phone = phone;
            this.email = email;
        }
    }

    public static class DocumentRequest {
        public String title;
        @SerializedName("document_type") public String documentType;
        public String description;

        public DocumentRequest(String title, String documentType, String description) {
            this.title = title;
            this.documentType = documentType;
            this.description = description;
        }
    }

    public static class BoqRequest {
        public String section;
        public String description;
        public double quantity;
        public String unit;
        @SerializedName("client_rate") public double clientRate;
        @SerializedName("contractor_cost_rate") public Double contractorCostRate;

        /**
         * clientRate is a primitive and always written, while contractorCostRate is boxed and can
         * be null.
         */
        public BoqRequest(String section, String description, double quantity, String unit, double clientRate, Double contractorCostRate) {
            this.section = section;
            this.description = description;
            this.quantity = quantity;
            this.unit = unit;
            this.clientRate = clientRate;
            this.contractorCostRate = contractorCostRate;
        }
    }

    public static class SubstitutionRequest {
        @SerializedName("material_spec_id") public int materialSpecId;
        @SerializedName("proposed_alternative_brand") public String proposedBrand;
        public String reason;
        @SerializedName("cost_impact") public Double costImpact;
        @SerializedName("time_impact_days") public Integer timeImpactDays;

        /**
         * costImpact and timeImpactDays are boxed here, unlike in MaterialSubstitution, so both
         * can be null when not known.
         */
        public SubstitutionRequest(int materialSpecId, String proposedBrand, String reason, Double costImpact, Integer timeImpactDays) {
            this.materialSpecId = materialSpecId;
            this.proposedBrand = proposedBrand;
            this.reason = reason;
            this.costImpact = costImpact;
            this.timeImpactDays = timeImpactDays;
        }
    }

    public static class StatusUpdateRequest {
        public String status;
        public String notes;
        // The notes are sent under each of these keys as well
        @SerializedName("approval_notes") public String approvalNotes;
        @SerializedName("resolution_notes") public String resolutionNotes;
        @SerializedName("rejection_reason") public String rejectionReason;

        /**
         * Copies notes into the three extra fields once, at construction; assigning notes
         * afterwards changes only the notes key, so all four must be set together or a new request
         * built.
         */
        public StatusUpdateRequest(String status, String notes) {
            this.status = status;
            this.notes = notes;
            this.approvalNotes = notes;
            this.resolutionNotes = notes;
            this.rejectionReason = notes;
        }
    }

    // ======== Commercials & Contract ========

    public static class ChangeOrderRequest {
        public String title;
        public String category;
        public String description;
        public String reason;
        /**
         * costImpact is a primitive and always written, while timeImpactDays is boxed and can be
         * null.
         */
        @SerializedName("cost_impact") public double costImpact;
        @SerializedName("time_impact_days") public Integer timeImpactDays;
        public String status;

        public ChangeOrderRequest(String title, String category, String description, String reason, double costImpact, Integer timeImpactDays, String status) {
            this.title = title;
            this.category = category;
            this.description = description;
            this.reason = reason;
            this.costImpact = costImpact;
            this.timeImpactDays = timeImpactDays;
            this.status = status;
        }
    }

    public static class CertifyMilestoneRequest {
        /**
         * A primitive, so it is always written even when 0.
         */
        @SerializedName("percentage_certified") public double percentageCertified;
        public String notes;

        public CertifyMilestoneRequest(double percentageCertified, String notes) {
            this.percentageCertified = percentageCertified;
            this.notes = notes;
        }
    }

    public static class ProgressLogRequest {
        @SerializedName("log_date") public String logDate;
        /**
         * Only overall and planned percentages are sent; the variance in ProgressLog comes back
         * from the reply.
         */
        @SerializedName("overall_progress_pct") public double overallProgressPct;
        @SerializedName("planned_progress_pct") public double plannedProgressPct;
        @SerializedName("work_package_summary") public String workPackageSummary;
        public String notes;

        public ProgressLogRequest(String logDate, double overallProgressPct, double plannedProgressPct, String workPackageSummary, String notes) {
            this.logDate = logDate;
            this.overallProgressPct = overallProgressPct;
            this.plannedProgressPct = plannedProgressPct;
            this.workPackageSummary = workPackageSummary;
            this.notes = notes;
        }
    }

    // ======== Site Operations / QC ========

    public static class SnagRequest {
        public String location;
        public String category;
        public String description;
        public String severity;
        /**
         * All six values are strings set as given, dueDate included, so its date format must match
         * what the server expects.
         */
        @SerializedName("assigned_to") public String assignedTo;
        @SerializedName("due_date") public String dueDate;

        public SnagRequest(String location, String category, String description, String severity, String assignedTo, String dueDate) {
            this.location = location;
            this.category = category;
            this.description = description;
            this.severity = severity;
            this.assignedTo = assignedTo;
            this.dueDate = dueDate;
        }
    }

    public static class HandoverRequest {
        /**
         * The handover date is a string passed through unchanged.
         */
        @SerializedName("handover_date") public String handoverDate;
        @SerializedName("client_representative") public String clientRepresentative;
        @SerializedName("contractor_representative") public String contractorRepresentative;
        @SerializedName("handover_notes") public String handoverNotes;
        @SerializedName("outstanding_items") public String outstandingItems;

        public HandoverRequest(String handoverDate, String clientRepresentative, String contractorRepresentative, String handoverNotes, String outstandingItems) {
            this.handoverDate = handoverDate;
            this.clientRepresentative = clientRepresentative;
            this.contractorRepresentative = contractorRepresentative;
            this.handoverNotes = handoverNotes;
            this.outstandingItems = outstandingItems;
        }
    }

    public static class ClientPaymentRequest {
        @SerializedName("project_id") public int projectId;
        @SerializedName("investor_id") public Integer investorId;
        /**
         * Not set by the constructor; it stays null unless a caller assigns it after construction.
         */
        @SerializedName("share_percentage") public Double sharePercentage;
        public double amount;
        @SerializedName("payment_date") public String paymentDate;
        @SerializedName("payment_method") public String paymentMethod;
        public String description;

        public ClientPaymentRequest(int projectId, Integer investorId, double amount, String paymentDate, String paymentMethod, String description) {
            this.projectId = projectId;
            this.investorId = investorId;
            this.amount = amount;
            this.paymentDate = paymentDate;
            this.paymentMethod = paymentMethod;
            this.description = description;
        }
    }

    // ======== Project Builder Controls ========

    public static class ActivateProjectRequest {
        /**
         * All four values are strings set as given.
         */
        @SerializedName("actual_start_date") public String actualStartDate;
        @SerializedName("project_manager") public String projectManager;
        @SerializedName("site_supervisor") public String siteSupervisor;
        @SerializedName("activation_notes") public String activationNotes;

        public ActivateProjectRequest(String actualStartDate, String projectManager, String siteSupervisor, String activationNotes) {
            this.actualStartDate = actualStartDate;
            this.projectManager = projectManager;
            this.siteSupervisor = siteSupervisor;
            this.activationNotes = activationNotes;
        }
    }

    public static class UpdateProjectRequest {
        /**
         * No constructor. Every field is a reference type, totalBudget included as Double, so a
         * caller can fill only the fields being edited and leave the rest null.
         */
        public String name;
        public String location;
        @SerializedName("client_name") public String clientName;
        @SerializedName("client_phone") public String clientPhone;
        public String category;
        @SerializedName("start_date") public String startDate;
        @SerializedName("end_date") public String endDate;
        @SerializedName("total_budget") public Double totalBudget;
        public String description;
    }
}

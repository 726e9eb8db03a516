/*
 * Declares the Retrofit HTTP contract for the backend. Each method maps to one endpoint under
 * api/v1 and returns a Call that sends nothing until the caller executes or enqueues it. Request
 * and typed response classes come from Models. Some methods instead return Gson JsonObject trees
 * or raw ResponseBody downloads. Path arguments fill the {placeholders} in the URL, query
 * arguments build the query string, and several endpoints are reached by more than one method with
 * different body or response types.
 */
package com.rk.rkenterprises.data;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models.*;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit generates the implementation at runtime. The paths have no leading slash, so they are
 * resolved relative to the base URL and keep any path segment it ends with. Each returned Call
 * runs once, so clone it to retry.
 */
public interface ApiService {

    // ====== AUTH ======
    @POST("api/v1/login")
    Call<LoginResponse> login(@Body LoginRequest body);

    @POST("api/v1/logout")
    Call<GenericResponse> logout();

    @GET("api/v1/me")
    Call<MeResponse> me();

    // ====== META + DASHBOARD ======
    @GET("api/v1/projects/create-meta")
    Call<CreateProjectMetaResponse> getCreateProjectMeta();

    @GET("api/v1/dashboard/metrics")
    Call<DashboardMetricsResponse> getDashboardMetrics(@Query("project_id") Integer projectId, @Query("duration") Integer duration);

    @GET("api/v1/settings/dashboard")
    Call<DashboardSettingsResponse> getDashboardSettings();

    /**
     * Writes the whole settings body back and answers with the shared CommonResponse rather than
     * the settings type that the GET returns.
     */
    @PUT("api/v1/settings/dashboard")
    Call<CommonResponse> updateDashboardSettings(@Body DashboardSettingsRequest body);

    // ====== LEDGER ======
    @GET("api/v1/project-ledger")
    Call<LedgerResponse> getLedger(@Query("project_id") Integer projectId, @Query("type") String type, @Query("expense_head_id") Integer headId, @Query("page") Integer page);

    // ====== TRANSACTIONS ======
    @POST("api/v1/transaction")
    Call<SubmitTransactionResponse> submitTransaction(@Body SubmitTransactionRequest body);

    /**
     * Returns the unconverted ResponseBody so an export file can be streamed or saved, and the
     * body must be closed after reading. Null filters are dropped, so passing only projectId 5
     * requests export?project_id=5.
     */
    @GET("api/v1/transactions/export")
    Call<ResponseBody> exportTransactions(@Query("project_id") Integer projectId, @Query("type") String type, @Query("expense_head_id") Integer expenseHeadId, @Query("search") String search);
    /**
     * The id is a primitive int, so it is always put into the {id} segment and cannot be left out
     * like the nullable query filters.
     */
    @PUT("api/v1/transaction/{id}")
    Call<CommonResponse> updateTransaction(@Path("id") int id, @Body UpdateTransactionRequest request);

    /**
     * Deletes by path id alone, with no body.
     */
    @DELETE("api/v1/transaction/{id}")
    Call<CommonResponse> deleteTransaction(@Path("id") int id);

    // ====== INVENTORY ======
    @GET("api/v1/inventory")
    Call<InventoryResponse> getInventory(@Query("project_id") Integer projectId);

    @GET("api/v1/inventory/meta")
    Call<InventoryMetaResponse> getInventoryMeta();

    @POST("api/v1/inventory/log")
    Call<CommonResponse> submitInventory(@Body InventoryRequest request);

    // ====== WORKFORCE ======
    @GET("api/v1/workforce")
    Call<WorkforceResponse> getWorkforce(@Query("project_id") Integer projectId);

    @POST("api/v1/workforce/entry")
    Call<CommonResponse> submitWorkforce(@Body WorkforceRequest request);

    // ====== PROJECTS ======
    @GET("api/v1/projects")
    Call<ProjectResponse> getProjects();

    /**
     * Shares its POST endpoint with createProjectWizard, which differs only in the body it sends.
     */
    @POST("api/v1/projects")
    Call<CreateProjectResponse> createProject(@Body CreateProjectRequest request);

    /**
     * The Map body lets callers build the project payload field by field. Gson writes each key as
     * a JSON property, so the keys must match what the server expects.
     */
    @POST("api/v1/projects")
    Call<CreateProjectResponse> createProjectWizard(@Body Map<String, Object> data);

    /**
     * Same GET as getProjectDetail, but returns the untyped JsonObject tree, so fields without a
     * match in ProjectDetailResponse can still be read.
     */
    @GET("api/v1/projects/{id}")
    Call<JsonObject> getProjectJson(@Path("id") int id);

    @GET("api/v1/projects/{id}")
    Call<ProjectDetailResponse> getProjectDetail(@Path("id") int id);

    @PUT("api/v1/projects/{id}")
    Call<CommonResponse> updateProject(@Path("id") int id, @Body UpdateProjectRequest request);

    /**
     * Same PUT as updateProject, but with a free-form Map body and a GenericResponse instead of
     * CommonResponse.
     */
    @PUT("api/v1/projects/{id}")
    Call<GenericResponse> updateProjectWizard(@Path("id") int id, @Body Map<String, Object> data);

    @DELETE("api/v1/projects/{id}")
    Call<CommonResponse> deleteProject(@Path("id") int id);

    // ====== VENDORS ======
    @GET("api/v1/vendors")
    Call<VendorsResponse> getVendors(@Query("project_id") Integer projectId);

    @POST("api/v1/vendors")
    Call<CommonResponse> createVendor(@Body CreateVendorRequest request);

    @PUT("api/v1/vendors/{id}")
    Call<CommonResponse> updateVendor(@Path("id") int id, @Body UpdateVendorRequest request);

    @DELETE("api/v1/vendors/{id}")
    Call<CommonResponse> deleteVendor(@Path("id") int id);

    @GET("api/v1/vendors/{id}/ledger")
    Call<VendorLedgerResponse> getVendorLedger(@Path("id") int id);

    /**
     * Posts a ledger entry against the vendor in the path. Payments go to the separate payment
     * endpoint below.
     */
    @POST("api/v1/vendors/{id}/ledger")
    Call<CommonResponse> submitVendorLedger(@Path("id") int id, @Body VendorLedgerRequest request);

    @POST("api/v1/vendors/{id}/payment")
    Call<CommonResponse> submitVendorPayment(@Path("id") int id, @Body VendorPaymentRequest request);

    // ====== EXPENSE HEADS ======
    @GET("api/v1/expense-heads")
    Call<ExpenseHeadResponse> getExpenseHeads();

    /**
     * Same endpoint as getExpenseHeads. When projectId is null the query is dropped, and the
     * request is identical to the unfiltered call.
     */
    @GET("api/v1/expense-heads")
    Call<ExpenseHeadResponse> getExpenseHeadsFor(@Query("project_id") Integer projectId);

    @POST("api/v1/expense-heads")
    Call<GenericResponse> createExpenseHead(@Body CreateExpenseHeadRequest body);

    @PUT("api/v1/expense-heads/{id}")
    Call<GenericResponse> updateExpenseHead(@Path("id") int id, @Body UpdateExpenseHeadRequest body);

    @DELETE("api/v1/expense-heads/{id}")
    Call<GenericResponse> deleteExpenseHead(@Path("id") int id);

    // ====== CLIENT PAYMENTS ======
    @GET("api/v1/client-payments")
    Call<ClientPaymentsResponse> getClientPayments(@Query("project_id") Integer projectId);

    // Paginated variant.
    @GET("api/v1/client-payments")
    Call<ClientPaymentsResponse> getClientPaymentsPage(@Query("project_id") Integer projectId,
                                                       @Query("page") int page);
    /**
     * The same ClientPaymentRequest type serves both this create call and updateClientPayment.
     */
    @POST("api/v1/client-payments")
    Call<CommonResponse> createClientPayment(@Body ClientPaymentRequest request);

    @GET("api/v1/client-payments/export")
    Call<ResponseBody> exportClientPayments(@Query("project_id") Integer projectId);

    @PUT("api/v1/client-payments/{id}")
    Call<CommonResponse> updateClientPayment(@Path("id") int id, @Body ClientPaymentRequest request);

    @DELETE("api/v1/client-payments/{id}")
    Call<CommonResponse> deleteClientPayment(@Path("id") int id);

    // ====== INVESTORS ======
    @GET("api/v1/investors")
    Call<InvestorListResponse> getInvestors();

    @POST("api/v1/investors")
    Call<CommonResponse> createInvestor(@Body CreateInvestorRequest request);

    @GET("api/v1/investors/{id}")
    Call<InvestorShowResponse> getInvestor(@Path("id") int id);

    @GET("api/v1/investors/{id}/portfolio")
    Call<InvestorPortfolioResponse> getInvestorPortfolio(@Path("id") int id);

    /**
     * Returns the investor statement as a raw ResponseBody, like the other export calls.
     */
    @GET("api/v1/investors/{id}/export")
    Call<ResponseBody> exportInvestorStatement(@Path("id") int id);

    /**
     * Names the investor in the path. assignInvestorProject below posts to a path with no id, so
     * its body alone must identify the investor.
     */
    @POST("api/v1/investors/{id}/assign-project")
    Call<CommonResponse> investorSetEquity(@Path("id") int id, @Body AssignEquityRequest request);

    @POST("api/v1/investors/assign-project")
    Call<CommonResponse> assignInvestorProject(@Body AssignInvestorProjectRequest request);

    /**
     * Posts to the return endpoint with the InvestorMoneyRequest body, which it shares with
     * invest, withdraw and deposit.
     */
    @POST("api/v1/investors/{id}/return")
    Call<CommonResponse> investorTakeBack(@Path("id") int id, @Body InvestorMoneyRequest request);

    @POST("api/v1/investors/{id}/invest")
    Call<CommonResponse> investorInvest(@Path("id") int id, @Body InvestorMoneyRequest request);

    /**
     * Same withdraw endpoint as withdrawInvestorCapital, which sends a CapitalMoveRequest instead.
     */
    @POST("api/v1/investors/{id}/withdraw")
    Call<CommonResponse> investorPayOut(@Path("id") int id, @Body InvestorMoneyRequest request);

    /**
     * Same deposit endpoint as depositInvestorCapital, which sends a CapitalMoveRequest instead.
     * Both types must serialize to what the server accepts.
     */
    @POST("api/v1/investors/{id}/deposit")
    Call<CommonResponse> investorReceive(@Path("id") int id, @Body InvestorMoneyRequest request);

    @PUT("api/v1/investors/{id}")
    Call<CommonResponse> updateInvestor(@Path("id") int id, @Body UpdateInvestorRequest request);

    /**
     * Payouts use their own PayoutRequest body. deleteInvestorPayout removes them by payout id.
     */
    @POST("api/v1/investors/{id}/payout")
    Call<CommonResponse> createInvestorPayout(@Path("id") int id, @Body PayoutRequest request);

    // Capital transfers
    @POST("api/v1/investors/{id}/deposit")
    Call<CommonResponse> depositInvestorCapital(@Path("id") int id, @Body CapitalMoveRequest body);

    @POST("api/v1/investors/{id}/withdraw")
    Call<CommonResponse> withdrawInvestorCapital(@Path("id") int id, @Body CapitalMoveRequest body);

    /**
     * The transaction, entry and payout deletes are keyed by the record's own id, not by the
     * investor id.
     */
    @DELETE("api/v1/investors/transactions/{transactionId}")
    Call<CommonResponse> deleteInvestorTransaction(@Path("transactionId") int transactionId);

    @DELETE("api/v1/investors/entries/{entryId}")
    Call<CommonResponse> deleteInvestorEntry(@Path("entryId") int entryId);

    @DELETE("api/v1/investors/payouts/{payoutId}")
    Call<CommonResponse> deleteInvestorPayout(@Path("payoutId") int payoutId);

    /**
     * Takes two path variables, and both must be filled to unlink one project from one investor.
     */
    @DELETE("api/v1/investors/{id}/projects/{projectId}")
    Call<CommonResponse> removeInvestorProject(@Path("id") int id, @Path("projectId") int projectId);

    @DELETE("api/v1/investors/{id}")
    Call<CommonResponse> deleteInvestor(@Path("id") int id);

    // ====== COMPANIES ======
    @GET("api/v1/companies")
    Call<CompaniesResponse> getCompanies();

    @POST("api/v1/companies")
    Call<CommonResponse> createCompany(@Body CompanyRequest request);

    // ====== VOUCHERS ======
    @GET("api/v1/vouchers/{type}/{id}")
    Call<JsonObject> voucher(@Path("type") String type, @Path("id") int id);

    // ====== ACTIVITY LOGS ======
    @GET("api/v1/activity-logs")
    Call<ActivityLogsResponse> getActivityLogs(@Query("search") String search, @Query("date") String date);

    // ====== ACCOUNTS ======
    @GET("api/v1/company-account")
    Call<JsonObject> companyAccount(@Query("statement") String statement, @Query("project") Integer projectId, @Query("page") int page);

    /**
     * Records an account entry from a free-form Map body whose keys Gson writes as JSON
     * properties.
     */
    @POST("api/v1/company-account")
    Call<CommonResponse> companyAccountRecord(@Body Map<String, Object> body);

    /**
     * The primitive doubles are always sent, and the default string conversion uses
     * Double.toString. So 1500000.0 is sent as sale_amount=1500000.0, while 10000000.0 is sent as
     * 1.0E7.
     */
    @GET("api/v1/investors/settle/{projectId}")
    Call<JsonObject> settlePreview(@Path("projectId") int projectId,
                                   @Query("sale_amount") double saleAmount,
                                   @Query("sale_costs") double saleCosts);

    /**
     * Uses the same path as settlePreview, but POSTs a Map body to carry out the settlement the
     * preview computed.
     */
    @POST("api/v1/investors/settle/{projectId}")
    Call<CommonResponse> settleProject(@Path("projectId") int projectId, @Body Map<String, Object> body);

    // ====== USERS ======
    // Server-side search by query string.
    @GET("api/v1/users")
    Call<UsersResponse> getUsers(@Query("q") String q);

    /**
     * createUser and updateUser share UserRequest. Only updateUser adds the path id.
     */
    @POST("api/v1/users")
    Call<CommonResponse> createUser(@Body UserRequest request);

    @PUT("api/v1/users/{id}")
    Call<CommonResponse> updateUser(@Path("id") int id, @Body UserRequest request);

    @DELETE("api/v1/users/{id}")
    Call<CommonResponse> deleteUser(@Path("id") int id);

    /**
     * Posts with no body, so the server decides the new state of the user.
     */
    @POST("api/v1/users/{id}/toggle")
    Call<CommonResponse> toggleUser(@Path("id") int id);

    // ====== ADMIN SETTINGS ======
    @DELETE("api/v1/settings/dashboard/logo")
    Call<CommonResponse> removeDashboardLogo();

    /**
     * Like removeDashboardLogo, this DELETE takes no parameters.
     */
    @DELETE("api/v1/settings/dashboard/favicon")
    Call<CommonResponse> removeDashboardFavicon();

    // ====== PROJECT AGREEMENT ======
    @GET("api/v1/projects/{id}/agreement")
    Call<AgreementResponse> getAgreement(@Path("id") int projectId);

    /**
     * Returns its own AgreementSaveResponse rather than CommonResponse.
     */
    @POST("api/v1/projects/{id}/agreement/save-draft")
    Call<AgreementSaveResponse> saveAgreementDraft(@Path("id") int projectId, @Body SaveAgreementRequest body);

    // ====== PROJECT LIFECYCLE ======
    @POST("api/v1/projects/{id}/parties")
    Call<CommonResponse> addProjectParty(@Path("id") int projectId, @Body PartyRequest request);

    /**
     * The nested delete needs both the project id and the party id.
     */
    @DELETE("api/v1/projects/{id}/parties/{partyId}")
    Call<CommonResponse> deleteProjectParty(@Path("id") int projectId, @Path("partyId") int partyId);

    @POST("api/v1/projects/{id}/boq-items")
    Call<CommonResponse> addBoqItem(@Path("id") int projectId, @Body BoqRequest request);

    /**
     * The BOQ item is removed under its project, so both ids must belong together.
     */
    @DELETE("api/v1/projects/{id}/boq-items/{boqId}")
    Call<CommonResponse> deleteBoqItem(@Path("id") int projectId, @Path("boqId") int boqId);

    /**
     * Activation takes a request body, unlike the bodiless toggleUser.
     */
    @POST("api/v1/projects/{id}/activate")
    Call<CommonResponse> activateProject(@Path("id") int projectId, @Body ActivateProjectRequest request);

    @POST("api/v1/projects/{id}/progress-logs")
    Call<CommonResponse> addProgressLog(@Path("id") int projectId, @Body ProgressLogRequest request);

    @POST("api/v1/projects/{id}/change-orders")
    Call<CommonResponse> addChangeOrder(@Path("id") int projectId, @Body ChangeOrderRequest request);

    /**
     * Status changes are POSTs to a status sub-path with StatusUpdateRequest. Snags and
     * substitutions follow the same pattern.
     */
    @POST("api/v1/projects/{id}/change-orders/{coId}/status")
    Call<CommonResponse> updateChangeOrderStatus(@Path("id") int projectId, @Path("coId") int coId,
                                                 @Body StatusUpdateRequest request);

    @POST("api/v1/projects/{id}/snags")
    Call<CommonResponse> addSnag(@Path("id") int projectId, @Body SnagRequest request);

    /**
     * Takes the project id and the snag id, with the new status in the shared StatusUpdateRequest.
     */
    @POST("api/v1/projects/{id}/snags/{snagId}/status")
    Call<CommonResponse> updateSnagStatus(@Path("id") int projectId, @Path("snagId") int snagId,
                                          @Body StatusUpdateRequest request);

    @POST("api/v1/projects/{id}/documents")
    Call<CommonResponse> addProjectDocument(@Path("id") int projectId, @Body DocumentRequest request);

    /**
     * Deletes a document nested under its project by its own docId.
     */
    @DELETE("api/v1/projects/{id}/documents/{docId}")
    Call<CommonResponse> deleteProjectDocument(@Path("id") int projectId, @Path("docId") int docId);

    @POST("api/v1/projects/{id}/substitutions")
    Call<CommonResponse> addSubstitution(@Path("id") int projectId, @Body SubstitutionRequest request);

    /**
     * Uses the same status shape as change orders and snags, addressed by subId.
     */
    @POST("api/v1/projects/{id}/substitutions/{subId}/status")
    Call<CommonResponse> updateSubstitutionStatus(@Path("id") int projectId, @Path("subId") int subId,
                                                  @Body StatusUpdateRequest request);

    @POST("api/v1/projects/{id}/handover")
    Call<CommonResponse> addHandover(@Path("id") int projectId, @Body HandoverRequest request);

    /**
     * Sends the project status change in TransitionStatusRequest to its own transition-status
     * endpoint.
     */
    @POST("api/v1/projects/{id}/transition-status")
    Call<CommonResponse> transitionProjectStatus(@Path("id") int projectId, @Body TransitionStatusRequest request);

    /**
     * Certifies one milestone of one project. Both ids go in the path and the details in
     * CertifyMilestoneRequest.
     */
    @POST("api/v1/projects/{id}/milestones/{milestoneId}/certify")
    Call<CommonResponse> certifyMilestone(@Path("id") int projectId, @Path("milestoneId") int milestoneId,
                                          @Body CertifyMilestoneRequest request);
}

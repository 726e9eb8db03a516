/*
 * Shows ledger transactions as rows in a RecyclerView and gives each row print, share, receipt,
 * edit and delete actions. Callers fill the rows through setList or addList, and onBindViewHolder
 * works out from type and amount sign whether a row is an inflow or an outflow. Tapping a row
 * opens an options dialog that leads to the other dialogs in this class. Edit and delete call the
 * API asynchronously and only report success through the optional action listener. The adapter
 * never changes its own list after those calls, so the host has to reload. The receipt dialog
 * builds an image URL, downloads it on a worker thread, and posts the result back to the dialog's
 * views.
 */
package com.rk.rkenterprises;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.PrintHelper;
import com.rk.rkenterprises.util.Vouchers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one mutable list that binding, item count and getList all share, plus an optional listener
 * for server-side changes.
 */
public class LedgerAdapter extends RecyclerView.Adapter<LedgerAdapter.LedgerViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before any data arrives.
     */
    private List<Models.TransactionDto> list = new ArrayList<>();

    public void setList(List<Models.TransactionDto> list) {
        // A null argument becomes a new empty list. Any other list is kept by reference, so later
        // addList calls append into the caller's own list object.
        this.list = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    public void addList(List<Models.TransactionDto> more) {
        if (more == null || more.isEmpty()) return;
        // The old size is captured before appending so the insert notification covers only the new
        // rows. For example, 20 existing rows plus 10 more notifies 10 insertions starting at
        // position 20.
        int start = this.list.size();
        this.list.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<Models.TransactionDto> getList() {
        return list;
    }

    @NonNull
    @Override
    public LedgerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ledger, parent, false);
        return new LedgerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LedgerViewHolder h, int position) {
        Models.TransactionDto tx = list.get(position);

        // Project name
        h.tvProject.setText(tx.project != null ? tx.project.name : "Unknown Project");

        // Date
        h.tvDate.setText(tx.date != null ? tx.date : "");

        // Negative Credit shows as outflow, negative Debit as inflow
        boolean isCredit = tx.type != null && tx.type.equalsIgnoreCase("Credit");
        // Worked cases: Credit of 500 is an inflow, Credit of -500 an outflow, Debit of 300 an
        // outflow, and Debit of -300 an inflow.
        boolean isInflow = isCredit ? (tx.amount >= 0) : (tx.amount < 0);
        // The sign is dropped here and shown instead by the "+" or "−" prefix below. "%,.0f"
        // groups thousands and rounds to whole units, so -1500.6 becomes "1,501".
        String formatted = String.format(Locale.US, "%,.0f", Math.abs(tx.amount));

        // Credit rows colour the category text by direction, while debit rows always use the gold
        // colour set further down.
        if (isCredit) {
            // Credit/Capital
            String type = tx.amount < 0 ? "Returned" : "Credit";
            if (tx.investor != null && tx.investor.name != null) {
                h.tvCategory.setText(type + " • Partner: " + tx.investor.name);
            } else {
                h.tvCategory.setText(tx.amount < 0 ? "Credit (minus)" : "Credit / Capital Inflow");
            }
            h.tvCategory.setTextColor(ContextCompat.getColor(h.itemView.getContext(), isInflow ? R.color.inflow_green : R.color.outflow_red));
        } else {
            // Debit/Expense
            String headName = tx.expenseHead != null ? tx.expenseHead.name : "General Debit";
            // A negative debit is labelled as a refund, for example "Fuel • Refund", and it also
            // counts as an inflow under the rule above.
            if (tx.amount < 0) headName += " • Refund";
            if (tx.investor != null && tx.investor.name != null) {
                h.tvCategory.setText(headName + " • Partner: " + tx.investor.name);
            } else {
                h.tvCategory.setText(headName);
            }
            h.tvCategory.setTextColor(ContextCompat.getColor(h.itemView.getContext(), R.color.accent_gold));
        }

        // Inflow/Outflow visual
        if (isInflow) {
            h.cardAmount.setCardBackgroundColor(ContextCompat.getColor(h.itemView.getContext(), R.color.inflow_badge_bg));
            h.tvAmount.setTextColor(ContextCompat.getColor(h.itemView.getContext(), R.color.inflow_green));
            h.tvAmount.setText("+ PKR " + formatted);
            h.bindTypeIcon(R.drawable.ic_arrow_down_left, R.color.inflow_badge_bg, R.color.inflow_green);
        } else {
            h.cardAmount.setCardBackgroundColor(ContextCompat.getColor(h.itemView.getContext(), R.color.outflow_badge_bg));
            h.tvAmount.setTextColor(ContextCompat.getColor(h.itemView.getContext(), R.color.outflow_red));
            h.tvAmount.setText("− PKR " + formatted);
            h.bindTypeIcon(R.drawable.ic_arrow_up_right, R.color.outflow_badge_bg, R.color.outflow_red);
        }

        // Description
        if (tx.description != null && !tx.description.trim().isEmpty()) {
            h.tvDescription.setVisibility(View.VISIBLE);
            h.tvDescription.setText(tx.description);
        } else {
            h.tvDescription.setVisibility(View.GONE);
        }

        // Receipt button, shown only when an attachment exists
        if (tx.attachmentPath != null && !tx.attachmentPath.trim().isEmpty()) {
            h.btnItemReceipt.setVisibility(View.VISIBLE);
            h.btnItemReceipt.setOnClickListener(v -> showReceiptDialog(v.getContext(), tx));
        } else {
            h.btnItemReceipt.setVisibility(View.GONE);
        }

        // Direct Print
        h.btnItemPrint.setOnClickListener(v ->
                Vouchers.print(v.getContext(), "transaction", tx.id));

        // Options Dialog on Tap
        h.itemView.setOnClickListener(v -> {
            showItemOptionsDialog(v.getContext(), tx);
        });
    }

    /**
     * The permission depends on the type: "Credit" in any letter case checks credit rights, and
     * every other type, including a null type, checks debit rights.
     */
    private void showItemOptionsDialog(Context context, Models.TransactionDto tx) {
        PreferencesManager prefs = new PreferencesManager(context);

        boolean canManage;
        if (tx.type != null && tx.type.equalsIgnoreCase("Credit")) {
            canManage = prefs.canManageCredit();
        } else {
            canManage = prefs.canManageDebit();
        }

        // The menu has two fixed entries, then an optional receipt entry, then edit and delete
        // only for users with manage rights. Positions therefore shift from row to row, which is
        // why the click handler below matches labels instead of indexes.
        List<String> itemsList = new ArrayList<>();
        itemsList.add("Print Official Voucher");
        itemsList.add("Share via WhatsApp / Message");

        boolean hasReceipt = tx.attachmentPath != null && !tx.attachmentPath.trim().isEmpty();
        if (hasReceipt) {
            itemsList.add("View Receipt Image");
        }

        if (canManage) {
            itemsList.add("Edit Transaction");
            itemsList.add("Delete Transaction");
        }

        // Unlike the row itself, the title keeps the sign, so a refund shows as "PKR -300".
        new MaterialAlertDialogBuilder(context)
                .setTitle((tx.expenseHead != null ? tx.expenseHead.name : tx.type) + " — PKR " + String.format(Locale.US, "%,.0f", tx.amount))
                .setItems(itemsList.toArray(new String[0]), (dialog, which) -> {
                    // Each label holds exactly one of the keywords tested below, so the substring
                    // checks pick the intended action whatever the menu's size.
                    String selected = itemsList.get(which);
                    if (selected.contains("Print")) {
                        Vouchers.print(context, "transaction", tx.id);
                    } else if (selected.contains("WhatsApp")) {
                        PrintHelper.shareVoucherText(context, tx);
                    } else if (selected.contains("Receipt")) {
                        showReceiptDialog(context, tx);
                    } else if (selected.contains("Edit")) {
                        showEditDialog(context, tx);
                    } else if (selected.contains("Delete")) {
                        confirmDeleteDialog(context, tx);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Pre-fills an edit form from the transaction and sends the edited date, amount, category and
     * description back to the server.
     */
    private void showEditDialog(Context context, Models.TransactionDto tx) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_edit_transaction, null);
        EditText etAmt = v.findViewById(R.id.et_edit_amount);
        EditText etDate = v.findViewById(R.id.et_edit_date);
        EditText etDesc = v.findViewById(R.id.et_edit_description);
        View layoutCat = v.findViewById(R.id.layout_edit_category);
        Spinner spCat = v.findViewById(R.id.spinner_edit_category);

        // Written without grouping or rounding so the text parses back as the stored amount on
        // save: 1500.75 shows as 1500.75 and 1500.0 as 1500.
        etAmt.setText(java.math.BigDecimal.valueOf(tx.amount).stripTrailingZeros().toPlainString());
        etDate.setText(tx.date != null ? tx.date : "");
        etDesc.setText(tx.description != null ? tx.description : "");

        // Only a type of exactly "Debit", in any letter case, shows the category picker; other
        // non-credit types get no category.
        boolean isDebit = tx.type != null && tx.type.equalsIgnoreCase("Debit");
        layoutCat.setVisibility(isDebit ? View.VISIBLE : View.GONE);

        // This single service instance is used both to load expense heads and to save the edit.
        ApiService api = RetrofitClient.getApiService(new PreferencesManager(context));
        if (isDebit) {
            api.getExpenseHeads().enqueue(new Callback<Models.ExpenseHeadResponse>() {
                @Override
                public void onResponse(Call<Models.ExpenseHeadResponse> call, Response<Models.ExpenseHeadResponse> response) {
                    // If the heads fail to load, the spinner stays empty and the save keeps the
                    // transaction's own category.
                    if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                        List<Models.ExpenseHead> heads = response.body().data;
                        ArrayAdapter<Models.ExpenseHead> spAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, heads);
                        spCat.setAdapter(spAdapter);
                        // Pre-selects the head whose id matches the transaction's. If none
                        // matches, the spinner keeps its first entry, and that head is what gets
                        // saved.
                        if (tx.expenseHeadId != null) {
                            for (int i = 0; i < heads.size(); i++) {
                                if (heads.get(i).id == tx.expenseHeadId) {
                                    spCat.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Models.ExpenseHeadResponse> call, Throwable t) {}
            });
        }

        // The picker opens on today's date, not on the date already in the field. DatePickerDialog
        // reports months counting from 0, hence the +1: month index 2, day 5 is written as
        // "-03-05".
        etDate.setOnClickListener(vClick -> {
            Calendar c = Calendar.getInstance();
            DatePickerDialog dp = new DatePickerDialog(context, (view, year, month, day) -> {
                etDate.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dp.show();
        });

        new MaterialAlertDialogBuilder(context)
                .setTitle("Edit " + tx.type + " Transaction")
                .setView(v)
                .setPositiveButton("Save Changes", (dialog, which) -> {
                    String amtStr = etAmt.getText().toString().trim();
                    if (amtStr.isEmpty()) {
                        Toast.makeText(context, "Amount cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    double amount;
                    try {
                        // Grouped input such as "1,500" fails to parse here and shows "Invalid
                        // amount".
                        amount = Double.parseDouble(amtStr);
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, "Invalid amount", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String date = etDate.getText().toString().trim();
                    String desc = etDesc.getText().toString().trim();
                    // For debits, the selected head's id is used. If the spinner is empty because
                    // heads did not load, the next line falls back to the stored head id.
                    // Non-debits always send a null category.
                    Integer catId = isDebit && spCat.getSelectedItem() != null ? ((Models.ExpenseHead) spCat.getSelectedItem()).id : null;
                    if (isDebit && catId == null) catId = tx.expenseHeadId;

                    Models.UpdateTransactionRequest req = new Models.UpdateTransactionRequest(date, amount, catId, desc);
                    api.updateTransaction(tx.id, req).enqueue(new Callback<Models.CommonResponse>() {
                        @Override
                        public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Toast.makeText(context, "Transaction updated!", Toast.LENGTH_SHORT).show();
                                // Success requires both an HTTP success code and the body's
                                // success flag. Only then is the listener told, so the host can
                                // refetch the list.
                                if (actionListener != null) actionListener.onTransactionUpdated();
                            } else {
                                Toast.makeText(context, "Failed to update transaction", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                            Toast.makeText(context, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks for confirmation first and sends the delete request only when the positive button is
     * pressed.
     */
    private void confirmDeleteDialog(Context context, Models.TransactionDto tx) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("Delete Transaction?")
                .setMessage("Are you sure you want to delete this " + tx.type + " of PKR " + String.format(Locale.US, "%,.0f", tx.amount) + "?\nThis action cannot be undone.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    ApiService api = RetrofitClient.getApiService(new PreferencesManager(context));
                    api.deleteTransaction(tx.id).enqueue(new Callback<Models.CommonResponse>() {
                        @Override
                        public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Toast.makeText(context, "Transaction deleted!", Toast.LENGTH_SHORT).show();
                                // As with edit, the local list is left unchanged, and the host is
                                // expected to refresh when notified.
                                if (actionListener != null) actionListener.onTransactionDeleted();
                            } else {
                                Toast.makeText(context, "Failed to delete transaction", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                            Toast.makeText(context, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Displays the receipt image in a MaterialAlertDialog.
     */
    private void showReceiptDialog(Context context, Models.TransactionDto tx) {
        // Resolves the receipt URL. A base of "B" becomes "B/", and a path of "/receipts/a.jpg"
        // becomes "B/storage/receipts/a.jpg". A path already starting with "storage/" is not given
        // a second prefix, and a full http or https path is used as it is.
        com.rk.rkenterprises.data.PreferencesManager prefs = new com.rk.rkenterprises.data.PreferencesManager(context);
        String baseUrl = prefs.getBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            // A built-in default base is used when no base URL has been saved.
            baseUrl = "http://10.0.2.2:8080/";
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        
        String rawPath = tx.attachmentPath != null ? tx.attachmentPath.trim() : "";
        if (rawPath.startsWith("/")) {
            rawPath = rawPath.substring(1);
        }
        
        String resolvedUrl;
        if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) {
            resolvedUrl = rawPath;
        } else {
            if (rawPath.startsWith("storage/")) {
                resolvedUrl = baseUrl + rawPath;
            } else {
                resolvedUrl = baseUrl + "storage/" + rawPath;
            }
        }

        // Layout for dialog
        LinearLayout layout = new LinearLayout(context);
        // The progress bar shows first, with the image and the error text hidden. Each download
        // outcome hides the bar and reveals exactly one of the other two.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(36, 28, 36, 16);
        layout.setGravity(android.view.Gravity.CENTER);

        // ProgressBar
        ProgressBar pb = new ProgressBar(context);
        layout.addView(pb);

        // Image View
        ImageView iv = new ImageView(context);
        iv.setAdjustViewBounds(true);
        // The 420 dp cap is turned into pixels using screen density, so at density 2.0 the image
        // is limited to 840 px high.
        iv.setMaxHeight((int) (420 * context.getResources().getDisplayMetrics().density));
        iv.setVisibility(View.GONE);
        layout.addView(iv);

        // Error Text
        TextView errorTv = new TextView(context);
        errorTv.setTextColor(ContextCompat.getColor(context, R.color.outflow_red));
        errorTv.setVisibility(View.GONE);
        errorTv.setGravity(android.view.Gravity.CENTER);
        layout.addView(errorTv);

        // The dialog is created and shown before the download thread starts, so the views the
        // thread posts to are already on screen.
        AlertDialog d = new MaterialAlertDialogBuilder(context)
                .setTitle("Attached Receipt")
                .setMessage((tx.expenseHead != null ? tx.expenseHead.name : tx.type) + " — PKR " + String.format(Locale.US, "%,.0f", tx.amount))
                .setView(layout)
                .setPositiveButton("Close", null)
                .setNeutralButton("Browser View", (dialog, which) -> {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl));
                        context.startActivity(browserIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "Cannot open browser: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
        d.show();

        // Download and decode image bitmaps on a background thread
        new Thread(() -> {
            try {
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
                okhttp3.Request req = new okhttp3.Request.Builder().url(resolvedUrl).build();
                okhttp3.Response resp = client.newCall(req).execute();
                if (resp.isSuccessful() && resp.body() != null) {
                    byte[] bytes = resp.body().bytes();
                    // decodeByteArray returns null when the bytes are not a decodable image, and
                    // that case leads to the decode-error message.
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    iv.post(() -> {
                        pb.setVisibility(View.GONE);
                        if (bmp != null) {
                            iv.setImageBitmap(bmp);
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            errorTv.setText("Unable to decode receipt image.");
                            errorTv.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // The response code is still readable after close, so the HTTP status can
                    // appear in the message.
                    resp.close();
                    iv.post(() -> {
                        pb.setVisibility(View.GONE);
                        errorTv.setText("Receipt image not reachable (HTTP " + resp.code() + ").");
                        errorTv.setVisibility(View.VISIBLE);
                    });
                }
            } catch (Exception e) {
                iv.post(() -> {
                    pb.setVisibility(View.GONE);
                    errorTv.setText("Failed to load receipt: " + e.getMessage());
                    errorTv.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Optional, and null-checked before every call, so an adapter without a listener still edits
     * and deletes on the server but refreshes nothing.
     */
    private OnTransactionActionListener actionListener;
    public interface OnTransactionActionListener {
        void onTransactionDeleted();
        void onTransactionUpdated();
    }

    public void setActionListener(OnTransactionActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Looks up each row's child views once when the row is inflated, so rebinding does not repeat
     * the findViewById calls.
     */
    static class LedgerViewHolder extends RecyclerView.ViewHolder {
        TextView tvProject, tvDate, tvCategory, tvDescription, tvAmount;
        androidx.cardview.widget.CardView cardAmount;
        ImageButton btnItemReceipt, btnItemPrint;
        android.widget.ImageView ivType;

        public LedgerViewHolder(@NonNull View v) {
            super(v);
            tvProject = v.findViewById(R.id.tv_item_project);
            tvDate = v.findViewById(R.id.tv_item_date);
            tvCategory = v.findViewById(R.id.tv_item_category);
            tvDescription = v.findViewById(R.id.tv_item_description);
            tvAmount = v.findViewById(R.id.tv_item_amount);
            cardAmount = v.findViewById(R.id.card_amount_pill);
            btnItemReceipt = v.findViewById(R.id.btn_item_receipt);
            btnItemPrint = v.findViewById(R.id.btn_item_print);
            ivType = v.findViewById(R.id.iv_item_type);
        }

        /**
         * Does nothing if the layout has no type icon view. Otherwise it sets the arrow drawable,
         * tints the icon's background with the badge colour, and tints the drawable with the
         * foreground colour.
         */
        void bindTypeIcon(int iconRes, int bgColorRes, int tintColorRes) {
            if (ivType == null) return;
            android.content.Context ctx = itemView.getContext();
            ivType.setImageResource(iconRes);
            androidx.core.view.ViewCompat.setBackgroundTintList(
                    ivType,
                    android.content.res.ColorStateList.valueOf(ContextCompat.getColor(ctx, bgColorRes)));
            ImageViewCompat.setImageTintList(
                    ivType,
                    android.content.res.ColorStateList.valueOf(ContextCompat.getColor(ctx, tintColorRes)));
        }
    }
}

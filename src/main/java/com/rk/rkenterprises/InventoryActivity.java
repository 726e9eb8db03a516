/*
 * Shows the material inventory for the selected project (or for all projects) in a list, and lets
 * users with the right permission log a new purchase. onCreate checks the view permission, wires
 * the list, the add button and pull-to-refresh, then calls loadInventory. A good fetch fills the
 * adapter and caches the rows as JSON under a project-based key. A failed or rejected fetch makes
 * loadCachedInventory read back that same key. The add dialog adds fields in code, fills its
 * dropdowns from a metadata call, keeps a live total, and on save posts a request and reloads the
 * list. The photo fields are shared by the camera and gallery callbacks and the dialog that was
 * built last.
 */
package com.rk.rkenterprises;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryActivity extends AppCompatActivity {

    private RecyclerView rvInventory;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;
    /**
     * Holds the rows currently on screen; the Print action reads its list directly, so printing
     * shows whatever the last load or cache fallback put here.
     */
    private InventoryAdapter adapter;
    /**
     * Supplies the permission flags, the selected project, the API client setup and the offline
     * cache used throughout.
     */
    private PreferencesManager prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        prefs = new PreferencesManager(this);
        // The gate runs before any view is looked up. finish plus return stops onCreate, so a user
        // without view rights never triggers a fetch.
        if (!prefs.canViewInventory()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow gets a handler only when an action bar was installed, and it simply
        // closes the screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        swipeRefresh = findViewById(R.id.swipe_refresh);
        rvInventory = findViewById(R.id.rv_inventory);
        tvEmpty = findViewById(R.id.tv_empty);

        rvInventory.setLayoutManager(new LinearLayoutManager(this));
        adapter = new InventoryAdapter();
        rvInventory.setAdapter(adapter);

        com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton fab = findViewById(R.id.fab_add_inventory);
        if (fab != null) {
            // Only users who can manage inventory see the add button. The listener is attached
            // either way, but a GONE button cannot be tapped.
            fab.setVisibility(prefs.canManageInventory() ? android.view.View.VISIBLE : android.view.View.GONE);
            fab.setOnClickListener(v -> showAddInventoryDialog());
        }

        // Pull-to-refresh re-runs the same fetch. It reads the selected project again on each run,
        // so the list and cache key follow the project chosen at that moment.
        swipeRefresh.setOnRefreshListener(this::loadInventory);
        loadInventory();
    }

    private void loadInventory() {
        // The spinner is turned off again in both callbacks below, so every path that ends the
        // request also hides it.
        swipeRefresh.setRefreshing(true);
        ApiService api = RetrofitClient.getApiService(prefs);

        int selectedProjectId = prefs.getSelectedProjectId();
        // A project id of zero or below means no project is selected. null is sent in its place,
        // and the cache key then ends in "all".
        Integer queryId = selectedProjectId > 0 ? selectedProjectId : null;

        api.getInventory(queryId).enqueue(new Callback<Models.InventoryResponse>() {
            @Override
            public void onResponse(Call<Models.InventoryResponse> call, Response<Models.InventoryResponse> response) {
                swipeRefresh.setRefreshing(false);
                // The call counts as a success only with an HTTP success, a body, and the body's
                // own success flag. Anything less is treated like a network failure and falls back
                // to the cache.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The rows sit two levels down (body.data.data). A missing outer data gives an
                    // empty list. A null inner list is handled by setList and by the null check
                    // below.
                    List<Models.SiteInventoryItem> list = response.body().data != null ? response.body().data.data : new ArrayList<>();
                    adapter.setList(list);
                    // Key example: project 7 gives "inventory_7", no project gives
                    // "inventory_all". An empty result is cached too, so a later fallback finds it
                    // empty and shows the error toast.
                    prefs.saveCachedData("inventory_" + (queryId != null ? queryId : "all"), new com.google.gson.Gson().toJson(list));
                    // Swaps between the list and the empty-state text, so exactly one of them is
                    // visible after a successful load.
                    if (list == null || list.isEmpty()) {
                        rvInventory.setVisibility(android.view.View.GONE);
                        tvEmpty.setVisibility(android.view.View.VISIBLE);
                    } else {
                        rvInventory.setVisibility(android.view.View.VISIBLE);
                        tvEmpty.setVisibility(android.view.View.GONE);
                    }
                } else {
                    loadCachedInventory(queryId);
                }
            }

            @Override
            public void onFailure(Call<Models.InventoryResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                loadCachedInventory(queryId);
            }
        });
    }

    /**
     * Reads the key built the same way as in loadInventory. Only a non-empty cached list replaces
     * the rows. When the cache is missing or empty, the adapter and view visibility are left as
     * they were and only the error toast shows.
     */
    private void loadCachedInventory(Integer queryId) {
        String cached = prefs.getCachedData("inventory_" + (queryId != null ? queryId : "all"));
        if (cached != null) {
            // The anonymous TypeToken subclass keeps the generic List element type, so Gson builds
            // SiteInventoryItem objects rather than plain maps.
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<Models.SiteInventoryItem>>(){}.getType();
            List<Models.SiteInventoryItem> list = new com.google.gson.Gson().fromJson(cached, type);
            if (list != null && !list.isEmpty()) {
                adapter.setList(list);
                rvInventory.setVisibility(android.view.View.VISIBLE);
                tvEmpty.setVisibility(android.view.View.GONE);
                Toast.makeText(this, "Showing offline cached inventory data", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "Unable to load inventory data", Toast.LENGTH_SHORT).show();
    }

    // === Entering the material ============================================
    //
    // Materials are logged against a project chosen in the dialog. With a
    // supplier the entry goes on the supplier's account, to be paid from the
    // supplier ledger; without one it is a cash purchase paid from site funds.

    private TextView invPhotoInfo;
    /**
     * These photo fields are recreated by each showAddInventoryDialog call, so the launcher
     * callbacks update the views of the dialog opened most recently.
     */
    private ImageView invPhotoPreview;
    /**
     * Holds the compressed photo between picking and saving. The save handler copies it into the
     * request, and it is null when no photo was chosen.
     */
    private String invPhotoBase64;
    /**
     * Kept as a field because the TakePicture callback reports only a boolean. The file location
     * has to be remembered from launch time.
     */
    private android.net.Uri invCameraUri;

    /**
     * Launchers are created as field initializers because registerForActivityResult must be called
     * before the activity is started. A cancelled capture reports false and is ignored.
     */
    private final androidx.activity.result.ActivityResultLauncher<android.net.Uri> invCamera =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.TakePicture(),
                    taken -> { if (taken && invCameraUri != null) useInvPhoto(invCameraUri); });

    /**
     * GetContent returns null when the user backs out of the picker, and that case is skipped.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> invGallery =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.GetContent(),
                    uri -> { if (uri != null) useInvPhoto(uri); });

    private final androidx.activity.result.ActivityResultLauncher<String> invCameraPermission =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    granted -> {
                        // When the permission is granted, the flow continues straight into the
                        // camera, so the user does not have to tap Camera again.
                        if (granted) {
                            openInvCamera();
                        } else {
                            Toast.makeText(this,
                                    "Allow the camera to take a photo of the bill (or pick one from the gallery).",
                                    Toast.LENGTH_LONG).show();
                        }
                    });

    /** Takes a photo of the bill to attach to the entry. */
    private void openInvCamera() {
        try {
            // createTempFile adds a unique part after the prefix, so repeated photos do not
            // overwrite each other in the cache directory.
            java.io.File photo = java.io.File.createTempFile("bill_snap_", ".jpg", getCacheDir());
            // The authority is the package name plus ".fileprovider" and has to match the
            // FileProvider the app declares, or getUriForFile throws. The catch below handles
            // that.
            invCameraUri = androidx.core.content.FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", photo);
            invCamera.launch(invCameraUri);
        } catch (Exception ex) {
            Toast.makeText(this, "Could not open the camera: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows a compressed preview of the chosen photo and keeps it for upload. */
    private void useInvPhoto(android.net.Uri uri) {
        // The result supplies the preview bitmap, the base64 text sent to the server, and a
        // readable size for the info line.
        com.rk.rkenterprises.util.ImageCompressor.CompressedImageResult result =
                com.rk.rkenterprises.util.ImageCompressor.compressUri(this, uri, 1280, 75);
        // An unreadable photo leaves any earlier choice (base64 and preview) in place.
        if (result == null || result.bitmap == null) {
            Toast.makeText(this, "Could not read the photo.", Toast.LENGTH_SHORT).show();
            return;
        }
        invPhotoBase64 = result.base64String;
        // Both views exist only after a dialog has been built, hence the null checks.
        if (invPhotoPreview != null) {
            invPhotoPreview.setImageBitmap(result.bitmap);
            invPhotoPreview.setVisibility(android.view.View.VISIBLE);
        }
        if (invPhotoInfo != null) {
            invPhotoInfo.setText("Photo compressed to " + result.formattedSize + " — ready to upload");
        }
    }

    private void showAddInventoryDialog() {
        android.view.View dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_add_inventory, null);

        Spinner spProject = dialogView.findViewById(R.id.spinner_inv_project);
        Spinner spCategory = dialogView.findViewById(R.id.spinner_inv_category);
        Spinner spUnit = dialogView.findViewById(R.id.spinner_inv_unit);
        Spinner spVendor = dialogView.findViewById(R.id.spinner_inv_vendor);
        EditText etQuantity = dialogView.findViewById(R.id.et_inv_quantity);
        EditText etPrice = dialogView.findViewById(R.id.et_inv_price);
        EditText etCarriage = dialogView.findViewById(R.id.et_inv_carriage);
        EditText etDate = dialogView.findViewById(R.id.et_inv_date);
        // Defaults to today. Locale.US keeps the digits and the yyyy-MM-dd pattern the same on
        // every device locale.
        etDate.setText(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()));
        com.rk.rkenterprises.util.FormDialog.attachDatePicker(etDate);

        // Live total + where the money will end up.
        android.widget.LinearLayout formContainer = (android.widget.LinearLayout) ((android.widget.ScrollView) dialogView).getChildAt(0);
        android.widget.TextView tvTotal = new android.widget.TextView(this);
        tvTotal.setTextSize(13);
        tvTotal.setTypeface(tvTotal.getTypeface(), android.graphics.Typeface.BOLD);
        tvTotal.setTextColor(getColor(R.color.text_primary));
        tvTotal.setBackgroundResource(R.drawable.bg_section_soft);
        int totalPad = com.rk.rkenterprises.util.FormDialog.dp(this, 12);
        tvTotal.setPadding(totalPad, totalPad, totalPad, totalPad);
        android.widget.LinearLayout.LayoutParams totalLp =
                new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        totalLp.topMargin = com.rk.rkenterprises.util.FormDialog.dp(this, 12);
        // The total line sits directly under the XML fields, above remarks and photo.
        formContainer.addView(tvTotal, totalLp);

        // Remarks — bill number, delivery note, grade.
        EditText etRemarks = com.rk.rkenterprises.util.FormDialog.multilineField(
                formContainer, "Remarks (optional)",
                "Bill no., delivery note, grade…", "");

        // Photo of the bill / receipt — optional.
        android.widget.TextView photoHeading = new android.widget.TextView(this);
        photoHeading.setText("Bill / receipt photo (optional)");
        photoHeading.setTextSize(12);
        photoHeading.setTextColor(getColor(R.color.text_secondary));
        int photoPad = com.rk.rkenterprises.util.FormDialog.dp(this, 12);
        photoHeading.setPadding(0, photoPad, 0, photoPad / 2);
        formContainer.addView(photoHeading);

        android.widget.LinearLayout photoRow = new android.widget.LinearLayout(this);
        com.google.android.material.button.MaterialButton btnCamera =
                new com.google.android.material.button.MaterialButton(this, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
        btnCamera.setText("Camera");
        btnCamera.setIconResource(R.drawable.ic_action_camera);
        com.google.android.material.button.MaterialButton btnGallery =
                new com.google.android.material.button.MaterialButton(this, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
        btnGallery.setText("Gallery");
        btnGallery.setIconResource(R.drawable.ic_action_gallery);
        android.widget.LinearLayout.LayoutParams photoBtnLp =
                new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Only the camera button gets an end margin, which leaves a gap between the two
        // equal-weight buttons.
        photoBtnLp.setMarginEnd(photoPad / 2);
        photoRow.addView(btnCamera, photoBtnLp);
        photoRow.addView(btnGallery, new android.widget.LinearLayout.LayoutParams(
                0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        formContainer.addView(photoRow);

        // Clears any photo left from an earlier dialog so it cannot be attached to this entry. The
        // new preview and info views then receive the callbacks.
        invPhotoBase64 = null;
        invPhotoPreview = new ImageView(this);
        invPhotoPreview.setAdjustViewBounds(true);
        invPhotoPreview.setMaxHeight(com.rk.rkenterprises.util.FormDialog.dp(this, 180));
        invPhotoPreview.setVisibility(android.view.View.GONE);
        formContainer.addView(invPhotoPreview);
        invPhotoInfo = new android.widget.TextView(this);
        invPhotoInfo.setTextSize(11.5f);
        invPhotoInfo.setTextColor(getColor(R.color.text_secondary));
        formContainer.addView(invPhotoInfo);

        btnCamera.setOnClickListener(v -> {
            // With the permission already granted the camera opens at once. Otherwise the
            // permission launcher asks, and its callback opens the camera on approval.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                openInvCamera();
            } else {
                invCameraPermission.launch(android.Manifest.permission.CAMERA);
            }
        });
        btnGallery.setOnClickListener(v -> invGallery.launch("image/*"));

        // Recomputes the total and the payment route. Example: quantity 50, price 1,200 and
        // carriage 3,000 give 50 × 1200 + 3000 = 63000, shown as "Total: PKR 63,000".
        Runnable recalc = () -> {
            double amount = parseD(etQuantity) * parseD(etPrice) + parseD(etCarriage);
            Models.SimpleItem vendor = (Models.SimpleItem) spVendor.getSelectedItem();
            // A null vendor or an id of 0 or below counts as cash. This includes the "No supplier"
            // placeholder (id 0) added when the vendors load.
            boolean cash = vendor == null || vendor.id <= 0;
            tvTotal.setText("Total: PKR " + String.format(java.util.Locale.US, "%,.0f", amount)
                    + (cash ? "\nCash purchase — paid from site funds"
                            + (prefs.canManageDebit() ? "" : " (waits for approval)")
                            : "\nOn the supplier's account (a bill; pay it from the supplier ledger)"));
        };
        android.text.TextWatcher recalcWatcher = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Only afterTextChanged is used, so the total is computed from the final text of each
            // edit.
            public void afterTextChanged(android.text.Editable s) { recalc.run(); }
        };
        etQuantity.addTextChangedListener(recalcWatcher);
        etPrice.addTextChangedListener(recalcWatcher);
        etCarriage.addTextChangedListener(recalcWatcher);

        // Changing the supplier changes only the payment wording. The amount does not depend on
        // it.
        spVendor.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) { recalc.run(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        // First run happens before the metadata arrives. The vendor spinner is still empty, so
        // this shows "Total: PKR 0" as a cash purchase.
        recalc.run();

        ApiService api = RetrofitClient.getApiService(prefs);
        // The dialog opens without waiting for this call; the spinners fill in when it returns.
        // Only the HTTP status, the body and its data are checked here, not a success flag.
        api.getInventoryMeta().enqueue(new Callback<Models.InventoryMetaResponse>() {
            @Override
            public void onResponse(Call<Models.InventoryMetaResponse> call, Response<Models.InventoryMetaResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    Models.InventoryMetaData meta = response.body().data;

                    // The project is chosen per entry; the current one is preselected.
                    if (meta.projects != null) {
                        // This local adapter shadows the activity's list adapter field inside this
                        // block only.
                        ArrayAdapter<Models.SimpleItem> adapter = new ArrayAdapter<>(
                                InventoryActivity.this, android.R.layout.simple_spinner_dropdown_item, meta.projects);
                        spProject.setAdapter(adapter);
                        int current = prefs.getSelectedProjectId();
                        // Example: selected project 12 and project ids [4, 12, 9] select index 1.
                        // With no match, or no selected project, the spinner stays on its first
                        // item.
                        if (current > 0) {
                            for (int i = 0; i < meta.projects.size(); i++) {
                                if (meta.projects.get(i).id == current) { spProject.setSelection(i); break; }
                            }
                        }
                    }
                    if (meta.categories != null) {
                        spCategory.setAdapter(new ArrayAdapter<>(InventoryActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, meta.categories));
                    }
                    if (meta.units != null) {
                        spUnit.setAdapter(new ArrayAdapter<>(InventoryActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, meta.units));
                    }
                    if (meta.vendors != null) {
                        // First entry stands for a cash purchase with no supplier.
                        java.util.List<Models.SimpleItem> vendors = new ArrayList<>();
                        // The placeholder has id 0 so that both recalc and the save handler treat
                        // it as "no supplier".
                        Models.SimpleItem cash = new Models.SimpleItem();
                        cash.id = 0;
                        cash.name = "No supplier — cash purchase";
                        vendors.add(cash);
                        vendors.addAll(meta.vendors);
                        spVendor.setAdapter(new ArrayAdapter<>(InventoryActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, vendors));
                    }
                }
            }

            @Override
            public void onFailure(Call<Models.InventoryMetaResponse> call, Throwable t) {
                // After a failure the spinners stay empty, so pressing save stops at the
                // project/material/unit check.
                Toast.makeText(InventoryActivity.this, "Could not load dropdown metadata", Toast.LENGTH_SHORT).show();
            }
        });

        // The positive button gets a null listener here, and a real one is set in onShow. Buttons
        // wired through the builder close the dialog on click, which would discard the form when
        // validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Log material")
                .setView(dialogView)
                .setPositiveButton("Save entry", null)
                .setNegativeButton("Cancel", null)
                .create();

        // getButton returns the button only once the dialog is shown, which is why the listener is
        // attached in onShow.
        dialog.setOnShowListener(dlg -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double quantity = parseD(etQuantity);
            double unitPrice = parseD(etPrice);
            // Quantity must be above zero. The price only has to be non-empty, so 0 is accepted,
            // and text that does not parse is sent as 0.
            if (quantity <= 0) {
                Toast.makeText(this, "Enter the quantity.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (etPrice.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "Enter the unit price.", Toast.LENGTH_SHORT).show();
                return;
            }

            Models.SimpleItem proj = (Models.SimpleItem) spProject.getSelectedItem();
            Models.SimpleItem cat = (Models.SimpleItem) spCategory.getSelectedItem();
            Models.SimpleItem unit = (Models.SimpleItem) spUnit.getSelectedItem();
            Models.SimpleItem vendor = (Models.SimpleItem) spVendor.getSelectedItem();

            // A supplier is not required. Cash entries leave vendor as the placeholder or null.
            if (proj == null || cat == null || unit == null) {
                Toast.makeText(this, "Choose the project, material and unit.", Toast.LENGTH_SHORT).show();
                return;
            }

            Models.InventoryRequest request = new Models.InventoryRequest();
            request.projectId = proj.id;
            request.categoryId = cat.id;
            request.unitId = unit.id;
            // Sends null for cash purchases, matching the rule recalc uses for its wording.
            request.vendorId = (vendor != null && vendor.id > 0) ? vendor.id : null;
            request.quantity = quantity;
            request.unitPrice = unitPrice;
            request.carriage = parseD(etCarriage);
            request.date = etDate.getText().toString().trim();
            String remarksText = etRemarks.getText().toString().trim();
            // Blank remarks are sent as null rather than an empty string.
            request.description = remarksText.isEmpty() ? null : remarksText;
            request.attachmentBase64 = invPhotoBase64;

            // The dialog closes before the request is sent, so if the call fails the entered
            // values are not kept.
            dialog.dismiss();
            swipeRefresh.setRefreshing(true);
            api.submitInventory(request).enqueue(new retrofit2.Callback<Models.CommonResponse>() {
                @Override
                public void onResponse(Call<Models.CommonResponse> call, Response<Models.CommonResponse> response) {
                    swipeRefresh.setRefreshing(false);
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        Toast.makeText(InventoryActivity.this, "Material logged.", Toast.LENGTH_SHORT).show();
                        // Reloading refetches with the current project filter and refreshes the
                        // cache, so the new entry appears.
                        loadInventory();
                    } else {
                        Toast.makeText(InventoryActivity.this,
                                ClientPaymentsActivity.errorMessage(response, "Could not log the material."),
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<Models.CommonResponse> call, Throwable t) {
                    swipeRefresh.setRefreshing(false);
                    // Only transport failures arrive here. Server rejections go to the else branch
                    // above.
                    Toast.makeText(InventoryActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }));
        dialog.show();
    }

    /**
     * Trims the text and drops commas, so "1,250.5" parses to 1250.5. Blank or non-numeric text
     * returns 0.0, because Double.parseDouble throws on it.
     */
    private static double parseD(EditText field) {
        try {
            String text = field.getText().toString().trim().replace(",", "");
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0.0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Item id 1 is the value onOptionsItemSelected matches on.
        android.view.MenuItem item = menu.add(0, 1, 0, "Print");
        item.setIcon(R.drawable.ic_action_print);
        // Tints the icon white for the toolbar. The icon can be null if the drawable did not load.
        if (item.getIcon() != null) item.getIcon().setTint(getColor(R.color.white));
        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == 1) {
            // A copy of the adapter's rows is passed so the print helper gets a snapshot. The last
            // argument is true when no project is selected.
            com.rk.rkenterprises.util.ListPrints.inventory(this,
                    new ArrayList<>(adapter.list), printScope(),
                    prefs.getSelectedProjectId() <= 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String printScope() {
        // Selected project name when one is chosen, otherwise "All projects". This matches the
        // filter loadInventory used for the same selection.
        return prefs.getSelectedProjectId() > 0
                ? prefs.getSelectedProjectName() : "All projects";
    }

    /**
     * A static nested class, so it holds no reference to the activity. Its list is never null,
     * because setList replaces null with an empty list.
     */
    static class InventoryAdapter extends RecyclerView.Adapter<InventoryAdapter.InvViewHolder> {
        private List<Models.SiteInventoryItem> list = new ArrayList<>();

        public void setList(List<Models.SiteInventoryItem> list) {
            // Keeps the caller's list itself, not a copy. notifyDataSetChanged then redraws every
            // row.
            this.list = list != null ? list : new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public InvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventory, parent, false);
            return new InvViewHolder(view);
        }

        @Override
        public void onBindViewHolder(InvViewHolder holder, int position) {
            Models.SiteInventoryItem item = list.get(position);
            // Missing category or unit falls back to a default label or an empty unit, so rows
            // with partial data still bind.
            holder.tvCategory.setText(item.category != null ? item.category.name : "Material Item");
            holder.tvDate.setText(item.date);
            String unitName = item.unit != null ? item.unit.name : "";
            // "%,.0f" groups thousands and shows no decimals. For example, 1500.4 bags shows as
            // "Qty: 1,500 bags". No locale is passed, so the device locale sets the separators.
            holder.tvQuantity.setText("Qty: " + String.format("%,.0f", item.quantity) + " " + unitName);
            holder.tvPrice.setText("@ PKR " + String.format("%,.0f", item.unitPrice));
            // The row shows the supplier name or "Cash purchase", and adds a note when the status
            // is "pending".
            holder.tvVendor.setText((item.vendor != null ? "Supplier: " + item.vendor.name : "Cash purchase")
                    + ("pending".equals(item.status) ? " · waiting for approval" : ""));
            // Tapping a row prints the voucher for its transaction. Rows without a transaction id
            // only show a toast.
            holder.itemView.setOnClickListener(v -> {
                if (item.transactionId != null) {
                    com.rk.rkenterprises.util.Vouchers.print(v.getContext(), "transaction", item.transactionId);
                } else {
                    Toast.makeText(v.getContext(),
                            "This entry has no voucher yet (it is waiting for approval).",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class InvViewHolder extends RecyclerView.ViewHolder {
            /**
             * The view lookups are done once per holder in the constructor and reused on every
             * bind.
             */
            TextView tvCategory, tvDate, tvQuantity, tvPrice, tvVendor;

            public InvViewHolder(View itemView) {
                super(itemView);
                tvCategory = itemView.findViewById(R.id.tv_category);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvQuantity = itemView.findViewById(R.id.tv_quantity);
                tvPrice = itemView.findViewById(R.id.tv_price);
                tvVendor = itemView.findViewById(R.id.tv_vendor);
            }
        }
    }
}

/*
 * Records a credit (money-in) entry for a project and sends it to the server. onCreate checks
 * access, wires the form, and starts two async loads that fill the project spinner and, if the
 * user may view investors, the investor spinner. A receipt photo from the camera or gallery goes
 * through processAndDisplayImage, which stores it as Base64 in compressedBase64 for the next
 * submit. submitCredit validates the form and joins payer, method and notes into one description.
 * It then posts a "Credit" transaction and, when the server reports success, finishes with
 * RESULT_OK.
 */
package com.rk.rkenterprises;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.ImageCompressor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Record Credit (INFLOW) Activity.
 * Features date picker, payment methods, optional investor and a compressed receipt photo from camera or gallery.
 */
public class RecordCreditActivity extends AppCompatActivity {

    private PreferencesManager prefs;
    private Spinner spProject, spMethod, spInvestor;
    private EditText etPayer, etAmount, etDate, etDesc;
    private MaterialButton btnCamera, btnGallery, btnRemoveReceipt, btnSubmit;
    /**
     * Filled only by a successful project load, so it stays null until the server answers.
     */
    private List<Models.Project> projectList;
    /**
     * Stays null when investors are not loaded, hidden or failed to load; position 0 is a
     * placeholder with id 0 once it is filled.
     */
    private List<Models.InvestorDto> investorList;
    /**
     * Holds the compressed receipt as Base64, or null for no receipt; it is sent as-is with the
     * request.
     */
    private String compressedBase64 = null;

    private ImageView ivPreview;
    private TextView tvSize;
    private LinearLayout layoutPreview;
    private ProgressBar pbSubmit;

    /**
     * Set by openCamera before the camera opens and read back when the capture result arrives,
     * because TakePicture only reports success and writes the image to this URI.
     */
    private Uri cameraTempUri;

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started.
     */
    private final ActivityResultLauncher<Uri> takePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            success -> {
                if (success && cameraTempUri != null) {
                    processAndDisplayImage(cameraTempUri);
                }
            }
    );

    private final ActivityResultLauncher<String> pickGalleryLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // GetContent yields null when the user backs out without picking a file.
                if (uri != null) {
                    processAndDisplayImage(uri);
                }
            }
    );

    private final ActivityResultLauncher<String> requestCameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    openCamera();
                } else {
                    Toast.makeText(this, "Camera permission is required to capture receipt photo", Toast.LENGTH_SHORT).show();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_credit);

        prefs = new PreferencesManager(this);
        // Checked before any view wiring; the return stops onCreate so nothing else runs on an
        // activity that is already finishing.
        if (!prefs.canManageCredit()) {
            Toast.makeText(this, "You don't have permission to open this module.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_credit);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        spProject = findViewById(R.id.sp_credit_project);
        spMethod = findViewById(R.id.sp_credit_method);
        spInvestor = findViewById(R.id.sp_credit_investor);
        etPayer = findViewById(R.id.et_credit_payer);
        etAmount = findViewById(R.id.et_credit_amount);
        etDate = findViewById(R.id.et_credit_date);
        etDesc = findViewById(R.id.et_credit_desc);
        btnCamera = findViewById(R.id.btn_credit_camera);
        btnGallery = findViewById(R.id.btn_credit_gallery);
        layoutPreview = findViewById(R.id.layout_credit_preview);
        ivPreview = findViewById(R.id.iv_credit_receipt_preview);
        tvSize = findViewById(R.id.tv_credit_receipt_size);
        btnRemoveReceipt = findViewById(R.id.btn_credit_remove_receipt);
        btnSubmit = findViewById(R.id.btn_submit_credit);
        pbSubmit = findViewById(R.id.pb_credit_submit);

        // The chosen label is sent twice, inside the description and as paymentMethod, so renaming
        // an entry changes the stored values.
        List<String> methods = Arrays.asList("Cash in Hand / Site Account", "Bank Transfer / Online Raast", "Cross Cheque / Pay Order", "Direct Bank Deposit Slip");
        ArrayAdapter<String> methodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, methods);
        spMethod.setAdapter(methodAdapter);

        // Default ISO date today
        String todayIso = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        etDate.setText(todayIso);

        etDate.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // The dialog always opens on the current date, not on the date already in the field.
            DatePickerDialog datePicker = new DatePickerDialog(this, (view, year, month, day) -> {
                // Calendar months start at 0, so month 0 and day 3 become "-01-03" after adding 1
                // and zero-padding.
                String formatted = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                etDate.setText(formatted);
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePicker.show();
        });

        btnCamera.setOnClickListener(v -> checkAndLaunchCamera());
        btnGallery.setOnClickListener(v -> pickGalleryLauncher.launch("image/*"));
        // Clearing the Base64 here means the next submit carries no receipt.
        btnRemoveReceipt.setOnClickListener(v -> {
            compressedBase64 = null;
            layoutPreview.setVisibility(View.GONE);
            ivPreview.setImageDrawable(null);
        });

        btnSubmit.setOnClickListener(v -> submitCredit());

        loadProjects();
        // Without investor access the list is never loaded, so investorList stays null and submit
        // sends no investor id.
        if (prefs.canViewInvestors()) {
            loadInvestors();
        } else {
            spInvestor.setVisibility(View.GONE);
            findViewById(R.id.tv_credit_investor_label).setVisibility(View.GONE);
        }
    }

    private void checkAndLaunchCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void openCamera() {
        try {
            // The temp file lives in the cache dir. The authority must match a FileProvider
            // declared in the manifest, and that provider must expose this path, or getUriForFile
            // throws.
            File file = File.createTempFile("cheque_snap_", ".jpg", getCacheDir());
            cameraTempUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            takePictureLauncher.launch(cameraTempUri);
        } catch (IOException e) {
            Toast.makeText(this, "Could not launch camera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void processAndDisplayImage(Uri uri) {
        // Compress the picked image before preview and upload
        ImageCompressor.CompressedImageResult result = ImageCompressor.compressUri(this, uri, 1280, 75);
        // On failure the previous receipt, if any, is left in compressedBase64 and the preview is
        // unchanged.
        if (result != null && result.bitmap != null) {
            compressedBase64 = result.base64String;
            ivPreview.setImageBitmap(result.bitmap);
            tvSize.setText(result.formattedSize + " (Compressed & Ready)");
            layoutPreview.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Slip compressed to " + result.formattedSize, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Failed to compress image", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadProjects() {
        RetrofitClient.getApiService(prefs).getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The spinner shows whatever openForEntries returns from the response data;
                    // ArrayAdapter labels each item with its toString().
                    projectList = Models.Project.openForEntries(response.body().data);
                    ArrayAdapter<Models.Project> adapter = new ArrayAdapter<>(RecordCreditActivity.this, android.R.layout.simple_spinner_dropdown_item, projectList);
                    spProject.setAdapter(adapter);

                    // Preselects the project stored in preferences. Ids of 0 or less mean none
                    // stored, and with no match the first item stays selected.
                    int prefId = prefs.getSelectedProjectId();
                    if (prefId > 0 && projectList != null) {
                        for (int i = 0; i < projectList.size(); i++) {
                            if (projectList.get(i).id == prefId) { spProject.setSelection(i); break; }
                        }
                    }
                } else {
                    // A failed or unsuccessful response leaves projectList and the spinner as they
                    // were, so submit will report that no project is selected.
                    Toast.makeText(RecordCreditActivity.this, ClientPaymentsActivity.errorMessage(response, "Could not load projects."), Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {
                Toast.makeText(RecordCreditActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadInvestors() {
        // Errors and network failures are ignored here, leaving the spinner empty and investorList
        // null.
        RetrofitClient.getApiService(prefs).getInvestors().enqueue(new Callback<Models.InvestorListResponse>() {
            @Override
            public void onResponse(Call<Models.InvestorListResponse> call, Response<Models.InvestorListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    investorList = new ArrayList<>();
                    // The placeholder with id 0 sits at position 0; submit treats that position,
                    // or any id of 0 or less, as no investor.
                    Models.InvestorDto noneOption = new Models.InvestorDto();
                    noneOption.id = 0;
                    noneOption.name = "-- None (Non-Investor Client) --";
                    investorList.add(noneOption);
                    investorList.addAll(response.body().data);

                    ArrayAdapter<Models.InvestorDto> adapter = new ArrayAdapter<>(RecordCreditActivity.this, android.R.layout.simple_spinner_dropdown_item, investorList);
                    spInvestor.setAdapter(adapter);
                    spInvestor.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                            // Android also calls this when the adapter is first set, at position
                            // 0, which this check skips.
                            if (position > 0) {
                                Models.InvestorDto inv = investorList.get(position);
                                // Fills the payer only when it is blank, so a name the user typed
                                // is never overwritten.
                                if (etPayer.getText().toString().trim().isEmpty() && inv.name != null) {
                                    etPayer.setText(inv.name);
                                }
                            }
                        }
                        @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                    });
                }
            }
            @Override public void onFailure(Call<Models.InvestorListResponse> call, Throwable t) {}
        });
    }

    private void submitCredit() {
        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) { Toast.makeText(this, "Please enter an amount", Toast.LENGTH_SHORT).show(); return; }
        double amount;
        // Double.parseDouble accepts forms such as "1e3" (1000); text like "abc" lands in the
        // catch and stops the submit.
        try { amount = Double.parseDouble(amountStr); } catch (NumberFormatException e) { Toast.makeText(this, "Invalid number format", Toast.LENGTH_SHORT).show(); return; }
        if (amount <= 0) { Toast.makeText(this, "Amount must be greater than zero", Toast.LENGTH_SHORT).show(); return; }

        // Null when projects have not loaded or the list is empty.
        Models.Project project = (Models.Project) spProject.getSelectedItem();
        if (project == null) { Toast.makeText(this, "Please select a project site", Toast.LENGTH_SHORT).show(); return; }

        String payer = etPayer.getText().toString().trim();
        String method = (String) spMethod.getSelectedItem();
        String entryDate = etDate.getText().toString().trim();
        String desc = etDesc.getText().toString().trim();

        // Joins the non-empty parts with " • "; payer "Site A", the first method and no notes give
        // "Received From: Site A • Cash in Hand / Site Account".
        StringBuilder compiledDesc = new StringBuilder();
        if (!payer.isEmpty()) compiledDesc.append("Received From: ").append(payer);
        if (method != null) {
            if (compiledDesc.length() > 0) compiledDesc.append(" • ");
            compiledDesc.append(method);
        }
        if (!desc.isEmpty()) {
            if (compiledDesc.length() > 0) compiledDesc.append(" • ");
            compiledDesc.append(desc);
        }

        Integer investorId = null;
        // The position check skips the placeholder row, and the null check on investorList covers
        // a hidden or unloaded spinner.
        if (spInvestor != null && spInvestor.getSelectedItemPosition() > 0 && investorList != null) {
            Models.InvestorDto selectedInv = (Models.InvestorDto) spInvestor.getSelectedItem();
            if (selectedInv != null && selectedInv.id > 0) {
                investorId = selectedInv.id;
            }
        }

        // Hiding the button blocks a second submit while the request is in flight; both callbacks
        // show it again.
        btnSubmit.setVisibility(View.GONE);
        pbSubmit.setVisibility(View.VISIBLE);

        Models.SubmitTransactionRequest request = new Models.SubmitTransactionRequest(
                entryDate, amount, "Credit", project.id, null, compiledDesc.toString(), compressedBase64
        );
        // These two fields are set after construction, so a null investorId goes out when no
        // investor was chosen.
        request.investorId = investorId;
        request.paymentMethod = method;
        RetrofitClient.getApiService(prefs).submitTransaction(request).enqueue(new Callback<Models.SubmitTransactionResponse>() {
            @Override
            public void onResponse(Call<Models.SubmitTransactionResponse> call, Response<Models.SubmitTransactionResponse> response) {
                btnSubmit.setVisibility(View.VISIBLE);
                pbSubmit.setVisibility(View.GONE);

                // Success needs both an HTTP success code and the success flag in the body;
                // RESULT_OK tells the launching screen that an entry was recorded.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(RecordCreditActivity.this, "Capital Inflow recorded successfully!", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Retrofit returns a null body for non-2xx responses, so server errors usually
                    // fall back to the generic message.
                    String errMsg = (response.body() != null && response.body().message != null) ? response.body().message : "Failed to record credit";
                    Toast.makeText(RecordCreditActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }

            // Covers connection failures and responses that could not be converted, after
            // restoring the button so the user can retry.
            @Override public void onFailure(Call<Models.SubmitTransactionResponse> call, Throwable t) {
                btnSubmit.setVisibility(View.VISIBLE);
                pbSubmit.setVisibility(View.GONE);
                Toast.makeText(RecordCreditActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}

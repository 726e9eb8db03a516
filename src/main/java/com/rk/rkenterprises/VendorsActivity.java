/*
 * Opens the vendors list screen for users allowed to view vendors and sets up the back toolbar. On
 * first creation only, it places a VendorsFragment whose pay mode follows the same intent extra
 * that retitles the toolbar.
 */
package com.rk.rkenterprises;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rk.rkenterprises.data.PreferencesManager;

/**
 * Host shell for the vendors / suppliers module. The module UI lives in
 * {@link VendorsFragment}.
 *
 * <p>When launched with {@link #EXTRA_PAY_MODE}, the toolbar is retitled and
 * the fragment is created in pay mode.</p>
 */
public class VendorsActivity extends AppCompatActivity {

    public static final String EXTRA_PAY_MODE = "extra_pay_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check comes before setContentView, so a refused user never inflates the layout;
        // finish() with return ends onCreate there.
        if (!new PreferencesManager(this).canViewVendors()) {
            android.widget.Toast.makeText(this, "You don't have permission to open this module.",
                    android.widget.Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_vendors);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> finish());
            // The flag defaults to false, so a plain launch keeps the layout's own title.
            if (getIntent().getBooleanExtra(EXTRA_PAY_MODE, false)) {
                getSupportActionBar().setTitle("Vendor payment");
                getSupportActionBar().setSubtitle("Tap a supplier to pay");
            }
        }

        // After recreation the fragment manager restores the existing fragment, so adding one only
        // when there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vendors_fragment_container,
                            VendorsFragment.newInstance(getIntent().getBooleanExtra(EXTRA_PAY_MODE, false)))
                    .commit();
        }
    }
}

/*
 * Builds the More tab: it shows the signed-in user's name, email and role from PreferencesManager,
 * shows or hides each shortcut card by that object's permission checks, and wires each card to
 * start its own activity. The prefs field is created in onCreateView and later read by the logout
 * callback, so exitToLogin relies on onCreateView having run first. The appearance card opens
 * chooseAppearance, which stores the picked theme through ThemeMode, and the update card hands off
 * to AppUpdater. Logout calls the server's logout endpoint, and on any response or failure
 * exitToLogin clears the session and restarts at the login screen.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.AppUpdater;
import com.rk.rkenterprises.util.ThemeMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * More menu: profile, feature shortcuts, appearance, app updates and logout.
 */
public class MoreFragment extends Fragment {

    /**
     * Set in onCreateView and reused by exitToLogin, which can run from a network callback after
     * the view is gone.
     */
    private PreferencesManager prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        prefs = new PreferencesManager(requireContext());

        TextView tvUserName = v.findViewById(R.id.tv_user_name);
        TextView tvUserEmail = v.findViewById(R.id.tv_user_email);
        TextView tvUserRole = v.findViewById(R.id.tv_user_role);
        // The view with id tv_current_ip holds the installed version line on this screen.
        TextView tvVersion = v.findViewById(R.id.tv_current_ip);

        // An empty stored name or email is replaced by placeholder text so the header never shows
        // a blank line.
        tvUserName.setText(prefs.getUserName().isEmpty() ? "App User" : prefs.getUserName());
        tvUserEmail.setText(prefs.getUserEmail().isEmpty() ? "user@company.example" : prefs.getUserEmail());

        Models.UserDto profile = prefs.getProfile();
        // The cached profile's role label wins, and the plain stored role is the fallback when
        // there is no profile or it has no label; a label of "Site Manager" is shown as "SITE
        // MANAGER".
        String roleDisplay = profile != null && profile.roleLabel != null ? profile.roleLabel : prefs.getUserRole();
        tvUserRole.setText(roleDisplay.toUpperCase());
        tvVersion.setText("Version " + AppUpdater.installedName(requireContext()) + " · tap to check for updates");

        // Card clicks
        MaterialCardView cardCategories = v.findViewById(R.id.card_categories);
        // Card visibility is decided only here, at view creation, so a change in permissions shows
        // up only after the view is rebuilt.
        cardCategories.setVisibility(prefs.canViewCategories() ? View.VISIBLE : View.GONE);
        cardCategories.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), CategoriesActivity.class)));

        MaterialCardView cardVendors = v.findViewById(R.id.card_vendors);
        cardVendors.setVisibility(prefs.canViewVendors() ? View.VISIBLE : View.GONE);
        cardVendors.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), VendorsActivity.class)));

        MaterialCardView cardInventory = v.findViewById(R.id.card_inventory);
        cardInventory.setVisibility(prefs.canViewInventory() ? View.VISIBLE : View.GONE);
        cardInventory.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), InventoryActivity.class)));

        MaterialCardView cardWorkforce = v.findViewById(R.id.card_workforce);
        cardWorkforce.setVisibility(prefs.canViewWorkforce() ? View.VISIBLE : View.GONE);
        cardWorkforce.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), WorkforceActivity.class)));

        MaterialCardView cardInvestors = v.findViewById(R.id.card_investors);
        cardInvestors.setVisibility(prefs.canViewInvestors() ? View.VISIBLE : View.GONE);
        cardInvestors.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), InvestorsActivity.class)));
        View cardClientPayments = v.findViewById(R.id.card_client_payments);
        cardClientPayments.setVisibility(prefs.canViewCredit() ? View.VISIBLE : View.GONE);
        cardClientPayments.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), ClientPaymentsActivity.class)));

        // The Companies tile is always hidden.
        View cardCompanies = v.findViewById(R.id.card_companies);
        // Unlike the other card lookups, this one is null-checked, so the layout may leave this
        // view out.
        if (cardCompanies != null) cardCompanies.setVisibility(View.GONE);

        View cardUsers = v.findViewById(R.id.card_users);
        View cardLogs = v.findViewById(R.id.card_activity_logs);
        cardUsers.setVisibility(prefs.canViewUsers() ? View.VISIBLE : View.GONE);
        cardLogs.setVisibility(prefs.canViewActivityLogs() ? View.VISIBLE : View.GONE);
        cardUsers.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), UsersActivity.class)));
        cardLogs.setOnClickListener(v1 -> startActivity(new Intent(requireContext(), ActivityLogsActivity.class)));

        // Company Account is shown only to admins while no single project is selected.
        View cardCompanyAccount = v.findViewById(R.id.card_company_account);
        // A selected project id of 0 or less means no project is chosen; an admin with project 5
        // selected does not see this card.
        cardCompanyAccount.setVisibility(prefs.isAdmin() && prefs.getSelectedProjectId() <= 0
                ? View.VISIBLE : View.GONE);
        cardCompanyAccount.setOnClickListener(v1 ->
                startActivity(new Intent(requireContext(), CompanyAccountActivity.class)));

        // Appearance: System / Light / Dark chooser.
        TextView tvAppearance = v.findViewById(R.id.tv_appearance_mode);
        tvAppearance.setText(ThemeMode.label(ThemeMode.get(requireContext())));
        v.findViewById(R.id.card_appearance).setOnClickListener(v1 -> chooseAppearance());

        // "App update" card checks for a newer version.
        MaterialCardView cardAppUpdate = v.findViewById(R.id.card_server_settings);
        cardAppUpdate.setOnClickListener(v1 -> AppUpdater.check(requireActivity(), false));

        // Logout button
        MaterialButton btnLogout = v.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(v1 -> {
            // Both callbacks lead to exitToLogin, so the local session is cleared even when the
            // server call fails or returns an error status.
            RetrofitClient.getApiService(prefs).logout().enqueue(new Callback<Models.GenericResponse>() {
                @Override public void onResponse(Call<Models.GenericResponse> c, Response<Models.GenericResponse> r) { exitToLogin(); }
                @Override public void onFailure(Call<Models.GenericResponse> c, Throwable t) { exitToLogin(); }
            });
        });

        return v;
    }

    /**
     * Opens a single-choice dialog over the three ThemeMode codes; codes and names are parallel
     * arrays, so the tapped index picks the code with the same position.
     */
    private void chooseAppearance() {
        String[] codes = {ThemeMode.SYSTEM, ThemeMode.LIGHT, ThemeMode.DARK};
        String[] names = {"System default (follow the phone)", "Light", "Dark"};
        String current = ThemeMode.get(requireContext());
        int checked = 0;
        // If the stored mode matches none of the codes, checked stays 0 and "System default" is
        // preselected.
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(current)) checked = i;
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle("Appearance")
                // Selecting an option applies it and closes the dialog; there is no OK step.
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // AppCompat recreates only when the night mode changes, so the label is set here.
                    ((TextView) requireView().findViewById(R.id.tv_appearance_mode)).setText(ThemeMode.label(codes[which]));
                    // The label is written before the mode is applied, so it already shows the new
                    // choice if applying the mode recreates the screen.
                    ThemeMode.set(requireContext(), codes[which]);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void exitToLogin() {
        // The logout callback can arrive after the fragment is detached. requireContext() would
        // then throw, so the session is cleared but no screen is started.
        prefs.clearSession();
        if (getContext() == null) return;
        Intent intent = new Intent(requireContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the current back stack, so Back from the login
        // screen cannot return to this logged-out screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}

/*
 * Runs the signed-in main screen. A toolbar, a side drawer and a bottom bar switch between four
 * fragments in one container, and a floating button offers debit or credit recording. Permission
 * flags read from PreferencesManager decide which menu items are visible and which tab the user
 * lands on, and onResume rechecks them through AccessSync. The selected project is kept in
 * preferences, and switchProject and onFocusChanged push a change of it to the toolbar, the drawer
 * header, the dashboard, the ledger and the projects list. Entry intents can switch the project or
 * open the ledger filtered by an expense head, and logout clears the session and restarts at
 * login.
 */
package com.rk.rkenterprises;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.rk.rkenterprises.data.ApiService;
import com.rk.rkenterprises.data.Models;
import com.rk.rkenterprises.data.PreferencesManager;
import com.rk.rkenterprises.data.RetrofitClient;
import com.rk.rkenterprises.util.AccessSync;
import com.rk.rkenterprises.util.AppUpdater;
import com.rk.rkenterprises.util.ProjectSwitchOverlay;
import com.rk.rkenterprises.util.ThemeMode;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also receives project-focus changes from ProjectsFragment through onFocusChanged, which
 * switchProject calls as well.
 */
public class MainActivity extends AppCompatActivity implements ProjectsFragment.OnProjectFocusChanged {

    /**
     * Single source for session data, permission checks and the selected or locked project, read
     * by nearly every method here.
     */
    private PreferencesManager prefs;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private BottomNavigationView bottomNav;
    private FloatingActionButton fabAdd;

    /**
     * All four fragments are created once in onCreate and reused, so every tab switch puts the
     * same instance back into the container.
     */
    private DashboardFragment dashboardFragment;
    private ProjectsFragment projectsFragment;
    private LedgerFragment ledgerFragment;
    private MoreFragment moreFragment;

    /** The permission-gated tab to land on (after login / permission refresh). */
    private int homeTabId = R.id.nav_dashboard;

    /**
     * Intent extra keys for a project switch; a project id above zero in EXTRA_SWITCH_PROJECT_ID
     * triggers switchProject.
     */
    public static final String EXTRA_SWITCH_PROJECT_ID = "extra_switch_project_id";
    public static final String EXTRA_SWITCH_PROJECT_NAME = "extra_switch_project_name";

    // Lookup data cached from the server
    private List<Models.Project> cachedProjects = new ArrayList<>();
    /**
     * Both lookup lists start empty and are replaced as whole lists by preloadLookupData on a
     * successful response; on failure they keep their previous contents.
     */
    private List<Models.ExpenseHead> cachedExpenseHeads = new ArrayList<>();

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. RESULT_OK from a recording screen reloads the dashboard metrics and the
     * ledger if they are attached, and any other result is ignored.
     */
    private final ActivityResultLauncher<Intent> recordTxLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    if (dashboardFragment != null && dashboardFragment.isAdded()) {
                        dashboardFragment.loadDashboardMetrics();
                    }
                    if (ledgerFragment != null && ledgerFragment.isAdded()) {
                        ledgerFragment.loadLedger();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored theme mode is applied before super.onCreate, so the first layout inflation
        // already uses it.
        ThemeMode.apply(ThemeMode.get(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = new PreferencesManager(this);

        // 1. Initialize Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Needs the support action bar set just above. Its call to updateDrawerHeader returns
        // early here because navView is still null, so the header is filled at the later
        // updateDrawerHeader call.
        updateToolbarSubtitle();

        // 2. Initialize Navigation Drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);
        // The drawer's first child is its scrolling menu list; the count check avoids getChildAt
        // returning null.
        if (navView.getChildCount() > 0) {
            navView.getChildAt(0).setVerticalScrollBarEnabled(false); // Hide scrollbar for sleek look
            navView.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        
        // Hamburger white toggle
        drawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.white));
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        updateDrawerHeader();

        // 3. Initialize Bottom Navigation and FAB
        bottomNav = findViewById(R.id.bottom_navigation);
        fabAdd = findViewById(R.id.fab_add);

        // Trim the UI to exactly what the signed-in user may access.
        applyPermissionGating();

        // Wire the dashboard's drill-down buttons to switch tabs.
        dashboardFragment = new DashboardFragment();
        // Selecting a bottom item from the dashboard fires the item listener below, which swaps
        // the fragment and sets the FAB.
        dashboardFragment.setNavListener(menuId -> bottomNav.setSelectedItemId(menuId));

        // Instantiate fragments
        projectsFragment = new ProjectsFragment();
        projectsFragment.setFocusListener(this);

        ledgerFragment = new LedgerFragment();
        moreFragment = new MoreFragment();

        // Keep the currently viewed tab across rotation / process death instead
        // of snapping back to the permission-gated landing tab.
        int startTab = savedInstanceState != null
                ? savedInstanceState.getInt("rk_tab", landingTab()) : landingTab();
        // After a restore this makes the restored tab the home tab, so back navigation returns
        // there rather than to landingTab.
        homeTabId = startTab;
        // The item listener is not attached yet, so this only highlights the item; the matching
        // fragment is loaded explicitly further down.
        bottomNav.setSelectedItemId(startTab);

        // Returning true highlights the tapped item. Dashboard and ledger show the FAB only if the
        // user may record, while projects and more always hide it.
        bottomNav.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.nav_dashboard) {
                loadFragment(dashboardFragment);
                showFab();
                return true;
            } else if (itemId == R.id.nav_projects) {
                loadFragment(projectsFragment);
                fabAdd.hide();
                return true;
            } else if (itemId == R.id.nav_ledger) {
                loadFragment(ledgerFragment);
                showFab();
                return true;
            } else if (itemId == R.id.nav_categories) {
                // Shortcut to redirect directly to CategoriesActivity
                startActivity(new Intent(MainActivity.this, CategoriesActivity.class));
                return false; // do not highlight bottom navigation item
            } else if (itemId == R.id.nav_more) {
                loadFragment(moreFragment);
                fabAdd.hide();
                return true;
            }
            // Unknown item ids are neither handled nor highlighted.
            return false;
        });

        // Start on the fragment matching the screen we just selected above (any
        // entry-intent tab switch is applied in handleIncomingIntent below).
        Fragment startFragment = startTab == R.id.nav_dashboard ? dashboardFragment
                : startTab == R.id.nav_projects ? projectsFragment
                : startTab == R.id.nav_ledger ? ledgerFragment : moreFragment;
        // Mirrors the listener's FAB rules for the first screen, because the listener did not run
        // for the initial selection.
        if (startTab == R.id.nav_projects || startTab == R.id.nav_more) {
            fabAdd.hide();
        } else {
            showFab();
        }
        loadFragment(startFragment);

        // 4. Side Navigation Drawer responder
        navView.setNavigationItemSelectedListener(item -> {
            // The drawer closes first for every entry, including ones that only show a toast.
            drawerLayout.closeDrawer(GravityCompat.START);
            int drawerId = item.getItemId();

            // Tab entries go through the bottom bar, so fragment loading and FAB handling stay in
            // the single item listener.
            if (drawerId == R.id.drawer_dashboard) {
                bottomNav.setSelectedItemId(R.id.nav_dashboard);
                return true;
            } else if (drawerId == R.id.drawer_projects) {
                bottomNav.setSelectedItemId(R.id.nav_projects);
                return true;
            } else if (drawerId == R.id.drawer_ledger) {
                bottomNav.setSelectedItemId(R.id.nav_ledger);
                return true;
            } else if (drawerId == R.id.drawer_categories) {
                startActivity(new Intent(MainActivity.this, CategoriesActivity.class));
                return true;
            } else if (drawerId == R.id.drawer_vendors) {
                startActivity(new Intent(MainActivity.this, VendorsActivity.class));
                return true;
            } else if (drawerId == R.id.drawer_inventory) {
                startActivity(new Intent(MainActivity.this, InventoryActivity.class));
                return true;
            } else if (drawerId == R.id.drawer_workforce) {
                startActivity(new Intent(MainActivity.this, WorkforceActivity.class));
                return true;
            } else if (drawerId == R.id.drawer_client_payments) {
                startActivity(new Intent(MainActivity.this, ClientPaymentsActivity.class));
                return true;
            } else if (drawerId == R.id.drawer_users) {
                // Permission is checked again at tap time, apart from hiding the item in
                // applyPermissionGating.
                if (prefs.canViewUsers()) {
                    startActivity(new Intent(MainActivity.this, UsersActivity.class));
                } else {
                    Toast.makeText(this, "Admin access required.", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (drawerId == R.id.drawer_activity_logs) {
                if (prefs.canViewActivityLogs()) {
                    startActivity(new Intent(MainActivity.this, ActivityLogsActivity.class));
                } else {
                    Toast.makeText(this, "Admin access required.", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (drawerId == R.id.drawer_print_reports) {
                // Switches to the ledger tab first, then asks the ledger fragment to print its
                // current statement.
                bottomNav.setSelectedItemId(R.id.nav_ledger);
                ledgerFragment.printCurrentStatement();
                return true;
            } else if (drawerId == R.id.drawer_server) {
                AppUpdater.check(this, false);
                return true;
            } else if (drawerId == R.id.drawer_logout) {
                logoutAndExit();
                return true;
            }
            return false;
        });

        // Setup FAB's actions
        fabAdd.setOnClickListener(v -> showTransactionTypeChooser());

        // Preload lookup data from the server
        preloadLookupData();

        // Apply any incoming deep-link / entry intent (switch project, open tab).
        handleIncomingIntent(getIntent());

        // Background update check while the UI loads.
        AppUpdater.checkQuietly(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume any pending update install.
        AppUpdater.resumePendingInstall(this);
        // Learn whether the administrator has changed this user's access
        // since sign-in.
        AccessSync.refresh(this, permissionsChanged -> {
            // Nothing is redrawn unless the refresh reports changed permissions.
            if (!permissionsChanged) return;
            applyPermissionGating();
            // Move to a tab the user can still see and redraw every screen
            // that renders permission-sensitive data with the fresh snapshot.
            homeTabId = landingTab();
            // Null when no item is selected. A hidden selection means the user has lost access to
            // the tab on screen.
            MenuItem selected = bottomNav.getMenu().findItem(bottomNav.getSelectedItemId());
            // Moving to the new home tab reloads through the item listener. Otherwise only an
            // attached More screen is rebuilt, and the field is reassigned so later checks see the
            // new instance.
            if (selected == null || !selected.isVisible()) {
                bottomNav.setSelectedItemId(homeTabId);
            } else if (moreFragment != null && moreFragment.isAdded()) {
                // A More screen left open would keep rendering the old cards.
                loadFragment(moreFragment = new MoreFragment());
            }
            // Reruns onCreateOptionsMenu so the global-view item follows the current project lock.
            invalidateOptionsMenu();
            Toast.makeText(this, "Your access was updated by the administrator.",
                    Toast.LENGTH_SHORT).show();
        });
    }

    /** Shows the FAB only when the user can actually record a transaction. */
    private void showFab() {
        // One of the two record permissions is enough, because the chooser hides whichever action
        // is not allowed.
        if (prefs.canManageDebit() || prefs.canManageCredit()) {
            fabAdd.show();
        } else {
            fabAdd.hide();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bottomNav != null) {
            // Read back under the same "rk_tab" key in onCreate. The bottomNav check covers a save
            // before onCreate has found the view.
            outState.putInt("rk_tab", bottomNav.getSelectedItemId());
        }
    }

    /** First allowed destination for this user. */
    private int landingTab() {
        // Priority order is dashboard, projects, ledger. nav_more is never hidden by
        // applyPermissionGating, so it is the fallback when none are allowed.
        if (prefs.canViewDashboard()) return R.id.nav_dashboard;
        if (prefs.canViewProjects()) return R.id.nav_projects;
        if (prefs.canViewLedger()) return R.id.nav_ledger;
        return R.id.nav_more;
    }

    /** Returns to the landing tab instead of exiting. */
    private void goHome() {
        // Selecting the item fires the listener, which loads the fragment; nothing happens if the
        // home tab is already showing.
        if (bottomNav != null && bottomNav.getSelectedItemId() != homeTabId) {
            bottomNav.setSelectedItemId(homeTabId);
        }
    }

    /**
     * Swap the active project focus from outside the Projects tab and return
     * to the top of the Dashboard.
     */
    public void switchProject(int projectId, String projectName) {
        // Project-locked users own exactly one scope; nothing to switch to.
        if (prefs.getLockedProjectId() != null) {
            Toast.makeText(this, "Your account is limited to this project.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // An id of zero or below means global scope. Example: current 5, requested 5 gives no
        // switch; current 0, requested 0 gives no switch; current 5, requested 0 runs the overlay
        // and clears the selection.
        int currentId = prefs.getSelectedProjectId();
        if ((projectId > 0 && projectId == currentId)
                || (projectId <= 0 && currentId <= 0)) {
            // Already in this scope — just make sure the user sees the top of
            // the dashboard rather than a stale mid-scroll position.
            showDashboardTop();
            return;
        }
        // An overlay covers the switch, then the new scope is saved and the
        // screens reloaded.
        String newName = projectId > 0 ? projectName : null;
        boolean hasPrevious = currentId > 0;
        // The preferences are written inside the overlay callback, so the reloads below read the
        // new scope.
        ProjectSwitchOverlay.show(this, newName, hasPrevious, () -> {
            if (projectId > 0) {
                prefs.saveSelectedProject(projectId, projectName);
            } else {
                prefs.clearSelectedProject();
            }
            // Keeps the Projects tab selection in sync and reloads all data.
            onFocusChanged(null);
            showDashboardTop();
        });
    }

    /** Ensures the landing tab is showing and the dashboard scrolled to its top. */
    private void showDashboardTop() {
        if (bottomNav != null && bottomNav.getSelectedItemId() != homeTabId) {
            bottomNav.setSelectedItemId(homeTabId);
        }
        if (dashboardFragment != null && dashboardFragment.isAdded()) {
            dashboardFragment.scrollToTopIfNeeded();
        }
    }

    private void handleIncomingIntent(Intent intent) {
        if (intent == null) return;
        // A missing extra reads as 0, which means no switch was requested.
        int switchId = intent.getIntExtra(EXTRA_SWITCH_PROJECT_ID, 0);
        // A project switch takes precedence; an open-tab request in the same intent is not
        // handled.
        if (switchId > 0) {
            String name = intent.getStringExtra(EXTRA_SWITCH_PROJECT_NAME);
            // Consume so a later rotation / process recreation doesn't replay it.
            intent.removeExtra(EXTRA_SWITCH_PROJECT_ID);
            // Defer until the initial fragment load settles to avoid re-entrancy.
            bottomNav.post(() -> switchProject(switchId, name));
            return;
        }

        // Only the value "ledger" is handled; other values are ignored.
        if ("ledger".equals(intent.getStringExtra("extra_open_tab"))) {
            int expenseHeadId = intent.getIntExtra("extra_expense_head_id", 0);
            String expenseHeadName = intent.getStringExtra("extra_expense_head_name");
            bottomNav.setSelectedItemId(R.id.nav_ledger);
            // The caller may have saved a new focus (project details' View ledger).
            updateToolbarSubtitle();
            // The filter is applied only for a positive expense head id.
            if (expenseHeadId > 0 && ledgerFragment != null) {
                ledgerFragment.filterByExpenseHead(expenseHeadId, expenseHeadName);
            }
        }
    }

    /**
     * Public so other screens can refresh the header. It returns quietly if the drawer or its
     * header is not available yet.
     */
    public void updateDrawerHeader() {
        if (navView == null) return;
        View headerView = navView.getHeaderView(0);
        if (headerView == null) return;

        TextView tvName = headerView.findViewById(R.id.tv_drawer_user_name);
        TextView tvEmail = headerView.findViewById(R.id.tv_drawer_user_email);
        TextView tvRole = headerView.findViewById(R.id.tv_drawer_user_role);
        TextView tvFocus = headerView.findViewById(R.id.tv_drawer_project_focus);

        // Empty stored values fall back to fixed placeholder text; the role is shown in upper
        // case.
        if (tvName != null) tvName.setText(prefs.getUserName().isEmpty() ? "R&K Executive" : prefs.getUserName());
        if (tvEmail != null) tvEmail.setText(prefs.getUserEmail().isEmpty() ? "admin@company.example" : prefs.getUserEmail());
        if (tvRole != null) tvRole.setText(prefs.getUserRole().isEmpty() ? "ADMIN" : prefs.getUserRole().toUpperCase());

        int projId = prefs.getSelectedProjectId();
        String projName = prefs.getSelectedProjectName();

        if (tvFocus != null) {
            // Uses the same positive-id rule as switchProject to tell project focus from global
            // scope.
            if (projId > 0) {
                tvFocus.setText("Focus: " + projName);
            } else {
                tvFocus.setText("Focus: Organization Global");
            }
        }
    }

    /**
     * Also refreshes the drawer header, so both always show the same focus.
     */
    private void updateToolbarSubtitle() {
        int projId = prefs.getSelectedProjectId();
        String projName = prefs.getSelectedProjectName();

        if (getSupportActionBar() != null) {
            if (projId > 0) {
                getSupportActionBar().setSubtitle("" + projName);
            } else {
                getSupportActionBar().setSubtitle("Global Organization");
            }
        }
        updateDrawerHeader();
    }

    /**
     * Replaces the container's fragment without adding to the back stack, so back handling lives
     * in onBackPressed. The commit is asynchronous.
     */
    private void loadFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    /**
     * The two requests run on their own; failures are ignored and the caches keep their earlier
     * lists.
     */
    private void preloadLookupData() {
        ApiService apiService = RetrofitClient.getApiService(prefs);

        // Load projects
        apiService.getProjects().enqueue(new Callback<Models.ProjectResponse>() {
            @Override
            public void onResponse(Call<Models.ProjectResponse> call, Response<Models.ProjectResponse> response) {
                // The cache is updated only when the HTTP call succeeded, a body exists and the
                // body's success flag is true.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    cachedProjects = response.body().data;
                }
            }
            @Override
            public void onFailure(Call<Models.ProjectResponse> call, Throwable t) {}
        });

        // Load expense categories
        apiService.getExpenseHeads().enqueue(new Callback<Models.ExpenseHeadResponse>() {
            @Override
            public void onResponse(Call<Models.ExpenseHeadResponse> call, Response<Models.ExpenseHeadResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    cachedExpenseHeads = response.body().data;
                }
            }
            @Override
            public void onFailure(Call<Models.ExpenseHeadResponse> call, Throwable t) {}
        });
    }

    // OnProjectFocusChanged Implementation
    @Override
    public void onFocusChanged(Models.Project project) {
        // Rebuilds the toolbar subtitle and drawer focus line from the preferences, which the
        // caller must already have updated.
        updateToolbarSubtitle();
        updateDrawerHeader();
        // Refresh the dashboard and ledger in place without rebuilding them
        dashboardFragment.loadDashboardMetrics();
        ledgerFragment.loadLedger();
        // Keep selection state in the Projects tab in sync
        if (projectsFragment != null) {
            projectsFragment.refreshFocusState();
        }
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Project-locked users cannot leave their single project's scope.
        if (prefs.getLockedProjectId() == null) {
            // Item ids 101 and 102 are matched in onOptionsItemSelected.
            menu.add(0, 101, 0, "Switch to Global View");
        }
        menu.add(0, 102, 0, "Check for updates");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the event first, so the hamburger icon opens the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == 101) {
            // Project id 0 means global scope, so switchProject clears the selection or, if
            // already global, just shows the dashboard top.
            switchProject(0, null);
            return true;
        }
        if (item.getItemId() == 102) {
            AppUpdater.check(this, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the drawer, return to the home tab, scroll the dashboard
        // to its top, and only then exit.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (bottomNav != null && bottomNav.getSelectedItemId() != homeTabId) {
            // Back from any other screen returns to the landing tab, not an exit.
            goHome();
        } else if (homeTabId == R.id.nav_dashboard && dashboardFragment != null
                && dashboardFragment.isAdded() && dashboardFragment.scrollToTopIfNeeded()) {
            // On the landing/dashboard tab, back first returns to the top of
            // the scroll view before exiting.
        } else {
            finish(); // Exit
        }
    }

    // Chooser dialog to pick debit or credit and open the matching recording screen
    private void showTransactionTypeChooser() {
        // Inflated without a parent because the dialog provides its own window.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_choose_transaction_type, null);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        // A transparent window background lets the layout's own card background and shape show.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View btnDebit = dialogView.findViewById(R.id.card_choose_debit);
        View btnCredit = dialogView.findViewById(R.id.card_choose_credit);
        View btnClose = dialogView.findViewById(R.id.btn_close_chooser);

        // Show only the action the user may actually perform.
        boolean canDebit = prefs.canManageDebit();
        boolean canCredit = prefs.canManageCredit();
        if (!canDebit && btnDebit != null) btnDebit.setVisibility(View.GONE);
        if (!canCredit && btnCredit != null) btnCredit.setVisibility(View.GONE);
        // With neither permission the dialog is built but never shown, and a toast explains why.
        if (!canDebit && !canCredit) {
            Toast.makeText(this, "You do not have permission to record transactions.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (btnDebit != null) {
            btnDebit.setOnClickListener(v -> {
                alertDialog.dismiss();
                Intent intent = new Intent(MainActivity.this, RecordDebitActivity.class);
                // Launched through recordTxLauncher so a successful save refreshes the dashboard
                // and ledger.
                recordTxLauncher.launch(intent);
            });
        }

        if (btnCredit != null) {
            btnCredit.setOnClickListener(v -> {
                alertDialog.dismiss();
                Intent intent = new Intent(MainActivity.this, RecordCreditActivity.class);
                recordTxLauncher.launch(intent);
            });
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> alertDialog.dismiss());
        }

        alertDialog.show();
    }

    /**
     * Trims navigation to what the signed-in user may access.
     */
    private void applyPermissionGating() {
        // Items are shown or hidden, not removed, so a later refresh can bring them back. Every id
        // must exist in the menus or findItem returns null.
        Menu bottom = bottomNav.getMenu();
        bottom.findItem(R.id.nav_dashboard).setVisible(prefs.canViewDashboard());
        bottom.findItem(R.id.nav_projects).setVisible(prefs.canViewProjects());
        bottom.findItem(R.id.nav_ledger).setVisible(prefs.canViewLedger());
        bottom.findItem(R.id.nav_categories).setVisible(prefs.canViewCategories());

        Menu drawer = navView.getMenu();
        drawer.findItem(R.id.drawer_dashboard).setVisible(prefs.canViewDashboard());
        drawer.findItem(R.id.drawer_projects).setVisible(prefs.canViewProjects());
        drawer.findItem(R.id.drawer_ledger).setVisible(prefs.canViewLedger());
        drawer.findItem(R.id.drawer_categories).setVisible(prefs.canViewCategories());
        drawer.findItem(R.id.drawer_vendors).setVisible(prefs.canViewVendors());
        drawer.findItem(R.id.drawer_inventory).setVisible(prefs.canViewInventory());
        drawer.findItem(R.id.drawer_workforce).setVisible(prefs.canViewWorkforce());
        drawer.findItem(R.id.drawer_client_payments).setVisible(prefs.canViewCredit());
        drawer.findItem(R.id.drawer_users).setVisible(prefs.canViewUsers());
        drawer.findItem(R.id.drawer_activity_logs).setVisible(prefs.canViewActivityLogs());
        // Printing reports uses the ledger permission because it prints from the ledger tab.
        drawer.findItem(R.id.drawer_print_reports).setVisible(prefs.canViewLedger());

        // The FAB never offers a transaction the user cannot record.
        if (fabAdd != null && !prefs.canManageDebit() && !prefs.canManageCredit()) {
            fabAdd.hide();
        }
        // Refreshes the header, which can also be shown to users with little access.
        updateDrawerHeader();
    }

    /** Signs out from the server and always returns to the login screen. */
    private void logoutAndExit() {
        // Both server outcomes lead to finishToLogin, so the user is always signed out locally.
        RetrofitClient.getApiService(prefs).logout().enqueue(new Callback<Models.GenericResponse>() {
            @Override
            public void onResponse(Call<Models.GenericResponse> call,
                                   Response<Models.GenericResponse> response) {
                finishToLogin();
            }

            @Override
            public void onFailure(Call<Models.GenericResponse> call, Throwable t) {
                // Clear the local session regardless.
                finishToLogin();
            }
        });
    }

    private void finishToLogin() {
        // The session is cleared before login starts. The flags start a new task and clear the old
        // one, so back cannot return to this screen.
        prefs.clearSession();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

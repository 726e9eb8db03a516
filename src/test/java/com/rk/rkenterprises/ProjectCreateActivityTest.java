/*
 * Robolectric tests of the project create and edit form, which drive its fields by position and
 * then check both the toast it shows and the rows the test server's store holds. Each test signs a
 * user in, builds the activity, fills the EditTexts found under the basic-fields section and
 * clicks save. It then waits for the toast before reading tables or calling the API directly. The
 * edit path is reached through the lifecycle screen's edit button, so the editor's result code and
 * the lifecycle screen's reload are checked together. The last test covers refusals from both
 * sides: the form's own validation, and the server's permission and template checks.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ProjectCreateActivityTest extends ProjectsTestBase {

    /**
     * Returns the form's EditTexts in layout order, so every index used below (0 name, 2 budget, 3
     * client name, 5 category, 6 and 7 dates) depends on the order of fields in that section.
     */
    private static List<EditText> form(Activity a) {
        return views(a.findViewById(R.id.sec_basic_fields), EditText.class);
    }

    @Test
    public void createsACompanyProjectFromAPackageTemplate() throws Exception {
        signInAdmin();
        ProjectCreateActivity a = Robolectric.buildActivity(ProjectCreateActivity.class).setup().get();
        assertEquals("New Project", a.getSupportActionBar().getTitle().toString());
        List<Spinner> spinners = views(a.findViewById(R.id.sec_basic_fields), Spinner.class);
        Spinner type = spinners.get(0), pkg = spinners.get(1);
        // The package spinner is filled after the screen opens, so the test waits for its three
        // entries; selecting earlier would leave no template to choose.
        waitUntil("package templates", () -> pkg.getAdapter().getCount() == 3);

        // name, location, budget, client name, phone, category, start, end, description
        List<EditText> f = form(a);
        f.get(0).setText("Garden Villas");
        f.get(1).setText("Bahria Town");
        f.get(2).setText("5000000");
        f.get(5).setText("Residential");
        f.get(6).setText("2025-02-01");
        f.get(7).setText("2025-12-31");
        // The type label on the form is not the stored value: choosing "Company project" must save
        // project_type "Internal Asset".
        select(type, "Company project");
        select(pkg, "Grey Structure");
        a.findViewById(R.id.btn_save).performClick();
        waitForToast("Project 'Garden Villas' created.");
        assertTrue(a.isFinishing());

        // Only one project exists in the store here, so row 0 is the one just created; the form
        // sets no status, so Planning is the default.
        JsonObject p = server.store.table("projects").get(0);
        assertEquals("Internal Asset", p.get("project_type").getAsString());
        assertEquals("Planning", p.get("status").getAsString());
        assertEquals("grey_structure", p.get("package_template").getAsString());
        assertEquals("2025-12-31", p.get("end_date").getAsString());
        // Reads the project back through the detail endpoint to see what the template generated:
        // four milestones priced on the budget (Mobilization at 500,000 is 10% of 5,000,000) and
        // two material specifications.
        Models.ProjectDetail d = api().getProjectDetail(p.get("id").getAsInt()).execute().body().data.project;
        assertEquals(4, d.milestones.size());
        assertEquals("Mobilization", d.milestones.get(0).name);
        assertEquals(500_000, d.milestones.get(0).amount, 0.001);
        assertEquals(2, d.materialSpecifications.size());
        assertEquals("Rebar · Amreli Grade 60", d.materialSpecifications.get(1).toString());
    }

    @Test
    public void editFromTheLifecycleReturnsOkAndTheLifecycleReloads() throws Exception {
        signInAdmin();
        int pid = project("Canal View", "Contracted", "Planning", 1_000_000);
        stored("projects", pid).addProperty("client_name", "Nadia");
        ProjectLifecycleActivity lc = Robolectric.buildActivity(ProjectLifecycleActivity.class,
                new Intent().putExtra("extra_project_id", pid)).setup().get();
        waitUntil("header", () -> "Canal View".equals(text(lc, R.id.tv_lc_name)));

        lc.findViewById(R.id.btn_lc_edit).performClick();
        // The lifecycle screen must start the editor for a result with request code 42; that same
        // intent carries the project id and is used to build the editor, so it opens in edit mode.
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(lc).getNextStartedActivityForResult();
        assertEquals(42, edit.requestCode);
        ProjectCreateActivity a = Robolectric.buildActivity(ProjectCreateActivity.class, edit.intent).setup().get();
        assertEquals("Edit Project", a.getSupportActionBar().getTitle().toString());
        List<EditText> f = form(a);
        // The fields are filled by a load after setup, so the name is awaited before the stored
        // client name is read from field 3.
        waitUntil("fields filled", () -> "Canal View".equals(f.get(0).getText().toString()));
        assertEquals("Nadia", f.get(3).getText().toString());
        f.get(0).setText("Canal View II");
        f.get(2).setText("1500000");
        a.findViewById(R.id.btn_save).performClick();
        waitForToast("Project updated.");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1_500_000, stored("projects", pid).get("total_budget").getAsDouble(), 0.001);
        // Dates the project never had are not filled in with today's.
        assertFalse(stored("projects", pid).has("end_date"));

        // Feeding RESULT_OK back to the lifecycle activity is what makes it reload; its header
        // must then show the new name and the budget with thousands separators.
        shadowOf(lc).receiveResult(edit.intent, Activity.RESULT_OK, null);
        waitUntil("reloaded", () -> "Canal View II".equals(text(lc, R.id.tv_lc_name)));
        assertTrue(text(lc, R.id.tv_lc_progress).contains("Budget PKR 1,500,000"));
    }

    @Test
    public void theFormAndTheServerRefuseBadInput() throws Exception {
        // A viewer is turned away twice: the screen finishes as it opens, and a direct wizard call
        // gets 403, so the check does not live only in the UI.
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        ProjectCreateActivity refused = Robolectric.buildActivity(ProjectCreateActivity.class).setup().get();
        assertEquals("You don't have permission to open this module.", toast());
        assertTrue(refused.isFinishing());
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Sneaky");
        body.put("total_budget", 10.0);
        Response<Models.CreateProjectResponse> r = api().createProjectWizard(body).execute();
        assertEquals(403, r.code());

        signInAdmin();
        ProjectCreateActivity a = Robolectric.buildActivity(ProjectCreateActivity.class).setup().get();
        List<EditText> f = form(a);
        // Saving with an empty name flags field 0 and does nothing else; a zero budget is then
        // refused with its own message.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("Required", String.valueOf(f.get(0).getError()));
        f.get(0).setText("Garden Villas");
        f.get(2).setText("0");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter a budget above 0", String.valueOf(f.get(2).getError()));
        // Gives any stray request time to land before checking that the failed validations sent
        // nothing and left the screen open.
        idleFor(200);
        assertTrue(server.store.table("projects").isEmpty());
        assertFalse(a.isFinishing());

        // Now signed in as admin, the same body passes the permission check but fails on the
        // unknown template with 422, and the shared helper pulls the error text out of the
        // response.
        body.put("package_template", "palace");
        r = api().createProjectWizard(body).execute();
        assertEquals(422, r.code());
        assertEquals("Unknown package template 'palace'.", ClientPaymentsActivity.errorMessage(r, ""));
        // The typed body of the old create dialog is taken too, as a client project.
        Models.CreateProjectResponse ok = api().createProject(
                new Models.CreateProjectRequest("Plot 78", "Street 111", 900_000, "Planning")).execute().body();
        assertNotNull(ok.data);
        assertEquals("Contracted", ok.data.projectType);
        assertEquals(900_000, ok.data.totalBudget, 0.001);
    }
}

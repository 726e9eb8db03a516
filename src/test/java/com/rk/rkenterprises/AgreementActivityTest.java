/*
 * Robolectric tests of the agreement screen, which shows a project's agreement in a WebView and
 * lets it be edited, printed and saved with a status and an optional new version. Tests create
 * projects through the API, open the screen with the project id and name extras, and read the HTML
 * last loaded into the WebView through its Robolectric shadow. They check the escaping of client
 * text, the meta line, and local edits that reach the server only on save. They also check version
 * bumping, the state restored on reopening, and the failure paths for a viewer, an unknown project
 * and a missing id.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest extends ProjectsTestBase {

    private AgreementActivity open(int pid) {
        Intent i = new Intent().putExtra("extra_project_id", pid).putExtra("extra_project_name", "Garden Villas");
        return Robolectric.buildActivity(AgreementActivity.class, i).setup().get();
    }

    /**
     * Nothing has been loaded until the screen renders, so an empty string lets waitUntil poll
     * without a null check.
     */
    private static String shown(AgreementActivity a) {
        WebView w = a.findViewById(R.id.web_agreement);
        return shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsTheAgreementBuiltFromTheProjectEditsAndSavesANewVersion() throws Exception {
        signInAdmin();
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Garden Villas");
        body.put("total_budget", 2_000_000.0);
        body.put("client_name", "Nadia <Aslam>");
        body.put("location", "Bahria Town");
        body.put("package_template", "turnkey");
        // The body carries no stages or finishes, so the stage list and material lines asserted
        // below come from the server's handling of the turnkey template.
        int pid = api().createProjectWizard(body).execute().body().data.id;

        AgreementActivity a = open(pid);
        waitUntil("agreement", () -> shown(a).contains("Construction Agreement"));
        assertEquals("Agreement — Garden Villas", a.getSupportActionBar().getTitle().toString());
        assertEquals("v1 · Draft · RK-C-0001", text(a, R.id.tv_agreement_meta));
        String html = shown(a);
        assertTrue(html.startsWith("<!DOCTYPE html><html>"));
        // The angle brackets in the client name must arrive as &lt; and &gt;, showing that entered
        // text is escaped before it goes into the HTML.
        assertTrue(html, html.contains("<b>Nadia &lt;Aslam&gt;</b> for the project <b>Garden Villas</b> at Bahria Town"));
        // 40% of the 2,000,000 budget gives the PKR 800,000 shown for this stage.
        assertTrue(html, html.contains("<li>Grey structure — 40% (PKR 800,000)</li>"));
        assertTrue(html, html.contains("<li>Porcelain floor tile · Master 600x600</li>"));
        assertTrue(html, html.contains("Retention 10% · Defects liability 12 months"));
        assertEquals(View.GONE, a.findViewById(R.id.tv_agreement_empty).getVisibility());

        a.findViewById(R.id.btn_print_agreement).performClick();
        // With an agreement loaded, print raises no toast; the missing-project case below reports
        // "Nothing to print yet." instead.
        assertEquals(null, toast());

        // Edit the HTML locally: the preview changes, the server does not.
        Dialog editor = opens(() -> a.findViewById(R.id.btn_edit_agreement).performClick());
        submit(editor, "<p>Clause 1: revised retention</p>");
        // The edited fragment is wrapped in a body element only for the preview; the project
        // record has no agreement_html until a save.
        assertTrue(shown(a).contains("<body><p>Clause 1: revised retention</p></body>"));
        assertFalse(server.store.find("projects", pid).has("agreement_html"));

        select((Spinner) a.findViewById(R.id.sp_agreement_status), "Under Review");
        ((CheckBox) a.findViewById(R.id.cb_new_version)).setChecked(true);
        a.findViewById(R.id.btn_save_agreement).performClick();
        // With the new-version box ticked, save first asks for a change summary, and the text
        // typed there is stored on the version row.
        Dialog version = dialog();
        assertEquals("Bump from v1 to the next version with this status.", message(version));
        submit(version, "Retention clause");
        waitForToast("Agreement saved as version 2.");
        assertEquals("v2 · Under Review", text(a, R.id.tv_agreement_meta));
        // The box is cleared after a versioned save, so the next save keeps version 2.
        assertFalse(((CheckBox) a.findViewById(R.id.cb_new_version)).isChecked());
        JsonObject p = server.store.find("projects", pid);
        assertEquals("<p>Clause 1: revised retention</p>", p.get("agreement_html").getAsString());
        JsonObject v = server.store.table("project_agreement_versions").get(0);
        assertEquals("2", v.get("version").getAsString());
        assertEquals("Retention clause", v.get("change_summary").getAsString());

        // Saved again without a new version: same version, new status.
        select((Spinner) a.findViewById(R.id.sp_agreement_status), "Approved");
        a.findViewById(R.id.btn_save_agreement).performClick();
        waitForToast("Agreement saved.");
        assertEquals("v2 · Approved", text(a, R.id.tv_agreement_meta));
        // There is still one version row, because a save without the box updates the project in
        // place.
        assertEquals(1, server.store.table("project_agreement_versions").size());

        // Reopened, the saved agreement and its state come back.
        AgreementActivity again = open(pid);
        waitUntil("saved agreement", () -> shown(again).contains("Clause 1"));
        // Reopening shows the contract number again beside the saved version and status, and the
        // spinner is set back to the saved status.
        assertEquals("v2 · Approved · RK-C-0001", text(again, R.id.tv_agreement_meta));
        assertEquals("Approved", ((Spinner) again.findViewById(R.id.sp_agreement_status)).getSelectedItem());
    }

    @Test
    public void viewerCannotSaveAndAMissingProjectFailsToLoad() throws Exception {
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        int pid = project("Canal View", "Contracted", "Planning", 1_000_000);
        AgreementActivity a = open(pid);
        waitUntil("agreement", () -> shown(a).contains("Canal View"));
        a.findViewById(R.id.btn_save_agreement).performClick();
        waitForToast("You do not have permission to manage projects.");
        // The refused save leaves the button enabled, and nothing reaches the project record.
        assertTrue(a.findViewById(R.id.btn_save_agreement).isEnabled());
        assertFalse(server.store.find("projects", pid).has("agreement_html"));

        AgreementActivity missing = open(77);
        waitUntil("failure", () -> "Failed to load".equals(text(missing, R.id.tv_agreement_meta)));
        assertEquals(View.VISIBLE, missing.findViewById(R.id.tv_agreement_empty).getVisibility());
        missing.findViewById(R.id.btn_print_agreement).performClick();
        assertEquals("Nothing to print yet.", toast());

        // Started with no extras at all, the screen reports the missing project id.
        Robolectric.buildActivity(AgreementActivity.class).setup();
        assertEquals("Missing project id.", toast());
    }
}

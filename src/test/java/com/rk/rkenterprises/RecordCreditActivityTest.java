/*
 * Exercises the credit entry screen against the test server. It covers receipt photos from the
 * gallery and the camera, the stored transaction and its attachment, credits linked to an
 * investor, and the block on viewers. Native graphics mode makes bitmap encoding and decoding
 * real, so the width of the served receipt can be checked. Each test creates a project so the
 * form's project spinner has something to load, and it waits for that spinner. It fills the form
 * and waits for the screen to finish before reading the server's store.
 */
package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rk.rkenterprises.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordCreditActivityTest extends StubHarness {

    /**
     * Returns once the project spinner has an adapter, which shows the project list has loaded.
     */
    private RecordCreditActivity openLoaded() {
        RecordCreditActivity a = start(RecordCreditActivity.class, null);
        Spinner projects = a.findViewById(R.id.sp_credit_project);
        waitUntil("projects", () -> projects.getAdapter() != null);
        return a;
    }

    /** Picks a 1600x400 photo from the gallery. */
    private static void pickPhoto(Activity a) throws Exception {
        File photo = new File(a.getCacheDir(), "slip.jpg");
        Bitmap b = Bitmap.createBitmap(1600, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 120, 200));
        // Writes a real JPEG into the cache directory so the screen can decode and shrink it.
        try (FileOutputStream out = new FileOutputStream(photo)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        a.findViewById(R.id.btn_credit_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The gallery button must start a GET_CONTENT pick; the file Uri is then fed back as that
        // pick's result.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /**
     * The first visible image holding a bitmap, or null while the receipt is still loading, so
     * waitUntil can poll it.
     */
    private static ImageView shownImage(Dialog d) {
        for (ImageView iv : views(d, ImageView.class)) {
            if (iv.getVisibility() == View.VISIBLE && iv.getDrawable() instanceof BitmapDrawable) return iv;
        }
        return null;
    }

    @Test
    public void recordsACreditWithAReceiptThatTheLedgerRowShows() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        RecordCreditActivity a = openLoaded();
        pickPhoto(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_credit_preview).getVisibility());
        // The size label appears once the picked photo has been compressed.
        assertTrue(text(a, R.id.tv_credit_receipt_size).endsWith("KB (Compressed & Ready)"));
        ((EditText) a.findViewById(R.id.et_credit_payer)).setText("Ali Raza");
        ((EditText) a.findViewById(R.id.et_credit_amount)).setText("250000");
        ((EditText) a.findViewById(R.id.et_credit_desc)).setText("First instalment");
        a.findViewById(R.id.btn_submit_credit).performClick();
        waitUntil("form closed", a::isFinishing);
        // A saved credit closes the screen with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        JsonObject t = server.store.table("transactions").get(0);
        assertEquals("Credit", t.get("type").getAsString());
        assertEquals(site, t.get("project_id").getAsInt());
        // The payer, the untouched payment method and the description are joined into one
        // description.
        assertEquals("Received From: Ali Raza • Cash in Hand / Site Account • First instalment", t.get("description").getAsString());
        assertEquals("Cash in Hand / Site Account", t.get("payment_method").getAsString());
        // Fetches the stored attachment path from the server's storage route, so this checks the
        // uploaded bytes, not the local file.
        byte[] served = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + "storage/" + t.get("attachment_path").getAsString()).build()).execute().body().bytes();
        // Halved until it fits 1280 pixels.
        assertEquals(800, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());

        MainActivity main = openTab(R.id.nav_ledger);
        waitUntil("ledger row", () -> main.findViewById(R.id.rv_ledger) != null
                && ((RecyclerView) main.findViewById(R.id.rv_ledger)).findViewHolderForAdapterPosition(0) != null);
        // The first ledger row is the credit just saved, and its receipt button is shown because
        // it has an attachment.
        View receipt = row(main.findViewById(R.id.rv_ledger), 0).findViewById(R.id.btn_item_receipt);
        assertEquals(View.VISIBLE, receipt.getVisibility());
        receipt.performClick();
        Dialog shown = dialog();
        waitUntil("receipt image", () -> shownImage(shown) != null);
        // The viewer shows the same 800-pixel image that was uploaded.
        assertEquals(800, ((BitmapDrawable) shownImage(shown).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void cameraAsksForPermissionAndARemovedReceiptIsNotSent() throws Exception {
        signInAdmin();
        project("Gulberg House", "Contracted", "active", 1_000_000);
        RecordCreditActivity a = openLoaded();
        String[] camera = {Manifest.permission.CAMERA};
        a.findViewById(R.id.btn_credit_camera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, camera, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied permission gives only this toast, and no capture is started.
        assertEquals("Camera permission is required to capture receipt photo", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_credit_camera).performClick();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After the grant, the result callback goes straight on to start the capture.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.rk.rkenterprises.fileprovider", out.getAuthority());
        File snap = new File(a.getCacheDir(), out.getLastPathSegment());
        // The capture targets a FileProvider Uri, and the file behind it already exists in the
        // cache directory before the camera returns.
        assertTrue(snap.exists() && snap.getName().startsWith("cheque_snap_"));
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture leaves the preview hidden.
        assertEquals(View.GONE, a.findViewById(R.id.layout_credit_preview).getVisibility());

        pickPhoto(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_credit_preview).getVisibility());
        a.findViewById(R.id.btn_credit_remove_receipt).performClick();
        // Removing the receipt hides the preview, and the credit is then sent without one.
        assertEquals(View.GONE, a.findViewById(R.id.layout_credit_preview).getVisibility());
        ((EditText) a.findViewById(R.id.et_credit_amount)).setText("500");
        a.findViewById(R.id.btn_submit_credit).performClick();
        waitUntil("form closed", a::isFinishing);
        // An amount alone is enough to save, and the transaction is stored with a null attachment
        // path.
        assertTrue(server.store.table("transactions").get(0).get("attachment_path").isJsonNull());
    }

    @Test
    public void anInvestorsCreditIsTheirMoneyPutIntoTheProject() throws Exception {
        signInAdmin();
        int site = project("Gulberg House", "Contracted", "active", 1_000_000);
        int investor = id(insert("investors", "name", "Saad Investor"));
        RecordCreditActivity a = openLoaded();
        Spinner investors = a.findViewById(R.id.sp_credit_investor);
        waitUntil("investors", () -> investors.getAdapter() != null);
        // Position 1 holds the seeded investor, as the payer name filled in below shows.
        investors.setSelection(1);
        // Idling lets the selection listener copy the investor's name into the payer field.
        idleFor(50);
        assertEquals("Saad Investor", text(a, R.id.et_credit_payer));
        ((EditText) a.findViewById(R.id.et_credit_amount)).setText("400000");
        a.findViewById(R.id.btn_submit_credit).performClick();
        waitUntil("form closed", a::isFinishing);

        JsonObject t = server.store.table("transactions").get(0);
        assertEquals(investor, t.get("investor_id").getAsInt());
        JsonObject deposit = server.store.table("investor_entries").get(0), invest = server.store.table("investor_entries").get(1);
        assertEquals("deposit", deposit.get("kind").getAsString());
        assertEquals("invest", invest.get("kind").getAsString());
        assertEquals(site, invest.get("project_id").getAsInt());
        assertEquals(t.get("id"), deposit.get("transaction_id"));
        // One credit from an investor writes two entries, a deposit and an invest into the
        // project, and both point at the transaction.
        assertEquals(t.get("id"), invest.get("transaction_id"));
        Models.InvestorSummary journey = api().getInvestor(investor).execute().body().summary;
        assertEquals(400000, journey.deposited, 0);
        // The investor's summary counts the same 400,000 both as deposited and as invested.
        assertEquals(400000, journey.invested, 0);

        // Its entries go with it.
        api().deleteTransaction(t.get("id").getAsInt()).execute();
        // Deleting the transaction removes both entries.
        assertTrue(server.store.table("investor_entries").isEmpty());

        Models.SubmitTransactionRequest unknown = new Models.SubmitTransactionRequest("2024-05-02", 10, "Credit", site, null, null);
        unknown.investorId = 99;
        // An investor id with no investor behind it is refused with 422.
        assertEquals(422, api().submitTransaction(unknown).execute().code());
        signIn(VIEWER_EMAIL, VIEWER_PASSWORD);
        // For a viewer the screen finishes as soon as it starts and shows the permission toast.
        assertTrue(start(RecordCreditActivity.class, null).isFinishing());
        assertEquals("You don't have permission to open this module.", ShadowToast.getTextOfLatestToast());
    }
}

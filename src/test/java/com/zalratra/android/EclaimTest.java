package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.zalratra.android.activity.EclaimDetailActivity;
import com.zalratra.android.activity.EditEclaimActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.PDFViewerActivity;
import com.zalratra.android.activity.WebViewActivity;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.utility.RequestManager;

import app.ecard.SetPasswordFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The eClaims tab: the password gate, claim history and detail, edit, attachments and delete. */
public class EclaimTest extends BackendTestBase {

    private ActivityController<MainActivity> tab;

    /** The eClaims tab of a signed-in member, its claims loaded. */
    private MainActivity openTab(String nric) throws Exception {
        signIn(nric);
        tab = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = tab.get();
        MainActivity.viewPager.setCurrentItem(3, false);
        settle();
        return activity;
    }

    /** The eClaims tab's child screen (the holder places it in the activity's fragment manager). */
    static Fragment child(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static ListView claimList(MainActivity activity) {
        return child(activity, "EClaimFragment").getView().findViewById(R.id.listView_eclaim_list);
    }

    private static String transactionNos(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof EClaim) s.append(((EClaim) item).transactionNo).append(' ');
        }
        return s.toString().trim();
    }

    /** Taps the claim's row in the tab's list and opens the detail screen it starts. */
    private EclaimDetailActivity openClaim(MainActivity activity, String transactionNo) throws Exception {
        ListView list = claimList(activity);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof EClaim && ((EClaim) item).transactionNo.equals(transactionNo)) list.performItemClick(null, i, i);
        }
        EclaimDetailActivity detail = Robolectric.buildActivity(EclaimDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        return detail;
    }

    /** The detail screen's "name → value" rows. */
    private static Map<String, String> rows(EclaimDetailActivity detail) {
        ListView list = detail.findViewById(R.id.listView_eclaim_detail_list);
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Map && ((Map<?, ?>) row).get("value") != null) {
                rows.put((String) ((Map<?, ?>) row).get("name"), (String) ((Map<?, ?>) row).get("value"));
            }
        }
        return rows;
    }

    /** The receipts grid of the detail screen's footer row. */
    private static GridView receipts(EclaimDetailActivity detail) {
        ListView list = detail.findViewById(R.id.listView_eclaim_detail_list);
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return footer.findViewById(R.id.eclaim_detail_gridView);
    }

    @Test
    public void tabShowsLastMonthsClaimsAndAWiderRangeMore() throws Exception {
        ListView list = claimList(openTab("S1234567A"));
        assertEquals("10006 10003", transactionNos(list));
        assertSegmentsInOneRowAboveTheList(child(tab.get(), "EClaimFragment").getView(), R.id.listView_eclaim_list);

        child(tab.get(), "EClaimFragment").getView().findViewById(R.id.eclaim_header_from_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -120);
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals("10006 10005 10003 10002 10001", transactionNos(list));
    }

    @Test
    public void claimOpensItsDetailWithAmountsAndItsReceiptOpens() throws Exception {
        EclaimDetailActivity detail = openClaim(openTab("S1234567A"), "10003");
        Map<String, String> rows = rows(detail);
        assertEquals("Pending", rows.get("Status"));
        assertEquals("180.00 SGD", rows.get("Amount"));
        assertEquals("0.00 SGD", rows.get("Payable Amount"));
        assertEquals("Back pain", rows.get("Diagnosis"));
        // the claim form ("PDF") is offered only for a typeId-2 programme's claim over 200
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.action_action).isVisible());

        GridView grid = receipts(detail);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals("receipt.png", open.getStringExtra("title"));
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        ShadowWebView web = shadowOf((WebView) viewer.findViewById(R.id.webView));
        assertEquals(open.getStringExtra("url"), web.getLastLoadedUrl());
        // the stand-in answers the page the viewer loads, with the header it sends
        HttpURLConnection page = (HttpURLConnection) new URL(RequestManager.rewriteUrl(web.getLastLoadedUrl())).openConnection();
        page.setRequestProperty("Authorization", web.getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals(200, page.getResponseCode());
        assertEquals("image/png", page.getContentType());
    }

    @Test
    public void typeTwoClaimOverTwoHundredOffersTheClaimForm() throws Exception {
        JSONArray programs = backend.data.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            if (programs.getJSONObject(i).getInt("id") == 1) programs.getJSONObject(i).put("typeId", 2);
        }
        storedClaim("10003").put("amt", 250.0);
        EclaimDetailActivity detail = openClaim(openTab("S1234567A"), "10003");
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.action_action).isVisible());

        // the generated form goes to the PDF app as a content Uri that it may read
        shadowOf(detail).clickMenuItem(R.id.action_action);
        settle();
        assertTrue(HealthContentTest.sharedFile(detail, shadowOf(detail).getNextStartedActivity()).startsWith("%PDF"));
    }

    @Test
    public void pdfReceiptIsFetchedOnceThenReadFromTheCache() throws Exception {
        byte[] pdf;
        try (InputStream in = new URL(backend.baseUrl() + "/v2/specialist/hospital-list.pdf").openStream()) {
            pdf = in.readAllBytes();
        }
        storedClaim("10003").getJSONArray("attachments").put(new JSONObject().put("filename", "10003_2_receipt.pdf")
                .put("original_filename", "receipt.pdf").put("type", "200").put("data", Base64.getEncoder().encodeToString(pdf)));
        EclaimDetailActivity detail = openClaim(openTab("S1234567A"), "10003");
        receipts(detail).performItemClick(null, 1, 1);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        Intent open = shadowOf(web).getNextStartedActivity();
        File cached = null;
        for (int time = 0; time < 2; time++) {
            PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get();
            PDFView pages = viewer.findViewById(R.id.pdfView);
            waitFor(() -> pages.getPageCount() > 0);
            assertEquals(1, pages.getPageCount());
            cached = new File(viewer.getCacheDir(), "file?recordID=R1&filename=10003_2_receipt.pdf");
            if (time == 0) assertTrue(cached.setLastModified(1000));
        }
        assertEquals(1000, cached.lastModified());

        // the server no longer has the receipt: the viewer's progress ends and it says so
        JSONArray attachments = storedClaim("10003").getJSONArray("attachments");
        attachments.remove(attachments.length() - 1);
        Robolectric.buildActivity(PDFViewerActivity.class, open).setup();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to load the PDF. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /** Attaches a receipt photo as the gallery hands it back: a content Uri of a PNG. */
    static void attachReceipt(Activity add, View button) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // a photo in the shared Pictures folder, its content served as the gallery's provider would
        Uri uri = Uri.parse("content://com.zalratra.android.provider/pictures/receipt.png");
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        attach(add, button, uri);
    }

    /** The attach button → "gallery" → the picker answers with the Uri. */
    private static void attach(Activity add, View button, Uri picked) {
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        button.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The closed spinner's text stands out from the spinner's background. */
    static void assertReadable(Spinner spinner) {
        TextView shown = (TextView) spinner.getSelectedView();
        int background = ((ColorDrawable) spinner.getBackground()).getColor();
        assertTrue(ColorUtils.calculateContrast(shown.getCurrentTextColor(), background) >= 4.5);
    }

    static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The detail's menu "Edit" → the edit screen. */
    private ActivityController<EditEclaimActivity> openEdit(EclaimDetailActivity detail) throws Exception {
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        ActivityController<EditEclaimActivity> edit = Robolectric.buildActivity(EditEclaimActivity.class, shadowOf(detail).peekNextStartedActivity()).setup();
        settle();
        return edit;
    }

    /** The tab's second company (Bluefin, record R2). */
    private MainActivity openSecondCompany() throws Exception {
        MainActivity main = openTab("S1234567A");
        ((Spinner) child(main, "EClaimFragment").getView().findViewById(R.id.eclaim_header_multiple_records_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        return main;
    }

    private static void clickAlertButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject storedClaim(String transactionNo) throws Exception {
        JSONArray claims = backend.data.getJSONArray("eclaims");
        for (int i = 0; i < claims.length(); i++) {
            if (claims.getJSONObject(i).getString("tx").equals(transactionNo)) return claims.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void editingTheAmountShowsTheNewAmountInTheDetail() throws Exception {
        EclaimDetailActivity detail = openClaim(openSecondCompany(), "10004");
        ActivityController<EditEclaimActivity> edit = openEdit(detail);
        assertReadable(edit.get().findViewById(R.id.currencySpinner));
        ((EditText) edit.get().findViewById(R.id.amountEditText)).setText("260");
        edit.get().findViewById(R.id.updateButton).performClick();
        settle();
        assertTrue(latestAlertMessage().startsWith("eClaim updated successfully."));
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        settle();
        assertEquals("260.00 SGD", rows(detail).get("Amount"));
    }

    @Test
    public void aVisitDateAfterTodayIsRefused() throws Exception {
        ActivityController<EditEclaimActivity> edit = openEdit(openClaim(openSecondCompany(), "10004"));
        edit.get().findViewById(R.id.dateOfTreatmentEditText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        edit.get().findViewById(R.id.updateButton).performClick();
        settle();
        assertEquals("Date of Visit cannot be greater than today's date.", latestAlertMessage());
    }

    @Test
    public void addAndDeleteAnAttachmentOfAPendingClaim() throws Exception {
        EditEclaimActivity edit = openEdit(openClaim(openTab("S1234567A"), "10003")).get();
        GridView receipts = edit.findViewById(R.id.edit_eclaim_gridView);
        assertEquals(1, receipts.getAdapter().getCount());

        attachReceipt(edit, edit.findViewById(R.id.attachButton));
        settle();
        assertEquals(2, receipts.getAdapter().getCount());
        assertEquals(2, storedClaim("10003").getJSONArray("attachments").length());

        receipts.getAdapter().getView(1, null, receipts).findViewById(R.id.eclaim_grid_delete_button).performClick();
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(1, receipts.getAdapter().getCount());
        assertEquals("receipt.png", storedClaim("10003").getJSONArray("attachments").getJSONObject(0).getString("original_filename"));

        // a picker that answers with a file Uri, for which no content type is known
        File scan = new File(edit.getExternalCacheDir(), "scan.pdf");
        Files.write(scan.toPath(), "%PDF-1.4".getBytes());
        attach(edit, edit.findViewById(R.id.attachButton), Uri.fromFile(scan));
        settle();
        assertEquals(2, receipts.getAdapter().getCount());
    }

    @Test
    public void deletingAClaimRemovesItFromTheHistory() throws Exception {
        MainActivity main = openSecondCompany();
        EclaimDetailActivity detail = openClaim(main, "10004");
        ActivityController<EditEclaimActivity> edit = openEdit(detail);
        edit.get().findViewById(R.id.deleteButton).performClick();
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("eClaim deleted successfully.", latestAlertMessage());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        assertTrue(detail.isFinishing());
        assertEquals(null, storedClaim("10004"));

        tab.pause().resume();
        settle();
        assertEquals("", transactionNos(claimList(main)));
    }

    @Test
    public void staleEclaimsPasswordIsAskedForInTheTabThenTheClaimsShow() throws Exception {
        MainActivity main = openTab("S1234567A");
        backend.member("S1234567A").put("eclaimPassword", "Claims#2026");
        tab.pause().resume();
        settle();
        assertEquals(null, nextStartedScreen(main));
        SetPasswordFragment gate = (SetPasswordFragment) child(main, "EclaimSetPasswordFragment");
        ((EditText) gate.getView().findViewById(R.id.passwordEditText)).setText("Claims#2026");
        gate.getView().findViewById(R.id.submitButton).performClick();
        settle();
        assertEquals("10006 10003", transactionNos(claimList(main)));
    }

    @Test
    public void memberWithoutAnEclaimsPasswordIsAskedToSetOne() throws Exception {
        MainActivity main = openTab("S2345678H");
        assertTrue(child(main, "EclaimSetPasswordFragment") instanceof SetPasswordFragment);
    }
}

package backend;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's e-claims, visits and benefit-balance calls (see BackendServer).
 *
 * Data keys: "eclaims" [claim in the keys EClaim.applyJson reads (tx, n, ic, cn, st, ps, sd, vd,
 * pn, rn, amt, cur, gst, igst, ca, pa, bid, bn, dc, dn, rm, urm, rid, ii) + "owner" (the principal's
 * NRIC), "rec" (the company record), "attachments" [{filename, original_filename, type, remarks,
 * source, data (base64)}]]; "visits" [{vn, pn, vd, st, sc, pa, ia, rid, nric}]; "panelVisits"
 * [panel-visit detail as VisitDetail.parseJson reads it, found by "visitNo"]; "eclaimOptions"
 * {dl, bl, cl}; "benefitBalances" {recordId or "default": {claimantName, benefits [{n, ptId, c, sd,
 * ed, edit, detail {combinedLimits, yearlyLimit, balance}}]}}. In the seed a date may be written
 * "-Nd" (N days ago) or "dd/MM/Y" / "dd/MM/Y-1" (this / last year); register() fills them in.
 */
class ClaimsApi {

    /** Statuses whose claim the member may still edit, delete or attach to (EclaimDetailActivity offers editing for these). */
    private static final List<String> EDITABLE = Arrays.asList("submitted", "pending", "pending review");

    private final BackendServer backend;

    ClaimsApi(BackendServer backend) {
        this.backend = backend;
    }

    void register() throws Exception {
        if (backend.data.optJSONArray("eclaims") == null) backend.data.put("eclaims", new JSONArray());
        resolveSeedDates();
        // seeded claims may leave the claimant's name, NRIC, company and record to the members data
        JSONArray claims = claims();
        for (int i = 0; i < claims.length(); i++) {
            JSONObject claim = claims.optJSONObject(i);
            JSONObject member = backend.member(claim.optString("owner"));
            if (member == null) continue;
            JSONObject claimant = claimant(member, claim.optString("rid"));
            for (String key : new String[] {"n", "ic", "cn", "rec"}) {
                if (!claim.has(key)) claim.put(key, claimant.optString(key));
            }
        }

        backend.route("GET", "/api/v3/eclaims", this::eclaims);
        backend.route("GET", "/api/v3/eclaims/detail", this::detail);
        backend.route("POST", "/api/v3/eclaims/submit", this::submit);
        backend.route("POST", "/api/v3/eclaims/update", this::update);
        backend.route("POST", "/api/v3/eclaims/delete", this::delete);
        backend.route("POST", "/api/v3/eclaims/notifyAttachmentChange", this::notifyAttachmentChange);
        backend.route("GET", "/api/v3/eclaims/attachments", this::attachments);
        backend.route("POST", "/api/v3/eclaims/attachments/upload", this::uploadAttachments);
        backend.route("POST", "/api/v3/eclaims/attachments/delete", this::deleteAttachment);
        backend.route("POST", "/api/v3/eclaims/attachments/deleteAll", this::deleteAttachments);
        backend.route("GET", "/api/v3/eclaims/attachments/file", this::attachmentFile);
        backend.route("POST", "/api/v3/eclaims/form", this::claimForm);
        backend.route("GET", "/api/v3/visitHistory", this::visitHistory);
        backend.route("GET", "/api/v3/panelVisits", this::panelVisit);
        backend.route("GET", "/api/v3/eclaimOptions", this::eclaimOptions);
        backend.route("GET", "/api/v3/benefitBalance", this::benefitBalance);
        backend.route("GET", "/api/v3/benefitBalance/detail", this::benefitBalanceDetail);
    }

    // ---- access

    /** The member of a protected call whose Basic password is their eClaims password, else null. */
    private JSONObject member(Request req) {
        JSONObject member = backend.authorized(req);
        if (member == null || member.isNull("eclaimPassword")) return null;
        String[] basic = basic(req);
        if (basic == null || !basic[0].equalsIgnoreCase(member.optString("nric"))) return null;
        String password;
        try {
            password = backend.decrypt(basic[1]);
        } catch (Exception | LinkageError e) {
            // not encrypted (or no key here): the password as sent
            password = basic[1];
        }
        return member.optString("eclaimPassword").equals(password) ? member : null;
    }

    /** The 401 for a call member(req) refused: no session, or a wrong eClaims password. */
    private Response refused(Request req) throws Exception {
        return backend.authorized(req) == null ? Response.error(401, null) : Response.error(401, "Password incorrect");
    }

    /** {user, password} of the Basic Authorization header, or null. */
    private static String[] basic(Request req) {
        String header = req.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        try {
            String text = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = text.indexOf(':');
            return colon < 0 ? null : new String[] {text.substring(0, colon), text.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- e-claims

    private Response eclaims(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        String recordId = req.param("recordId");
        Date from = parse(req.param("from"), "yyyyMMdd");
        Date to = parse(req.param("to"), "yyyyMMdd");
        boolean family = "Y".equalsIgnoreCase(req.param("family"));
        // "All Claimants" sends one claimant's record id: every claim under that claimant's company record
        String rec = recordId;
        for (JSONObject claim : claims(member)) {
            if (claim.optString("rid").equals(recordId)) rec = claim.optString("rec", recordId);
        }
        JSONArray result = new JSONArray();
        for (JSONObject claim : claims(member)) {
            boolean claimant = family ? claim.optString("rec").equals(rec) || claim.optString("rid").equals(recordId)
                    : claim.optString("rid").equals(recordId);
            Date visit = parse(claim.optString("vd"), "dd/MM/yyyy");
            if (claimant && (from == null || visit == null || !visit.before(from)) && (to == null || visit == null || !visit.after(to))) {
                result.put(view(claim));
            }
        }
        return result.length() == 0 ? Response.error(404, null) : Response.ok(result);
    }

    private Response detail(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = claim(member, req.param("transactionNo"));
        return claim == null ? Response.error(404, "Claim not found.") : Response.ok(view(claim));
    }

    private Response submit(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        Multipart body = new Multipart(req);
        Map<String, String> f = body.fields;
        if (f.get("recordId") == null || f.get("benefitId") == null || f.get("amount") == null) {
            return Response.error(400, "Incomplete claim.");
        }
        String tx = String.valueOf(nextTransactionNo());
        JSONObject claimant = claimant(member, f.get("recordId"));
        JSONObject claim = new JSONObject();
        claim.put("tx", tx);
        claim.put("owner", member.optString("nric"));
        claim.put("rid", f.get("recordId"));
        claim.put("rec", claimant.optString("rec"));
        claim.put("n", claimant.optString("n"));
        claim.put("ic", claimant.optString("ic"));
        claim.put("cn", claimant.optString("cn"));
        claim.put("st", "Submitted");
        claim.put("ps", "");
        claim.put("sd", format(new Date(), "dd/MM/yyyy"));
        claim.put("ca", 0);
        claim.put("pa", 0);
        claim.put("urm", "");
        claim.put("ii", new JSONArray());
        applyFields(claim, f);
        // the receipts are sent first, one file for each name in invoiceFileNames
        String invoices = f.get("invoiceFileNames");
        int receipts = invoices == null || invoices.isEmpty() ? 0 : invoices.split(",").length;
        JSONArray attachments = new JSONArray();
        for (Multipart.FilePart file : body.files) {
            boolean receipt = attachments.length() < receipts;
            attachments.put(attachment(tx, attachments.length(), file, receipt ? "200" : "300", receipt ? "INVOICE/RECEIPT" : "", "MEMBER"));
        }
        claim.put("attachments", attachments);
        claims().put(claim);
        backend.log("eclaim " + tx + " submitted for " + claim.optString("n") + " (" + attachments.length() + " file(s))");
        return Response.ok(new JSONObject().put("transactionNo", tx));
    }

    private Response update(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = claim(member, req.param("transactionNo"));
        if (claim == null) return Response.error(404, "Claim not found.");
        if (!EDITABLE.contains(claim.optString("st").toLowerCase())) {
            return Response.conflict("Claim with status " + claim.optString("st") + " can no longer be changed.");
        }
        applyFields(claim, req.form());
        backend.log("eclaim " + claim.optString("tx") + " updated");
        return Response.ok(new JSONObject().put("transactionNo", claim.optString("tx")));
    }

    private Response delete(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = claim(member, req.param("transactionNo"));
        if (claim == null) return Response.error(404, "Claim not found.");
        if (!EDITABLE.contains(claim.optString("st").toLowerCase())) {
            return Response.conflict("Claim with status " + claim.optString("st") + " can no longer be deleted.");
        }
        // the attachments stay until deleteAll (the app deletes them next)
        claim.put("deleted", true);
        backend.log("eclaim " + claim.optString("tx") + " deleted");
        return Response.ok(new JSONObject());
    }

    private Response notifyAttachmentChange(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = claim(member, req.param("transactionNo"));
        if (claim == null) return Response.error(404, "Claim not found.");
        backend.log("eclaim " + claim.optString("tx") + ": attachments changed");
        return Response.ok(new JSONObject());
    }

    // ---- attachments

    private Response attachments(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = claimWithDeleted(member, req.param("transactionNo"));
        if (claim == null || claim.optBoolean("deleted")) return Response.error(404, "Claim not found.");
        JSONArray result = new JSONArray();
        JSONArray attachments = claim.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            result.put(new JSONObject()
                    .put("filename", attachment.optString("filename"))
                    .put("original_filename", attachment.optString("original_filename"))
                    .put("type", attachment.optString("type")));
        }
        return Response.ok(result);
    }

    private Response uploadAttachments(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        Multipart body = new Multipart(req);
        JSONObject claim = claim(member, body.fields.get("transactionNo"));
        if (claim == null) return Response.error(404, "Claim not found.");
        if (!EDITABLE.contains(claim.optString("st").toLowerCase())) {
            return Response.conflict("Claim with status " + claim.optString("st") + " can no longer be changed.");
        }
        if (body.files.isEmpty()) return Response.error(400, "No file.");
        JSONArray attachments = claim.optJSONArray("attachments");
        if (attachments == null) claim.put("attachments", attachments = new JSONArray());
        for (Multipart.FilePart file : body.files) {
            attachments.put(attachment(claim.optString("tx"), attachments.length(), file,
                    body.fields.getOrDefault("type", "300"), body.fields.getOrDefault("remarks", ""), body.fields.getOrDefault("source", "MEMBER")));
        }
        backend.log("eclaim " + claim.optString("tx") + ": " + body.files.size() + " file(s) uploaded");
        return Response.ok(new JSONObject());
    }

    private Response deleteAttachment(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = claim(member, req.param("transactionNo"));
        if (claim == null) return Response.error(404, "Claim not found.");
        if (!EDITABLE.contains(claim.optString("st").toLowerCase())) {
            return Response.conflict("Claim with status " + claim.optString("st") + " can no longer be changed.");
        }
        JSONArray attachments = claim.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            if (attachments.optJSONObject(i).optString("filename").equals(req.param("filename"))) {
                attachments.remove(i);
                backend.log("eclaim " + claim.optString("tx") + ": attachment " + req.param("filename") + " deleted");
                return Response.ok(new JSONObject());
            }
        }
        return Response.error(404, "Attachment not found.");
    }

    /** Every attachment of a claim; after the claim's delete this removes the claim for good. */
    private Response deleteAttachments(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = claimWithDeleted(member, req.param("transactionNo"));
        if (claim == null) return Response.error(404, "Claim not found.");
        if (!claim.optBoolean("deleted") && !EDITABLE.contains(claim.optString("st").toLowerCase())) {
            return Response.conflict("Claim with status " + claim.optString("st") + " can no longer be changed.");
        }
        claim.put("attachments", new JSONArray());
        if (claim.optBoolean("deleted")) {
            JSONArray all = claims();
            for (int i = 0; i < all.length(); i++) {
                if (all.optJSONObject(i) == claim) {
                all.remove(i);
                break;
            }
            }
        }
        backend.log("eclaim " + claim.optString("tx") + ": all attachments deleted");
        return Response.ok(new JSONObject());
    }

    /** The file itself; the app reads it with a fixed Basic header, no session. */
    private Response attachmentFile(Request req) throws Exception {
        // the viewer's size check (HEAD) comes without the header
        if (basic(req) == null && !"HEAD".equals(req.method)) return Response.error(401, null);
        String filename = req.param("filename");
        JSONArray all = claims();
        for (int i = 0; i < all.length(); i++) {
            JSONArray attachments = all.optJSONObject(i).optJSONArray("attachments");
            for (int j = 0; attachments != null && j < attachments.length(); j++) {
                JSONObject attachment = attachments.optJSONObject(j);
                if (attachment.optString("filename").equals(filename)) {
                    return Response.bytes(200, contentType(filename), Base64.getDecoder().decode(attachment.optString("data")));
                }
            }
        }
        return Response.error(404, "Attachment not found.");
    }

    /** The claim form: a one-page PDF listing the claim sent as {"eclaim": "<claim json>"}. */
    private Response claimForm(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject claim = new JSONObject(req.json().optString("eclaim", "{}"));
        List<String> lines = new ArrayList<>();
        lines.add("eClaim Transaction Form");
        lines.add("");
        lines.add("Transaction No: " + claim.optString("tx"));
        lines.add("Claimant: " + claim.optString("n") + " (" + claim.optString("ic") + ")");
        lines.add("Company: " + claim.optString("cn"));
        lines.add("Status: " + claim.optString("st"));
        lines.add("Date of Submission: " + claim.optString("sd"));
        lines.add("Benefit: " + claim.optString("bn"));
        lines.add("Date of Visit: " + claim.optString("vd"));
        lines.add("Provider: " + claim.optString("pn"));
        lines.add("Receipt/Invoice No: " + claim.optString("rn"));
        lines.add(String.format("Amount: %.2f %s", claim.optDouble("amt", 0), claim.optString("cur")));
        lines.add(String.format("GST Amount: %.2f", claim.optDouble("gst", 0)));
        lines.add("Remarks: " + claim.optString("rm"));
        backend.log("claim form generated for eclaim " + claim.optString("tx"));
        return Response.bytes(200, "application/pdf", pdf(lines));
    }

    // ---- visits

    private Response visitHistory(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        String recordId = req.param("recordId");
        int year = year(req.param("year"));
        String nric = claimant(member, recordId).optString("ic");
        JSONArray result = new JSONArray();
        JSONArray visits = backend.data.optJSONArray("visits");
        for (int i = 0; visits != null && i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            if (visit == null) continue;
            String rid = first(visit, "rid", "recordId", "memberRecordId");
            String visitNric = first(visit, "nric", "ic", "patientNric");
            boolean mine = rid.isEmpty() ? visitNric.equalsIgnoreCase(nric) : rid.equals(recordId);
            JSONObject view = visitView(visit);
            Date date = parse(view.optString("vd"), "dd/MM/yyyy");
            if (mine && view.optString("vn").length() >= 2 && date != null && yearOf(date) == year) {
                result.put(view);
            }
        }
        if (result.length() == 0) return Response.error(404, null);
        return Response.ok(new JSONObject()
                .put("startDate", "01/01/" + year)
                .put("endDate", "31/12/" + year)
                .put("visits", result));
    }

    /** One visit in the keys EClaim.applyJson reads; visits other calls stored may use longer names. */
    private static JSONObject visitView(JSONObject visit) throws Exception {
        JSONObject view = new JSONObject();
        view.put("vn", first(visit, "vn", "visitNo", "visitNumber"));
        view.put("pn", first(visit, "pn", "providerName", "provider", "clinicName"));
        String date = first(visit, "vd", "visitDate", "date");
        Date parsed = parse(date, "dd/MM/yyyy");
        if (parsed == null) parsed = parse(date, "yyyy-MM-dd");
        view.put("vd", parsed == null ? "" : format(parsed, "dd/MM/yyyy"));
        view.put("st", first(visit, "st", "status"));
        view.put("sc", first(visit, "sc", "statusColor"));
        view.put("pa", visit.optDouble("pa", visit.optDouble("payableAmount", 0)));
        view.put("ia", visit.optDouble("ia", visit.optDouble("insuredAmount", 0)));
        return view;
    }

    private Response panelVisit(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONArray visits = backend.data.optJSONArray("panelVisits");
        for (int i = 0; visits != null && i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            String visitNo = visit.optString("visitNo");
            if (visitNo.equals(req.param("visitId")) || visitNo.equals(req.param("recordId"))) {
                return Response.ok(visit);
            }
        }
        return Response.error(404, "Visit not found.");
    }

    // ---- options and benefit balance

    private Response eclaimOptions(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject options = backend.data.optJSONObject("eclaimOptions");
        return options == null ? Response.error(404, "Unable to retrieve benefit list under selected company.") : Response.ok(options);
    }

    private Response benefitBalance(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        String recordId = req.param("recordId");
        JSONObject section = balances(recordId);
        if (section == null) return Response.error(404, null);
        int year = year(req.param("year"));
        JSONArray benefits = new JSONArray();
        JSONArray all = section.optJSONArray("benefits");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject benefit = new JSONObject(all.optJSONObject(i).toString());
            benefit.remove("detail");
            if (!benefit.has("sd")) benefit.put("sd", "01/01/" + year);
            if (!benefit.has("ed")) benefit.put("ed", "31/12/" + year);
            benefits.put(benefit);
        }
        String name = claimant(member, recordId).optString("n");
        return Response.ok(new JSONObject()
                .put("claimantName", name.isEmpty() ? section.optString("claimantName") : name)
                .put("year", String.valueOf(year))
                .put("benefits", benefits));
    }

    private Response benefitBalanceDetail(Request req) throws Exception {
        JSONObject member = member(req);
        if (member == null) return refused(req);
        JSONObject section = balances(req.param("recordId"));
        JSONArray all = section == null ? null : section.optJSONArray("benefits");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject benefit = all.optJSONObject(i);
            if (benefit.optString("ptId").equals(req.param("providerTypeId")) && benefit.optJSONObject("detail") != null) {
                return Response.ok(benefit.optJSONObject("detail"));
            }
        }
        return Response.error(404, "Benefit not found.");
    }

    private JSONObject balances(String recordId) {
        JSONObject balances = backend.data.optJSONObject("benefitBalances");
        if (balances == null) return null;
        JSONObject section = recordId == null ? null : balances.optJSONObject(recordId);
        return section != null ? section : balances.optJSONObject("default");
    }

    // ---- helpers

    private JSONArray claims() {
        return backend.data.optJSONArray("eclaims");
    }

    /** The member's claims that are not deleted. */
    private List<JSONObject> claims(JSONObject member) {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = claims();
        for (int i = 0; i < all.length(); i++) {
            JSONObject claim = all.optJSONObject(i);
            if (claim != null && !claim.optBoolean("deleted") && claim.optString("owner").equalsIgnoreCase(member.optString("nric"))) {
                mine.add(claim);
            }
        }
        return mine;
    }

    private JSONObject claim(JSONObject member, String tx) {
        JSONObject claim = claimWithDeleted(member, tx);
        return claim == null || claim.optBoolean("deleted") ? null : claim;
    }

    private JSONObject claimWithDeleted(JSONObject member, String tx) {
        JSONArray all = claims();
        for (int i = 0; i < all.length(); i++) {
            JSONObject claim = all.optJSONObject(i);
            if (claim != null && claim.optString("tx").equals(tx) && claim.optString("owner").equalsIgnoreCase(member.optString("nric"))) {
                return claim;
            }
        }
        return null;
    }

    /** A claim as the app gets it: without the server's own keys and the files. */
    private static JSONObject view(JSONObject claim) throws Exception {
        JSONObject view = new JSONObject();
        for (Iterator<String> keys = claim.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!Arrays.asList("owner", "rec", "attachments", "deleted").contains(key)) {
                view.put(key, claim.opt(key));
            }
        }
        return view;
    }

    private int nextTransactionNo() {
        int max = 10000;
        JSONArray all = claims();
        for (int i = 0; i < all.length(); i++) {
            try {
                max = Math.max(max, Integer.parseInt(all.optJSONObject(i).optString("tx")));
            } catch (NumberFormatException e) {
                // not numeric
            }
        }
        return max + 1;
    }

    /** {n, ic, cn, rec} of the claimant with this record id: the member for one of their records, else a family member. */
    private static JSONObject claimant(JSONObject member, String recordId) throws Exception {
        JSONObject claimant = new JSONObject();
        JSONArray records = member.optJSONArray("records");
        String firstRecord = "";
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (i == 0) firstRecord = record.optString("memberRecordId");
            if (record.optString("memberRecordId").equals(recordId)) {
                return claimant.put("n", member.optString("name")).put("ic", member.optString("nric"))
                        .put("cn", record.optString("companyName", member.optString("companyName"))).put("rec", recordId);
            }
        }
        JSONArray family = member.optJSONArray("family");
        for (int i = 0; family != null && i < family.length(); i++) {
            JSONObject person = family.optJSONObject(i);
            if (person.optString("id").equals(recordId)) {
                return claimant.put("n", person.optString("n")).put("ic", person.optString("ic"))
                        .put("cn", person.optString("cn", member.optString("companyName"))).put("rec", firstRecord);
            }
        }
        return claimant.put("n", member.optString("name")).put("ic", member.optString("nric"))
                .put("cn", member.optString("companyName")).put("rec", recordId == null ? firstRecord : recordId);
    }

    /** The claim's own fields from a submit or update form. */
    private JSONObject applyFields(JSONObject claim, Map<String, String> f) throws Exception {
        if (f.containsKey("receiptNo")) claim.put("rn", f.get("receiptNo"));
        if (f.containsKey("benefitId")) {
            claim.put("bid", f.get("benefitId"));
            claim.put("bn", optionName("bl", f.get("benefitId")));
        }
        if (f.containsKey("visitDate")) claim.put("vd", f.get("visitDate"));
        if (f.containsKey("diagnosisCode")) {
            claim.put("dc", f.get("diagnosisCode"));
            claim.put("dn", optionName("dl", f.get("diagnosisCode")));
        }
        if (f.containsKey("providerName")) claim.put("pn", f.get("providerName"));
        if (f.containsKey("amount")) claim.put("amt", number(f.get("amount")));
        if (f.containsKey("currency")) claim.put("cur", currencyCode(f.get("currency")));
        if (f.containsKey("remarks")) claim.put("rm", f.get("remarks"));
        if (f.containsKey("gstAmount")) claim.put("gst", number(f.get("gstAmount")));
        if (f.containsKey("includeGST")) claim.put("igst", "true".equalsIgnoreCase(f.get("includeGST")));
        if (f.containsKey("docByMember")) claim.put("docByMember", f.get("docByMember"));
        return claim;
    }

    /** The name of a benefit ("bl": option id) or diagnosis ("dl": code) in eclaimOptions, else "". */
    private String optionName(String list, String id) {
        JSONObject options = backend.data.optJSONObject("eclaimOptions");
        JSONArray items = options == null ? null : options.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if ("dl".equals(list) && item.optString("c").equals(id)) return item.optString("n");
            JSONArray group = item.optJSONArray("ol");
            for (int j = 0; group != null && j < group.length(); j++) {
                if (group.optJSONObject(j).optString("id").equals(id)) return group.optJSONObject(j).optString("n");
            }
        }
        return "";
    }

    /** The currency code for what the app sent (the code, or the spinner's text of an option). */
    private String currencyCode(String sent) {
        JSONObject options = backend.data.optJSONObject("eclaimOptions");
        JSONArray currencies = options == null ? null : options.optJSONArray("cl");
        for (int i = 0; currencies != null && i < currencies.length(); i++) {
            JSONObject currency = currencies.optJSONObject(i);
            if (currency.optString("c").equalsIgnoreCase(sent) || currency.optString("n").equalsIgnoreCase(sent)) {
                return currency.optString("c");
            }
        }
        return sent;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private JSONObject attachment(String tx, int index, Multipart.FilePart file, String type, String remarks, String source) throws Exception {
        String stored = tx + "_" + (System.currentTimeMillis() % 100000) + index + "_" + file.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        return new JSONObject()
                .put("filename", stored)
                .put("original_filename", file.fileName)
                .put("type", type)
                .put("remarks", remarks)
                .put("source", source)
                .put("data", Base64.getEncoder().encodeToString(file.data));
    }

    private static String contentType(String filename) {
        String name = filename.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /** The first non-empty string of the keys, else "". */
    private static String first(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key);
            if (!value.isEmpty() && !json.isNull(key)) return value;
        }
        return "";
    }

    /** "currentYear", "previousYear" or a year number. */
    private static int year(String param) {
        int now = Calendar.getInstance().get(Calendar.YEAR);
        if ("previousYear".equals(param)) return now - 1;
        try {
            return Integer.parseInt(param);
        } catch (Exception e) {
            return now;
        }
    }

    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    private static Date parse(String text, String pattern) {
        if (text == null || text.isEmpty()) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Fills in the seed's relative dates: "-Nd" is N days ago, "Y" in "dd/MM/Y" / "dd/MM/Y-1" this / last year. */
    private void resolveSeedDates() throws Exception {
        String[][] lists = {{"eclaims", "vd", "sd"}, {"visits", "vd", "visitDate"}, {"panelVisits", "visitDate", "mcStartDate"}};
        for (String[] list : lists) {
            JSONArray items = backend.data.optJSONArray(list[0]);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                for (int k = 1; item != null && k < list.length; k++) {
                    if (item.has(list[k])) item.put(list[k], resolveDate(item.optString(list[k])));
                }
            }
        }
    }

    private static String resolveDate(String text) {
        Calendar calendar = Calendar.getInstance();
        if (text.matches("-\\d+d")) {
            calendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(text.substring(1, text.length() - 1)));
            return format(calendar.getTime(), "dd/MM/yyyy");
        }
        if (text.matches("\\d\\d/\\d\\d/Y(-\\d+)?")) {
            int year = calendar.get(Calendar.YEAR) - (text.length() > 7 ? Integer.parseInt(text.substring(8)) : 0);
            return text.substring(0, 6) + year;
        }
        return text;
    }

    /** A minimal valid one-page PDF (Helvetica) showing the lines. */
    static byte[] pdf(List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 72 760 Td 16 TL\n");
        for (String line : lines) {
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    .replaceAll("[^\\x20-\\x7E]", "?")).append(") Tj T*\n");
        }
        content.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A multipart/form-data body as MultipartRequest writes it: file parts, then text parts. */
    static class Multipart {
        static class FilePart {
            String name;
            String fileName;
            byte[] data;
        }

        final Map<String, String> fields = new LinkedHashMap<>();
        final List<FilePart> files = new ArrayList<>();

        Multipart(Request req) {
            String type = req.header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) return;
            String boundary = "--" + type.substring(at + 9).trim().replace("\"", "");
            // ISO-8859-1 keeps every byte as one char, so file data survives the round trip
            String body = new String(req.body, StandardCharsets.ISO_8859_1);
            int start = body.indexOf(boundary);
            while (start >= 0) {
                int from = start + boundary.length();
                if (body.startsWith("--", from)) break;
                int next = body.indexOf("\r\n" + boundary, from);
                if (next < 0) break;
                String part = body.substring(body.startsWith("\r\n", from) ? from + 2 : from, next);
                int split = part.indexOf("\r\n\r\n");
                if (split >= 0) {
                    String headers = part.substring(0, split);
                    String value = part.substring(split + 4);
                    String name = attribute(headers, "name");
                    String fileName = attribute(headers, "filename");
                    if (fileName != null) {
                        FilePart file = new FilePart();
                        file.name = name;
                        file.fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                        file.data = value.getBytes(StandardCharsets.ISO_8859_1);
                        files.add(file);
                    } else if (name != null) {
                        fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    }
                }
                start = next + 2;
            }
        }

        private static String attribute(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }
    }
}

package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * The backend stand-in's account calls (UserAccount): /api/v3/users/* on the portal host and the
 * member data calls /api/v3/family, /api/v3/benefit, /api/v3/openVisit on the clinics host.
 *
 * Programs (data key "programs", served by appLaunch; read by InsuranceProgram.parseJson), one
 * object per program with the keys:
 *   id (int, programId), name, displayName, code, url, newFlow (bool), emailLogin (bool),
 *   loginMode (int, 1 = re-login with the password on start), loginType (int), loginRequired
 *   (bool), loginAgreementRequired (bool), passwordSet (bool), encryptPasswords (bool),
 *   readOnlyProfile (bool), fullMenuEnabled (bool), eclaimsStatus (int), eclaimAvailability (int),
 *   androidEclaim (int, 1 = eClaims on), androidEcard (int, 1 = e-card on), typeId (int).
 *   Missing keys read as "" / false / 0; displayName falls back to name.
 *
 * Members (data key "members", owned here): {nric, password (plain or null = no app password
 *   yet), eclaimPassword (plain or null = not set), dob "yyyy-MM-dd", name, email, contactNo,
 *   countryCode, programId, isDependant, employeeNric (dependants), companyCode, companyName,
 *   allowChat, loginEnabled "Y"|"N", records [{memberRecordId, companyName, companyCode}],
 *   family [{id, t (1 = the member), n, ic, dob "dd/MM/yyyy", cc, cn}], benefit {MemberInfo keys:
 *   n, ic, e, c, bs, s, cc, st, t, ps [{plc, name, no}], gc, valid_at, benefit_list}} and the
 *   optional keys allowLogin, allowVipChat, allowEcard, allowEclaimSubmit,
 *   allowViewBenefitBalance ("Y"|"N", default "Y" but allowVipChat "N"), contactVerified,
 *   restrictOtp, benefitNotAllowed (bool), loginAgreementDate ("yyyy-MM-dd" or null).
 * OTPs: random 4-digit codes (the app's OTP screens take four digits), the last one per member,
 *   printed with backend.log("OTP for <number or email> (<nric>): 1234"); a wrong one gets 400.
 * Countries: data key "countries" [{name, callingCodes}].
 * Visits: addOpenVisit appends {nric, recordId, vn, providerName, visitDate "yyyy-MM-dd", status,
 *   payableAmount, insuredAmount} to data key "visits"; the QR text must name a clinic of data key
 *   "clinics" by its "c" (the whole text, the last path segment, or a c=/clinic= parameter).
 *
 * The account answer (what UserAccount.parseAccount reads): nric, name, email, contactNo,
 * countryCode, dob "yyyy-MM-dd", isDependant, employeeNric, companyCode, companyName, recordId,
 * policyNo, allowChat, allowLogin, loginEnabled, allowVipChat, allowEcard, allowEclaimSubmit,
 * allowViewBenefitBalance, restrictOtp, contactVerified, loginAgreementDate, loginId (the email
 * once the member has an app password, else null), principalCompanyCode (dependants),
 * accessToken (after a login) and, where noted, family, benefit, records.
 *
 * Routes (JSON = JSON body, form = form body or query; "session" = AccessToken header needed):
 *   POST users/login              JSON {email, programId, isDependant, password(enc)} → account+token; 401
 *   POST users/loginAgreement     JSON as login (re-login of email programs) → account+token; 403
 *   GET  users/loginAgreement     session + Basic nric:enc(eClaims password, or dd/MM/yyyy birth date for old flow) → account; 401 "Password incorrect"
 *   GET  users/loginAgreement     ?nric&dob (no session, old-flow verification) → family (+records) (+token when dob matches); 404
 *   GET  users/loginAgreementLocal ?nric&programId → account flags; 404
 *   POST users/addLoginAgreement  session, form {e, p(plain)} → eClaims terms + password → account
 *   POST users/verifyAccount      session, JSON {nric} → account; 409 when the contact is unverified
 *   POST users/register           JSON {nric, dob dd/MM/yyyy, email, contactNo, countryCode, programId, isDependant} → account+token; 409
 *   POST users/registerDependant  form {programid, nric, employee_nric, name, email, contact, dob dd/MM/yyyy, record_id} → account+token; 404/409
 *   POST users/verifyDependant    form {nric, employee_nric, programid, dob dd/MM/yyyy, [record_id]} → account+token (+records),
 *                                 contactNo here = calling code + number; 404/406
 *   POST users/loginDependant     form {nric, employee_nric, programid, [record_id]} → account+token+benefit (+records); 404
 *   POST users/requestOTP         JSON {nric, contactNo, countryCode, ...} → 200 OTP sent / 202 already verified / 409 not on record
 *   POST users/sendSmsOtp         JSON {nric, ...} → OTP to the number on record
 *   POST users/verifyOTP          JSON {otp, nric} → contact verified → account; 400 wrong OTP
 *   POST users/sendEmailOtp       session or {nric} → OTP to the email
 *   POST users/verifyEmail        JSON {otp, nric} → account; 400
 *   POST users/verifySetupOtp     JSON {otp, nric} → account (loginId); 400
 *   GET  users/profile            session → account
 *   POST users/setPassword        session, JSON {password(enc)} → account
 *   POST users/setPasswordExisted session, JSON {password(enc)} → account
 *   POST users/resetPassword      JSON {email, programId, isDependant} → {}; 404
 *   POST users/resetPasswordByNric JSON {nric, programId} → {}; 404
 *   POST users/retrieveUsername   JSON {dob dd/MM/yyyy, contactNo, countryCode, programId, isDependant} → {username}; 404
 *   POST users/changePassword     session, JSON {oldPassword(enc), newPassword(enc)} → {} (new flow: the eClaims password too; no login password: the eClaims one); 409
 *   POST users/changeOldPassword  session, form {password(plain old), p(plain new)} → {} (eClaims password; new flow: the login one too); 409
 *   POST users/changeEmail        session, JSON {email} → account; 409
 *   GET  users/countries          → [{name, callingCodes}]
 *   POST users/sendContactOtp     session, JSON {contactNo, countryCode} → OTP to the new number
 *   POST users/verifyNewContact   session, JSON {otp} → the new number is the member's → account; 400
 *   POST users/verifyContact      session, JSON {otp} → contact verified → account; 400
 *   GET  family                   session, [?recordId] → [{id,t,n,ic,dob,cc,cn}]; 300 [{id,c}] for several records
 *   GET  benefit                  session, [?nric (a family member)] [&recordId] → MemberInfo keys; 300 (own card, several records); 404; 409 "Benefit Scheme is not allowed."
 *   POST openVisit                session, JSON {qrCode, nric, recordId, programId} → the visit; 404 unknown clinic
 */
class UsersApi {

    private static final String USERS = "/api/v3/users/";

    private final BackendServer backend;

    private final SecureRandom random = new SecureRandom();

    /** The last OTP sent to each member (by NRIC); a right verification uses it up. */
    private final Map<String, String> otps = new HashMap<>();

    /** A new contact number waiting for its OTP, by NRIC: {contactNo, countryCode}. */
    private final Map<String, String[]> pendingContacts = new HashMap<>();

    UsersApi(BackendServer backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("POST", USERS + "login", req -> login(req, 401));
        backend.route("POST", USERS + "loginAgreement", req -> login(req, 403));
        backend.route("GET", USERS + "loginAgreement", this::loginAgreement);
        backend.route("GET", USERS + "loginAgreementLocal", this::loginAgreementLocal);
        backend.route("POST", USERS + "addLoginAgreement", this::addLoginAgreement);
        backend.route("POST", USERS + "verifyAccount", this::verifyAccount);
        backend.route("POST", USERS + "register", this::registerMember);
        backend.route("POST", USERS + "registerDependant", this::registerDependant);
        backend.route("POST", USERS + "verifyDependant", this::verifyDependant);
        backend.route("POST", USERS + "loginDependant", this::loginDependant);
        backend.route("POST", USERS + "requestOTP", this::requestOtp);
        backend.route("POST", USERS + "sendSmsOtp", this::sendSmsOtp);
        backend.route("POST", USERS + "verifyOTP", req -> verifyOtp(req, true));
        backend.route("POST", USERS + "sendEmailOtp", this::sendEmailOtp);
        backend.route("POST", USERS + "verifyEmail", req -> verifyOtp(req, false));
        backend.route("POST", USERS + "verifySetupOtp", req -> verifyOtp(req, false));
        backend.route("GET", USERS + "profile", this::profile);
        backend.route("POST", USERS + "setPassword", this::setPassword);
        backend.route("POST", USERS + "setPasswordExisted", this::setPassword);
        backend.route("POST", USERS + "resetPassword", this::resetPassword);
        backend.route("POST", USERS + "resetPasswordByNric", this::resetPasswordByNric);
        backend.route("POST", USERS + "retrieveUsername", this::retrieveUsername);
        backend.route("POST", USERS + "changePassword", this::changePassword);
        backend.route("POST", USERS + "changeOldPassword", this::changeOldPassword);
        backend.route("POST", USERS + "changeEmail", this::changeEmail);
        backend.route("GET", USERS + "countries", req -> BackendServer.Response.ok(array("countries")));
        backend.route("POST", USERS + "sendContactOtp", this::sendContactOtp);
        backend.route("POST", USERS + "verifyNewContact", this::verifyNewContact);
        backend.route("POST", USERS + "verifyContact", this::verifyContact);
        backend.route("GET", "/api/v3/family", this::family);
        backend.route("GET", "/api/v3/benefit", this::benefit);
        backend.route("POST", "/api/v3/openVisit", this::openVisit);
    }

    // ---- logins

    /** Email + password. Wrong ones get the given status (401 for login, 403 for loginAgreement). */
    private BackendServer.Response login(BackendServer.Request req, int refused) throws Exception {
        JSONObject body = req.json();
        String email = body.optString("email").trim();
        int programId = body.optInt("programId");
        JSONObject member = null;
        JSONArray members = array("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject candidate = members.getJSONObject(i);
            if (!email.isEmpty() && candidate.optString("email").equalsIgnoreCase(email)
                    && (programId == 0 || candidate.optInt("programId") == programId)) {
                member = candidate;
            }
        }
        String password = decrypt(body.optString("password"));
        if (member == null || member.isNull("password") || !member.optString("password").equals(password)) {
            return BackendServer.Response.error(refused, "Invalid email or password.");
        }
        return BackendServer.Response.ok(account(member).put("accessToken", backend.issueToken(member)));
    }

    /**
     * With a session: the eClaims login (Basic nric:encrypted eClaims password; an old-flow member
     * may also sign in with the date of birth "dd/MM/yyyy", the password the app keeps after the
     * first-time setup, which the claim calls refuse). Without: the
     * old-flow verification by NRIC, answering the family and the records to choose from; a token
     * only when the date of birth matches.
     */
    private BackendServer.Response loginAgreement(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member != null) {
            String[] basic = basic(req);
            String password = basic == null ? null : decrypt(basic[1]);
            boolean birthDate = !newFlow(member) && member.optString("dob").equals(convert(password, "dd/MM/yyyy", "yyyy-MM-dd"));
            if (!birthDate && (member.isNull("eclaimPassword") || !member.optString("eclaimPassword").equals(password))) {
                return BackendServer.Response.error(401, "Password incorrect");
            }
            return BackendServer.Response.ok(account(member));
        }
        String nric = req.param("nric");
        if (nric == null) return BackendServer.Response.error(401, null);
        member = backend.member(nric);
        if (member == null || member.optBoolean("isDependant")) {
            return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        }
        JSONObject answer = new JSONObject();
        answer.put("family", family(member, null));
        answer.put("records", records(member));
        if (member.optString("dob").equals(req.param("dob"))) {
            answer.put("accessToken", backend.issueToken(member));
        }
        return BackendServer.Response.ok(answer);
    }

    /** Whether the member's programme is on the new (email) flow. */
    private boolean newFlow(JSONObject member) {
        JSONArray programs = array("programs");
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.optJSONObject(i);
            if (program.optInt("id") == member.optInt("programId")) return program.optBoolean("newFlow");
        }
        return false;
    }

    /** The account flags by NRIC (no session). */
    private BackendServer.Response loginAgreementLocal(BackendServer.Request req) throws Exception {
        JSONObject member = backend.member(req.param("nric"));
        if (member == null) return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        JSONObject account = account(member);
        JSONObject flags = new JSONObject();
        for (String key : new String[] {"loginEnabled", "allowLogin", "loginAgreementDate", "allowChat", "allowEcard",
                "allowEclaimSubmit", "allowViewBenefitBalance", "restrictOtp"}) {
            flags.put(key, account.opt(key) == null ? JSONObject.NULL : account.opt(key));
        }
        return BackendServer.Response.ok(flags);
    }

    /** Agrees to the eClaims terms and sets the eClaims password (and the email). */
    private BackendServer.Response addLoginAgreement(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        Map<String, String> form = req.form();
        String password = form.get("p");
        if (password == null || password.isEmpty()) return BackendServer.Response.conflict("Password is required.");
        if (form.get("e") != null && !form.get("e").trim().isEmpty()) member.put("email", form.get("e").trim());
        member.put("eclaimPassword", password);
        member.put("loginAgreementDate", today());
        member.put("allowLogin", "Y");
        return BackendServer.Response.ok(account(member));
    }

    private BackendServer.Response verifyAccount(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) member = backend.member(req.param("nric"));
        if (member == null) return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        if (!member.optBoolean("contactVerified")) {
            return BackendServer.Response.conflict("Your contact number is not verified.");
        }
        return BackendServer.Response.ok(account(member));
    }

    // ---- registration

    /** New-flow registration: updates the member of that NRIC, or adds one. */
    private BackendServer.Response registerMember(BackendServer.Request req) throws Exception {
        JSONObject body = req.json();
        String nric = body.optString("nric").trim();
        String dob = convert(body.optString("dob"), "dd/MM/yyyy", "yyyy-MM-dd");
        if (nric.isEmpty() || dob == null) return BackendServer.Response.conflict("NRIC/Passport and date of birth are required.");
        String email = body.optString("email").trim();
        JSONObject owner = byEmail(email);
        JSONObject member = backend.member(nric);
        if (owner != null && owner != member) return BackendServer.Response.conflict("This email is already registered.");
        if (member == null) {
            member = new JSONObject();
            member.put("nric", nric);
            member.put("password", JSONObject.NULL);
            member.put("eclaimPassword", JSONObject.NULL);
            member.put("dob", dob);
            member.put("name", body.optString("name", nric));
            member.put("programId", body.optInt("programId"));
            member.put("isDependant", body.optBoolean("isDependant"));
            member.put("companyCode", "");
            member.put("companyName", "");
            member.put("allowChat", "N");
            member.put("loginEnabled", "Y");
            member.put("records", new JSONArray());
            member.put("family", new JSONArray());
            array("members").put(member);
            backend.log("Registered member " + nric);
        } else if (!member.optString("dob").equals(dob)) {
            return BackendServer.Response.conflict("The date of birth does not match our records.");
        }
        member.put("email", email);
        member.put("contactNo", body.optString("contactNo"));
        member.put("countryCode", body.optString("countryCode"));
        return BackendServer.Response.ok(account(member).put("accessToken", backend.issueToken(member)));
    }

    /** A dependant's own account, under the principal's records. */
    private BackendServer.Response registerDependant(BackendServer.Request req) throws Exception {
        Map<String, String> form = req.form();
        JSONObject employee = backend.member(form.get("employee_nric"));
        if (employee == null) return BackendServer.Response.error(404, "Employee NRIC/Passport is not found.");
        String nric = form.get("nric") == null ? "" : form.get("nric").trim();
        if (nric.isEmpty()) return BackendServer.Response.conflict("NRIC/Passport is required.");
        if (backend.member(nric) != null) return BackendServer.Response.conflict("An account already exists for this NRIC/Passport.");
        JSONObject member = new JSONObject();
        member.put("nric", nric);
        member.put("password", JSONObject.NULL);
        member.put("eclaimPassword", JSONObject.NULL);
        String dob = convert(form.get("dob"), "dd/MM/yyyy", "yyyy-MM-dd");
        member.put("dob", dob == null ? "" : dob);
        member.put("name", form.get("name") == null ? "" : form.get("name"));
        member.put("email", form.get("email") == null ? "" : form.get("email"));
        // "contact" comes as calling code + number
        String contact = form.get("contact") == null ? "" : form.get("contact").trim();
        String countryCode = employee.optString("countryCode");
        if (!countryCode.isEmpty() && contact.startsWith(countryCode) && contact.length() > countryCode.length() + 6) {
            contact = contact.substring(countryCode.length());
        }
        member.put("contactNo", contact);
        member.put("countryCode", countryCode);
        member.put("programId", form.get("programid") == null ? employee.optInt("programId") : Integer.parseInt(form.get("programid").trim()));
        member.put("isDependant", true);
        member.put("employeeNric", employee.optString("nric"));
        member.put("companyCode", employee.optString("companyCode"));
        member.put("companyName", employee.optString("companyName"));
        member.put("allowChat", employee.optString("allowChat", "N"));
        member.put("loginEnabled", "Y");
        member.put("records", new JSONArray(employee.optJSONArray("records") == null ? "[]" : employee.optJSONArray("records").toString()));
        member.put("family", new JSONArray());
        array("members").put(member);
        backend.log("Registered dependant " + nric + " of " + employee.optString("nric"));
        return BackendServer.Response.ok(account(member).put("accessToken", backend.issueToken(member)));
    }

    /**
     * A dependant's verification: the dependant's account, 406 when the principal lists the
     * dependant but no account exists yet, 404 otherwise.
     */
    private BackendServer.Response verifyDependant(BackendServer.Request req) throws Exception {
        Map<String, String> form = req.form();
        JSONObject employee = backend.member(form.get("employee_nric"));
        if (employee == null) return BackendServer.Response.error(404, "Employee NRIC/Passport is not found.");
        String nric = form.get("nric") == null ? "" : form.get("nric").trim();
        JSONObject member = backend.member(nric);
        if (member == null || !member.optBoolean("isDependant")
                || !member.optString("employeeNric").equalsIgnoreCase(employee.optString("nric"))) {
            JSONArray family = employee.optJSONArray("family");
            for (int i = 0; family != null && i < family.length(); i++) {
                if (family.getJSONObject(i).optString("ic").equalsIgnoreCase(nric)) {
                    return BackendServer.Response.error(406, "Please register an account for this dependant.");
                }
            }
            return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        }
        String dob = convert(form.get("dob"), "dd/MM/yyyy", "yyyy-MM-dd");
        if (dob != null && !dob.equals(member.optString("dob"))) {
            return BackendServer.Response.error(404, "The date of birth does not match our records.");
        }
        JSONObject answer = account(member).put("accessToken", backend.issueToken(member));
        // DepVerifyAccountFragment compares it with calling code + number
        answer.put("contactNo", member.optString("countryCode") + member.optString("contactNo"));
        if (form.get("record_id") == null) answer.put("records", records(member));
        else answer.put("recordId", form.get("record_id"));
        return BackendServer.Response.ok(answer);
    }

    /** A dependant's e-card: the account with the benefit, or the records to choose from. */
    private BackendServer.Response loginDependant(BackendServer.Request req) throws Exception {
        Map<String, String> form = req.form();
        JSONObject member = backend.member(form.get("nric"));
        if (member == null || !member.optBoolean("isDependant")
                || !member.optString("employeeNric").equalsIgnoreCase(form.get("employee_nric") == null ? "" : form.get("employee_nric").trim())) {
            return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        }
        JSONObject answer = account(member).put("accessToken", backend.issueToken(member));
        String recordId = form.get("record_id");
        JSONArray records = records(member);
        if (recordId == null && records.length() > 1) {
            return BackendServer.Response.ok(answer.put("records", records));
        }
        if (member.optBoolean("benefitNotAllowed")) return BackendServer.Response.conflict("Benefit Scheme is not allowed.");
        JSONObject benefit = benefitOf(member, null, recordId);
        if (benefit == null) return BackendServer.Response.error(404, CatalogApi.NOT_APPLICABLE);
        return BackendServer.Response.ok(answer.put("benefit", benefit));
    }

    // ---- OTPs

    /**
     * The old-flow contact check: 202 when the number is the verified one on record, 409 when it
     * is not the number on record, else 200 and an SMS OTP.
     */
    private BackendServer.Response requestOtp(BackendServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject member = backend.member(body.optString("nric"));
        if (member == null) return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        boolean sameNumber = sameContact(member, body.optString("countryCode"), body.optString("contactNo"));
        if (sameNumber && member.optBoolean("contactVerified")) {
            return BackendServer.Response.json(202, new JSONObject());
        }
        if (!sameNumber && !member.optString("contactNo").isEmpty()) {
            return BackendServer.Response.conflict("The contact number is not in your records.");
        }
        pendingContacts.put(key(member), new String[] {body.optString("contactNo"), body.optString("countryCode")});
        sendOtp(member, "+" + body.optString("countryCode") + " " + body.optString("contactNo"));
        return BackendServer.Response.ok(new JSONObject());
    }

    /** An SMS OTP to the number on record. */
    private BackendServer.Response sendSmsOtp(BackendServer.Request req) throws Exception {
        JSONObject member = caller(req);
        if (member == null) return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        sendOtp(member, "+" + member.optString("countryCode") + " " + member.optString("contactNo"));
        return BackendServer.Response.ok(new JSONObject());
    }

    private BackendServer.Response sendEmailOtp(BackendServer.Request req) throws Exception {
        JSONObject member = caller(req);
        if (member == null) return BackendServer.Response.error(401, null);
        if (member.optString("email").isEmpty()) return BackendServer.Response.conflict("No email address is on record.");
        sendOtp(member, member.optString("email"));
        return BackendServer.Response.ok(new JSONObject());
    }

    /** Checks the OTP; an SMS one also verifies the contact number (a pending new one becomes the member's). */
    private BackendServer.Response verifyOtp(BackendServer.Request req, boolean sms) throws Exception {
        JSONObject member = caller(req);
        if (member == null) return BackendServer.Response.error(401, null);
        if (!checkOtp(member, req.param("otp"))) return BackendServer.Response.error(400, "Invalid OTP, please try again.");
        if (sms) {
            String[] contact = pendingContacts.remove(key(member));
            if (contact != null) {
                member.put("contactNo", contact[0]);
                member.put("countryCode", contact[1]);
            }
            member.put("contactVerified", true);
        }
        JSONObject answer = account(member);
        if (backend.authorized(req) == null) answer.put("accessToken", backend.issueToken(member));
        return BackendServer.Response.ok(answer);
    }

    private BackendServer.Response sendContactOtp(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        JSONObject body = req.json();
        if (body.optString("contactNo").trim().isEmpty()) return BackendServer.Response.conflict("Contact number is required.");
        String countryCode = body.optString("countryCode", member.optString("countryCode"));
        pendingContacts.put(key(member), new String[] {body.optString("contactNo").trim(), countryCode});
        sendOtp(member, "+" + countryCode + " " + body.optString("contactNo").trim());
        return BackendServer.Response.ok(new JSONObject());
    }

    private BackendServer.Response verifyNewContact(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        if (!checkOtp(member, req.param("otp"))) return BackendServer.Response.error(400, "Invalid OTP, please try again.");
        String[] contact = pendingContacts.remove(key(member));
        if (contact != null) {
            member.put("contactNo", contact[0]);
            member.put("countryCode", contact[1]);
        }
        member.put("contactVerified", true);
        return BackendServer.Response.ok(account(member));
    }

    private BackendServer.Response verifyContact(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        if (!checkOtp(member, req.param("otp"))) return BackendServer.Response.error(400, "Invalid OTP, please try again.");
        member.put("contactVerified", true);
        return BackendServer.Response.ok(account(member));
    }

    // ---- profile and passwords

    private BackendServer.Response profile(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        return BackendServer.Response.ok(account(member));
    }

    private BackendServer.Response setPassword(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        String password = decrypt(req.json().optString("password"));
        if (password == null || password.isEmpty()) return BackendServer.Response.conflict("Password is required.");
        member.put("password", password);
        backend.log("Password set for " + member.optString("nric"));
        return BackendServer.Response.ok(account(member));
    }

    private BackendServer.Response resetPassword(BackendServer.Request req) throws Exception {
        JSONObject member = byEmail(req.json().optString("email").trim());
        if (member == null) return BackendServer.Response.error(404, "Email is not found.");
        backend.log("Password reset instructions sent to " + member.optString("email"));
        return BackendServer.Response.ok(new JSONObject());
    }

    private BackendServer.Response resetPasswordByNric(BackendServer.Request req) throws Exception {
        JSONObject member = backend.member(req.json().optString("nric"));
        if (member == null) return BackendServer.Response.error(404, "NRIC/Passport is not found.");
        backend.log("eClaims password reset instructions sent to " + member.optString("nric")
                + (member.optString("email").isEmpty() ? "" : " (" + member.optString("email") + ")"));
        return BackendServer.Response.ok(new JSONObject());
    }

    /** The user id (email) of the member with that date of birth and contact number. */
    private BackendServer.Response retrieveUsername(BackendServer.Request req) throws Exception {
        JSONObject body = req.json();
        String dob = convert(body.optString("dob"), "dd/MM/yyyy", "yyyy-MM-dd");
        int programId = body.optInt("programId");
        JSONArray members = array("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.optString("dob").equals(dob)
                    && sameContact(member, body.optString("countryCode"), body.optString("contactNo"))
                    && (programId == 0 || member.optInt("programId") == programId)
                    && !member.optString("email").isEmpty()) {
                return BackendServer.Response.ok(new JSONObject().put("username", member.optString("email")));
            }
        }
        return BackendServer.Response.error(404, "No account matches these details.");
    }

    private BackendServer.Response changePassword(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        JSONObject body = req.json();
        // an old-flow member has no login password: the eClaims one is checked and replaced
        String key = member.isNull("password") ? "eclaimPassword" : "password";
        if (member.isNull(key) || !member.optString(key).equals(decrypt(body.optString("oldPassword")))) {
            return BackendServer.Response.conflict("The current password is incorrect.");
        }
        String password = decrypt(body.optString("newPassword"));
        if (password == null || password.isEmpty()) return BackendServer.Response.conflict("Password is required.");
        member.put(key, password);
        // the app keeps one password for a new-flow member: it signs in to eClaims as well
        if (newFlow(member)) member.put("eclaimPassword", password);
        return BackendServer.Response.ok(new JSONObject());
    }

    /** The eClaims password, sent in plain. */
    private BackendServer.Response changeOldPassword(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        Map<String, String> form = req.form();
        if (member.isNull("eclaimPassword") || !member.optString("eclaimPassword").equals(form.get("password"))) {
            return BackendServer.Response.conflict("The current password is incorrect.");
        }
        if (form.get("p") == null || form.get("p").isEmpty()) return BackendServer.Response.conflict("Password is required.");
        member.put("eclaimPassword", form.get("p"));
        if (newFlow(member)) member.put("password", form.get("p"));
        return BackendServer.Response.ok(new JSONObject());
    }

    private BackendServer.Response changeEmail(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        String email = req.json().optString("email").trim();
        JSONObject owner = byEmail(email);
        if (email.isEmpty() || (owner != null && owner != member)) return BackendServer.Response.conflict("This email is already registered.");
        member.put("email", email);
        return BackendServer.Response.ok(account(member));
    }

    // ---- member data

    private BackendServer.Response family(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        String recordId = req.param("recordId");
        if (recordId != null && recordId.isEmpty()) recordId = null;
        if (recordId == null && records(member).length() > 1) {
            return BackendServer.Response.json(300, records(member));
        }
        return BackendServer.Response.ok(family(member, recordId));
    }

    private BackendServer.Response benefit(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        String recordId = req.param("recordId");
        if (recordId != null && recordId.isEmpty()) recordId = null;
        if (member.optBoolean("benefitNotAllowed")) return BackendServer.Response.conflict("Benefit Scheme is not allowed.");
        String nric = req.param("nric");
        // a dependant's card (nric of a family member) needs no record choice
        boolean ofDependant = nric != null && !nric.trim().isEmpty() && !nric.trim().equalsIgnoreCase(member.optString("nric"));
        if (recordId == null && !ofDependant && records(member).length() > 1) {
            return BackendServer.Response.json(300, records(member));
        }
        JSONObject benefit = benefitOf(member, nric, recordId);
        if (benefit == null) return BackendServer.Response.error(404, CatalogApi.NOT_APPLICABLE);
        return BackendServer.Response.ok(benefit);
    }

    /** A visit at the clinic the QR text names. */
    private BackendServer.Response openVisit(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return BackendServer.Response.error(401, null);
        JSONObject body = req.json();
        JSONObject clinic = clinicOf(body.optString("qrCode"));
        if (clinic == null) return BackendServer.Response.error(404, "Invalid QR Code.");
        if (backend.data.optJSONArray("visits") == null) backend.data.put("visits", new JSONArray());
        String recordId = body.optString("recordId");
        if (recordId.isEmpty() && records(member).length() > 0) recordId = records(member).getJSONObject(0).optString("id");
        JSONObject visit = new JSONObject();
        visit.put("nric", member.optString("nric"));
        visit.put("recordId", recordId);
        visit.put("vn", "OV" + (100000 + random.nextInt(900000)));
        visit.put("providerName", clinic.optString("name", clinic.optString("c")));
        visit.put("visitDate", today());
        visit.put("status", "Open");
        visit.put("payableAmount", 0);
        visit.put("insuredAmount", 0);
        backend.data.getJSONArray("visits").put(visit);
        backend.log("Open visit " + visit.optString("vn") + " for " + member.optString("nric") + " at " + clinic.optString("c"));
        return BackendServer.Response.ok(visit);
    }

    // ---- helpers

    /** The account answer of a member (see the keys at the top). */
    private JSONObject account(JSONObject member) throws Exception {
        JSONObject account = new JSONObject();
        for (String key : new String[] {"nric", "name", "email", "contactNo", "countryCode", "dob", "companyCode", "companyName"}) {
            account.put(key, member.optString(key));
        }
        account.put("isDependant", member.optBoolean("isDependant"));
        account.put("employeeNric", member.optString("employeeNric"));
        JSONArray records = member.optJSONArray("records");
        JSONObject first = records == null || records.length() == 0 ? null : records.getJSONObject(0);
        String recordId = ownRecordId(member);
        account.put("recordId", recordId);
        account.put("policyNo", first == null ? "" : first.optString("companyCode", member.optString("companyCode")));
        account.put("allowChat", member.optString("allowChat", "N"));
        account.put("allowLogin", member.optString("allowLogin", "Y"));
        account.put("loginEnabled", member.optString("loginEnabled", "Y"));
        account.put("allowVipChat", member.optString("allowVipChat", "N"));
        account.put("allowEcard", member.optString("allowEcard", "Y"));
        account.put("allowEclaimSubmit", member.optString("allowEclaimSubmit", "Y"));
        account.put("allowViewBenefitBalance", member.optString("allowViewBenefitBalance", "Y"));
        account.put("restrictOtp", member.optBoolean("restrictOtp"));
        account.put("contactVerified", member.optBoolean("contactVerified"));
        account.put("loginAgreementDate", member.isNull("loginAgreementDate") ? JSONObject.NULL : member.optString("loginAgreementDate"));
        account.put("loginId", member.isNull("password") || member.optString("email").isEmpty() ? JSONObject.NULL : member.optString("email"));
        if (member.optBoolean("isDependant")) {
            JSONObject employee = backend.member(member.optString("employeeNric"));
            account.put("principalCompanyCode", employee == null ? member.optString("companyCode") : employee.optString("companyCode"));
        }
        return account;
    }

    /** The member's company records as [{id, c}]. */
    private static JSONArray records(JSONObject member) throws Exception {
        JSONArray choices = new JSONArray();
        JSONArray records = member.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            choices.put(new JSONObject().put("id", record.optString("memberRecordId")).put("c", record.optString("companyName")));
        }
        return choices;
    }

    /** The member's own record id in the family list (t = 1, or the member's NRIC). */
    private static String ownRecordId(JSONObject member) throws Exception {
        JSONArray family = member.optJSONArray("family");
        for (int i = 0; family != null && i < family.length(); i++) {
            JSONObject person = family.getJSONObject(i);
            if (person.optString("ic").equalsIgnoreCase(member.optString("nric"))) return person.optString("id");
        }
        JSONArray records = member.optJSONArray("records");
        return records == null || records.length() == 0 ? "" : records.getJSONObject(0).optString("memberRecordId");
    }

    /**
     * The family list; the member's own entry carries the chosen record id and company. A member
     * without a family list (a dependant) gets an entry for itself.
     */
    private JSONArray family(JSONObject member, String recordId) throws Exception {
        JSONObject record = record(member, recordId);
        JSONArray result = new JSONArray();
        JSONArray family = member.optJSONArray("family");
        boolean self = false;
        for (int i = 0; family != null && i < family.length(); i++) {
            JSONObject person = new JSONObject(family.getJSONObject(i).toString());
            if (person.optString("ic").equalsIgnoreCase(member.optString("nric"))) {
                self = true;
                if (record != null) {
                    person.put("id", record.optString("memberRecordId"));
                    person.put("cc", record.optString("companyCode", person.optString("cc")));
                    person.put("cn", record.optString("companyName", person.optString("cn")));
                }
            }
            result.put(person);
        }
        if (!self) {
            JSONObject person = new JSONObject();
            person.put("id", record != null ? record.optString("memberRecordId") : ownRecordId(member));
            person.put("t", member.optBoolean("isDependant") ? 2 : 1);
            person.put("n", member.optString("name"));
            person.put("ic", member.optString("nric"));
            String dob = convert(member.optString("dob"), "yyyy-MM-dd", "dd/MM/yyyy");
            person.put("dob", dob == null ? "" : dob);
            person.put("cc", record != null ? record.optString("companyCode") : member.optString("companyCode"));
            person.put("cn", record != null ? record.optString("companyName") : member.optString("companyName"));
            result.put(person);
        }
        return result;
    }

    /** The member's record with that id, the only record when there is one, else null. */
    private static JSONObject record(JSONObject member, String recordId) throws Exception {
        JSONArray records = member.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (recordId != null ? record.optString("memberRecordId").equals(recordId) : records.length() == 1) return record;
        }
        return null;
    }

    /**
     * The e-card of the member, or of the family member with that NRIC, under a record: the
     * member's "benefit" with the person's name and NRIC, the record's company and the time now;
     * null without one.
     */
    private JSONObject benefitOf(JSONObject member, String nric, String recordId) throws Exception {
        JSONObject seed = member.optJSONObject("benefit");
        JSONObject holder = member;
        if (seed == null && member.optBoolean("isDependant")) {
            // a dependant's card is the principal's scheme
            JSONObject employee = backend.member(member.optString("employeeNric"));
            seed = employee == null ? null : employee.optJSONObject("benefit");
        }
        if (seed == null) return null;
        JSONObject benefit = new JSONObject(seed.toString());
        String name = holder.optString("name");
        String ic = holder.optString("nric");
        int type = holder.optBoolean("isDependant") ? 2 : 1;
        if (nric != null && !nric.trim().isEmpty() && !nric.trim().equalsIgnoreCase(ic)) {
            JSONArray family = member.optJSONArray("family");
            JSONObject person = null;
            for (int i = 0; family != null && i < family.length(); i++) {
                if (family.getJSONObject(i).optString("ic").equalsIgnoreCase(nric.trim())) person = family.getJSONObject(i);
            }
            if (person == null) return null;
            name = person.optString("n");
            ic = person.optString("ic");
            type = person.optInt("t", 2);
        }
        benefit.put("n", name);
        benefit.put("ic", ic);
        benefit.put("t", type);
        if (!benefit.has("e")) benefit.put("e", member.optBoolean("isDependant") ? nameOf(member.optString("employeeNric")) : member.optString("name"));
        JSONObject record = record(member, recordId);
        if (record != null) {
            benefit.put("c", record.optString("companyName"));
            benefit.put("cc", record.optString("companyCode", benefit.optString("cc")));
        } else {
            if (!benefit.has("c")) benefit.put("c", member.optString("companyName"));
            if (!benefit.has("cc")) benefit.put("cc", member.optString("companyCode"));
        }
        benefit.put("d", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()));
        return benefit;
    }

    private String nameOf(String nric) {
        JSONObject member = backend.member(nric);
        return member == null ? "" : member.optString("name");
    }

    /** The clinic the QR text names by its code "c", or null. */
    private JSONObject clinicOf(String qrCode) throws Exception {
        String text = qrCode == null ? "" : qrCode.trim();
        String code = text;
        int slash = text.lastIndexOf('/');
        if (slash >= 0 && slash < text.length() - 1) code = text.substring(slash + 1);
        for (String name : new String[] {"c=", "clinic="}) {
            int at = text.indexOf(name);
            if (at >= 0 && (at == 0 || text.charAt(at - 1) == '?' || text.charAt(at - 1) == '&')) {
                code = text.substring(at + name.length()).split("&")[0];
            }
        }
        JSONArray clinics = array("clinics");
        for (int i = 0; i < clinics.length(); i++) {
            JSONObject clinic = clinics.getJSONObject(i);
            String c = clinic.optString("c");
            if (!c.isEmpty() && (c.equalsIgnoreCase(text) || c.equalsIgnoreCase(code))) return clinic;
        }
        return null;
    }

    /** The member a call is for: the session's, else the "nric" the call names. */
    private JSONObject caller(BackendServer.Request req) {
        JSONObject member = backend.authorized(req);
        return member != null ? member : backend.member(req.param("nric"));
    }

    private JSONObject byEmail(String email) {
        JSONArray members = array("members");
        for (int i = 0; !email.isEmpty() && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member.optString("email").equalsIgnoreCase(email)) return member;
        }
        return null;
    }

    private static boolean sameContact(JSONObject member, String countryCode, String contactNo) {
        String number = contactNo == null ? "" : contactNo.replaceAll("[^0-9]", "");
        String code = countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
        String own = member.optString("contactNo").replaceAll("[^0-9]", "");
        String ownCode = member.optString("countryCode").replaceAll("[^0-9]", "");
        return !number.isEmpty() && (own.equals(number) && (code.isEmpty() || code.equals(ownCode)) || own.equals(code + number));
    }

    private void sendOtp(JSONObject member, String to) {
        // four digits: the OTP screens have four one-digit boxes and send the code as a number
        String otp = String.valueOf(1000 + random.nextInt(9000));
        otps.put(key(member), otp);
        backend.log("OTP for " + to + " (" + member.optString("nric") + "): " + otp);
    }

    /** True when the code is the member's last OTP, which is then used up. */
    private boolean checkOtp(JSONObject member, String otp) {
        String expected = otps.get(key(member));
        if (expected == null || otp == null || !expected.equals(otp.trim())) return false;
        otps.remove(key(member));
        return true;
    }

    private static String key(JSONObject member) {
        return member.optString("nric").toUpperCase(Locale.US);
    }

    private String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) return null;
        try {
            return backend.decrypt(encrypted);
        } catch (Exception e) {
            return null;
        }
    }

    /** {user, password} of the Basic Authorization header, or null. */
    private static String[] basic(BackendServer.Request req) {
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

    private JSONArray array(String key) {
        JSONArray array = backend.data.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            try {
                backend.data.put(key, array);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** A date from one pattern to another, or null when it does not parse. */
    private static String convert(String date, String from, String to) {
        if (date == null || date.trim().isEmpty()) return null;
        try {
            SimpleDateFormat in = new SimpleDateFormat(from, Locale.US);
            in.setLenient(false);
            return new SimpleDateFormat(to, Locale.US).format(in.parse(date.trim()));
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}

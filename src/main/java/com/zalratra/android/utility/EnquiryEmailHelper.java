package com.zalratra.android.utility;

import android.content.Intent;

import com.zalratra.android.model.DeviceInfo;
import com.zalratra.android.model.UserAccount;

/**
 * Builds the e-mail intents for enquiries, prefilled with the account's details. Callers wrap them
 * in Intent.createChooser and handle ActivityNotFoundException.
 */
public class EnquiryEmailHelper {

    /**
     * Where account and eCard setup enquiries go.
     */
    public static final String SUPPORT_EMAIL = "enquiry@clinic-group.example";

    /**
     * An account setup enquiry to the support address, with the contact number.
     */
    public static Intent createAccountSetupIntent(UserAccount account, String enquiry) {
        return createIntent(SUPPORT_EMAIL, "Account Setup Enquiry", enquiry, account, true);
    }

    /**
     * As createAccountSetupIntent, without the contact number.
     */
    public static Intent createAccountSetupIntentNoContactNo(UserAccount account, String enquiry) {
        return createIntent(SUPPORT_EMAIL, "Account Setup Enquiry", enquiry, account, false);
    }

    /**
     * An eCard setup enquiry to the support address.
     */
    public static Intent createECardSetupIntent(UserAccount account, String enquiry) {
        return createIntent(SUPPORT_EMAIL, "E-Card Enquiry", enquiry, account, true);
    }

    /**
     * An enquiry with the given text to the given address.
     */
    public static Intent createEnquiryIntent(UserAccount account, String enquiry, String recipient) {
        return createIntent(recipient, "Enquiry", enquiry, account, true);
    }

    /**
     * A general enquiry, without text of its own, to the given address.
     */
    public static Intent createGeneralEnquiryIntent(UserAccount account, String emailAddress) {
        return createIntent(emailAddress, "General Enquiry", null, account, true);
    }

    private static Intent createIntent(String recipient, String subject, String enquiry,
                                       UserAccount account, boolean withContactNo) {
        StringBuilder body = new StringBuilder();
        if (enquiry != null && !enquiry.isEmpty()) {
            body.append(enquiry).append("\n\n");
        }
        body.append("Name: ").append(text(account.name)).append("\n");
        body.append("NRIC: ").append(text(account.nric)).append("\n");
        body.append("Date of Birth: ").append(text(DateUtils.formatDate(account.birthDate, "dd/MM/yyyy"))).append("\n");
        if (withContactNo) {
            body.append("Contact No: ").append(text(account.countryCode)).append(" ").append(text(account.contact)).append("\n");
        }
        body.append("Email: ").append(text(account.email)).append("\n");
        body.append("Company: ").append(text(account.company)).append("\n");
        body.append("Program: ").append(account.program == null ? "" : text(account.program.name)).append("\n");
        body.append("Membership: ").append(account.dependant ? "Dependant" : "Employee").append("\n");
        if (account.dependant) {
            body.append("Employee NRIC: ").append(text(account.employeeNric)).append("\n");
        }
        body.append("Device: ").append(DeviceInfo.toJson()).append("\n");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        return intent;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}

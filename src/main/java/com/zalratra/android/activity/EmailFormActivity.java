/*
 * Collects a member's details in a form, checks them, writes them into a UserAccount and hands an
 * email chooser to the platform, with the message built by EnquiryEmailHelper according to the
 * purpose extra. onCreate reads the account, enquiry, purpose and recipient extras, binds the
 * views and prefills them from the account. The date field and the Next button both route through
 * onClick (and the date field also through onFocusChange) to showDatePicker and sendEmail.
 * sendEmail calls validateForm first and only then copies field values into the account, so the
 * account is left unchanged while any field is invalid. The membership segment switches between
 * employee and dependant fields, which also decides what validateForm requires.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.PlanCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.DatePickerDialogFix;
import com.zalratra.android.utility.EnquiryEmailHelper;

import app.ecard.ErrorDialogFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Calendar;
import java.util.HashMap;

public class EmailFormActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {
    private EditText contactField;
    private EditText companyField;
    private EditText dateOfBirthField;
    private EditText employeeNricField;
    private EditText enquiryInput;
    private LinearLayout employeeNricLayout;
    private LinearLayout enquiryLayout;
    private EditText nameField;
    private EditText nricField;
    private TextView requiredCompanyLabel;
    private Spinner programSpinner;
    private Button nextButton;
    private SegmentedGroup membershipGroup;
    /**
     * Seeds the date picker, starting at today when the activity is created; onDateSet writes the
     * picked day back into it, so reopening the picker starts from the last chosen day.
     */
    private Calendar calendar;

    private UserAccount account;
    private String enquiry;
    /**
     * Selects what sendEmail does: "Email First Time Setup" (also the default when the extra is
     * absent), "Email Ecard Setup" or "Email Generic" each send a different email, while "Email
     * Rating" sends nothing and only returns RESULT_OK.
     */
    private String purpose;
    /**
     * Address used only for the generic enquiry email; the other purposes ignore it.
     */
    private String recipient;
    
    private ArrayAdapter<InsuranceProgram> programAdapter;

    /**
     * Runs on Next: hides the keyboard, validates, copies the trimmed field values into account,
     * starts the chooser for the purpose and finishes. When validateForm fails nothing is written
     * and the activity stays open for correction.
     */
    private void sendEmail(View view) {
    	FlurryAgent.logEvent("EmailFormActivity_NextAction");
    	
    	((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (validateForm()) {
            // Any checked id other than the employee button counts as dependant, including no
            // selection at all.
            account.dependant = membershipGroup.getCheckedRadioButtonId() != R.id.employeeRadioButton;
            account.name = nameField.getText().toString().trim();
            account.nric = nricField.getText().toString().trim();
            account.program = (InsuranceProgram) programSpinner.getSelectedItem();
            account.contact = contactField.getText().toString().trim();
            account.company = companyField.getText().toString().trim();
            // Parsed with the same dd/MM/yyyy pattern the picker uses to fill the field, so a
            // picked date reads back as the same day.
            account.birthDate = DateUtils.parse(dateOfBirthField.getText().toString(), "dd/MM/yyyy");
            // Unlike the other fields, the enquiry text is kept untrimmed.
            enquiry = enquiryInput.getText().toString();
            // Employee NRIC is copied only for dependants; for employees account.employeeNric
            // keeps whatever value came with the extra.
            if (account.dependant) {
                account.employeeNric = employeeNricField.getText().toString().trim();
            }
              // Fills the shared account's company from the form only when it has none yet, so an
              // existing company is not overwritten here; it is then saved unless its program uses
              // the new flow.
              UserAccount account2 = UserAccount.getInstance();
              String company = account2.company;
	            if (company == null
	                    || company.equals(""))
				{
	                account2.company = account.company;
	                if (!account2.program.newFlow) {
	                    account2.save();
	                }
	            }
            
            try 
            {
				// At most one branch sends mail; "Email Rating" matches none and goes straight to
				// the result below.
				if(purpose.equals("Email First Time Setup"))
				{
					// For old-flow programs the account is saved and reset before the setup email
					// is built from it.
					if (!account.program.newFlow) 
					{
			            account.saveAndReset();
			        }
					startActivity(Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntentNoContactNo(account, enquiry), "Email with:"));
				}
				else if(purpose.equals("Email Ecard Setup"))
				{					
			        startActivity(Intent.createChooser(EnquiryEmailHelper.createECardSetupIntent(account, enquiry), "Email with:"));
			    }
				else if(purpose.equals("Email Generic"))
				{
					startActivity(Intent.createChooser(EnquiryEmailHelper.createEnquiryIntent(account, enquiry, recipient), "Email with:"));
			    }
			} 
            catch (ActivityNotFoundException e) {
                ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                if (dialogFragment != null) {
                	dialogFragment.show(getSupportFragmentManager(), "EmailFormActivity");
                }		
            }
            if (purpose.equals("Email Rating")) {
                setResult(RESULT_OK);
            }			
            // Reached after every valid submit, whichever branch ran.
            finish();			
        }
    }

    private void showDatePicker(View view) {
    	FlurryAgent.logEvent("EmailFormActivity_DateOfBirthAction");
    	
	    ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);    	
        
    	ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
    	// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so the dialog opens on the
    	// date held in calendar.
    	DatePickerDialog datePickerDialog = new DatePickerDialogFix(cw, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
            {
            	FlurryAgent.logEvent("EmailFormActivity_SetDateOfBirthAction");
            	
                // monthOfYear is zero-based like Calendar's month, so it passes straight through:
                // 3 March 1990 arrives as (1990, 2, 3) and shows as 03/03/1990.
                calendar.set(year, monthOfYear, dayOfMonth);
                dateOfBirthField.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
            }
        }, this.calendar.get(1), this.calendar.get(2), this.calendar.get(5));
        
    	// The lower bound of 1 January 1900 is set only on Honeycomb or later, where getDatePicker
    	// exists.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		Calendar minDate = Calendar.getInstance();
    		minDate.set(1900, 0, 1,0,0,0);
    		datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
    	}
        datePickerDialog.show();        
   }

    /**
     * Checks the fields in a fixed order and stops at the first problem, showing one
     * non-cancelable alert for it; the shared builder carries the title, icon and Okay button, and
     * each branch sets only the message. Returns true only when every check passes.
     */
    private boolean validateForm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Oops.. Unable to proceed").setIcon(R.drawable.ic_alert_red).setCancelable(false).setPositiveButton("Okay", null);
        if (nameField.getText().toString().trim().equals("")) {
            builder.setMessage("Please enter Name.").create().show();
            return false;
        } else if (nricField.getText().toString().trim().equals("")) {
            builder.setMessage("Please enter NRIC.").create().show();
            return false;
        } else if (membershipGroup.getCheckedRadioButtonId() == R.id.dependantRadioButton && employeeNricField.getText().toString().trim().equals("")) {
            builder.setMessage("Please enter Employee NRIC.").create().show();
            return false;
        } else if (contactField.getText().toString().trim().equals("")) {
            builder.setMessage("Please enter Contact.").create().show();
            return false;
        } else if (contactField.getText().toString().trim().length() < 8) {
            builder.setMessage("Please enter a valid Contact.").create().show();
            return false;
        } else if (membershipGroup.getCheckedRadioButtonId() == R.id.employeeRadioButton && companyField.getText().toString().trim().equals("")) {
            builder.setMessage("Please enter Company.").create().show();
            return false;
        } else if (!dateOfBirthField.getText().toString().trim().equals("")) {
            return true;
        } else {
            builder.setMessage("Please enter Date of Birth.").create().show();
            return false;
        }
    }

    /**
     * Reacts only to the membership group: for dependants it shows the employee NRIC row and hides
     * the required-company label, for employees the reverse, and either way logs the chosen type
     * as a MemberType parameter.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.membershipTypeSegmentedGroup) {
        	HashMap<String, String> articleParams = new HashMap<String, String>();
            if (checkedId == R.id.dependantRadioButton) {
                articleParams.put("MemberType", "Dependant");
            	employeeNricLayout.setVisibility(View.VISIBLE);
                requiredCompanyLabel.setVisibility(View.GONE); //8 = View.GONE
                companyField.setHint("Employee's Company");
            } else {
                articleParams.put("MemberType", "Employee");                
            	employeeNricLayout.setVisibility(View.GONE);
                requiredCompanyLabel.setVisibility(View.VISIBLE); //0 = View.VISIBLE 
                companyField.setHint("Company");
            }
            FlurryAgent.logEvent("EmailFormActivity_MemberTypeAction", articleParams);
        }
    }

    /**
     * The date field and the Next button share this listener; other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dateOfBirthEditText:
            	showDatePicker(view);   	
                break;
            case R.id.nextButton:
                sendEmail(view);
                break;
        }
    }

    /**
     * Reads the extras, binds views, registers listeners, then prefills each field from account;
     * the listeners are registered before the prefill, so setting the membership check can already
     * trigger onCheckedChanged.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_form);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        calendar = Calendar.getInstance();
        Intent intent = getIntent();
        account = (UserAccount) intent.getSerializableExtra("account");
        enquiry = intent.getStringExtra("enquiry");
        purpose = intent.getStringExtra("purpose");
        recipient = intent.getStringExtra("recipient");
        
        // A missing purpose falls back to first-time setup; only the rating purpose changes the
        // title.
        if (purpose == null) {
            purpose = "Email First Time Setup";
        } else if (purpose.equals("Email Rating")) {
            setTitle("Rate Clinic");
        }
        
        membershipGroup = (SegmentedGroup) findViewById(R.id.membershipTypeSegmentedGroup);
        nameField = (EditText) findViewById(R.id.nameEditText);
        nricField = (EditText) findViewById(R.id.nricEditText);
        employeeNricField = (EditText) findViewById(R.id.employeeNricEditText);
        contactField = (EditText) findViewById(R.id.contactEditText);
        companyField = (EditText) findViewById(R.id.companyEditText);
        dateOfBirthField = (EditText) findViewById(R.id.dateOfBirthEditText);
        enquiryInput = (EditText) findViewById(R.id.enquiryEditText);
        requiredCompanyLabel = (TextView) findViewById(R.id.requiredCompanyTextView);
        programSpinner = (Spinner) findViewById(R.id.programSpinner);
        nextButton = (Button) findViewById(R.id.nextButton);
        employeeNricLayout = (LinearLayout) findViewById(R.id.employeeNricLinearLayout);
        enquiryLayout = (LinearLayout) findViewById(R.id.enquiryLinearLayout);
        dateOfBirthField.setOnFocusChangeListener(this);
        dateOfBirthField.setOnClickListener(this);
        membershipGroup.setOnCheckedChangeListener(this);
        nextButton.setOnClickListener(this);
        // The returned instance is discarded; the call comes before reading the static plans list
        // that backs the spinner.
        PlanCollection.getInstance();
        programAdapter = new ArrayAdapter<InsuranceProgram>(this, android.R.layout.simple_list_item_1, PlanCollection.plans) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so drop-down rows use 15sp text.
                view.setTextSize(2, 15f);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Resources r = EmailFormActivity.this.getResources();
                // Converts 8dp to pixels with rounding: density 2.0 gives 16.5, truncated to 16;
                // density 1.5 gives 12.5, so 12.
                int px = (int) (8*r.getDisplayMetrics().density + 0.5f);
                view.setPadding(px, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                view.setTextSize(2, 15f);
                view.setTextColor(EmailFormActivity.this.getResources().getColor(R.color.black));
                return view;
            }
        };
        programSpinner.setAdapter(programAdapter);
        // Restores the membership type from the account; the visibility and hint set below repeat
        // what onCheckedChanged does, so both paths give the same layout.
        membershipGroup.check(account.dependant ? R.id.dependantRadioButton : R.id.employeeRadioButton);
        nameField.setText(account.name);
        nricField.setText(account.nric);
        employeeNricField.setText(account.employeeNric);
        if (account.program != null) {
        	PlanCollection.getInstance();
        	// The spinner position comes from indexOf, which matches account.program against the
        	// plans list by InsuranceProgram.equals.
        	programSpinner.setSelection(PlanCollection.plans.indexOf(account.program));
        }
        // The prefill shows only the stored number, and sendEmail stores the field text back
        // into account.contact.
        contactField.setText(account.contact);
        if (account.dependant) {
        	requiredCompanyLabel.setVisibility(View.GONE);
        	companyField.setHint("Employee's Company");
        } else {
        	requiredCompanyLabel.setVisibility(View.VISIBLE);
        	companyField.setHint("Company");
        }
        companyField.setText(account.company);
        // A missing birth date leaves the field empty, which validateForm will reject until a date
        // is picked.
        dateOfBirthField.setText(account.birthDate == null ? "" : DateUtils.formatDate(account.birthDate, "dd/MM/yyyy"));
        // The rating purpose hides the enquiry box, so its text is not prefilled; sendEmail still
        // reads the hidden field.
        if (purpose.equals("Email Rating")) {
            enquiryLayout.setVisibility(View.GONE);
        } else {
            enquiryInput.setText(enquiry);
        }
    }

    /**
     * Opening the picker on focus as well as on click means the first tap, which only gives the
     * field focus, already shows it.
     */
    public void onFocusChange(View view, boolean hasFocus) {
        if (view.getId() == R.id.dateOfBirthEditText && hasFocus) {            
            showDatePicker(view);
        }
    }

    /**
     * The Up arrow just finishes, like Back, without setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
	
    /**
     * Each start opens a Flurry session and logs the screen view; onStop closes the session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("EmailFormActivity");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}

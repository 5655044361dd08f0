package app.ecard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.SetupAccountActivity;

import java.util.HashMap;

/**
 * Lets the user choose employee, dependant or maid. Each choice sets currentUser.dependant, then
 * program.newFlow picks the verification screen.
 */
public class MembershipTypeFragment extends c.j.a.d_2  {
    private LinearLayout employeeLayout, dependentLayout, maidLayout;


    public MembershipTypeFragment() {
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
    }

    @Override
    public void A0() {
        super.A0();
        FlurryAgent.onStartSession(i());
        FlurryAgent.logEvent("MembershipTypeFragment");
    }

    @Override
    public void B0() {

        super.B0();
        FlurryAgent.onEndSession(i());
    }

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_membership_type, container, false);
        i().setTitle("Membership Type");
        employeeLayout = (LinearLayout)view.findViewById(R.id.membership_type_employee);
        dependentLayout = (LinearLayout)view.findViewById(R.id.membership_type_dependent);
        maidLayout =(LinearLayout)view.findViewById(R.id.membership_type_maid);

        // currentUser.program must be non-null here. The maid option appears only for program 17.
        if (SetupAccountActivity.currentUser.program.programId == 17) {
            maidLayout.setVisibility(View.VISIBLE);
        } else {
            maidLayout.setVisibility(View.GONE);
        }

        employeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All three choices log the same event name and differ only in the
                // "MembershipType" value: Employee, Dependant or Maid.
                HashMap<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("MembershipType", "Employee");
                FlurryAgent.logEvent("MembershipTypeFragment_MembershipTypeAction",eventParams);

                // The flag has to be set before moving on, because later screens read it.
                // PasswordSetupFragment uses it to pick which company code to match.
                SetupAccountActivity.currentUser.dependant = false;
                if (SetupAccountActivity.currentUser.program.newFlow) {
                    c.j.a.d_2 fragment = new VerifyAccountFragment2();
                    c.j.a.o transaction = i().y().b();
                    transaction.l(R.id.fragmentLayout, fragment);
                    transaction.e(null);
                    transaction.g();
                } else {
                    c.j.a.d_2 fragment = new VerifyAccountFragment();
                    c.j.a.o transaction = i().y().b();
                    transaction.l(R.id.fragmentLayout, fragment);
                    transaction.e(null);
                    transaction.g();
                }
            }
        });

        dependentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HashMap<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("MembershipType", "Dependant");
                FlurryAgent.logEvent("MembershipTypeFragment_MembershipTypeAction",eventParams);

                SetupAccountActivity.currentUser.dependant = true;
                // When newFlow is true, all three choices open VerifyAccountFragment2, and only
                // the dependant flag tells them apart.
                if (SetupAccountActivity.currentUser.program.newFlow) {
                    c.j.a.d_2 fragment = new VerifyAccountFragment2();
                    c.j.a.o transaction = i().y().b();
                    transaction.l(R.id.fragmentLayout, fragment);
                    transaction.e(null);
                    transaction.g();
                } else {
                    c.j.a.d_2 fragment = new DepVerifyAccountFragment();
                    c.j.a.o transaction = i().y().b();
                    transaction.l(R.id.fragmentLayout, fragment);
                    transaction.e(null);
                    transaction.g();
                }
            }
        });

        maidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //flurry
                HashMap<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("MembershipType", "Maid");
                FlurryAgent.logEvent("MembershipTypeFragment_MembershipTypeAction",eventParams);


                // A maid counts as non-dependant. Only when newFlow is false does the isMaid
                // argument set a maid apart from an employee on VerifyAccountFragment.
                SetupAccountActivity.currentUser.dependant = false;
                if (SetupAccountActivity.currentUser.program.newFlow) {
                    c.j.a.d_2 fragment = new VerifyAccountFragment2();
                    c.j.a.o transaction = i().y().b();
                    transaction.l(R.id.fragmentLayout, fragment);
                    transaction.e(null);
                    transaction.g();
                } else {
                    c.j.a.d_2 fragment = new VerifyAccountFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isMaid", true);
                    fragment.g1(args);
                    c.j.a.o transaction = i().y().b();
                    transaction.l(R.id.fragmentLayout, fragment);
                    transaction.e(null);
                    transaction.g();
                }
            }
        });

        return view;
    }
}

/*
 * Presents up to three membership choices and sends the user to an account verification screen.
 * Each tap does the same things in order: it logs an analytics event naming the choice, sets the
 * dependant flag on the shared SetupAccountActivity.currentUser, and replaces the content of
 * fragmentLayout with a verification fragment on the back stack. When program.newFlow is true, all
 * three choices go to VerifyAccountFragment2. Otherwise an employee goes to VerifyAccountFragment,
 * a dependent to DepVerifyAccountFragment, and a maid to VerifyAccountFragment with an isMaid
 * argument. The view reads currentUser and its program when it is built, so both must already be
 * set.
 */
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

public class MembershipTypeFragment extends androidx.fragment.app.Fragment  {
    /**
     * These rows are assigned only in onCreateView, and their click listeners are attached there
     * too.
     */
    private LinearLayout employeeLayout, dependentLayout, maidLayout;


    public MembershipTypeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session started here is ended in onStop. The event is logged on every start, so it
        // is logged again each time the fragment becomes visible.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("MembershipTypeFragment");
    }

    @Override
    public void onStop() {

        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_membership_type, container, false);
        // The title is set each time the view is built, including when the user returns to this
        // screen from the back stack.
        getActivity().setTitle("Membership Type");
        employeeLayout = (LinearLayout)view.findViewById(R.id.membership_type_employee);
        dependentLayout = (LinearLayout)view.findViewById(R.id.membership_type_dependent);
        maidLayout =(LinearLayout)view.findViewById(R.id.membership_type_maid);

        // The maid row is shown only when the program id equals 17. Otherwise it is set to GONE,
        // so it takes up no space in the layout.
        if (SetupAccountActivity.currentUser.program.programId == 17) {
            maidLayout.setVisibility(View.VISIBLE);
        } else {
            maidLayout.setVisibility(View.GONE);
        }

        employeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HashMap<String, String> eventParams = new HashMap<String, String>();
                // All three choices log the same event name and differ only in the MembershipType
                // value.
                eventParams.put("MembershipType", "Employee");
                FlurryAgent.logEvent("MembershipTypeFragment_MembershipTypeAction",eventParams);

                // The flag is written on the shared user before navigating, so it is already in
                // place when the next screen is created.
                SetupAccountActivity.currentUser.dependant = false;
                // With newFlow, every choice goes to the same fragment, and only the dependant
                // flag tells them apart.
                if (SetupAccountActivity.currentUser.program.newFlow) {
                    androidx.fragment.app.Fragment fragment = new VerifyAccountFragment2();
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment);
                    // The transaction is added to the back stack, so Back returns to this chooser
                    // instead of leaving the activity.
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    androidx.fragment.app.Fragment fragment = new VerifyAccountFragment();
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        dependentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HashMap<String, String> eventParams = new HashMap<String, String>();
                // The value is logged with the spelling "Dependant", which differs from the row's
                // id.
                eventParams.put("MembershipType", "Dependant");
                FlurryAgent.logEvent("MembershipTypeFragment_MembershipTypeAction",eventParams);

                // This is the only choice that sets dependant to true.
                SetupAccountActivity.currentUser.dependant = true;
                if (SetupAccountActivity.currentUser.program.newFlow) {
                    androidx.fragment.app.Fragment fragment = new VerifyAccountFragment2();
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    // In the old flow, dependents get their own verification fragment.
                    androidx.fragment.app.Fragment fragment = new DepVerifyAccountFragment();
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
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


                // A maid is treated as non-dependant, like an employee. In the old flow, the only
                // difference is the isMaid argument.
                SetupAccountActivity.currentUser.dependant = false;
                if (SetupAccountActivity.currentUser.program.newFlow) {
                    // The new flow receives no argument marking the maid choice.
                    androidx.fragment.app.Fragment fragment = new VerifyAccountFragment2();
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    androidx.fragment.app.Fragment fragment = new VerifyAccountFragment();
                    // Only the maid path passes arguments, so in the old flow the employee path
                    // reaches VerifyAccountFragment with no arguments.
                    Bundle args = new Bundle();
                    args.putBoolean("isMaid", true);
                    fragment.setArguments(args);
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        return view;
    }
}

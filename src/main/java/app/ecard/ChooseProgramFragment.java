/*
 * Lets the user pick an insurance program during account setup and then moves to the next setup
 * screen. loadPrograms builds the spinner list from the shared PlanCollection, and the list always
 * starts with a placeholder whose programId is 0. When the collection is empty, it asks
 * AppLaunchManager for data and builds the list again once plans arrive. Choosing an item writes
 * it into the shared SetupAccountActivity.currentUser, and the Next button reads that choice back.
 * Id 0 shows an alert, id 18 opens TermsOfUseFragment, and any other id opens
 * MembershipTypeFragment.
 */
package app.ecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.AppLaunchManager;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.PlanCollection;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseProgramFragment extends androidx.fragment.app.Fragment {
    private UserAccount account;
    private Activity activity;

    /**
     * Backing list for the spinner. loadPrograms replaces it rather than clearing it, so an
     * ArrayAdapter built earlier keeps the old list until a new adapter is set.
     */
    public ArrayList<InsuranceProgram> programs = new ArrayList<>();
    private Spinner programSpinner;
    private ArrayAdapter<InsuranceProgram> programAdapter;
    private Button nextButton;

    private void loadPrograms() {
        // A fresh list on each call, so repeated loads never stack duplicate plans or
        // placeholders.
        programs = new ArrayList<>();

        // Index 0 holds a placeholder with programId 0. The Next button treats id 0 as "no choice
        // made", and the touch listener treats a list size of 1 as "nothing loaded yet".
        InsuranceProgram program = new InsuranceProgram();
        program.programId = 0;
        program.name = "Select program..";
        programs.add(0, program);

        // With no cached plans, only the placeholder stays in the list. requestAppLaunch fetches
        // the plans asynchronously, and its callback calls this method again.
        if(PlanCollection.getInstance().plans.size()==0){
            requestAppLaunch();
        }else {
            for (InsuranceProgram plan : PlanCollection.getInstance().plans) {
                // Plans whose programId is 4 are left out of the choices.
                if (plan.programId != 4) {
                    programs.add(plan);
                }
            }
        }
        // Rebuilds the adapter only after onCreateView has created one. A call from onAttach runs
        // before any view exists, so there only the list is prepared, and onCreateView hands it to
        // its adapter.
        if (programAdapter != null) {
            programAdapter = new ArrayAdapter<InsuranceProgram>(activity,android.R.layout.simple_list_item_1,programs);
            programSpinner.setAdapter(programAdapter);
        }
    }

    private void requestAppLaunch(){
        // Passes the shared UserAccount. On success the callback below rebuilds the list through
        // loadPrograms.
        AppLaunchManager.checkLatestVersion(UserAccount.getInstance(), null, new ResultCallback() {
            @Override
            public void onStart() {
                Log.d("ChooseProgramFragment", "appLaunchWebService - beforeSend");
            }

            @Override
            public void onResult(Object response, ErrorInfo error) {
                Log.d("ChooseProgramFragment", "appLaunchWebService - onComplete");

                // On error or with no plans, the list keeps only the placeholder; touching the spinner tries again.
                if(error != null || PlanCollection.getInstance().plans.size()==0) {
                    return;
                }
                loadPrograms();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opens an analytics session that is paired with the onEndSession in onStop, then logs
        // this screen as an event.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("ChooseProgramFragment");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("ChooseProgramFragment", "onAttach");

        // Only an Activity context triggers loading. programs is filled here so that onCreateView
        // can give a populated list to its adapter.
        if (context instanceof Activity) {
            loadPrograms();
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_program, container, false);

        getActivity().setTitle("Choose Program");

        // Shared setup-flow user object. The spinner writes its program field and the Next button
        // reads it, so the choice is carried to later setup screens.
        account = SetupAccountActivity.currentUser;

        programSpinner = (Spinner) view.findViewById(R.id.program_spinner);
        nextButton = (Button) view.findViewById(R.id.btNext);

        // Built on the current programs list, which loadPrograms may already have filled during
        // onAttach.
        programAdapter = new ArrayAdapter<InsuranceProgram>( getActivity(),android.R.layout.simple_list_item_1, programs);
        programSpinner.setAdapter(programAdapter);
        programSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View viewInstance, int position, long id) {
                // Stores whatever item is selected, placeholder included, so selecting position 0
                // sets a program with id 0.
                account.program = (InsuranceProgram) parent.getItemAtPosition(position);

                HashMap<String, String> programParam = new HashMap<String, String>();
                // Analytics parameters map the key Program to the chosen program's display name.
                programParam.put("Program", account.program.name);

                FlurryAgent.logEvent("ChooseProgramFragment_ChooseProgram", programParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        programSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // only the placeholder is listed, try loading the programs again
                if(programs.size() == 1){
                  loadPrograms();
                }
                // Returning false leaves the touch unconsumed, so the spinner still opens its
                // dropdown after a reload attempt.
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 is the placeholder, so the user must pick a real program before going on.
                // The Okay button has no listener and simply dismisses the alert.
                if (account.program.programId == 0) {
                    AlertDialog.Builder builderProgram = new AlertDialog.Builder(getActivity());
                    builderProgram.setTitle("Oops.. Unable to proceed")
                            .setIcon(R.drawable.ic_alert_red)
                            .setCancelable(false)
                            .setPositiveButton("Okay", null);

                    AlertDialog alertProgram = builderProgram.setMessage("Please select a program.").create();

                    alertProgram.show();
                } else {
                    FlurryAgent.logEvent("ChooseProgramFragment_NextAction");

                    if(account.program.programId == 18){
                        // program 18, terms of use include instructions
                        String tou_www_path = "https://app.provider.example/v2/app/info/NordiaTOU.html";

                        // perform navigate to terms of use
                        TermsOfUseFragment fragment = TermsOfUseFragment.newInstance(tou_www_path);
                        // Replacing fragmentLayout and adding the transaction to the back stack
                        // lets Back return to this program choice.
                        androidx.fragment.app.FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                        fm.replace(R.id.fragmentLayout, fragment);
                        fm.addToBackStack(null);
                        fm.commit();
                    }else {
                        // other programs, select membership type
                        MembershipTypeFragment fragment = new MembershipTypeFragment();

                        // Same replace-and-back-stack pattern as the terms-of-use branch, so Back
                        // also returns here from the membership step.
                        androidx.fragment.app.FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                        fm.replace(R.id.fragmentLayout, fragment);

                        // add transaction to backstack
                        fm.addToBackStack(null);

                        fm.commit();
                    }
                }
            }
        });

        return view;
    }
}

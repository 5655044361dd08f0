/*
 * Shows the opening screen of account setup: a swipeable pager of screenshots with a dot
 * indicator, a terms-of-use line and checkbox, and a button that moves on to program choice.
 * onCreateView builds and wires every view. The button only moves on while the checkbox is ticked,
 * and otherwise shows an alert. An analytics session opens in onStart and closes in onStop, and
 * events are logged for the screen, the setup tap, terms taps and page swipes. Notification
 * permission is requested while it is not yet granted.
 */
package app.ecard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import app.adapter.ScreenshotPagerAdapter;
import com.zalratra.android.R;
import com.zalratra.android.activity.WebViewActivity;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Registers itself as the pager's page-change listener so that swipes can be logged; only
 * onPageSelected does any work.
 */
public class AccountSetupFragment extends Fragment implements ViewPager.OnPageChangeListener  {

    /**
     * The fragment manager recreates fragments through a public no-argument constructor, so this
     * must stay.
     */
    public AccountSetupFragment() {}

    /**
     * All view fields are assigned in onCreateView and stay null until it has run.
     */
    ScreenshotPagerAdapter setupPagerAdapter;
    ViewPager pager;
    Button setupNowButton;
    TextView touText;

    CheckBox agreementCheckBox;

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session started here is ended in onStop.
        FlurryAgent.onStartSession(this.getActivity());
        FlurryAgent.logEvent("AccountSetupAssistantFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this.getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_account_setup_assistant, container, false);

        this.getActivity().setTitle("Account Setup Assistant");

        setupPagerAdapter = new ScreenshotPagerAdapter(this.getActivity());

        pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(setupPagerAdapter);
        pager.addOnPageChangeListener(this);

        CirclePageIndicator circlePageIndicator =
                (CirclePageIndicator) v.findViewById(R.id.page_control);
        // Binding the indicator to the pager keeps its dots in step with the current page.
        circlePageIndicator.setViewPager(pager);

        this.agreementCheckBox = (CheckBox) v.findViewById(R.id.agreementCheckBox);

        setupNowButton = (Button) v.findViewById(R.id.btSetupNow);
        setupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is read at tap time, so unticking it after a tap blocks the next
                // one.
                if (agreementCheckBox.isChecked()) {
                    FlurryAgent.logEvent("AccountSetupAssistantFragment_SetupNowAction");

                    ChooseProgramFragment newFragment = new ChooseProgramFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.fragmentLayout, newFragment);
                    // Adding to the back stack lets the back key return to this screen instead of
                    // leaving the activity.
                    transaction.addToBackStack(null);

                    // Commit the transaction
                    transaction.commit();
                } else {
                    // The dialog can only be closed with Okay, which has no listener, so the user
                    // stays on this screen.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Oops.. Unable to proceed")
                            .setMessage("Please check that you agree to the Terms of Use.")
                            .setIcon(R.drawable.ic_alert_red)
                            .setCancelable(false)
                            .setPositiveButton("Okay", null)
                            .create()
                            .show();
                }
            }
        });

        // The permission is requested only when not already granted, so returning users with the
        // grant see no prompt.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // You can directly ask for the permission.
            requestPermissions(new String[] {
                    Manifest.permission.POST_NOTIFICATIONS
            }, 237);
        }

        touText = (TextView) v.findViewById(R.id.tvAgreeTOU);
        String mystring = touText.getText().toString();
        SpannableString content = new SpannableString(mystring);
        content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.lightBlue)), mystring.indexOf("Terms of Use"), mystring.indexOf("Terms of Use") + "Terms of Use".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        touText.setText(content);
        // The listener is on the whole TextView, so a tap anywhere on the line opens the terms,
        // not just on the coloured phrase.
        touText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("AccountSetupAssistantFragment_TermsOfUseAction");

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // Title, URL and refresh flag go to the web view activity as extras under these
                // keys.
                Bundle b = new Bundle();
                b.putString("title", "Terms of Use");
                b.putString("url", "https://portal.example/v2/app/info/TOU.html");
                b.putBoolean("allowRefresh", true);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onPageSelected(int i) {
        // Fires once per newly selected page; the other two callbacks are empty but required by
        // the interface.
        FlurryAgent.logEvent("AccountSetupAssistantFragment_SwipeScreenshotAction");
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }
}

/*
 * Drives the home tab: a grid of shortcuts, a swipeable banner carousel, a chat entry with an
 * unread badge, a contact-verification prompt and a migration notice, all read from the shared
 * UserAccount singleton and other singleton collections. onViewCreated finds the views, builds the
 * grid and banners, wires the touch and click handlers and registers three LocalBroadcastManager
 * receivers, which onDestroyView removes again. onResume then rebuilds the grid and refreshes the
 * panels from the current account state. The carousel, chat, verification and migration views are
 * looked up only in portrait, and loadBanners and showMigrationBanner return early in landscape.
 * Grid taps either switch pages of the hosting MainActivity's view pager or start other
 * activities, chosen by tap position and program id.
 */
package app.ecard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ChangeContactActivity;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.ContactUsDetailsActivity;
import com.zalratra.android.activity.HealthInfoListActivity;
import com.zalratra.android.activity.HealthScreeningActivity;
import com.zalratra.android.activity.MHCReactActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MessageListActivity;
import com.zalratra.android.activity.RewardsActivity;
import com.zalratra.android.activity.WebViewActivity;
import com.zalratra.android.model.Banner;
import com.zalratra.android.model.BannerCollection;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.ChatManager;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.MessageCollection;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.view.CustomViewFlipper;
import com.zalratra.android.utility.RequestManager;

import app.adapter.HomeGridAdapter;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends androidx.fragment.app.Fragment {

    /**
     * Holds the matched company's notice text; assigned only when the view is created in portrait.
     */
    private TextView migrationBannerText;
    /**
     * Most recent image view built by loadBanners; each pass of its loop replaces this reference,
     * while the flipper keeps every added view as a child.
     */
    NetworkImageView bannerImage;
    /**
     * Carousel of banner images; assigned only when the view is created in portrait, and
     * loadBanners checks it for null before doing anything.
     */
    private CustomViewFlipper bannerFlipper;
    private LinearLayout migrationBannerLayout;
    /**
     * Gets a click listener from showMigrationBanner only when the matched company allows a
     * download.
     */
    private Button learnMoreButton;
    private GridView gridView;
    /**
     * Replaced on every setupGrid call; null until the first one, which updateUnreadCount checks
     * for.
     */
    private HomeGridAdapter gridAdapter;
    /**
     * Message badge count last copied from MessageCollection and handed to the grid adapter.
     */
    int unreadCount;
    /**
     * Pixel height that keeps the banner3 drawable's aspect ratio at full screen width; computed
     * in onViewCreated.
     */
    int bannerHeight;
    /**
     * Prompt that opens ChangeContactActivity; its visibility is set by updateVerifyPrompt.
     */
    private TextView verifyText;
    private LinearLayout chatLayout;
    private TextView chatText;
    /**
     * Shows the unread chat count; updateChatBadge hides it when the count is zero.
     */
    private TextView chatBadgeView;
    private Boolean initialized = false;
    /**
     * Set true when the carousel is set up and 500 ms after each timed or manual flip, and false
     * right after such a flip.
     */
    private boolean flipPaused;
    /**
     * Shown and hidden together with chatLayout by updateChatPanel.
     */
    private View chatSeparator;

    /**
     * Full list from BannerCollection, unpublished entries included; each image view's id is its
     * index here, and the tap handler maps the current view back to its banner through this list.
     */
    private List<Banner> banners;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Maps screen density to the size suffix appended to a banner image URL. The largest bucket is
     * tested first, so each density lands in exactly one: 2.625 gives "xl", 3.5 gives "xxl" and
     * 1.0 gives "m". Needs an attached activity.
     */
    private String getBannerSuffix () {
        if (getActivity().getResources().getDisplayMetrics().density >= 4) {
            return "xxxl";
        } else if (getActivity().getResources().getDisplayMetrics().density >= 3) {
            return "xxl";
        } else if (getActivity().getResources().getDisplayMetrics().density >= 2) {
            return "xl";
        } else if (getActivity().getResources().getDisplayMetrics().density >= 1.5) {
            return "l";
        } else {
            return "m";
        }
    }

    /**
     * The chat panel is refreshed only after a successful load; on error it stays as it was. onViewCreated
     * calls this only for logged-in, non-dependant users with a non-empty nric.
     */
    private void fetchPolicyInfo() {
        // account.program must be set here, since its programId goes into the request along with
        // the nric.
        UserAccount account = UserAccount.getInstance();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("nric", account.nric);
        params.put("programId", String.valueOf(account.program.programId));
        // The result object itself is not read; on success the panel is redrawn from whatever
        // UserAccount holds at that moment.
        account.fetchLoginAgreementLocal(params, new ResultCallback() {
            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    return;
                }
                updateChatPanel();
            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * Re-sends the dependant login with both NRICs trimmed of surrounding whitespace. It does
     * nothing unless all four checks hold, so non-dependants and accounts without a program never
     * make the call. Its callback ignores the outcome. Called from onResume after a one-second
     * delay and from subscribeReceiver.
     */
    private void postEmployeeNric() {
        UserAccount account = UserAccount.getInstance();
        if (account.nric != null && account.employeeNric != null
                && account.program != null && account.dependant) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("nric", account.nric.trim());
            params.put("employee_nric", account.employeeNric.trim());
            params.put("programid", String.valueOf(account.program.programId));
            Log.d("HomeFragment", params.toString());
            account.loginDependant(params, new BooleanCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object result, boolean success, ErrorInfo error) {

                }
            });
        }
    }

    /**
     * After the messages are fetched, a "reloadBadgeCount" intent, the action badgeReceiver
     * listens for, is sent through LocalBroadcastManager. The sum of the message and chat badge counts is then
     * passed to ShortcutBadger.applyCount. On error the callback ends silently, and an exception from ShortcutBadger.applyCount is only
     * printed.
     */
    private void refreshBadgeCount() {
        // Captured before the asynchronous fetch, so the callback uses the application context and
        // does not call getActivity() later, when the fragment may no longer be attached.
        final Context appContext = getActivity().getApplicationContext();
        MessageCollection.fetchMessages(null, new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    return;
                } else {
                    Intent badgeIntent = new Intent("reloadBadgeCount");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(badgeIntent);
                    try {
                        // Example: 3 unread messages and 2 unread chats put 5 on the launcher
                        // icon.
                        ShortcutBadger.applyCount(appContext, MessageCollection.getInstance().getBadgeCount() + ChatManager.getInstance().getBadgeCount());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Takes no arguments, so the fragment carries no argument bundle; all the state it shows comes
     * from singletons.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Rebuilds the banners and the migration notice only when isAdded() holds.
     */
    private BroadcastReceiver appLaunchReceiver = new BroadcastReceiver() {
        // Both calls below reach getResources(), which needs an attached fragment, so the reload
        // runs only while isAdded() holds.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("HomeFragment", "AppLaunch complete");
            if (isAdded()) {
                loadBanners();
                showMigrationBanner();
            }
        }

    };

    /**
     * Pushes the current message badge count into the grid adapter and redraws the grid, then
     * refreshes the chat badge too. The adapter check skips the grid part if setupGrid has not run
     * yet.
     */
    private void updateUnreadCount() {
        unreadCount = MessageCollection.getInstance().getBadgeCount();
        if (gridAdapter != null) {
            gridAdapter.setUnread(unreadCount);
            gridAdapter.notifyDataSetChanged();
        }

        updateChatBadge();
    }

    /**
     * Fires on the "reloadBadgeCount" action, including the broadcast refreshBadgeCount sends
     * after fetching messages.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUnreadCount();
        }
    };

    /**
     * Each intent matching the filter registered in onViewCreated refreshes the chat panel and repeats the
     * dependant login.
     */
    private BroadcastReceiver subscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChatPanel();
            postEmployeeNric();
        }
    };

    /**
     * Rebuilds the carousel from BannerCollection. It clears existing children so repeated calls
     * from onViewCreated and appLaunchReceiver do not stack duplicates, adds one image per
     * published banner, and starts auto-flipping only when more than one image was added. Returns
     * at once in landscape or when the flipper was never found.
     */
    private void loadBanners() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        if (bannerFlipper != null) {
            bannerFlipper.removeAllViews();
        } else {
            return;
        }

        // Only banners with publish 1 get a view; the others are skipped but keep their index in
        // this list.
        banners = BannerCollection.getInstance().getBanners();

        for(int x = 0; x < banners.size(); x++) {
            if (banners.get(x).getPublish() == 1) {
                // The URL ends with the banner id, the platform segment and the density suffix
                // from getBannerSuffix.
                String imageUrl = "https://app.carewell.example/v2/api/banners/" + banners.get(x).getBannerId() + "/android/"+ getBannerSuffix();

                Log.d("HomeFragment", "imageUrl: " + imageUrl);

                bannerImage = new NetworkImageView(getActivity());
                //set default image to load while fetching network image
                if (banners.get(x).getName().equals("Home")) {
                    bannerImage.setDefaultImageResId(R.drawable.banner3);
                    bannerImage.setImageUrl(imageUrl, RequestManager.imageLoader);
                } else if (banners.get(x).getName().equals("MHC")) {
                    UserAccount account = UserAccount.getInstance();
                    if (account.loggedIn && account.program.programId == 8){
                        bannerImage.setDefaultImageResId(R.drawable.banner_mhc_tm_logo);
                    } else {
                        bannerImage.setDefaultImageResId(R.drawable.banner_mhc_logo);
                        bannerImage.setImageUrl(imageUrl, RequestManager.imageLoader);
                    }
                } else {
                    bannerImage.setImageUrl(imageUrl, RequestManager.imageLoader);
                }
                // The id is the index into banners, not a count of added views: with publish flags
                // 1, 0, 1 the two views get ids 0 and 2. onSingleTapConfirmed uses this id to look
                // the banner up again.
                bannerImage.setId(x);
                bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                bannerFlipper.addView(bannerImage);
            }

        }

        // With two or more images the carousel flips every 2000 ms, sliding in from the right.
        // With one image or none, flipping is stopped so a lone banner stays put.
        if (bannerFlipper.getChildCount() > 1) {
            bannerFlipper.startFlipping();
            bannerFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_right);
            bannerFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_left);
            bannerFlipper.setAutoStart(true);
            bannerFlipper.setFlipInterval(2000);
        } else {
            bannerFlipper.setAutoStart(false);
            bannerFlipper.stopFlipping();
        }
    }

    /**
     * Reads the chat count from ChatManager and shows it in the badge, hiding the badge at zero.
     * Visibility is changed only when it differs, and nothing happens when the badge view was not
     * found.
     */
    private void updateChatBadge() {
        int unreadChats = ChatManager.getInstance().getBadgeCount();
        if (chatBadgeView != null) {
            if (unreadChats == 0) {
                if (chatBadgeView.getVisibility() != View.GONE)
                    chatBadgeView.setVisibility(View.GONE);
            } else {
                chatBadgeView.setText(String.valueOf(unreadChats));
                if (chatBadgeView.getVisibility() != View.VISIBLE)
                    chatBadgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the key and value arrays for the grid by program id (19, 20, or any other case,
     * including logged out) and installs a new adapter seeded with the current message badge
     * count. The click listener in onViewCreated branches on tap position and the same program
     * ids, so the order of entries in each array pair must stay in step with it.
     */
    private void setupGrid() {
        String[] keys = null;
        TypedArray values = null;

        UserAccount account = UserAccount.getInstance();

        // account.program is read only after loggedIn is true, so a logged-out account falls
        // through to the default arrays.
        if (account.loggedIn && account.program.programId == 19) {
            keys = getResources().getStringArray(R.array.home_keys_aviva_malaysia);
            values = getResources().obtainTypedArray(R.array.home_values_aviva_malaysia);
        } else if (account.loggedIn && account.program.programId == 20) {
            keys = getResources().getStringArray(R.array.home_keys_mhc_malaysia);
            values = getResources().obtainTypedArray(R.array.home_values_mhc_malaysia);
        } else {
            keys = getResources().getStringArray(R.array.home_keys);
            values = getResources().obtainTypedArray(R.array.home_values);
        }

        unreadCount = MessageCollection.getInstance().getBadgeCount();
        gridAdapter = new HomeGridAdapter(getActivity(), keys, values, unreadCount);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Shows the chat entry only for a logged-in user whose allowChat is "Y", on API 16 or later.
     * The greeting includes the account name when one is set. The badge is refreshed whichever way
     * the panel goes, and the panel part is skipped when the views were not found.
     */
    private void updateChatPanel() {
        UserAccount account = UserAccount.getInstance();

        if (chatLayout != null) {
            if (account.loggedIn && account.allowChat.equals("Y") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                String chatMessage = "Hi, I'm Zoe! How can I help you today?";
                if (account.name != null)
                    chatMessage = "Hi " + account.name + ", I'm Zoe! How can I help you today?";
                chatText.setText(chatMessage);
                chatLayout.setVisibility(View.VISIBLE);
                chatSeparator.setVisibility(View.VISIBLE);
            } else {
                chatLayout.setVisibility(View.GONE);
                chatSeparator.setVisibility(View.GONE);
            }
        }

        updateChatBadge();
    }

    /**
     * When the program uses the new flow the prompt is always hidden; otherwise it shows for a
     * logged-in user whose contact is unverified. account.program must be non-null here.
     */
    private void updateVerifyPrompt() {
        UserAccount account = UserAccount.getInstance();

        if (verifyText != null) {
            if (account.program.newFlow) {
                verifyText.setVisibility(View.GONE);
            } else {
                if (account.loggedIn && !account.contactVerified) {
                    verifyText.setVisibility(View.VISIBLE);
                } else {
                    verifyText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens an analytics session and logs a view event each time the fragment starts; onStop ends
     * the session, so the two calls stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("HomeFragment");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(getActivity());
    }

    // Shows the notice of the first company matching the user's program and company code
    private void showMigrationBanner() {
        // In landscape the notice views are never looked up, so returning here keeps the method
        // away from unassigned fields.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        UserAccount account = UserAccount.getInstance();

        if (account == null)
            return;

        List<MigrationCompany> migrationCompanies = CompaniesCollection.getInstance().getCompanies();

        // Companies are checked in list order, and the method stops at the first match; the notice
        // is hidden only when no company matched.
        for (final MigrationCompany company : migrationCompanies) {
            if (account.program != null) {
                if (account.program.programId == company.getProgramId()) {
                    if (company.isDisabledHome()) {
                        // A primary member is matched on their own company code, ignoring case. A
                        // dependant needs a benefit record whose company code matches exactly,
                        // case included.
                        if (((!account.dependant) && (company.getCompanyCode().equalsIgnoreCase(account.companyCode))) ||
                                ((account.dependant) && (account.benefit != null) && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {
                            migrationBannerText.setText(company.getDisabledHomeMsg());
                            migrationBannerLayout.setVisibility(View.VISIBLE);
                            // The Learn More button opens the company's store link only when
                            // downloads are enabled for it.
                            if (company.isDisabledHomeDownload()) {
                                learnMoreButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String url = company.getPlaystore();
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(i);
                                    }
                                });
                            }
                            return;
                        }
                    }
                }
            }
        }
        // Reached when nothing matched, including when the company list is empty.
        migrationBannerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looked up through the activity's view hierarchy rather than the fragment's own view. It
        // is set up before the orientation branch, so the grid exists in both orientations.
        gridView = (GridView) getActivity().findViewById(R.id.gridView_home);
        setupGrid();

        int orientation = getResources().getConfiguration().orientation;
        // The banner height scales this drawable to the full screen width: a 720 x 240 drawable on
        // a 1080 px wide screen gives 1080 / 720 * 240 = 360 px. When the drawable cannot be
        // loaded, bannerHeight keeps its previous value and the flipper's layout height is left
        // alone.
        Drawable bannerDrawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.banner3, null);
        if (bannerDrawable != null) {
            int bannerHeightSpecific = (int) (getActivity().getResources().getDisplayMetrics().widthPixels / (float) bannerDrawable.getIntrinsicWidth() * (float) bannerDrawable.getIntrinsicHeight());
            bannerHeight = bannerHeightSpecific;
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Created on the main thread, so the runnables posted to it also run there and may
            // touch views.
            final Handler handler = new Handler();

            flipPaused = true;

            bannerFlipper = view.findViewById(R.id.viewflipper);
            if (bannerDrawable != null) {
                bannerFlipper.getLayoutParams().height = bannerHeight;
            }

            verifyText = view.findViewById(R.id.textViewVerify2FA);

            verifyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ChangeContactActivity.class);
                    intent.putExtra("title", "Verify Contact");
                    startActivity(intent);
                }
            });

            chatBadgeView = view.findViewById(R.id.chat_badge);
            chatText = view.findViewById(R.id.textViewChat);
            chatSeparator = view.findViewById(R.id.chatSeparatorView);
            chatLayout = view.findViewById(R.id.linearLayoutChat);
            chatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlurryAgent.logEvent("HomeFragment_ChatAction");
                    Intent intent = new Intent(getActivity(), MHCReactActivity.class);
                    startActivity(intent);
                }
            });

            // Banners are loaded only after the flipper reference and its height are set, since
            // loadBanners returns early while the flipper is null.
            loadBanners();

            // Posted 500 ms after each flip to set flipPaused back to true.
            final Runnable r = new Runnable() {
                public void run() {
                    flipPaused = true;
                }
            };

            // Posted 2000 ms after a manual swipe: it advances one banner and restarts timed
            // flipping. A NullPointerException here is logged instead of propagating.
            final Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        bannerFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_right);
                        bannerFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_left);

                        bannerFlipper.showNext();
                        bannerFlipper.startFlipping();
                        handler.postDelayed(r, 500);
                        flipPaused = false;
                    } catch (NullPointerException _ex) {
                        Log.e("HomeFragment", _ex.toString());
                    }
                }
            };

            final GestureDetector detector = new GestureDetector(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {

                        // Returning true for the down event lets the touch listener consume it, so
                        // the rest of the gesture reaches the detector for taps and flings.
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent event) {
                            Log.d("HomeFragment", "onSingleTapConfirmed has been called!");
                            // The current view's id is its banner index from loadBanners. A banner
                            // without a web URL ignores the tap; otherwise the URL opens in
                            // WebViewActivity with the banner name as title and refresh allowed.
                            if (bannerFlipper.getCurrentView() != null) {
                                int id = bannerFlipper.getCurrentView().getId();
                                if (banners.get(id).getWebUrl() != null) {
                                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                    Bundle params = new Bundle();
                                    params.putString("url", banners.get(id).getWebUrl());
                                    params.putString("title", banners.get(id).getName());

                                    params.putBoolean("allowRefresh", true);
                                    intent.putExtras(params);
                                    startActivity(intent);
                                }
                            }
                            return super.onSingleTapConfirmed(event);
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2,
                                               float velocityX, float velocityY) {

                            Log.d("HomeFragment", "onFling has been called!");
                            // Thresholds are in pixels and pixels per second. The finger may drift
                            // at most 250 px vertically, must travel more than 120 px horizontally
                            // and must move faster than 200 px/s. Example: a move from x 600 to x
                            // 420 at 900 px/s covers 180 px, counts as a right-to-left swipe and
                            // shows the next banner.
                            final int SWIPE_MIN_DISTANCE = 120;
                            final int SWIPE_MAX_OFF_PATH = 250;
                            final int SWIPE_THRESHOLD_VELOCITY = 200;
                            try {
                                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                                    return false;
                                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                                        && bannerFlipper.getChildCount() > 1) {
                                    Log.d("HomeFragment", "Swipe Right to Left");
                                    // Each manual swipe stops timed flipping, changes the banner
                                    // and reschedules the restart runnable.
                                    handler.postDelayed(r, 500);
                                    flipPaused = false;
                                    bannerFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_right);
                                    bannerFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_left);
                                    bannerFlipper.stopFlipping();
                                    bannerFlipper.showNext();

                                    // Remove scheduled Runnable to stop auto-flip
                                    handler.removeCallbacks(runnable);

                                    // Add again so there will be a delay after manual swipe
                                    handler.postDelayed(runnable, 2000);
                                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                                        && bannerFlipper.getChildCount() > 1) {
                                    Log.d("HomeFragment", "Swipe Left to Right");
                                    // Mirrors the branch above with reversed slide animations,
                                    // moving to the previous banner.
                                    handler.postDelayed(r, 500);
                                    flipPaused = false;
                                    bannerFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_left);
                                    bannerFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_right);
                                    bannerFlipper.stopFlipping();
                                    bannerFlipper.showPrevious();

                                    // Remove scheduled Runnable to stop auto-flip
                                    handler.removeCallbacks(runnable);

                                    // Add again so there will be a delay after manual swipe
                                    handler.postDelayed(runnable, 2000);
                                }
                            } catch (Exception e) {
                            }
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }

                    });

            bannerFlipper.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch on the flipper goes through the detector, and its return value
                    // decides whether the flipper consumes the event.
                    return detector.onTouchEvent(event);
                }
            });

            migrationBannerLayout = view.findViewById(R.id.linearLayoutBannerAIA);
            // The empty listener still makes the layout clickable, so taps on the notice are
            // absorbed instead of reaching views behind it.
            migrationBannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            migrationBannerText = view.findViewById(R.id.textViewBannerAIA);
            learnMoreButton = view.findViewById(R.id.buttonLearnMore);

        }

        // Actions depend on tap position and program id. Positions 0 and 1 always switch the view
        // pager, and the host activity must be a MainActivity for the casts to work.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                UserAccount account = UserAccount.getInstance();

                if (position == 0) {
                    FlurryAgent.logEvent("HomeFragment_ClinicLocatorAction");
                    ((MainActivity) getActivity()).getViewPager().setCurrentItem(1);
                } else if (position == 1) {
                    FlurryAgent.logEvent("HomeFragment_MemberEcardAction");

                    ((MainActivity) getActivity()).getViewPager().setCurrentItem(2);
                } else if (position == 2) {
                    if (account.loggedIn && account.program.programId == 19) { // program 19 gets the health record app instead of e-claims
                        // Both dialog buttons share this listener: the positive button opens the
                        // store page, and the negative one just closes the dialog.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        FlurryAgent.logEvent("HomeFragment_HealthRecordAction");
                                        // Tries the market: scheme first and falls back to the web
                                        // store page when no installed app handles that scheme.
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.carewell.healthrecord"));
                                            startActivity(i);
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.carewell.healthrecord"));
                                            startActivity(i);
                                        }
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.cancel();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The dialog cannot be cancelled, so the user must press one of the two
                        // buttons to close it.
                        builder.setTitle("Download Carewell Health Record App")
                                .setMessage("Download our Carewell Health Record App from Google Play to help you keep track of your health statistics.")
                                .setCancelable(false)
                                .setPositiveButton("Download Now", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener)
                                .create()
                                .show();
                    } else {
                        FlurryAgent.logEvent("HomeFragment_EclaimsPortalAction");
                        ((MainActivity) getActivity()).getViewPager().setCurrentItem(3);
                    }
                } else if (position == 3) {
                    // Programs 19 and 20 get health information at this position; everyone else
                    // gets health screening.
                    if (account.loggedIn && (account.program.programId == 19 || account.program.programId == 20)) {
                        FlurryAgent.logEvent("HomeFragment_HealthInfoAction");
                        Intent intent = new Intent(getActivity(), HealthInfoListActivity.class);
                        startActivity(intent);
                    } else {
                        FlurryAgent.logEvent("HomeFragment_HealthScreeningAction");
                        Intent intent = new Intent(getActivity(), HealthScreeningActivity.class);
                        startActivity(intent);
                    }
                } else if (position == 4) {
                    // Programs 19 and 20 get contact details at this position; everyone else gets
                    // rewards.
                    if (account.loggedIn && (account.program.programId == 19 || account.program.programId == 20)) {
                        FlurryAgent.logEvent("HomeFragment_ContactUsAction");
                        Intent intent = new Intent(getActivity(), ContactUsDetailsActivity.class);
                        intent.putExtra("company", "Carewell Medical Network Pte Ltd\nCarewell Healthcare Pte Ltd");
                        startActivity(intent);
                    } else {
                        FlurryAgent.logEvent("HomeFragment_RewardsAction");
                        Intent intent = new Intent(getActivity(), RewardsActivity.class);
                        startActivity(intent);
                    }
                } else if (position == 5) {
                    // Programs 19 and 20 get the message list here; everyone else gets the same
                    // download dialog that program 19 gets at position 2.
                    if (account.loggedIn && (account.program.programId == 19 || account.program.programId == 20)) {
                        FlurryAgent.logEvent("HomeFragment_NewsAction");
                        Intent intent = new Intent(getActivity(), MessageListActivity.class);
                        startActivity(intent);
                    } else {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        FlurryAgent.logEvent("HomeFragment_HealthRecordAction");
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.carewell.healthrecord"));
                                            startActivity(i);
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.carewell.healthrecord"));
                                            startActivity(i);
                                        }
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.cancel();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Download Carewell Health Record App")
                                .setMessage("Download our Carewell Health Record App from Google Play to help you keep track of your health statistics.")
                                .setCancelable(false)
                                .setPositiveButton("Download Now", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener)
                                .create()
                                .show();
                    }
                } else if (position == 6) {
                    if (account.loggedIn && account.program.programId == 20) {
                        // not offered for program 20
                    } else {
                        FlurryAgent.logEvent("HomeFragment_HealthInfoAction");
                        Intent intent = new Intent(getActivity(), HealthInfoListActivity.class);
                        startActivity(intent);
                    }
                } else if (position == 7) {
                    // Program 20 gets the download dialog at this position; everyone else gets
                    // contact details.
                    if (account.loggedIn && account.program.programId == 20) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        FlurryAgent.logEvent("HomeFragment_HealthRecordAction");
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.carewell.healthrecord"));
                                            startActivity(i);
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.carewell.healthrecord"));
                                            startActivity(i);
                                        }
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.cancel();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Download Carewell Health Record App")
                                .setMessage("Download our Carewell Health Record App from Google Play to help you keep track of your health statistics.")
                                .setCancelable(false)
                                .setPositiveButton("Download Now", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener)
                                .create()
                                .show();
                    } else {
                        FlurryAgent.logEvent("HomeFragment_ContactUsAction");
                        // For program 6, a user whose company (or, for a dependant, whose
                        // benefit's company) is found in CompanyCollection gets the alternative
                        // contact screen, and the handler returns. With no match the loop ends and
                        // the generic contact screen below opens.
                        if (account.program != null && account.program.programId == 6) {
                            List<Company> companies = CompanyCollection.getInstance().getCompanies();
                            for (Company company : companies) {
                                if (((!account.dependant) && (company.getCompanyCode().equals(account.companyCode))) ||
                                        ((account.dependant) && (account.benefit != null) && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {
                                    Intent intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                                    startActivity(intent);
                                    return;
                                } else {
                                    continue;
                                }
                            }
                        }

                        Intent intent = new Intent(getActivity(), ContactUsDetailsActivity.class);
                        intent.putExtra("company", "Carewell Medical Network Pte Ltd\nCarewell Healthcare Pte Ltd");
                        startActivity(intent);
                    }
                } else {
                    // Any position from 8 up opens the message list, except for program 20.
                    if (account.loggedIn && account.program.programId == 20) {
                        // not offered for program 20
                    } else {
                        FlurryAgent.logEvent("HomeFragment_NewsAction");
                        Intent intent = new Intent(getActivity(), MessageListActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // The three receivers registered below are removed in onDestroyView, so each new
        // registration here needs a matching removal there.
        refreshBadgeCount();
        
        // Each filter holds one action string, and a receiver fires only for an exact match of
        // that string.
        IntentFilter appLaunchFilter = new IntentFilter("appLaunchComplete");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((appLaunchReceiver), appLaunchFilter);
        IntentFilter badgeFilter = new IntentFilter("reloadBadgeCount");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((badgeReceiver), badgeFilter);
        IntentFilter subscribeFilter = new IntentFilter("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((subscribeReceiver), subscribeFilter);

        UserAccount account = UserAccount.getInstance();
        // The policy fetch runs only for logged-in primary members with an nric. account.nric must
        // be non-null here, since isEmpty is called on it.
        if (account.loggedIn && !account.nric.isEmpty() && !account.dependant) {
            fetchPolicyInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * getActivity() is still non-null at this point in the lifecycle, which the unregister calls
     * below need.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appLaunchReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(badgeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscribeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item switches the view pager to page 4 and returns true so the event is not
        // passed on; other items go to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            FlurryAgent.logEvent("HomeFragment_SettingsAction");
            ((MainActivity) getActivity()).getViewPager().setCurrentItem(4);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dependant login is deferred by one second on a handler bound to the main thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postEmployeeNric();
            }
        }, 1000);

        // The grid, chat panel, verification prompt and migration notice are rebuilt from the
        // current UserAccount state on each resume, so account changes made while the fragment was
        // away show up on return.
        setupGrid();
        updateChatPanel();
        updateVerifyPrompt();
        showMigrationBanner();
    }
}

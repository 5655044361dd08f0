/*
 * Shows a paged introduction to the chat bot with a circle page indicator, a skip button, and a
 * check button that opens MHCReactActivity. onCreate hides the action bar, binds a
 * ChatbotPagerAdapter to the pager and links the indicator to the pager. The activity itself is
 * the listener for both page changes and button clicks. While scrolling, the check button takes
 * the indicator's place only when the page at index 3 is leftmost.
 */
package com.zalratra.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import app.adapter.ChatbotPagerAdapter;

public class ChatBotIntroActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ChatbotPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private Button checkButton;
    private Button skipButton;

    @Override
    public void onClick(View view) {
        Log.d("ChatBotIntroActivity", String.valueOf(view.getId()));
        switch (view.getId()) {
            case R.id.checkButton:
                Intent i = new Intent(this, MHCReactActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.skipButton:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_bot_intro);
        getSupportActionBar().hide();
        pagerAdapter = new ChatbotPagerAdapter(this);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.page_control);
        pageIndicator.setStrokeColor(Color.LTGRAY);
        pageIndicator.setPageColor(Color.LTGRAY);
        pageIndicator.setViewPager(viewPager);

        checkButton = (Button) findViewById(R.id.checkButton);
        checkButton.setOnClickListener(this);
        skipButton = (Button) findViewById(R.id.skipButton);
        skipButton.setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    /**
     * ViewPager calls this repeatedly during a scroll with the index of the leftmost visible page.
     * The button therefore appears as soon as page 3 is leftmost and is hidden again once
     * scrolling moves left of it. The other two page callbacks are left empty.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position == 3) {
            checkButton.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.GONE);
        } else {
            checkButton.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session opened here is closed in onStop, keeping starts and stops paired.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("ChatBotIntroActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}

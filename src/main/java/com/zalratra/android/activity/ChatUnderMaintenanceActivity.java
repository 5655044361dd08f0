/*
 * Shows a maintenance message with a Close button that logs an event and finishes. Flurry session
 * calls bracket onStart and onStop.
 */
package com.zalratra.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;

/**
 * Shown from a chat notification while the chat is not available. The message comes from the
 * "message" extra; without one the layout's text stays.
 */
public class ChatUnderMaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_under_maintenance);
        setTitle("Chat");

        TextView messageView = (TextView) findViewById(R.id.textView_maintenance_message);
        Button closeButton = (Button) findViewById(R.id.btClose);

        String message = getIntent().getStringExtra("message");
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the screen finishes.
                FlurryAgent.logEvent("ChatUnderMaintenanceActivity_CloseAction");
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("ChatUnderMaintenanceActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}

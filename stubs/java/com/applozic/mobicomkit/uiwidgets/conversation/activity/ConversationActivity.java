package com.applozic.mobicomkit.uiwidgets.conversation.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Applozic's ConversationActivity, the chat screen: no chat is rebuilt. It opens and
 * names the conversation it was opened for (the extra "displayName", else "userId"), or the
 * conversation list when neither is given.
 */
public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String displayName = getIntent().getStringExtra("displayName");
        if (displayName == null) {
            displayName = getIntent().getStringExtra("userId");
        }
        String title = displayName != null ? "Chat with " + displayName : "Conversations";
        setTitle(title);

        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        setContentView(textView);
    }
}

/*
 * Inflates the thanks layout and wires its one done control; nothing is read from the intent and
 * no result is set, so finishing simply reveals the screen below in the task.
 */
package com.evlazo.screens.feedback.activity.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;

/**
 * The thanks screen shown once a feedback reason has been submitted; DONE closes it.
 */
public class FeedbackSubmitActivity extends AppCompatActivity {

    TextView btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_submit);
        // The done control is a TextView in the layout, made clickable by the listener.
        btnDone = (TextView) findViewById(R.id.btn_feedback_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

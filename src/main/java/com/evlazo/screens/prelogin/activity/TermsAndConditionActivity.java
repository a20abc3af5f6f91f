package com.evlazo.screens.prelogin.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evlazo.R;
import com.evlazo.screens.prelogin.fragment.TermsAndConditionsFragment;

/**
 * Shows the terms and the privacy policy, opened from the sign-up screens. The back arrow closes
 * the screen.
 */
public class TermsAndConditionActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Terms & Conditions");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A fresh fragment on every creation: the fragment builds its view only when it has no
        // saved state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content_frame, new TermsAndConditionsFragment())
                .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }
}

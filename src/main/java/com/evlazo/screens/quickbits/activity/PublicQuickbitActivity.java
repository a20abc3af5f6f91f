/*
 * Hosts the quick bits feed. It sets up the toolbar and puts a single QuickBitBaseFragment into
 * the content frame. The fragment's articleId comes from the launching intent's "article_id" long
 * extra, or is -1 when that extra is absent.
 */
package com.evlazo.screens.quickbits.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.evlazo.R;
import com.evlazo.screens.quickbits.fragment.QuickBitBaseFragment;

public class PublicQuickbitActivity extends AppCompatActivity {
    /**
     * The fragment manager is read once, when the field is initialized, and is reused by
     * startTheFragment.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    FrameLayout flContentView;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_quickbit);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        flContentView = (FrameLayout) findViewById(R.id.fl_content_frame);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Quick bits");
        // The fragment is placed after setContentView, so that the fl_content_frame container
        // exists.
        startTheFragment();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startTheFragment() {
        Fragment currentFragment = getQuickBitFragment();
        // replace swaps out anything already in the frame. A recreated activity therefore also
        // gets a fresh fragment built from the current intent.
        fragmentManager.beginTransaction().replace(R.id.fl_content_frame, currentFragment).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }

    private Fragment getQuickBitFragment() {
        QuickBitBaseFragment quickBitBaseFragment = new QuickBitBaseFragment();

        if (getIntent() != null) {

            // Arriving from PublicExamSelectionctivity sets no extra, so articleId is -1 in that
            // case.
            quickBitBaseFragment.articleId = getIntent().getLongExtra("article_id", -1);
        }
        return quickBitBaseFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; the default behaviour from super is kept.
        return super.onCreateOptionsMenu(menu);
    }
}

package com.evlazo.screens.resources.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evlazo.R;
import com.evlazo.screens.resources.fragment.ArticlesFragment;
import com.evlazo.utils.DeviceUtils;

/**
 * The free resources screen of the drawer: hosts ArticlesFragment, which shows the exam's resource
 * page and sets the toolbar title. The back arrow closes the screen.
 */
public class ArticleWebActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // ArticlesFragment sets its title on the support action bar, so the toolbar must be set
        // as the action bar before the fragment resumes.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);

        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content_frame, new ArticlesFragment())
                .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }
}

/*
 * Shows one professor's detail screen: it reads the professor's name, city, image URL and ids from
 * the launching intent, puts the name and city in a custom toolbar view, and hosts a
 * ProfessorDetailFragment that is given the two ids. The professor's picture is fetched separately
 * through SimpleHttpAgent and set on the toolbar's circular icon. While the activity is resumed it
 * listens on the shared event bus: refresh events make the fragment reload its data, and API-error
 * and no-network events bring up the matching dialogs.
 */
package com.evlazo.screens.professor.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ImageResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.professor.fragment.ProfessorDetailFragment;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.MainApplication;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfessorDetailActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView profName, profCity;
    private CircleImageView imageView;
    private ProfessorDetailFragment fragment;
    /**
     * Kept as fields so that a later refresh event can ask the fragment to reload with the same
     * ids it was created with.
     */
    private String professorId, unitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professor_detail);

        // getStringExtra returns null for any extra the caller did not put in the intent.
        String professorName = getIntent().getStringExtra("professorName");
        String professorCity = getIntent().getStringExtra("professorCity");
        final String imageUrl = getIntent().getStringExtra("imageUrl");
        professorId = getIntent().getStringExtra("professorId");
        unitId = getIntent().getStringExtra("unitId");
        // Must run before the toolbar view is added, because loadViews is what assigns the toolbar
        // field.
        loadViews();
        // Inflated with no parent so it can be attached to the toolbar below instead of the
        // activity's own layout.
        View view = LayoutInflater.from(this).inflate(R.layout.professor_toolbar_view, null);

        profName = (TextView) view.findViewById(R.id.prof_name);
        profCity = (TextView) view.findViewById(R.id.prof_city);
        imageView = (CircleImageView) view.findViewById(R.id.prof_icon);
        profName.setText(professorName);
        profCity.setText(professorCity);
        toolbar.addView(view);

        // The fragment gets its ids through an arguments bundle and replaces whatever is in the
        // container.
        fragment = new ProfessorDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putString("professorId", professorId);
        arguments.putString("unitId", unitId);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

        //Segment.Io entry
        Properties properties = new Properties();
        properties.put("Professor Name", professorName);
        SegmentIOUtils.sendScreenEvent(this, "Viewed Professor", properties);

        // When the agent delivers the bitmap it becomes the toolbar icon; on error the message is
        // only logged and the icon keeps whatever the layout gives it.
        SimpleHttpAgent<Bitmap> professorAgent = new SimpleHttpAgent<>(this, imageUrl, new ImageResponseListener() {
            @Override
            public void onResponse(Bitmap image) {
                imageView.setImageBitmap(image);
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int code, String e) {
                Log.e("TAG", e);
            }
        });
        professorAgent.getImage();

    }

    /**
     * setSupportActionBar has to come before getSupportActionBar, which otherwise would have no
     * toolbar-backed action bar to return.
     */
    private void loadViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_clear_white_24dp));
        // The close icon sends a click analytics event and then finishes the activity, returning
        // to the previous screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SegmentIOUtils.sendClickEvent(ProfessorDetailActivity.this, "unit", "click-professor-close", null);
                finish();
            }
        });
    }

    /**
     * The null check covers an event that arrives before onCreate has created the fragment.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        if (fragment != null) fragment.getProfessorDetail(unitId, professorId);
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // checkAndShow is given the framework fragment manager here, while the no-network dialog
        // below uses the support one.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(NoNetEvent noNetEvent) {
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so bus events reach this activity only while
        // it is in the foreground.
        MainApplication.BUS.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
    }
}

/*
 * Lists the classrooms of one unit of a subject inside the app's navigation-drawer shell. A
 * spinner in the toolbar lists the display names of the subject's units. Picking an entry maps the
 * name back to a unit id and fetches that unit's classrooms, which fill a RecyclerView. The unit
 * id is then reused to reload on every resume and on refresh events from the bus. Back navigation
 * does not return to the caller; it restarts the drawer screen on either the dashboard or the
 * study section, depending on the isDashBoard flag.
 */
package com.evlazo.screens.professor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.models.Subject;
import com.evlazo.models.Unit;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.professor.adapter.ProfessorListAdapter;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.sidebar.adapter.NavigationDrawerAdapter;
import com.evlazo.screens.subject.adapter.CustomSpinnerAdapter;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ProfessorListActivity extends BaseActivity {

    private Spinner dropdownSpinner;
    private CustomSpinnerAdapter customSpinnerAdapter;
    private String unitId, selectedUnit;
    private String userExamId;

    private Toolbar toolbar;
    private RecyclerView professorListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProfessorListAdapter professorListAdapter;
    private ProgressBar progressBar;
    private Subject subject;
    private boolean isFirstTime, isDashBoard;
    /**
     * selectedPosition starts at -1. lastPosition records the spinner position that was last
     * loaded, so a report of the same position does not fetch again.
     */
    private int selectedPosition = -1, lastPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database handler is started here if needed, because onCreate reads the user's exam
        // id from it further down.
        if (!DbHandler.isStarted()) {
            DbHandler.getDbHandler();
            DbHandler.start(this);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_unit_or_professor, null, false);

        // Index 0 places the screen content first among the drawer layout's children, so the
        // drawer stays above it.
        drawerLayout.addView(view, 0);
        // The drawer toggle is replaced by an up arrow that routes to the custom onBackPressed.
        mNavigationDrawerFragment.getmDrawerToggle().setDrawerIndicatorEnabled(false);
        mNavigationDrawerFragment.getmDrawerToggle().setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Copied while selectedPosition is still -1, so the first selection reported by the
        // spinner, at any position, counts as new and triggers a load.
        lastPosition = selectedPosition;

        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);
        loadViews();
        mLayoutManager = new LinearLayoutManager(this);
        professorListView.setLayoutManager(mLayoutManager);
        // Must be set before setUnitDropDown, which only applies the preselected unit while this
        // is true.
        isFirstTime = true;
        dropdownSpinner.setVisibility(View.INVISIBLE);


        subject = (Subject) getIntent().getSerializableExtra("subject");
        selectedUnit = getIntent().getStringExtra("selectedUnit");
        // Defaults to true, so a caller that omits the flag is treated as coming from the
        // dashboard.
        isDashBoard = getIntent().getBooleanExtra("isDashBoard", true);

        DbHandler dbHandler = DbHandler.getDbHandler();
        userExamId = dbHandler.getUserData().getExamId();
        setUnitDropDown();

        // Highlights drawer item 1 for the dashboard and item 2 for the study section, matching
        // where onBackPressed will return.
        if (isDashBoard) {
            NavigationDrawerAdapter.selected_item = 1;
        } else
            NavigationDrawerAdapter.selected_item = 2;
        navigationDrawerAdapter.notifyDataSetChanged();

        dropdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lastPosition != position) {
                    lastPosition = position;
                    String unitName = (String) parent.getItemAtPosition(position);
                    SegmentIOUtils.sendClickEvent(ProfessorListActivity.this, "unit", "click-classroom-list", null);

                    // The spinner holds only display names, so the unit is found by comparing
                    // names; the first match wins, and if none matches unitId is left as it was
                    // and nothing loads.
                    for (Unit unit : subject.getUnits()) {
                        if (unit.getDisplayName().equals(unitName)) {
                            unitId = String.valueOf(unit.getId());
                            getClassroomsForUnit();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void loadViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        professorListView = (RecyclerView) findViewById(R.id.recycler_view);
        dropdownSpinner = (Spinner) findViewById(R.id.spinner);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                Intent intent = new Intent(ProfessorListActivity.this, SettingsActivityNew.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the request URL by formatting GET_ALL_CLASSROOMS with the current unitId, so unitId
     * must be set first. The single Unit returned is wrapped in a one-element list for a new
     * adapter; a null response only hides the progress bar and leaves the previous list on screen.
     */
    private void getClassroomsForUnit() {
        progressBar.setVisibility(View.VISIBLE);
        final SimpleHttpAgent<Unit> simpleHttpAgent =
                new SimpleHttpAgent<>(this, MessageFormat.format(UrlConstants.GET_ALL_CLASSROOMS, unitId), new ResponseListener<Unit>() {
                    @Override
                    public void response(Unit response) {
                        progressBar.setVisibility(View.GONE);
                        if (response!=null) {
                            professorListAdapter = new ProfessorListAdapter(ProfessorListActivity.this, Arrays.asList(response), true,
                                    userExamId, new ArrayList<Integer>());
                            professorListView.setAdapter(professorListAdapter);
                            professorListAdapter.notifyDataSetChanged();
                        }
                    }
                }, Unit.class);
        simpleHttpAgent.get();
    }

    /**
     * Fills the spinner from the subject's units in their list order, so positions in the spinner
     * line up with subject.getUnits().
     */
    private void setUnitDropDown() {
        ArrayList<String> stringArrayList = new ArrayList<>();
        for (Unit unit : subject.getUnits()) {
            stringArrayList.add(unit.getDisplayName());
        }
        customSpinnerAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_item, stringArrayList, true);
        dropdownSpinner.setAdapter(customSpinnerAdapter);

        dropdownSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        customSpinnerAdapter.notifyDataSetChanged();
        dropdownSpinner.setVisibility(View.VISIBLE);
        dropdownSpinner.setSelected(true);
        if (isFirstTime) {
            // The position is found by display name; for units named "Algebra" and "Geometry" with
            // selectedUnit "Geometry", the position is 1.
            selectedPosition = customSpinnerAdapter.getPosition(selectedUnit);
            dropdownSpinner.setSelection(selectedPosition);
        }

        // With only one unit there is nothing to choose, so the spinner is disabled and its
        // background, tinted white above, is removed.
        if (stringArrayList.size() == 1) {
            dropdownSpinner.setEnabled(false);
            dropdownSpinner.setBackground(null);
        }
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        // Reloads with the stored unitId, so the unit selected last is fetched again.
        getClassroomsForUnit();
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(NoNetEvent noNetEvent) {
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }


    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
        // unitId stays null until a spinner selection has matched a unit, so only later resumes
        // reload, which refreshes the list after returning from another screen.
        if (unitId != null) getClassroomsForUnit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.BUS.unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Restarts the drawer activity instead of popping back; FLAG_ACTIVITY_CLEAR_TOP removes
        // the activities above an existing instance, and the showFragment extra picks the section
        // that matches the drawer highlight set alongside it.
        Intent intent = new Intent(this, GlobalActivity.class);
        if (isDashBoard) {
            NavigationDrawerAdapter.selected_item = 1;
            intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
        } else {
            NavigationDrawerAdapter.selected_item = 2;
            intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.STUDY));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}

/*
 * Hosts PricingPlansFragment for the exam attempt currently marked selected in the local database.
 * onCreate looks up the selected attempt and closes the screen if none exists. Otherwise it passes
 * the exam id, attempt id, exam name and all stored attempts to the fragment as arguments. While
 * resumed it listens on the application bus: a refresh-needed event shows the no-network dialog, a
 * cancel event closes the activity, and an API error shows the failure fragment. Attempt changes
 * reported through the listener interface go straight to the fragment, and the toolbar title is
 * built from the exam name saved in shared preferences.
 */
package com.evlazo.screens.pricingPlan.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;

import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.CancelRefreshEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.screens.pricingPlan.ToolBarInfo;
import com.evlazo.screens.pricingPlan.events.ExamAttemptSelectedPricingListener;
import com.evlazo.screens.pricingPlan.fragment.PricingPlansFragment;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TypeFaceSpan;

import java.util.ArrayList;
import java.util.List;

public class PricingPlansActivity extends AppCompatActivity implements ToolBarInfo, ExamAttemptSelectedPricingListener {
    private static final String TAG = PricingPlansActivity.class.getSimpleName();

    private Toolbar toolbar;
    private String examName;
    private String examId;
    private String selectedAttemptId;
    private ArrayList<ExamAttempt> allAttemptsArrayList;
    public PricingPlansFragment pricingPlansFragment;


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause limits bus events to the visible screen;
        // the two calls must stay paired.
        MainApplication.BUS.register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MainApplication.BUS.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onRefreshCancel(CancelRefreshEvent cancelRefreshEvent) {
        // A cancelled refresh closes the screen, since there is no data to show.
        finish();
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        if (!DbHandler.isStarted()) {
            DbHandler.start(this);
        }
        // If several attempts are marked selected, the last one in the list wins. If none is
        // selected, the screen closes.
        List<SelectedAttempt> selectedAttemptList = DbHandler.getDbHandler().getSelectedAttempts();

        for (SelectedAttempt selectedAttempt : selectedAttemptList) {
            if (selectedAttempt.getSelected()) {
                examName = selectedAttempt.getExamName();
                examId = selectedAttempt.getExamId();
                selectedAttemptId = selectedAttempt.getExamAttemptId();
            }
        }
        // The return comes before setContentView, so a screen with no selected attempt never
        // builds its layout or fragment.
        if (selectedAttemptId == null) {
            finish();
            return;
        }
        allAttemptsArrayList = new ArrayList<>(DbHandler.getDbHandler().getAllExamAttempts());
        bundle.putString("examId", examId);
        // The stored attempt id is a string, and Long.valueOf throws NumberFormatException if it
        // is not numeric.
        bundle.putLong("attemptId", Long.valueOf(selectedAttemptId));
        bundle.putString("examName", examName);
        bundle.putSerializable("attemptList", allAttemptsArrayList);
        setContentView(R.layout.activity_pricing_plan);
        loadViews();
        DeviceUtils.changeStatusBarColor(this,R.color.status_bar_color);
        pricingPlansFragment = new PricingPlansFragment();
        pricingPlansFragment.setArguments(bundle);
        // The fragment receives its arguments before it is attached, so it can read them when it
        // is created.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, pricingPlansFragment).commit();
    }

    private void loadViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads the exam name that PricingDetailActivity saves after an order; when the key is
        // absent, the title is just "Plans for ".
        SharedPreferences sharedPreferences = getSharedPreferences("selectedExamData",
                Context.MODE_PRIVATE);
        String selectedCategory = sharedPreferences.getString("selectedExamCategory", "");
        String selectedExamName = sharedPreferences.getString("selectedExam", "");
        SpannableString toolTitle = new SpannableString("Plans for " + selectedExamName);
        toolTitle.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY
                        .getFont("fontRegular")),
                0, toolTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(toolTitle);

        return true;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onExamAttemptSelected(ExamAttempt examAttempt) {
        // Reaches the fragment only after onCreate has assigned it, because the field is set
        // there.
        pricingPlansFragment.onExamAttemptSelected(examAttempt);
    }

}

package com.evlazo.screens.sidebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;

import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.classroom.activity.OfflineClassroomActivity;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanPositiveButtonListener;
import com.evlazo.screens.quickbits.activity.PublicQuickbitActivity;
import com.evlazo.screens.sidebar.adapter.NavigationDrawerAdapter;
import com.evlazo.screens.subject.fragment.StudyFragment;
import com.evlazo.utils.MainApplication;

/**
 * The main screen after sign-in. BaseActivity loads the exam and opens the dashboard or the study
 * screen; the "showFragment" extra names the menu option to open instead, and "article_id" opens
 * that quick bit over this screen. It answers the ViewPlanDialog codes of the downloads screen it
 * hosts.
 */
public class GlobalActivity extends BaseActivity implements ViewPlanPositiveButtonListener {

    private static final String TAG = GlobalActivity.class.getSimpleName();

    /**
     * The request code of the date settings screen, matched in onActivityResult.
     */
    private static final int TIME_SETTINGS_REQUEST = 123;

    /**
     * Set once the "showFragment" extra has been applied, so only the first selection, the
     * redirect made by BaseActivity after the exam has loaded, is replaced.
     */
    private boolean showFragmentHandled;

    /**
     * Set while the screen "showFragment" put in the default's place is on its way; once attached
     * it is the first screen, the one Back returns to.
     */
    private boolean requestedIsFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A quick bit notification for a signed-in user carries the bit's id; the bit opens over
        // the main screen.
        long articleId = getIntent().getLongExtra("article_id", -1);
        if (articleId > 0) {
            Intent quickBitIntent = new Intent(this, PublicQuickbitActivity.class);
            quickBitIntent.putExtra("article_id", articleId);
            startActivity(quickBitIntent);
        }
    }

    /**
     * The first call comes from BaseActivity once the exam has loaded, with the dashboard or the
     * study screen. When the intent names another option in "showFragment", a screen of this
     * activity (dashboard, study, pricing plans, downloads) is shown in its place; an option that
     * opens another screen (resources, feedback, ...) is opened over the default one.
     */
    @Override
    public void onNavigationDrawerItemSelected(String currentSelectedItem) {
        if (showFragmentHandled) {
            super.onNavigationDrawerItemSelected(currentSelectedItem);
            return;
        }
        showFragmentHandled = true;

        String showFragment = getIntent().getStringExtra("showFragment");
        MenuOptions requested = showFragment == null ? null : MenuOptionsMap.getMenuOption(showFragment);
        // A missing or unknown name, or the option already chosen, keeps the default.
        if (requested == null || showFragment.equals(currentSelectedItem)) {
            super.onNavigationDrawerItemSelected(currentSelectedItem);
            return;
        }

        switch (requested) {
            case DASHBOARD:
            case STUDY:
            case PRICING_PLANS:
            case DOWNLOADS:
                requestedIsFirst = true;
                super.onNavigationDrawerItemSelected(showFragment);
                break;
            default:
                super.onNavigationDrawerItemSelected(currentSelectedItem);
                super.onNavigationDrawerItemSelected(showFragment);
                break;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (requestedIsFirst && fragment == currentFragment) {
            requestedIsFirst = false;
            firstFragment = fragment;
            isFirstFragment = true;
        }
    }

    /**
     * Returns true and shows the dialog unless both automatic time and automatic time zone are on.
     */
    public boolean showTimeAlert() {
        boolean timeZone = OfflineClassroomActivity.isAutoTimeZoneEnabled(getApplicationContext());
        boolean time = OfflineClassroomActivity.isAutoTimeEnabled(getApplicationContext());
        Log.d(TAG, "timezone enabled: " + timeZone + " time enabled: " + time);
        boolean timeChanged = !(timeZone && time);

        if (timeChanged) {
            ViewPlanDialog.checkAndShow(getSupportFragmentManager(), "You have tampered the time please select auto in time settings.", "Time Tampered", OfflineClassroomActivity.TIME_TAMPERED, null, null, null, true);
        }
        return timeChanged;
    }

    private void navigateToTimeSettingsScreen() {
        Intent timeSettingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(timeSettingsIntent, TIME_SETTINGS_REQUEST);
    }

    @Override
    public void onPositiveButtonCLicked(int statusCode, Object payload) {
        if (statusCode == OfflineClassroomActivity.EXPORT_CLASSROOM) {
            if (downloadFragment != null) {
                downloadFragment.startExport();
            }
        } else if (statusCode == OfflineClassroomActivity.DELETE_CLASSROOM) {
            if (downloadFragment != null) {
                downloadFragment.deleteSelectedClassrooms(payload);
            }
        } else if (statusCode == OfflineClassroomActivity.TIME_TAMPERED) {
            navigateToTimeSettingsScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rechecks after the date settings screen returns, whatever the result code.
        if (requestCode == TIME_SETTINGS_REQUEST) {
            showTimeAlert();
        }
    }

    /**
     * Back closes the drawer or the subject list first, then returns from any other screen to the
     * first one (dashboard or study), and only then leaves.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else if (!isFirstFragment && firstFragment != null && !firstFragment.isAdded()) {
            currentFragment = firstFragment;
            isFirstFragment = true;
            fragmentManager.beginTransaction().replace(R.id.content_frame, firstFragment).commit();
            // 2 pairs with the study screen and 1 with the dashboard, as in BaseActivity.
            NavigationDrawerAdapter.selected_item = firstFragment instanceof StudyFragment ? 2 : 1;
            if (navigationDrawerAdapter != null) {
                navigationDrawerAdapter.notifyDataSetChanged();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        // Only the main screen's own load is repeated here; until it succeeds there is no exam.
        if (exam == null) {
            getSubjectsForExam();
        }
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Subscribe
    public void onNoNetEvent(NoNetEvent noNetEvent) {
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.BUS.unregister(this);
    }
}

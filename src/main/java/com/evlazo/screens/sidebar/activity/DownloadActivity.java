package com.evlazo.screens.sidebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.evlazo.R;
import com.evlazo.screens.classroom.activity.OfflineClassroomActivity;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomFragment;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanPositiveButtonListener;
import com.evlazo.utils.DeviceUtils;

/**
 * The downloads screen reached without a connection (GO TO DOWNLOADS of the no-network dialog).
 * It hosts DownloadedClassroomFragment, requires automatic time and time zone, and routes the
 * fragment's ViewPlanDialog confirmations by status code.
 */
public class DownloadActivity extends AppCompatActivity implements ViewPlanPositiveButtonListener {

    private static final String TAG = DownloadActivity.class.getSimpleName();

    /**
     * Status codes passed to ViewPlanDialog and received back in onPositiveButtonCLicked.
     */
    public static final int EXPORT_CLASSROOM = 1;
    public static final int DELETE_CLASSROOM = 2;
    public static final int TIME_TAMPERED = 5;

    /**
     * The request code of the date settings screen, matched in onActivityResult.
     */
    private static final int TIME_SETTINGS_REQUEST = 123;

    private Toolbar toolbar;
    private DownloadedClassroomFragment downloadFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Downloads");
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);

        downloadFragment = DownloadedClassroomFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content_frame, downloadFragment)
                .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the prompt returns until both settings are on.
        showTimeAlert();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Returns true and shows the dialog unless both automatic time and automatic time zone are on.
     */
    private boolean showTimeAlert() {
        boolean timeZone = OfflineClassroomActivity.isAutoTimeZoneEnabled(getApplicationContext());
        boolean time = OfflineClassroomActivity.isAutoTimeEnabled(getApplicationContext());
        Log.d(TAG, "timezone enabled: " + timeZone + " time enabled: " + time);
        boolean timeChanged = !(timeZone && time);

        if (timeChanged) {
            ViewPlanDialog.checkAndShow(getSupportFragmentManager(), "You have tampered the time please select auto in time settings.", "Time Tampered", TIME_TAMPERED, null, null, null, true);
        }
        return timeChanged;
    }

    private void navigateToTimeSettingsScreen() {
        Intent timeSettingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(timeSettingsIntent, TIME_SETTINGS_REQUEST);
    }

    @Override
    public void onPositiveButtonCLicked(int statusCode, Object payload) {
        if (statusCode == EXPORT_CLASSROOM) {
            downloadFragment.startExport();
        } else if (statusCode == DELETE_CLASSROOM) {
            downloadFragment.deleteSelectedClassrooms(payload);
        } else if (statusCode == TIME_TAMPERED) {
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
}

/*
 * Shows the downloaded-classrooms screen under a "Downloads" toolbar, with a
 * DownloadedClassroomFragment supplied through setDownloadFragment. Every resume checks that both
 * automatic time and automatic time zone are on; if either is off it shows a TIME_TAMPERED dialog.
 * The positive buttons of the dialogs come back through onPositiveButtonCLicked, which uses the
 * status code to export, delete, or open the date settings. Returning from the settings with
 * request code 123 runs the check again.
 */
package com.evlazo.screens.classroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.evlazo.R;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomFragment;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanPositiveButtonListener;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.TypeFaceSpan;

public class OfflineClassroomActivity extends AppCompatActivity implements ViewPlanPositiveButtonListener {

    /**
     * Null until setDownloadFragment is called, and while it is null export and delete clicks do
     * nothing.
     */
    private DownloadedClassroomFragment downloadFragment;
    Toolbar toolbar;
    /**
     * Status codes passed to ViewPlanDialog and returned in onPositiveButtonCLicked.
     */
    public static final int EXPORT_CLASSROOM = 1;
    public static final int DELETE_CLASSROOM = 2;
    public static final int TIME_TAMPERED = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_classroom);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);

        // The span covers the whole title, from 0 to its length.
        SpannableString spannableString = new SpannableString("Downloads");
        spannableString.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        toolbar.setTitle(spannableString);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // Set to GONE, so it takes no space and takes no clicks.
        fab.setVisibility(View.GONE);
    }

    /**
     * Runs on first display and on every return, including a return from the date settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showTimeAlert();
    }

    /**
     * From API 17 (JELLY_BEAN_MR1) the setting is read from Settings.Global, and before that from
     * Settings.System. A missing value defaults to 0 and counts as off.
     */
    public static boolean isAutoTimeZoneEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return (android.provider.Settings.Global.getInt(
                    context.getContentResolver(),
                    android.provider.Settings.Global.AUTO_TIME_ZONE, 0) > 0);

        return (android.provider.Settings.System.getInt(
                context.getContentResolver(),
                android.provider.Settings.System.AUTO_TIME_ZONE, 0) > 0);
    }

    public static boolean isAutoTimeEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.AUTO_TIME, 0) > 0;
        else
            return Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AUTO_TIME, 0) > 0;
    }


    /**
     * Both settings must be on: automatic time on with automatic zone off still sets timeChanged
     * and shows the dialog.
     */
    private boolean showTimeAlert() {
        boolean timeZone = isAutoTimeZoneEnabled(getApplicationContext());
        boolean time = isAutoTimeEnabled(getApplicationContext());
        Log.d("Time data", "timezone enabled: "+timeZone+" time enabled: "+time);
        boolean timeChanged = true;
        if (timeZone && time){
            timeChanged = false;
        } else {
            timeChanged = true;
        }

        if(timeChanged){
            ViewPlanDialog.checkAndShow(getSupportFragmentManager(), "You have tampered the time please select auto in time settings." , "Time Tampered", TIME_TAMPERED, null, null,null, true);
        }
        return timeChanged;
    }

    /**
     * Request code 123 is what onActivityResult matches to run the check again.
     */
    private void navigateToTimeSettingsScreen() {
        Log.d("Time data", "navigating ");
        Intent timeSettingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(timeSettingsIntent,123);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The payload is used only for delete.
     */
    @Override
    public void onPositiveButtonCLicked(int statusCode, Object payload) {
        if (statusCode == EXPORT_CLASSROOM) {
            if (downloadFragment != null) {
                downloadFragment.startExport();
            }
        } else if(statusCode == DELETE_CLASSROOM) {
            if(downloadFragment != null) {
                downloadFragment.deleteSelectedClassrooms(payload);
            }
        } else if(statusCode == TIME_TAMPERED) {
            navigateToTimeSettingsScreen();
        }
    }

    public DownloadedClassroomFragment getDownloadFragment() {
        return downloadFragment;
    }

    public void setDownloadFragment(DownloadedClassroomFragment downloadFragment) {
        this.downloadFragment = downloadFragment;
    }


    /**
     * onResume also runs after returning, so the check may run twice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            showTimeAlert();
        }
    }


    /**
     * The leave item from menu_class is always hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_class, menu);
        menu.findItem(R.id.action_leave_classroom).setVisible(false);
        return true;
    }

}

package com.evlazo.screens.sidebar.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.evlazo.R;
import com.evlazo.screens.classroom.activity.OfflineClassroomActivity;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomFragment;

/**
 * The downloads screen reached without a connection (GO TO DOWNLOADS of the no-network dialog):
 * OfflineClassroomActivity, which requires automatic time and time zone and routes the
 * fragment's ViewPlanDialog confirmations, with DownloadedClassroomFragment in its content frame.
 */
public class DownloadActivity extends OfflineClassroomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setDownloadFragment(DownloadedClassroomFragment.newInstance());
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content_frame, getDownloadFragment())
                .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }
}

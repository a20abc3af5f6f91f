/*
 * Settings screen that shows SettingsFragment only when WRITE_EXTERNAL_STORAGE is granted, and
 * asks for that permission first when it is missing. The three int constants are request codes,
 * and onRequestPermissionsResult uses them to resume the action that asked: showing the fragment,
 * or importing classrooms through the fragment. The fragment learns whether the device is offline
 * through an "isOffline" argument.
 */
package com.evlazo.screens.classroom.activity.preferences;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.evlazo.R;
import com.evlazo.screens.classroom.fragment.preferences.SettingsFragment;
import com.evlazo.utils.HttpAgent;

public class SettingsActivityNew extends AppCompatActivity {
    /**
     * The values 1, 2 and 3 are distinct so that each permission result can be routed back to the
     * action that requested it.
     */
    public static final int IMPORT_CLASSROOM = 0x000000001;
    public static final int START_SETTINGS = 0x000000002;
    public static final int IMPORT_OLD_CLASSROOM = 0x000000003;

    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        checkandShowSettingsFragment();
    }


    /**
     * The request code comes back in onRequestPermissionsResult, whose switch uses it to choose
     * the follow-up action.
     */
    public void getPermissionRequest(int requestType, String[] permissionArr) {
        ActivityCompat.requestPermissions(this, permissionArr, requestType);
    }

    public void checkandShowSettingsFragment() {
        // When the permission is already granted, the fragment is shown at once; otherwise it is
        // shown later from the START_SETTINGS result.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showSettingsFragment();
        } else {
            getPermissionRequest(START_SETTINGS, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    public void showSettingsFragment() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        settingsFragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        // Defaults to offline, so any exception from the check or the parse leaves it true. For
        // example, "0" means offline, "12" means online, and a non-numeric reply falls into the
        // catch and stays offline.
        boolean isOffline = true;
        try {
            long trafficStatus = Long.parseLong(HttpAgent.checkNetConnection());
            if (trafficStatus <= 0) {
                isOffline = true;
            } else {
                isOffline = false;
            }
        } catch (Exception e) {

        }
        bundle.putBoolean("isOffline", isOffline);
        settingsFragment.setArguments(bundle);
        mFragmentTransaction.add(R.id.base, settingsFragment);
        mFragmentTransaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A non-empty grantResults only means the prompt was answered. The first result is also
        // checked, so each action runs only when the permission was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case IMPORT_CLASSROOM: {
                // If request is cancelled, the result arrays are empty.
                if (settingsFragment != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    settingsFragment.importClassrooms();
                }
                break;
            }
            case START_SETTINGS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    showSettingsFragment();
                break;
            }
            case IMPORT_OLD_CLASSROOM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    settingsFragment.importOldClassrooms();
                break;
            }
        }
    }
}

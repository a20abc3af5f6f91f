/*
 * Routes the user from the start screen once Google Play Services are available, on a task cleared
 * of earlier screens. With no stored UserData it opens MainActivity. With an unverified phone it
 * opens verification when a number is stored and PhoneActivity when none is. With a verified phone
 * it opens the dashboard or exam enrollment, depending on whether any selected attempts are
 * stored. Every resume restarts three background services and registers an empty local receiver
 * for "registrationComplete", which onPause unregisters.
 */
package com.evlazo.screens.prelogin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;
import com.evlazo.gcm.RegistrationIntentService;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.services.AccessLogService;
import com.evlazo.services.NewClassroomMappingService;
import com.evlazo.services.UrlService;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.DeviceUtils;

import java.util.List;

public class StartActivity extends AppCompatActivity {
    private static final String TAG = StartActivity.class.getSimpleName();
    /**
     * Request code used both when asking for permissions and when matching the answer in
     * onRequestPermissionsResult.
     */
    public static final int PHONE_SETTINGS = 1;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code for the Play Services error dialog, matched in onActivityResult to relaunch
     * this screen.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    @Override
    protected void onStart() {
        // onCreate runs before onStart, so this check matters only for later starts; onCreate does
        // its own start before reading user data.
        if (!DbHandler.isStarted())
            DbHandler.start(getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        SegmentIOUtils.sendScreenEvent(this, "Viewed Splash Screen");

        // onReceive is empty, so "registrationComplete" broadcasts are received and ignored.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };

        // When Play Services are missing, nothing below runs. The user either sees the resolution
        // dialog on this screen (onActivityResult starts this again), or the activity finishes.
        if (checkPlayServices()) {
            checkPermissionSettings();
            if (!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            DbHandler dbhandler = DbHandler.getDbHandler();
            UserData userData = dbhandler.getUserData();
            if (userData != null) {
                String displayName;
                // A stored first name "A" with last name "B" gives "A B"; a null last name gives
                // just "A".
                if (userData.getLastName() != null) {
                    displayName = userData.getFirstName() + " " + userData.getLastName();
                } else {
                    displayName = userData.getFirstName();
                }
                // If the five-argument call throws NullPointerException, the user is set up again
                // without the phone number.
                try {
                    SegmentIOUtils.setUpUser(this, displayName,
                            userData.getEmailAddresses(), String.valueOf(userData.getId()), userData.getPhone());
                } catch (NullPointerException e) {
                    SegmentIOUtils.setUpUser(this, displayName,
                            userData.getEmailAddresses(), String.valueOf(userData.getId()));
                }

                // Read once here and used by both the unverified and the verified branches.
                List<SelectedAttempt> selectedAttempts = DbHandler.getDbHandler().getSelectedAttempts();

                if (!userData.isPhoneNumberVerified()) {
                    if (userData.getPhone() != null) {
                        Intent intent = new Intent(StartActivity.this, MobileVerificationActivity.class);
                        intent.putExtra("user_id", String.valueOf(userData.getId()));
                        intent.putExtra("phoneNumber", userData.getPhone());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(StartActivity.this, PhoneActivity.class);
                        // check for exam selection
                        intent.putExtra("examSelected", selectedAttempts.size() > 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } else {
                    if (selectedAttempts.size() > 0) {
                        // Only the dashboard route starts RegistrationIntentService.
                        Intent gcmIntent = new Intent(StartActivity.this, RegistrationIntentService.class);
                        startService(gcmIntent);
                        Intent intent = new Intent(StartActivity.this, GlobalActivity.class);
                        AppUtils.setupUser(userData.getFirstName(), userData.getEmailAddresses());
                        intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        AppUtils.setupUser(userData.getFirstName(), userData.getEmailAddresses());
                        Intent intent = new Intent(StartActivity.this, ExamEnrollmentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }

            } else {
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    private void startUrlService() {
        Intent intent = new Intent(getApplicationContext(), UrlService.class);
        startService(intent);
    }

    /**
     * With READ_PHONE_STATE granted, the registration id is sent at once. Otherwise both
     * permissions are requested together, and the answer arrives in onRequestPermissionsResult
     * under PHONE_SETTINGS.
     */
    public void checkPermissionSettings() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            DeviceUtils.sendRegistrationIdToBackend(this);
        } else {
            getPermissionRequest(PHONE_SETTINGS, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    public void getPermissionRequest(int permissionStatusCode, String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, permissionStatusCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        // The services are started again on every resume, not only on first launch.
        startAccessLogService();
        startClassroomMappingService();
        startUrlService();
    }

    private void startClassroomMappingService() {
        Intent intent = new Intent(getApplicationContext(), NewClassroomMappingService.class);
        startService(intent);
    }

    private void startAccessLogService() {
        Intent intent = new Intent(getApplicationContext(), AccessLogService.class);
        startService(intent);
    }

    @Override
    protected void onPause() {
        // Unregisters the same receiver instance that onResume registered, keeping the two calls
        // balanced across pause and resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable problem shows the dialog and any other
     * problem finishes the activity, and both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from resolving Play Services: a new start screen checks them again and routes the
        // user on.
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PHONE_SETTINGS: {
                // Any non-empty result triggers the send; the values inside grantResults are not
                // inspected.
                if (grantResults.length > 0) {
                    DeviceUtils.sendRegistrationIdToBackend(this);
                }
            }
        }
    }
}

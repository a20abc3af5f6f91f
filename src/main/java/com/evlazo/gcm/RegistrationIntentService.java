package com.evlazo.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.evlazo.R;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.utils.Constants;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;

import java.util.HashMap;

/**
 * Gets this device's GCM token and sends it, with the selected exam, to the backend
 * (USER_TOKEN_UPDATE), so pushes reach the device for that exam. Started after sign-in, exam
 * choice and attempt switch.
 *
 * The token is kept in the GCM_SHARED_PREFERENCE file under PROPERTY_REG_ID;
 * SENT_TOKEN_TO_SERVER there turns true once the backend has accepted it, and
 * REGISTRATION_COMPLETE is broadcast locally when the token is obtained or could not be.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences gcmPreferences = getSharedPreferences(Constants.GCM_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.i(TAG, "GCM registration token obtained");
            gcmPreferences.edit()
                    .putString(Constants.PROPERTY_REG_ID, token)
                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false)
                    .commit();
            sendRegistrationToServer(token, gcmPreferences);
        } catch (Exception e) {
            Log.e(TAG, "failed to obtain the GCM token", e);
            gcmPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).commit();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * PUT {"token", "platform", "examId"}. The exam is the one stored in "selectedExamData"
     * (also for quick-bit users who have not signed in). Errors get no handler, so a 401 for a
     * user without an account does not sign anybody out; the flag then stays false.
     */
    private void sendRegistrationToServer(String token, final SharedPreferences gcmPreferences) {
        SharedPreferences selectedExamData = getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
        HashMap<String, String> body = new HashMap<>();
        body.put(Constants.TOKEN, token);
        body.put(Constants.PLATFORM, Constants.ANDROID);
        body.put(Constants.EXAM_ID, selectedExamData.getString("selectedExamId", null));

        // The application context outlives this service, which ends before the answer arrives.
        SimpleHttpAgent<Object> tokenAgent = new SimpleHttpAgent<Object>(getApplicationContext(), UrlConstants.USER_TOKEN_UPDATE,
                new ResponseListener<Object>() {
                    @Override
                    public void response(Object response) {
                        gcmPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).commit();
                    }
                }, Object.class);
        tokenAgent.put(JsonHandler.stringifyNormal(body));
    }
}

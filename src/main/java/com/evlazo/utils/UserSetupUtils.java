package com.evlazo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.applozic.mobicomkit.api.account.user.UserClientService;
import com.evlazo.database.DbHandler;
import com.evlazo.models.user.UserUtmEnum;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

/**
 * What the app sets up when a user has signed in or signed up, and clears when the user signs
 * out.
 */
public class UserSetupUtils {

    private static final String TAG = UserSetupUtils.class.getSimpleName();

    /**
     * The campaign keys read from the intent that opened the screen (a campaign link's query, or
     * extras of the same names).
     */
    private static final String[] CAMPAIGN_KEYS = {Constants.UTM_SOURCE, Constants.UTM_MEDIUM, Constants.UTM_CAMPAIGN,
            Constants.UTM_CONTENT, Constants.UTM_TERM, Constants.REFERRER, Constants.REFERRAL_CODE};

    /**
     * Called once the user and the tokens are stored: the app's copy of the access token is
     * reloaded, the sign-in counts as being online, and the device clock is checked against the
     * server now that the request can be authorised.
     *
     * @param name  the user's display name
     * @param email the user's email
     */
    public static void setUpAppLogic(String name, String email, Activity activity) {
        AppUtils.loadAccessToken(activity);
        AppUtils.markOnline(activity);
        AppUtils.syncServerTime(activity);
        Log.i(TAG, "app set up for " + name + " <" + email + ">");
    }

    /**
     * Sends the campaign (utm_*, referrer, referral code) that brought the user to this sign-in
     * or sign-up to analytics: as traits of the user and as a "User Campaign" event with the
     * event type. Nothing is sent when the screen was not opened from a campaign.
     */
    public static void storeCampaignData(Activity activity, UserUtmEnum userUtmEnum) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        Properties properties = new Properties();
        Traits traits = new Traits();
        boolean found = false;
        for (String key : CAMPAIGN_KEYS) {
            String value = null;
            if (data != null && data.isHierarchical()) {
                value = data.getQueryParameter(key);
            }
            if (value == null) {
                value = intent.getStringExtra(key);
            }
            if (value != null && !value.isEmpty()) {
                properties.putValue(key, value);
                traits.putValue(key, value);
                found = true;
            }
        }
        if (!found) {
            return;
        }
        properties.putValue("eventType", userUtmEnum.getEventType());
        try {
            Analytics.with(activity).identify(traits);
            Analytics.with(activity).track("User Campaign", properties);
        } catch (Exception e) {
            AppUtils.log(TAG, e);
        }
    }

    /**
     * Signs the user out: the stored user and selected attempts, the tokens and the selected exam
     * preferences are cleared, the chat client is logged out, and the app restarts on the
     * sign-in choice screen with nothing behind it.
     */
    public static void logOut(Context context) {
        if (!DbHandler.isStarted()) {
            DbHandler.start(context.getApplicationContext());
        }
        DbHandler dbHandler = DbHandler.getDbHandler();
        dbHandler.deleteUserData();
        dbHandler.deleteAllUserSelectedAttempts();

        context.getSharedPreferences("accessToken", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("selectedExamData", Context.MODE_PRIVATE).edit().clear().commit();
        AppUtils.clearUser();

        try {
            new UserClientService(context).logout();
        } catch (Exception e) {
            AppUtils.log(TAG, e);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}

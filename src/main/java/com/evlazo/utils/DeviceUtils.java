package com.evlazo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import com.evlazo.R;
import com.evlazo.gcm.RegistrationIntentService;

import java.util.UUID;

/**
 * Helpers that act on the device or the current screen: push registration, keyboard, status bar
 * and spinner colours, the device id and the network state.
 */
public class DeviceUtils {

    private static final String DEVICE_PREFERENCES = "deviceId";

    /**
     * Starts RegistrationIntentService, which obtains the push token and sends it with the user's
     * token; nothing is sent before a user has signed in.
     */
    public static void sendRegistrationIdToBackend(Activity activity) {
        String accessToken = activity.getSharedPreferences("accessToken", Context.MODE_PRIVATE).getString("accessToken", null);
        if (accessToken == null) {
            return;
        }
        Intent intent = new Intent(activity, RegistrationIntentService.class);
        activity.startService(intent);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @param colorId a colour resource, e.g. R.color.status_bar_color
     */
    public static void changeStatusBarColor(Activity activity, int colorId) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
    }

    /**
     * The device's ANDROID_ID, or else an id made once and kept in the app's preferences.
     */
    public static String getUniqueDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }
        SharedPreferences preferences = context.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE);
        deviceId = preferences.getString(Constants.UNIQUE_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(Constants.UNIQUE_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public static boolean isNetworkAvailable(Context context) {
        return Device.isActiveNetConnectionAvailable(context);
    }

    /**
     * Paints the spinner's arrow white, to show on the toolbar it sits in.
     */
    public static void changeSpinnerArrowColor(Spinner spinner, Context context) {
        Drawable background = spinner.getBackground();
        if (background != null) {
            background.mutate().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }
}

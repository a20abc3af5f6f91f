package com.evlazo.analytics;

import android.app.Activity;

import com.segment.analytics.Analytics;
import com.segment.analytics.Options;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.evlazo.utils.AppUtils;

/**
 * Utility class to send analytics to segmentio
 *
 * Make sure the activity parmeter in the functions is
 * not null
 */
public class SegmentIOUtils {


    /**
     * Use a method like this to send a screen analytics
     *
     * @param activity Current activity context
     * @param screenName The screen we are sending too
     */
    public static void sendScreenEvent(Activity activity, String screenName){
        // Always sends CATEGORY_PAGE ("Page") as the screen category. It adds no "category"
        // property, unlike the four-argument overload.
        Analytics.with(activity).screen(Events.CATEGORY_PAGE, screenName);
    }


    /**
     * Use a method like this to send a screen analytics
     *
     * @param activity Current activity context
     * @param screenName The screen we are sending too
     * @param properties Values attached to this event
     */
    public static void sendScreenEvent(Activity activity, String screenName, Properties properties){
        // Uses the same fixed "Page" category and passes the properties on unchanged.
        Analytics.with(activity).screen(Events.CATEGORY_PAGE, screenName, properties);
    }

    /**
     * Method to send analytics for any screen in app
     *
     * @param activity Current activity context
     * @param screenName The screen we are sending too
     * @param category Event property category, a important parameter for
     *                 grouping events
     * @param properties Additional properties
     */
    public static void sendScreenEvent(Activity activity, String category, String screenName, Properties properties) {
        // A null map becomes an empty one so the category can be stored. A non-null map is the
        // caller's own object and gains the key.
        if ( properties == null ) properties = new Properties();
        // Overwrites any "category" the caller already set, so the argument always wins.
        properties.put("category", category);
        Analytics.with(activity).screen(category, screenName, properties);
    }

    /**
     * Method to send analytics for any clicks in app
     *
     * @param activity Current activity context
     * @param event Name of the event
     * @param category Event property category, a important parameter for
     *                 grouping events
     * @param properties Additional properties
     */
    public static void sendClickEvent(Activity activity, String category, String event, Properties properties) {
        // Same null handling as the screen overload, and the caller's map is changed in place.
        if ( properties == null ) properties = new Properties();
        properties.put("category", category);
        Analytics.with(activity).track(event, properties);
    }

    /**
     * Method to send analytics for any clicks in app
     *
     * @param activity Current activity context
     * @param event Name of the event
     * @param properties Additional properties
     */
    public static void sendClickEvent(Activity activity, String event, Properties properties) {
        // Adds no category and passes properties on as given, null included.
        Analytics.with(activity).track(event, properties);
    }

    /**
     * Method to send analytics for any clicks in app
     *
     * @param activity Current activity context
     * @param event Name of the event
     */
    public static void sendClickEvent(Activity activity, String event) {
        Analytics.with(activity).track(event);
    }


    /**
     * Updates the user name email and id in segment
     *
     * @param activity Activity context
     * @param name Users name
     * @param email Users email
     * @param uid Users Id
     * @param phoneNumber Users phone number
     */
    public static void setUpUser( Activity activity, String name, String email, String uid, String phoneNumber ){
        // Only this overload catches failures. They are logged under "SEGMENT_IO_USER" and the
        // caller continues.
        try{
            Analytics.with(activity).identify(uid, new Traits().putName(name).putEmail(email).putPhone(phoneNumber), new Options());
        } catch (Exception e){
            AppUtils.log("SEGMENT_IO_USER", e);
        }

    }

    /**
     * Updates the user name email and id in segment
     *
     * @param activity Activity context
     * @param name Users name
     * @param email Users email
     * @param uid Users Id
     */
    public static void setUpUser( Activity activity, String name, String email, String uid ){
        // No try/catch here, so any exception from identify reaches the caller.
        Analytics.with(activity).identify(uid, new Traits().putName(name).putEmail(email), new Options());
    }
}

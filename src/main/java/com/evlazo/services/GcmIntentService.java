/*
 * Turns incoming GCM push messages into a status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and ignores empty extras and non-message types. A message that
 * carries activity_name goes to setNotification, which maps the name through ActivityName to a
 * screen intent. A message without it goes to sendNotificationOld, which opens the url if some
 * activity can view it and otherwise opens StartActivity. Both paths end in showNotification,
 * which always posts under NOTIFICATION_ID, so each new message replaces the previous one.
 */
package com.evlazo.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlazo.R;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.pricingPlan.activity.PricingPlansActivity;
import com.evlazo.screens.resources.activity.ArticlesActivity;
import com.evlazo.screens.resources.activity.ArticlesDetailedActivity;
import com.evlazo.utils.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class GcmIntentService extends IntentService {

	/**
	 * Because every post uses this one id, at most one notification from this service is visible
	 * at a time.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Payload keys: activity_name picks the screen and activity_data carries the id that screen
	 * opens with.
	 */
	private static final String ACTIVITY_NAME = "activity_name";
	private static final String ACTIVITY_DATA = "activity_data";
	public static final String TAG = GcmIntentService.class.getSimpleName();

	private static final String MESSAGE = "msg";
	private static final String HEADER = "header";
	private static final String URL = "url";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			String currentThreadName = Thread.currentThread().getName();
			// only regular GCM messages are handled, other message types are ignored
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				Log.i(TAG, "Received: " + extras.toString());
				String activityName = extras.getString(ACTIVITY_NAME);
				// Whether activity_name is present decides the path, not its value; an unmatched
				// name still goes to setNotification and ends on StartActivity.
				if(activityName != null){
					setNotification(extras);
				}else{
					sendNotificationOld(extras.getString(MESSAGE), extras.getString(HEADER), extras.getString(URL));
				}
			}
		}
	}

	@Deprecated
	private void sendNotificationOld(String body, String header, String url) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		boolean isLoggedIn = checkUserLoggedIn();
		// The url opens where something on the device can show it; otherwise the app starts.
		Intent intent = null;
		if (url != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		// Starting an implicit intent that no activity resolves throws ActivityNotFoundException,
		// so StartActivity replaces it.
		if (intent == null || !hasHandlerForIntent(intent)) {
			intent = new Intent(this, StartActivity.class);
		}
		showNotification(header, body, intent);
	}

	private void setNotification(Bundle bundle) {
		 String activity_name = bundle.getString(ACTIVITY_NAME);
		 String activity_data = bundle.getString(ACTIVITY_DATA);
		 String body = bundle.getString(MESSAGE);
		 String header = bundle.getString(HEADER);
		 String url = bundle.getString(URL);
		 mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		 // The screen that activity_name names, with activity_data as its id; the app's start
		 // for a name the app has no screen for.
		 Intent intent;
		 ActivityName name = ActivityName.getEnumFromName(activity_name);
		 if (name == ActivityName.COURSE) {
			 intent = new Intent(this, CourseConsumptionActivity.class);
			 // Long.parseLong turns "42" into 42L, and it throws NumberFormatException when
			 // activity_data is null or not numeric.
			 intent.putExtra(Constants.CLASSROOM_ID, Long.parseLong(activity_data));
		 } else if (name == ActivityName.ARTICLE) {
			 intent = new Intent(this, ArticlesDetailedActivity.class);
			 intent.putExtra(Constants.ARTICLE_ID, activity_data);
		 } else if (name == ActivityName.ARTICLES) {
			 intent = new Intent(this, ArticlesActivity.class);
			 // ArticlesActivity reads the category id as an int, as its other callers put it.
			 intent.putExtra(Constants.ARTICLE_CATEGORY_ID, Integer.parseInt(activity_data));
		 } else if (name == ActivityName.PRICING_PLAN) {
			 // The pricing plan screen is opened without any extra.
			 intent = new Intent(this, PricingPlansActivity.class);
		 } else {
			 // Names such as discussionForum, referral or test, and null from an unmatched name,
			 // all fall through to StartActivity.
			 intent = new Intent(this, StartActivity.class);
		 }
		 showNotification(header, body, intent);
	}

	private void showNotification(String header, String body, Intent intent) {
		// The intent is launched from outside any activity task, so it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each new pending intent overwrite the
		// extras of the existing one instead of creating a second one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// BigTextStyle lets a long body expand in the shade, and auto-cancel removes the
		// notification when it is tapped.
		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.sp_icon)
				.setContentTitle(header)
				.setContentText(body)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}
	
	private boolean checkUserLoggedIn(){
		return false;
	}
	
	private boolean hasHandlerForIntent(Intent intent) {
		PackageManager packageManager = getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit startActivity can reach.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return !list.isEmpty();
	}

	/**
	 * Wire names the server sends in activity_name; ASSESSMENTS is matched by "test". Only COURSE,
	 * ARTICLE, ARTICLES and PRICING_PLAN get their own screen in setNotification.
	 */
	public enum ActivityName {
		COURSE("course"), ARTICLE("article"), DISCUSSION_FORUM(
				"discussionForum"), DISCUSSION_DETAIL("discussionDetail"), ARTICLES("articles"),
				REFERRAL("referral"), COURSE_LISTING("courseListing"), PRICING_PLAN("pricingPlan"), ASSESSMENTS("test"), UPDATE_APP("updateApp");

		private String name;

		ActivityName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Linear scan over the wire names, for example "pricingPlan" gives PRICING_PLAN.
		 * String.equals(null) is false, so both null input and an unknown name return null.
		 */
		private static ActivityName getEnumFromName(String activityName) {
			ActivityName[] array = ActivityName.values();
			for (ActivityName name : array) {
				if (name.getName().equals(activityName)) {
					return name;
				}
			}
			return null;
		}
	}
}

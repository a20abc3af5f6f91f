/*
 * Builds Volley requests for one URL, fills the caller's headers map with JSON, authorization,
 * version, client-type and analytics entries, and queues each request on the shared
 * VolleySingleton queue. Successful typed responses go to the ResponseListener and bitmaps go to
 * the ImageResponseListener. Failures go through the errorListener field, which maps them to
 * ContextErrorListener codes and may post events on MainApplication.BUS or log the user out on a
 * 401. Object bodies for post and put are first serialized to JSON on a background thread by
 * StringifyTask, which then calls the string overloads.
 */
package com.evlazo.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.FacebookSdk;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.JsonParseErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.exception.HttpResponseException;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UserSetupUtils;

import java.util.HashMap;

/**
 * T is the type each successful response is parsed into, as given by responseClass; every verb
 * method builds a fresh request from the same fields, so one agent can issue several calls.
 */
public class BaseHttpAgent<T>
{
	/**
	 * The caller's map itself is stored and written to, so the caller sees the added headers; the
	 * header-adding constructors throw NullPointerException if it is null.
	 */
	HashMap<String, String> headers;
	String url;
	ResponseListener<T> responseListener;
	ImageResponseListener imageResponseListener;
	ContextErrorListener contextErrorListener;
	Class<T> responseClass;
	/**
	 * Used for SharedPreferences, resources, the Volley queue and Facebook SDK setup; failures
	 * post bus events only when it is an Activity.
	 */
	Context activity;
	JsonParserHook jsonParserHook;
	/**
	 * Request types that StringifyTask.onPostExecute uses to choose between post(String) and
	 * put(String).
	 */
	public static final int POST  = 1;
	public static final int PUT = 2;
	private static final String TAG = BaseHttpAgent.class.getSimpleName();

	private static String ANALYTICS_SESSION_HEADER = "x-analytics-session";

	private static String ANALYTICS_DEVICE_ID_HEADER = "x-analytics-device-id";

	/**
	 * Fallback used when the "accessToken" preferences file has no "accessToken" entry, so
	 * non-public requests still send an Authorization header.
	 */
	private static final String authTokenFinal = "YOUR_DEFAULT_AUTH_TOKEN";

	/**
	 * Authenticated constructor: content-type is added before the try, while a failure reading
	 * preferences, resources or session data is only logged and leaves the remaining headers
	 * unset.
	 */
	public BaseHttpAgent(Context activity, HashMap<String, String> headers, String url, ResponseListener<T> responseListener, ContextErrorListener contextErrorListener,
						 Class<T> responseClass )
	{
		this.activity = activity;
		this.headers = headers;
		this.url = url;
		this.responseListener = responseListener;
		this.contextErrorListener = contextErrorListener;
		this.responseClass = responseClass;
		// errorListener is a field initializer, which Java runs before this body, so it already
		// exists here and keeps the URL for HTTP error logging.
		errorListener.setUrl(url);

		//preparing headers

		headers.put("content-type", "application/json");
		try
		{
			String authToken = activity.getSharedPreferences("accessToken", Context.MODE_PRIVATE).getString("accessToken",
								authTokenFinal);
			headers.put("Authorization", "bearer " + authToken);
			headers.put("Accept", "application/json");
			headers.put("x-version", activity.getResources().getString(R.string.version_code));
			headers.put("x-client-type", "android");
			headers.put(ANALYTICS_SESSION_HEADER , MainApplication.getSessionId());
			headers.put(ANALYTICS_DEVICE_ID_HEADER, MainApplication.getUniqueDeviceId());
		}
		catch (Exception e)
		{
			Log.e(TAG, "caught exception in BaseHttpAgent : ", e);
		}
	}

	/**
	 * Image constructor: adds no headers and leaves responseListener null, so only getImage
	 * delivers results from such an agent.
	 */
	public BaseHttpAgent(Context activity, HashMap<String, String> headers, String url, ImageResponseListener imageResponseListener, ContextErrorListener contextErrorListener )
	{
		this.activity = activity;
		this.headers = headers;
		this.url = url;
		this.imageResponseListener = imageResponseListener;
		this.contextErrorListener = contextErrorListener;
		errorListener.setUrl(url);
		this.responseClass = responseClass;
	}

	public BaseHttpAgent(Context activity, HashMap<String, String> headers, String url, ResponseListener<T> responseListener, ContextErrorListener contextErrorListener,
						Class<T> responseClass, JsonParserHook jsonParserHook)
	{
		// Delegates with isPublic false, so the Authorization header is added, and then stores the
		// hook that get() passes to CustomBaseRequest.
		this(activity, headers, url, responseListener, contextErrorListener, responseClass, false);
		this.jsonParserHook = jsonParserHook;
	}

	/**
	 * Unlike the first constructor, this one catches nothing, so a failure reading preferences,
	 * resources or MainApplication session data propagates to the caller.
	 */
	public BaseHttpAgent(Context activity, HashMap<String, String> headers, String url, ResponseListener<T> responseListener, ContextErrorListener contextErrorListener,
						 Class<T> responseClass, boolean isPublic)
	{
		this.activity = activity;
		this.headers = headers;
		this.url = url;
		this.responseListener = responseListener;
		this.contextErrorListener = contextErrorListener;
		this.responseClass = responseClass;
		errorListener.setUrl(url);

		//preparing headers

		headers.put("content-type", "application/json");
		// Public endpoints send no Authorization header at all, not even the fallback token.
		if(!isPublic)
		{
			String authToken = activity.getSharedPreferences("accessToken", Context.MODE_PRIVATE).getString("accessToken",
					authTokenFinal);
			headers.put("Authorization", "bearer " + authToken);
		}

		headers.put("Accept", "application/json");
		headers.put("x-version",activity.getResources().getString(R.string.version_code));
		headers.put("x-client-type", "android");
		headers.put(ANALYTICS_SESSION_HEADER, MainApplication.getSessionId());
		headers.put(ANALYTICS_DEVICE_ID_HEADER, MainApplication.getUniqueDeviceId());
	}

	/**
	 * Only GET passes jsonParserHook to the request; post, put and delete use the overload without
	 * it.
	 */
	public void get()
	{
		Log.d(BaseHttpAgent.class.getSimpleName(), "get=>" + url);
		CustomBaseRequest<T> request = new CustomBaseRequest<T>(Request.Method.GET, url, headers, responseClass, new Response.Listener<T>()
		{

			@Override
			public void onResponse(T response)
			{
				if (responseListener != null)
					responseListener.response(response);
			}
		}, errorListener, jsonParserHook);
		// Tags let callers cancel requests by kind through RequestQueue.cancelAll; put and delete
		// requests carry no tag.
		request.setTag("get");
		VolleySingleton.getInstance(activity).addToRequestQueue(request);
	}

	/**
	 * for image ResponseListener
	 */
	public void getImage()
	{
		Log.d(BaseHttpAgent.class.getSimpleName(), "headers=>+" + headers.toString() + "get=>" + url);

		// A maximum width and height of 0 turn off scaling, so the bitmap is decoded at full size.
		ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				if (imageResponseListener != null)
					imageResponseListener.onResponse(response);
			}
		} , 0, 0, null , errorListener);

		// 150000 ms gives each attempt a 150-second timeout, far above Volley's default, with the
		// default retry count and backoff multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(
				150000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		request.setTag("image_get");
		VolleySingleton.getInstance(activity).addToRequestQueue(request);

	}

	/**
	 * Post methods
	 */

	public void post(Object object)
	{
		// Serialization runs on the shared thread pool and the request is queued later from
		// onPostExecute on the main thread, so this returns before anything is sent.
		StringifyTask task = new StringifyTask(POST);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
	}

	/**
	 * req is sent as the raw body; post(Object) reaches here after converting its argument to
	 * JSON.
	 */
	public void post(String req)
	{
		CustomBaseRequest<T> request = new CustomBaseRequest<T>(Request.Method.POST, url, req, headers, responseClass, new Response.Listener<T>()
		{

			@Override
			public void onResponse(T response)
			{

				if (responseListener != null)
				{
					responseListener.response(response);
				}

			}
		}, errorListener);
		request.setTag("post");
		VolleySingleton.getInstance(activity).addToRequestQueue(request);
	}

	/**
	 * Put methods
	 */

	public void put(Object object)
	{
		StringifyTask task = new StringifyTask(PUT);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
	}

	public void put(String req)
	{
		// Works like post(String) but uses PUT and sets no tag.
		CustomBaseRequest<T> request = new CustomBaseRequest<T>(Request.Method.PUT, url, req, headers, responseClass, new Response.Listener<T>()
		{

			@Override
			public void onResponse(T response)
			{

				if (responseListener != null)
					responseListener.response(response);

			}
		}, errorListener);
		VolleySingleton.getInstance(activity).addToRequestQueue(request);
	}

	/**
	 * Delete methods
	 */

	public void delete()
	{
		// Sends no body; the response is still parsed into responseClass and handed to
		// responseListener when one is set.
		CustomBaseRequest<T> request = new CustomBaseRequest<T>(Request.Method.DELETE, url, headers, responseClass, new Response.Listener<T>()
		{

			@Override
			public void onResponse(T response)
			{

				if (responseListener != null)
					responseListener.response(response);

			}
		}, errorListener);
		VolleySingleton.getInstance(activity).addToRequestQueue(request);
	}

	/**
	 * Does nothing when contextErrorListener is null. Parse, timeout and no-connection errors are
	 * tested before status codes. Any other error without response data is reported as DONT_KNOW.
	 */
	ErrorListener errorListener = new ErrorListener()
	{
		@Override
		public void onErrorResponse( VolleyError error)
		{
			// A null contextErrorListener also suppresses the bus events and the 401 logout below.
			if (contextErrorListener != null)
			{
				Log.d("HttpBaseAgent", "cause=> message=>" + error.getMessage());
				// Volley reports body parse failures as ParseError; this posts a
				// JsonParseErrorEvent, plus an ApiErrorEvent for Activity contexts.
				if (error instanceof ParseError)
				{
					MainApplication.BUS.post(new JsonParseErrorEvent());
					contextErrorListener.handleError(ContextErrorListener.PARSE_ERROR, "parse error");
					if (activity instanceof Activity)
						MainApplication.BUS.post(new ApiErrorEvent());
				}
				else if (error instanceof TimeoutError)
				{
					contextErrorListener.handleError(ContextErrorListener.TIMED_OUT, "connection timed out");
					if (activity instanceof Activity)
						MainApplication.BUS.post(new NoNetEvent());
				}
				else if (error instanceof NoConnectionError)
				{
					// The URL becomes the exception message, so the logged no-connection error
					// shows which endpoint failed.
					AppUtils.log(TAG, new Exception(url, error));
					contextErrorListener.handleError(ContextErrorListener.NO_NET_CONNECTION, "no net connection");
					if (activity instanceof Activity)
						MainApplication.BUS.post(new NoNetEvent());
				}
				else if (error.networkResponse != null && error.networkResponse.data != null)
				{

					AppUtils.log("HTTP_RESPONSE", new HttpResponseException(getUrl(),error));
					// The raw bytes are decoded with the platform default charset and passed
					// unchanged as the message in every status branch below.
					String responseString = new String(error.networkResponse.data);

					/*Additional for Facebook sdk*/
					if (!FacebookSdk.isInitialized())
						FacebookSdk.sdkInitialize(activity.getApplicationContext());

					Log.d(BaseHttpAgent.class.getSimpleName(), responseString);
					if (error.networkResponse != null) {

						// Exact codes are tested before the range checks. For example, 503 reaches
						// the >=500 branch and yields SERVER_FAILED, while 403 matches no exact
						// code and falls to the 400-499 branch as DATA_NOT_FOUND. Codes below 400
						// match no branch and call no handler.
						if (error.networkResponse.statusCode == ContextErrorListener.BAD_REQ) {
							contextErrorListener.handleError(ContextErrorListener.BAD_REQ, responseString);
						} else if (error.networkResponse.statusCode == ContextErrorListener.NOT_AUTH) {
							//If user isnt authenticated wipe data and log out the user
							if (!DbHandler.isStarted())
							    DbHandler.start(activity);
							// A 401 calls no handleError: DbHandler is started if needed, user
							// data is deleted and the user is logged out, and any failure is only
							// logged.
							try {
								DbHandler.getDbHandler().deleteUserData();
								UserSetupUtils.logOut(activity);
							} catch (Exception e) {
								AppUtils.log("logout", e );
							}
						} else if (error.networkResponse.statusCode == ContextErrorListener.DATA_NOT_FOUND) {
							contextErrorListener.handleError(ContextErrorListener.DATA_NOT_FOUND, responseString);
						} else if (error.networkResponse.statusCode == ContextErrorListener.CREDENTIAL_CONFLICT) {
							contextErrorListener.handleError(ContextErrorListener.CREDENTIAL_CONFLICT, responseString);
						} else if (error.networkResponse.statusCode == ContextErrorListener.EMAIL_VERIFICATION) {
							contextErrorListener.handleError(ContextErrorListener.EMAIL_VERIFICATION, responseString);
						} else if (error.networkResponse.statusCode >= 500) {
							if (activity instanceof Activity)
								MainApplication.BUS.post(new ApiErrorEvent());
							contextErrorListener.handleError(ContextErrorListener.SERVER_FAILED, responseString);
						} else if (error.networkResponse.statusCode == ContextErrorListener.NOT_ACCEPTABLE) {
							// 406 is reached here only because it is below 500, and it has to stay
							// ahead of the generic 4xx branch to keep its own code.
							contextErrorListener.handleError(ContextErrorListener.NOT_ACCEPTABLE, responseString);
						} else if(error.networkResponse.statusCode<500 && error.networkResponse.statusCode>=400){
							// An HTTP 408 also lands here as DATA_NOT_FOUND; TIMED_OUT is reported
							// only for a Volley TimeoutError.
							contextErrorListener.handleError(ContextErrorListener.DATA_NOT_FOUND, responseString);
						}
					} else {
						contextErrorListener.handleError(ContextErrorListener.DONT_KNOW, responseString);
					}
				}
				else
				{
					contextErrorListener.handleError(ContextErrorListener.DONT_KNOW, "unknown error");
				}
			}
		}
	};

	/**
	 * Turns a request object into a JSON string off the main thread, then calls post(String) or
	 * put(String) on the outer agent according to type.
	 */
	class StringifyTask extends AsyncTask<Object, Integer, String>
	{
		int type;

		public StringifyTask(int type)
		{
			this.type = type;
		}

		@Override
		protected String doInBackground(Object... params)
		{
			String s;
			// Only the first argument is read; both post(Object) and put(Object) pass exactly one.
			Object object = params[0];

			s = JsonHandler.stringifyNormal(object);
			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A null result from JsonHandler is sent as an empty body.
			result = result != null ? result : "";
			super.onPostExecute(result);
			Log.d("alex", result);
			// A type other than POST or PUT sends nothing.
			switch (type)
			{
				case POST:
					post(result);
					break;
				case PUT:
					put(result);
					break;
			}
		}
	}
}

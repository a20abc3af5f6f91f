/*
 * Keeps one static Volley RequestQueue, built from the application context, behind a single lazily
 * created VolleySingleton whose addToRequestQueue adds requests to it. Only the first context
 * passed to getInstance is stored; later ones are ignored.
 */
package com.evlazo.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton
{
	private static VolleySingleton mInstance = null;
	private static RequestQueue mRequestQueue;
	private Context context;

	private VolleySingleton(Context context)
	{
		super();
		this.context = context;
		mRequestQueue = getRequestQueue(context);
	}

	public synchronized static  VolleySingleton getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new VolleySingleton(context);
		}
		return mInstance;

	}

	public static RequestQueue getRequestQueue( Context context)
	{
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), 50 * 1024 * 1024);

		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req)
	{
		mRequestQueue.add(req);
	}

}

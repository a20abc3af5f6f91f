package com.evlazo.network;

import android.content.Context;

import java.util.HashMap;

/**
 * A BaseHttpAgent that keeps its own header map, so callers pass none. The headers (x-version,
 * Authorization with the stored access token, the device and session headers) and the requests
 * are those BaseHttpAgent builds.
 */
public class SimpleHttpAgent<T> extends BaseHttpAgent<T>
{
	public SimpleHttpAgent(Context activity, String url, ResponseListener<T> responseListener, ContextErrorListener contextErrorListener,
						   Class<T> responseClass)
	{
		super(activity, new HashMap<String, String>(), url, responseListener, contextErrorListener, responseClass);
	}

	/**
	 * Without a ContextErrorListener, failures reach no handler.
	 */
	public SimpleHttpAgent(Context activity, String url, ResponseListener<T> responseListener, Class<T> responseClass)
	{
		this(activity, url, responseListener, null, responseClass);
	}

	/**
	 * For getImage(); the image request carries no headers.
	 */
	public SimpleHttpAgent(Context activity, String url, ImageResponseListener imageResponseListener, ContextErrorListener contextErrorListener)
	{
		super(activity, new HashMap<String, String>(), url, imageResponseListener, contextErrorListener);
	}
}

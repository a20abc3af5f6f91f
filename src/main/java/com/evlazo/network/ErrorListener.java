package com.evlazo.network;

import com.android.volley.Response;

/**
 * A Volley error listener that remembers the url of the request it serves, so the error handling
 * can name it (BaseHttpAgent logs it in its HttpResponseException).
 */
public abstract class ErrorListener implements Response.ErrorListener
{
	private String url;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}

/*
 * Callback that receives the decoded Bitmap from a successful image request.
 */
package com.evlazo.network;

import android.graphics.Bitmap;

public interface ImageResponseListener
{
	public void onResponse(Bitmap response);
}

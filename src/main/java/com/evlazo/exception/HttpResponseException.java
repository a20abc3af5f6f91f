/*
 * Checked exception for failed HTTP calls, with an optional message.
 */
package com.evlazo.exception;

import com.android.volley.VolleyError;

public class HttpResponseException extends Exception {
    public HttpResponseException() {
    }

    public HttpResponseException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Builds a three-line message from the url, status code and error text; the status prints as
     * "null" when the VolleyError carries no network response.
     */
    public HttpResponseException(String url, VolleyError vollEx) {
        super(String.format("url:%s \n statuscode:%s \n error:%s", url,
                vollEx.networkResponse != null ? vollEx.networkResponse.statusCode : null,
                vollEx.getMessage()));
    }
}

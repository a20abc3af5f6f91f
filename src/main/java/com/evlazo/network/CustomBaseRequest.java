/*
 * Sends an optional UTF-8 JSON body with the caller's headers, turns the raw answer into a T
 * during Volley's parse step, then hands it to the listener. The checks run in a fixed order: a
 * String target first, then blank text, then the hook, then JsonHandler. Because of that order, a
 * String target receives even blank text, and neither parser ever sees a blank body. Cache headers
 * from the answer are passed on with each success.
 */
package com.evlazo.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evlazo.utils.JsonHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request whose body is JSON text and whose answer is parsed into responseClass with
 * JsonHandler. A String responseClass gets the body text unchanged; a jsonParserHook, when given,
 * parses instead of JsonHandler. An empty body is delivered as null. A body that does not parse
 * is delivered to the error listener as a ParseError.
 */
public class CustomBaseRequest<T> extends Request<T>
{
	private static final String TAG = CustomBaseRequest.class.getSimpleName();
	/**
	 * Used both to encode the body and as the fallback charset when the answer names none.
	 */
	private static final String PROTOCOL_CHARSET = "utf-8";
	private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

	/**
	 * Null makes getHeaders fall back to Volley's default headers.
	 */
	private final Map<String, String> headers;
	private final Class<T> responseClass;
	private final Response.Listener<T> listener;
	private final String requestBody;
	/**
	 * Its result is cast to T without a check, so it must produce a T.
	 */
	private final JsonParserHook<?> jsonParserHook;

	/**
	 * A request without a body (GET, DELETE); a non-null jsonParserHook parses the answer.
	 */
	public CustomBaseRequest(int method, String url, Map<String, String> headers, Class<T> responseClass,
							 Response.Listener<T> listener, Response.ErrorListener errorListener, JsonParserHook<?> jsonParserHook)
	{
		this(method, url, null, headers, responseClass, listener, errorListener, jsonParserHook);
	}

	public CustomBaseRequest(int method, String url, Map<String, String> headers, Class<T> responseClass,
							 Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		this(method, url, null, headers, responseClass, listener, errorListener, null);
	}

	/**
	 * requestBody is sent as it is, in UTF-8.
	 */
	public CustomBaseRequest(int method, String url, String requestBody, Map<String, String> headers, Class<T> responseClass,
							 Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		this(method, url, requestBody, headers, responseClass, listener, errorListener, null);
	}

	/**
	 * Every public constructor ends here; those that take a body pass a null hook, so no public
	 * constructor sends a body and uses a hook together.
	 */
	private CustomBaseRequest(int method, String url, String requestBody, Map<String, String> headers, Class<T> responseClass,
							  Response.Listener<T> listener, Response.ErrorListener errorListener, JsonParserHook<?> jsonParserHook)
	{
		super(method, url, errorListener);
		this.requestBody = requestBody;
		this.headers = headers;
		this.responseClass = responseClass;
		this.listener = listener;
		this.jsonParserHook = jsonParserHook;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	public String getBodyContentType()
	{
		// Sent for every method, even when getBody returns null.
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() throws AuthFailureError
	{
		try
		{
			// A null body means Volley sends none, as with the constructors that take no body.
			return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform supports, so this branch is not expected to
			// run; if it does, no body is sent.
			Log.e(TAG, "unsupported encoding for request body", e);
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Response<T> parseNetworkResponse(NetworkResponse response)
	{
		String json;
		try
		{
			// Takes the charset from the Content-Type header and defaults to UTF-8, e.g. a plain
			// application/json answer decodes as UTF-8.
			json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform default charset when the named charset is unknown.
			json = new String(response.data);
		}

		Object result;
		if (responseClass == String.class)
		{
			result = json;
		}
		else if (json.trim().isEmpty())
		{
			// A body that is empty or only whitespace succeeds with null, so listeners must handle
			// a null result.
			result = null;
		}
		else if (jsonParserHook != null)
		{
			try
			{
				result = jsonParserHook.overRideJsonParsing(json);
			}
			catch (Exception e)
			{
				Log.e(TAG, "json parser hook failed for " + getUrl(), e);
				// A throwing hook yields a ParseError that wraps the exception, and the failing
				// url is logged.
				return Response.error(new ParseError(e));
			}
			// A null from the hook is a failure, reported as a ParseError that carries the
			// response.
			if (result == null)
				return Response.error(new ParseError(response));
		}
		else
		{
			// Here too a null result is taken as failure rather than passed on.
			result = JsonHandler.parseNormal(json, responseClass);
			if (result == null)
				return Response.error(new ParseError(response));
		}
		// The cast is unchecked, so a result that is not a T fails only where the listener uses it
		// as a T.
		return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(T response)
	{
		// With no listener, the parsed result is dropped silently.
		if (listener != null)
			listener.onResponse(response);
	}
}

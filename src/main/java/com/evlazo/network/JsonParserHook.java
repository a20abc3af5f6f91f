/*
 * Abstract callback that turns a raw JSON string into a value of type A.
 */
package com.evlazo.network;

public abstract class JsonParserHook<A>
{
	public abstract A overRideJsonParsing(String json);
}

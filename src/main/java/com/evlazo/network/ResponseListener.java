/*
 * Callback that receives one successfully parsed response of type T.
 */
package com.evlazo.network;

public interface ResponseListener<T> {

	public void response(T response );
	
}

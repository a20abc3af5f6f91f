/*
 * Assigns fixed event-type codes 1 to 3 to login, sign-up and test-series registration.
 */
package com.evlazo.models.user;

public enum UserUtmEnum
{
	LOGIN(1),
	SIGN_UP(2),
	TEST_SERIES_REGISTRATION(3);

	private int eventType;

	UserUtmEnum(int eventType)
	{
		this.eventType = eventType;
	}

	public int getEventType()
	{
		return this.eventType;
	}
}

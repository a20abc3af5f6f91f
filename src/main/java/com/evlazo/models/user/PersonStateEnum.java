/*
 * Assigns fixed numeric codes 1 to 4 to account setup states.
 */
package com.evlazo.models.user;

public enum PersonStateEnum
{
	PHONE_NOT_EXIST(1),
	PHONE_NOT_VERIFY(2),
	PASSWORD_NOT_SET(3),
	COMPLETED(4);

	private int state;

	PersonStateEnum(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return this.state;
	}
}

/*
 * Callback that delivers a changed phone number, as a string, to its implementer.
 */
package com.evlazo.interfeces;

public interface PhoneNumberChangedListener {
    public void onPhoneNumberChanged(String number);
}

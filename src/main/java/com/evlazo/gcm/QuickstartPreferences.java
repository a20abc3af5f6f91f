/*
 * String key constants naming a registration-complete flag and a token-sent flag, for use across
 * classes.
 */
package com.evlazo.gcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}

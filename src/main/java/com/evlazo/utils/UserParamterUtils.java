package com.evlazo.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Input rules of the sign-in, sign-up and forgot-password forms.
 */
public class UserParamterUtils {

    public static boolean isEmailValid(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }

    /**
     * "Enter valid 10 digit Mobile Number": exactly ten digits.
     */
    public static boolean isPhoneValid(CharSequence phone) {
        return !TextUtils.isEmpty(phone) && phone.length() == 10 && TextUtils.isDigitsOnly(phone);
    }

    /**
     * "Password can not be empty".
     */
    public static boolean isPasswordValid(CharSequence password) {
        return !TextUtils.isEmpty(password);
    }

    /**
     * "Enter First Name": anything but blanks.
     */
    public static boolean isFirstNameValid(CharSequence firstName) {
        return !TextUtils.isEmpty(firstName) && firstName.toString().trim().length() > 0;
    }
}

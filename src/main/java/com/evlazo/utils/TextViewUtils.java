package com.evlazo.utils;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text formatting for prices (Indian rupees, Indian digit grouping) and dates.
 */
public class TextViewUtils {

    private static final String RUPEE = "\u20B9";

    /**
     * The amount with the rupee sign, e.g. "499" gives "₹499".
     */
    public static String addRsTag(Context context, String amount) {
        return RUPEE + amount;
    }

    /**
     * The amount with the rupee sign and Indian grouping: the last three digits, then groups of
     * two. For example 1234567 gives "₹12,34,567" and -1500.50 gives "-₹1,500.50".
     */
    public static String addRsAndCommas(BigDecimal amount, Context context) {
        if (amount == null) {
            return addRsTag(context, "0");
        }
        String plain = amount.abs().toPlainString();
        String integerPart = plain;
        String fraction = "";
        int point = plain.indexOf('.');
        if (point >= 0) {
            integerPart = plain.substring(0, point);
            fraction = plain.substring(point);
        }
        StringBuilder grouped = new StringBuilder();
        int length = integerPart.length();
        if (length <= 3) {
            grouped.append(integerPart);
        } else {
            String head = integerPart.substring(0, length - 3);
            int firstGroup = head.length() % 2;
            if (firstGroup > 0) {
                grouped.append(head, 0, firstGroup).append(',');
            }
            for (int i = firstGroup; i < head.length(); i += 2) {
                grouped.append(head, i, i + 2).append(',');
            }
            grouped.append(integerPart.substring(length - 3));
        }
        String sign = amount.signum() < 0 ? "-" : "";
        return sign + addRsTag(context, grouped.toString() + fraction);
    }

    /**
     * Strikes the text through, for a price before its discount.
     */
    public static void strike(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Epoch seconds as a date, e.g. 1700000000 gives "14 Nov 2023" (device time zone).
     */
    public static String timeStampInSecondsToDate(long timeStampInSeconds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        return simpleDateFormat.format(new Date(timeStampInSeconds * 1000));
    }

    /**
     * The view itself when it is a TextView, else the first TextView found depth-first among its
     * children, or null; for example the text inside a TabLayout tab.
     */
    public static TextView findTextView(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int j = 0; j < group.getChildCount(); j++) {
                TextView found = findTextView(group.getChildAt(j));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

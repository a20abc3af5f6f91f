package com.evlazo.models.quickbits;

import java.io.Serializable;

/**
 * One card of a quick-bits article. detail is HTML; image is a full URL, a media path relative to
 * the quick-bits media base, or a name ending in "no_img" when the card has no picture. Bits sort
 * by order. Stored serialized inside the quick-bits tables.
 */
public class Bit implements Serializable, Comparable<Bit> {

    private static final long serialVersionUID = 1L;

    public int order;
    public String title;
    public String detail;
    public String image;

    @Override
    public int compareTo(Bit another) {
        return order < another.order ? -1 : (order == another.order ? 0 : 1);
    }
}

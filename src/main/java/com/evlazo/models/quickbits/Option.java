package com.evlazo.models.quickbits;

import java.io.Serializable;

/**
 * One answer of a quick-bits question; correct marks the right one.
 */
public class Option implements Serializable {

    private static final long serialVersionUID = 1L;

    public String option;
    public boolean correct;
}

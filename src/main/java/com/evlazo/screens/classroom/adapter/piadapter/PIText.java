/*
 * Runtime annotation with an id and a required isTime flag.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PIText {
    int id();

    boolean isTime();
}

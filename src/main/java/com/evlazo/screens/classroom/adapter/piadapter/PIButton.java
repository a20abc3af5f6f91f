/*
 * Runtime-retained annotation holding a single required int id that reflection can read.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PIButton {
    int id();
}

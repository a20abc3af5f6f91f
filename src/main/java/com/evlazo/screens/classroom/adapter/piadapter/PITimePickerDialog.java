/*
 * Runtime annotation with an id and two boolean flags; none has a default, so every use sets all
 * three.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PITimePickerDialog {
    int id();

    boolean isDefaultTimeSet();

    boolean allowFutureTime();
}

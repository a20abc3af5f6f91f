/*
 * Annotation carrying an int id, kept at runtime so reflection can read it.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PIBall {
    int id();
}

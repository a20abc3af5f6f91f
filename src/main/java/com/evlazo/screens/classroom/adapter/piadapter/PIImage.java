/*
 * Runtime annotation giving an id, an int height and width, and a source-file flag, all required.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PIImage {
    int id();

    int height();

    int width();

    boolean isSourceFile();
}

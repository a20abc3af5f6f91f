/*
 * Empty annotation; without @Retention it defaults to CLASS retention and is hidden from runtime
 * reflection.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

public @interface PiBallColor {
}

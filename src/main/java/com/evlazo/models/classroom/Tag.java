/*
 * Holds a tag id and URL in package-private fields.
 */
package com.evlazo.models.classroom;

public class Tag {

    Long id;
    String url;
}

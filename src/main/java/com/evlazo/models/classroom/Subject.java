/*
 * Holds a subject's id, name, image and unit count in package-private fields.
 */
package com.evlazo.models.classroom;

public class Subject {

    Long id;
    String name;
    String image;
    String unitCount;
}

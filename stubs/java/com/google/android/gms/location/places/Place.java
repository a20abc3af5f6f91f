package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Play Services Places' Place: a place the user picked.
 */
public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    /**
     * Null when the picker gave no position.
     */
    LatLng getLatLng();
}

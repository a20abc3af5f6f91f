package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Play Services Places' PlaceAutocomplete: builds the intent that opens the place
 * picker (the stand-in PlaceAutocompleteActivity, where the user types the place) and reads the
 * place or the error status from the picker's result intent.
 */
public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;

    /**
     * The picker's result code when it failed; getStatus tells why.
     */
    public static final int RESULT_ERROR = 2;

    private PlaceAutocomplete() {
    }

    public static class IntentBuilder {

        private AutocompleteFilter filter;

        /**
         * The stand-in picker looks the same in either mode.
         */
        public IntentBuilder(int mode) {
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Accepted for the real API's sake: the stand-in picker returns what the user types, so
         * there is nothing to bias.
         */
        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            return this;
        }

        /**
         * The stand-in picker needs no Play Services, so neither exception is thrown; they are
         * declared as the real builder declares them.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException,
                GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(activity, PlaceAutocompleteActivity.class);
            intent.putExtra(PlaceAutocompleteActivity.EXTRA_TYPE_FILTER,
                    filter != null ? filter.getTypeFilter() : AutocompleteFilter.TYPE_FILTER_NONE);
            return intent;
        }
    }

    /**
     * The place in a result intent of the picker; null when it holds none.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(PlaceAutocompleteActivity.EXTRA_PLACE_NAME)) {
            return null;
        }
        LatLng latLng = null;
        if (intent.hasExtra(PlaceAutocompleteActivity.EXTRA_PLACE_LATITUDE)
                && intent.hasExtra(PlaceAutocompleteActivity.EXTRA_PLACE_LONGITUDE)) {
            latLng = new LatLng(
                    intent.getDoubleExtra(PlaceAutocompleteActivity.EXTRA_PLACE_LATITUDE, 0),
                    intent.getDoubleExtra(PlaceAutocompleteActivity.EXTRA_PLACE_LONGITUDE, 0));
        }
        String name = intent.getStringExtra(PlaceAutocompleteActivity.EXTRA_PLACE_NAME);
        String address = intent.getStringExtra(PlaceAutocompleteActivity.EXTRA_PLACE_ADDRESS);
        return new PickedPlace(intent.getStringExtra(PlaceAutocompleteActivity.EXTRA_PLACE_ID),
                name, address != null ? address : name, latLng);
    }

    /**
     * The status in a result intent of the picker; an internal error when it holds none.
     */
    public static Status getStatus(Context context, Intent intent) {
        Status status = intent != null
                ? (Status) intent.getParcelableExtra(PlaceAutocompleteActivity.EXTRA_STATUS) : null;
        return status != null ? status
                : new Status(CommonStatusCodes.INTERNAL_ERROR, "The place picker gave no status");
    }

    private static final class PickedPlace implements Place {

        private final String id;
        private final String name;
        private final String address;
        private final LatLng latLng;

        PickedPlace(String id, String name, String address, LatLng latLng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            return "Place{" + id + ", " + name + ", " + address + ", " + latLng + "}";
        }
    }
}

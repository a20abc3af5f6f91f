/*
 * Builds its form in code and returns the typed text as the place.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.location.places.AutocompleteFilter;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the place picker that Play Services Places opens: no place search is rebuilt. The
 * user types the place (a city, when the filter asks for cities) and SELECT returns it with
 * RESULT_OK; its name is also its address, and its id is made from the name. Back returns
 * RESULT_CANCELED.
 */
public class PlaceAutocompleteActivity extends Activity {

    static final String EXTRA_TYPE_FILTER =
            "com.google.android.gms.location.places.ui.TYPE_FILTER";

    public static final String EXTRA_PLACE_ID = "com.google.android.gms.location.places.PLACE_ID";
    public static final String EXTRA_PLACE_NAME =
            "com.google.android.gms.location.places.PLACE_NAME";
    public static final String EXTRA_PLACE_ADDRESS =
            "com.google.android.gms.location.places.PLACE_ADDRESS";
    public static final String EXTRA_PLACE_LATITUDE =
            "com.google.android.gms.location.places.PLACE_LATITUDE";
    public static final String EXTRA_PLACE_LONGITUDE =
            "com.google.android.gms.location.places.PLACE_LONGITUDE";
    public static final String EXTRA_STATUS = "com.google.android.gms.location.places.STATUS";

    private EditText queryEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int typeFilter = getIntent().getIntExtra(EXTRA_TYPE_FILTER,
                AutocompleteFilter.TYPE_FILTER_NONE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        queryEditText = new EditText(this);
        queryEditText.setSingleLine(true);
        queryEditText.setHint(typeFilter == AutocompleteFilter.TYPE_FILTER_CITIES ? "City" : "Place");
        layout.addView(queryEditText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button selectButton = new Button(this);
        selectButton.setText("SELECT");
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTypedPlace();
            }
        });
        layout.addView(selectButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /**
     * Returns the typed place; an empty field is refused and the picker stays open.
     */
    private void selectTypedPlace() {
        String name = queryEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            queryEditText.setError("Type a place");
            return;
        }
        // Only id, name and address are set, so getPlace gives a null LatLng, where a real Places
        // pick carries a position.
        Intent result = new Intent();
        // A name-based UUID of the lower-cased name, so "Paris" and "paris" share one id, unlike
        // real Places ids.
        result.putExtra(EXTRA_PLACE_ID, UUID.nameUUIDFromBytes(
                name.toLowerCase(Locale.ROOT).getBytes(Charset.forName("UTF-8"))).toString());
        result.putExtra(EXTRA_PLACE_NAME, name);
        result.putExtra(EXTRA_PLACE_ADDRESS, name);
        setResult(RESULT_OK, result);
        finish();
    }
}

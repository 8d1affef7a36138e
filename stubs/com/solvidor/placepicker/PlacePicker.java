/*
 * Stand-in for the place picker library's PlacePicker (com.solvidor.placepicker; a Google Maps/Places host, not
 * served). IntentBuilder.build gives the Intent of PlacePickerActivity; getPlaceModel reads the picked place from
 * the Intent that activity returns.
 */
package com.solvidor.placepicker;

import android.app.Activity;
import android.content.Intent;

import com.solvidor.placepicker.model.PlaceModel;

public class PlacePicker {
    static final String EXTRA_PLACE = "com.solvidor.placepicker.PLACE";
    static final String EXTRA_ANDROID_API_KEY = "com.solvidor.placepicker.ANDROID_API_KEY";
    static final String EXTRA_GEOCODING_API_KEY = "com.solvidor.placepicker.GEOCODING_API_KEY";

    public static PlaceModel getPlaceModel(Intent data) {
        return data == null ? null : (PlaceModel) data.getSerializableExtra(EXTRA_PLACE);
    }

    public static class IntentBuilder {
        private String androidApiKey = "";
        private String geocodingApiKey = "";

        public IntentBuilder setAndroidApiKey(String key) {
            androidApiKey = key;
            return this;
        }

        public IntentBuilder setGeocodingApiKey(String key) {
            geocodingApiKey = key;
            return this;
        }

        public Intent build(Activity activity) {
            return new Intent(activity, PlacePickerActivity.class)
                    .putExtra(EXTRA_ANDROID_API_KEY, androidApiKey)
                    .putExtra(EXTRA_GEOCODING_API_KEY, geocodingApiKey);
        }
    }
}

/*
 * Stand-in for the place picker library's picker screen (com.solvidor.placepicker; a Google Maps/Places host,
 * not served). It lists the places near the device's position, from the AMap stand-ins' location client and
 * place search (all places where there is no fix), and returns the one the user taps.
 */
package com.solvidor.placepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.solvidor.placepicker.model.PlaceModel;

import java.util.List;

public class PlacePickerActivity extends Activity {
    private static final int NEARBY_METRES = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a place");
        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        query.setPageSize(50);
        PoiSearch search = new PoiSearch(this, query);
        AMapLocation here = new AMapLocationClient(this).getLastKnownLocation();
        if (here.getErrorCode() == 0) {
            search.setBound(new PoiSearch.SearchBound(
                    new LatLonPoint(here.getLatitude(), here.getLongitude()), NEARBY_METRES, true));
        }
        List<PoiItem> places = search.searchPOI().getPois();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, places));
        list.setOnItemClickListener((parent, view, position, id) -> {
            PoiItem place = places.get(position);
            PlaceModel picked = new PlaceModel(place.getTitle(),
                    place.getProvinceName() + place.getCityName() + place.getAdName() + place.getSnippet(),
                    place.getLatLonPoint().getLatitude(), place.getLatLonPoint().getLongitude());
            setResult(RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_PLACE, picked));
            finish();
        });
        setContentView(list);
    }
}

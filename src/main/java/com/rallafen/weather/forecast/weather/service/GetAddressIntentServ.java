/*
 * Turns a Location passed in an Intent into an address string and returns it through a
 * ResultReceiver carried in the same Intent. onHandleIntent runs on the IntentService worker
 * thread and asks the platform Geocoder for one result. It builds a full form from the address
 * lines and a short form from the last two, then sends one of them with code 0, depending on
 * WeatherUtils.isFullAddressEnabled. Each successful lookup is also stored with FamousCityStore
 * under coordinates rounded to four decimals. When the Geocoder gives nothing or throws,
 * reverseGeocodeLocation asks that store for a matching place and sends code 1 with an error text
 * if none is found.
 */
package com.rallafen.weather.forecast.weather.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.rallafen.weather.forecast.weather.utils.FamousCityStore;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetAddressIntentServ extends IntentService {
    /**
     * Assigned from each incoming Intent in onHandleIntent and read by sendResult, so it must be
     * set before any result is sent.
     */
    protected ResultReceiver resultReceiver;


    public GetAddressIntentServ() {
        super("FetchAddressIntentService");

    }

    /**
     * Receives a Location and Receiver from the code that starts this Service.
     * This Service uses the {@code Geocoder} class to get a postal address for
     * the Location, then sends it to the Receiver.
     *
     * @param intent the Intent that starts the Service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // If this extra is absent, location is null and the request ends in the outer catch
            // without sending any result.
            Location location = (Location) intent.getParcelableExtra("com.realtimeforecast.weather.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Assigned before every sendResult call in this block, including the fallback in
                // the catch below.
                resultReceiver = (ResultReceiver) intent.getParcelableExtra("com.realtimeforecast.weather.RECEIVER");
                List<Address> addresses = null;
                try {
                    // Asks for at most one address. IOException (no service or network) and
                    // IllegalArgumentException (coordinates out of range) are swallowed, leaving
                    // addresses null so the stored-place fallback runs.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ignored) {


                } catch (IllegalArgumentException ignored) {

                }
                // Locale.US symbols keep a dot as the separator, and #.#### rounds to at most four
                // decimals and drops trailing zeros: 21.028511 becomes "21.0285" and 10.5 stays
                // "10.5". reverseGeocodeLocation uses the same format, so saved and looked-up keys
                // match.
                DecimalFormat coordinateFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
                if (addresses == null || addresses.size() == 0) {
                    reverseGeocodeLocation(location);
                } else {
                    Address address = addresses.get(0);

                    // Fetch the address lines using {@code getAddressLine},.
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> shortAddress = new ArrayList<>();

                    try {
                        // Starts at index 1, so the first address line is left out unless it is
                        // the only one.
                        for (int i = Math.min(1, address.getMaxAddressLineIndex()); i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception ignored) {

                    }
                    // The short form is built only from more than two fragments, using the last
                    // two: fragments [A, B, C] give "B, C" short and "A, B, C" full. With one or
                    // two fragments the short list stays empty.
                    if (addressFragments.size() > 2) {
                        shortAddress.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddress.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String formatedAddress = TextUtils.join(", ", addressFragments);
                    String formatedShortAddress = TextUtils.join(", ", shortAddress);
                    // When isFullAddressEnabled returns false the short form is sent, otherwise
                    // the full one; reverseGeocodeLocation uses the same mapping.
                    if (!WeatherUtils.isFullAddressEnabled(this)) {

                        sendResult(0, formatedShortAddress);

                    } else {
                        sendResult(0, formatedAddress);

                    }
                    // The place is saved after the result is sent, keyed by the rounded
                    // coordinates, so a later failed Geocoder lookup at the same rounded point can
                    // be answered by reverseGeocodeLocation.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = coordinateFormat.format(location.getLatitude());
                    geoPlace.longitude = coordinateFormat.format(location.getLongitude());
                    geoPlace.full_address_name = formatedAddress;
                    geoPlace.short_address_name = formatedShortAddress;


                    FamousCityStore.saveGeoPlace(this, geoPlace);

                }
            } catch (Exception ignored) {
                // Any other exception during lookup or formatting also falls back to the stored
                // place.
                reverseGeocodeLocation(location);

            }

        } catch (Exception ignored) {
        }


    }

    /**
     * Fallback path: formats the coordinates like onHandleIntent and asks FamousCityStore for a
     * matching GeoPlace. If one is found, its short or full name is sent with code 0; otherwise
     * code 1 is sent with a fixed error text.
     */
    private void reverseGeocodeLocation(Location location) {
        DecimalFormat coordinateFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
        GeoPlace geoPlace = FamousCityStore.findGeoPlace(this, coordinateFormat.format(location.getLatitude()), coordinateFormat.format(location.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {

                sendResult(0, geoPlace.short_address_name);
            } else {
                sendResult(0, geoPlace.full_address_name);
            }
        } else {
            String errorMessage;
            errorMessage = "No address found";
            sendResult(1, errorMessage);
        }
    }


    /**
     * Code 0 carries an address and code 1 the error text, both under the RESULT_DATA_KEY extra.
     * The call needs resultReceiver to be set from the current Intent first.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.realtimeforecast.weather.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}

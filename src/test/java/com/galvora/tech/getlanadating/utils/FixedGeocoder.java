/*
 * Robolectric shadow for Geocoder: isPresent always answers true, and getFromLocation ignores
 * maxResults and returns exactly one address that carries the queried latitude and longitude, so
 * tests can compare stored coordinates with the fix.
 */
package com.galvora.tech.getlanadating.utils;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Geocoder for tests: every point is in Rosario, Argentina. */
@Implements(Geocoder.class)
public class FixedGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(new Locale("es", "AR"));
        address.setLocality("Rosario");
        address.setCountryName("Argentina");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}

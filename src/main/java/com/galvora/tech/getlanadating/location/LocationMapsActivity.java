/*
 * Lets the user pick a search centre and a radius on a map, then saves both to their Parse user
 * record. The starting point comes from one of three sources: the user's stored geo point, a
 * device location fix, or a place name geocoded from the search box. Each source sets lastLocation
 * and calls initMap, whose async callback onMapReady draws a pin and a radius circle and moves the
 * camera. The seek bar sets distanceKm, radiusMeters and zoomLevel before reloading the map. Apply
 * reverse-geocodes lastLocation, writes a history row and updates the user, and only after the
 * user save succeeds returns the location and distance to the caller and closes.
 */
package com.galvora.tech.getlanadating.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.PermissionHelper;
import com.galvora.tech.getlanadating.utils.ToastUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener itself, so requestLocation can register this activity for updates
 * and onLocationChanged and onDestroy can remove that same instance.
 */
public class LocationMapsActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {
    private EditText searchText;
    /**
     * Null until onMapReady first runs; the seek bar handler checks it before clearing.
     */
    private GoogleMap map;
    /**
     * The single point that every source writes and that onMapReady and Apply read; while it is
     * null, both return without drawing or saving.
     */
    private Location lastLocation;

    private TextView distanceText;
    private SeekBar distanceSeekBar;
    private LocationManager locationManager;
    PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Starts at 15 and 1000 m and is recomputed only when the seek bar is released, so the first
     * map uses a 1 km circle whatever distance is stored.
     */
    private float zoomLevel = 15.0f;
    private double radiusMeters = 1000;
    /**
     * Overwritten in onCreate with the stored looking distance; this is the value Apply saves and
     * returns.
     */
    private int distanceKm = 2;
    /**
     * Read when the activity is constructed; onCreate dereferences it without a check, so a
     * logged-in user must exist before this screen opens.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();

    /**
     * Uses the search box's window token, so this must not run before searchText is bound in
     * onCreate.
     */
    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_maps);

        // A geo point already on the user takes priority, so no permission prompt or device fix is
        // needed in that case.
        if (currentUser.getParseGeoPoint(Configs.keyLocation) != null) {
            Double latitude = currentUser.getParseGeoPoint(Configs.keyLocation).getLatitude();
            Double longitude = currentUser.getParseGeoPoint(Configs.keyLocation).getLongitude();
            lastLocation = new Location("provider");
            lastLocation.setLatitude(latitude);
            lastLocation.setLongitude(longitude);
            initMap();
        } else {
            // Without permission, the request is only started here; the lookup runs later from
            // onRequestPermissionsResult once permission is granted.
            if (!permissionHelper.hasLocationPermission()) {
                permissionHelper.requestLocationPermission();
            } else {
                requestLocation();
            }
        }

        distanceText = findViewById(R.id.mapDistanceTxt);
        distanceText.setTypeface(Configs.titilliumRegular);
        // The user must already have a looking-distance number, or intValue is called on null.
        distanceText.setText(currentUser.getNumber(Configs.keyLookingDistance).intValue() + " km");

        searchText = findViewById(R.id.dmSearchTxt);
        searchText.setTypeface(Configs.titilliumRegular);

        //THIS SECTION PERFORMS THE "PLACE SEARCH" WHEN THE IME COMMIT KEY IS PRESSED
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is handled; returning false for any other action leaves
                // it to the EditText's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchText.getText().toString();
                    hideKeyboard();
                    Geocoder geocoder = new Geocoder(LocationMapsActivity.this, Locale.getDefault());
                    try {
                        // Asks for at most one match; an empty list leaves lastLocation and the
                        // map unchanged, and an IOException only prints its stack trace.
                        List<Address> addresses = geocoder.getFromLocationName(query, 1);
                        if (addresses.size() > 0) {
                            Double latitude = addresses.get(0).getLatitude();
                            Double longitude = addresses.get(0).getLongitude();
                            lastLocation = new Location("provider");
                            lastLocation.setLatitude(latitude);
                            lastLocation.setLongitude(longitude);
                            // Each successful search also stores the raw query text as a new row
                            // in Configs.classCountryKeyword, saved without a callback.
                            ParseObject keywordCountry = new ParseObject(Configs.classCountryKeyword);
                            keywordCountry.put(Configs.keyCountryName, searchText.getText().toString());
                            keywordCountry.saveInBackground();
                            initMap();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Consumes the action even when geocoding found nothing or failed.
                    return true;
                }
                return false;
            }
        });

        distanceSeekBar = findViewById(R.id.mapDistanceSeekBar);
        // Progress, and distanceKm on the next line, start from the stored looking distance in
        // kilometres.
        distanceSeekBar.setProgress(currentUser.getNumber(Configs.keyLookingDistance).intValue());
        distanceKm = distanceSeekBar.getProgress();
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps a floor of 2 km: dragging to 0 or 1 resets progress to 2, and the progress
                // callback that follows then takes this first branch.
                if (progress >= 2) {
                    seekBar.setProgress(progress);
                } else {
                    seekBar.setProgress(2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removes the old pin and circle before the redraw that initMap triggers.
                if (map != null) map.clear();
                distanceKm = seekBar.getProgress();
                distanceText.setText(distanceKm + " km"); //SHOWS CURRENT SEEKBAR DISTANCE
                // Integer multiplication widened to double; for example, 5 km gives 5000 m.
                radiusMeters = distanceKm * 1000; //CALCULATES RADIUS BASED ON SEEK BAR DISTANCE
                double scale = radiusMeters / 500;
                // Each doubling of the radius beyond 500 m drops one zoom level from 15. For 2 km,
                // scale is 4, log2 is 2 and zoom is 13; for 10 km, scale is 20, log2 is about
                // 4.32, and the int cast truncates 10.68 to 10.
                zoomLevel = (int) (15 - Math.log(scale) / Math.log(2)); //CALCULATES ZOOM LEVEL BASED ON SEEK BAR DISTANCE

                // The distance is saved to the user here, independently of Apply.
                currentUser.put(Configs.keyLookingDistance, distanceKm);
                currentUser.saveInBackground();
                initMap(); //RELOADS MAP
            }
        });
        Button currentLocationButton = findViewById(R.id.dmCurrLocationButt);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission-then-lookup flow as onCreate; requestLocation also clears the
                // search text, so the pin gets a blank title.
                if (!permissionHelper.hasLocationPermission()) {
                    permissionHelper.requestLocationPermission();
                } else {
                    requestLocation();
                }
            }
        });
        Button apply = findViewById(R.id.mapApplyButt);
        apply.setTypeface(Configs.titilliumSemibold);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved until one of the three sources has set a location.
                if (lastLocation == null) return;
                try {
                    Geocoder geocoder = new Geocoder(LocationMapsActivity.this, Locale.getDefault());
                    List<Address> addresses = null;//TO DETECT USER LOCATION --> CITY, COUNTRY
                    // Reverse-geocodes the chosen point to one address for the city and country
                    // stored below; an IOException skips all saving and shows its message.
                    addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);

                    // With no results the user sees the toast and nothing is written.
                    if (Geocoder.isPresent() && !addresses.isEmpty()) {
                        Address returnAddress = addresses.get(0);

                        // Either value may be null when the address lacks it, and it is stored as
                        // is.
                        String localityString = returnAddress.getLocality();
                        String country = returnAddress.getCountryName();


                        ParseGeoPoint point = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                        // Appends a history row linking the point, city and country to the user;
                        // it is saved without waiting, so it can persist even if the user save
                        // below fails.
                        ParseObject savedLocation = new ParseObject(Configs.classHistorialLocation);
                        savedLocation.put(Configs.keyLocationHistory, point);
                        savedLocation.put(Configs.keyCityHistory, localityString);
                        savedLocation.put(Configs.keyCountryHistory, country);
                        savedLocation.put(Configs.keyCurrUserLocation, currentUser);
                        savedLocation.saveInBackground();


                        // keyLocationChange and keyGpsDetected are set to true on every apply,
                        // whichever source produced the point.
                        currentUser.put(Configs.keyLookingDistance, distanceKm);//NUMBER OF KM TO LOOK FOR CANDIDATES
                        currentUser.put(Configs.keyLocationChange, true);
                        currentUser.put(Configs.keyCity, localityString);
                        currentUser.put(Configs.keyCountry, country);
                        currentUser.put(Configs.keyGpsDetected, true);
                        currentUser.put(Configs.keyLocation, point);
                        // The screen's result depends only on this save.
                        currentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // On failure the activity stays open and shows an error dialog,
                                // and a crash-report row stores the page name and the exception
                                // message.
                                if (e != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LocationMapsActivity.this);
                                    builder.setMessage(R.string.error_general);
                                    builder.setTitle(R.string.app_name);
                                    builder.setPositiveButton(R.string.Ok, null);
                                    AlertDialog alert = builder.create();
                                    alert.setIcon(R.drawable.logo);
                                    alert.show();

                                    ParseObject crash = new ParseObject(Configs.classCrashReports);
                                    crash.put(Configs.keyPage, "LocationMapsActivity");
                                    crash.put(Configs.keyMensajeCrash, e.getMessage());
                                    crash.saveInBackground();
                                } else {
                                    // Location is Parcelable, so it travels as an extra; the
                                    // distance goes as a float in kilometres, and the caller must
                                    // read both under these fixed keys.
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("LOCATION_EXTRA_KEY", lastLocation);
                                    resultIntent.putExtra("DISTANCE_EXTRA_KEY", (float) distanceKm);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getApplicationContext(), "Geocoder not present!", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    ToastUtils.showToast(e.getMessage());

                }

            }
        });

        Button backButton = findViewById(R.id.mapBackButt);
        backButton.setTypeface(Configs.titilliumSemibold);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setting a result; any distance already saved by the seek bar
                // stays on the user.
                finish();
            }
        });
    }

    /**
     * Receives fixes requested in requestLocation; the first fix removes the updates, so this acts
     * as a one-shot lookup.
     */
    @Override
    public void onLocationChanged(Location location) {
// Permissions check
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Reached only when both fine and coarse permission are missing; the fix is dropped
            // and the updates stay registered.
            return;
        } else {
            // Removing updates before using the fix stops further callbacks and redraws.
            locationManager.removeUpdates(this);
            lastLocation = location;
            if (lastLocation != null) {
                initMap();
                Log.i("log-", "LOCATION CHANGED SAVE PARAMETERS: " + new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            } else {
                // The map still loads without a fix; onMapReady then stores it and returns without
                // drawing.
                Configs.showErrorDialog("2131755324", this);
                initMap();
            }
        }
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Prefers a cached last-known location and registers for live updates only when there is none.
     */
    public void requestLocation() {
        // Guarded because onCreate can call this before searchText is bound.
        if (searchText != null) searchText.setText("");
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); //Finest accuracy
        criteria.setPowerRequirement(Criteria.POWER_LOW); //Low power consumption
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        // Getting the name of the provider that meets the criteria
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The true flag limits the choice to enabled providers, so a null result leads to the
        // error dialog below.
        String provider = locationManager.getBestProvider(criteria, true);

        // Permissions check
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both location permissions are missing; nothing is shown to the user.
            return;
        } else if (provider == null) {
            Configs.showErrorDialog("2131755324", this);
        } else {
            // A cached fix, which may be old, is used directly and no live request is made.
            lastLocation = locationManager.getLastKnownLocation(provider);
            if (lastLocation != null) {
                initMap();
            } else {
                // Asks for updates at most every 1000 ms with no minimum distance;
                // onLocationChanged ends them after the first fix.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);

            }
        }
    }

    /**
     * Only schedules onMapReady, which reads lastLocation, zoomLevel and radiusMeters when it
     * runs, so callers set those first; the layout must hold a SupportMapFragment with the id map.
     */
    void initMap() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        Log.i("log-", "MAP INITIALIZED!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fix that comes after the screen is gone would load a map that no longer exists.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 with its first permission granted starts a lookup; after a denial
        // the map stays empty until the current-location button is used.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // Stored before any check, so the seek bar can clear the map later even when nothing is
        // drawn now.
        this.map = map;
        if (lastLocation == null) return;
        // Permissions check
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            // Turns off the built-in location dot; the pin below marks lastLocation instead.
            this.map.setMyLocationEnabled(false);
            this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            LatLng currentCoords = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            Log.i("log-", "LOCATION COORDS: " + currentCoords);
            // The pin icon is looked up by its drawable name at run time.
            int resourceCityId = getResources().getIdentifier("pin2", "drawable", getPackageName());
            // Titled with the current search text, which is empty after a device-location lookup.
            this.map.addMarker(new MarkerOptions().position(currentCoords).title(searchText.getText().toString()).icon(BitmapDescriptorFactory.fromResource(resourceCityId)));
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(currentCoords, zoomLevel);
            this.map.animateCamera(cu);
            // Only the seek bar handler clears the map, so a search or location reload adds this
            // circle and pin on top of earlier ones.
            this.map.addCircle(new CircleOptions().center(currentCoords).radius(radiusMeters).strokeColor(R.color.colorsalir).strokeWidth(1f).fillColor(Color.parseColor("#67F16060"))).setCenter(currentCoords);
        }
    }
}

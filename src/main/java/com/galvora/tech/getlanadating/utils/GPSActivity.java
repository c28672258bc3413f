/*
 * Screen that finds the device position and stores the resulting city, country and coordinates on
 * the current Parse user, then closes. onStart and the button check the location permission. With
 * the permission, requestLocation uses the best enabled provider's last known fix or subscribes to
 * updates, and onLocationChanged or the permission result carries the fix into saveLocationToUser.
 * Without it, the button asks for the permission and connects a GoogleApiClient, whose onConnected
 * checks location settings and may show the system enable dialog, answered in onActivityResult
 * under request code 199. lastLocation is the state all these paths share.
 */
package com.galvora.tech.getlanadating.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.galvora.tech.getlanadating.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSActivity extends AppCompatActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  /**
   * Location manager used to request position updates
   */
  private LocationManager locationManager;
  /**
   * Current location
   */
  private Location lastLocation;

  /**
   * Built in onConnected and used only to describe the required accuracy to the settings check.
   */
  LocationRequest locationRequest;
  /**
   * Created only by the button handler when the permission is missing, so it stays null on every
   * other path.
   */
  GoogleApiClient googleApiClient;
  PendingResult<LocationSettingsResult> pendingResult;

  PermissionHelper permissionHelper = new PermissionHelper(this);

  /**
   * Reverse-geocodes the last location and saves city, country and coordinates
   * to the current user, then closes the activity.
   */
  private void saveLocationToUser() {
    try {
      Geocoder geo = new Geocoder(GPSActivity.this, Locale.getDefault());
      List<Address> addresses;

      // Needs lastLocation to be non-null, and every caller checks that first. Only one address is
      // asked for; an empty answer is shown like a missing geocoder.
      addresses = geo.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);

      if (geo.isPresent() && !addresses.isEmpty()) {
        Address returnAddress = addresses.get(0);

        String localityString = returnAddress.getLocality();
        String country = returnAddress.getCountryName();
        ParseGeoPoint geoPoint = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());

        // A null locality is stored as an empty string, while a null country is put as is.
        if (localityString == null) localityString = "";

        // When the current user has no username, nothing is saved, yet the activity still finishes
        // below.
        if (ParseUser.getCurrentUser().getUsername() != null) {
          ParseUser currentUser = ParseUser.getCurrentUser();
          currentUser.put(Configs.keyCity, localityString);
          currentUser.put(Configs.keyCountry, country);
          currentUser.put(Configs.keyLocation, geoPoint);
          currentUser.put(Configs.keyGpsDetected, true);
          // saveInBackground returns at once, so finish does not wait for the save.
          currentUser.saveInBackground();
        }

        finish();
      } else {
        Toast.makeText(getApplicationContext(), "Geocoder not present!", Toast.LENGTH_SHORT).show();
      }
    } catch (IOException e) {
      // Thrown when the geocoding service cannot be reached; the activity stays open.
      ToastUtils.showToast(e.getMessage());
    }
  }

  /**
   * Saves a fix already in hand, or goes to fetch one when there is none.
   */
  private void saveLocationOrRequest() {
    if (lastLocation != null) {
      saveLocationToUser();
    } else {
      requestLocation();
    }
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    // Runs once the client created by the button connects: high accuracy, a 30 s interval, and at
    // most one update every 5 s.
    locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setInterval(30000);
    locationRequest.setFastestInterval(5000);

    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
    // Asks for the resolution dialog whenever the settings are not satisfied.
    builder.setAlwaysShow(true);

    pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

    pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
      @Override
      public void onResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
          case LocationSettingsStatusCodes.SUCCESS:
            // Settings are already satisfied; a fix is saved if one exists, and the activity
            // finishes either way.
            if (lastLocation != null) saveLocationToUser();
            finish();
            break;
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            try {
              // 199 must match the request code handled in onActivityResult.
              status.startResolutionForResult(GPSActivity.this, 199);
            } catch (IntentSender.SendIntentException e) {
              // Ignore the error.
            }
            // Other status codes fall through with no action, leaving the activity open.
            break;
        }
      }
    });
  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

  }

  protected void requestLocation() {
    // Prefers fine accuracy at low power; not requiring altitude or bearing widens the set of
    // providers that qualify.
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);

    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // With enabledOnly set to true, this returns null when no matching provider is enabled.
    String provider = locationManager.getBestProvider(criteria, true);

    // Returns quietly unless fine or coarse location is granted; this happens before the
    // null-provider case, so no dialog is shown.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      return;

    // With every provider off there is no fix to wait for: the same as a missing fix.
    if (provider == null) {
      // The cast picks the single-Location overload for the null argument; locationManager is
      // already set for onLocationChanged.
      onLocationChanged((Location) null);
      return;
    }

    // The cached fix may be of any age; it is used as found.
    lastLocation = locationManager.getLastKnownLocation(provider);

    if (lastLocation != null) {
      saveLocationToUser();
    } else {
      // Updates come at least 1000 ms apart with no minimum distance; onLocationChanged removes
      // them after the first one.
      locationManager.requestLocationUpdates(provider, 1000, 0f, this);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("onActivityResult()", Integer.toString(resultCode));

    switch (requestCode) {
      case (199): {
        switch (resultCode) {
          // Location is now enabled, but the activity finishes without taking or saving a fix.
          case Activity.RESULT_OK: {
            finish();
            Toast.makeText(this, "Enabled", Toast.LENGTH_LONG).show();
            break;
          }
          // A refusal only shows a toast, and the activity stays open.
          case Activity.RESULT_CANCELED: {
            Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show();
          }
          break;
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gps);

    final Button buttongps = findViewById(R.id.buttongps);
    buttongps.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Without the permission, the permission request and the settings check through the client
        // run side by side; a grant continues in onRequestPermissionsResult.
        if (!permissionHelper.hasLocationPermission()) {
          permissionHelper.requestLocationPermission();

          googleApiClient = new GoogleApiClient.Builder(GPSActivity.this)
              .addApi(LocationServices.API)
              .addConnectionCallbacks(GPSActivity.this)
              .addOnConnectionFailedListener(GPSActivity.this).build();
          googleApiClient.connect();
        } else {
          requestLocation();
        }
      }
    });
  }

  @Override
  public void onLocationChanged(Location location) {
    // Coarse and fine location must both be granted, or the device must be below API 23; otherwise
    // the fix is ignored and the updates stay registered.
    if (!PermissionUtils.hasPermissions(this, locationPermissions)) {
      return;
    }

    // requestLocation sets locationManager before any path that reaches here.
    locationManager.removeUpdates(this);
    lastLocation = location;

    if (lastLocation != null) {
      saveLocationToUser();
    } else {
      // A missing fix shows a dialog whose OK button closes the activity.
      AlertDialog alertDialog;
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(

          GPSActivity.this);
      alertDialogBuilder.setMessage(R.string.nogpss);
      alertDialogBuilder.setTitle(R.string.app_name);

      alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      });
      alertDialogBuilder.setIcon(R.drawable.logo);
      alertDialog = alertDialogBuilder.create();
      alertDialog.show();
    }
  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // 1 is the request code used for the location permission
    if (requestCode == 1) {
      // grantResults[0] is fine location, the only permission requestLocationPermission asks for;
      // a denial leaves the activity open with nothing done.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        saveLocationOrRequest();
      }
    }
  }

  /**
   * Checked as a whole by onLocationChanged, so the order of the entries does not matter.
   */
  private String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

  @Override
  protected void onStart() {
    super.onStart();
    // Runs every time the activity becomes visible, so the permission request or the location
    // fetch repeats on each return.
    if (!permissionHelper.hasLocationPermission()) {
      permissionHelper.requestLocationPermission();
    } else {
      requestLocation();
    }
  }
}

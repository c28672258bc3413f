/*
 * Settings screen where the current Parse user picks the gender they look for, a search distance
 * and an age range, and sets their city from the device location. onCreate loads the stored values
 * from the user into the buttons, seek bar and range bar. Each listener writes changes back with
 * saveInBackground and copies them into static Configs fields. The location path runs from the
 * button or onStart through a permission check to requestLocation. A cached fix or the first
 * update then reaches saveAddressFromLocation, which geocodes it and saves city, country and
 * point. Leaving the screen stores a copy of the current preferences as a new row.
 */
package com.galvora.tech.getlanadating.landing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.PermissionHelper;
import com.galvora.tech.getlanadating.utils.PermissionUtils;
import com.galvora.tech.getlanadating.utils.ToastUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the LocationListener, so the update requested in requestLocation arrives in
 * onLocationChanged on this activity; the three provider callbacks are left empty.
 */
public class Setting extends AppCompatActivity implements LocationListener{

    Button bothButton, menButton, womenButton, locationButton;
    SeekBar distanceSeekBar;
    private LocationManager locationManager;
    /**
     * Both stay -1 until the age range bar reports a change; the ages saved to the user come from
     * the bar's final values, not from these defaults.
     */
    int minAge = -1;
    int maxAge = -1;
    /**
     * Fetched once when the activity is constructed; reads and saves on this screen go through
     * this object, while saveAddressFromLocation fetches the current user again.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();
    TextView minAgeText, maxAgeText, distanceText, ageText;
    CrystalRangeSeekbar ageRangeSeekbar;

    /**
     * Built at field initialization with this activity; the location button and onStart ask it for
     * permission before any location lookup.
     */
    PermissionHelper locationHelper = new PermissionHelper(this);
    /**
     * Passed to PermissionUtils in onLocationChanged before a received fix is handled.
     */
    private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Shared by requestLocation, onLocationChanged and updateLocation; saveAddressFromLocation
     * reads it without a null check, so its callers set it to a non-null fix first.
     */
    private Location lastLocation;

    /**
     * Reverse-geocodes lastLocation and writes city, country, the point and a false
     * location-change flag to the user in one background save, then shows the city on the location
     * button. A lookup IOException ends in a toast with its message and nothing saved.
     */
    private void saveAddressFromLocation(){
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addressList = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);

            if (Geocoder.isPresent()) {
                // With no address found nothing is saved.
                if (addressList == null || addressList.isEmpty()) {
                    return;
                }
                // Only one result is asked for, and only that first address is used.
                Address returnAddress = addressList.get(0);

                String localityString = returnAddress.getLocality();
                String country = returnAddress.getCountryName();
                // Parse takes no null value: a place with no locality is stored with an empty city.
                if (localityString == null) localityString = "";

                ParseUser user = ParseUser.getCurrentUser();
                // The point is built from the fix's own coordinates, not from the geocoded
                // address.
                ParseGeoPoint userPoint = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                user.put(Configs.keyCity, localityString);
                user.put(Configs.keyCountry, country);
                user.put(Configs.keyLocation, userPoint);
                // Clearing this flag makes later taps on the location button, and onStart, show
                // the stored city instead of starting a new lookup.
                user.put(Configs.keyLocationChange, false);
                user.saveInBackground();
                Log.i ("log-", "Geoc" + localityString + ", " + country + ", " + userPoint);

                locationButton.setText(localityString);

            } else {
                Toast.makeText(getApplicationContext(), "Geocoder not present!", Toast.LENGTH_SHORT).show();
            }
        }catch(IOException exception){
            ToastUtils.showToast(exception.getMessage());
        }
    }

    /**
     * Reuses a fix already held instead of asking the provider again; with none, requestLocation
     * starts a fresh lookup. Runs after a permission grant or a matching activity result.
     */
    private void updateLocation(){
        if(this.lastLocation != null){
            this.saveAddressFromLocation();
        }else{
            this.requestLocation();
        }
    }

    /**
     * Picks the best enabled provider for a low-accuracy, low-power fix with no altitude or
     * bearing; with none enabled, onLocationChanged is handed no fix. A cached last-known fix is
     * used at once. Otherwise updates are requested and
     * onLocationChanged handles the first one. Returns without doing anything when neither
     * location permission is granted.
     */
    protected void requestLocation() {

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        // Kept in a field so onLocationChanged and onDestroy can remove this listener later.
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String availableProvider = this.locationManager.getBestProvider(criteria, true);

        // Either of the two permissions is enough to continue; the check sits before the manager
        // calls that read or request a location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (availableProvider == null) {
            // Passing null reuses the listener's no-fix branch: an alert plus the no-location
            // label on the button.
            onLocationChanged((Location) null);
            return;
        }

        lastLocation = this.locationManager.getLastKnownLocation(availableProvider);
        if(lastLocation != null){
            this.saveAddressFromLocation();
        }else{
            // Asks for updates at least 1000 ms apart with no minimum distance; onLocationChanged
            // removes the listener on its first call, so only one fix is used.
            this.locationManager.requestLocationUpdates(availableProvider, 1000, 0, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from request code 4 triggers a location refresh; any other result is
        // ignored here.
        if(resultCode == Activity.RESULT_OK && requestCode == 4){
            this.updateLocation();
        }
    }

    @Override
    public void onBackPressed() {
        // A history row is written first, then finish() closes the screen without calling
        // super.onBackPressed.
        saveSettingsSnapshot();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Views must be bound before the stored values below are written into them.
        bindViews();

        // Any stored value other than the woman or man value falls to the both styling below.
        String genderLooking = currentUser.getString(Configs.keyGenderLooking);

        // The selected button gets a white background with colorexplorar text and the other two
        // the reverse; Configs.defaultGender is seeded with the stored choice.
        if (genderLooking.equals(Configs.genderWoman)) {
            Configs.defaultGender = Configs.genderWoman;
            womenButton.setTextColor(getResources().getColor(R.color.colorexplorar));
            womenButton.setBackgroundColor(getResources().getColor(R.color.white));
            menButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
            menButton.setTextColor(getResources().getColor(R.color.white));
            bothButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
            bothButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            if (genderLooking.equals(Configs.genderMan)) {
                Configs.defaultGender = Configs.genderMan;
                womenButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                womenButton.setTextColor(getResources().getColor(R.color.white));
                menButton.setBackgroundColor(getResources().getColor(R.color.white));
                menButton.setTextColor(getResources().getColor(R.color.colorexplorar));
                bothButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                bothButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                Configs.defaultGender = Configs.labelBoth;
                womenButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                womenButton.setTextColor(getResources().getColor(R.color.white));
                menButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                menButton.setTextColor(getResources().getColor(R.color.white));
                bothButton.setBackgroundColor(getResources().getColor(R.color.white));
                bothButton.setTextColor(getResources().getColor(R.color.colorexplorar));
            }
        }

        // Each gender button repeats the same three-way styling, records its choice in the static
        // Configs.defaultGender and saves it to the user at once.
        bothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.defaultGender = Configs.labelBoth;
                womenButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                womenButton.setTextColor(getResources().getColor(R.color.white));
                menButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                menButton.setTextColor(getResources().getColor(R.color.white));
                bothButton.setBackgroundColor(getResources().getColor(R.color.white));
                bothButton.setTextColor(getResources().getColor(R.color.colorexplorar));
                currentUser.put(Configs.keyGenderLooking, Configs.defaultGender);
                currentUser.saveInBackground();
            }
        });
        menButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.defaultGender = Configs.genderMan;
                womenButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                womenButton.setTextColor(getResources().getColor(R.color.white));
                menButton.setBackgroundColor(getResources().getColor(R.color.white));
                menButton.setTextColor(getResources().getColor(R.color.colorexplorar));
                bothButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                bothButton.setTextColor(getResources().getColor(R.color.white));
                currentUser.put(Configs.keyGenderLooking, Configs.defaultGender);
                currentUser.saveInBackground();
            }
        });
        womenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.defaultGender = Configs.genderWoman;
                womenButton.setTextColor(getResources().getColor(R.color.colorexplorar));
                womenButton.setBackgroundColor(getResources().getColor(R.color.white));
                menButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                menButton.setTextColor(getResources().getColor(R.color.white));
                bothButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                bothButton.setTextColor(getResources().getColor(R.color.white));
                currentUser.put(Configs.keyGenderLooking, Configs.defaultGender);
                currentUser.saveInBackground();
            }
        });

        // Label, padding spaces, stored number and the kmm suffix; for a stored 25 the number part
        // reads 25 followed by that suffix.
        distanceText.setText(getResources().getString(R.string.distancee)+ "                     " + currentUser.getNumber(Configs.keyLookingDistance).intValue()+ getResources().getString(R.string.kmm));
        // The position is set before the listener is attached, so this initial setProgress
        // triggers no save.
        distanceSeekBar.setProgress(currentUser.getNumber(Configs.keyLookingDistance).intValue());
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the value last handled by onProgressChanged; it starts at 2, the floor that
            // method applies.
            int selectedKm = 2;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Distances below 2 km are shown and saved as 2 km
                if (progress < 2) {
                    selectedKm = 2;
                    distanceText.setText(getResources().getString(R.string.distancee)+ "                     2 km");
                } else {
                    selectedKm = progress;
                    distanceText.setText(getResources().getString(R.string.distancee)+ "                     " + selectedKm + getResources().getString(R.string.kmm));
                }
                // Every progress step, not only the last, is put on the user and saved in the
                // background; progress 1 saves 2, progress 30 saves 30.
                Configs.selectedDistance = selectedKm;
                currentUser.put(Configs.keyLookingDistance, Configs.selectedDistance);
                currentUser.saveInBackground();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touch start only refreshes the label and the static value; nothing is saved
                // here.
                distanceText.setText(getResources().getString(R.string.distancee)+ "                     " + selectedKm + getResources().getString(R.string.kmm));
                Configs.selectedDistance = selectedKm;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the last handled value is shown, stored statically and saved once
                // more.
                distanceText.setText(getResources().getString(R.string.distancee)+ "                     " + selectedKm + getResources().getString(R.string.kmm));
                Configs.selectedDistance = selectedKm;
                currentUser.put(Configs.keyLookingDistance, Configs.selectedDistance);
                currentUser.saveInBackground();
            }
        });

        // A stored maximum of exactly 65 is shown as "+ 65"; any other value, such as 40, is shown
        // as " 40" with a leading space.
        if(currentUser.getNumber(Configs.keyLookingAgeMax).intValue() ==65 ){
            maxAgeText.setText("+ 65");
        }else {
            maxAgeText.setText(" " + currentUser.getNumber(Configs.keyLookingAgeMax).intValue());
        }
        minAgeText.setText(" " + currentUser.getNumber(Configs.keyLookingAgeMin).intValue());
        // Start values come from the user's stored range and the gap is set to 3; apply() follows
        // these setters so they take effect on the bar.
        ageRangeSeekbar.setMinStartValue(currentUser.getNumber(Configs.keyLookingAgeMin).intValue());
        ageRangeSeekbar.setMaxStartValue(currentUser.getNumber(Configs.keyLookingAgeMax).intValue());
        ageRangeSeekbar.setGap(3F);
        ageRangeSeekbar.apply();
        // During a drag only the labels, the fields and the static Configs ages change; the labels
        // show the plain number, so a maximum of 65 reads 65 here, not + 65.
        ageRangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                minAgeText.setText(String.valueOf(minValue));
                maxAgeText.setText(String.valueOf(maxValue));
                minAge = minValue.intValue();
                maxAge = maxValue.intValue();
                Configs.selectedMinAge = minAge;
                Configs.selectedMaxAge = maxAge;
            }
        });
        // Only the values reported on release are written to the user, both ends in one background
        // save.
        ageRangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                minAge = minValue.intValue();
                maxAge = maxValue.intValue();
                currentUser.put(Configs.keyLookingAgeMin, minAge);
                currentUser.put(Configs.keyLookingAgeMax, maxAge);
                currentUser.saveInBackground();
            }
        });

        // Without permission it only requests it, and a grant comes back through
        // onRequestPermissionsResult. With permission, a stored point shows the stored city. A
        // fresh lookup runs only when the location-change flag is false and no point is stored;
        // with the flag true and no point, nothing happens.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !locationHelper.hasLocationPermission() ) {
                    locationHelper.requestLocationPermission();
                } else {
                        if (currentUser.getBoolean(Configs.keyLocationChange)) {
                            if (currentUser.getParseGeoPoint(Configs.keyLocation) != null) {

                                locationButton.setText(currentUser.getString(Configs.keyCity));
                            }

                    } else {
                    if (currentUser.getParseGeoPoint(Configs.keyLocation) != null ){

                        locationButton.setText(currentUser.getString(Configs.keyCity));

                    } else {

                        requestLocation();
                    }
                }
            }
            }
        });
        // The back arrow does what the system back key does: snapshot, then finish.
        ImageView backImv = findViewById(R.id.aad_back_iv);
        backImv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettingsSnapshot();
                finish();
            }
        });
        ImageView homeBt = findViewById(R.id.btnlogo);
        // The logo saves a snapshot and starts Dating without finishing this activity.
        homeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    saveSettingsSnapshot();
                    startActivity(new Intent(Setting.this, Dating.class));
            }
        });
    }

    /**
     * Handles both a real update and the null passed from requestLocation. It returns at once when
     * PermissionUtils rejects locationPermissions. Otherwise removing the listener makes the
     * update request one-shot, and a null fix shows an alert and the no-location label instead of
     * saving.
     */
    @Override
    public void onLocationChanged(Location location) {
        if( !PermissionUtils.hasPermissions(this,locationPermissions) )
            return;

        this.locationManager.removeUpdates(this);
        this.lastLocation = location;
        if(this.lastLocation != null){
            this.saveAddressFromLocation();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.nogpss);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();
            locationButton.setText(getResources().getString(R.string.noubicacion));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates still requested when the screen closes, with no fix come, are released here.
        if (this.locationManager != null)
            this.locationManager.removeUpdates(this);
    }

    /**
     * Required by LocationListener; status and provider changes are not acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Request code 1 refreshes the location only when grantResults[0] is PERMISSION_GRANTED; an
     * empty array, as a cancelled request gives, fails the length test and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1)
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            this.updateLocation();
    }

    /**
     * Views are looked up again; setContentView ran once, so these are the views onCreate filled
     * and attached listeners to. Location logic runs only for a user with a username and a
     * completed profile, under the same permission and flag rules as the location button.
     */
    @Override
    protected void onStart() {
    super.onStart();
        bindViews();

        if (ParseUser.getCurrentUser().getUsername()!=null) {

            if (ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {

                if( !locationHelper.hasLocationPermission() ) {
                    locationHelper.requestLocationPermission();
                } else {
                if (currentUser.getBoolean(Configs.keyLocationChange)) {
                    if (currentUser.getParseGeoPoint(Configs.keyLocation) != null) {

                        locationButton.setText(currentUser.getString(Configs.keyCity));
                    }

                } else {
                    if (currentUser.getParseGeoPoint(Configs.keyLocation) != null) {

                        locationButton.setText(currentUser.getString(Configs.keyCity));

                    } else {

                        requestLocation();
                    }
                }
            }
        }
    }

        // Set on every start, whatever the checks above decided.
        Configs.logEnabled = true;
    }

    /**
     * Each call creates a new row in the history class rather than updating one. It holds the
     * user's max age, min age, distance, gender and a pointer to the user. Values are read from
     * the user object, so they reflect the last puts by the listeners, not the static Configs
     * selections.
     */
    void saveSettingsSnapshot() {

        ParseObject prefHistorial = new ParseObject(Configs.classHistorialPreferencias);
        prefHistorial.put(Configs.keyMaxAgeLooking, currentUser.getNumber(Configs.keyLookingAgeMax).intValue());
        prefHistorial.put(Configs.keyMinAgeLooking,currentUser.getNumber(Configs.keyLookingAgeMin).intValue());
        prefHistorial.put(Configs.keyDistanceLooking, currentUser.getNumber(Configs.keyLookingDistance).intValue());
        prefHistorial.put(Configs.keyGenderLookingPref, currentUser.getString(Configs.keyGenderLooking));
        prefHistorial.put(Configs.keyCurrUserPref, currentUser);
        prefHistorial.saveInBackground();

    }

    /**
     * Called from both onCreate and onStart; finds every view this screen uses and applies
     * Configs.heavitasFont to the labels. The two section headers are only styled, not kept in
     * fields.
     */
    public void bindViews(){

        locationButton = findViewById(R.id.btnLocation);
        distanceSeekBar = findViewById(R.id.seekBar);
        ageRangeSeekbar = findViewById(R.id.rangeSeekbar3);

        distanceText = findViewById(R.id.textViewKM);
        ageText = findViewById(R.id.textViewEDAD);
        bothButton = findViewById(R.id.buttonBOTH);
        menButton = findViewById(R.id.buttonHOMBRE);
        womenButton = findViewById(R.id.buttonMUJER);

        minAgeText = findViewById(R.id.textMin5);
        maxAgeText = findViewById(R.id.textMax5);

        TextView textViewUbicac = findViewById(R.id.textViewUbicac);
        textViewUbicac.setTypeface(Configs.heavitasFont);

        TextView textViewmeinteresa = findViewById(R.id.textViewmeinteresa);
        textViewmeinteresa.setTypeface(Configs.heavitasFont);

        distanceText.setTypeface(Configs.heavitasFont);
        ageText.setTypeface(Configs.heavitasFont);

        minAgeText.setTypeface(Configs.heavitasFont);
        maxAgeText.setTypeface(Configs.heavitasFont);
    }

}

/*
 * Logs an existing user into Parse and also tries to find the device location, which is only
 * reverse-geocoded and logged. onCreate checks location permission and connectivity, then wires
 * the buttons. Login validates the two fields, signs in with the lower-cased username and replaces
 * the task with Dating. Further buttons open sign-up, show or hide the password, request a
 * password reset by email, or close the screen. Location flows through refreshLocation, then
 * either reverseGeocodeLocation on a saved fix or requestLocation. lastLocation and
 * locationManager are shared across these calls, and the LocationListener callbacks end the update
 * loop.
 */
package com.galvora.tech.getlanadating.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.GPSActivity;
import com.galvora.tech.getlanadating.utils.InternetConnection;
import com.galvora.tech.getlanadating.utils.PermissionHelper;
import com.galvora.tech.getlanadating.utils.PermissionUtils;
import com.galvora.tech.getlanadating.utils.ToastUtils;
import com.galvora.tech.getlanadating.wizard.WizardActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener so this activity can be passed to requestLocationUpdates and
 * removeUpdates.
 */
public class LoginActivity extends AppCompatActivity implements LocationListener {
    EditText usernameField;
    EditText passwordField;

    private LocationManager locationManager;
    /**
     * Set by requestLocation from the last known fix or by onLocationChanged.
     * reverseGeocodeLocation reads it without a null check, so each caller checks it first.
     */
    private Location lastLocation;
    /**
     * Coarse and fine location, checked together in onLocationChanged before a fix is used.
     */
    private String[] locationPermissions;
    PermissionHelper locationSettingsHelper;

    /**
     * Runs before onCreate, so the permission helper and permission list are ready when onCreate
     * needs them.
     */
    public LoginActivity() {
        ParseUser.getCurrentUser();
        locationSettingsHelper = new PermissionHelper(this);
        locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Asks the Geocoder for at most one address at lastLocation, then logs the city (empty when
     * null), the country and a ParseGeoPoint. The lookup runs before isPresent is checked, so an
     * IOException from it goes to the catch and is shown as a toast. An empty or null result
     * returns with nothing logged.
     */
    private void reverseGeocodeLocation() {
        try {
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            List<Address> addresses =
                    gcd.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
            if (Geocoder.isPresent()) {
                if (addresses == null || addresses.isEmpty()) {
                    return;
                }
                Address address = addresses.get(0);
                String city = address.getLocality();
                ParseGeoPoint geoPoint = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                // The address is only logged, and nothing here is stored on the user.
                Log.i("log-", "Geoc" + ((city != null) ? city : "") + ", "
                        + address.getCountryName() + ", " + geoPoint);

            } else {
                Toast.makeText(getApplicationContext(), "Geocoder not present!",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            ToastUtils.showToast(e.getMessage());
        }
    }

    /**
     * Reuses a fix already held. Otherwise it asks the system for one, which may arrive later
     * through onLocationChanged.
     */
    private void refreshLocation() {
        if (lastLocation != null) {

            reverseGeocodeLocation();
        } else {
            requestLocation();
        }
    }

    /**
     * When offline, the InternetConnection screen opens on top of this one without finishing it.
     * When online, it only logs.
     */
    public void checkInternet() {
        if (isNetworkConnected()) {

            Log.i("log-", "CONNECTED");
        } else {
            startActivity(new Intent(LoginActivity.this, InternetConnection.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of OK on request code 4 refreshes the location; every other result is
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            refreshLocation();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // When permission is missing, it both requests it and opens GPSActivity at once, without
        // waiting for the answer. The rest of onCreate still runs.
        if (!locationSettingsHelper.hasLocationPermission()) {
            locationSettingsHelper.requestLocationPermission();
            startActivity(new Intent(LoginActivity.this, GPSActivity.class));
        }

        checkInternet();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        usernameField = findViewById(R.id.usernameTxt);
        passwordField = findViewById(R.id.passwordTxt);

        usernameField.setTypeface(Configs.titilliumSemibold);
        passwordField.setTypeface(Configs.titilliumSemibold);

        TextView loginTitle = findViewById(R.id.loginTitleTxt);
        loginTitle.setTypeface(Configs.quicksandBold);

        Button loginButton = findViewById(R.id.loginButt);
        loginButton.setTypeface(Configs.titilliumBlack);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The progress dialog opens before validation, so every branch below dismisses it,
                // the failed-login branch included.
                Configs.showProgressDialog("Por favor espere...", LoginActivity.this);

                // matches("") is true only for empty text, so a field holding spaces passes this
                // check. Spaces are rejected next for the username only, so "ana lo" fails there
                // while a password with spaces is sent.
                if(usernameField.getText().toString().matches("") || passwordField.getText().toString().matches("")) {
                    Configs.dismissProgress();

                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                    alert.setMessage(R.string.espacioVacio);
                    alert.setTitle(R.string.app_name);
                    alert.setPositiveButton("OK", null);
                    AlertDialog alertDialog = alert.create();
                    alertDialog.setIcon(R.drawable.logo);
                    alertDialog.show();

                }else if(usernameField.getText().toString().contains(" ")){
                    Configs.dismissProgress();

                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                    alert.setMessage(R.string.error_espacio_medio);
                    alert.setTitle(R.string.app_name);
                    alert.setPositiveButton("OK", null);
                    AlertDialog alertDialog = alert.create();
                    alertDialog.setIcon(R.drawable.logo);
                    alertDialog.show();

                } else {
                    // The username is lower-cased but the password is sent as typed, so "Ana" and
                    // "ana" log in as the same account.
                    ParseUser.logInInBackground(usernameField.getText().toString().toLowerCase(), passwordField.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            if (user != null) {
                                Configs.dismissProgress();
                                Intent intent = new Intent(LoginActivity.this, Dating.class);
                                // NEW_TASK with CLEAR_TASK drops this screen and everything under
                                // it, so Back from Dating does not return to login.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }else {
                                Configs.dismissProgress();

                                // Both sessions are ended and the user starts again at the wizard.
                                if (e.getCode()  == ParseException.INVALID_SESSION_TOKEN) {

                                    ParseUser.logOutInBackground(new LogOutCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                                            firebaseAuth.signOut();
                                            Intent intent = new Intent(LoginActivity.this, WizardActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });

                                }else{

                                    // Every other login error shows the same credentials message,
                                    // and the exception text goes only into the crash report.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                                    alert.setMessage(R.string.credencialProb);
                                    alert.setTitle(R.string.app_name);
                                    alert.setPositiveButton(R.string.Ok, null);
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.setIcon(R.drawable.logo);
                                    alertDialog.show();

                                    ParseObject crashReporting = new ParseObject(Configs.classCrashReports);
                                    crashReporting.put(Configs.keyPage, "LoginActivity");
                                    crashReporting.put(Configs.keyMensajeCrash, e.getMessage());
                                    crashReporting.saveInBackground();

                                }

                            }
                        }
                    });
                }
            }
        });

        Button signupButt = findViewById(R.id.signUpButt);
        signupButt.setTypeface(Configs.titilliumSemibold);
        signupButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignUp.class));
            }
        });

        // Checked shows the password as plain text, and unchecked masks it again.
        CheckBox lockCheck = findViewById(R.id.imageViewLock);
        lockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); // show password
                } else {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance()); // hide password
                }
            }
        });

        Button forgotButt = findViewById(R.id.forgotPassButt);
        forgotButt.setTypeface(Configs.titilliumSemibold);
        forgotButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                alert.setTitle(R.string.app_name);
                alert.setMessage(R.string.enterEmail);

                // The email field is built in code for this dialog, and its text is sent as typed,
                // even when empty.
                final EditText emailInput = new EditText(LoginActivity.this);
                emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                alert.setView(emailInput);

                alert.setNegativeButton(R.string.cancel, null);
                alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ParseUser.requestPasswordResetInBackground(emailInput.getText().toString(), new RequestPasswordResetCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {


                                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                                    alert.setMessage(R.string.forgetPassMess);
                                    alert.setTitle(R.string.app_name);
                                    alert.setPositiveButton(R.string.Ok, null);
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.setIcon(R.drawable.logo);
                                    alertDialog.show();

                                } else {

                                    // A failed reset request shows the same credentials message as
                                    // a failed login and files a crash report tagged
                                    // LoginActivity.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                                    alert.setMessage(R.string.credencialProb);
                                    alert.setTitle(R.string.app_name);
                                    alert.setPositiveButton(R.string.Ok, null);
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.setIcon(R.drawable.logo);
                                    alertDialog.show();

                                    ParseObject crashReporting = new ParseObject(Configs.classCrashReports);
                                    crashReporting.put(Configs.keyPage, "LoginActivity");
                                    crashReporting.put(Configs.keyMensajeCrash, e.getMessage());
                                    crashReporting.saveInBackground();

                                }
                            }
                        });
                    }
                });
                alert.show();
            }
        });

        Button dismissButton = findViewById(R.id.loginDismissButt);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen; any activity below it in the task shows again.
                finish();
            }
        });

    }

    /**
     * Returns without a fix or an update request when no provider is enabled or neither fine nor
     * coarse location is granted.
     * getBestProvider with true looks only at enabled providers.
     */
    protected void requestLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The cached fix for the chosen provider can be null on a device that has not located
        // itself recently, which leads to the update request below.
        lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null) {
            reverseGeocodeLocation();

        } else {
            // With no saved fix, updates are asked for every 1000 ms with no minimum distance.
            // removeUpdates in onLocationChanged or onDestroy stops them.
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    /**
     * Also true while a network is still connecting, so checkInternet lets a connection that is
     * just coming up pass.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // locationManager is set only once requestLocation has run, so the null check covers
            // screens that never asked for updates.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Provider and status callbacks are required by LocationListener, and they are left empty.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request delivers empty results
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Only request code 1 is handled and only the first result is checked, so {GRANTED,
            // DENIED} still refreshes the location.
            refreshLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Without both permissions the fix is ignored and updates are not removed, so later fixes
        // keep calling this method.
        if (!PermissionUtils.hasPermissions(this, locationPermissions)) {
            return;
        }
        // Updates are removed first, so the loop from requestLocation yields a single fix.
        locationManager.removeUpdates(this);
        lastLocation = location;

        if (lastLocation != null) {
            reverseGeocodeLocation();
        } else {
            // With a null fix the user sees a dialog whose OK button closes the screen.
            // lastLocation is then filled with the default coordinates from Configs, so a later
            // refreshLocation geocodes that point.
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.nogpss);
            alert.setTitle(R.string.app_name);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                }
            });
            alert.setIcon(R.drawable.logo);
            alert.create().show();
            lastLocation = new Location("provider");
            lastLocation.setLatitude(Configs.defaultLatLng.latitude);
            lastLocation.setLongitude(Configs.defaultLatLng.longitude);
        }
    }
}

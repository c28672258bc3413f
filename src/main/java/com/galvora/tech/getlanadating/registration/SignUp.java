/*
 * Runs a sign-up screen that requires a terms tap, checks the username, password, full name and
 * email, and then creates a Parse user on a background thread. A successful sign-up sets default
 * profile fields and registration-page flags, saves them and opens Birthday. A failure goes to
 * handleSignUpError and is also saved as a crash-report object. Permission and activity results
 * call updateLocation, which reverse-geocodes currentLocation or starts tracking, and
 * onLocationChanged stores one fix and then stops updates. locationManager and currentLocation are
 * the state the location methods share, and the geocoded place is only logged.
 */
package com.galvora.tech.getlanadating.registration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.configuration.TermsOfUse;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.GPSActivity;
import com.galvora.tech.getlanadating.utils.InternetConnection;
import com.galvora.tech.getlanadating.utils.PermissionHelper;
import com.galvora.tech.getlanadating.utils.PermissionUtils;
import com.galvora.tech.getlanadating.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Representa el Sign Up de la applicacion
 */
public class SignUp extends AppCompatActivity implements LocationListener {

    /**
     * The four text fields are bound in onCreate. They are read by the sign-up click handler and
     * by signUpUser, which runs on the thread started from that handler.
     */
    EditText usernameField;
    EditText passwordField;
    EditText fullNameField;
    EditText emailField;
    boolean termsAccepted = false;
    /**
     * This stays null until startLocationTracking assigns it, which is why onDestroy checks it.
     * onLocationChanged skips the check because updates are only requested after this is set.
     */
    private LocationManager locationManager;
    /**
     * Holds either the last known fix from startLocationTracking or the fix passed to
     * onLocationChanged. updateLocation uses it to choose between geocoding now and starting
     * tracking.
     */
    private Location currentLocation;
    /**
     * onLocationChanged passes this pair to PermissionUtils.hasPermissions before it touches the
     * location manager.
     */
    private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Built at field initialisation with this activity, before onCreate runs. onCreate uses it to
     * decide whether to ask for location permission.
     */
    PermissionHelper gpsHelper = new PermissionHelper(this);

    /**
     * Comprueba la validez de un e-mail digitado por el usuario
     *
     * @return un booleano.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Callers reach this only when currentLocation is non-null. Only the first of at most one
     * address is used. Worked example: a null locality with country Chile gives exactLoc ", Chile,
     * " followed by the geo point. The result is logged and kept nowhere else.
     */
    private void reverseGeocodeLocation() {
        try {
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(currentLocation.getLatitude(),
                    currentLocation.getLongitude(), 1);
            if (Geocoder.isPresent()) {
                // Sin resultados para esta ubicación
                if (addresses == null || addresses.isEmpty()) {
                    return;
                }
                Address returnAddress = addresses.get(0);
                String localityString = returnAddress.getLocality();
                String city = ((localityString == null) ? "" : localityString);
                String exactLoc = city + ", " + returnAddress.getCountryName() + ", "
                        + new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                Log.i("log-", "Geoc" + exactLoc);
            } else {
                Toast.makeText(getApplicationContext(), "Geocoder not present!",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // A failed lookup shows its message as a toast and is not retried. currentLocation
            // keeps its value.
            ToastUtils.showToast(e.getMessage());
        }
    }

    /**
     * Passing null to the positive button means tapping OK only dismisses the dialog. The user
     * stays on the form to change the email.
     */
    private void showEmailExistsDialog() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(SignUp.this);
        alerta.setMessage(R.string.EmailExist);
        alerta.setTitle(R.string.app_name);
        alerta.setPositiveButton(R.string.Ok, null);
        AlertDialog alertDialog = alerta.create();
        alertDialog.setIcon(R.drawable.logo);
        alertDialog.show();
    }

    /**
     * The session check avoids calling logOut when nobody is signed in.
     */
    private void logOutCurrentUser() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
    }

    /**
     * Same layout as the email dialog, but with the username message. The signUpUser callback
     * reaches it through USERNAME_TAKEN.
     */
    private void showUserExistsDialog() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(SignUp.this);
        alerta.setMessage(R.string.UserExist);
        alerta.setTitle(R.string.app_name);
        alerta.setPositiveButton(R.string.Ok, null);
        AlertDialog alertDialog = alerta.create();
        alertDialog.setIcon(R.drawable.logo);
        alertDialog.show();
    }

    /**
     * Called from the signUpUser callback after the loading indicator is hidden. It uses the Parse
     * error code to pick a dialog, a logout or a toast.
     */
    public void handleSignUpError(ParseException err) {
        int code = err.getCode();
        switch (code) {
            case ParseException.USERNAME_TAKEN:
                this.showUserExistsDialog();
                break;

            case ParseException.EMAIL_TAKEN:
                this.showEmailExistsDialog();
                break;

            // Logging out drops the stale session.
            // Codes other than these three show their message as a toast.
            case ParseException.INVALID_SESSION_TOKEN:
                // handlesession
                this.logOutCurrentUser();
                break;

            default:
                ToastUtils.showToast(err.getMessage());
                break;
        }
    }

    /**
     * Runs once, from onCreate. It opens InternetConnection on top without finishing this screen,
     * and the sign-up button does not repeat the check.
     */
    public void checkInternetConnection() {
        if (isNetworkConnected()) {
            Log.i("log-", "CONNECTED");
        } else {
            Intent intent = new Intent(this, InternetConnection.class);
            startActivity(intent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 with RESULT_OK refreshes the location. Every other code and any
        // cancelled result is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4:
                    updateLocation();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setContentView must run first, or these lookups would find no views to return.
        usernameField = findViewById(R.id.usernameTxt2);
        passwordField = findViewById(R.id.passwordTxt2);
        fullNameField = findViewById(R.id.fullnameTxt);
        emailField = findViewById(R.id.emailTxt2);

        usernameField.setTypeface(Configs.titilliumSemibold);
        passwordField.setTypeface(Configs.titilliumSemibold);
        fullNameField.setTypeface(Configs.titilliumSemibold);
        emailField.setTypeface(Configs.titilliumSemibold);

        final Button termsCheckButt = findViewById(R.id.supCheckBoxButt);
        termsCheckButt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // termsAccepted is set only by this tap and is never cleared. Until it is set, the
                // sign-up button shows only the termsycondicion message and validates nothing.
                termsAccepted = true;
                termsCheckButt.setBackgroundResource(R.drawable.lanacheckbtnfull);
            }
        });

        // GPSActivity is opened on top of this screen when location permission is missing. The internet check below
        // still runs, so both screens can be stacked.
        if(!gpsHelper.hasLocationPermission()){
            gpsHelper.requestLocationPermission();
            startActivity(new Intent(this, GPSActivity.class));
        }

        checkInternetConnection();

        // CheckBox  para mostrar el passord
        CheckBox imageLock = findViewById(R.id.imageViewLock);
        // A checked box shows the password as plain text, and an unchecked box masks it again.
        imageLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    passwordField.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
            }
        });

        // Button
        Button signUpButt = findViewById(R.id.signUpButt2);
        signUpButt.setTypeface(Configs.titilliumBlack);
        signUpButt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Checks run in a fixed order: empty fields, then spaces in the username or email,
                // then email format. The first failure shows its dialog and stops. matches("") is
                // true only for an empty string. A username of three spaces passes the first check
                // and is caught by the space check. Password and full name may contain spaces.
                if (termsAccepted){
                    // Todos los EditText field tienen texto?
                    if (usernameField.getText().toString().matches("")
                            || passwordField.getText().toString().matches("")
                            || emailField.getText().toString().matches("")
                            || fullNameField.getText().toString().matches("")) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                SignUp.this);
                        alert.setMessage(R.string.espacioVacio);
                        alert.setTitle(R.string.app_name);
                        alert.setPositiveButton("OK", null);
                        final AlertDialog alertDialog = alert.create();
                        alertDialog.setIcon(R.drawable.logo);
                        alertDialog.show();

                        // Nombre de usuario y email validación
                    } else if (usernameField.getText().toString().contains(" ")
                            || emailField.getText().toString().contains(" ")) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                SignUp.this);
                        alert.setMessage(R.string.error_espacio_medio);
                        alert.setTitle(R.string.app_name);
                        alert.setPositiveButton("OK", null);
                        final AlertDialog alertDialog = alert.create();
                        alertDialog.setIcon(R.drawable.logo);
                        alertDialog.show();

                        // Email validación
                    } else if (!isValidEmail(emailField.getText().toString()
                            .trim())) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                SignUp.this);
                        alert.setMessage(R.string.emailNotValid);
                        alert.setTitle(R.string.app_name);
                        alert.setPositiveButton("OK", null);
                        final AlertDialog alertDialog = alert.create();
                        alertDialog.setIcon(R.drawable.logo);
                        alertDialog.show();

                        // Si los datos son correctos, entonces vamos a
                        // crear un nuevo usuario
                    } else {
                        // Mensaje de espera
                        Configs.showLoading("Por favor espere...", SignUp.this);

                        // Desaparecer teclado
                        hideKeyboard();

                        // signUpUser is started off the main thread. An exception thrown while it
                        // runs is printed and saved as a crash-report object tagged with the page
                        // name.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    signUpUser();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // Uses the same class and keys as the error branch in
                                    // signUpUser, so both kinds of failure land in one place.
                                    ParseObject errorLog = new ParseObject(Configs.classCrashReports);
                                    errorLog.put(Configs.keyPage, "SignUpActivity");
                                    errorLog.put(Configs.keyMensajeCrash, ex.getMessage());
                                    errorLog.saveInBackground();
                                }
                            }
                        }).start();

                    }
                } else {
                    // Reached whenever termsAccepted is still false, whatever the fields contain.
                    AlertDialog.Builder alert = new AlertDialog.Builder(SignUp.this);
                    alert.setMessage(R.string.termsycondicion);
                    alert.setTitle(R.string.app_name);
                    alert.setPositiveButton(R.string.Ok, null);
                    final AlertDialog alertDialog = alert.create();
                    alertDialog.setIcon(R.drawable.logo);
                    alertDialog.show();
                }
            }
        });

        // Opening the terms screen does not set termsAccepted. Only the check button does that.
        Button touButt = findViewById(R.id.touButt);
        touButt.setTypeface(Configs.titilliumSemibold);
        touButt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startActivity(
                        new Intent(SignUp.this, TermsOfUse.class));
            }
        });

        // Solicitud de descarte de actividad de la SignUp
        Button dismissButt = findViewById(R.id.signupDismissButt);
        dismissButt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Closes the screen without signing up. Location updates, if any were started, are
                // removed in onDestroy.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // Only request code 1 is handled, and only the first grant result counts. A denial leaves
        // location untouched.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateLocation();
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // If the permissions are reported as missing, the method returns before removing updates,
        // so the listener stays registered.
        if (!PermissionUtils.hasPermissions(this, this.locationPermissions)) {
            return;
        }

        // Removing updates first means one fix is processed per tracking session. Later calls stop
        // once this has run.
        this.locationManager.removeUpdates(this);

        this.currentLocation = location;

        if (this.currentLocation != null) {
            this.reverseGeocodeLocation();
        } else {
            // A null fix opens GPSActivity instead of geocoding.
            startActivity(new Intent(this, GPSActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener if tracking was ever started, so the location manager no longer
        // calls back into this destroyed activity.
        super.onDestroy();
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    /**
     * Provider and status changes are ignored. Tracking relies only on onLocationChanged.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Reuses a stored fix when there is one. Otherwise it starts tracking, which may still end up
     * geocoding at once from the last known location.
     */
    private void updateLocation() {
        if (this.currentLocation != null) {
            this.reverseGeocodeLocation();
        } else {
            this.startLocationTracking();
        }
    }

    public void hideKeyboard() {
        // Hides the keyboard for each field's window token, so it closes whichever field had
        // focus.
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        keyboard.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        keyboard.hideSoftInputFromWindow(fullNameField.getWindowToken(), 0);
        keyboard.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    protected void startLocationTracking() {
        // Fine accuracy at low power, with altitude and bearing not needed, guides
        // getBestProvider's choice below.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Passing true limits the choice to enabled providers, and null means none qualified.
        String locationProvider = this.locationManager.getBestProvider(criteria, true);

        // Tracking stops when no provider is enabled or neither fine nor coarse permission is
        // granted. Either permission alone is enough to continue.
        if (locationProvider == null || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A cached fix is geocoded at once, which avoids waiting for a new update.
        this.currentLocation = this.locationManager.getLastKnownLocation(locationProvider);

        if (this.currentLocation != null) {
            this.reverseGeocodeLocation();
        } else {
            // The location is requested every 1000 ms with a minimum distance of 0 until
            // onLocationChanged or onDestroy removes the listener.
            this.locationManager.requestLocationUpdates(locationProvider, 1000, 0, this);
        }
    }

    /**
     * Comprueba si hay una conexion a internet activa
     */
    protected boolean isNetworkConnected() {

        // isConnectedOrConnecting counts a network that is still connecting as connected. A
        // missing active network returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


        NetworkInfo activeNetwork = connectivityManager
                .getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sign up nuevo usuario
     */
    void signUpUser() {

        // log-out el usuario actual
        ParseUser currentUser = ParseUser.getCurrentUser();
        // Any existing session is dropped before the new user is created, so the sign-up does not
        // run on top of an old login.
        if (currentUser != null) {
            ParseUser.logOut();
        }

        // Crear objeto nuevo usuario
        ParseUser newUser = new ParseUser();
        // The username is lowercased and trimmed, so "Maria" is stored as "maria" and later
        // collides with "maria" as USERNAME_TAKEN. The password is kept exactly as typed. The
        // email is lowercased but not trimmed.
        newUser.setUsername(usernameField.getText().toString().toLowerCase().trim());
        newUser.setPassword(passwordField.getText().toString());
        newUser.setEmail(emailField.getText().toString().toLowerCase());

        // Sign up nuevo usuario
        newUser.signUpInBackground(new SignUpCallback() {

            @Override
            public void done(ParseException e) {
                // A null exception means sign-up succeeded and the new user is now the current
                // user.
                if (e == null) {

                    Configs.hideLoading();
                    ParseUser currentUser = ParseUser.getCurrentUser();

                    // The full name is stored as typed. The blocked list starts empty, and the
                    // reported and profile-completed flags start false.
                    currentUser.put(Configs.keyFullName, fullNameField.getText().toString());
                    currentUser.put(Configs.keyIsReported, false);
                    ArrayList<String> block = new ArrayList<String>();
                    currentUser.put(Configs.keyHasBlocked, block);
                    // Register profile status
                    currentUser.put(Configs.keyProfileCompleted, false);

                    // Set register page
                    currentUser.put(Configs.keyRegisterPageOne, true);
                    // Page one is marked done and pages two to four are cleared, matching the move
                    // to Birthday as the next step.
                    currentUser.put(Configs.keyRegisterPageTwo, false);
                    currentUser.put(Configs.keyRegisterPageThree, false);
                    currentUser.put(Configs.keyRegisterPageFour, false);


                    // The save callback opens Birthday without checking its exception, so the
                    // screen changes even if this save fails.
                    currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            startActivity(new Intent(SignUp.this, Birthday.class));
                        }
                    });
                } else {

                    // The indicator is hidden before the error dialog is shown. The same error is
                    // then also saved as a crash-report object.
                    Configs.hideLoading();
                    handleSignUpError(e);

                    ParseObject errorLog = new ParseObject(Configs.classCrashReports);
                    errorLog.put(Configs.keyPage, "SignUpActivity");
                    errorLog.put(Configs.keyMensajeCrash, e.getMessage());
                    errorLog.saveInBackground();
                }
            }
        });
    }
}

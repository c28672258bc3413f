/*
 * Runs the home screen for a signed-in Parse user. onCreate and onStart first check connectivity,
 * then send the user to registration, wizard or country screens based on boolean flags on the
 * user. For a completed profile they instead fill a two-column category grid and set the chat and
 * request badges from query counts. Tapping a category writes it to the static
 * Configs.selectedCategory and the user's keyStatus, then opens AdsListActivity once the save
 * returns. Location flows refreshLocation, startLocationUpdates, onLocationChanged,
 * updateLocationInfo, which geocodes one fix and saves city, country, point and keyGpsDetected.
 * Failed queries and age parsing are recorded as classCrashReports rows.
 */
package com.galvora.tech.getlanadating.landing;

import android.Manifest;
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.ads.activities.AdsListActivity;
import com.galvora.tech.getlanadating.chat.Chats;
import com.galvora.tech.getlanadating.location.CountryClass;
import com.galvora.tech.getlanadating.profile.EditProfileActivity;
import com.galvora.tech.getlanadating.profile.ProfileView;
import com.galvora.tech.getlanadating.registration.Birthday;
import com.galvora.tech.getlanadating.registration.Gendermio;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.GPSActivity;
import com.galvora.tech.getlanadating.utils.InternetConnection;
import com.galvora.tech.getlanadating.utils.UpdateDialogHelper;
import com.galvora.tech.getlanadating.utils.PermissionHelper;
import com.galvora.tech.getlanadating.utils.PermissionUtils;
import com.galvora.tech.getlanadating.utils.ToastUtils;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the location listener for its own one-shot fix requests, and as the update listener that
 * UpdateDialogHelper calls back through showUpdateDialog. The fields hold the location manager,
 * the latest fix, the two badge views and the category list. Methods here set each of them later;
 * none is set at construction.
 */
public class Dating extends AppCompatActivity implements LocationListener, UpdateDialogHelper.UpdateListener {
    /**
     * Passed to PermissionUtils.hasPermissions in onLocationChanged, which drops the fix when that
     * check is false. startLocationUpdates does not use this array; it checks the two permissions
     * itself and continues when either one is granted.
     */
    private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Null until startLocationUpdates first runs, which is why onDestroy checks it before removing
     * updates. onLocationChanged reads it without a check. That works because the system delivers
     * fixes only after requestLocationUpdates on this manager, and the direct null call in
     * startLocationUpdates comes after the assignment.
     */
    private LocationManager locationManager;

    /**
     * Latest fix, either the provider's last known location or the first update delivered.
     * refreshLocation reuses it without asking the system again, so once it is set,
     * refreshLocation geocodes the same fix each time rather than fetching a new one.
     */
    private Location currentLocation;

    /**
     * Hands the update link to whatever app handles ACTION_VIEW for that URI;
     * FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. Called only from the positive
     * button of showUpdateDialog. If no app can open the link, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    private void openUrl(String updateUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * Reverse-geocodes currentLocation to at most one address. If one comes back, it writes
     * locality, country name, the raw coordinates and keyGpsDetected to the current user and saves
     * in the background. Precondition: currentLocation is non-null, which both callers check
     * first. A missing locality is stored as an empty string, while a missing country name is put
     * as null.
     */
    private void updateLocationInfo() {

        try {
            Geocoder geocoder = new Geocoder(Dating.this, Locale.getDefault());
            // The lookup runs on the calling thread, and every caller here runs on the main
            // thread. Only one result is requested, so the first candidate address is the only one
            // ever considered.
            List<Address> listAddresses = geocoder.getFromLocation(currentLocation.getLatitude(),
                    currentLocation.getLongitude(), 1);
            // When Geocoder.isPresent is false, a toast is shown and no user fields are written,
            // so keyGpsDetected stays unset and CountryClass keeps being opened on start.
            if (Geocoder.isPresent()) {
                // With no address found nothing is saved, and keyGpsDetected stays unset.
                if (listAddresses == null || listAddresses.isEmpty()) {
                    return;
                }

                Address address = listAddresses.get(0);

                String city = address.getLocality();
                String country = address.getCountryName();

                ParseUser user = ParseUser.getCurrentUser();
                // The geo point is built from the fix itself, not from the address. It keeps the
                // device's own coordinates even though city and country come from the geocoder's
                // answer.
                ParseGeoPoint geoPoint = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                if (city == null) {
                    city = "";
                }
                user.put(Configs.keyCity, city);
                user.put(Configs.keyCountry, country);
                user.put(Configs.keyLocation, geoPoint);
                // Setting keyGpsDetected here is what stops onCreate and onStart from opening CountryClass
                // again.
                user.put(Configs.keyGpsDetected, true);
                // Saved with no callback, so the result of the save is not observed here. The four
                // fields are already set on the local user object whether or not the server
                // accepts them.
                user.saveInBackground();

                Log.i("log-", "Geoc"+city + ", " + country+ ", " + geoPoint );

            } else
                Toast.makeText(getApplicationContext(), "Geocoder not present!", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            // Only IOException is caught; its message is shown as a toast and nothing is saved.
            // Other exceptions from getFromLocation, such as IllegalArgumentException for
            // out-of-range coordinates, propagate to the caller.
            ToastUtils.showToast(e.getMessage());
        }
    }

    /**
     * Entry point of the location path. A fix already held goes straight to geocoding; otherwise
     * startLocationUpdates is asked to find one. Called after a permission grant with request code
     * 1 and after an OK result for request code 4.
     */
    private void refreshLocation() {

        if (currentLocation != null) {
            updateLocationInfo();
        } else {
            startLocationUpdates();
        }
    }

    /**
     * When offline it starts the InternetConnection screen but leaves this activity running
     * underneath; when online it only logs. onCreate calls it after it has already passed
     * isOnline, so from there it takes the log branch unless connectivity drops in between.
     */
    public void checkConnection() {
        if (isOnline()) {
            Log.i("log-", "CONNECTED");
        } else {
            startActivity(new Intent(Dating.this, InternetConnection.class));
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result for request code 4 re-runs the location path. Every other request code
        // or result is ignored once the superclass has handled it.
        if (resultCode == RESULT_OK && requestCode == 4) { refreshLocation(); }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating);

        // Everything below, including the update check, runs only when a network is active.
        // Offline, the method only starts InternetConnection. onCreate does not run again when
        // this activity returns to the front, so the grid and button listeners set below stay
        // unset until the activity is recreated.
        if (isOnline()) {
            // getBoolean on a Parse object returns false for a missing key, so a user without keyProfileCompleted
            // is treated as not registered.
            if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                // A registered user without keyGpsDetected is sent to CountryClass. Setup still
                // continues below, and this activity stays on the back stack beneath that screen.
                if (!ParseUser.getCurrentUser().getBoolean(Configs.keyGpsDetected))
                    startActivity(new Intent(Dating.this, CountryClass.class));

                // updateUserAge runs synchronously, while loadCategories and the two badge updates
                // only start background queries. Their callbacks later write into categories,
                // requestsButton and chatButton; the last two are assigned by findViewById further
                // down in this method.
                updateUserAge();
                checkConnection();
                loadCategories();
                updateRequestIcon();
                updateChatIcon();

                ParseUser user = ParseUser.getCurrentUser();
                // USER_PROFILE_ACTIVE is set to true on every create of a registered user's home screen.
                user.put(Configs.USER_PROFILE_ACTIVE, true);
                user.saveInBackground();

                // chatButton is kept as a field because updateChatIcon loads its badge drawable
                // into it. Each click handler here repeats the registration test because the
                // user's flags can change after onCreate; a user who no longer passes is sent to
                // WizardActivity and this activity finishes.
                chatButton = findViewById(R.id.btnChatt);
                chatButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View sender) {

                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted))
                            startActivity(new Intent(Dating.this, Chats.class));
                        else {

                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

                // The profile button is only a local variable. Unlike the chat and request buttons
                // it gets no badge, so it needs no field.
                ImageView myProfileButton = findViewById(R.id.btnmiperfil);
                myProfileButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View sender) {

                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted))
                            startActivity(new Intent(Dating.this, ProfileView.class));
                        else {
                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

                // requestsButton is kept as a field because updateRequestIcon loads the
                // request-count drawable into it.
                requestsButton = findViewById(R.id.btnsolicitud);
                requestsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View sender) {

                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted))
                            startActivity(new Intent(Dating.this, MyAdRequest.class));
                        else {

                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            } else if (ParseUser.getCurrentUser().getUsername() != null && !ParseUser.getCurrentUser().getBoolean(Configs.keyRegisterPageTwo)) {
                startActivity(new Intent(Dating.this, Birthday.class));
            } else if (ParseUser.getCurrentUser().getUsername() != null && !ParseUser.getCurrentUser().getBoolean(Configs.keyRegisterPageThree)) {
                startActivity(new Intent(Dating.this, Gendermio.class));
            } else if (ParseUser.getCurrentUser().getUsername() != null && !ParseUser.getCurrentUser().getBoolean(Configs.keyRegisterPageFour)) {
                startActivity(new Intent(Dating.this, EditProfileActivity.class));
            } else startActivity(new Intent(Dating.this, WizardActivity.class));

            // The update check sits outside the user branches, so it runs on every online create,
            // including ones that just started a registration screen. The helper calls back
            // through showUpdateDialog via the listener set here.
            UpdateDialogHelper.Builder builder = UpdateDialogHelper.create(this);
            builder.setUpdateListener(this);
            builder.checkForUpdates();
        } else {
            // Offline, no routing, badge query or grid setup takes place in onCreate; only
            // InternetConnection is started.
            startActivity(new Intent(Dating.this, InternetConnection.class));

        }
    }

    /**
     * Treats the first fix as final: it removes this listener so only one fix is handled per
     * request. startLocationUpdates also calls it directly with null when no provider is enabled,
     * and that null takes the dialog branch. When PermissionUtils.hasPermissions returns false for
     * locationPermissions, the fix is dropped and the listener stays registered.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!PermissionUtils.hasPermissions(Dating.this, locationPermissions))
            return;
        // The listener is removed before the fix is examined, so the null call path also ends with
        // no updates registered.
        locationManager.removeUpdates(this);
        // A null location overwrites any earlier fix, so the next refreshLocation goes back to
        // startLocationUpdates instead of geocoding a stale value.
        currentLocation = location;
        if (currentLocation != null) {
            updateLocationInfo();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Accedé a configuración y habilitá el servicio de ubicación para Lana, así podrás conectarte con otros usuarios cerca tuyo.");
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // GPSActivity is started without a request code. Returning from it
                            // does not reach onActivityResult and does not by itself re-run the
                            // location path.
                            Intent intent = new Intent(Dating.this, GPSActivity.class);
                            startActivity(intent);
                        }
                    });
            alertDialog.setIcon(R.drawable.logo);
            alertDialog.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates still requested when the screen closes, with no fix come, are released here.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Provider changes are ignored. A provider turned on after startLocationUpdates found none is
     * picked up only when the location path is entered again.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and only the first entry of grantResults is checked. A
        // grant of whichever permission was listed first is enough to start the location path; an
        // empty result array is skipped by the length test.
        if (requestCode == 1 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshLocation();
        }
    }

    /**
     * Status changes have no effect here; only onLocationChanged acts on provider output.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Each resume of a user with a username writes the sender id, username and object id onto this
     * device's installation under the Configs key names, and saves it in the background. The
     * callback logs the same message whether or not e is null, so a failed save looks the same in
     * the log. Users with a null username leave the installation untouched.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ParseUser.getCurrentUser().getUsername() != null) {
            final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put(Configs.keyGcmSenderId, "YOUR_GCM_SENDER_ID");
            installation.put(Configs.keyUsername, ParseUser.getCurrentUser().getUsername());
            installation.put(Configs.keyInstallationUserId, ParseUser.getCurrentUser().getObjectId());
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.i("log-", "REGISTERED FOR PUSH NOTIFICATIONS");
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate on first show, and again each time the activity comes back to the
        // foreground. The routing and badge refresh below repeat on every return, while the grid
        // and buttons from onCreate are not rebuilt.
        if (isOnline()) {
            if (ParseUser.getCurrentUser().getUsername() != null) {
                final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // These installation keys are written as literals, while onResume writes the
                // Configs keys keyGcmSenderId, keyUsername and keyInstallationUserId. Both saves happen on a normal start.
                installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
                installation.put("username", ParseUser.getCurrentUser().getUsername());
                installation.put("userID", ParseUser.getCurrentUser().getObjectId());
                installation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.i("log-", "REGISTERED FOR PUSH NOTIFICATIONS");
                    }
                });
            }
            // Anonymous users are checked before the keyProfileCompleted flag. They always go to WizardActivity,
            // and this activity closes.
            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                startActivity(new Intent(Dating.this, WizardActivity.class));
                finish();
            } else if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                updateRequestIcon();
                updateChatIcon();
                // sendWelcomeNotification checks keyWelcomePending itself. Calling it on every
                // start sends the welcome only while that flag is still true on the local user.
                sendWelcomeNotification();
                // Same CountryClass routing as in onCreate, repeated on each start until keyGpsDetected is set
                // by updateLocationInfo.
                if (!ParseUser.getCurrentUser().getBoolean(Configs.keyGpsDetected))
                    startActivity(new Intent(Dating.this, CountryClass.class));

            } else if (ParseUser.getCurrentUser().getUsername() == null) {
                startActivity(new Intent(Dating.this, WizardActivity.class));
                finish();
            }
        } else {
            // Offline starts open InternetConnection without finishing this activity. onStart
            // repeats these checks the next time this activity becomes visible.
            startActivity(new Intent(Dating.this, InternetConnection.class));

        }
    }


    /**
     * Sets the chat badge from the number of the user's chats in classChats. Counts 0 to 9 each have their
     * own drawable, and 10 or more share the "ninemore" drawable.
     */
    void updateChatIcon(){
        // Only the size of the result list is used below. The include and the ordering do not
        // change which rows match, so they have no effect on the badge.
        ParseQuery query = ParseQuery.getQuery(Configs.classChats);
        query.include(Configs.keyIncludedChatPointer);
        // whereContains matches the user's objectId as a substring of the keyChatId string field, not as
        // an exact value.
        query.whereContains(Configs.keyChatId, ParseUser.getCurrentUser().getObjectId());
        query.orderByDescending(Configs.keyUpdatedAt);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> dialogs, ParseException e) {
                if (e == null) {
                    // Worked case: 3 matching chats pick lanachatstres and 9 pick lanachatsnine,
                    // while 10 or 25 both fall through to the final else and show the ninemore
                    // drawable.
                    if (dialogs.size() == 0) {
                        // Each drawable is loaded through Glide with the application context, so
                        // the load follows the application's lifecycle rather than this
                        // activity's.
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachats)
                                .into(chatButton);
                    } else if (dialogs.size() == 1) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatsone)
                                .into(chatButton);
                    } else if (dialogs.size() == 2) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatsdos)
                                .into(chatButton);
                    } else if (dialogs.size() == 3) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatstres)
                                .into(chatButton);
                    } else if (dialogs.size() == 4) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatsfour)
                                .into(chatButton);
                    } else if (dialogs.size() == 5) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatsfive)
                                .into(chatButton);
                    } else if (dialogs.size() == 6) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatssix)
                                .into(chatButton);
                    } else if (dialogs.size() == 7) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatssept)
                                .into(chatButton);
                    } else if (dialogs.size() == 8) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatsocho)
                                .into(chatButton);
                    } else if (dialogs.size() == 9) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatsnine)
                                .into(chatButton);
                    } else {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanachatsninemore)
                                .into(chatButton);
                    }
                } else {
                    // On failure the badge keeps its current image, and the error is recorded as a
                    // classCrashReports row tagged "Dating".
                    Configs.showErrorDialog(e.getMessage(), Dating.this);
                    ParseObject errorLog = new ParseObject(Configs.classCrashReports);
                    errorLog.put(Configs.keyPage, "Dating");
                    errorLog.put(Configs.keyMensajeCrash, e.getMessage());
                    errorLog.saveInBackground();
                }
            }
        });

    }

    /**
     * Picks the best enabled provider for a low-power fine fix; with none enabled, onLocationChanged
     * is handed no fix. It uses that provider's last known location if there is one; otherwise it
     * asks for updates. The fix is consumed by
     * onLocationChanged.
     */
    protected void startLocationUpdates() {

        // Pick the best enabled provider, then use its last known location or request updates
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        // The only assignment of the manager field happens here; onDestroy and onLocationChanged
        // both rely on it being set by this call.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // enabledOnly is true, so a provider switched off in settings is never returned; with
        // every provider off, best is null.
        String best = locationManager.getBestProvider(criteria, true);

        // The permission test comes after the provider lookup. When neither fine nor coarse
        // location is granted, the method returns silently, with no fix, no dialog and no listener
        // registered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (best == null) {
            // The cast selects the single-Location overload of onLocationChanged for the null
            // argument; that call then shows the dialog pointing to GPSActivity.
            onLocationChanged((Location) null);
            return;
        }
        // A cached fix of any age is accepted as it is; nothing checks how old it is before it is
        // geocoded.
        currentLocation = locationManager.getLastKnownLocation(best);
        if (currentLocation != null) {
            updateLocationInfo();
        } else {
            // Asks for updates at most once per second with no minimum distance, on this thread's
            // looper. onLocationChanged removes them after the first delivery, so one fix is
            // processed.
            locationManager.requestLocationUpdates(best, 1000, 0, this);
        }

    }



    /**
     * Queries categories flagged keyCategoryActive, then in the callback stores the list in the
     * categories field and builds the grid adapter and click handling from it. With
     * CACHE_THEN_NETWORK, Parse may call the callback twice, first with cached rows and then with
     * network rows. Each call replaces the list and installs a fresh adapter and item listener.
     */
    void loadCategories() {
        ParseQuery query = ParseQuery.getQuery(Configs.classCategories);
        query.whereEqualTo(Configs.keyCategoryActive, true);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> categories, ParseException e) {
                if (e == null) {
                    // The field is replaced before the adapter is built because the adapter reads
                    // it directly on every call rather than keeping its own copy.
                    Dating.this.categories = categories;

                    GridView gridView = findViewById(R.id.hCategoriesGridView);

                    // A local class declared inside the callback. It ignores the list passed to
                    // its constructor; getCount, getItem and getView all read
                    // Dating.this.categories, so it reflects whatever list that field holds at the
                    // time of the call.
                    class CategoryAdapter extends BaseAdapter {
                        private Context context;

                        public CategoryAdapter(Context context, List<ParseObject> categories) {
                            this.context = context;
                        }

                        @Override
                        public int getCount() {
                            return Dating.this.categories.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return Dating.this.categories.get(position);
                        }

                        @Override
                        public View getView(int position, View cell, ViewGroup parent) {
                            // A recycled cell is reused as it is. Only a null cell is inflated,
                            // from cell_home and with no parent.
                            if (cell == null) {
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                cell = inflater.inflate(R.layout.cell_home, null);
                            }

                            // The category is captured as final so the click listener below acts
                            // on this position's row. A recycled cell is given a new listener for
                            // its new position on each call.
                            final ParseObject category = Dating.this.categories.get(position);

                            // The activity-level lookup only gives catImage a value before the
                            // try. The lookup inside the cell replaces it, and that cell view is
                            // what the catch decorates.
                            ImageView catImage = Dating.this.findViewById(R.id.chCatImage);
                            try {
                                catImage = cell.findViewById(R.id.chCatImage);
                                // A missing or non-file value under keyCategoryImage throws here
                                // or at getUrl. That sends the cell to the catch, which shows the
                                // logo background instead of a loaded image.
                                ParseFile imageFile = (ParseFile) category.get(Configs.keyCategoryImage);
                                Picasso.get().load(imageFile.getUrl()).into(catImage);
                                catImage.setClipToOutline(true);
                            } catch (Exception ex) {
                                catImage.setBackgroundResource(R.drawable.logo);
                                catImage.setClipToOutline(true);
                            }

                            // The image carries its own click listener, so a tap on it runs this
                            // handler. The grid's item listener set below repeats the same routing
                            // for taps on the cell that the image does not take.
                            catImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // keyCategoryName is compared against six Configs values in order, and the
                                    // first match wins. The six branches differ only in the value
                                    // stored. A category whose keyCategoryName matches none of them does
                                    // nothing on click.
                                    if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_ALL)) {
                                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                            // selectedCategory is a static field on Configs, so the chosen value
                                            // stays visible to other screens after this one
                                            // finishes.
                                            Configs.selectedCategory = Configs.CATEGORY_ALL;
                                            // This dialog is reached only if the Configs constant
                                            // just assigned is the empty string; otherwise the
                                            // else path saves the status and opens the ads list.
                                            if (Configs.selectedCategory.equals("")) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                                dialog.setMessage(R.string.updateStatus);
                                                dialog.setTitle(R.string.app_name);
                                                dialog.setPositiveButton(R.string.Ok, null);
                                                AlertDialog ad = dialog.create();
                                                ad.setIcon(R.drawable.logo);
                                                ad.show();
                                            } else {
                                                ParseUser user = ParseUser.getCurrentUser();
                                                user.put(Configs.keyStatus, Configs.selectedCategory);
                                                // Each selection also sets keyCategoryHidden back to
                                                // false in the same save as the new keyStatus.
                                                user.put(Configs.keyCategoryHidden, false);
                                                // AdsListActivity starts only inside the save callback,
                                                // after the put of keyStatus and keyCategoryHidden has completed. The
                                                // callback ignores e, so AdsListActivity opens even when the
                                                // save failed.
                                                user.saveInBackground(new SaveCallback() {
                                                                          @Override
                                                                          public void done(ParseException e) {
                                                                              startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                          }
                                                                      }

                                                );
                                            }
                                        } else {

                                            // A user who no longer passes the registration test is
                                            // sent to WizardActivity, and this activity finishes,
                                            // so Back does not return to it.
                                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_SEXING)) {
                                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                            Configs.selectedCategory = Configs.CATEGORY_SEXING;
                                            if (Configs.selectedCategory.equals("")) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                                dialog.setMessage(R.string.updateStatus);
                                                dialog.setTitle(R.string.app_name);
                                                dialog.setPositiveButton(R.string.Ok, null);
                                                AlertDialog ad = dialog.create();
                                                ad.setIcon(R.drawable.logo);
                                                ad.show();
                                            } else {
                                                ParseUser user = ParseUser.getCurrentUser();
                                                user.put(Configs.keyStatus, Configs.selectedCategory);
                                                user.put(Configs.keyCategoryHidden, false);
                                                user.saveInBackground(new SaveCallback() {
                                                                          @Override
                                                                          public void done(ParseException e) {
                                                                              startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                          }
                                                                      }

                                                );
                                            }
                                        } else {

                                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_LEAVING)) {
                                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                            Configs.selectedCategory = Configs.CATEGORY_LEAVING;
                                            if (Configs.selectedCategory.equals("")) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                                dialog.setMessage(R.string.updateStatus);
                                                dialog.setTitle(R.string.app_name);
                                                dialog.setPositiveButton(R.string.Ok, null);
                                                AlertDialog ad = dialog.create();
                                                ad.setIcon(R.drawable.logo);
                                                ad.show();
                                            } else {
                                                ParseUser user = ParseUser.getCurrentUser();
                                                user.put(Configs.keyStatus, Configs.selectedCategory);
                                                user.put(Configs.keyCategoryHidden, false);
                                                user.saveInBackground(new SaveCallback() {
                                                                          @Override
                                                                          public void done(ParseException e) {
                                                                              startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                          }
                                                                      }

                                                );
                                            }
                                        } else {

                                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_NEWING)) {
                                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                            Configs.selectedCategory = Configs.CATEGORY_NEWING;
                                            if (Configs.selectedCategory.equals("")) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                                dialog.setMessage(R.string.updateStatus);
                                                dialog.setTitle(R.string.app_name);
                                                dialog.setPositiveButton(R.string.Ok, null);
                                                AlertDialog ad = dialog.create();
                                                ad.setIcon(R.drawable.logo);
                                                ad.show();
                                            } else {
                                                ParseUser user = ParseUser.getCurrentUser();
                                                user.put(Configs.keyStatus, Configs.selectedCategory);
                                                user.put(Configs.keyCategoryHidden, false);
                                                user.saveInBackground(new SaveCallback() {
                                                                          @Override
                                                                          public void done(ParseException e) {
                                                                              startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                          }
                                                                      }

                                                );
                                            }
                                        } else {

                                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_TRAINING)) {
                                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                            Configs.selectedCategory = Configs.CATEGORY_TRAINING;
                                            if (Configs.selectedCategory.equals("")) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                                dialog.setMessage(R.string.updateStatus);
                                                dialog.setTitle(R.string.app_name);
                                                dialog.setPositiveButton(R.string.Ok, null);
                                                AlertDialog ad = dialog.create();
                                                ad.setIcon(R.drawable.logo);
                                                ad.show();
                                            } else {
                                                ParseUser user = ParseUser.getCurrentUser();
                                                user.put(Configs.keyStatus, Configs.selectedCategory);
                                                user.put(Configs.keyCategoryHidden, false);
                                                user.saveInBackground(new SaveCallback() {
                                                                          @Override
                                                                          public void done(ParseException e) {
                                                                              startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                          }
                                                                      }

                                                );
                                            }
                                        } else {

                                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_GOING)) {
                                        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                            Configs.selectedCategory = Configs.CATEGORY_GOING;
                                            if (Configs.selectedCategory.equals("")) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                                dialog.setMessage(R.string.updateStatus);
                                                dialog.setTitle(R.string.app_name);
                                                dialog.setPositiveButton(R.string.Ok, null);
                                                AlertDialog ad = dialog.create();
                                                ad.setIcon(R.drawable.logo);
                                                ad.show();
                                            } else {
                                                ParseUser user = ParseUser.getCurrentUser();
                                                user.put(Configs.keyStatus, Configs.selectedCategory);
                                                user.put(Configs.keyCategoryHidden, false);
                                                user.saveInBackground(new SaveCallback() {
                                                                          @Override
                                                                          public void done(ParseException e) {
                                                                              startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                          }
                                                                      }

                                                );
                                            }
                                        } else {

                                            Intent intent = new Intent(Dating.this, WizardActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                }
                            });
                            // The returned cell carries the click listener bound to this
                            // position's category, replacing any listener a recycled cell had
                            // before.
                            return cell;
                        }

                        @Override
                        public long getItemId(int position) {
                            // The position doubles as the id, so the id handed to onItemClick
                            // always equals pos.
                            return position;
                        }
                    }

                    // Dating.this is passed as the context used for inflation; the list argument
                    // is not kept by the adapter.
                    gridView.setAdapter(new CategoryAdapter(Dating.this, Dating.this.categories));
                    // Two columns are set in code, right after the adapter, on the grid found in
                    // this callback.
                    gridView.setNumColumns(2);
                    // Handles cell taps that the image listener does not take, with the same
                    // six-way routing. It reads the row from the categories field at the tapped
                    // position, so the field must still hold the list the adapter is showing.
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> gridView, View view, int pos, long id) {
                            ParseObject category = Dating.this.categories.get(pos);
                            // keyCategoryName must be present on every category, since equals is
                            // called on the value it returns.
                            if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_ALL)) {
                                if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                    Configs.selectedCategory = Configs.CATEGORY_ALL;
                                    if (Configs.selectedCategory.equals("")) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                        dialog.setMessage(R.string.updateStatus);
                                        dialog.setTitle(R.string.app_name);
                                        dialog.setPositiveButton(R.string.Ok, null);
                                        AlertDialog ad = dialog.create();
                                        ad.setIcon(R.drawable.logo);
                                        ad.show();
                                    } else {
                                        ParseUser user = ParseUser.getCurrentUser();
                                        user.put(Configs.keyStatus, Configs.selectedCategory);
                                        user.put(Configs.keyCategoryHidden, false);
                                        user.saveInBackground(new SaveCallback() {
                                                                  @Override
                                                                  public void done(ParseException e) {
                                                                      startActivity(new Intent(Dating.this, AdsListActivity.class));

                                                                  }
                                                              }

                                        );
                                    }
                                } else {

                                    Intent intent = new Intent(Dating.this, WizardActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_SEXING)) {
                                if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                    Configs.selectedCategory = Configs.CATEGORY_SEXING;
                                    if (Configs.selectedCategory.equals("")) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                        dialog.setMessage(R.string.updateStatus);
                                        dialog.setTitle(R.string.app_name);
                                        dialog.setPositiveButton(R.string.Ok, null);
                                        AlertDialog ad = dialog.create();
                                        ad.setIcon(R.drawable.logo);
                                        ad.show();
                                    } else {
                                        ParseUser user = ParseUser.getCurrentUser();
                                        user.put(Configs.keyStatus, Configs.selectedCategory);
                                        user.put(Configs.keyCategoryHidden, false);
                                        user.saveInBackground(new SaveCallback() {
                                                                  @Override
                                                                  public void done(ParseException e) {
                                                                      startActivity(new Intent(Dating.this, AdsListActivity.class));

                                                                  }
                                                              }

                                        );
                                    }
                                } else {

                                    Intent intent = new Intent(Dating.this, WizardActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_LEAVING)) {
                                if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                    Configs.selectedCategory = Configs.CATEGORY_LEAVING;
                                    if (Configs.selectedCategory.equals("")) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                        dialog.setMessage(R.string.updateStatus);
                                        dialog.setTitle(R.string.app_name);
                                        dialog.setPositiveButton(R.string.Ok, null);
                                        AlertDialog ad = dialog.create();
                                        ad.setIcon(R.drawable.logo);
                                        ad.show();
                                    } else {
                                        ParseUser user = ParseUser.getCurrentUser();
                                        user.put(Configs.keyStatus, Configs.selectedCategory);
                                        user.put(Configs.keyCategoryHidden, false);
                                        user.saveInBackground(new SaveCallback() {
                                                                  @Override
                                                                  public void done(ParseException e) {
                                                                      startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                  }
                                                              }

                                        );
                                    }
                                } else {

                                    Intent intent = new Intent(Dating.this, WizardActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_NEWING)) {
                                if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                    Configs.selectedCategory = Configs.CATEGORY_NEWING;
                                    if (Configs.selectedCategory.equals("")) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                        dialog.setMessage(R.string.updateStatus);
                                        dialog.setTitle(R.string.app_name);
                                        dialog.setPositiveButton(R.string.Ok, null);
                                        AlertDialog ad = dialog.create();
                                        ad.setIcon(R.drawable.logo);
                                        ad.show();
                                    } else {
                                        ParseUser user = ParseUser.getCurrentUser();
                                        user.put(Configs.keyStatus, Configs.selectedCategory);
                                        user.put(Configs.keyCategoryHidden, false);
                                        user.saveInBackground(new SaveCallback() {
                                                                  @Override
                                                                  public void done(ParseException e) {
                                                                      startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                  }
                                                              }

                                        );
                                    }
                                } else {

                                    Intent intent = new Intent(Dating.this, WizardActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_TRAINING)) {
                                if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                    Configs.selectedCategory = Configs.CATEGORY_TRAINING;
                                    if (Configs.selectedCategory.equals("")) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                        dialog.setMessage(R.string.updateStatus);
                                        dialog.setTitle(R.string.app_name);
                                        dialog.setPositiveButton(R.string.Ok, null);
                                        AlertDialog ad = dialog.create();
                                        ad.setIcon(R.drawable.logo);
                                        ad.show();
                                    } else {
                                        ParseUser user = ParseUser.getCurrentUser();
                                        user.put(Configs.keyStatus, Configs.selectedCategory);
                                        user.put(Configs.keyCategoryHidden, false);
                                        user.saveInBackground(new SaveCallback() {
                                                                  @Override
                                                                  public void done(ParseException e) {
                                                                      startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                  }
                                                              }

                                        );
                                    }
                                } else {

                                    Intent intent = new Intent(Dating.this, WizardActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (category.getString(Configs.keyCategoryName).equals(Configs.CATEGORY_GOING)) {
                                if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) {
                                    Configs.selectedCategory = Configs.CATEGORY_GOING;
                                    if (Configs.selectedCategory.equals("")) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Dating.this);
                                        dialog.setMessage(R.string.updateStatus);
                                        dialog.setTitle(R.string.app_name);
                                        dialog.setPositiveButton(R.string.Ok, null);
                                        AlertDialog ad = dialog.create();
                                        ad.setIcon(R.drawable.logo);
                                        ad.show();
                                    } else {
                                        ParseUser user = ParseUser.getCurrentUser();
                                        user.put(Configs.keyStatus, Configs.selectedCategory);
                                        user.put(Configs.keyCategoryHidden, false);
                                        user.saveInBackground(new SaveCallback() {
                                                                  @Override
                                                                  public void done(ParseException e) {
                                                                      startActivity(new Intent(Dating.this, AdsListActivity.class));
                                                                  }
                                                              }

                                        );
                                    }
                                } else {

                                    Intent intent = new Intent(Dating.this, WizardActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    });
                } else {
                    // A failed category query leaves the grid with whatever adapter it already
                    // had, if any. The error is recorded as a classCrashReports row tagged "Dating".
                    System.out.println(e.getMessage());
                    ParseObject errorLog = new ParseObject(Configs.classCrashReports);
                    errorLog.put(Configs.keyPage, "Dating");
                    errorLog.put(Configs.keyMensajeCrash, e.getMessage());
                    errorLog.saveInBackground();
                }
            }
        });
    }

    /**
     * Derives the stored number from the date string in keyBirthday and saves it with keyAgeNote cleared. Parsing
     * uses the default time zone. A null or badly formatted keyBirthday lands in the catch. In that case
     * only the classCrashReports log row is saved and keyAgeReal is left unchanged.
     */
    void updateUserAge() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        try {
            String birthday = currentUser.getString(Configs.keyBirthday);
            // The stored birthday must match yyyy-MM-dd HH:mm:ss from its first character. parse
            // reads from the start and ignores trailing text, and a mismatch throws a
            // ParseException into the catch.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date birthDate = simpleDateFormat.parse(birthday);
            // The age is the whole years from the birth date to today: yyyyMMdd numbers differ by
            // 10000 a year, and a birthday not yet reached this year leaves the rest short of it.
            SimpleDateFormat yearMonthDay = new SimpleDateFormat("yyyyMMdd");
            // For example, if the two yyyyMMdd numbers differ by 339795, integer division by 10000
            // gives 33. A difference of 340000 or more gives 34.
            currentUser.put(Configs.keyAgeReal, (Integer.parseInt(yearMonthDay.format(new Date())) - Integer.parseInt(yearMonthDay.format(birthDate))) / 10000);
            // keyAgeNote is cleared in the same background save that stores the new age.
            currentUser.put(Configs.keyAgeNote, "");
            currentUser.saveInBackground();

        } catch (Exception e) {
            ParseObject errorLog = new ParseObject(Configs.classCrashReports);
            errorLog.put(Configs.keyPage, "Dating");
            errorLog.put(Configs.keyMensajeCrash, e.getMessage());
            errorLog.saveInBackground();
            e.getStackTrace();
        }
    }


    /**
     * Sets the request badge from the count of rows in classRelationsLike where keyCondicion is true and keyUserLike is the
     * current user. Counts 0 to 9 map to their own drawables; 10 or more share the "ninemore"
     * drawable.
     */
    void updateRequestIcon(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classRelationsLike);
        // Ordering by keyCreatedAt has no effect on the badge, which uses only the number of rows
        // returned.
        query.orderByDescending(Configs.keyCreatedAt);
        query.whereEqualTo(Configs.keyCondicion, true);
        // keyUserLike is compared against the user object, so the query matches pointer fields that point
        // at this user.
        query.whereEqualTo(Configs.keyUserLike, ParseUser.getCurrentUser());

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> requests, ParseException e) {
                if (e == null) {
                    // Worked case: 4 matching rows show lanasolicitudfour, while 12 reach the
                    // final else and show lanasolicitudninemore.
                    if (requests.size() == 0) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudes)
                                .into(requestsButton);
                    } else if (requests.size() == 1) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudone)
                                .into(requestsButton);
                    } else if (requests.size() == 2) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicituddos)
                                .into(requestsButton);
                    } else if (requests.size() == 3) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudtres)
                                .into(requestsButton);
                    } else if (requests.size() == 4) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudfour)
                                .into(requestsButton);
                    } else if (requests.size() == 5) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudfive)
                                .into(requestsButton);
                    } else if (requests.size() == 6) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudsix)
                                .into(requestsButton);
                    } else if (requests.size() == 7) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudsept)
                                .into(requestsButton);
                    } else if (requests.size() == 8) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudocho)
                                .into(requestsButton);
                    } else if (requests.size() == 9) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudnine)
                                .into(requestsButton);
                    } else {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.lanasolicitudninemore)
                                .into(requestsButton);
                    }
                }else{
                    // On failure the request badge keeps its current image, and the error is
                    // logged to classCrashReports.
                    Configs.showErrorDialog(e.getMessage(), Dating.this);
                    ParseObject errorLog = new ParseObject(Configs.classCrashReports);
                    errorLog.put(Configs.keyPage, "Dating");
                    errorLog.put(Configs.keyMensajeCrash, e.getMessage());
                    errorLog.saveInBackground();
                }
            }
        });
    }
    /**
     * Returns true when the active network is connected or still connecting, so a network that is
     * only coming up counts as online. With no active network, getActiveNetworkInfo returns null
     * and the result is false. Only the device's link is checked, not whether the Parse server
     * answers.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    /**
     * Runs only while keyWelcomePending is true. Since keyWelcomePending is cleared only in the cloud callback, a second call
     * made before that callback returns would pass the check again, so only onStart calls it.
     */
    public void sendWelcomeNotification() {
        if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyWelcomePending)) {
            // The cloud function pushAndroid receives the current user's objectId under someKey
            // and the welcome text under data.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("someKey", ParseUser.getCurrentUser().getObjectId());
            params.put("data", "Bienvenido a Lana, para qué estás hoy? ¡Conectá, concretá y compartí!");

            // The user is captured before the async call so the callback clears keyWelcomePending
            // on this same object, even though its log line reads the current user again.
            final ParseUser user = ParseUser.getCurrentUser();
            // callFunctionInBackground returns at once. The notification row below is queued
            // before this callback runs, whatever its outcome.
            ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                public void done(String success, ParseException e) {
                    if (e == null) {
                        Log.i("log-", "PUSH SENT TO: " + ParseUser.getCurrentUser().getString(Configs.keyUsername));
                        // keyWelcomePending is cleared only after the push succeeds. A failed push leaves it
                        // true, so the welcome push is retried on the next create or start.
                        user.put(Configs.keyWelcomePending, false);
                        user.saveInBackground();
                    } else {
                        Configs.showErrorDialog(e.getMessage(), Dating.this);
                        ParseObject errorLog = new ParseObject(Configs.classCrashReports);
                        // This failure row is tagged DatingActvity, a different page value from
                        // the Dating used by every other crash row in this class.
                        errorLog.put(Configs.keyPage, "DatingActvity");
                        errorLog.put(Configs.keyMensajeCrash, e.getMessage());
                        errorLog.saveInBackground();
                    }
                }
            });

            // The notification row is saved straight away, independent of the cloud call's result.
            // Every call that passes the keyWelcomePending check adds another row.
            final ParseObject notificationsObject = new ParseObject(Configs.NOTIFICATIONS_CLASS_NAME);
            // Sender and recipient are both the current user, and the type string
            // WELCOME_NOTIFICATION marks the row.
            notificationsObject.put(Configs.NOTIFICATIONS_TO_USER, user);
            notificationsObject.put(Configs.NOTIFICATIONS_FROM_USER, user);
            notificationsObject.put(Configs.NOTIFICATIONS_TEXT, "Bienvenido a Lana, para qué estás hoy? ¡Conectá, concretá y compartí!");
            notificationsObject.put(Configs.NOTIFICATIONS_TYPE, "WELCOME_NOTIFICATION");
            notificationsObject.saveInBackground();
        }
    }


    /**
     * Returns the time since creationDate as a bare number with no unit. It gives seconds below
     * one minute, whole 30-day months from 1 to 11, and whole years of twelve such months from 12
     * months on. Example: 45 days gives 1, 100 days gives 3, and 400 days is 13 months, which
     * gives 1. Any exception is printed and the empty string is returned.
     */
    public static String formatTimeAgo(Date creationDate) {

        String formattedTime = "";
        try {
            // Formatting and re-parsing with the same pattern in the default time zone drops the
            // milliseconds, so diff is measured from the whole second of creationDate.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String objectDate = format.format(creationDate);
            Date convertedDate = format.parse(objectDate);

            Date currentDate = new Date();
            long diff = currentDate.getTime() - convertedDate.getTime();

            long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            // Both conversions truncate toward zero, so 59.9 seconds counts as 59 and 29 days 23
            // hours counts as 29.
            long days = TimeUnit.MILLISECONDS.toDays(diff);

            // A creationDate in the future gives a negative diff, which passes this test and
            // returns a negative number. Ages from one minute to under 30 days make days / 30
            // equal 0, match no branch, and leave the empty string.
            if (seconds < 60) {
                formattedTime = seconds + "";
            } else if ((int)(days / 30) > 1 && (int)(days / 30) < 12) {
                long months = days / 30;
                formattedTime = (int)months + "";
            } else if ((int)(days / 30) == 1) {
                long months = days / 30;
                formattedTime = (int)months + "";
            } else if ((int)(days / 30) / 12 == 1) {
                int years = (int)(days / 30) / 12;
                formattedTime = years + "";
            } else if ((int)(days / 30) / 12 > 1) {
                int years = (int)(days / 30) / 12;
                formattedTime = years + "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return formattedTime;
    }

    /**
     * Called by UpdateDialogHelper with the link to the new version. The positive button passes
     * that link to openUrl; the negative button only logs, so nothing here records that the user
     * declined.
     */
    @Override
    public void showUpdateDialog(final String updateUrl) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.newversion);
        alert.setIcon(R.drawable.logo);
        alert.setMessage(R.string.newversionmsg);
        alert.setPositiveButton(R.string.updatemsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUrl(updateUrl);
            }
        });
        alert.setNegativeButton(R.string.nomerci, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("log-", "No update");
            }
        });
        alert.create().show();
    }
    /**
     * Assigned only in onCreate's registered-user branch; the badge query callbacks load their
     * drawables into these two views.
     */
    ImageView requestsButton, chatButton;

    /**
     * Creates a PermissionHelper with this activity and keeps no reference to it. This runs at
     * construction, before onCreate.
     */
    public Dating() {
        new PermissionHelper(this);
    }
    /**
     * Filled by the loadCategories callback and read by the adapter and the item click listener;
     * null until the first successful category query returns.
     */
    List<ParseObject> categories;

}

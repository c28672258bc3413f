/*
 * Shows a map of nearby users who have map mode turned on and lets the current user like them or
 * start a chat with them. On start it checks location permission, then requestLocation either uses
 * a last known fix or waits for one. onLocationChanged saves a fresh fix, with city and country
 * from the Geocoder, to the user. Both paths call initMap, whose async callback onMapReady queries
 * up to 50 matching users and drops a marker for each. Tapping a marker shows the profile card
 * through showProfile and binds the card's buttons to likeUser and sendChatRequest for that user.
 * The fields lastLocation, marker and selectedUser carry state between these callbacks, and
 * lastLocation must be set before onMapReady runs.
 */
package com.galvora.tech.getlanadating.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.ads.activities.AdDetailsActivity;
import com.galvora.tech.getlanadating.chat.Chats;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.PermissionHelper;
import com.galvora.tech.getlanadating.utils.ToastUtils;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

/**
 * Acts as its own map-ready callback and location listener, so getMapAsync(this) and
 * requestLocationUpdates(..., this) both call back into this instance, and removeUpdates(this)
 * stops that listener.
 */
public class DistanceMapActivity extends AppCompatActivity
        implements OnMapReadyCallback, LocationListener{

    /**
     * Holds the last text built by sendChatRequest before it is encrypted; only that method writes
     * it.
     */
    String message;
    Button sendChatButton;
    Button sendRequestButton;
    Button incognitoButton;
    /**
     * Position that the map camera and the nearby search are centered on: a cached last known fix,
     * a fresh fix, or a Location copied from the geopoint saved on the user.
     */
    private Location lastLocation;
    CircleImageView pictureImage;
    /**
     * User picked by the latest marker tap; the card's buttons read this field when tapped, not
     * when bound.
     */
    ParseUser selectedUser;
    /**
     * Read once when the activity is created; every query, save and privacy toggle in this screen
     * goes through this same object.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();
    /**
     * Set in requestLocation and null until then, which is why onDestroy checks it before removing
     * updates.
     */
    private LocationManager locationManager;
    RelativeLayout mapTopView;
    CardView mapCard, profileCard;
    PermissionHelper permissionHelper = new PermissionHelper(this);
    TextView nameText, statusText;
    /**
     * Marker currently selected, or null; the marker listener compares against it so that a second
     * tap on the same marker closes the card.
     */
    private Marker marker;
    private GoogleMap map;
    /**
     * Icon of the most recently built marker; it is overwritten for each profile in the results
     * loop.
     */
    BitmapDescriptor markerIcon;

    /**
     * Zoom passed to newLatLngZoom each time the camera is centered on the user's own position.
     */
    private float zoomLevel = 15;

    /**
     * INVISIBLE keeps the card's layout space, so the map does not resize when the card appears or
     * hides.
     */
    void hideProfileCard() {
        profileCard.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance_map);
        // Views must be bound before hideProfileCard and updatePrivacyView run, because both use
        // the card and header views.
        bindViews();
        hideProfileCard();
        // Colors the header from the locally cached map-mode flag and, when that flag is off,
        // shows the private-mode notice each time the screen is created.
        updatePrivacyView();

        incognitoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server whether the current user still has map mode on. A match means it
                // is on, so the tap turns it off; no match turns it on. The toggle follows the
                // server state, not the cached flag that updatePrivacyView reads.
                ParseQuery query = ParseQuery.getQuery("_User");
                query.whereEqualTo(Configs.keyObjectId, currentUser.getObjectId());
                query.whereEqualTo(Configs.keyUserMapMode, true);

                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() > 0) {
                                // Turning map mode off removes this user from other users' maps,
                                // since onMapReady lists only users with the flag true; the dark
                                // colors and notice are the same ones updatePrivacyView uses.
                                currentUser.put(Configs.keyUserMapMode, false);
                                currentUser.saveInBackground();
                                mapTopView.setBackgroundColor(Color.BLACK);
                                mapCard.setCardBackgroundColor(getColor(R.color.black));
                                AlertDialog.Builder builder = new AlertDialog.Builder(DistanceMapActivity.this);

                                builder.setMessage(R.string.mensaje_modo_privado)
                                        .setTitle(R.string.app_name)
                                        .setPositiveButton("OK", null)
                                        .setIcon(R.drawable.logo);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                // Turning map mode back on restores the light colors without
                                // showing a dialog.
                                currentUser.put(Configs.keyUserMapMode, true);
                                currentUser.saveInBackground();
                                mapTopView.setBackgroundColor(getColor(R.color.colorsalir));
                                mapCard.setCardBackgroundColor(getColor(R.color.white));
                            }
                        } else {
                            // A failed query shows the message and also saves a crash report
                            // tagged with this page name.
                            Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this);
                            ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                            crashReport.put(Configs.keyPage, "DistanceMapActivity");
                            crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                            crashReport.saveInBackground();
                        }
                    }
                });
            }
        });

        // Back only finishes this screen; onDestroy then removes any pending location updates.
        Button backButton = findViewById(R.id.mapBackButt);
        backButton.setTypeface(Configs.titilliumSemibold);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Without either location permission the fix is ignored and the updates stay registered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates stop at the first fix, so the map is built once per request rather than once per
        // second.
        locationManager.removeUpdates(this);
        lastLocation = location;
        if (lastLocation != null) {

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Reverse geocodes the fix to at most one address. The call runs synchronously; an
                // IOException skips the save below but still loads the map.
                List<Address> addresses = geocoder.getFromLocation(
                        lastLocation.getLatitude(), lastLocation.getLongitude(), 1);

                // City and country come from that first address, while the saved geopoint uses the
                // raw coordinates of the fix, not the address.
                if (Geocoder.isPresent() && !addresses.isEmpty()) {
                    Address returnedAddress = addresses.get(0);
                    String city = returnedAddress.getLocality();
                    String country = returnedAddress.getCountryName();

                    ParseGeoPoint geopointToSave = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                    // These flags record that a GPS fix was applied. saveInBackground sends them
                    // without blocking, and initMap below does not wait for the save to finish.
                    currentUser.put(Configs.keyLocationChange, true);
                    currentUser.put(Configs.keyCity, city);
                    currentUser.put(Configs.keyCountry, country);
                    currentUser.put(Configs.keyGpsDetected, true);
                    currentUser.put(Configs.keyLocation, geopointToSave);
                    currentUser.saveInBackground();
                } else
                    Toast.makeText(getApplicationContext(), "Geocoder not present!", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                ToastUtils.showToast(e.getMessage());
            }
            // The map loads whether or not the geocode and the save succeeded.
            initMap();

        } else {
            // A null fix, as passed by requestLocation when no provider is enabled, falls back to
            // the geopoint stored on the user. The Location built here by hand carries only
            // latitude and longitude.
            if (currentUser.getParseGeoPoint(Configs.keyLocation) != null) {
                Double lat = currentUser.getParseGeoPoint(Configs.keyLocation).getLatitude();
                Double lng = currentUser.getParseGeoPoint(Configs.keyLocation).getLongitude();
                lastLocation = new Location("provider");
                lastLocation.setLatitude(lat);
                lastLocation.setLongitude(lng);
            }
            initMap();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so returning to it asks for location again
        // and calls initMap again.
        if (!permissionHelper.hasLocationPermission()) {

            // Location permission missing
            permissionHelper.requestLocationPermission();

        } else {
            requestLocation();
        }
    }

    //Cuando obtengo la ubicación llamo a cargar el MAPA
    public void requestLocation() {
        Criteria criteria = new Criteria();
        // Define the criteria how to select the location provider
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        // The manager is kept in a field so that onLocationChanged and onDestroy can remove this
        // listener later.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers; provider is null when no enabled
        // provider is available.
        String provider = locationManager.getBestProvider(criteria, true);
        // check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // With every provider off there is no fix to wait for: the saved position is used, as for
        // a missing fix.
        if (provider == null) {
            onLocationChanged((Location) null);
            return;
        }
        // last available location
        lastLocation = locationManager.getLastKnownLocation(provider);
        // A cached fix loads the map at once. It is not saved to the user, because only fixes
        // delivered to onLocationChanged are saved.
        if (lastLocation != null) {
            initMap();
        } else {
            // Otherwise asks for updates at most every 1000 ms with no minimum distance;
            // onLocationChanged removes them after the first fix arrives.
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    public void updatePrivacyView() {
        // getBoolean returns false when the key is missing, so a user without the flag sees the
        // private look and the notice.
        if (currentUser.getBoolean(Configs.keyUserMapMode)) {
            mapTopView.setBackgroundColor(getColor(R.color.colorsalir));
            mapCard.setCardBackgroundColor(getColor(R.color.white));
        } else {
            mapTopView.setBackgroundColor(Color.BLACK);
            mapCard.setCardBackgroundColor(getColor(R.color.black));
            AlertDialog.Builder builder = new AlertDialog.Builder(DistanceMapActivity.this);

            builder.setMessage(R.string.mensaje_modo_privado)
                    .setTitle(R.string.app_name)
                    .setPositiveButton("OK", null)
                    .setIcon(R.drawable.logo);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void openChats() {
        // Opens the chat list; used when a chat with the tapped user already exists in either
        // direction.
        Intent intent = new Intent(DistanceMapActivity.this, Chats.class);
        startActivity(intent);
    }

    void initMap() {
        // getMapAsync delivers the map to onMapReady on the main thread once it is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        Log.i("log-", "MAP INITIALIZED!");
    }

    public void bindViews() {
        mapCard = findViewById(R.id.mapcard);
        profileCard = findViewById(R.id.profilecard);
        sendRequestButton = findViewById(R.id.btnSendRequest);
        sendChatButton = findViewById(R.id.btnSendChat);
        incognitoButton = findViewById(R.id.buttonIncognito);
        pictureImage = findViewById(R.id.ima_picture_ivv);
        nameText = findViewById(R.id.nameuser);
        statusText = findViewById(R.id.statustxt);
        mapTopView = findViewById(R.id.mapTopView);
    }

    public void sendChatRequest(final ParseUser otherUser) {
        // Looks for an existing chat in both directions. It first checks for a chat started by the
        // other user with the current user, then, only if there is none, checks the reverse. A hit
        // in either query opens the chat list instead of creating a new chat.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classChats);
        query.whereEqualTo(Configs.keyUserPointerChat, otherUser);
        query.whereEqualTo(Configs.keyOtherUserChat, currentUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        ParseQuery<ParseObject> reverseQuery = ParseQuery.getQuery(Configs.classChats);
                        reverseQuery.whereEqualTo(Configs.keyOtherUserChat, otherUser);
                        reverseQuery.whereEqualTo(Configs.keyUserPointerChat, currentUser);
                        reverseQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    if (objects.size() == 0) {

                                        // Only the first word of the full name is used; for
                                        // example, "Ana Paz" gives "Ana".
                                        String nameUser = currentUser.getString(Configs.keyFullName);
                                        String[] separated = nameUser.split(" ");
                                        String firstName = separated[0];

                                        String[] messages = new String[3];
                                        messages[0] = " te quiere conocer";
                                        messages[1] = " quiere hacer algo con vos";
                                        messages[2] = " te quiere proponer un plan";

                                        List<String> mgsList = Arrays.asList(messages);
                                        // nextInt(3) picks index 0, 1 or 2, so "Ana" could become
                                        // "Ana te quiere proponer un plan". The leading space in
                                        // each phrase separates it from the name.
                                        String messageMap = firstName + mgsList.get(new Random().nextInt(mgsList.size()));

                                        ParseObject recentsObj = new ParseObject(Configs.classChats);
                                        message = messageMap;
                                        try {
                                            // The chat's last message is stored encrypted with a
                                            // key derived from the service secret, while the push
                                            // and the activity entry below carry the plain
                                            // message.
                                            String encryptMessage = new AesCrypto().encrypt(message,
                                                    AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);

                                            recentsObj.put(Configs.keyLastMessage, encryptMessage);
                                        } catch (Exception ec) {
                                            ec.printStackTrace();
                                            ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                                            crashReport.put(Configs.keyMensajeCrash, ec.getMessage());
                                            crashReport.put(Configs.keyPage, "DistanceMapActivity");
                                            crashReport.saveInBackground();
                                        }

                                        recentsObj.put(Configs.keyUserPointerChat, currentUser);
                                        recentsObj.put(Configs.keyOtherUserChat, otherUser);
                                        recentsObj.put(Configs.keyToDeleteFlag, true);
                                        // The chat id joins the two object ids with the sender
                                        // first; for example, ids "abc" and "xyz" give "abcxyz".
                                        recentsObj.put(Configs.keyChatId, currentUser.getObjectId() + otherUser.getObjectId());
                                        recentsObj.saveInBackground();

                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                        params.put("someKey", otherUser.getObjectId());
                                        params.put("data", messageMap);
                                        // The cloud function pushAndroid receives the recipient's
                                        // id under someKey and the plain message under data. Its
                                        // returned string is not used.
                                        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                                            @Override
                                            public void done(String s, ParseException e) {
                                                if (e == null) {
                                                    Log.i("log-", "PUSH SENT TO: " + otherUser.getString(Configs.keyUsername));
                                                } else {
                                                    Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this);
                                                    ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                                                    crashReport.put(Configs.keyPage, "DistanceMapActivity");
                                                    crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                                                    crashReport.saveInBackground();
                                                }
                                            }
                                        });

                                        // The activity entry belongs to the recipient through
                                        // keyCurrUserActivity, with the sender as the other user
                                        // and the type MAP_MESSAGE.
                                        final ParseObject actividadObj = new ParseObject(Configs.classActivity);
                                        actividadObj.put(Configs.keyCurrUserActivity, otherUser);
                                        actividadObj.put(Configs.keyOtherUser, currentUser);
                                        actividadObj.put(Configs.keyText, messageMap);
                                        actividadObj.put(Configs.keyType, "MAP_MESSAGE");
                                        actividadObj.saveInBackground();

                                        // The confirmation shows right away, while the saves and
                                        // the push above may still be running in the background.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(DistanceMapActivity.this);
                                        builder.setMessage(R.string.new_mensage_sent)
                                                .setTitle(R.string.app_name)
                                                .setPositiveButton("OK", null)
                                                .setIcon(R.drawable.logo);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();


                                    } else {
                                        // A chat already exists in the reverse direction, so no
                                        // new chat or push is sent and the chat list opens
                                        // instead.
                                        openChats();
                                    }
                                } else {
                                    Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this.getApplicationContext());
                                    ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                                    crashReport.put(Configs.keyPage, "MyAdRequestActivity");
                                    crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                                    crashReport.saveInBackground();
                                }
                            }
                        });
                    } else {
                        // A chat already exists in the first direction, so the second query is
                        // skipped.
                        openChats();
                    }
                } else {
                    // A failure of the first query only shows the message; no crash report is
                    // saved.
                    Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this.getApplicationContext());
                }
            }
        });
    }

    public void openAdDetails(String userObjId) {
        // The tapped user's object id is passed to the details screen under the extra key
        // objectID.
        Intent intent = new Intent(DistanceMapActivity.this, AdDetailsActivity.class);
        Bundle extras = new Bundle();
        extras.putString("objectID", userObjId);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored in a field for the marker and map click listeners set below.
        map = googleMap;

        UiSettings uiSettings = map.getUiSettings();
        // Zoom buttons are enabled even when permission is missing, since the permission check
        // comes after this line.
        uiSettings.setZoomControlsEnabled(true);

        // Check for location permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission, no users are loaded and the map stays empty.
            return;
        }

        // Shows the own-position dot and its button, which require the permission checked above.
        map.setMyLocationEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        ParseQuery<ParseUser> query = ParseUser.getQuery();

        try {
            // Users the current user has already liked, whose ids likeUser adds to keyLikedByList,
            // are left out. A missing list excludes nobody.
            ArrayList<String> likedIds = new ArrayList<>();
            JSONArray likedList = currentUser.getJSONArray(Configs.keyLikedByList);

            if (likedList != null) {
                for (int i = 0; i < likedList.length(); i++) {
                    likedIds.add(likedList.getString(i));
                }
            }

            query.whereNotContainedIn(Configs.keyObjectId, likedIds);
        } catch (Exception e) {
            Log.e("ERROR", "EROOOR: " + e);
        }
        List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
        queries.add(query);
        // An or() over a single query matches the same rows as that query. All further constraints
        // are added to nearbyQuery.
        ParseQuery<ParseUser> nearbyQuery = ParseQuery.or(queries);
        // Leaves out the current user (matched by username), as well as reported, deleted,
        // incomplete and system accounts, and users with the not-show flag.
        nearbyQuery.whereNotEqualTo(Configs.keyUsername, currentUser.getUsername());
        nearbyQuery.whereEqualTo(Configs.keyIsReported, false);
        nearbyQuery.whereEqualTo(Configs.keyProfileDeleted, false);
        nearbyQuery.whereEqualTo(Configs.keyProfileCompleted, true);
        nearbyQuery.whereNotEqualTo(Configs.keyUserSystem, true);
        // Age must fall in the inclusive range saved as the user's minimum and maximum; for
        // example, 25 to 35 keeps ages 25 through 35.
        nearbyQuery.whereGreaterThanOrEqualTo(Configs.keyAgeReal, currentUser.getNumber(Configs.keyLookingAgeMin));
        nearbyQuery.whereLessThanOrEqualTo(Configs.keyAgeReal, currentUser.getNumber(Configs.keyLookingAgeMax));
        nearbyQuery.whereEqualTo(Configs.keyIsNotShow, false);
        // Gender is filtered only when the gender sought saved on the user is exactly genderMan or
        // genderWoman. Any other value shows every gender.
        String defaultGender = currentUser.getString(Configs.keyGenderLooking);
        // The comparison uses equals, so it is case sensitive and needs a gender value saved on
        // the user.
        if (defaultGender.equals(Configs.genderMan) || defaultGender.equals(Configs.genderWoman)) {
            nearbyQuery.whereEqualTo(Configs.keyGender, defaultGender);
        }
        // The search center is lastLocation, which must already be set when the map becomes ready.
        ParseGeoPoint geoPointLoc = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
        // Only users within the distance saved on the user (Setting, the location map) are shown.
        nearbyQuery.whereWithinKilometers(Configs.keyLocation, geoPointLoc, currentUser.getNumber(Configs.keyLookingDistance).doubleValue());
        // Users whose ids are in keyDislikedBy are dropped when that list exists.
        if (currentUser.getList(Configs.keyDislikedBy) != null)
            nearbyQuery.whereNotContainedIn(Configs.keyObjectId, currentUser.getList(Configs.keyDislikedBy));
        // Sorts newest accounts first and caps the results at 50, so in a crowded area only the 50
        // most recently created users appear.
        nearbyQuery.orderByDescending(Configs.keyCreatedAtDefault);
        // Only users with map mode on appear; this is the same flag the incognito button toggles.
        nearbyQuery.whereEqualTo(Configs.keyUserMapMode, true);
        nearbyQuery.setLimit(50);
        nearbyQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                // On error the message is shown and no markers are placed.
                if (e != null) {
                    Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this);
                    return;
                }
                // The status picks the heart icon. The variable carries over between loop turns,
                // so a status matching no label keeps the icon of the previous profile, or the
                // exit heart for the first profile.
                Drawable defaultIcon = getResources().getDrawable(R.drawable.lanaheartsalirfull);

                for (ParseUser profile : objects) {
			    if (profile.getString(Configs.keyStatus).equals(Configs.labelSex)) {
					    defaultIcon = getResources().getDrawable(R.drawable.lanaheartsexofull);
				    } else if (profile.getString(Configs.keyStatus).equals(Configs.labelDate)) {
					    defaultIcon = getResources().getDrawable(R.drawable.lanaheartnoviarfull);
				    } else if (profile.getString(Configs.keyStatus).equals(Configs.labelAnything)) {
					    defaultIcon = getResources().getDrawable(R.drawable.lanaheartloqueseafull);
				    } else if (profile.getString(Configs.keyStatus).equals(Configs.labelTrain)) {
					    defaultIcon = getResources().getDrawable(R.drawable.lanaheartentrenarfull);
				    } else if (profile.getString(Configs.keyStatus).equals(Configs.labelExplore)) {
					    defaultIcon = getResources().getDrawable(R.drawable.lanaheartexplorarfull);
				    } else if (profile.getString(Configs.keyStatus).equals(Configs.labelWalk)) {
					    defaultIcon = getResources().getDrawable(R.drawable.lanaheartpasearfull);
				    } else if (profile.getString(Configs.keyStatus).equals(Configs.labelExit)) {
					    defaultIcon = getResources().getDrawable(R.drawable.lanaheartsalirfull);
				    }

                    // Renders the chosen drawable to a bitmap icon for this profile.
                    markerIcon = createMarkerIcon(defaultIcon);
                    // Profiles without a saved location get no marker.
                    if (profile.getParseGeoPoint(Configs.keyLocation) != null) {
                        LatLng pos = new LatLng(profile.getParseGeoPoint(Configs.keyLocation).getLatitude(), profile.getParseGeoPoint(Configs.keyLocation).getLongitude());
                        Log.i("log-","LOCATION COORDS: "+pos);
                        Marker profileMarker = map.addMarker(new MarkerOptions().position(pos).icon(markerIcon));
                        // The marker title holds the user's object id, which the click listener,
                        // showProfile and openAdDetails read back as the key.
                        profileMarker.setTitle(profile.getObjectId());

                        // Centers the camera on the user's own position, not on the marker. This
                        // runs once for each placed marker, so with no located results the camera
                        // never moves. moveCamera jumps there and animateCamera targets the same
                        // spot.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), zoomLevel);
                        map.moveCamera(cameraUpdate);
                        map.animateCamera(cameraUpdate);
                        // The listener is set again for each marker; all copies are alike, so the
                        // last one set handles every marker.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker clickedMarker) {
                                // A second tap on the selected marker deselects it and hides the
                                // card. Returning true stops the map from centering on the marker
                                // and opening an info window.
                                if (clickedMarker.equals(marker)) { // If currently selected marker was clicked
                                    hideProfileCard();
                                    marker = null;
                                    return true;
                                }
                                marker = clickedMarker;
                                showProfile(marker.getTitle());
                                // Tapping the picture opens the full details for the selected
                                // marker's user id.
                                pictureImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openAdDetails(marker.getTitle());
                                    }
                                });
                                // This builds a pointer from the id and loads its fields in the
                                // background, off the UI thread. The listeners read the selectedUser
                                // field when tapped, not when bound, so they always act on the
                                // latest selection.
                                selectedUser = (ParseUser) ParseObject.createWithoutData(Configs.userClassName, marker.getTitle());
                                selectedUser.fetchIfNeededInBackground();
                                sendRequestButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        likeUser(selectedUser);
                                    }
                                });

                                sendChatButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendChatRequest(selectedUser);
                                    }
                                });
                                return true;
                            }
                        });
                    }
                }
            }
        });

        // Tapping the map itself deselects the marker and hides the profile card
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
              {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clearing marker means the next tap on any marker, including the last one tapped,
                // opens the card again.
                marker = null;
                hideProfileCard();
            }
        });
    }

    void showProfile(String userObjectId) {
        // Fetches the user again by id instead of reading selectedUser, whose background fetch may
        // not have finished.
        ParseQuery<ParseUser> query = ParseQuery.getQuery("_User");
        query.whereEqualTo(Configs.keyObjectId, userObjectId);

        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e != null) {
                    Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this);
                    return;
                }
                for (ParseUser user : objects) {
                    ParseFile foto = (ParseFile) user.get(Configs.keyAvatar);
                    // The avatar URL goes to Picasso, or null when the user has no avatar file.
                    Picasso.get().load(foto == null ? null : foto.getUrl()).into(pictureImage);

                    String nameUser = user.getString(Configs.keyFullName);
                    String[] separated = nameUser.split(" ");
                    // The card shows the first name in upper case and the age; for example, "Ana
                    // Paz" aged 30 gives "ANA, 30".
                    nameText.setText(separated[0].toUpperCase() + ", " + user.getNumber(Configs.keyAgeReal));
                    statusText.setText(user.getString(Configs.keyStatus));

                }

            }
        });

        // The card is shown before the query returns, so it shows the previous user's details
        // until the new ones load.
        profileCard.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap and wraps it for the Maps
     * library; for example, a 96 by 120 drawable gives a 96 by 120 marker.
     */
    private BitmapDescriptor createMarkerIcon(Drawable markerIcon) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(markerIcon.getIntrinsicWidth(), markerIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        markerIcon.setBounds(0, 0, markerIcon.getIntrinsicWidth(), markerIcon.getIntrinsicHeight());
        markerIcon.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void likeUser(final ParseUser selectedUser) {
        // A current user without a username is sent to WizardActivity instead of liking.
        if (ParseUser.getCurrentUser().getUsername() != null) {
            ParseQuery<ParseUser> query = new ParseQuery<ParseUser>(Configs.classRelationsLike);
            // The like is written only if no row already links these two users, so repeated taps
            // do not add more like rows.
            query.whereEqualTo(Configs.keyCurrUser, currentUser);
            query.whereEqualTo(Configs.keyUserLike, selectedUser);
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() == 0) {
                            ParseObject objLike = new ParseObject(Configs.classRelationsLike);
                            objLike.put(Configs.keyCurrUser, currentUser);
                            objLike.put(Configs.keyUserLike, selectedUser);
                            objLike.put(Configs.keyMessageLike, "Me Gusta");
                            objLike.put(Configs.keyCondicion, true);
                            objLike.put(Configs.keyToDelete, true);
                            objLike.saveInBackground();

                            // The button shows the full heart whether the like is new or already
                            // existed.
                            sendRequestButton.setBackgroundResource(R.drawable.lanaheartfull);
                            // Raises the user's like count and appends the liked id to
                            // keyLikedByList, the list onMapReady excludes, so the liked user
                            // drops off the map on the next load.
                            currentUser.increment(Configs.keyLikesList, 1);
                            if (currentUser.getList(Configs.keyLikedByList) != null) {
                                List<String> newList = currentUser.getList(Configs.keyLikedByList);
                                newList.add(selectedUser.getObjectId());
                                currentUser.put(Configs.keyLikedByList, newList);
                            } else {
                                List<String> newList = new ArrayList<String>();
                                newList.add(selectedUser.getObjectId());
                                currentUser.put(Configs.keyLikedByList, newList);
                            }
                            currentUser.saveInBackground();

                            // Keeps a tally row in classLikes for the liked user, holding a count
                            // and the ids of users who liked them.
                            ParseQuery<ParseObject> likesQuery = ParseQuery.getQuery(Configs.classLikes);
                            likesQuery.whereEqualTo(Configs.keyUserCurrent, selectedUser);
                            likesQuery.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    if (e == null) {
                                        if (objects.size() == 0) {
                                            // A new object has no list yet, so the id list is
                                            // created holding the current user's id.
                                            ParseObject likesObj = new ParseObject(Configs.classLikes);
                                            likesObj.put(Configs.keyUserCurrent, selectedUser);
                                            likesObj.increment(Configs.keyLikesList, 1);
                                            if (likesObj.getList(Configs.keyLikedByList) != null) {
                                                List<String> newList = likesObj.getList(Configs.keyLikedByList);
                                                newList.add(currentUser.getObjectId());
                                                likesObj.put(Configs.keyLikedByList, newList);
                                            } else {
                                                List<String> newList = new ArrayList<String>();
                                                newList.add(currentUser.getObjectId());
                                                likesObj.put(Configs.keyLikedByList, newList);
                                            }
                                            likesObj.saveInBackground();
                                        } else {
                                            // here you loop through all your results
                                            for (ParseObject po : objects) {
                                                // increment parameter for each result you find
                                                po.increment(Configs.keyLikesList, 1);
                                                // Each existing row gets its count raised by one and
                                                // the current user's id appended.
                                                if (po.getList(Configs.keyLikedByList) != null) {
                                                    List<String> newList = po.getList(Configs.keyLikedByList);
                                                    newList.add(currentUser.getObjectId());
                                                    po.put(Configs.keyLikedByList, newList);
                                                } else {
                                                    List<String> newList = new ArrayList<String>();
                                                    newList.add(currentUser.getObjectId());
                                                    po.put(Configs.keyLikedByList, newList);
                                                }
                                                // save again
                                                po.saveInBackground();
                                            }
                                        }
                                    } else {
                                        // A failed tally query is reported as a crash; the like
                                        // row and the user save above are already under way.
                                        e.printStackTrace();
                                        ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                                        crashReport.put(Configs.keyPage, "DistanceMapActivity");
                                        crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                                        crashReport.saveInBackground();
                                    }
                                }
                            });


                            // Sends the liked user a push through pushAndroid with a fixed Spanish
                            // text.
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("someKey", selectedUser.getObjectId());
                            params.put("data", "Tenés una nueva solicitud. ¡Hay alguien que quiere compartir un plan con vos!");
                            ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                                @Override
                                public void done(String s, ParseException e) {
                                    if (e == null) {
                                        Log.i("log-", "PUSH SENT TO: " + selectedUser.getString(Configs.keyUsername) + "\nMESSAGE: Tenés una nueva solicitud. ¡Hay alguien que quiere compartir un plan con vos!");
                                    } else {
                                        Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this);
                                        ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                                        crashReport.put(Configs.keyPage, "AdsListActivity");
                                        crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                                        crashReport.saveInBackground();
                                    }
                                }
                            });

                            // save the activity
                            final ParseObject actividadObj = new ParseObject(Configs.classActivity);
                            // The activity entry belongs to the liked user, is typed LIKE_MAP, and
                            // names the liker as the other user.
                            actividadObj.put(Configs.keyCurrUserActivity, selectedUser);
                            actividadObj.put(Configs.keyOtherUser, currentUser);
                            actividadObj.put(Configs.keyText, "Someone likes you");
                            actividadObj.put(Configs.keyType, "LIKE_MAP");
                            actividadObj.saveInBackground();

                            // Hides the card after a new like; an existing like leaves the card
                            // open.
                            hideProfileCard();

                        } else {
                            sendRequestButton.setBackgroundResource(R.drawable.lanaheartfull);
                        }
                    } else {
                        Configs.showErrorDialog(e.getMessage(), DistanceMapActivity.this);
                        ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                        crashReport.put(Configs.keyPage, "DistanceMapActivity");
                        crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                        crashReport.saveInBackground();
                    }
                }
            });
        } else {
            // The wizard opens on top of this screen without finishing it.
            Intent intent = new Intent(this, WizardActivity.class);
            startActivity(intent);

        }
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
        // Only request code 1 with its first result granted loads location; a denial or any other
        // code leaves the map unloaded until the next onStart asks again.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }

    /**
     * The remaining LocationListener callbacks are left empty; only onLocationChanged drives map
     * loading.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}

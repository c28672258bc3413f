/*
 * Shows a two-column grid of up to 100 other users, filtered by the current user's saved age
 * range, sought gender and selected category, in random order, and lets the user like or dislike
 * each one. onCreate wires the views and theme. It then either resolves a location, from a
 * returned fix, the last known fix or live updates, or asks for location permission. A geocoded
 * fix triggers loadAds, which also runs at the end of onCreate and from onStart when logEnabled is
 * set. loadAds fills the shared ads list inside a callback guarded by the loads counter and
 * installs AdAdapter. Each like or dislike writes a request record, the user's own list and
 * counter, a Rating record and a notification, then reloads the grid.
 */
package com.galvora.tech.getlanadating.ads.activities;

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
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.loading.ProgressDialogActivity;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.chat.Chats;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.landing.Setting;
import com.galvora.tech.getlanadating.utils.PermissionUtils;
import com.galvora.tech.getlanadating.utils.ToastUtils;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import static com.galvora.tech.getlanadating.utils.Configs.*;

/**
 * Acts as its own LocationListener. requestLocation registers it for updates, and
 * onLocationChanged and onDestroy both remove it.
 */
public class AdsListActivity extends ProgressDialogActivity implements LocationListener {

    /**
     * Read once when the activity is built, and used by loadAds and applyCategoryTheme. The
     * adapter and the click handlers call ParseUser.getCurrentUser() again instead, and getView
     * declares a local with this same name.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();

    /**
     * Shared by every getView call and reassigned at the start of its try block. When the avatar
     * load throws later in that block, the catch styles the image of the same cell.
     */
    ImageView cellImage;

    /**
     * Replaced by each successful load whose number is still the latest, and null until then. The
     * adapter's count, its items and the grid's click positions all index into this list.
     */
    List<ParseUser> ads;

    /** Counts the loads started; an answer is used only while its load is the latest. */
    private int loads;

    /**
     * Holds the fix in use. It comes from an activity result, from getLastKnownLocation, or from
     * an update. When an update arrives null, it is replaced by a Location built from
     * defaultLocation.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    private RelativeLayout noResultsLayout;
    private Button settingButton;
    /**
     * Checked together through PermissionUtils.hasPermissions and requested together with request
     * code 1. In the results array, index 0 therefore belongs to the coarse permission.
     */
    private String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    TextView titleText;
    ImageView settingsIcon,chatIcon,barImage;

    /**
     * Requests at most one address and reads only the first one. Ads load only when the geocoder
     * lookup succeeds; an IOException is shown as a toast instead, and an empty answer loads nothing.
     */
    private void geocodeLocation() {

        // getFromLocation is synchronous, so the lookup runs on whichever thread calls this
        // method. Here that is the main thread, from resolveLocation, requestLocation or
        // onLocationChanged.
        List<Address> locationReceived;
        try {
            Geocoder geo = new Geocoder(this, Locale.getDefault());
            locationReceived = geo.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
            if (locationReceived.isEmpty())
                return;
            // Checked only after a non-empty answer. The toast branch therefore runs only when
            // addresses came back but isPresent reports false.
            if (Geocoder.isPresent()) {
                Address returnAddress = locationReceived.get(0);
                String city = returnAddress.getLocality();
                String country = returnAddress.getCountryName();
                // loadAds takes no location and adds no geographic constraint. A resolved address
                // only decides whether this extra load runs.
                loadAds();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Geocoder not present!",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            ToastUtils.showToast(e.getMessage());
        }
    }

    /**
     * Must run before hideNoResults and loadAds, which both dereference noResultsLayout.
     */
    private void initViews() {
        noResultsLayout = findViewById(R.id.alNoResultsLayout);
        settingButton = findViewById(R.id.buttnSettingg);
    }

    /**
     * With a stored fix this geocodes at once. Without one, requestLocation may still find a last
     * known fix or register for updates.
     */
    private void resolveLocation() {
        if (lastLocation != null)
            geocodeLocation();
        else
            requestLocation();
    }

    /**
     * GONE also frees the layout's space. loadAds switches it only between INVISIBLE and VISIBLE,
     * so after the first load it keeps its space.
     */
    private void hideNoResults() {
        noResultsLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 4 is handled. In that case data is read without a null
        // check, so such a result must carry an intent.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case (4): {
                        // A location under LOCATION_EXTRA_KEY replaces lastLocation. Without one,
                        // the previous fix, if any, is kept, and resolveLocation runs either way.
                        Location location = data.getParcelableExtra("LOCATION_EXTRA_KEY");
                        if (location != null) {
                            lastLocation = location;
                        }
                        resolveLocation();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and applyCategoryTheme look up views in it.
        setContentView(R.layout.activity_ads_list);
        initViews();
        hideNoResults();
        // applyCategoryTheme assigns titleText, settingsIcon and chatIcon, so it must stay above
        // the listener setup below, which would otherwise dereference null fields.
        applyCategoryTheme();
        // With permission the location is resolved at once. Otherwise the request uses code 1, and
        // onRequestPermissionsResult continues from there.
        if (PermissionUtils.hasPermissions(this, locationPermissions)) {
            resolveLocation();
        } else {
            ActivityCompat.requestPermissions(this, locationPermissions, 1);
        }
        // Runs whether or not a location was found, so the grid fills even without permission. If
        // a geocoded fix starts a second load, the loads counter discards whichever answer belongs
        // to the earlier one.
        loadAds();



        // Shows the raw selectedCategory value only until the first cell is drawn. getView then
        // sets this same titulolana view to the localized category name in upper case.
        titleText.setText(selectedCategory);
        titleText.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {

                                             // Tapping the title opens Dating. getView attaches
                                             // the same target to the view again each time it
                                             // draws a cell.
                                             startActivity(new Intent(AdsListActivity.this, Dating.class));

                                         }
                                     });

                                     settingsIcon.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {

                                             // The settings icon and settingButton below both open
                                             // Setting.
                                             startActivity(new Intent(AdsListActivity.this, Setting.class));

                                         }
                                     });

                                     chatIcon.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {

                                             // getView later replaces this listener, because it
                                             // looks up buttonchat on the activity. The
                                             // replacement opens Chats as well.
                                             startActivity(new Intent(AdsListActivity.this, Chats.class));

                                         }
                                     });

                                     // settingButton is looked up in initViews next to
                                     // noResultsLayout and opens the same Setting screen as the
                                     // icon.
                                     settingButton.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {

                                             startActivity(new Intent(AdsListActivity.this, Setting.class));

                                         }
                                     });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates still requested when the screen closes, with no fix come, are released here.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Ignores updates if either permission has been revoked. The updates stay registered in that
     * case until onDestroy removes them.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!PermissionUtils.hasPermissions(this, locationPermissions))
            return;

        // Removing the updates first makes the request one-shot, so any later update is never
        // handled here.
        locationManager.removeUpdates(this);
        lastLocation = location;
        // A real fix goes through geocodeLocation, which loads ads only if the lookup returns an
        // address.
        if (lastLocation != null)
            geocodeLocation();

        else {
            // Shown only for a null update. The load below still runs behind the dialog.
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdsListActivity.this);
            alertDialog.setMessage("Accedé a configuración y habilitá el servicio de ubicación para Lana, así podrás conectarte con otros usuarios cerca tuyo.");
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // OK closes this list screen, so the default-location results stay visible
                    // only until the user answers the dialog.
                    finish();
                }
            });
            alertDialog.setIcon(R.drawable.logo);
            alertDialog.create().show();

            // The provider string is only a label. The coordinates come from defaultLocation in
            // Configs.
            lastLocation = new Location("provider");
            lastLocation.setLatitude(defaultLocation.latitude);
            lastLocation.setLongitude(defaultLocation.longitude);

            // This path loads directly without geocoding the default point, so an empty or failing
            // geocoder cannot block it.
            loadAds();
        }
    }

    /**
     * Provider changes are ignored. Enabling a provider later does not rerun requestLocation; only
     * a new permission result or activity result does.
     */
    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    /**
     * Only request code 1 is handled, and only the first entry is checked. That entry is the
     * coarse permission, by the order of locationPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Example: the user grants coarse only, so grantResults[0] is PERMISSION_GRANTED
                // and resolveLocation runs. The check in requestLocation then passes, because it
                // needs just one of the two. On denial nothing more happens, and the list from
                // onCreate stays.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    resolveLocation();
                break;
            }
        }
    }

    /**
     * Required by LocationListener on older API levels. Status changes are ignored.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    protected void onStart() {
        // onStart also follows onCreate. With logEnabled already set, the first start issues a
        // second load, and the loads counter keeps only the newer answer.
        super.onStart();
        // logEnabled comes from Configs; AdDetailsActivity and Setting set it when the list must
        // reload. Unregistered users, who have a null username, are not reloaded here.
        if(ParseUser.getCurrentUser().getUsername()!=null && logEnabled) {
            loadAds();
        }
    }

    /**
     * Picks the best enabled provider for fine accuracy at low power. It uses a last known fix
     * from that provider if there is one, and otherwise registers for live updates.
     */
    protected void requestLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        // Stored in the field so that onLocationChanged and onDestroy can remove the updates
        // registered below.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // With true, only enabled providers are considered. With none enabled it is null, and no
        // location is requested, as without permission.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null)
            return;
        // Continues when either permission is granted and returns silently only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // A cached fix skips waiting for updates entirely and goes straight to geocoding.
        lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null)
            geocodeLocation();
        else
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
    }

    /**
     * Builds the user query from the current user's saved preferences and runs it in the
     * background. A callback then fills ads and rebuilds the grid. Liked users, disliked users,
     * the user themself, and reported, banned, blocked, hidden or incomplete profiles are all
     * excluded.
     */
    void loadAds() {

        // Hides the no-results view while the query runs but keeps its space. The callback decides
        // whether to show it again.
        noResultsLayout.setVisibility(View.INVISIBLE);

        //Fetch for all users

        ParseQuery<ParseUser> adsQuery = ParseUser.getQuery();

        //Query for users that are not already liked by current user
        try {
            // Collects the liked ids as strings. With no LikedUsers array, the empty list excludes
            // nobody. If reading the array throws, the error is logged and the liked filter is
            // skipped, but the query still runs.
            ArrayList likedIds = new ArrayList();
            JSONArray arrayLikedBy = currentUser.getJSONArray(LikedUsers);
            if (arrayLikedBy != null) {
                for (int i = 0; i < arrayLikedBy.length(); i++) {
                    likedIds.add(arrayLikedBy.getString(i));
                }
            }
            adsQuery.whereNotContainedIn(UserObjectId, likedIds);
        } catch (Exception e) {
            Log.e("ERROR", "EROOOR: " + e);
        }

        // Wraps the single query so that the constraints below build on a new query object.
        List<ParseQuery<ParseUser>> filtro = new ArrayList<>();
        filtro.add(adsQuery);

        // An or over a single query matches the same users as adsQuery, so the liked-user
        // exclusion carries into filteredQuery. Every constraint below is added on top of it.
        ParseQuery<ParseUser> filteredQuery = ParseQuery.or(filtro);

        // Excludes the current user by username, not by object id.
        filteredQuery.whereNotEqualTo(UserUsername, currentUser.getUsername());
        // Under Parse matching, equal-to-false requires the field to be stored as false, so users
        // without UserIsReported, UserIsBanned or UserIsBlocked are left out. The hidden check
        // uses not-equal-to-true instead, so users lacking UserIsHidden still pass.
        filteredQuery.whereEqualTo(UserIsReported, false);
        filteredQuery.whereEqualTo(UserIsBanned, false);
        filteredQuery.whereEqualTo(UserProfileCompleted, true);
        filteredQuery.whereNotEqualTo(UserIsHidden, true);
        // Both bounds are inclusive. With a saved minimum of 25 and maximum of 30, users aged 25
        // through 30 match, and 24 or 31 do not.
        filteredQuery.whereGreaterThanOrEqualTo(UserAge, currentUser.getNumber(UserMinAge));
        filteredQuery.whereLessThanOrEqualTo(UserAge, currentUser.getNumber(UserMaxAge));

        filteredQuery.whereEqualTo(UserIsBlocked, false);

        //Edit Filter

        // The gender sought is the one saved on the user (Gendermio, Setting)
        String defaultGender = currentUser.getString(keyGenderLooking);
        // Only the two gender constants add a constraint. Any other saved value leaves gender
        // unfiltered, so both genders are shown.
        if (defaultGender.equals(CATEGORY_MALE) || defaultGender.equals(CATEGORY_FEMALE)) {
            filteredQuery.whereEqualTo(UserGender, defaultGender);
        }

        //Category

        if (!selectedCategory.equals(CATEGORY_ALL)) {
            // CATEGORY_ALL adds no category constraint. Any other selection shows only users saved
            // in that exact category.
            filteredQuery.whereEqualTo(UserCategory, selectedCategory);
        }

        //Never show any user that exists in DISLIKE array.
        if (currentUser.getList(DislikedUsers) != null)
            filteredQuery.whereNotContainedIn(UserObjectId, currentUser.getList(DislikedUsers));

        //Logic under this comment will cache users from Parse, and will sync with Parse Database.

        // Cache policy for the query
        filteredQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        // The server sorts by AdsOrderKey and returns the first 100. The client then shuffles
        // them, so this key decides which users make the cut, not the order in which they are
        // shown.
        filteredQuery.orderByDescending(AdsOrderKey);
        // Limit the number of objects
        filteredQuery.setLimit(100);

        // QUERY ACTION
        final int load = ++loads;
        // Under CACHE_THEN_NETWORK this callback can run twice, first with cached results and then
        // with network results. Both runs carry the same load number, so the second one rebuilds
        // the grid again.
        filteredQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseObjects, ParseException e) {
                // A newer loadAds has started since this query, so this answer is dropped.
                if (load != loads)
                    return;

                if (e == null) {

                    //Randomize items in list
                    Collections.shuffle(parseObjects);

                    // Success!

                    ads = parseObjects;

                    // An empty result shows the no-results view above an empty grid.
                    if (ads.size() == 0) {
                        noResultsLayout.setVisibility(View.VISIBLE);
                    } else {

                        noResultsLayout.setVisibility(View.INVISIBLE);

                    }
                    // A fresh adapter is installed on every accepted answer.
                    GridView gridview = findViewById(R.id.hCategoriesGridView);
                    // AdAdapter reads the ads field rather than its argument, so ads must be
                    // assigned, as it is just above, before the adapter is created.
                    gridview.setAdapter(new AdAdapter(AdsListActivity.this, ads));
                    gridview.setNumColumns(2);
                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position indexes ads, the same list the adapter drew from.
                            ParseObject ad = ads.get(position);

                            // A null username marks a user who has not finished registering. Such
                            // users go to WizardActivity instead of the details screen.
                            if(ParseUser.getCurrentUser().getUsername()!=null) {

                                Intent intentPageDetails = new Intent(AdsListActivity.this, AdDetailsActivity.class);
                                Bundle mBundle = new Bundle();
                                // Every path into AdDetailsActivity in this file passes the tapped
                                // user's id under the key objectID.
                                mBundle.putString("objectID", ad.getObjectId());
                                intentPageDetails.putExtras(mBundle);
                                startActivity(intentPageDetails);

                            } else {
                                startActivity(new Intent(AdsListActivity.this, WizardActivity.class));
                            }

                        }
                    });

                } else {

                    // Something went wrong.
                    System.out.println(e.getMessage());
                    // Failures are recorded as an ErroresApp object holding this activity's name
                    // and the message. The save is not awaited, and the grid keeps its previous
                    // contents.
                    ParseObject addError = new ParseObject(ErroresApp);
                    addError.put(ActividadError, "AdsListActivity");
                    addError.put(ErrorApp, e.getMessage());
                    addError.saveInBackground();
                }
            }
        });
    }

    // Adapter for the ads grid
    private class AdAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater for new cells.
         */
        private Context context;

        public AdAdapter(Context appContext, List<ParseUser> users) {
            context = appContext;
        }

        @Override
        public int getCount() {
            // Reads the ads field, which is set before this adapter is created.
            return ads.size();
        }

        @Override
        public Object getItem(int position) {
            return ads.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the grid never asks for stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled cell is reused as it is. Its colors, texts and listeners are overwritten
            // below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_itemlist, null);
            }

            final ParseUser ad = ads.get(position);

            // Looks up buttonchat on the activity, not in the cell, so each drawn cell sets the
            // activity's chat icon listener again. The listener still opens Chats.
            ImageView button = findViewById(R.id.buttonchat);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(AdsListActivity.this, Chats.class);
                    startActivity(intent);
                }
            });

            // --- START CATEGORIES IMAGES --- //

            try {
                cellImage = convertView.findViewById(R.id.cadImage);
                // When the user has no UserAvatar, parseFile is null and getUrl throws. The catch
                // then sets the logo as the cell's background.
                ParseFile parseFile = (ParseFile) ad.get(UserAvatar);
                // Picasso fetches and sets the image asynchronously, so the cell may show no
                // avatar until the download finishes.
                Picasso.get().load(parseFile.getUrl()).into(cellImage);
                cellImage.setClipToOutline(true);
            } catch (Exception e) {
                cellImage.setBackgroundResource(R.drawable.logo);
                cellImage.setClipToOutline(true);
            }

            // The image, name and status taps open details without the registration check that the
            // grid's item listener makes.
            cellImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intentPageDetails = new Intent(AdsListActivity.this, AdDetailsActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("objectID", ad.getObjectId());
                    intentPageDetails.putExtras(mBundle);
                    startActivity(intentPageDetails);
                }
            });

            RelativeLayout relativeLayout = convertView.findViewById(R.id.cadCellLayout);

            //DISLIKE BUTTON

            ImageView dislikeButton = convertView.findViewById(R.id.btnrejectt);

            // Tints the cell and picks the close-button drawable from the shown user's own
            // category. A category that matches no branch leaves whatever the recycled cell
            // already had.
            if (ad.getString(UserCategory).equals(CATEGORY_TRAINING)) {
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorentrenar));
                dislikeButton.setBackground(getResources().getDrawable(R.drawable.lanacerrarentrenar));
            } else if(ad.getString(UserCategory).equals(CATEGORY_NEWING)){
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colornoviar));
                dislikeButton.setBackground(getResources().getDrawable(R.drawable.lanacerrarnoviar));
            } else if(ad.getString(UserCategory).equals(CATEGORY_SEXING)){
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorsexo));
                dislikeButton.setBackground(getResources().getDrawable(R.drawable.lanacerrarsexo));
            } else if(ad.getString(UserCategory).equals(CATEGORY_GOING)){
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorpasear));
                dislikeButton.setBackground(getResources().getDrawable(R.drawable.lanacerrarpasear));
            }else if(ad.getString(UserCategory).equals(CATEGORY_EXPLORE)){
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
                dislikeButton.setBackground(getResources().getDrawable(R.drawable.lanacerrarexplorar));
            }else if(ad.getString(UserCategory).equals(CATEGORY_LEAVING)){
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorsalir));
                dislikeButton.setBackground(getResources().getDrawable(R.drawable.lanacerrarsalir));
            }else if(ad.getString(UserCategory).equals(CATEGORY_ALL)){
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorloquesea));
                dislikeButton.setBackground(getResources().getDrawable(R.drawable.lanacerrarloquesea));
            }

            //LIKE BUTTON

            ParseObject currentUser = ParseUser.getCurrentUser();

            Button likeButton = convertView.findViewById(R.id.buttonLIKE);

            // Shows a full heart when the shown user's id is in the current user's LikedUsers
            // list, and an empty heart otherwise, including when the list is missing.
            if (currentUser.getList(LikedUsers) != null) {
                if (currentUser.getList(LikedUsers).contains(ad.getObjectId())) {
                    likeButton.setBackgroundResource(R.drawable.lanaheartfull);
                } else {
                    likeButton.setBackgroundResource(R.drawable.lanaheart);
                }
            } else {
                likeButton.setBackgroundResource(R.drawable.lanaheart);
            }

            // --- END CATEGORIES IMAGES --- //

            TextView nameText = convertView.findViewById(R.id.chCatNameTxt);

            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intentPageDetails = new Intent(AdsListActivity.this, AdDetailsActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("objectID", ad.getObjectId());
                    intentPageDetails.putExtras(mBundle);
                    startActivity(intentPageDetails);
                }
            });

            // Shows the first space-separated word of the full name in upper case, then the age.
            // For example, "ana maría" aged 27 becomes "ANA, 27".
            nameText.setText((ad.getString(UserFullName)).split(" ")[0].toUpperCase() + ", "+ ad.getNumber(UserAge));
            nameText.setTypeface(titleTypeface);

            //Status

            TextView textView = convertView.findViewById(R.id.textViewStatus);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intentPageDetails = new Intent(AdsListActivity.this, AdDetailsActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("objectID", ad.getObjectId());
                    intentPageDetails.putExtras(mBundle);
                    startActivity(intentPageDetails);
                }
            });

            textView.setText(""+ad.getString(UserStatus));

            //Set title for the selected category.

            TextView title = findViewById(R.id.titulolana);
            // title is the titulolana view, the same view as titleText, so drawing any cell resets
            // the screen title.
            title.setTypeface(titleTypeface);
            String userCategory="";

            // Maps selectedCategory to its localized string. A value that matches no branch leaves
            // an empty title.
            if (selectedCategory.equals(CATEGORY_ALL)) {
                userCategory = getResources().getString(R.string.catLoquesea);
            } else if (selectedCategory.equals(CATEGORY_EXPLORE)) {
                userCategory = getResources().getString(R.string.catExplorar);
            } else if (selectedCategory.equals(CATEGORY_GOING)) {
                userCategory = getResources().getString(R.string.catPasear);
            }  else if (selectedCategory.equals(CATEGORY_NEWING)) {
                userCategory = getResources().getString(R.string.catNoviar);
            } else if (selectedCategory.equals(CATEGORY_LEAVING)) {
                userCategory = getResources().getString(R.string.catSalir);
            } else if (selectedCategory.equals(CATEGORY_SEXING)) {
                userCategory = getResources().getString(R.string.catSexo);
            } else if (selectedCategory.equals(CATEGORY_TRAINING)) {
                userCategory = getResources().getString(R.string.catEntrenar);
            }

            // toUpperCase uses the default locale here.
            title.setText(userCategory.toUpperCase());
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startActivity(new Intent(AdsListActivity.this, Dating.class));

                }
            });

            //Dislike button

            dislikeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Read on each tap, so a dislike always uses the user who is signed in at that
                    // moment.
                    ParseUser currentUserDislike = ParseUser.getCurrentUser();

                    if(ParseUser.getCurrentUser().getUsername()!=null) {

                        // Looks for an earlier dislike from this sender to this user. Only when
                        // none exists is a new one written, so a repeated tap after the first save
                        // changes nothing.
                        ParseQuery<ParseObject> reviewerQuery = new ParseQuery<ParseObject>(DislikeRequests);
                        reviewerQuery.whereEqualTo(DislikeSender, currentUserDislike);
                        reviewerQuery.whereEqualTo(DislikeReceiver, ad);

                        // QUERY ACTION
                        reviewerQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> parseObjects, ParseException e) {
                                if (e == null) {

                                    if (parseObjects.size() == 0) {

                                        ParseObject dislikeRequest = new ParseObject(DislikeRequests);
                                        dislikeRequest.put(DislikeSender, currentUserDislike);
                                        dislikeRequest.put(DislikeReceiver, ad);
                                        dislikeRequest.put(DislikeContent, "NO QUIERO");
                                        dislikeRequest.put(DislikeUnread, true);
                                        // Everything else about the dislike waits until this
                                        // request has saved. On failure, only the error is shown
                                        // and recorded.
                                        dislikeRequest.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {

                                                    // The user's dislike counter and DislikedUsers list
                                                    // are updated together and saved in the background.
                                                    currentUserDislike.increment(DislikesCount, 1);// increment the counter by 1

                                                    // saving data.
                                                    if (currentUserDislike.getList(DislikedUsers) != null) {
                                                        List likesPlaceholder = currentUserDislike.getList(DislikedUsers);
                                                        likesPlaceholder.add((ad.getObjectId()));
                                                        currentUserDislike.put(DislikedUsers, likesPlaceholder);
                                                    } else {
                                                        List likesPlaceholder = new ArrayList();
                                                        likesPlaceholder.add((ad.getObjectId()));
                                                        currentUserDislike.put(DislikedUsers, likesPlaceholder);
                                                    }
                                                    currentUserDislike.saveInBackground();

                                                    // Reloads the grid. The new query reads
                                                    // DislikedUsers from currentUser and excludes the
                                                    // users in it.
                                                    loadAds();

                                                    // Keeps one Rating per shown user. Example: the
                                                    // first dislike of user X creates a Rating with
                                                    // DislikesCount 1 and DislikedUsers holding the
                                                    // sender's id. A later dislike from someone else
                                                    // finds it and raises the count to 2 with both ids
                                                    // in the list.
                                                    ParseQuery<ParseObject> reviewerQuery2 = ParseQuery.getQuery(Rating);
                                                    reviewerQuery2.whereEqualTo(RatingObjectKey, ad);


                                                    // QUERY ACTION
                                                    reviewerQuery2.findInBackground(new FindCallback<ParseObject>() {
                                                        @Override
                                                        public void done(List<ParseObject> parseObjects, ParseException e) {
                                                            if (e == null) {

                                                                if (parseObjects.size() == 0) {

                                                                    // Create actual user rating object
                                                                    ParseObject rating = new ParseObject(Rating);
                                                                    rating.put(RatingObjectKey, ad);
                                                                    // On a new, unsaved object the increment starts from
                                                                    // zero, so the count becomes 1.
                                                                    rating.increment(DislikesCount, 1);// increment the counter by 1

                                                                    // saving data.
                                                                    if (rating.getList(DislikedUsers) != null) {
                                                                        List likesPlaceholder = rating.getList(DislikedUsers);
                                                                        likesPlaceholder.add((currentUserDislike.getObjectId()));
                                                                        rating.put(DislikedUsers, likesPlaceholder);
                                                                    } else {
                                                                        List likesPlaceholder = new ArrayList();
                                                                        likesPlaceholder.add((currentUserDislike.getObjectId()));
                                                                        rating.put(DislikedUsers, likesPlaceholder);
                                                                    }
                                                                    rating.saveInBackground();

                                                                } else {

                                                                    // update object field
                                                                    for (ParseObject parseObject : parseObjects) {
                                                                        ParseObject rating = parseObject;
                                                                        rating.increment(DislikesCount, 1);// increment the counter by 1
                                                                        // saving data.
                                                                        if (rating.getList(DislikedUsers) != null) {
                                                                            List likesPlaceholder = rating.getList(DislikedUsers);
                                                                            likesPlaceholder.add((currentUserDislike.getObjectId()));
                                                                            rating.put(DislikedUsers, likesPlaceholder);
                                                                        } else {
                                                                            List likesPlaceholder = new ArrayList();
                                                                            likesPlaceholder.add((currentUserDislike.getObjectId()));
                                                                            rating.put(DislikedUsers, likesPlaceholder);
                                                                        }
                                                                        rating.saveInBackground();
                                                                    }
                                                                }
                                                            } else {
                                                                // Something went wrong.
                                                                e.printStackTrace();
                                                                ParseObject addError = new ParseObject(ErroresApp);
                                                                addError.put(ActividadError, "AdsListActivity");
                                                                addError.put(ErrorApp, e.getMessage());
                                                                addError.saveInBackground();
                                                            }

                                                        }
                                                    });

                                                    // Written right after the request saves, without
                                                    // waiting for the Rating query.
                                                    ParseObject dislikeSentWell = new ParseObject(Notifications);
                                                    dislikeSentWell.put(NotiReceiver, ad);
                                                    dislikeSentWell.put(NotiSender, currentUserDislike);
                                                    dislikeSentWell.put(NotiHeader,"Someone dislikes you");
                                                    dislikeSentWell.put(NotiContent,"DISLIKE");
                                                    dislikeSentWell.saveInBackground();

                                                } else {
                                                    showError(e.getMessage(), AdsListActivity.this);
                                                    ParseObject addError = new ParseObject(ErroresApp);
                                                    addError.put(ActividadError, "AdsListActivity");
                                                    addError.put(ErrorApp, e.getMessage());
                                                    addError.saveInBackground();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Something went wrong.
                                    showError(e.getMessage(), AdsListActivity.this);
                                    ParseObject addError = new ParseObject(ErroresApp);
                                    addError.put(ActividadError, "AdsListActivity");
                                    addError.put(ErrorApp, e.getMessage());
                                    addError.saveInBackground();
                                }
                            }
                        });
                    } else {
                        startActivity(new Intent(AdsListActivity.this, WizardActivity.class));
                    }
                }
            });

            likeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if(ParseUser.getCurrentUser().getUsername()!=null) {

                        ParseUser currentUserLike = ParseUser.getCurrentUser();

                        // Same duplicate check as the dislike flow, run against LikeRequests for
                        // this sender and receiver.
                        ParseQuery<ParseUser> reviewerQuery = new ParseQuery<>(LikeRequests);
                        reviewerQuery.whereEqualTo(LikeSender, currentUserLike);
                        reviewerQuery.whereEqualTo(LikeReceiver, ad);

                        // QUERY ACTION
                        reviewerQuery.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> parseObjects, ParseException e) {
                                if (e == null) {

                                    if (parseObjects.size() == 0) {

                                        ParseObject likeRequest = new ParseObject(LikeRequests);
                                        likeRequest.put(LikeSender, currentUserLike);
                                        likeRequest.put(LikeReceiver, ad);
                                        likeRequest.put(LikeContent, "Me Gusta");
                                        likeRequest.put(LikeUnread, true);
                                        likeRequest.put(LikeActive, true);
                                        // Unlike the dislike flow, the save is not awaited. The
                                        // counter, the list, the Rating, the push and the
                                        // notification all follow at once, whether or not it
                                        // succeeds.
                                        likeRequest.saveInBackground();

                                        // Fills the heart straight away, before the reload below
                                        // replaces the grid.
                                        likeButton.setBackgroundResource(R.drawable.lanaheartfull);

                            /*
                                Updaging the request sender number of request
                                 */
                                        currentUserLike.increment(LikesCount, 1);// increment the counter by 1

                                        // saving data.
                                        if (currentUserLike.getList(LikedUsers) != null) {
                                            List likesPlaceholder = currentUserLike.getList(LikedUsers);
                                            likesPlaceholder.add((ad.getObjectId()));
                                            currentUserLike.put(LikedUsers, likesPlaceholder);
                                        } else {
                                            List likesPlaceholder = new ArrayList();
                                            likesPlaceholder.add((ad.getObjectId()));
                                            currentUserLike.put(LikedUsers, likesPlaceholder);
                                        }
                                        currentUserLike.saveInBackground();

                                        // The same one-Rating-per-user scheme as the dislike flow,
                                        // using LikesCount and LikedUsers in place of the dislike
                                        // fields.
                                        ParseQuery<ParseObject> reviewerQuery = ParseQuery.getQuery(Rating);
                                        reviewerQuery.whereEqualTo(RatingObjectKey, ad);

                                        // QUERY ACTION
                                        reviewerQuery.findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(List<ParseObject> parseObjects, ParseException e) {
                                                if (e == null) {

                                                    if (parseObjects.size() == 0) {

                                                        // Create actual user rating object
                                                        ParseObject rating = new ParseObject(Rating);
                                                        rating.put(RatingObjectKey, ad);
                                                        rating.increment(LikesCount, 1);// increment the counter by 1

                                                        // saving data.
                                                        if (rating.getList(LikedUsers) != null) {
                                                            List likesPlaceholder = rating.getList(LikedUsers);
                                                            likesPlaceholder.add((currentUserLike.getObjectId()));
                                                            rating.put(LikedUsers, likesPlaceholder);
                                                        } else {
                                                            List likesPlaceholder = new ArrayList();
                                                            likesPlaceholder.add((currentUserLike.getObjectId()));
                                                            rating.put(LikedUsers, likesPlaceholder);
                                                        }
                                                        rating.saveInBackground();

                                                    } else {

                                                        // update object field
                                                        for (ParseObject parseObject : parseObjects) {
                                                            ParseObject rating = parseObject;
                                                            rating.increment(LikesCount, 1);// increment the counter by 1
                                                            // saving data.
                                                            if (rating.getList(LikedUsers) != null) {
                                                                List likesPlaceholder = rating.getList(LikedUsers);
                                                                likesPlaceholder.add((currentUserLike.getObjectId()));
                                                                rating.put(LikedUsers, likesPlaceholder);
                                                            } else {
                                                                List likesPlaceholder = new ArrayList();
                                                                likesPlaceholder.add((currentUserLike.getObjectId()));
                                                                rating.put(LikedUsers, likesPlaceholder);
                                                            }
                                                            rating.saveInBackground();
                                                        }
                                                    }
                                                } else {
                                                    // Something went wrong.
                                                    e.printStackTrace();
                                                    ParseObject addError = new ParseObject(ErroresApp);
                                                    addError.put(ActividadError, "AdsListActivity");
                                                    addError.put(ErrorApp, e.getMessage());
                                                    addError.saveInBackground();
                                                }
                                            }
                                        });

                                        // PUSH NOTIFICATION
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        // The cloud function pushAndroid receives the liked user's
                                        // id under someKey and the message text under data.
                                        params.put("someKey", ad.getObjectId());
                                        String message = "Tenés una nueva solicitud. ¡Hay alguien que quiere compartir un plan con vos!";
                                        params.put("data", message);
                                        ParseCloud.callFunctionInBackground("pushAndroid",
                                                params, new FunctionCallback<String>() {
                                                    public void done(String result, ParseException e) {
                                                        if (e == null) {
                                                            // Success is only logged with the receiver's
                                                            // username and the message. Failure is shown and
                                                            // recorded.
                                                            Log.i("log-","PUSH SENT TO: "+ad.getString(UserUsername)+"\nMESSAGE: "+message);
                                                        } else {
                                                            showError(e.getMessage(), AdsListActivity.this);
                                                            // error
                                                            ParseObject addError = new ParseObject(ErroresApp);
                                                            addError.put(ActividadError, "AdsListActivity");
                                                            addError.put(ErrorApp, e.getMessage());
                                                            addError.saveInBackground();
                                                        }
                                                    }
                                                });

                                        // In-app notification for the liked user, written next to
                                        // the push, not in place of it.
                                        ParseObject likeSentWell = new ParseObject(Notifications);
                                        likeSentWell.put(NotiReceiver, ad);
                                        likeSentWell.put(NotiSender, currentUserLike);
                                        likeSentWell.put(NotiHeader,"Someone likes you");
                                        likeSentWell.put(NotiContent,"LIKE");
                                        likeSentWell.saveInBackground();

                                        // Reloads the grid, which now leaves out the user just
                                        // liked.
                                        loadAds();

                                    }
                                } else {
                                    // Something went wrong.
                                    showError(e.getMessage(), AdsListActivity.this);
                                    ParseObject addError = new ParseObject(ErroresApp);
                                    addError.put(ActividadError, "AdsListActivity");
                                    addError.put(ErrorApp, e.getMessage());
                                    addError.saveInBackground();
                                }
                            }
                        });
                    } else {
                        startActivity(new Intent(AdsListActivity.this, WizardActivity.class));
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Looks up the header views and colors them by the current user's own category, not by
     * selectedCategory. It must run before onCreate attaches listeners to these fields. A category
     * that matches no branch keeps the layout's default look.
     */
    void applyCategoryTheme() {

        titleText = findViewById(R.id.titulolana);

        settingsIcon = findViewById(R.id.btnsetting);

        chatIcon = findViewById(R.id.buttonchat);

        barImage = findViewById(R.id.ibbarra);

        // Reads the category from currentUser, the snapshot taken when the activity was built.
        if(currentUser.getString(UserCategory).equals(CATEGORY_TRAINING)){

            titleText.setTextColor(getResources().getColor(R.color.colorentrenar));

            settingsIcon.setBackground(getResources().getDrawable(R.drawable.lanasettingentrenar));

            chatIcon.setBackground(getResources().getDrawable(R.drawable.lanachatentrenar));

            barImage.setBackground(getResources().getDrawable(R.drawable.lanabarraentrenar));

        }else if(currentUser.getString(UserCategory).equals(CATEGORY_NEWING)){

            titleText.setTextColor(getResources().getColor(R.color.colornoviar));

            settingsIcon.setBackground(getResources().getDrawable(R.drawable.lanasettingnoviar));

            chatIcon.setBackground(getResources().getDrawable(R.drawable.lanachatnoviar));

            barImage.setBackground(getResources().getDrawable(R.drawable.lanabarranoviar));

        }else if(currentUser.getString(UserCategory).equals(CATEGORY_SEXING)){

            titleText.setTextColor(getResources().getColor(R.color.colorsexo));

            settingsIcon.setBackground(getResources().getDrawable(R.drawable.lanasettingsexo));

            chatIcon.setBackground(getResources().getDrawable(R.drawable.lanachatsexo));

            barImage.setBackground(getResources().getDrawable(R.drawable.lanabarrasexo));

        }else if(currentUser.getString(UserCategory).equals(CATEGORY_GOING)){

            titleText.setTextColor(getResources().getColor(R.color.colorpasear));

            settingsIcon.setBackground(getResources().getDrawable(R.drawable.lanasettingpasear));

            chatIcon.setBackground(getResources().getDrawable(R.drawable.lanachatpasear));

            barImage.setBackground(getResources().getDrawable(R.drawable.lanabarrapasear));

        }else if(currentUser.getString(UserCategory).equals(CATEGORY_EXPLORE)){

            titleText.setTextColor(getResources().getColor(R.color.colorexplorar));

            settingsIcon.setBackground(getResources().getDrawable(R.drawable.lanasettingexplorar));

            chatIcon.setBackground(getResources().getDrawable(R.drawable.lanachatexplorar));

            barImage.setBackground(getResources().getDrawable(R.drawable.lanabarraexplorar));

        }else if(currentUser.getString(UserCategory).equals(CATEGORY_LEAVING)){

            titleText.setTextColor(getResources().getColor(R.color.colorsalir));

            settingsIcon.setBackground(getResources().getDrawable(R.drawable.lanasettingsalir));

            chatIcon.setBackground(getResources().getDrawable(R.drawable.lanachatsalir));

            barImage.setBackground(getResources().getDrawable(R.drawable.lanabarrasalir));

        }else if(currentUser.getString(UserCategory).equals(CATEGORY_ALL)){

            titleText.setTextColor(getResources().getColor(R.color.colorloquesea));

            settingsIcon.setBackground(getResources().getDrawable(R.drawable.lanasettingloquesea));

            chatIcon.setBackground(getResources().getDrawable(R.drawable.lanachatloquesea));

            barImage.setBackground(getResources().getDrawable(R.drawable.lanabarraloquesea));

        }

    }
}

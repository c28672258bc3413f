/*
 * Lets a user pick a city from one country's cities and writes that choice to the current Parse
 * user. onStart reads the country's object id from the launching intent, fetches that country, and
 * calls loadCities. loadCities runs a background query, stores the result in the shared cities
 * field and installs a local BaseAdapter on the ListView. Each row bind shows one city and, for a
 * fixed chain of country ids, also fills four shortcut text views with named cities found in the
 * same list. Tapping a row or a shortcut puts the city's name, its geopoint and a GPS flag on the
 * current user, saves in the background, and opens EditProfileActivity on success.
 */
package com.galvora.tech.getlanadating.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.profile.EditProfileActivity;
import com.galvora.tech.getlanadating.utils.Configs;

import java.util.List;

/**
 * Screen that lists the cities of the country named by its intent. Its fields are filled on each
 * onStart from the intent and the server, not from saved state; savedInstanceState is only handed
 * to the superclass.
 */
public class CitiesClass extends AppCompatActivity {
    /**
     * Shows the full city list for the chosen country and receives a fresh CityAdapter after every
     * successful load, so it never keeps rows from an earlier query once a new one succeeds.
     */
    ListView cityList;
    /**
     * Result of the latest city query, replaced as a whole on each successful load. CityAdapter
     * reads this field directly for its count, its items and its rows, and the shortcut lookups
     * scan it too. Reassigning it therefore changes what an already installed adapter reports the
     * next time the ListView asks it for rows.
     */
    List<ParseObject> cities;
    /**
     * Object id taken from the intent extra countryObjectID. It is used twice: as the id of the
     * country pointer that the city query filters on, and as the key that picks which shortcut
     * branch runs in getView. An id that matches no branch still loads and shows the list but
     * leaves the four shortcut views untouched.
     */
    String countryObjectId;
    /**
     * Reference built from countryObjectId in onStart and then fetched; loadCities receives it as
     * the value the query's pointer column must equal.
     */
    ParseObject country;

    /**
     * The four shortcut slots hold city rows found by exact name while rows are bound. They start
     * null, keep their last match across reloads of the same activity, and are read only when a
     * shortcut is tapped, so a listener always acts on whatever the slot holds at the moment of
     * the tap.
     */
    ParseObject firstCity = null;
    /**
     * Shows the stored name of firstCity and carries its click listener; the second, third and
     * fourth text views pair with their slots in the same way.
     */
    private TextView firstCityText;
    ParseObject secondCity = null;
    private TextView secondCityText;
    ParseObject thirdCity = null;
    private TextView thirdCityText;
    ParseObject fourthCity = null;
    private TextView fourthCityText;

    /**
     * Looks up the list and the four shortcut text views in the current content view. It runs from
     * both onCreate and onStart; a second run finds the same view objects again, so the repeat
     * costs a few lookups and changes no behaviour.
     */
    private void bindViews(){


        // Each of these ids has to exist in activity_cities_class; findViewById returns null for
        // an id that is not in the inflated layout, and the field would then be null when first
        // used.
        cityList = findViewById(R.id.citys_list);
        firstCityText = findViewById(R.id.txtBA);
        secondCityText = findViewById(R.id.txtcordoba);
        thirdCityText = findViewById(R.id.txtvicente);
        fourthCityText = findViewById(R.id.txtRosario);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before bindViews, because findViewById searches the content view
        // and returns null for every id while no layout is attached yet.
        setContentView(R.layout.activity_cities_class);
        bindViews();

    }
    /**
     * Runs on every start, including a return from EditProfileActivity, so each return re-reads
     * the intent, fetches the country if it has no data, and queries the cities again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Repeats the lookups made in onCreate; since the content view is unchanged, the fields
        // end up pointing at the same views.
        bindViews();

        // getExtras returns null when the intent carries no extras, and the getString call below
        // would then throw, so whoever starts this screen has to put the country id into the
        // intent.
        Bundle extras = getIntent().getExtras();
        // The key is countryObjectID with exactly this casing; getString returns null for an
        // absent key, and the equals calls in getView need a non-null countryObjectId.
        countryObjectId = extras.getString("countryObjectID");
        // createWithoutData builds a reference that carries only the class and object id with no
        // fields loaded; the fetch below fills it, and the city query only needs its id as a
        // pointer value.
        country = ParseObject.createWithoutData(Configs.classContinentsCountries, countryObjectId);
        try {
            // fetchIfNeeded is a blocking call on the calling thread, here the main thread, and
            // only goes to the server when the object has no data yet. The getParseObject result
            // is not kept; the line is only there for the fetch. If it throws, loadCities is
            // skipped, the list stays empty and the error is shown.
            country.fetchIfNeeded().getParseObject(Configs.classContinentsCountries);
            // Reached only when the blocking fetch returns without throwing. The query started
            // here is asynchronous, so onStart returns before any city is shown and the list
            // appears when the callback fires.
            loadCities(country);

        } catch (ParseException e) {
            e.printStackTrace();
            // The dialog gets the activity as its context; the screen stays open showing whatever
            // adapter an earlier load installed, or no rows on a first start.
            Configs.showErrorDialog(e.getMessage(), CitiesClass.this);

        }
    }
    /**
     * Loads every city whose country pointer equals countryObject, sorted by name, and installs the
     * adapter when the query succeeds. On failure it shows an error dialog and saves a crash
     * report row.
     */
    void loadCities(final ParseObject countryObject) {
        // Builds a query on the city class restricted to rows whose country key points at
        // countryObject and sorted by name, so the list reads alphabetically.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classContinentsCities);
        // whereEqualTo with a ParseObject value matches rows whose pointer column references that
        // object's id, so only the object id of countryObject matters for the filter.
        query.whereEqualTo(Configs.keyCountryCountries, countryObject);
        // Ascending order on the name column sets the row order in the list; the shortcut scans
        // also run in this order and take the first exact match they meet.
        query.orderByAscending(Configs.keyCityName);
        // Raises this query's row limit to 100000 so that a country with many cities is not cut
        // off at the query's default page size.
        query.setLimit(100000);
        // findInBackground runs the query off the main thread; the Parse Android SDK hands the
        // result to done on the main thread, which is why done can set the adapter and touch views
        // directly.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // A null exception means success. objects may then be an empty list; the adapter
                // reports zero rows, getView is never called, and the shortcut block never runs,
                // leaving the four shortcut views with their layout text and no listeners.
                if (e == null) {
                    // Stored in the activity field rather than kept only in the adapter, because
                    // CityAdapter's methods read the field.
                    cities = objects;

                    // Adapter class declared inside the callback so it can reach the activity's
                    // fields and views. Its constructor ignores the list argument: the count, the
                    // items and the rows all come from the field cities, which was just assigned
                    // above.
                    class CityAdapter extends BaseAdapter {

                        /**
                         * Kept only to obtain the layout inflater when a row has to be created.
                         */
                        private Context context;
                        public CityAdapter(Context context, List<ParseObject> cities) {
                            this.context = context;

                        }

                        @Override
                        public int getCount() {
                            // Row count is the size of the field at the time of the call, e.g. 37
                            // cities loaded gives 37 rows.
                            return cities.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            // Returns the raw ParseObject at that position; positions follow the
                            // ascending name order of the query.
                            return cities.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            // Row ids are plain positions, so the id of a given city can change
                            // after a reload that returns a different set of rows.
                            return position;
                        }
                        /**
                         * Binds one row. Besides filling the row, every call re-runs the shortcut
                         * block for the current country, so the four shortcut views get their text
                         * and listeners again each time any row is drawn or scrolled into view.
                         * The end state is the same whichever row triggered it.
                         */
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Reuses a recycled row when the ListView supplies one; only a missing
                            // view is inflated.
                            if (convertView == null) {
                                final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflates city_item without a parent view; the row layout has to
                                // contain a TextView with the id city_name.
                                convertView = layoutInflater.inflate(R.layout.city_item, null);
                            }

                            // Captured as final so the row's click listener saves exactly this
                            // city; when the view is later recycled for another position, the next
                            // bind replaces that listener with one for the new city.
                            final ParseObject city = cities.get(position);

                            TextView cityName = convertView.findViewById(R.id.city_name);
                            // The row text is the city's stored name, the same value a tap later
                            // writes to the user's city key.
                            cityName.setText(city.getString(Configs.keyCityName));

                            // Known countries get four shortcut cities above the list
                            if (countryObjectId.equals("emj7gm2L4O")){

                                // Each branch of the else-if chain keyed on countryObjectId names
                                // four fixed cities. Every name is found by a linear scan of the
                                // whole list, so binding r rows over n cities costs about 4 times
                                // n times r comparisons, e.g. 50 cities and 10 visible rows give
                                // up to 2000 comparisons.
                                for (ParseObject cityBA : cities ) {
                                    // Comparison is exact String.equals, so case, accents and
                                    // spacing have to match the stored name. Calling equals on the
                                    // literal means a row with no name field just compares against
                                    // null and returns false instead of throwing.
                                    if ("Buenos Aires".equals(cityBA.getString(Configs.keyCityName))){
                                        firstCity = cityBA;
                                        // Stopping at the first hit means that if two rows share
                                        // this name, the one earlier in the query's order fills
                                        // the slot.
                                        break; }
                                    }
                                // Scans again from the start for the second name; the four scans
                                // are independent, so their order does not change which rows are
                                // found.
                                for (ParseObject cityCORDOBA : cities ) {
                                    if ("Córdoba".equals(cityCORDOBA.getString(Configs.keyCityName))){
                                        secondCity = cityCORDOBA;
                                        break; }
                                }
                                // Third slot, same rule: the first exact match in query order,
                                // otherwise the slot keeps the value it had before this bind.
                                for (ParseObject cityMENDOZA : cities ) {
                                    if ("Mendoza".equals(cityMENDOZA.getString(Configs.keyCityName))){
                                        thirdCity = cityMENDOZA;
                                        break; }
                                }
                                // Fourth slot. After this scan all four slots are read without a
                                // null check, so each of the four names has to be present in this
                                // country's list, or the slot keeps its old value, which is null
                                // on the first bind.
                                for (ParseObject cityROSARIO : cities ) {
                                    if ("Rosario".equals(cityROSARIO.getString(Configs.keyCityName))){
                                        fourthCity = cityROSARIO;
                                        break; }
                                }


                                // The label comes from the matched row rather than from the
                                // literal, so it shows exactly what is stored; with an exact match
                                // the two are the same text.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // The listener reads the field firstCity when tapped, not the row
                                // found a moment ago; since the same four fields are overwritten
                                // on every bind, a tap always acts on the latest lookup.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Only a current user with a username goes on; for one
                                        // without, the tap does nothing and shows no feedback.
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            // Writes the city's name into the user's city key. put
                                            // changes the cached current user in memory at once,
                                            // before the save and whatever its result.
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            // The user's location is taken from the city row's own
                                            // geopoint, read with the key keyLocationCountries, so
                                            // this path sets a stored point for the city and reads
                                            // no device location.
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            // The GPS flag is set to true on this manual pick, the
                                            // same value the list rows write.
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            // Sends the changed fields in one background save.
                                            // Each tap starts its own save, so two quick taps can
                                            // lead to two saves and two calls to startActivity.
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    // A null exception means the server accepted the
                                                    // save; only then does the screen move on.
                                                    if (e == null){

                                                        // Starts EditProfileActivity without finishing this
                                                        // screen, so going back returns here and onStart
                                                        // loads the list again.
                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        // On failure the user stays on this screen. The
                                                        // three fields stay changed on the in-memory user
                                                        // object, and a later save of that user sends them
                                                        // too.
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut: the same flow as the first, but it reads
                                // secondCity at tap time, here the row the Córdoba scan last
                                // stored.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        // Same navigation as the first shortcut, reached
                                                        // only after a successful save of the second slot's
                                                        // city.
                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, tied to the thirdCity slot, which this branch
                                // fills from the row named Mendoza.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        // Failure shows the save's message; there is no
                                                        // retry, and the user can tap again to start a new
                                                        // save.
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, tied to fourthCity, filled here from Rosario.
                                // Like the others it is attached again on every row bind;
                                // setOnClickListener replaces the previous listener, so one tap
                                // still runs one handler.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });


                            } else if (countryObjectId.equals("PdgGA5Y5Tt")) {

                                // Branch for PdgGA5Y5Tt: the slots get La Paz, Cochabamba, Sucre
                                // and Tarija in that fixed order. Slot order is not list order: in
                                // the ascending list Cochabamba comes before La Paz, yet La Paz
                                // takes the first slot.
                                for (ParseObject cityLP : cities ) {
                                    if ("La Paz".equals(cityLP.getString(Configs.keyCityName))){
                                        firstCity = cityLP;
                                        break; }
                                }
                                for (ParseObject cityCOCHABAMBA : cities ) {
                                    if ("Cochabamba".equals(cityCOCHABAMBA.getString(Configs.keyCityName))){
                                        secondCity = cityCOCHABAMBA;
                                        break; }
                                }
                                for (ParseObject citySUCRE : cities ) {
                                    if ("Sucre".equals(citySUCRE.getString(Configs.keyCityName))){
                                        thirdCity = citySUCRE;
                                        break; }
                                }
                                for (ParseObject cityTARIJA : cities ) {
                                    if ("Tarija".equals(cityTARIJA.getString(Configs.keyCityName))){
                                        fourthCity = cityTARIJA;
                                        break; }
                                }


                                // Labels for the four slots. Each slot has to have matched in this
                                // country's list; a slot that found nothing keeps its old value.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // Each shortcut listener in this branch saves its slot's city to
                                // the user exactly as in the first branch; only the slot contents
                                // differ per country.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    // Same success check: EditProfileActivity opens only
                                                    // after the server accepted the save of La Paz's
                                                    // row.
                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut for this country; a tap writes the Cochabamba
                                // row stored in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, reading thirdCity, which this branch fills from
                                // the row named Sucre.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, reading fourthCity, filled here from the row
                                // named Tarija.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("qq2ryXaIYG")) {
                                // Branch for qq2ryXaIYG: Brasília, Belo Horizonte, São Paulo and
                                // Rio de Janeiro. The literals carry accents and a tilde, so a
                                // stored name written Sao Paulo without the tilde would not match,
                                // and thirdCity would not be filled from it.
                                for (ParseObject cityBRASILIA : cities ) {
                                    if ("Brasília".equals(cityBRASILIA.getString(Configs.keyCityName))){
                                        firstCity = cityBRASILIA;
                                        break; }
                                }
                                for (ParseObject cityMINAS : cities ) {
                                    if ("Belo Horizonte".equals(cityMINAS.getString(Configs.keyCityName))){
                                        secondCity = cityMINAS;
                                        break; }
                                }
                                for (ParseObject citySAOPAULO : cities ) {
                                    if ("São Paulo".equals(citySAOPAULO.getString(Configs.keyCityName))){
                                        thirdCity = citySAOPAULO;
                                        break; }
                                }
                                for (ParseObject cityRIO : cities ) {
                                    if ("Rio de Janeiro".equals(cityRIO.getString(Configs.keyCityName))){
                                        fourthCity = cityRIO;
                                        break; }
                                }


                                // Each text view shows the stored name of its slot, so the labels
                                // follow the data exactly, accents included.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // A tap on the first shortcut here saves whichever row the
                                // Brasília scan stored in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            // The geopoint goes from the city row to the user's
                                            // location key unchanged; no device location is read
                                            // on this path.
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut for this country, writing the Belo Horizonte row
                                // held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, writing the São Paulo row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, writing the Rio de Janeiro row held in
                                // fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("dnDRHIFqGe")) {

                                // Branch for dnDRHIFqGe: Santiago, Valparaíso, Concepción and
                                // Temuco. equals compares whole names, so this scan matches a row
                                // named exactly Santiago and not one named Santiago de los
                                // Caballeros, a name that another branch looks for in another
                                // country's list.
                                for (ParseObject cityCL : cities ) {
                                    if ("Santiago".equals(cityCL.getString(Configs.keyCityName))){
                                        firstCity = cityCL;
                                        break; }
                                }
                                for (ParseObject cityPV : cities ) {
                                    if ("Valparaíso".equals(cityPV.getString(Configs.keyCityName))){
                                        secondCity = cityPV;
                                        break; }
                                }
                                for (ParseObject cityCO : cities ) {
                                    if ("Concepción".equals(cityCO.getString(Configs.keyCityName))){
                                        thirdCity = cityCO;
                                        break; }
                                }
                                for (ParseObject cityTE : cities ) {
                                    if ("Temuco".equals(cityTE.getString(Configs.keyCityName))){
                                        fourthCity = cityTE;
                                        break; }
                                }


                                // Labels are set again on every row bind even when nothing
                                // changed, since this whole branch runs inside getView.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country; same click flow, reading
                                // firstCity, here the Santiago row, when tapped.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        // Each successful save calls startActivity once, so
                                                        // two successful saves in a row start
                                                        // EditProfileActivity twice.
                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut for this country, saving the Valparaíso row held
                                // in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Concepción row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Temuco row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("R3I0XpBMHj")) {

                                // Branch for R3I0XpBMHj: Bogotá, Cali, Cartagena and Medellín. The
                                // match is case-sensitive, so a stored name written cali in lower
                                // case would not be picked for secondCity.
                                for (ParseObject cityBOG : cities ) {
                                    if ("Bogotá".equals(cityBOG.getString(Configs.keyCityName))){
                                        firstCity = cityBOG;
                                        break; }
                                }
                                for (ParseObject cityCALI : cities ) {
                                    if ("Cali".equals(cityCALI.getString(Configs.keyCityName))){
                                        secondCity = cityCALI;
                                        break; }
                                }
                                for (ParseObject cityCART : cities ) {
                                    if ("Cartagena".equals(cityCART.getString(Configs.keyCityName))){
                                        thirdCity = cityCART;
                                        break; }
                                }
                                for (ParseObject cityMED : cities ) {
                                    if ("Medellín".equals(cityMED.getString(Configs.keyCityName))){
                                        fourthCity = cityMED;
                                        break; }
                                }


                                // Labels for this country; all four slots must hold rows by this
                                // point.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // A tap on the first shortcut here saves the Bogotá row from
                                // firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        // Failure path: only the message is shown; the
                                                        // location fields already put on the user remain in
                                                        // memory.
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut for this country, saving the Cali row held in
                                // secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Cartagena row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Medellín row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("CcOW7twmeX")) {
                                // Branch for CcOW7twmeX: San José, Limón, Paraíso and Liberia;
                                // three of the four need their accent exactly as stored.
                                for (ParseObject cityCR1 : cities ) {
                                    if ("San José".equals(cityCR1.getString(Configs.keyCityName))){
                                        firstCity = cityCR1;
                                        break; }
                                }
                                for (ParseObject cityCR2 : cities ) {
                                    if ("Limón".equals(cityCR2.getString(Configs.keyCityName))){
                                        secondCity = cityCR2;
                                        break; }
                                }
                                for (ParseObject cityCR3 : cities ) {
                                    if ("Paraíso".equals(cityCR3.getString(Configs.keyCityName))){
                                        thirdCity = cityCR3;
                                        break; }
                                }
                                for (ParseObject cityCR4 : cities ) {
                                    if ("Liberia".equals(cityCR4.getString(Configs.keyCityName))){
                                        fourthCity = cityCR4;
                                        break; }
                                }




                                // Labels taken from the four matched rows of this country.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // Same save flow for the San José slot held in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            // The boolean flag is written on every shortcut save,
                                            // whichever country branch attached the listener.
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut for this country, saving the Limón row held in
                                // secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Paraíso row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Liberia row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("BkDVxFnLbN")) {
                                // Branch for BkDVxFnLbN: Punta Cana, Puerto Plata, Santo Domingo
                                // and Santiago de los Caballeros. The long name has to match
                                // character for character, so an extra space or a shortened form
                                // in the data leaves fourthCity without a match from this scan.
                                for (ParseObject cityDO1 : cities ) {
                                    if ("Punta Cana".equals(cityDO1.getString(Configs.keyCityName))){
                                        firstCity = cityDO1;
                                        break; }
                                }
                                for (ParseObject cityDO2 : cities ) {
                                    if ("Puerto Plata".equals(cityDO2.getString(Configs.keyCityName))){
                                        secondCity = cityDO2;
                                        break; }
                                }
                                for (ParseObject cityDO3 : cities ) {
                                    if ("Santo Domingo".equals(cityDO3.getString(Configs.keyCityName))){
                                        thirdCity = cityDO3;
                                        break; }
                                }
                                for (ParseObject cityDO4 : cities ) {
                                    if ("Santiago de los Caballeros".equals(cityDO4.getString(Configs.keyCityName))){
                                        fourthCity = cityDO4;
                                        break; }
                                }




                                // Labels for this country, read from the rows just found.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Punta Cana row held
                                // in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        // Navigation happens only on the success branch of
                                                        // the save callback, after the user's three fields
                                                        // were stored.
                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Puerto Plata row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Santo Domingo row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Santiago de los Caballeros row held
                                // in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("w42L24Frj9")) {
                                // Branch for w42L24Frj9: Quito, Guayaquil, Manta and Portoviejo;
                                // none of these literals carries an accent, so only plain names in
                                // the data match them.
                                for (ParseObject cityEC1 : cities ) {
                                    if ("Quito".equals(cityEC1.getString(Configs.keyCityName))){
                                        firstCity = cityEC1;
                                        break; }
                                }
                                for (ParseObject cityEC2 : cities ) {
                                    if ("Guayaquil".equals(cityEC2.getString(Configs.keyCityName))){
                                        secondCity = cityEC2;
                                        break; }
                                }
                                for (ParseObject cityEC3 : cities ) {
                                    if ("Manta".equals(cityEC3.getString(Configs.keyCityName))){
                                        thirdCity = cityEC3;
                                        break; }
                                }
                                for (ParseObject cityEC4 : cities ) {
                                    if ("Portoviejo".equals(cityEC4.getString(Configs.keyCityName))){
                                        fourthCity = cityEC4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Quito row held in
                                // firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Guayaquil row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Manta row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Portoviejo row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("5Vs8zprtNC")) {
                                // Branch for 5Vs8zprtNC: Barcelona, Madrid, Sevilla and Valencia.
                                // Valencia is also looked up in the RJHFlkiRRU branch; the two
                                // never meet, because each scan only sees the cities the query
                                // returned for the current country.
                                for (ParseObject cityES1 : cities ) {
                                    if ("Barcelona".equals(cityES1.getString(Configs.keyCityName))){
                                        firstCity = cityES1;
                                        break; }
                                }
                                for (ParseObject cityES2 : cities ) {
                                    if ("Madrid".equals(cityES2.getString(Configs.keyCityName))){
                                        secondCity = cityES2;
                                        break; }
                                }
                                for (ParseObject cityES3 : cities ) {
                                    if ("Sevilla".equals(cityES3.getString(Configs.keyCityName))){
                                        thirdCity = cityES3;
                                        break; }
                                }
                                for (ParseObject cityES4 : cities ) {
                                    if ("Valencia".equals(cityES4.getString(Configs.keyCityName))){
                                        fourthCity = cityES4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Barcelona row held
                                // in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Madrid row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Sevilla row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Valencia row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("Rkb0Ji6GtG")) {
                                // Branch for Rkb0Ji6GtG: Guatemala City, Mixco, Petapa and
                                // Quetzaltenango. Here the fixed slot order happens to agree with
                                // ascending name order, but the slots are filled by name, not by
                                // position in the list.
                                for (ParseObject cityGUA1 : cities ) {
                                    if ("Guatemala City".equals(cityGUA1.getString(Configs.keyCityName))){
                                        firstCity = cityGUA1;
                                        break; }
                                }
                                for (ParseObject cityGUA2 : cities ) {
                                    if ("Mixco".equals(cityGUA2.getString(Configs.keyCityName))){
                                        secondCity = cityGUA2;
                                        break; }
                                }
                                for (ParseObject cityGUA3 : cities ) {
                                    if ("Petapa".equals(cityGUA3.getString(Configs.keyCityName))){
                                        thirdCity = cityGUA3;
                                        break; }
                                }
                                for (ParseObject cityGUA4 : cities ) {
                                    if ("Quetzaltenango".equals(cityGUA4.getString(Configs.keyCityName))){
                                        fourthCity = cityGUA4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Guatemala City row
                                // held in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Mixco row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Petapa row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Quetzaltenango row held in
                                // fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("pM1H87l6Bm")) {
                                // Branch for pM1H87l6Bm: San Pedro Sula takes the first slot and
                                // Tegucigalpa the second, then La Ceiba and Siguatepeque; the
                                // literals set the slot order, while the list below stays sorted
                                // by name.
                                for (ParseObject cityHON1 : cities ) {
                                    if ("San Pedro Sula".equals(cityHON1.getString(Configs.keyCityName))){
                                        firstCity = cityHON1;
                                        break; }
                                }
                                for (ParseObject cityHON2 : cities ) {
                                    if ("Tegucigalpa".equals(cityHON2.getString(Configs.keyCityName))){
                                        secondCity = cityHON2;
                                        break; }
                                }
                                for (ParseObject cityHON3 : cities ) {
                                    if ("La Ceiba".equals(cityHON3.getString(Configs.keyCityName))){
                                        thirdCity = cityHON3;
                                        break; }
                                }
                                for (ParseObject cityHON4 : cities ) {
                                    if ("Siguatepeque".equals(cityHON4.getString(Configs.keyCityName))){
                                        fourthCity = cityHON4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the San Pedro Sula row
                                // held in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Tegucigalpa row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the La Ceiba row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Siguatepeque row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("jbrIeE76hr")) {
                                // Branch for jbrIeE76hr: Mexico City, Tijuana, Juárez and
                                // Guadalajara. Juárez needs its accent, and the stored name has to
                                // be exactly the form Mexico City for the first slot to fill.
                                for (ParseObject cityMEX1 : cities ) {
                                    if ("Mexico City".equals(cityMEX1.getString(Configs.keyCityName))){
                                        firstCity = cityMEX1;
                                        break; }
                                }
                                for (ParseObject cityMEX2 : cities ) {
                                    if ("Tijuana".equals(cityMEX2.getString(Configs.keyCityName))){
                                        secondCity = cityMEX2;
                                        break; }
                                }
                                for (ParseObject cityMEX3 : cities ) {
                                    if ("Juárez".equals(cityMEX3.getString(Configs.keyCityName))){
                                        thirdCity = cityMEX3;
                                        break; }
                                }
                                for (ParseObject cityMEX4 : cities ) {
                                    if ("Guadalajara".equals(cityMEX4.getString(Configs.keyCityName))){
                                        fourthCity = cityMEX4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Mexico City row held
                                // in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Tijuana row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Juárez row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Guadalajara row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("sCGe1vsv7x")) {
                                // Branch for sCGe1vsv7x: Managua, León, Tipitapa and Chinandega;
                                // León has to carry its accent as stored.
                                for (ParseObject cityND1 : cities ) {
                                    if ("Managua".equals(cityND1.getString(Configs.keyCityName))){
                                        firstCity = cityND1;
                                        break; }
                                }
                                for (ParseObject cityND2 : cities ) {
                                    if ("León".equals(cityND2.getString(Configs.keyCityName))){
                                        secondCity = cityND2;
                                        break; }
                                }
                                for (ParseObject cityND3 : cities ) {
                                    if ("Tipitapa".equals(cityND3.getString(Configs.keyCityName))){
                                        thirdCity = cityND3;
                                        break; }
                                }
                                for (ParseObject cityND4 : cities ) {
                                    if ("Chinandega".equals(cityND4.getString(Configs.keyCityName))){
                                        fourthCity = cityND4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Managua row held in
                                // firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the León row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Tipitapa row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Chinandega row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("fjNf3u1Mx1")) {
                                // Branch for fjNf3u1Mx1: Panamá, San Miguelito, Juan Díaz and
                                // Colón; three of the four names carry accents that have to match
                                // the data exactly.
                                for (ParseObject cityPA1 : cities ) {
                                    if ("Panamá".equals(cityPA1.getString(Configs.keyCityName))){
                                        firstCity = cityPA1;
                                        break; }
                                }
                                for (ParseObject cityPA2 : cities ) {
                                    if ("San Miguelito".equals(cityPA2.getString(Configs.keyCityName))){
                                        secondCity = cityPA2;
                                        break; }
                                }
                                for (ParseObject cityPA3 : cities ) {
                                    if ("Juan Díaz".equals(cityPA3.getString(Configs.keyCityName))){
                                        thirdCity = cityPA3;
                                        break; }
                                }
                                for (ParseObject cityPA4 : cities ) {
                                    if ("Colón".equals(cityPA4.getString(Configs.keyCityName))){
                                        fourthCity = cityPA4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Panamá row held in
                                // firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the San Miguelito row held in
                                // secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Juan Díaz row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Colón row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("4GJnHdhGyv")) {
                                // Branch for 4GJnHdhGyv: Asunción, San Lorenzo, Ciudad del Este
                                // and Capiatá; two of the names need their accents as stored.
                                for (ParseObject cityPY1 : cities ) {
                                    if ("Asunción".equals(cityPY1.getString(Configs.keyCityName))){
                                        firstCity = cityPY1;
                                        break; }
                                }
                                for (ParseObject cityPY2 : cities ) {
                                    if ("San Lorenzo".equals(cityPY2.getString(Configs.keyCityName))){
                                        secondCity = cityPY2;
                                        break; }
                                }
                                for (ParseObject cityPY3 : cities ) {
                                    if ("Ciudad del Este".equals(cityPY3.getString(Configs.keyCityName))){
                                        thirdCity = cityPY3;
                                        break; }
                                }
                                for (ParseObject cityPY4 : cities ) {
                                    if ("Capiatá".equals(cityPY4.getString(Configs.keyCityName))){
                                        fourthCity = cityPY4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Asunción row held in
                                // firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the San Lorenzo row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Ciudad del Este row held in
                                // thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Capiatá row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("8IhgzPlSIn")) {
                                // Branch for 8IhgzPlSIn: Lima, Arequipa, Trujillo and Callao, all
                                // plain names without accents.
                                for (ParseObject cityPE1 : cities ) {
                                    if ("Lima".equals(cityPE1.getString(Configs.keyCityName))){
                                        firstCity = cityPE1;
                                        break; }
                                }
                                for (ParseObject cityPE2 : cities ) {
                                    if ("Arequipa".equals(cityPE2.getString(Configs.keyCityName))){
                                        secondCity = cityPE2;
                                        break; }
                                }
                                for (ParseObject cityPE3 : cities ) {
                                    if ("Trujillo".equals(cityPE3.getString(Configs.keyCityName))){
                                        thirdCity = cityPE3;
                                        break; }
                                }
                                for (ParseObject cityPE4 : cities ) {
                                    if ("Callao".equals(cityPE4.getString(Configs.keyCityName))){
                                        fourthCity = cityPE4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Lima row held in
                                // firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Arequipa row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Trujillo row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Callao row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("neXLLQcOcE")) {
                                // Branch for neXLLQcOcE: San Salvador, Soyapango, San Miguel and
                                // Santa Ana. Exact equality keeps San Miguel from matching a
                                // longer name that merely starts with it, such as San Miguelito.
                                for (ParseObject citySA1 : cities ) {
                                    if ("San Salvador".equals(citySA1.getString(Configs.keyCityName))){
                                        firstCity = citySA1;
                                        break; }
                                }
                                for (ParseObject citySA2 : cities ) {
                                    if ("Soyapango".equals(citySA2.getString(Configs.keyCityName))){
                                        secondCity = citySA2;
                                        break; }
                                }
                                for (ParseObject citySA3 : cities ) {
                                    if ("San Miguel".equals(citySA3.getString(Configs.keyCityName))){
                                        thirdCity = citySA3;
                                        break; }
                                }
                                for (ParseObject citySA4 : cities ) {
                                    if ("Santa Ana".equals(citySA4.getString(Configs.keyCityName))){
                                        fourthCity = citySA4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the San Salvador row
                                // held in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Soyapango row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the San Miguel row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Santa Ana row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("R0GyWd9YXw")) {
                                // Branch for R0GyWd9YXw: Montevideo, Colonia del Sacramento, Punta
                                // del Este and Paysandú; the multi-word names have to match with
                                // their exact spacing.
                                for (ParseObject cityUY1 : cities ) {
                                    if ("Montevideo".equals(cityUY1.getString(Configs.keyCityName))){
                                        firstCity = cityUY1;
                                        break; }
                                }
                                for (ParseObject cityUY2 : cities ) {
                                    if ("Colonia del Sacramento".equals(cityUY2.getString(Configs.keyCityName))){
                                        secondCity = cityUY2;
                                        break; }
                                }
                                for (ParseObject cityUY3 : cities ) {
                                    if ("Punta del Este".equals(cityUY3.getString(Configs.keyCityName))){
                                        thirdCity = cityUY3;
                                        break; }
                                }
                                for (ParseObject cityUY4 : cities ) {
                                    if ("Paysandú".equals(cityUY4.getString(Configs.keyCityName))){
                                        fourthCity = cityUY4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Montevideo row held
                                // in firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Colonia del Sacramento row held in
                                // secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Punta del Este row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Paysandú row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            } else if (countryObjectId.equals("RJHFlkiRRU")) {

                                // Last branch, for RJHFlkiRRU: Caracas, Maracaibo, Valencia and
                                // Barquisimeto. An id that passes this branch unmatched gets no
                                // shortcut handling at all.
                                for (ParseObject cityVE1 : cities ) {
                                    if ("Caracas".equals(cityVE1.getString(Configs.keyCityName))){
                                        firstCity = cityVE1;
                                        break; }
                                }
                                for (ParseObject cityVE2 : cities ) {
                                    if ("Maracaibo".equals(cityVE2.getString(Configs.keyCityName))){
                                        secondCity = cityVE2;
                                        break; }
                                }
                                for (ParseObject cityVE3 : cities ) {
                                    if ("Valencia".equals(cityVE3.getString(Configs.keyCityName))){
                                        thirdCity = cityVE3;
                                        break; }
                                }
                                for (ParseObject cityVE4 : cities ) {
                                    if ("Barquisimeto".equals(cityVE4.getString(Configs.keyCityName))){
                                        fourthCity = cityVE4;
                                        break; }
                                }




                                // Labels for this country, one per slot.
                                firstCityText.setText(firstCity.getString(Configs.keyCityName));
                                secondCityText.setText(secondCity.getString(Configs.keyCityName));
                                thirdCityText.setText(thirdCity.getString(Configs.keyCityName));
                                fourthCityText.setText(fourthCity.getString(Configs.keyCityName));

                                // First shortcut for this country, saving the Caracas row held in
                                // firstCity.
                                firstCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,firstCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, firstCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Second shortcut, saving the Maracaibo row held in secondCity.
                                secondCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,secondCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, secondCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Third shortcut, saving the Valencia row held in thirdCity.
                                thirdCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,thirdCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, thirdCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });
                                // Fourth shortcut, saving the Barquisimeto row held in fourthCity.
                                fourthCityText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(ParseUser.getCurrentUser().getUsername() != null) {
                                            final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                            parseCurrentUser.put(Configs.keyCity,fourthCity.getString(Configs.keyCityName));
                                            parseCurrentUser.put(Configs.keyLocation, fourthCity.getParseGeoPoint(Configs.keyLocationCountries));
                                            parseCurrentUser.put(Configs.keyGpsDetected, true);
                                            parseCurrentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null){

                                                        CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                    }else {
                                                        Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                    }

                                                }
                                            });
                                        }
                                    }
                                });

                            }


                            // Every row gets a listener for the city bound to it, whatever country
                            // is shown, so the full list works even for ids with no shortcut
                            // branch. The save flow matches the shortcuts: name, geopoint and flag
                            // on the current user, then EditProfileActivity on success.
                            cityName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same username gate as the shortcuts: without a username the
                                    // tap is ignored.
                                    if(ParseUser.getCurrentUser().getUsername() != null) {
                                        final ParseUser parseCurrentUser = ParseUser.getCurrentUser();
                                        // Reads from the captured row object city, not from a slot
                                        // field, so the saved city is always the one shown in the
                                        // tapped row.
                                        parseCurrentUser.put(Configs.keyCity,city.getString(Configs.keyCityName));
                                        parseCurrentUser.put(Configs.keyLocation, city.getParseGeoPoint(Configs.keyLocationCountries));
                                        parseCurrentUser.put(Configs.keyGpsDetected, true);
                                        // Each tap on a row starts its own background save, just
                                        // as the shortcut taps do.
                                        parseCurrentUser.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {

                                                if (e == null){

                                                    // Navigation on success; this screen stays on the
                                                    // back stack beneath EditProfileActivity.
                                                    CitiesClass.this.startActivity(new Intent(CitiesClass.this, EditProfileActivity.class));

                                                }else {
                                                    // On failure the row tap leaves the user on the list
                                                    // with the fields still changed in memory.
                                                    Configs.showErrorDialog(e.getMessage(), getApplicationContext());
                                                }

                                            }
                                        });
                                    }
                                }
                            });

                            // Returns the possibly recycled view, now showing this position's city
                            // with a listener for it.
                            return convertView;
                        }
                    }
                    // A fresh adapter replaces any earlier one each time the load succeeds, for
                    // example after returning from EditProfileActivity triggers onStart again.
                    cityList.setAdapter(new CityAdapter(CitiesClass.this, cities));

                }else {
                    // Error path: shows the message with the activity as context, then records the
                    // failure as a row of its own.
                    Configs.showErrorDialog(e.getMessage(), CitiesClass.this);
                    // Builds a new crash report object on every failed load, so repeated failures
                    // produce repeated rows.
                    ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                    // Labels the report with the fixed text CityClass as its page value.
                    crashReport.put(Configs.keyPage, "CityClass");
                    // Stores the query's error message in the report.
                    crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                    // Saved without a callback, so a failure of this save is not reported on
                    // screen.
                    crashReport.saveInBackground();
                }
            }
        });
    }

}

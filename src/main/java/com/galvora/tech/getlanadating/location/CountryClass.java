/*
 * Queries the country rows sorted by name, up to 1000, and shows their names in a plain list. The
 * loaded rows are kept in countries in the same order as the names. A tap at position p reads
 * countries.get(p) and passes its objectId to CitiesClass as "countryObjectID". A failed query
 * shows an error dialog and leaves the list without an adapter.
 */
package com.galvora.tech.getlanadating.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries by name. A pick opens CitiesClass for that country, which saves the city
 * and location.
 */
public class CountryClass extends AppCompatActivity {

    ListView countryList;
    /**
     * Must stay index-aligned with the adapter's names; both come from the same query result.
     */
    List<ParseObject> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_class);

        countryList = findViewById(R.id.countries_list);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CountryClass.this, CitiesClass.class);
                intent.putExtra("countryObjectID", countries.get(position).getObjectId());
                startActivity(intent);
            }
        });

        loadCountries();
    }

    void loadCountries() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classContinentsCountries);
        query.orderByAscending(Configs.keyCountryName);
        // Raises the Parse default cap of 100 results; countries after the first 1000 by name are
        // not listed.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Assigned before the adapter is set, so every tap sees rows that match the
                    // names shown.
                    countries = objects;
                    List<String> names = new ArrayList<>();
                    for (ParseObject country : objects) {
                        // Exactly one entry per row, so list positions match row positions.
                        names.add(country.getString(Configs.keyCountryName));
                    }
                    countryList.setAdapter(new ArrayAdapter<>(CountryClass.this,
                            android.R.layout.simple_list_item_1, names));
                } else {
                    Configs.showErrorDialog(e.getMessage(), CountryClass.this);
                }
            }
        });
    }
}

/*
 * Sets a MainPagerAdapter on the ViewPager and a horizontal BottomNavAdapter with this activity as
 * its TabListener. The bottom bar reports taps back here. canSelectTab moves the pager to the
 * tapped index and always accepts. onSpecialTabClicked starts EditProfileActivity without moving
 * the pager.
 */
package com.galvora.tech.getlanadating.landing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.profile.EditProfileActivity;

import app.adapter.BottomNavAdapter;
import app.adapter.MainPagerAdapter;

/**
 * The tabbed main screen: four pages in a ViewPager and a five-cell bottom bar. A regular tab
 * selects its page; the special centre tab opens EditProfileActivity.
 */
public class MainActivity extends AppCompatActivity implements BottomNavAdapter.TabListener {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.main_pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        RecyclerView bottomNav = findViewById(R.id.main_bottom_nav);
        bottomNav.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomNav.setAdapter(new BottomNavAdapter(this, 0));
    }

    @Override
    public void onSpecialTabClicked() {
        startActivity(new Intent(MainActivity.this, EditProfileActivity.class));
    }

    @Override
    public boolean canSelectTab(int tabIndex) {
        // The tab index is used directly as the page index, so the bar's regular tabs must map one
        // to one onto the pager's pages.
        viewPager.setCurrentItem(tabIndex);
        // Always true: no tab is ever refused here.
        return true;
    }
}

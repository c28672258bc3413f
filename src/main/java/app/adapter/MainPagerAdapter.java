/*
 * Supplies the four pages of a fragment pager, creating a new fragment for each position from 0 to
 * 3.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.likes.FavoritesFragment;
import app.ui.likes.HomeFragment;
import app.ui.likes.LikesFragment;
import app.ui.likes.MyAdsFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 return null; the count of 4 keeps the pager from asking for
        // them.
        switch (position){
            case 0:
                return new HomeFragment();
            case 1:
                return new LikesFragment();
            case 2:
                return new MyAdsFragment();
            case 3:
                return new FavoritesFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 4;
    }
}

/*
 * Queries the active category rows and, when they arrive, sets a CategoryAdapter over them on a
 * two-column grid, with the fragment as its listener. A category tap checks the current user
 * first. If the user has a username and a completed profile, the category string goes into
 * Configs.selectedCategory and into the user's status, and the hidden flag is set to false.
 * AdsListActivity opens only after that save succeeds. Any other user is sent to WizardActivity,
 * and nothing is saved.
 */
package app.ui.likes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.ads.activities.AdsListActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ToastUtils;
import com.galvora.tech.getlanadating.wizard.WizardActivity;

import app.adapter.CategoryAdapter;
import app.base.fragment.BaseFragment;

import java.util.List;

/**
 * The active categories in a two-column grid. A tap stores the category as the user's status and
 * opens the users list for it, as Dating's grid does.
 */
public class HomeFragment extends BaseFragment implements CategoryAdapter.CategoryListener {

    /**
     * Kept as a field so the query callback, which runs after onViewCreated, can attach the
     * adapter.
     */
    private RecyclerView categoriesRecycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categoriesRecycler = view.findViewById(R.id.fh_categories_rv);
        categoriesRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        loadCategories();
    }

    void loadCategories() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classCategories);
        query.whereEqualTo(Configs.keyCategoryActive, true);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> categories, ParseException e) {
                if (e == null) {
                    // The adapter is built here because it needs the whole category list; until
                    // the query returns, the grid has no adapter.
                    categoriesRecycler.setAdapter(new CategoryAdapter(categories, HomeFragment.this));
                } else {
                    ToastUtils.showToast(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onCategoryClick(ParseObject item) {
        ParseUser user = ParseUser.getCurrentUser();
        // Both conditions must hold; a user with no username or an unfinished profile goes to the
        // wizard instead.
        if (user.getUsername() != null && user.getBoolean(Configs.keyProfileCompleted)) {
            // Set before the save, and it stays set even if the save fails.
            Configs.selectedCategory = item.getString(Configs.keyCategory);
            user.put(Configs.keyStatus, Configs.selectedCategory);
            // Reset to false on every category pick.
            user.put(Configs.keyCategoryHidden, false);
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // Started only from the save callback, so the new status is stored before
                        // the list opens.
                        startActivity(new Intent(getActivity(), AdsListActivity.class));
                    } else {
                        ToastUtils.showToast(e.getMessage());
                    }
                }
            });
        } else {
            startActivity(new Intent(getActivity(), WizardActivity.class));
        }
    }
}

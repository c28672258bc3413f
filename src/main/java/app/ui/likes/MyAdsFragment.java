/*
 * Queries the rows of Configs.classPeople whose user pointer is the current user, newest first.
 * When they arrive, it sets a MyAdsAdapter over them with the fragment as listener. A tap starts
 * Comments with the row's objectId under "objectID". A failed query is shown as a toast, and the
 * list stays without an adapter.
 */
package app.ui.likes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.configuration.Comments;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ToastUtils;

import app.adapter.MyAdsAdapter;
import app.base.fragment.BaseFragment;

import java.util.List;

/**
 * The current user's ad records, newest first. A tap opens the record's comments.
 */
public class MyAdsFragment extends BaseFragment implements MyAdsAdapter.MyAdListener {

    /**
     * Held so the query callback can attach the adapter once the rows arrive.
     */
    private RecyclerView myAdsRecycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_my_ads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myAdsRecycler = view.findViewById(R.id.fma_ads_rv);
        myAdsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        loadMyAds();
    }

    void loadMyAds() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classPeople);
        // Matches by pointer to the signed-in user, so only that user's rows come back.
        query.whereEqualTo(Configs.keyUserPointer, ParseUser.getCurrentUser());
        query.orderByDescending(Configs.keyCreatedAt);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> ads, ParseException e) {
                if (e == null) {
                    // Each finished load sets a new adapter, replacing any earlier one.
                    myAdsRecycler.setAdapter(new MyAdsAdapter(ads, MyAdsFragment.this));
                } else {
                    ToastUtils.showToast(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onMyAdClick(ParseObject item) {
        Intent comments = new Intent(getActivity(), Comments.class);
        // Passes the row's own id, not the user's id, under "objectID".
        comments.putExtra("objectID", item.getObjectId());
        startActivity(comments);
    }
}

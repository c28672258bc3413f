/*
 * Shows the current user's likes from the Parse like-relations class as a two-column grid, newest
 * first, with an empty-state layout when there are none and a banner ad. onViewCreated binds views
 * from the host activity and starts loadLikes, which shows a progress dialog and fills the grid
 * through showLikes. Tapping an item opens the ad details screen. Removing one deletes the like,
 * edits the user's likedBy list and the matching Rating rows, then reloads the whole list.
 */
package app.ui.likes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.ads.activities.AdDetailsActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ToastUtils;

import app.base.fragment.BaseFragment;
import app.adapter.LikesAdapter;

import java.util.List;

public class LikesFragment extends BaseFragment {

    private RelativeLayout noLikesLayout;
    private AdView adView;
    private RecyclerView likesRecycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_my_likes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a username the method returns before binding views or loading, so the fields
        // stay null and no ad is requested.
        if (ParseUser.getCurrentUser().getUsername() == null) {
            return;
        }
        bindViews();
        loadLikes();

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Views are looked up on the activity, not on the fragment's own view, so these ids must be
     * present in the activity's hierarchy once this fragment's layout is attached.
     */
    private void bindViews() {
        noLikesLayout = getActivity().findViewById(R.id.mlNoLikesLayout);
        adView = getActivity().findViewById(R.id.admobBanner);
        likesRecycler = getActivity().findViewById(R.id.fml_likes_rv);
    }

    void loadLikes() {
        // The empty-state view is hidden while the query runs, so it appears only after a
        // successful result with zero rows.
        noLikesLayout.setVisibility(View.GONE);

        ParseQuery query = ParseQuery.getQuery(Configs.classRelationsLike);
        query.whereEqualTo(Configs.keyCurrUser, ParseUser.getCurrentUser());
        query.orderByDescending(Configs.keyCreatedAtItem);
        showDialog();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> likes, ParseException e) {
                if (e == null) {
                    dismissDialog();
                    if (likes.size() == 0) {
                        noLikesLayout.setVisibility(View.VISIBLE);
                        // Clearing the adapter drops items left from an earlier load, for example
                        // after the last like has been removed.
                        likesRecycler.setAdapter(null);
                    } else {
                        noLikesLayout.setVisibility(View.GONE);
                        showLikes(likes);
                    }
                } else {
                    dismissDialog();
                    ToastUtils.showToast(e.getMessage());
                }
            }
        });
    }


    private void showLikes(List<ParseObject> likes) {
        // A new layout manager and adapter are built on every load, replacing the previous ones
        // rather than updating them.
        likesRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        LikesAdapter adapter = new LikesAdapter(likes, new LikesAdapter.LikeListener() {
            @Override
            public void onAdClick(String likeAdId) {
                Intent adDetails = new Intent(getActivity(), AdDetailsActivity.class);
                adDetails.putExtra("objectID", likeAdId);
                startActivity(adDetails);
            }

            @Override
            public void onRemoveClick(final ParseObject like, final ParseObject ad) {
                showDialog();
                // The dialog is dismissed once the delete finishes, whether or not it failed. On
                // failure nothing else changes.
                like.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        dismissDialog();
                        if (e != null) {
                            ToastUtils.showToast(e.getMessage());
                            return;
                        }
                        // Undo the like where the users list records it: the liked user's id
                        // leaves the current user's likedBy list, and the liked user's Rating
                        // tally counts one less and drops the current user from its likedBy.
                        final ParseObject currUser = ParseUser.getCurrentUser();
                        List<String> likedList = currUser.getList(Configs.keyLikedBy);
                        likedList.remove(ad.getObjectId());
                        // The edited list is put back so that saving writes it without that user.
                        currUser.put(Configs.keyLikedBy, likedList);
                        // The save is not awaited, so the rating query and the reload start at
                        // once.
                        currUser.saveInBackground();
                        ParseQuery<ParseObject> ratingQuery = ParseQuery.getQuery(Configs.Rating);
                        ratingQuery.whereEqualTo(Configs.RatingObjectKey, ad);
                        ratingQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> ratings, ParseException e) {
                                // The e == null check in the loop condition skips every row when
                                // the query failed. Each matching Rating has its like count
                                // lowered by one (for example, 5 becomes 4) and the current user's
                                // id removed from its likedBy list.
                                for (int i = 0; e == null && i < ratings.size(); i++) {
                                    ParseObject rating = ratings.get(i);
                                    rating.increment(Configs.keyLikes, -1);
                                    List<String> likers = rating.getList(Configs.keyLikedBy);
                                    likers.remove(currUser.getObjectId());
                                    rating.put(Configs.keyLikedBy, likers);
                                    rating.saveInBackground();
                                }
                            }
                        });
                        // The reload starts right after the background saves are launched, so the
                        // refreshed list reflects the deleted like but does not wait for the
                        // Rating updates.
                        loadLikes();
                    }
                });
            }
        });

        likesRecycler.setAdapter(adapter);
    }

}

/*
 * Loads the current user's activity rows from Parse into an ActivityListAdapter that starts empty
 * and is filled when the query returns. Each row comes with its other-user pointer included. The
 * fragment is the adapter's listener: a tap reads the other user and starts AdDetailsActivity with
 * that user's objectId under "objectID". A long tap deletes the row on the server and removes it
 * from the adapter only after the delete succeeds. An error from either call is shown as a toast,
 * and the list is left as it was.
 */
package app.ui.likes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import app.adapter.ActivityListAdapter;
import app.base.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's activity rows, newest first. A tap opens the other user's details, a long
 * tap deletes the row.
 */
public class FavoritesFragment extends BaseFragment implements ActivityListAdapter.ActivityListener {

    /**
     * Created in onViewCreated before the query starts, so the query and delete callbacks find it
     * already set.
     */
    private ActivityListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView activityRecycler = view.findViewById(R.id.ff_activity_rv);
        activityRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with an empty list so the RecyclerView has an adapter at once; the rows arrive
        // later through addItems.
        adapter = new ActivityListAdapter(new ArrayList<ParseObject>(), this);
        activityRecycler.setAdapter(adapter);
        loadActivity();
    }

    void loadActivity() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classActivity);
        query.whereEqualTo(Configs.keyCurrUserActivity, ParseUser.getCurrentUser());
        // include fetches the other user together with each row, so onItemClick can read its
        // objectId without another query.
        query.include(Configs.keyOtherUser);
        query.orderByDescending(Configs.keyCreatedAt);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> rows, ParseException e) {
                if (e == null) {
                    adapter.addItems(rows);
                } else {
                    ToastUtils.showToast(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onItemClick(ParseObject item) {
        ParseObject other = item.getParseObject(Configs.keyOtherUser);
        // A row with no other user set opens nothing.
        if (other == null) {
            return;
        }
        Intent details = new Intent(getActivity(), AdDetailsActivity.class);
        details.putExtra("objectID", other.getObjectId());
        startActivity(details);
    }

    @Override
    public void onItemLongClick(final ParseObject item) {
        // Removal waits for the server: on failure the row stays in the list and the message is
        // toasted. item is final so the callback removes that same object.
        item.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    adapter.removeItem(item);
                } else {
                    ToastUtils.showToast(e.getMessage());
                }
            }
        });
    }
}

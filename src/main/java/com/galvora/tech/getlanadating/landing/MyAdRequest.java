/*
 * Shows the signed-in user's pending incoming requests as a list and lets them accept or reject
 * each one, using Parse queries, saves and a cloud push. Every load and decision starts in the
 * activity and is handed down through a chain of static nested callbacks, each holding the object
 * that created it, so any of them reaches the activity as binder.adapter.callback.activity. The
 * activity's requests list is shared: the load callback replaces it and the adapter reads rows
 * from it. Accepting or rejecting writes a decision row and a notification, marks the requester's
 * requests as no longer pending and then reloads the list. Accepting also opens or creates a chat.
 */
package com.galvora.tech.getlanadating.landing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.ads.activities.AdDetailsActivity;
import com.galvora.tech.getlanadating.chat.Chats;
import com.galvora.tech.getlanadating.chat.InboxActivity;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.BitmapUtils;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.InternetConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import de.hdodenhof.circleimageview.CircleImageView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Runs only in portrait and sends the user to InternetConnection instead of loading when no
 * network is active.
 */
public class MyAdRequest extends AppCompatActivity {
    /**
     * Holds the latest result of loadMyAds. The adapter reads it on every call rather than keeping
     * its own copy, so it must be assigned before the adapter is set.
     */
    List<ParseObject> requests;
    /**
     * Stored in the status field of the decision rows written by the accept and reject listeners.
     */
    static String ACCEPTED_STATUS = "ACCEPTADO";
    static String REJECTED_STATUS = "RECHAZADO";
    /**
     * The last accept or reject row built by a tap. Each tap replaces it before the save starts,
     * so it only ever refers to the most recent decision.
     */
    ParseObject currentLike;
    /**
     * One dialog, reused by every showMatchDialog call, which sets its content view again each
     * time.
     */
    Dialog dialog;
    String pendingMessage;
    /**
     * Stays null until bindEmptyLayout runs, which only happens on the network-available path of
     * onCreate and onStart, before loadMyAds can be reached.
     */
    RelativeLayout emptyLayout;

    /**
     * Must run before hideEmptyLayout or loadMyAds touch emptyLayout.
     */
    private void bindEmptyLayout() {

        emptyLayout = findViewById(R.id.alNoResultsLayout);

    }

    /**
     * GONE takes the view out of the layout. loadMyAds and the load callback use INVISIBLE
     * instead, which keeps its space.
     */
    private void hideEmptyLayout() {

        emptyLayout.setVisibility(View.GONE);

    }

    /**
     * Fetches pending requests addressed to the current user, newest first by the sort field, and
     * hands the result to ListLoadCallback, which fills the list or shows the empty layout.
     */
    void loadMyAds() {

        // The empty layout is hidden while the query runs, so a previous empty state does not show
        // over a load that may return rows.
        emptyLayout.setVisibility(View.INVISIBLE);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.REQUESTS_CLASS_NAME);
        query.orderByDescending(Configs.REQUESTS_SORT_FIELD);
        query.whereEqualTo(Configs.REQUESTS_IS_PENDING, true);
        query.whereEqualTo(Configs.REQUESTS_TO_USER, ParseUser.getCurrentUser());
        // The callback gets the activity by reference, not through an inner-class capture, because
        // ListLoadCallback is static.
        query.findInBackground(new ListLoadCallback(this));
    }
    /**
     * Wires the back and reload buttons and creates the dialog, but does not load. The first load
     * happens in onStart, which always follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ad_request);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // Without a network, nothing is bound and only the InternetConnection screen starts, so
        // emptyLayout stays null on this path.
        if(isNetworkAvailable()) {
            Log.i("log-", "CONNECTED");

            //instantiate and hide the empty layout
            bindEmptyLayout();
            hideEmptyLayout();
            // onStart checks for null before creating a dialog, so the one made here is the one
            // kept.
            dialog = new Dialog(this);

            ImageView backButton = findViewById(R.id.aad_back_iv);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            ImageView reloadButton = findViewById(R.id.aad_like_iv);
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMyAds();
                }
            });
        }
        else
        {
            startActivity(new Intent(this,InternetConnection.class));
        }
    }
    /**
     * Repeats the view setup from onCreate and then calls loadMyAds. Because of this, the list
     * reloads every time the activity becomes visible again, for example after returning from
     * Chats or InboxActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(isNetworkAvailable()) {
            //instantiate and hide the empty layout
            bindEmptyLayout();
            hideEmptyLayout();
            // Keeps the existing dialog so a match dialog built earlier is not replaced by a new
            // instance.
            if (dialog == null)
                dialog = new Dialog(this);

            ImageView backButton = findViewById(R.id.aad_back_iv);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            ImageView reloadButton = findViewById(R.id.aad_like_iv);
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMyAds();
                }
            });
            // This is the only automatic load. The reload button and the accept and reject flows
            // call loadMyAds again later.
            loadMyAds();
        }
        else
        {
            startActivity(new Intent(this,InternetConnection.class));
        }
    }
    /**
     * Returns false when there is no active network, which getActiveNetworkInfo reports as null,
     * or when the active one is neither connected nor connecting.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        if (ni == null || !ni.isConnectedOrConnecting())
            return false;
        return true;
    }
    /**
     * Marks every request from ad to the current user as not pending, saving each one on its own,
     * then opens Chats. Chats starts right away, without waiting for the query or the saves. On a
     * query error nothing is marked, but Chats still opens.
     */
    public void clearNewMatches(final ParseObject ad) {
        ParseQuery<ParseObject> pendingQuery = ParseQuery.getQuery(Configs.REQUESTS_CLASS_NAME);
        pendingQuery.whereEqualTo(Configs.REQUESTS_TO_USER, ParseUser.getCurrentUser());
        pendingQuery.whereEqualTo(Configs.REQUESTS_FROM_USER, ad);
        pendingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> pendingRequests, ParseException e) {
                if (e == null) {
                    // Covers duplicates: all requests from the same sender are cleared, not just
                    // the tapped row. An empty result changes nothing.
                    for (int k = 0; k < pendingRequests.size(); k++) {
                        ParseObject pendingRequest = pendingRequests.get(k);
                        pendingRequest.put(Configs.REQUESTS_IS_PENDING, false);
                        pendingRequest.saveInBackground();
                    }
                }
            }
        });
        Intent i = new Intent(MyAdRequest.this, Chats.class);
        startActivity(i);
    }
    /**
     * Fills the shared dialog with the match layout. imageUser2 gets the current user's avatar,
     * and imageUser1 gets the other user's avatar only for the "avatar" action. The dialog is
     * shown whether or not those loads or the fetch succeed.
     */
    public void showMatchDialog(final ParseObject ad, String onTapAction) {
        // Passed to BitmapUtils.decodeSampledBytes for the user's own avatar only. The other
        // avatar is decoded with BitmapFactory and this value is not applied.
        final int maxImageSize = 400;

        ParseUser user = ParseUser.getCurrentUser();
        // Setting the content view again on each call replaces the views and listeners left by any
        // earlier match.
        dialog.setContentView(R.layout.custommatch);
        CardView sendMessageLayout = dialog.findViewById(R.id.cardviesendmessage);
        CardView setReminderLayout = dialog.findViewById(R.id.cardviewmastarde);

        final ImageView imageUser1 = dialog.findViewById(R.id.imageuser1);
        final ImageView imageUser2 = dialog.findViewById(R.id.imageuser2);
        // Opens InboxActivity for the matched user, passing their object id as the
        // "sellerObjectID" extra, and dismisses the dialog first.
        sendMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyAdRequest.this, InboxActivity.class);
                Bundle extras = new Bundle();
                extras.putString("sellerObjectID", ad.getObjectId());
                i.putExtras(extras);
                dialog.dismiss();
                startActivity(i);

            }
        });

        // This card only closes the dialog and leaves the activity as it is.
        setReminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        // With no stored avatar, no fetch starts and imageUser2 keeps its layout image.
        ParseFile ownAvatar = (ParseFile) user.get(Configs.USER_AVATAR);
        if (ownAvatar != null)
            ownAvatar.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        Bitmap b = BitmapUtils.decodeSampledBytes(data, maxImageSize);
                        if(b!=null)
                            imageUser2.setImageBitmap(b);
                        else
                            imageUser2.setImageBitmap(b);
                    }
                }


            });
        try {
            // fetchIfNeeded is the blocking form and throws ParseException, which the catch below
            // turns into a row in the error class.
            ad.fetchIfNeeded().getParseObject(Configs.USER_LINKED_OBJECT);
            ParseFile otherAvatar;
            // only the avatar action loads the other user's picture
            switch (onTapAction) {
                case "avatar":
                    otherAvatar = ad.getParseFile(Configs.USER_AVATAR);

                    break;
                default:
                    otherAvatar = null;
                    break;
            }
            // otherAvatar is null for any action other than "avatar" or when the user has no
            // picture. In both cases imageUser1 keeps its layout image.
            if (otherAvatar != null) {
                otherAvatar.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        if (e == null) {
                            // Decoded at full size. A null result from undecodable bytes skips
                            // both the image and the zoom setup.
                            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

                            if (b != null) {
                                imageUser1.setImageBitmap(b);
                                // The attacher is created after the bitmap is set, and update()
                                // makes it pick up the new drawable so zoom works on this image.
                                PhotoViewAttacher attacher = new PhotoViewAttacher(imageUser1);
                                attacher.update();

                                attacher.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                                    @Override
                                    public boolean onSingleTapConfirmed(MotionEvent e) {
                                        finish();
                                        return false;
                                    }

                                    @Override
                                    public boolean onDoubleTap(MotionEvent e) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onDoubleTapEvent(MotionEvent e) {
                                        return false;
                                    }
                                });

                            }
                        }

                    }
                });
            }
        } catch (ParseException e) {

            e.printStackTrace();

            // Each failure is also written as a row with a source tag and the exception message,
            // so it can be read from the backend. This pattern repeats in the callbacks below.
            ParseObject err = new ParseObject(Configs.ERRORS_CLASS_NAME);
            err.put(Configs.ERRORS_SOURCE, "MyAdRequest");
            err.put(Configs.ERRORS_MESSAGE, e.getMessage());
            err.saveInBackground();
        }

        // Runs even when the fetch failed, so the dialog still appears with whatever images are
        // loaded.
        dialog.show();
    }
    /**
     * Receives the pending-request query result on the activity's behalf and sets a fresh
     * RequestAdapter on the list view each time it runs.
     */
    static class ListLoadCallback implements FindCallback<ParseObject> {

        final MyAdRequest activity;

        ListLoadCallback(MyAdRequest activity) {

            this.activity = activity;

        }

        /**
         * On success the list replaces activity.requests and a new adapter is set. On failure the
         * previous list and adapter stay in place and only an alert is shown.
         */
        @Override
        public void done(List<ParseObject> adsList, ParseException e) {

            if (e == null) {

                // Assigned before the adapter is built because the adapter reads rows from this
                // field, not from the list passed to its constructor.
                activity.requests = adsList;

                // An empty result shows the empty layout over an empty list. Any rows hide it
                // again.
                if (activity.requests.size() == 0) {

                    activity.emptyLayout.setVisibility(View.VISIBLE);

                } else {
                    activity.emptyLayout.setVisibility(View.INVISIBLE);
                }
                ListView requestListView = activity.findViewById(R.id.solicitudListView);
                // Passing the activity as Context lets the adapter inflate rows. The exception
                // passed here is always null because this branch runs only when e is null.
                requestListView.setAdapter(new RequestAdapter(this, activity, activity.requests, e));


            } else //show the error
            {
                Configs.showAlert(e.getMessage(), activity);
            }
        }






        /**
         * Adapter whose count and items always come from activity.requests, reached through the
         * load callback. Row content is filled in later by ItemBindCallback once each requester is
         * fetched.
         */
        static class RequestAdapter  extends BaseAdapter
        {
            final ListLoadCallback callback;
            final ParseException error;
            private Context context;

            RequestAdapter(ListLoadCallback callback, Context context, List<ParseObject> liveAdList, ParseException error) {
                super();
                this.callback = callback;
                this.error = error;
                this.context = context;
            }

            @Override
            public int getCount() {
                // Reads the activity field live, so reassigning requests changes what this adapter
                // reports.
                return this.callback.activity.requests.size();
            }

            @Override
            public Object getItem(int i) {
                return this.callback.activity.requests.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The position doubles as the id, since rows have no numeric key of their own.
                return i;
            }

            /**
             * Returns the row at once and fills it asynchronously. The tag set here lets a late
             * callback tell whether the row still belongs to the same requester.
             */
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                //if there is no view to reuse, then instantiate the layout
                if (view == null) {

                    //instantiate the list item layout
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflating with a null parent means the item layout's own layout params from
                    // its root are not applied.
                    view = inflater.inflate(R.layout.item_my_ad, null);

                }
                // Each row is one request object. The displayed person is the user in its
                // from-user field.
                ParseObject request = this.callback.activity.requests.get(i);
                ParseObject requester =  request.getParseObject(Configs.REQUESTS_FROM_USER);
                // Tagged with the requester object itself, so the bind callback compares by
                // reference rather than by object id.
                view.setTag(requester);
                // fetchIfNeededInBackground only goes to the server when the requester's fields
                // are not yet loaded. Otherwise the callback can run without a network round trip.
                requester.fetchIfNeededInBackground(new ItemBindCallback(this, view));

                return view;
            }
            /**
             * Fills one row from the fetched requester and attaches the click listeners for
             * opening the profile, rejecting and accepting. The listeners hold this callback and
             * the requester.
             */
            static class ItemBindCallback implements GetCallback<ParseObject> {
                final RequestAdapter adapter;
                final View itemView;

                ItemBindCallback(RequestAdapter adapter, View view)
                {
                    this.adapter = adapter;
                    this.itemView = view;
                }

                /**
                 * A fetch error shows an alert and leaves the row as it was, with any listeners
                 * attached earlier still in place.
                 */
                @Override
                public void done(final ParseObject ad, ParseException e) {
                    if (e != null) {
                        Configs.showAlert(e.getMessage(), adapter.callback.activity);
                        return;
                    }
                    // a row reused for another request while this fetch ran stays with that request
                    if (itemView.getTag() != ad)
                        return;
                    // Only the first word of the full name is shown. For example "first second"
                    // with an age of 25 gives the title "first, 25". An empty name yields an empty
                    // first part, since split returns one empty element.
                    String fullName = ad.getString(Configs.USER_FULL_NAME);
                    String[] nameParts = fullName.split(" ");
                    String firstName = nameParts[0];

                    TextView adTitle = itemView.findViewById(R.id.ima_title_tvv);
                    adTitle.setText(firstName + ", " + ad.getNumber(Configs.USER_AGE));
                    // The title and the picture both open AdDetailsActivity for this requester.
                    adTitle.setOnClickListener(new OpenAdClickListener(this, ad));

                    final CircleImageView mediaView = itemView.findViewById(R.id.ima_picture_ivv);

                    // With no avatar file the row stays blank, because the drawable is cleared
                    // just below before this check.
                    final ParseFile coverImage = (ParseFile) ad.get(Configs.USER_AVATAR);
                    // a reused row drops the photo of the requester it showed before
                    mediaView.setImageDrawable(null);
                    if (coverImage != null)
                        coverImage.getDataInBackground(new GetDataCallback() {

                            @Override
                            public void done(byte[] bytes, ParseException e) {

                                if (e == null) {

                                    Bitmap adBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    // The tag is checked again after the download, because the row
                                    // may have been reused while the bytes were loading.
                                    if (adBitmap != null && itemView.getTag() == ad)
                                        mediaView.setImageBitmap(adBitmap);

                                }
                            }
                        });

                    // Listeners are replaced on every bind, so a reused row always acts on the
                    // requester it currently shows.
                    mediaView.setOnClickListener(new OpenAdImageClickListener(this, ad));

                    Button rejectButton = itemView.findViewById(R.id.btnRejectSolicitud);
                    // Reject and accept each start their own chain of save and query callbacks
                    // below, both ending in a reload of the list.
                    rejectButton.setOnClickListener(new RejectClickListener(this, ad));

                    Button acceptButton = itemView.findViewById(R.id.btnAcceptSolicitud);
                    acceptButton.setOnClickListener(new AcceptClickListener(this, ad));




                }
                /**
                 * Opens AdDetailsActivity with the requester's id in the "objectID" extra.
                 */
                static class OpenAdClickListener implements View.OnClickListener {

                    final ItemBindCallback binder;
                    final ParseObject ad;

                    OpenAdClickListener(ItemBindCallback binder, ParseObject ad) {
                        this.binder = binder;
                        this.ad = ad;
                    }

                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(binder.adapter.callback.activity, AdDetailsActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("objectID", ad.getObjectId());
                        intent.putExtras(extras);
                        binder.adapter.callback.activity.startActivity(intent);

                    }
                }
                /**
                 * Same action as OpenAdClickListener, attached to the row's picture instead of its
                 * title.
                 */
                static class OpenAdImageClickListener implements View.OnClickListener {

                    final ItemBindCallback binder;
                    final ParseObject ad;

                    OpenAdImageClickListener(ItemBindCallback binder, ParseObject ad) {
                        this.binder = binder;
                        this.ad = ad;
                    }

                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(binder.adapter.callback.activity, AdDetailsActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("objectID", ad.getObjectId());
                        intent.putExtras(extras);
                        binder.adapter.callback.activity.startActivity(intent);

                    }
                }
                /**
                 * Records a rejection of the requester by the current user, then notifies them and
                 * clears their pending requests in RejectSaveCallback.
                 */
                static class RejectClickListener implements View.OnClickListener {

                    final ItemBindCallback binder;
                    final ParseObject ad;

                    RejectClickListener(ItemBindCallback binder, ParseObject ad) {
                        this.binder = binder;
                        this.ad = ad;
                    }

                    /**
                     * The user is captured at tap time and passed on, so the notification names
                     * the user who pressed the button.
                     */
                    @Override
                    public void onClick(View view) {
                        ParseUser user = ParseUser.getCurrentUser();
                        // Stored in the shared activity field, so a second quick tap on any row
                        // replaces this reference before the first save finishes.
                        binder.adapter.callback.activity.currentLike = new ParseObject(Configs.REJECTS_CLASS_NAME);
                        binder.adapter.callback.activity.currentLike.put(Configs.REJECTS_BY_USER, user);
                        binder.adapter.callback.activity.currentLike.put(Configs.REJECTS_USER, ad);
                        binder.adapter.callback.activity.currentLike.put(Configs.REJECTS_STATUS, REJECTED_STATUS);

                        // Nothing further happens until this save completes. The notification and
                        // the clearing of requests depend on its success.
                        binder.adapter.callback.activity.currentLike.saveInBackground(new RejectSaveCallback(this, user));

                    }
                    /**
                     * After the rejection row is saved, sends a notification to the requester,
                     * then marks every request from them as not pending and reloads the list. On
                     * failure it shows a general error alert and logs the message.
                     */
                    static class RejectSaveCallback implements SaveCallback {

                        final RejectClickListener listener;
                        final ParseUser user;

                        RejectSaveCallback(RejectClickListener listener, ParseUser user) {

                            this.listener = listener;
                            this.user = user;

                        }

                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                // The text starts with "@" and the username. The type
                                // "LIKE_RECHAZADO" below tells the receiver what kind of notice
                                // this is.
                                String str = "@" + user.getUsername() + "  ha rechazado su solicitud";

                                ParseObject notification = new ParseObject(Configs.NOTIFICATIONS_CLASS_NAME);
                                notification.put(Configs.NOTIFICATIONS_TO_USER, listener.ad);
                                notification.put(Configs.NOTIFICATIONS_FROM_USER, user);
                                notification.put(Configs.NOTIFICATIONS_TEXT, str);
                                notification.put(Configs.NOTIFICATIONS_TYPE, "LIKE_RECHAZADO");
                                notification.saveInBackground();

                                // Matches every request from this requester to the current user,
                                // so duplicate requests from the same person are all cleared
                                // together.
                                ParseQuery<ParseObject> pendingQuery = ParseQuery.getQuery(Configs.REQUESTS_CLASS_NAME);
                                pendingQuery.whereEqualTo(Configs.REQUESTS_TO_USER, ParseUser.getCurrentUser());
                                pendingQuery.whereEqualTo(Configs.REQUESTS_FROM_USER, listener.ad);
                                // A failed query leaves the requests pending and skips the reload,
                                // so the row stays in the list.
                                pendingQuery.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> pendingRequests, ParseException e) {
                                        if (e == null) {
                                            for (int k = 0; k < pendingRequests.size(); k++) {
                                                ParseObject pendingRequest = pendingRequests.get(k);
                                                pendingRequest.put(Configs.REQUESTS_IS_PENDING, false);
                                            }
                                            // the list reloads once the handled request is no longer pending
                                            ParseObject.saveAllInBackground(pendingRequests, new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    listener.binder.adapter.callback.activity.loadMyAds();
                                                }
                                            });
                                        }
                                    }
                                });

                            } else {
                                // The alert uses the app name, a fixed general message and the
                                // logo icon, not the exception text, which goes only to the error
                                // row below.
                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(listener.binder.adapter.callback.activity);
                                dlgAlert.setMessage(R.string.error_general);
                                dlgAlert.setTitle(R.string.app_name);
                                dlgAlert.setPositiveButton(R.string.Ok, null);

                                AlertDialog alertDialog = dlgAlert.create();
                                alertDialog.setIcon(R.drawable.logo);
                                alertDialog.show();

                                ParseObject err = new ParseObject(Configs.ERRORS_CLASS_NAME);
                                err.put(Configs.ERRORS_SOURCE, "MyAdRequestActivity");
                                err.put(Configs.ERRORS_MESSAGE, e.getMessage());
                                err.saveInBackground();

                            }
                        }
                    }

                }
                /**
                 * Records acceptance of the requester, then makes sure a chat exists between the
                 * two users through AcceptSaveCallback and its nested callbacks.
                 */
                static class AcceptClickListener implements View.OnClickListener {

                    final ItemBindCallback binder;
                    final ParseObject ad;

                    AcceptClickListener(ItemBindCallback binder, ParseObject ad) {
                        this.binder = binder;
                        this.ad = ad;
                    }

                    @Override
                    public void onClick(View view) {
                        ParseUser user = ParseUser.getCurrentUser();
                        binder.adapter.callback.activity.currentLike = new ParseObject(Configs.ACCEPTS_CLASS_NAME);
                        binder.adapter.callback.activity.currentLike.put(Configs.ACCEPTS_BY_USER, user);
                        binder.adapter.callback.activity.currentLike.put(Configs.ACCEPTS_USER, ad);
                        // Same row shape as a rejection, but in the accepts class and with
                        // ACCEPTED_STATUS.
                        binder.adapter.callback.activity.currentLike.put(Configs.ACCEPTS_STATUS, MyAdRequest.ACCEPTED_STATUS);

                        // The chat checks and the chat creation all wait for this save to succeed.
                        binder.adapter.callback.activity.currentLike.saveInBackground(new AcceptSaveCallback(this, user));

                    }
                    /**
                     * After the acceptance row is saved, looks for a chat sent from the requester
                     * to the current user. ExistingMatchCallback takes the result. A save failure
                     * gets the same alert and error row as a rejection.
                     */
                    static class AcceptSaveCallback implements SaveCallback {

                        final AcceptClickListener listener;
                        final ParseUser user;

                        AcceptSaveCallback(AcceptClickListener listener, ParseUser user) {

                            this.listener = listener;
                            this.user = user;

                        }

                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                // Takes the current user at save time, which is then passed down
                                // through the chat callbacks.
                                ParseUser user = ParseUser.getCurrentUser();

                                // This is the first of two direction checks: requester as sender,
                                // current user as receiver. The reverse direction is checked in
                                // MatchCheckCallback.
                                ParseQuery<ParseObject> chatQ = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME);
                                chatQ.whereEqualTo(Configs.CHATS_SENDER, listener.ad);
                                chatQ.whereEqualTo(Configs.CHATS_RECEIVER, user);
                                chatQ.findInBackground(new ExistingMatchCallback(this, user));

                            } else {

                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(listener.binder.adapter.callback.activity);
                                dlgAlert.setMessage(R.string.error_general);
                                dlgAlert.setTitle(R.string.app_name);
                                dlgAlert.setPositiveButton(R.string.Ok, null);

                                AlertDialog alertDialog = dlgAlert.create();
                                alertDialog.setIcon(R.drawable.logo);
                                alertDialog.show();

                                ParseObject err = new ParseObject(Configs.ERRORS_CLASS_NAME);
                                err.put(Configs.ERRORS_SOURCE, "MyAdRequestActivity");
                                err.put(Configs.ERRORS_MESSAGE, e.getMessage());
                                err.saveInBackground();

                            }

                        }

                    }
                    /**
                     * Decides whether a chat already exists. If one exists the requests are
                     * cleared and Chats opens. If not, MatchCheckCallback checks the other
                     * direction.
                     */
                    static class ExistingMatchCallback implements FindCallback<ParseObject> {

                        final AcceptSaveCallback saveCallback;
                        final ParseUser user;

                        ExistingMatchCallback(AcceptSaveCallback saveCallback, ParseUser user) {

                            this.saveCallback = saveCallback;
                            this.user = user;

                        }

                        @Override
                        public void done(List<ParseObject> chatList, ParseException e) {

                            if (e == null) {


                                // An empty result leads to the reverse-direction query. Any chat
                                // found sends the user straight to Chats through clearNewMatches
                                // without creating a new chat, and a query error only shows an
                                // alert.
                                if (chatList.size() == 0) {

                                    ParseQuery<ParseObject> chatQ = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME);
                                    chatQ.whereEqualTo(Configs.CHATS_RECEIVER, saveCallback.listener.ad);
                                    chatQ.whereEqualTo(Configs.CHATS_SENDER, user);
                                    chatQ.findInBackground(new MatchCheckCallback(this));

                                } else
                                    saveCallback.listener.binder.adapter.callback.activity.clearNewMatches(saveCallback.listener.ad);


                            } else
                                Configs.showAlert(e.getMessage(), saveCallback.listener.binder.adapter.callback.activity.getApplicationContext());
                        }
                        /**
                         * Handles the second direction check. When no chat exists either way, it
                         * creates the first chat message, sends a push and a notification, and
                         * clears the pending requests. Otherwise it falls back to clearNewMatches.
                         */
                        static class MatchCheckCallback implements FindCallback<ParseObject> {

                            final ExistingMatchCallback existing;

                            MatchCheckCallback(ExistingMatchCallback existing) {
                                this.existing = existing;
                            }

                            /**
                             * This runs only after both queries come back empty, so a new chat is
                             * created at most once per accept, and only when no chat exists in
                             * either direction.
                             */
                            @Override
                            public void done(List<ParseObject> chatList, ParseException e) {

                                if (e == null) {

                                    if (chatList.size() == 0) {

                                        // The greeting uses the accepting user's first name, taken
                                        // as the first word of their full name like the row
                                        // titles.
                                        String fullName = existing.user.getString(Configs.USER_FULL_NAME);
                                        String[] nameParts = fullName.split(" ");
                                        String firstName = nameParts[0];

                                        List<String> matchAutoSentence = new ArrayList<>();
                                        matchAutoSentence.add(" te quiere conocer");
                                        matchAutoSentence.add(" quiere hacer algo con vos");
                                        matchAutoSentence.add(" te quiere proponer un plan");

                                        // nextInt(3) returns 0, 1 or 2, picking one of the three
                                        // endings. For example 2 gives the first name followed by
                                        // the third phrase.
                                        String str = firstName + matchAutoSentence.get(new Random().nextInt(matchAutoSentence.size()));

                                        final ParseObject chatEntry = new ParseObject(Configs.CHATS_CLASS_NAME);

                                        // The text is kept in plain form on the activity and
                                        // reused below for the push data and the notification
                                        // text.
                                        existing.saveCallback.listener.binder.adapter.callback.activity.pendingMessage = str;

                                        try {
                                            // The key is derived with AesCrypto.sha256Hex from the
                                            // configured key. The IV also comes from Configs.
                                            String encryptedMessage = new AesCrypto().encrypt(existing.saveCallback.listener.binder.adapter.callback.activity.pendingMessage, AesCrypto.sha256Hex(Configs.CHAT_ENCRYPTION_KEY, 32), Configs.CHAT_ENCRYPTION_IV);
                                            chatEntry.put(Configs.CHATS_MESSAGE, encryptedMessage);
                                        } catch (Exception ex) {

                                            // An encryption failure is logged but does not stop
                                            // the flow. The chat row is still saved, without a
                                            // message field.
                                            ex.printStackTrace();

                                            ParseObject err = new ParseObject(Configs.ERRORS_CLASS_NAME);
                                            err.put(Configs.ERRORS_MESSAGE, ex.getMessage());
                                            err.put(Configs.ERRORS_SOURCE, "MyAdRequestActivity");
                                            err.saveInBackground();

                                        }

                                        // The accepting user becomes the sender of the new chat.
                                        // Later checks in either direction will find this row.
                                        chatEntry.put(Configs.CHATS_SENDER, existing.user);
                                        chatEntry.put(Configs.CHATS_RECEIVER, existing.saveCallback.listener.ad);
                                        chatEntry.put(Configs.CHATS_IS_NEW, true);
                                        // The chat id joins the sender id and the receiver id with
                                        // no separator. For example, ids "abc" and "xyz" give
                                        // "abcxyz".
                                        chatEntry.put(Configs.CHATS_ID, existing.user.getObjectId() + existing.saveCallback.listener.ad.getObjectId());

                                        // Only a successful chat save opens the match dialog,
                                        // through ChatSaveCallback.
                                        chatEntry.saveInBackground(new ChatSaveCallback(this, e));

                                        // The requester's id travels under "someKey" and the
                                        // chosen text under "data" to the "pushAndroid" cloud
                                        // function.
                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                        params.put("someKey", existing.saveCallback.listener.ad.getObjectId());
                                        params.put("data", str);

                                        // The push runs alongside the chat save and does not wait
                                        // for it. Its result is only logged or shown as an alert.
                                        ParseCloud.callFunctionInBackground("pushAndroid",
                                                params,
                                                new PushCallback(this, e));

                                        // The notification reuses the same text as the chat
                                        // message, with type "LIKE_ACEPTADO".
                                        ParseObject notification = new ParseObject(Configs.NOTIFICATIONS_CLASS_NAME);
                                        notification.put(Configs.NOTIFICATIONS_TO_USER, existing.saveCallback.listener.ad);
                                        notification.put(Configs.NOTIFICATIONS_FROM_USER, existing.saveCallback.user);
                                        notification.put(Configs.NOTIFICATIONS_TEXT, str);
                                        notification.put(Configs.NOTIFICATIONS_TYPE, "LIKE_ACEPTADO");
                                        notification.saveInBackground();

                                        Log.d("Valor", "LOG:; " + existing.saveCallback.listener.ad.getObjectId() + existing.saveCallback.listener.ad.get(Configs.USER_DEBUG_FIELD));

                                        // Clears every request from this requester to the current
                                        // user, as the reject flow does, before the list reloads.
                                        ParseQuery<ParseObject> pendingQuery = ParseQuery.getQuery(Configs.REQUESTS_CLASS_NAME);
                                        pendingQuery.whereEqualTo(Configs.REQUESTS_TO_USER, ParseUser.getCurrentUser());
                                        pendingQuery.whereEqualTo(Configs.REQUESTS_FROM_USER, existing.saveCallback.listener.ad);
                                        // This query starts right after the chat save and push are
                                        // sent, so the list can reload while the match dialog is
                                        // opening.
                                        pendingQuery.findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(List<ParseObject> pendingRequests, ParseException e) {
                                                if (e == null) {
                                                    for (int k = 0; k < pendingRequests.size(); k++) {
                                                        ParseObject pendingRequest = pendingRequests.get(k);
                                                        pendingRequest.put(Configs.REQUESTS_IS_PENDING, false);
                                                    }
                                                    // the list reloads once the accepted request is no longer pending
                                                    ParseObject.saveAllInBackground(pendingRequests, new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            existing.saveCallback.listener.binder.adapter.callback.activity.loadMyAds();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        // A chat sent by the current user already exists, so no
                                        // new message is created.
                                        existing.saveCallback.listener.binder.adapter.callback.activity.clearNewMatches(existing.saveCallback.listener.ad);

                                    }
                                } else {

                                    // Uses the application context for the alert, unlike
                                    // ChatSaveCallback and PushCallback, which pass the activity.
                                    Configs.showAlert(e.getMessage(), existing.saveCallback.listener.binder.adapter.callback.activity.getApplicationContext());

                                    ParseObject err = new ParseObject(Configs.ERRORS_CLASS_NAME);
                                    err.put(Configs.ERRORS_SOURCE, "MyAdRequestActivity");
                                    err.put(Configs.ERRORS_MESSAGE, e.getMessage());
                                    err.saveInBackground();

                                }
                            }
                            /**
                             * Reacts to saving the new chat row: on success it opens the match
                             * dialog for the requester, and on failure it alerts and logs.
                             */
                            static class ChatSaveCallback implements SaveCallback {

                                final MatchCheckCallback matchCheck;
                                final ParseException error;

                                ChatSaveCallback(MatchCheckCallback matchCheck, ParseException error) {

                                    this.matchCheck = matchCheck;
                                    this.error = error;

                                }

                                /**
                                 * The stored error is the find exception from MatchCheckCallback,
                                 * which is null on the path that creates this callback. Only the
                                 * save exception e decides the outcome.
                                 */
                                @Override
                                public void done(ParseException e) {

                                    if (e == null) {

                                        // Passes Configs.USER_AVATAR as the tap action.
                                        // showMatchDialog loads the requester's picture only when
                                        // that value equals "avatar".
                                        matchCheck.existing.saveCallback.listener.binder.adapter.callback.activity.showMatchDialog(matchCheck.existing.saveCallback.listener.ad, Configs.USER_AVATAR);

                                    } else {
                                        Configs.showAlert(e.getMessage(), matchCheck.existing.saveCallback.listener.binder.adapter.callback.activity);

                                        ParseObject err = new ParseObject(Configs.ERRORS_CLASS_NAME);
                                        err.put(Configs.ERRORS_SOURCE, "MyAdRequestActivity");
                                        err.put(Configs.ERRORS_MESSAGE, e.getMessage());
                                        err.saveInBackground();

                                    }
                                }
                            }
                            /**
                             * Reports the outcome of the "pushAndroid" cloud call. A success is
                             * only logged, and a failure is alerted and written to the error
                             * class.
                             */
                            static class PushCallback implements FunctionCallback<String> {

                                final MatchCheckCallback matchCheck;
                                final ParseException error;

                                PushCallback(MatchCheckCallback matchCheck, ParseException error) {

                                    this.matchCheck = matchCheck;
                                    this.error = error;

                                }

                                @Override
                                public void done(String s, ParseException e) {

                                    if (e == null) {

                                        // The log reads the requester's push-target field. The
                                        // string result of the cloud function is not used.
                                        Log.i("log-", "PUSH SENT TO: " + matchCheck.existing.saveCallback.listener.ad.getString(Configs.USER_PUSH_TARGET));

                                    } else {

                                        // A failed push does not undo the chat, the notification
                                        // or the request clearing, which run independently of it.
                                        Configs.showAlert(e.getMessage(), matchCheck.existing.saveCallback.listener.binder.adapter.callback.activity);

                                        ParseObject err = new ParseObject(Configs.ERRORS_CLASS_NAME);
                                        err.put(Configs.ERRORS_SOURCE, "MyAdRequestActivity");
                                        err.put(Configs.ERRORS_MESSAGE, e.getMessage());
                                        err.saveInBackground();

                                    }
                                }

                            }

                        }

                    }

                }
            }
        }
    }

}

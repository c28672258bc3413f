/*
 * Shows another user's profile, loaded by the object id passed in the launching intent, with a
 * photo pager, first name and age, status-coloured controls, an interest grid and a bio. onCreate
 * inflates the views and fetches the user record on the calling thread. On success, bindAd fills
 * the views and loadInterests queries active interests in the background into a shared field that
 * InterestAdapter renders. The comment button offers to report the user or add them to the current
 * user's blocked list. The options button records a like at most once per pair, updates counters
 * on both sides, sends a push through a cloud function, logs an activity entry and closes the
 * screen. Most failures of these background calls are both shown in a dialog and stored as a
 * crash-report record.
 */
package com.galvora.tech.getlanadating.ads.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.configuration.ReportAdOrUserActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.FullScreenPreview;
import com.galvora.tech.getlanadating.utils.PermissionHelper;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import app.ui.adslider.ImagePagerAdapter;
import app.ui.loading.ProgressDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for a single viewed user held in ad, whose fetched fields drive every view and both
 * action buttons.
 */
public class AdDetailsActivity extends ProgressDialogActivity {

    private ViewPager imagePager;
    private ImageView dotsView;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView backView;
    /**
     * The viewed user's record, built from objectId in onCreate and read by bindAd, loadInterests,
     * InterestAdapter and both click handlers, so all of them rely on the fetch in onCreate having
     * succeeded.
     */
    private ParseObject ad;
    private ImagePagerAdapter imageAdapter;
    Button commentButton;

    private Button optionsButton;

    /**
     * One page-indicator image per pager position for the first three pages; onPageSelected leaves
     * the indicator unchanged for any page at index three or higher.
     */
    private static final int[] dotDrawables = {R.drawable.dots1, R.drawable.dots2, R.drawable.dots3};

    /**
     * Only the error path of loadInterests touches this dialog, and it checks for null before
     * dismissing it.
     */
    ProgressDialog progressDialog;
    /**
     * Filled by the loadInterests callback and read by every InterestAdapter method, so the grid
     * adapter is attached only after this list is assigned.
     */
    List<ParseObject> interests;
    GridView interestGrid;

    /**
     * Id of the user to show, read from the "objectID" extra of the launching intent.
     */
    String objectId;

    RelativeLayout interestLayout;

    RelativeLayout bioLayout;

    Toolbar toolbar;

    /**
     * The helper is built with this activity but not kept in a field, so any effect it has happens
     * during its construction.
     */
    public AdDetailsActivity() {
        new PermissionHelper(this);
    }

    /**
     * Must run after setContentView, since every lookup searches the inflated layout and a field
     * left null here would fail later in bindAd or in the listeners.
     */
    private void initViews(){
        interestGrid = findViewById(R.id.grid_view_image_text);
        optionsButton = findViewById(R.id.aad_options_btn);
        imagePager = findViewById(R.id.aad_images_vp);
        dotsView = findViewById(R.id.aad_dots_iv);
        titleView = findViewById(R.id.aad_title_tv);
        descriptionView = findViewById(R.id.aad_description_tv);
        backView = findViewById(R.id.aad_back_iv);
        commentButton = findViewById(R.id.aad_comment_tv);
        interestLayout = findViewById(R.id.interestview);
        bioLayout = findViewById(R.id.layoutBio);
        toolbar = findViewById(R.id.toolbar);

        Button buttonInterest = findViewById(R.id.nameInterestbtn);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_details);
        initViews();

        // Cleared each time the screen opens; the report and like handlers set it back to true
        // just before they act.
        Configs.logEnabled = false;
        // getExtras is null when the intent carries no extras, so callers must always start this
        // screen with an "objectID" string.
        objectId = getIntent().getExtras().getString("objectID");
        // Makes an object that carries only the class and id; none of its fields are usable until
        // the fetch below loads them.
        ad = ParseObject.createWithoutData(Configs.classUser, objectId);
        // Everything in this block depends on the fetch; if it throws, only the stack trace is
        // printed and the views stay unbound with no listeners on either action button.
        try {
            // fetchIfNeeded blocks until the record's data is loaded when it is not already
            // present locally.
            ad.fetchIfNeeded().getParseObject(Configs.classUser);
            // bindAd runs before loadInterests starts its query, so the views show the user's data
            // while the interest query is still in flight.
            bindAd();
            loadInterests();
            commentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The blocked list is read at click time from the current user and changed in
                    // place before it is put back and saved.
                    final ParseUser currentUser = ParseUser.getCurrentUser();
                    final List blockUsers = currentUser.getList(Configs.keyHasBlocked);

                    AlertDialog.Builder builders
                            = new AlertDialog.Builder(AdDetailsActivity.this);
                    builders.setMessage("¿Quieres evitar interacciones con este usuario?");
                    builders.setTitle(R.string.app_name);
                    // Hands the viewed user's id and the report type "Usuario" to the report
                    // screen, which handles the rest of the report.
                    builders.setPositiveButton("Reportar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Configs.logEnabled = true;
                            Intent intent = new Intent(AdDetailsActivity.this, ReportAdOrUserActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("userObjectID", ad.getObjectId());
                            bundle.putString("reportType", "Usuario");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });

                    // Appends the viewed user's id to the current user's blocked list, saves it,
                    // and on success shows a confirmation whose OK button closes this screen.
                    builders.setNegativeButton("Bloquear Usuario", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if ("Bloquear Usuario".matches("Bloquear Usuario")) {
                                        blockUsers.add(ad.getObjectId());
                                        currentUser.put(Configs.keyHasBlocked, blockUsers);
                                        // The confirmation is built inside the save callback, so
                                        // it appears only after the server has answered.
                                        currentUser.saveInBackground(new SaveCallback() {


                                            @Override
                                            public void done(ParseException e) {
                                                // On a failed save the message is shown and the
                                                // screen stays open, skipping the confirmation.
                                                if (e != null) {
                                                    Configs.showErrorDialog(e.getMessage(), AdDetailsActivity.this);
                                                    return;
                                                }
                                                AlertDialog.Builder builders
                                                        = new AlertDialog.Builder(AdDetailsActivity.this);
                                                builders.setMessage("No volverás a ver las publicaciones de este usuario ni podrás establecer contacto por chat.");
                                                builders.setTitle(R.string.app_name);
                                                builders.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Closing here keeps the user who was just blocked
                                                        // off the screen.
                                                        finish();
                                                    }
                                                });

                                                builders.setIcon(R.drawable.logo);
                                                AlertDialog alertDialogs = builders.create();
                                                alertDialogs.show();

                                            }
                                        });
                                    }else{
                                blockUsers.remove(ad.getObjectId());
                                currentUser.put(Configs.keyHasBlocked, blockUsers);
                                currentUser.saveInBackground(new SaveCallback() {


                                    @Override
                                    public void done(ParseException e) {
                                        AlertDialog.Builder builders
                                                = new AlertDialog.Builder(AdDetailsActivity.this);
                                        builders.setMessage("Debloquado! ;) ");
                                        builders.setTitle(R.string.app_name);
                                        builders.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        });

                                        builders.setIcon(R.drawable.logo);
                                        AlertDialog alertDialogs = builders.create();
                                        alertDialogs.show();

                                    }
                                });
                            }

                        }
                    });
                    // A null listener means Cancel only dismisses the dialog.
                    builders.setNeutralButton(R.string.cancel, null);
                    builders.setIcon(R.drawable.logo);
                    AlertDialog alertDialogs = builders.create();
                    alertDialogs.show();

                }
            });
            // Sends a like to the viewed user, records it on both users, notifies them, and closes
            // the screen.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set just before the like flow runs, mirroring the report action.
                    Configs.logEnabled = true;
                    // A current user without a username skips the like flow and is sent to the
                    // wizard screen instead, at the else branch below.
                    if (ParseUser.getCurrentUser().getUsername() != null) {
                        final ParseUser currentUser = ParseUser.getCurrentUser();
                        // Only like once: look for an existing like from this user to the ad owner
                        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.classRelationsLike);
                        // Matches relation records whose current-user field is this user and whose
                        // liked-user field is the viewed user.
                        query.whereEqualTo(Configs.keyCurrUser, currentUser);
                        query.whereEqualTo(Configs.keyUserLike, ad);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(final List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    // When such a relation already exists the callback does
                                    // nothing further, so a repeated tap gives no feedback and
                                    // changes no counters.
                                    if (objects.size() == 0) {
                                        // The new relation stores both users, the fixed message
                                        // "Me Gusta" and two true flags under keyCondicion and
                                        // keyToDelete.
                                        final ParseObject likeRelation = new ParseObject(Configs.classRelationsLike);
                                        likeRelation.put(Configs.keyCurrUser, currentUser);
                                        likeRelation.put(Configs.keyUserLike, ad);
                                        likeRelation.put(Configs.keyMessageLike, "Me Gusta");
                                        likeRelation.put(Configs.keyCondicion, true);
                                        likeRelation.put(Configs.keyToDelete, true);
                                        likeRelation.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                // All the follow-up writes below start only after
                                                // the relation itself has been saved.
                                                if (e == null) {

                                                    // Switches the heart to the filled drawable for the
                                                    // viewed user's status, the same pairing bindAd
                                                    // uses; a status matching none of the seven labels
                                                    // leaves the button unchanged.
                                                    if(ad.getString(Configs.keyStatus).equals(Configs.labelTrain)){
                                                        optionsButton.setBackgroundResource(R.drawable.lanaheartentrenarfull);
                                                    } else if(ad.getString(Configs.keyStatus).equals(Configs.labelSex)){
                                                        optionsButton.setBackgroundResource(R.drawable.lanaheartsexofull);
                                                    } else if(ad.getString(Configs.keyStatus).equals(Configs.labelExit)){
                                                        optionsButton.setBackgroundResource(R.drawable.lanaheartsalirfull);
                                                    } else if(ad.getString(Configs.keyStatus).equals(Configs.labelDate)){
                                                        optionsButton.setBackgroundResource(R.drawable.lanaheartnoviarfull);
                                                    } else if(ad.getString(Configs.keyStatus).equals(Configs.labelWalk)){
                                                        optionsButton.setBackgroundResource(R.drawable.lanaheartpasearfull);
                                                    } else if(ad.getString(Configs.keyStatus).equals(Configs.labelAnything)){
                                                        optionsButton.setBackgroundResource(R.drawable.lanaheartloqueseafull);
                                                    } else if(ad.getString(Configs.keyStatus).equals(Configs.labelExplore)){
                                                        optionsButton.setBackgroundResource(R.drawable.lanaheartexplorarfull);
                                                    }

                                                    // Adds one to the numeric field under keyLikesList
                                                    // on the current user, counting likes given.
                                                    currentUser.increment(Configs.keyLikesList, 1);
                                                    // Appends the viewed user's id to the current user's
                                                    // liked list, creating the list when the field is
                                                    // absent; bindAd later reads this list to choose a
                                                    // filled heart.
                                                    List listLike = currentUser.getList(Configs.keyLikedByList);
                                                    if(listLike != null) {
                                                        listLike = currentUser.getList(Configs.keyLikedByList);
                                                        listLike.add(ad.getObjectId());
                                                        currentUser.put(Configs.keyLikedByList, listLike);
                                                    } else {
                                                        listLike = new ArrayList();
                                                        listLike.add(ad.getObjectId());
                                                        currentUser.put(Configs.keyLikedByList, listLike);
                                                    }
                                                    // Saved without a callback, so the flow does not
                                                    // wait for this write and its outcome is not
                                                    // reported.
                                                    currentUser.saveInBackground();
                                                    // Looks up the viewed user's aggregate like record
                                                    // in the Likes class, keyed by the user pointer.
                                                    ParseQuery<ParseObject> likesQuery = ParseQuery.getQuery(Configs.classLikes);
                                                    likesQuery.whereEqualTo(Configs.keyUserCurrent, ad);
                                                    likesQuery.findInBackground(new FindCallback<ParseObject>() {
                                                        @Override
                                                        public void done(List<ParseObject> objects, ParseException e) {
                                                            if (e == null) {
                                                                // No record yet: a new one starts with count 1 and a
                                                                // liked-by list holding only the current user's id.
                                                                // A new object has no list, so the else branch runs.
                                                                if (objects.size() == 0) {
                                                                    ParseObject like = new ParseObject(Configs.classLikes);
                                                                    like.put(Configs.keyUserCurrent, ad);
                                                                    like.increment(Configs.keyLikesList, 1);
                                                                    List listLikes = like.getList(Configs.keyLikedByList);
                                                                    if(listLikes != null) {
                                                                        listLikes = like.getList(Configs.keyLikedByList);
                                                                        listLikes.add(currentUser.getObjectId());
                                                                        like.put(Configs.keyLikedByList, listLikes);
                                                                    } else {
                                                                        listLikes = new ArrayList();
                                                                        listLikes.add(currentUser.getObjectId());
                                                                        like.put(Configs.keyLikedByList, listLikes);
                                                                    }
                                                                    like.saveInBackground();

                                                                } else {
                                                                    // Every matching record is updated, not just the
                                                                    // first. For example, a record with count 4 and two
                                                                    // ids becomes count 5 with three ids.
                                                                    for (ParseObject record : objects) {
                                                                        record.increment(Configs.keyLikesList, 1);
                                                                        List listLikes = record.getList(Configs.keyLikedByList);
                                                                        if(listLikes != null) {
                                                                            listLikes = record.getList(Configs.keyLikedByList);
                                                                            listLikes.add(currentUser.getObjectId());
                                                                            record.put(Configs.keyLikedByList, listLikes);
                                                                        } else {
                                                                            listLikes = new ArrayList();
                                                                            listLikes.add(currentUser.getObjectId());
                                                                            record.put(Configs.keyLikedByList, listLikes);
                                                                        }
                                                                        record.saveInBackground();
                                                                    }
                                                                }
                                                            } else {
                                                                // This error path prints the trace and stores a
                                                                // crash report but shows no dialog.
                                                                e.printStackTrace();
                                                                ParseObject object = new ParseObject(Configs.classCrashReports);
                                                                object.put(Configs.keyPage, "AdDetailsActivity");
                                                                object.put(Configs.keyMensajeCrash, e.getMessage());
                                                                object.saveInBackground();
                                                            }
                                                        }
                                                    });
                                                    // The cloud function "pushAndroid" receives the
                                                    // viewed user's id under "someKey" and the
                                                    // notification text under "data".
                                                    Map<String, String> params = new HashMap<String, String>();
                                                    params.put("someKey", ad.getObjectId());
                                                    params.put("data", "Tenés una nueva solicitud. ¡Hay alguien que quiere compartir un plan con vos!");
                                                    ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                                                        public void done(String success, ParseException e) {
                                                            if (e == null) {
                                                                // Success is only logged, with the recipient's
                                                                // username and the message text.
                                                                Log.i("log-", "PUSH SENT TO: " + ad.getString(Configs.keyUsername) + "\nMESSAGE: Tenés una nueva solicitud. ¡Hay alguien que quiere compartir un plan con vos!");
                                                            } else {
                                                                Configs.showErrorDialog(e.getMessage(), AdDetailsActivity.this);
                                                                ParseObject object = new ParseObject(Configs.classCrashReports);
                                                                object.put(Configs.keyPage, "AdDetailsActivity");
                                                                object.put(Configs.keyMensajeCrash, e.getMessage());
                                                                object.saveInBackground();
                                                            }
                                                        }
                                                    });
                                                    // Activity entry owned by the viewed user, with the
                                                    // current user as the other party and type "LIKE".
                                                    ParseObject activity = new ParseObject(Configs.classActivity);
                                                    activity.put(Configs.keyCurrUserActivity, ad);
                                                    activity.put(Configs.keyOtherUser, currentUser);
                                                    activity.put(Configs.keyText, "Someone likes you");
                                                    activity.put(Configs.keyType, "LIKE");
                                                    activity.saveInBackground();

                                                    // The screen closes right after starting these
                                                    // background calls without waiting for them; their
                                                    // callbacks run later.
                                                    finish();

                                                } else {
                                                    // A failed relation save shows the error and stores
                                                    // a crash report; no counters, push or activity
                                                    // entry follow.
                                                    Configs.showErrorDialog(e.getMessage(), AdDetailsActivity.this);
                                                    ParseObject object = new ParseObject(Configs.classCrashReports);
                                                    object.put(Configs.keyPage, "AdDetailsActivity");
                                                    object.put(Configs.keyMensajeCrash, e.getMessage());
                                                    object.saveInBackground();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // A failed duplicate check aborts the like before anything is
                                    // written, apart from the crash report.
                                    Configs.showErrorDialog(e.getMessage(), AdDetailsActivity.this);
                                    ParseObject object = new ParseObject(Configs.classCrashReports);
                                    object.put(Configs.keyPage, "AdDetailsActivity");
                                    object.put(Configs.keyMensajeCrash, e.getMessage());
                                    object.saveInBackground();
                                }
                            }
                        });
                    } else {
                        // Users without a username go through the wizard instead of liking.
                        startActivity(new Intent(AdDetailsActivity.this, WizardActivity.class));
                    }
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Set outside the try block, so the back arrow still closes the screen when the fetch in
        // onCreate fails.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Loads the viewed user's active interest records and shows them in the grid, hiding the
     * interest section when there are none.
     */
    void loadInterests() {
        // Matches records in the interest history class that point at the viewed user and have the
        // active flag set to true.
        ParseQuery query = ParseQuery.getQuery(Configs.classHistorialInterest);
        query.whereEqualTo(Configs.keyCurrUserInterest, ad);
        query.whereEqualTo(Configs.keyActiveInterest, true);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException error) {
                if (error == null) {
                    interests = objects;
                    // An empty result hides the whole interest section; the adapter is still
                    // attached and reports zero cells.
                    if (interests.size() == 0) {
                        interestLayout.setVisibility(View.GONE);
                    } else {
                        interestLayout.setVisibility(View.VISIBLE);
                    }
                    // Attached only after interests is assigned, since the adapter reads that
                    // field directly.
                    GridView gridView = findViewById(R.id.grid_view_image_text);
                    gridView.setAdapter(new InterestAdapter(AdDetailsActivity.this, interests));
                } else {
                    Configs.showErrorDialog(error.getMessage(), AdDetailsActivity.this);
                    // The progress dialog is dismissed only when one exists.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                    crashReport.put(Configs.keyPage, "AdDetailsActivity");
                    crashReport.put(Configs.keyMensajeCrash, error.getMessage());
                    crashReport.saveInBackground();
                }
            }
        });
    }

    /**
     * Grid adapter that reads its rows from the enclosing activity's interests field and colours
     * each cell by the viewed user's status.
     */
    class InterestAdapter extends BaseAdapter {

        private Context context;

        public InterestAdapter(Context context, List<ParseObject> list) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The cell count comes from the activity's interests field.
            return interests.size();
        }

        @Override
        public Object getItem(int i) {
            return interests.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled cell is reused as-is, and a new one is inflated only when the grid
            // supplies none.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_interest, null);
            }
            final ParseObject object = interests.get(i);
            view.setBackgroundResource(R.drawable.rounded_interest);

            // Cell colour follows the ad owner's current status
            if(ad.getString(Configs.keyStatus).equals(Configs.labelTrain)){
                view.setBackgroundColor(getResources().getColor(R.color.colorentrenar));
            } else if(ad.getString(Configs.keyStatus).equals(Configs.labelSex)){
                view.setBackgroundColor(getResources().getColor(R.color.colorsexo));
            } else if(ad.getString(Configs.keyStatus).equals(Configs.labelExit)){
                view.setBackgroundColor(getResources().getColor(R.color.colorsalir));
            } else if(ad.getString(Configs.keyStatus).equals(Configs.labelDate)){
                view.setBackgroundColor(getResources().getColor(R.color.colornoviar));
            } else if(ad.getString(Configs.keyStatus).equals(Configs.labelWalk)){
                view.setBackgroundColor(getResources().getColor(R.color.colorpasear));
            } else if(ad.getString(Configs.keyStatus).equals(Configs.labelAnything)){
                view.setBackgroundColor(getResources().getColor(R.color.colorloquesea));
            } else if(ad.getString(Configs.keyStatus).equals(Configs.labelExplore)){
                view.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
            }else{
                // A status matching none of the seven labels gets the same colour as
                // labelAnything.
                view.setBackgroundColor(getResources().getColor(R.color.colorloquesea));
            }

            Button btn = view.findViewById(R.id.nameInterestbtn);

            // The cell's label is the string stored under keyInterestPointer on the interest
            // record.
            btn.setText(object.getString(Configs.keyInterestPointer));

            return view;
        }
    }


    /**
     * Fills the photo pager, name and age, status text, status-themed colours, heart state and bio
     * from the fetched user record.
     */
    void bindAd() {
        // The pager adapter is built from the whole user record, and a tapped image's name is
        // forwarded to openImage.
        imageAdapter = new ImagePagerAdapter(ad, new ImagePagerAdapter.ImageClickListener() {
            @Override
            public void onImageClick(String imageName) {
                openImage(imageName);
            }
        });
        imagePager.setAdapter(imageAdapter);
        imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Only pages 0 to 2 have an indicator image, so later pages keep whichever
                // indicator was last shown.
                if (position < dotDrawables.length) {
                    dotsView.setImageResource(dotDrawables[position]);
                }

            }
        });
        titleView.setTypeface(Configs.titilliumRegular);
        // Shows the first word of the full name followed by the age: "first second" with age 30
        // becomes "first,  30". Splitting an empty name yields one empty token, so only the comma
        // and age remain.
        int age = ad.getInt(Configs.keyAgeReal);
        String[] name = ad.getString(Configs.keyFullName).split(" ");
        String firstName = name[0];
        titleView.setText(firstName + ",  " + age);

        // The free-text status line is shown as stored under keyEstadoText.
        TextView textview = findViewById(R.id.textviewcurrentstatus);
        textview.setText(ad.getString(Configs.keyEstadoText));

        // The current user's liked list decides whether the heart starts filled or empty.
        ParseObject currentUser = ParseUser.getCurrentUser();

        // Each of the seven status labels picks a matching back-arrow drawable, comment-button and
        // toolbar colour, and heart drawable. A status matching none of them leaves these views as
        // the layout defines them.
        if (ad.getString(Configs.keyStatus).equals(Configs.labelTrain)){

            backView.setBackground(getResources().getDrawable(R.drawable.lanabackentrenar));
        commentButton.setBackgroundColor(getResources().getColor(R.color.colorentrenar));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorentrenar));
            // A user who has never liked anyone has no list, which gives the empty heart, as does
            // a list without this user's id.
            if(currentUser.getList(Configs.keyLikedByList) != null) {
                if (currentUser.getList(Configs.keyLikedByList).contains(ad.getObjectId())) {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartentrenarfull);
                } else {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartentrenar);
                }
            } else {
                optionsButton.setBackgroundResource(R.drawable.lanaheartentrenar);
            }

        } else if (ad.getString(Configs.keyStatus).equals(Configs.labelSex)){
            backView.setBackground(getResources().getDrawable(R.drawable.lanabacksexo));
            commentButton.setBackgroundColor(getResources().getColor(R.color.colorsexo));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorsexo));
            if(currentUser.getList(Configs.keyLikedByList) != null) {
                if (currentUser.getList(Configs.keyLikedByList).contains(ad.getObjectId())) {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartsexofull);
                } else {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartsexo);
                }
            } else {
                optionsButton.setBackgroundResource(R.drawable.lanaheartsexo);
            }
        } else if (ad.getString(Configs.keyStatus).equals(Configs.labelExit)){
            backView.setBackground(getResources().getDrawable(R.drawable.lanabacksalir));
            commentButton.setBackgroundColor(getResources().getColor(R.color.colorsalir));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorsalir));
            if(currentUser.getList(Configs.keyLikedByList) != null) {
                if (currentUser.getList(Configs.keyLikedByList).contains(ad.getObjectId())) {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartsalirfull);
                } else {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartsalir);
                }
            } else {
                optionsButton.setBackgroundResource(R.drawable.lanaheartsalir);
            }
        } else if (ad.getString(Configs.keyStatus).equals(Configs.labelDate)){
            backView.setBackground(getResources().getDrawable(R.drawable.lanabacknoviar));
            commentButton.setBackgroundColor(getResources().getColor(R.color.colornoviar));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colornoviar));

            if(currentUser.getList(Configs.keyLikedByList) != null) {
                if (currentUser.getList(Configs.keyLikedByList).contains(ad.getObjectId())) {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartnoviarfull);
                } else {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartnoviar);
                }
            } else {
                optionsButton.setBackgroundResource(R.drawable.lanaheartnoviar);
            }
        } else if (ad.getString(Configs.keyStatus).equals(Configs.labelWalk)){
            backView.setBackground(getResources().getDrawable(R.drawable.lanabackpasear));
            commentButton.setBackgroundColor(getResources().getColor(R.color.colorpasear));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorpasear));
            if(currentUser.getList(Configs.keyLikedByList) != null) {
                if (currentUser.getList(Configs.keyLikedByList).contains(ad.getObjectId())) {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartpasearfull);
                } else {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartpasear);
                }
            } else {
                optionsButton.setBackgroundResource(R.drawable.lanaheartpasear);
            }
        } else if (ad.getString(Configs.keyStatus).equals(Configs.labelAnything)){
            backView.setBackground(getResources().getDrawable(R.drawable.lanabackloquesea));
            commentButton.setBackgroundColor(getResources().getColor(R.color.colorloquesea));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorloquesea));
            if(currentUser.getList(Configs.keyLikedByList) != null) {
                if (currentUser.getList(Configs.keyLikedByList).contains(ad.getObjectId())) {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartloqueseafull);
                } else {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartloquesea);
                }
            } else {
                optionsButton.setBackgroundResource(R.drawable.lanaheartloquesea);
            }
        } else if (ad.getString(Configs.keyStatus).equals(Configs.labelExplore)){
            backView.setBackground(getResources().getDrawable(R.drawable.lanabackexplorar));
            commentButton.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorexplorar));
            if(currentUser.getList(Configs.keyLikedByList) != null) {
                if (currentUser.getList(Configs.keyLikedByList).contains(ad.getObjectId())) {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartexplorarfull);
                } else {
                    optionsButton.setBackgroundResource(R.drawable.lanaheartexplorar);
                }
            } else {
                optionsButton.setBackgroundResource(R.drawable.lanaheartexplorar);
            }
        }
        descriptionView.setTypeface(Configs.titilliumRegular);
        // An empty bio hides the whole bio section; otherwise the bio text is shown.
        if (ad.getString(Configs.keyAboutMe).equals("")){
            bioLayout.setVisibility(View.GONE);
        }else{
            descriptionView.setText(ad.getString(Configs.keyAboutMe));
        }
    }

    /**
     * Opens the full-screen preview with the tapped image's name and the viewed user's id.
     */
    void openImage(String name) {
        Intent intent = new Intent(this, FullScreenPreview.class);
        Bundle bundle = new Bundle();
        bundle.putString("imageName", name);
        bundle.putString("objectID", ad.getObjectId());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}

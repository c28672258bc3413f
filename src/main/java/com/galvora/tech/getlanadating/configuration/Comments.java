/*
 * Shows the comments on one People record and lets the current user add one. onCreate builds a
 * pointer from the "objectID" extra and fetches it synchronously. Only if that succeeds does it
 * set the title, load comments and wire the send and refresh buttons; a ParseException skips all
 * of that and shows an error. Sending saves a Comments object, then fetches the record's owner,
 * calls the "pushAndroid" cloud function, increments the record's comment counter, saves an
 * Activity object and reloads the list. loadComments replaces commentArray, which CommentAdapter
 * reads for its count, items and rows.
 */
package com.galvora.tech.getlanadating.configuration;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;

import java.util.HashMap;
import java.util.List;

public class Comments extends AppCompatActivity {

    TextView adNameText;
    EditText commentEditText;
    ListView commentsList;

    /**
     * A pointer to the People record, built in onCreate. Every later query and save targets it.
     */
    ParseObject adObject;
    /**
     * Replaced on every successful load. The adapter and the item click listener both index it.
     */
    List<ParseObject> commentArray;

    /**
     * Needs commentEditText, which is assigned in onCreate, for the window token.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        adNameText = findViewById(R.id.commAdNameTxt);
        adNameText.setTypeface(Configs.titilliumRegular);

        commentEditText = findViewById(R.id.commCommentEditText);
        commentEditText.setTypeface(Configs.titilliumRegular);

        commentsList = findViewById(R.id.commListView);


        Bundle extras = getIntent().getExtras();
        // Requires the starting intent to carry extras with an "objectID" string. getExtras()
        // returns null without extras, and this line would then throw.
        String adObjectId = extras.getString("objectID");
        // Creates a pointer only; no network call happens until the fetch below.
        adObject = ParseObject.createWithoutData(Configs.classPeople, adObjectId);

        // Fetch the AD Object
        try {
            // A blocking fetch on the calling thread. A ParseException jumps to the catch below,
            // which skips the title, the comment load and both button listeners.
            ParseObject fetchedAd = adObject.fetchIfNeeded();
            fetchedAd.getParseObject(Configs.classPeople);
            // Set the values/text
            adNameText.setText(adObject.getString(Configs.keyTitle));


            // Runs only after the record is fetched, because the query filters on adObject.
            loadComments();

            Button send = findViewById(R.id.commSendButt);
            send.setTypeface(Configs.titilliumSemibold);

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // matches("") is true only for an empty string. Whitespace such as "  " passes
                    // and is saved as a comment.
                    if (commentEditText.getText().toString().matches("")) {
                        Configs.showErrorDialog("You must type something!", Comments.this);
                    } else {
                        hideKeyboard();
                        // The progress dialog is dismissed on every later path: when the comment
                        // save or the owner fetch fails, when the push fails, and after the
                        // activity record save.
                        Configs.showProgressDialog("Please wait..", Comments.this);
                        // The comment links the current user and the record and stores the typed
                        // text. The text is read from the field again here, so edits made after
                        // the check would be included.
                        final ParseObject comment = new ParseObject(Configs.classComments);
                        final ParseUser currentUser = ParseUser.getCurrentUser();
                        comment.put(Configs.keyUserPointerComment, currentUser);
                        comment.put(Configs.keyAdPointer, adObject);
                        comment.put(Configs.keyComment, commentEditText.getText().toString());
                        comment.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    final ParseUser currentUser = ParseUser.getCurrentUser();

                                    // The owner is reached through the record's user pointer,
                                    // which is fetched only if its data is missing.
                                    adObject.getParseObject(Configs.keyUserPointer).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(final ParseObject sellerUser, ParseException e) {
                                            if (e != null) {
                                                Configs.dismissProgress();
                                                Configs.showErrorDialog(e.getMessage(), Comments.this);
                                                return;
                                            }
                                            // For example, user "user1" commenting on a record
                                            // titled "Bike" yields "@user1 commented your Ad:
                                            // 'Bike'". The same text goes to the push and to the
                                            // activity record.
                                            final String message = "@" + currentUser.getString(Configs.keyUsername)
                                                    + " commented your Ad: '" + adObject.getString(Configs.keyTitle) + "'";

                                            HashMap<String, String> infoMap = new HashMap<String, String>();
                                            // Sent to the cloud function as parameters: "someKey"
                                            // carries the owner's objectId and "data" carries the
                                            // message.
                                            infoMap.put("someKey", sellerUser.getObjectId());
                                            infoMap.put("data", message);
                                            // Runs alongside the counter save and the activity
                                            // save, not before them. A push failure dismisses the
                                            // dialog and shows an error, but the steps below still
                                            // run.
                                            ParseCloud.callFunctionInBackground("pushAndroid", infoMap, new FunctionCallback<String>() {
                                                @Override
                                                public void done(String success, ParseException e) {
                                                    if (e == null) {
                                                        Log.i("log-", "PUSH SENT TO: " + sellerUser.getString(Configs.keyUsername) + "\nMESSAGE: " + message);
                                                    } else {
                                                        Configs.dismissProgress();
                                                        Configs.showErrorDialog(e.getMessage(), Comments.this);
                                                    }
                                                }
                                            });

                                            // Parse increment is applied atomically on the server,
                                            // so concurrent commenters do not overwrite each
                                            // other's count. The save has no callback, so its
                                            // failure is not reported.
                                            adObject.increment(Configs.keyComments, 1);
                                            adObject.saveInBackground();

                                            final ParseObject activity = new ParseObject(Configs.classActivity);
                                            // Stores the owner as the activity's current-user
                                            // field and the commenter as the other user.
                                            activity.put(Configs.keyCurrUserActivity, sellerUser);
                                            activity.put(Configs.keyOtherUser, ParseUser.getCurrentUser());
                                            activity.put(Configs.keyText, message);
                                            // The callback ignores its exception: the dialog is
                                            // dismissed, the list reloaded and the input cleared
                                            // whether or not the save succeeded.
                                            activity.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    Configs.dismissProgress();
                                                    loadComments();
                                                    commentEditText.setText("");
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Configs.dismissProgress();
                                    Configs.showErrorDialog(e.getMessage(), Comments.this);
                                }
                            }
                        });

                    }
                }
            });

            Button refreshButt = findViewById(R.id.commRefreshButt);
            refreshButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // Reloads from the server, which picks up comments added by other users since
                    // the last load.
                    loadComments();
                }
            });

        } catch (ParseException e) {
            e.printStackTrace();
            Configs.showErrorDialog(e.getMessage(), Comments.this);
        }

        // BACK
        Button backButt = findViewById(R.id.commBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows its own progress dialog, so calling it after another dismiss still leaves a dialog
     * until this query returns.
     */
    void loadComments() {
        Configs.showProgressDialog("Please wait...", Comments.this);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classComments);
        query.whereEqualTo(Configs.keyAdPointer, adObject);
        // Newest comments first, ordered by the keyCreatedAtSnapshot field rather than Parse's
        // built-in createdAt.
        query.orderByDescending(Configs.keyCreatedAtSnapshot);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    commentArray = objects;
                    Configs.dismissProgress();
                    // A new adapter is installed on each load. It reads commentArray, which was
                    // assigned just above.
                    commentsList.setAdapter(new CommentAdapter(Comments.this, commentArray));
                    commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ParseObject object = commentArray.get(position);
                            object.getParseObject(Configs.keyUserPointerComment).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                public void done(ParseObject user, ParseException e) {

                                }
                            });
                        }
                    });

                } else {
                    Configs.dismissProgress();
                    Configs.showErrorDialog(e.getMessage(), Comments.this);
                }
            }
        });
    }

    /**
     * Rows for commentArray. The adapter reads the outer field, not a copy.
     */
    class CommentAdapter extends BaseAdapter {
        private Context context;

        public CommentAdapter(Context context, List<ParseObject> arr) {
            this.context = context;
        }

        public int getCount() {
            return commentArray.size();
        }

        public Object getItem(int position) {
            return commentArray.get(position);
        }

        public long getItemId(int position) {
            // The id is the position.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_comment, null);
            }

            final ParseObject object = commentArray.get(position);
            // Only a pointer. The commenter's fields are read after the fetch below completes.
            ParseObject userObject = object.getParseObject(Configs.keyUserPointerComment);

            final View finalView = convertView;
            // The tag records which comment this row now shows. The callback compares it by
            // identity before drawing.
            finalView.setTag(object);

            // The row is filled only after the commenter is fetched. A recycled row shows its
            // previous comment until then, and a late fetch for the comment it showed before
            // leaves it alone.
            userObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject user, ParseException e) {
                    if (e != null) {
                        // Each row whose fetch fails shows its own dialog, so several failures can
                        // stack several dialogs.
                        Configs.showErrorDialog(e.getMessage(), Comments.this);
                        return;
                    }
                    if (finalView.getTag() != object) {
                        return;
                    }
                    TextView usernameTxt = finalView.findViewById(R.id.cCommUsernameTxt);
                    usernameTxt.setTypeface(Configs.titilliumSemibold);
                    usernameTxt.setText(user.getString(Configs.keyUsername));

                    ImageView profImg = finalView.findViewById(R.id.cCommAvatarImg);
                    Configs.loadParseImage(profImg, user, Configs.keyAvatar);

                    TextView commentTxt = finalView.findViewById(R.id.cCommCommentTxt);
                    commentTxt.setTypeface(Configs.titilliumRegular);
                    commentTxt.setText(object.getString(Configs.keyComment));

                    TextView timeTxt = finalView.findViewById(R.id.cCommDateTxt);
                    timeTxt.setTypeface(Configs.titilliumRegular);
                    // Uses Parse's createdAt for the shown time, while the list order comes from
                    // keyCreatedAtSnapshot.
                    String ago = Configs.formatTimeAgo(object.getCreatedAt());
                    timeTxt.setText(ago);
                }
            });
            // Returned before the fetch completes. Its fields are filled in place later.
            return convertView;
        }
    }

}

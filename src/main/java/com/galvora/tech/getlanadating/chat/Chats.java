/*
 * Lists the chats the current Parse user takes part in, most recently updated first, and opens the
 * conversation with the other participant when a row is tapped. Each time the screen starts,
 * onStart hides the empty-state layout and calls loadChats. loadChats queries the chats class in
 * the background, stores the result in chatList, and installs ChatAdapter and a row click
 * listener, both of which read chatList. Each row fetches both participant users in turn, then
 * fills in the counterpart's name, avatar, date label and decrypted last message. A failed query
 * shows an error dialog and saves a crash report object.
 */
package com.galvora.tech.getlanadating.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.ads.activities.AdDetailsActivity;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class Chats extends AppCompatActivity {

    /**
     * Created and titled once in onCreate. Each loadChats call sets its message and shows it, and
     * the query callback dismisses it on success and on failure.
     */
    ProgressDialog progressDialog;
    /**
     * Null until the first query succeeds, then replaced on every successful load. The adapter's
     * count, items and rows and the click listener's position lookup all index this same list.
     */
    List<ParseObject> chatList;
    /**
     * Looked up in onStart before the query starts, because the query callback switches its
     * visibility.
     */
    private RelativeLayout noResultsLayout;


    /**
     * Must run before hideNoResults and before any query callback, since both dereference
     * noResultsLayout. onStart keeps that order.
     */
    private void findNoResultsLayout() {
        noResultsLayout = findViewById(R.id.alNoResultsLayout);
    }

    private void hideNoResults() {
        noResultsLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);
        // Locks the screen to portrait, so rotation never recreates the activity or restarts the
        // load.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Configured once here; loadChats sets only the message before showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setIndeterminate(false);
        progressDialog.setIcon(R.drawable.logo);



        TextView noDataTxt = findViewById(R.id.alNoSearchTxt);

        noDataTxt.setTypeface(Configs.heavitasFont);

        TextView exploreTxt = findViewById(R.id.exploratxt);
        exploreTxt.setTypeface(Configs.heavitasFont);


        TextView safeTxt = findViewById(R.id.segurotxt);
        safeTxt.setTypeface(Configs.heavitasFont);


        Button backButt = findViewById(R.id.chBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to the activity that started it.
                finish();
            }
        });




        ImageView logoButt = findViewById(R.id.btnlogo);
        logoButt.setOnClickListener(v -> {
            // Opens Dating on top of this screen without clearing the back stack, so Back returns
            // here.
            startActivity(new Intent(Chats.this, Dating.class));

        });



    }

    /**
     * Runs on every return to the screen, for example after leaving InboxActivity, so the list is
     * queried again and the updated-at ordering reflects new messages.
     */
    @Override
    protected void onStart() {
        super.onStart();

        findNoResultsLayout();
        hideNoResults();

        // The layout lookup on the line above must come first, because the callback reads
        // noResultsLayout.
        loadChats();
    }

    void loadChats() {
        progressDialog.setMessage("Por favor espere...");
        progressDialog.show();

        // The query requires a logged-in user: ParseUser.getCurrentUser() is dereferenced on the
        // next lines.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classChats);
        // Loads the included pointer in the same response instead of with a separate fetch.
        query.include(Configs.keyIncludedChatPointer);
        // whereContains is a substring match, so a chat matches whenever its id string contains
        // the current user's objectId anywhere in it.
        query.whereContains(Configs.keyChatId, ParseUser.getCurrentUser().getObjectId());
        // Newest activity first, so a chat with a fresh message moves to the top of the list.
        query.orderByDescending(Configs.keyUpdatedAt);




        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> chats, ParseException e) {
                if (e == null) {
                    chatList = chats;
                    progressDialog.dismiss();


                    // An empty result shows the no-results layout. Otherwise it is made INVISIBLE,
                    // which still reserves its space, unlike the GONE set in onStart.
                    if (chatList.size() == 0) {

                        noResultsLayout.setVisibility(View.VISIBLE);
                    } else {

                        noResultsLayout.setVisibility(View.INVISIBLE);
                    }

                    ListView lv = findViewById(R.id.chatsListView);
                    // A new adapter is installed on each load. It reads the chatList field, which
                    // was assigned above.
                    lv.setAdapter(new ChatAdapter(Chats.this, chatList));

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            // The position indexes chatList, the same list the adapter displays,
                            // so the tapped row and the opened chat agree.
                            final ParseObject object = chatList.get(position);

                            ParseUser user1 = object.getParseUser(Configs.keyUserPointerChat);

                            // Both participants are fetched one after the other. If either fetch
                            // fails, an error dialog shows and nothing is opened.
                            user1.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                public void done(final ParseUser obj1, ParseException e) {
                                    if (e != null) {
                                        Configs.showErrorDialog(e.getMessage(), Chats.this);
                                        return;
                                    }
                                    ParseUser user2 = object.getParseUser(Configs.keyOtherUserChat);
                                    user2.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                        public void done(ParseUser obj2, ParseException e) {
                                            if (e != null) {
                                                Configs.showErrorDialog(e.getMessage(), Chats.this);
                                                return;
                                            }
                                            ParseUser user = ParseUser.getCurrentUser();
                                            // The block list is read from the participant who is
                                            // not the current user.
                                            ParseUser other = obj1.getObjectId().equals(user.getObjectId()) ? obj2 : obj1;
                                            // Holds objectIds blocked by the other participant. A
                                            // missing field returns null and counts as not
                                            // blocked.
                                            List<String> arr = other.getList(Configs.keyHasBlocked);
                                            if (arr != null && arr.contains(user.getObjectId())) {
                                                Configs.showErrorDialog("Lo siento, " + other.getString(Configs.keyFullName) + "2131755088", Chats.this);
                                            } else {
                                                Intent intent = new Intent(Chats.this, InboxActivity.class);
                                                Bundle extras = new Bundle();
                                                // String.matches treats the objectId as a regex. For
                                                // plain alphanumeric ids this works as equality. If
                                                // obj1 is the current user, obj2's id is passed.
                                                // Otherwise obj1's id is passed. Either way this is
                                                // the same participant as other.
                                                if (obj1.getObjectId().matches(ParseUser.getCurrentUser().getObjectId())) {
                                                    extras.putString("sellerObjectID", obj2.getObjectId());
                                                } else {
                                                    extras.putString("sellerObjectID", obj1.getObjectId());
                                                }

                                                intent.putExtras(extras);
                                                // InboxActivity receives only the counterpart's
                                                // objectId under the "sellerObjectID" key.
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });

                } else {
                    // On failure the dialog is dismissed and nothing is installed, so a previously
                    // shown list and adapter stay in place.
                    Configs.showErrorDialog(e.getMessage(), Chats.this);
                    progressDialog.dismiss();
                    // Save the error from parse
                    ParseObject crashObject = new ParseObject(Configs.classCrashReports);
                    crashObject.put(Configs.keyPage, "ChatsActivity");
                    crashObject.put(Configs.keyMensajeCrash, e.getMessage());
                    // Saved without a callback, so a failure to store the report is not surfaced.
                    crashObject.saveInBackground();
                }
            }
        });
    }


    /**
     * Rows for chatList. Count, items and row contents come from the outer activity's chatList
     * field.
     */
    class ChatAdapter extends BaseAdapter {
        private Context context;

        public ChatAdapter(Context context, List<ParseObject> arr) {
            this.context = context;
        }

        public int getCount() {
            // Equals chatList.size(). The adapter is only created after chatList is assigned, so
            // it is non-null here.
            return chatList.size();
        }

        public Object getItem(int position) {
            return chatList.get(position);
        }

        public long getItemId(int position) {
            // The id is the position, as the click listener expects.
            return position;
        }

        /**
         * Returns the row at once, and its contents arrive later through up to three background
         * calls: user fetch, other-user fetch and avatar download. The row tag lets late callbacks
         * detect that the row was recycled for another chat.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Layout called cell_chats
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent. The ListView attaches and sizes the returned row
                // itself.
                convertView = inflater.inflate(R.layout.cell_chats, null);
            }

            // Retrieve the info from Parse --> 1. Chat, 2. User objects (from-user, to-user)
            final ParseObject chat = chatList.get(position);
            // This pointer and the other-user pointer are both fetched before anything is drawn,
            // because the row needs to know which of them is the current user.
            final ParseObject user_1 = chat.getParseObject(Configs.keyUserPointerChat);
            final View finalView = convertView;
            // The row is bound only while it still shows this chat: a recycled row gets a new tag.
            finalView.setTag(chat);

            // Start the Queries
            user_1.fetchIfNeededInBackground(
                    new GetCallback<ParseObject>() {
                        public void done(final ParseObject object, ParseException e) {
                            // If the first fetch fails, the row is left with whatever it showed
                            // before, either blank or a recycled chat.
                            if (e != null) return;
                            final ParseObject user_2 = chat.getParseObject(Configs.keyOtherUserChat);
                            user_2.fetchIfNeededInBackground(
                                    new GetCallback<ParseObject>() {
                                        public void done(final ParseObject otherUser, ParseException e) {
                                            if (e != null || finalView.getTag() != chat) return;
                                            // When the user pointer is the current user, the row
                                            // shows the other-user participant (otherUser).
                                            // Otherwise it shows the user pointer. Either way the
                                            // counterpart is displayed.
                                            if (object.getObjectId().matches(ParseUser.getCurrentUser().getObjectId())) {
                                                CircleImageView imgLogo = finalView.findViewById(R.id.cchatsAdImg);
                                                // Takes the avatar file from otherUser, the
                                                // counterpart, because in this branch the user
                                                // pointer is the current user.
                                                ParseFile imageFile = (ParseFile) otherUser.get(Configs.keyAvatar);

                                                // The avatar is optional; with none, the image view
                                                // shows the logo. decodeByteArray returns null
                                                // for undecodable bytes, so the bitmap is set only
                                                // on a successful decode.
                                                imgLogo.setImageResource(R.drawable.logo);
                                                if (imageFile!= null){
                                                    imageFile.getDataInBackground(new GetDataCallback() {
                                                        @Override
                                                        public void done(byte[] data, ParseException e) {
                                                            // The tag is checked again because the download can
                                                            // finish after the row has been recycled. A stale
                                                            // image then does not overwrite the new chat's row.
                                                            if (e == null && finalView.getTag() == chat) {
                                                                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                                if(bmp!= null)
                                                                    imgLogo.setImageBitmap(bmp);
                                                            }
                                                        }
                                                    });
                                                }


                                                // The listener is set again on each bind, so a
                                                // recycled row opens the counterpart of the chat it
                                                // now shows. AdDetailsActivity receives that user's
                                                // objectId as "objectID".
                                                imgLogo.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        final Intent intent = new Intent(Chats.this, AdDetailsActivity.class);
                                                        final Bundle extras = new Bundle();
                                                        extras.putString("objectID", otherUser.getObjectId());
                                                        intent.putExtras(extras);
                                                        startActivity(intent);
                                                    }
                                                });




                                                TextView dateTxt = finalView.findViewById(R.id.cchatsDateTxt);
                                                TextView titleTxt = finalView.findViewById(R.id.cchatsAdTitleTxt);
                                                // System accounts get the verified badge at the end
                                                // of the date text and a fixed "Hoy" label instead
                                                // of a relative time.
                                                if (otherUser.getBoolean(Configs.keyUserSystem)) {
                                                    titleTxt.setText(otherUser.getString(Configs.keyFullName));
                                                    dateTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.lanaverified, 0);
                                                    dateTxt.setText("Hoy");
                                                } else {

                                                    // The badge is cleared explicitly because a recycled
                                                    // row may still carry it from a system account's
                                                    // chat.
                                                    dateTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                                                    titleTxt.setText(otherUser.getString(Configs.keyFullName));
                                                    // Relative time since the chat was created, not
                                                    // since its last update, even though the list is
                                                    // ordered by update time.
                                                    dateTxt.setText(Configs.formatTimeAgo(chat.getCreatedAt()));
                                                }
                                            } else {
                                                // Mirror of the branch above, with object (the
                                                // fetched user pointer) as the counterpart shown in
                                                // the row.
                                                CircleImageView imgLogo = finalView.findViewById(R.id.cchatsAdImg);
                                                ParseFile imageFile = (ParseFile) object.get(Configs.keyAvatar);

                                                imgLogo.setImageResource(R.drawable.logo);
                                                if (imageFile != null){
                                                    imageFile.getDataInBackground(new GetDataCallback() {
                                                        @Override
                                                        public void done(byte[] data, ParseException e) {
                                                            if (e == null && finalView.getTag() == chat) {
                                                                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                                if(bmp!= null)
                                                                    imgLogo.setImageBitmap(bmp);
                                                            }
                                                        }
                                                    });
                                                }


                                                imgLogo.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        final Intent intent = new Intent(Chats.this, AdDetailsActivity.class);
                                                        final Bundle extras = new Bundle();
                                                        extras.putString("objectID", object.getObjectId());
                                                        intent.putExtras(extras);
                                                        startActivity(intent);
                                                    }
                                                });




                                                TextView titleTxt = finalView.findViewById(R.id.cchatsAdTitleTxt);
                                                TextView dateTxt = finalView.findViewById(R.id.cchatsDateTxt);
                                                if (object.getBoolean(Configs.keyUserSystem)) {
                                                    titleTxt.setText(object.getString(Configs.keyFullName));
                                                    dateTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.lanaverified, 0);
                                                    dateTxt.setText("Hoy");
                                                } else {

                                                    dateTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                                                    titleTxt.setText(object.getString(Configs.keyFullName));
                                                    dateTxt.setText(Configs.formatTimeAgo(chat.getCreatedAt()));
                                                }
                                            }

                                            // Last Message
                                            TextView lastMessTxt = finalView.findViewById(R.id.cchatsLastMessTxt);
                                            // If key derivation or decryption throws anything, the
                                            // row keeps its previous last-message text and a crash
                                            // report is saved instead.
                                            try {
                                                AesCrypto aesCrypto = new AesCrypto();
                                                // Decrypting.
                                                String secret = AesCrypto.sha256Hex(Configs.serviceSecret, 32);
                                                // The key is derived from Configs.serviceSecret
                                                // through AesCrypto.sha256Hex, and
                                                // Configs.serviceAppId is passed as the third
                                                // argument to decrypt.
                                                String decryptedText = aesCrypto.decrypt(chat.getString(Configs.keyLastMessage), secret, Configs.serviceAppId);
                                                // A decrypted value of exactly "[Picture]" marks an
                                                // image message and is shown as the localized string
                                                // instead.
                                                if (decryptedText.equals("[Picture]")) {
                                                    lastMessTxt.setText(R.string.imagenCh);
                                                } else {
                                                    lastMessTxt.setText(decryptedText);
                                                }

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                // Save in Crash Reports in case of errors while showing the last message
                                                ParseObject crashObject = new ParseObject(Configs.classCrashReports);
                                                crashObject.put(Configs.keyMensajeCrash, ex.getMessage());
                                                crashObject.put(Configs.keyPage, "CHATS_LAST_MESSAGE");
                                                crashObject.saveInBackground();
                                            }
                                        }
                                    });
                        }
                    });
            // The row is returned before any fetch completes. Its fields update in place when the
            // callbacks run.
            return convertView;
        }
    }

}

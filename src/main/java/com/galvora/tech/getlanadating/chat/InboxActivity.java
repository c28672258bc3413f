/*
 * Runs a one-to-one chat screen between the signed-in user and another user whose object id
 * arrives as the "sellerObjectID" extra. onCreate fetches that user, shows their first name and
 * age, and calls loadMessages. loadMessages queries the inbox class for both directional ids,
 * binds the result to MessageAdapter, and opens a live-query subscription that appends new rows to
 * the same messages list. Text, camera photos, gallery picks and smileys all funnel into
 * sendMessage through the shared pendingBitmap field; text is encrypted with AesCrypto before
 * saving. saveLastChat then upserts the chat summary and a cloud function sends a push. A header
 * menu reports, blocks or unblocks the user, or deletes the whole conversation.
 */
package com.galvora.tech.getlanadating.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.DeleteCallback;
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
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.SubscriptionHandling;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.configuration.ReportAdOrUserActivity;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single activity that owns all chat state; the two inner adapters read the activity's messages
 * and smileys fields directly instead of keeping their own copies.
 */
public class InboxActivity extends AppCompatActivity {

    Button sendButton, uploadPicButton, optionsButton, smileButton;
    EditText messageText;
    TextView usernameText;
    ListView inboxList;
    /**
     * currentUser is captured once, when the activity object is constructed; applyTheme and the
     * cell colouring read its status from this snapshot, while other paths call
     * ParseUser.getCurrentUser() again.
     */
    ParseUser otherUser, currentUser = ParseUser.getCurrentUser();
    ImageView previewImage;
    Bitmap smileyBitmap;
    ProgressDialog progressDialog;
    /**
     * messages is shared by MessageAdapter, the live-query callback and the delete-chat action, so
     * all three see the same list; chats holds the result of the most recent Chats lookup.
     */
    List<ParseObject> messages, smileys, chats;
    RelativeLayout categoriesLayout, topView;
    /**
     * Holds the encrypted text of the last message saved, so saveLastChat can store it as the chat
     * summary; it stays null until the first send succeeds in encrypting.
     */
    String lastMessage = null;
    /**
     * One timer per activity; it is cancelled on back and in onDestroy, and a cancelled
     * java.util.Timer rejects any further scheduling.
     */
    Timer refreshTimer = new Timer();
    /**
     * Kept as fields so onDestroy can unsubscribe the exact query that loadMessages subscribed.
     */
    ParseLiveQueryClient parseLiveQueryClient;
    ParseQuery<ParseObject> liveQuery;
    /**
     * Image waiting to be sent; a non-null value makes sendMessage attach it and replace the text
     * with the "[Picture]" marker, and a successful save resets it to null.
     */
    Bitmap pendingBitmap = null;

    /**
     * Hides the soft keyboard for the message field's window, then empties the field; called only
     * after a message saves without error.
     */
    public void clearInput() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
        messageText.setText("");
    }

    /**
     * Receives the camera or gallery result, turns it into a bitmap, and sends it immediately as
     * an image message without a separate confirm step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers return a result code other than RESULT_OK, so nothing is decoded or
        // sent in that case.
        if (resultCode == Activity.RESULT_OK) {

            Bitmap bitmap = null;
            // The camera wrote its full-size photo to photoUri (set in launchCamera), so the
            // bitmap is read back from that content URI rather than from the intent data.
            if (requestCode == cameraRequestCode) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == galleryRequestCode) {

                try {
                    // Gallery results carry the chosen content URI in the returned intent's data.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The decoded image goes through Configs.scaleBitmap with 400 before being stored, so
            // sendMessage compresses the scaled image rather than the original.
            pendingBitmap = Configs.scaleBitmap(400, bitmap);
            sendMessage();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_activity);
        // Locks the screen to portrait for this activity.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        categoriesLayout = findViewById(R.id.sellCategoriesLayout);
        topView = findViewById(R.id.inTopView);

        // The smiley panel starts hidden by pushing it down with a large top margin;
        // showCategories later sets the margin back to zero.
        hideCategories();
        // Starts the smiley query right away so the grid is filled before the smile button is
        // first pressed.
        loadSmileys();

        optionsButton = findViewById(R.id.inOptionsButt);
        uploadPicButton = findViewById(R.id.inUploadPicButt);
        smileButton = findViewById(R.id.inUploadPicButt2);
        sendButton = findViewById(R.id.inSendButt);
        sendButton.setTypeface(Configs.titilliumSemibold);

        usernameText = findViewById(R.id.inUsernameTxt);
        messageText = findViewById(R.id.inMessageTxt);
        messageText.setTypeface(Configs.titilliumRegular);

        inboxList = findViewById(R.id.inInboxListView);

        previewImage = findViewById(R.id.inImagePreview);
        // Builds fresh RelativeLayout params from the current ones with a top margin of 5000,
        // which moves the full-screen preview far down out of view; the image cells set it back to
        // 0 to show it.
        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(previewImage.getLayoutParams());
        margins.setMargins(0, 5000, 0, 0);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(margins);
        previewImage.setLayoutParams(llp);
        // Tapping the visible preview applies the same 5000 top margin again, closing it.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(previewImage.getLayoutParams());
                margins.setMargins(0, 5000, 0, 0);
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(margins);
                previewImage.setLayoutParams(llp);
            }
        });

        // Shared progress dialog; its message is set in sendMessage and it is dismissed after
        // smileys load and after each save attempt.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setIndeterminate(false);
        progressDialog.setIcon(R.drawable.logo);

        //USUARIO EN EL QUE SE CLICKEO
        String otherUserObjectID = getIntent().getExtras().getString("sellerObjectID");
        // Creates an unfetched user pointer from the id in the intent extras; its fields stay
        // empty until fetchIfNeeded below.
        otherUser = (ParseUser) ParseObject.createWithoutData(Configs.classUser, otherUserObjectID);

        try {

            // fetchIfNeeded blocks on the main thread until the user's data is present; on a
            // ParseException the name stays blank and loadMessages is never called.
            otherUser.fetchIfNeeded().getParseUser(Configs.classUser);

            // Shows only the first word of the full name plus the age, e.g. "Ana María Pérez" with
            // age 29 becomes "Ana, 29".
            String firstName = otherUser.getString(Configs.keyFullName).split(" ")[0];
            usernameText.setText(firstName + ", " + otherUser.getNumber(Configs.keyAgeReal));

            //CARGAR INFO
            loadMessages();

        } catch (ParseException prErr) {
            prErr.printStackTrace();
        }

        // Each press both reveals the smiley panel and re-runs the smiley query, replacing the
        // grid's adapter and item listener.
        smileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCategories();
                loadSmileys();
            }
        });

        // Offers camera or gallery; when the permission is missing it only requests it, so the
        // user must press the button again after granting.
        uploadPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                builder.setMessage(R.string.selecciona);
                builder.setTitle(R.string.app_name);

                builder.setPositiveButton(R.string.takepic, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // launchCamera runs only when PermissionHelper reports camera permission.
                        if (!permissions.hasCameraPermission()) {
                            permissions.requestCameraPermission();
                        } else {
                            launchCamera();
                        }
                    }
                });

                builder.setNegativeButton(R.string.desdelibrary, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // pickFromGallery runs only when PermissionHelper reports storage
                        // permission.
                        if (!permissions.hasStoragePermission()) {
                            permissions.requestStoragePermission();
                        } else {
                            pickFromGallery();
                        }
                    }
                });

                builder.setNeutralButton(R.string.cancel, null);

                builder.setIcon(R.drawable.logo);
                builder.create().show();
            }
        });

        //ENVIAR MENSAJE
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // matches("") is true only for a completely empty field; whitespace-only text
                // still goes to sendMessage.
                if (messageText.getText().toString().matches("")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                    builder.setMessage(R.string.type_your_message);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.Ok, null);

                    AlertDialog alert = builder.create();
                    alert.setIcon(R.drawable.logo);
                    alert.show();

                } else {

                    sendMessage();
                }
            }
        });

        //BOTONES DE SELECCIONAR CATEGORIA
        Button doneButt = findViewById(R.id.sellCategDoneButt);
        // The done button of the smiley panel only hides it; nothing is sent from here.
        doneButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideCategories();
            }
        });

        //USERNAME PRESIONADO

        usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The blocked list is read from the current user's hasBlocked array and the same
                // list object is edited below, then written back with put.
                ParseUser user = ParseUser.getCurrentUser();
                List<String> blockedUsers = user.getList(Configs.keyHasBlocked);

                String label;

                // The label text doubles as the branch selector in the negative-button handler, so
                // changing one literal without the other would send every tap down the unblock
                // branch.
                if (blockedUsers.contains(otherUser.getObjectId())) {
                    label = "Desbloquear";
                } else {
                    label = "Bloquear";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                builder.setMessage(R.string.selecciona);
                builder.setTitle(R.string.app_name);

                // Report opens ReportAdOrUserActivity with the other user's id and the report type
                // "Usuario".
                builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent reportAd = new Intent(InboxActivity.this, ReportAdOrUserActivity.class);

                        Bundle extras = new Bundle();
                        extras.putString("userObjectID", otherUser.getObjectId());
                        extras.putString("reportType", "Usuario");

                        reportAd.putExtras(extras);
                        startActivity(reportAd);
                    }
                });

                builder.setNegativeButton(label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Blocking appends the other user's id, saves the current user, then shows
                        // a dialog whose OK closes the chat.
                        if (label.equals("Bloquear")) {

                            // add does not check for an existing entry, but this branch is only
                            // reached when contains returned false above.
                            blockedUsers.add(otherUser.getObjectId());
                            user.put(Configs.keyHasBlocked, blockedUsers);

                            // The callback shows the confirmation whether or not the save reported
                            // an error, since e is not inspected.
                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                                    builder.setMessage(R.string.nomorechats);
                                    builder.setTitle(R.string.app_name);
                                    builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            finish();
                                        }
                                    });

                                    builder.setIcon(R.drawable.logo);

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });

                        } else {

                            // Unblocking removes the id from the same list and saves; the
                            // confirmation dialog also closes the screen.
                            blockedUsers.remove(otherUser.getObjectId());
                            user.put(Configs.keyHasBlocked, blockedUsers);

                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                                    builder.setMessage(R.string.deblockUser);
                                    builder.setTitle(R.string.app_name);
                                    builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            finish();
                                        }
                                    });

                                    builder.setIcon(R.drawable.logo);

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        }

                    }
                });

                // Delete asks for confirmation, then removes every loaded message and the chat
                // summary row.
                builder.setNeutralButton(R.string.eliminarchat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                        builder.setMessage(R.string.eliminmensaje);
                        builder.setTitle(R.string.app_name);
                        builder.setPositiveButton(R.string.borrar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Each message is deleted in its own background call with no
                                // waiting between them; only the loaded messages list is walked,
                                // so rows that have not yet reached this list are not included.
                                for (int i = 0; i < messages.size(); i++) {

                                    ParseObject inbox = new ParseObject(Configs.classInbox);
                                    inbox = messages.get(i);
                                    inbox.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                            Log.i("log-", "DELETED INBOX ITEM: ");
                                        }
                                    });
                                }

                                // Both orderings of the two object ids are needed because a chat
                                // row is keyed by whoever wrote it, e.g. "A1B2" when A1 sent last
                                // or "B2A1" when B2 did.
                                final String thisID = ParseUser.getCurrentUser().getObjectId() + otherUser.getObjectId();
                                final String otherID = otherUser.getObjectId() + ParseUser.getCurrentUser().getObjectId();

                                //OBTENER CHAT
                                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classChats);
                                String[] keys = new String[] { thisID, otherID };
                                // whereContainedIn matches a Chats row whose chatID equals either
                                // ordering.
                                query.whereContainedIn("chatID", Arrays.asList(keys));
                                query.whereContainedIn("chatID", Arrays.asList(keys));

                                query.findInBackground(new FindCallback<ParseObject>() {
                                    public void done(List<ParseObject> objects, ParseException e) {
                                        if (e == null) {

                                            // With no chat summary row there is nothing more to
                                            // remove, so the screen closes right away.
                                            chats = objects;
                                            if (chats.isEmpty()) {
                                                finish();
                                                return;
                                            }

                                            ParseObject delChat = new ParseObject(Configs.classChats);

                                            // Only the first matching chat row is deleted; the
                                            // screen closes only when that delete succeeds.
                                            delChat = chats.get(0);
                                            delChat.deleteInBackground(new DeleteCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    if (e == null) {

                                                        Log.i("log-", "CHAT DELETED IN 'Chats' CLASS");

                                                        finish();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setIcon(R.drawable.logo);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                builder.setIcon(R.drawable.logo);
                builder.create().show();
            }
        });

        //BOTON DE OPCIONES
        optionsButton = findViewById(R.id.inOptionsButt);
        // The options button opens the Dating screen on top of this one without finishing the
        // chat.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(InboxActivity.this, Dating.class));
            }
        });

        //REGRESAR
        Button backBut = findViewById(R.id.inBackButt);
        backBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Going back stops the scroll timer and drops any pending image before closing.
                refreshTimer.cancel();
                pendingBitmap = null;

                finish();
            }
        });

        // Requests a banner ad for the layout's AdMob view on every creation.
        AdView mAdView = this.findViewById(R.id.admobBanner);
        mAdView.loadAd(new AdRequest.Builder().build());

        // Runs last, after sendButton, smileButton and topView have been found, because it sets
        // their backgrounds.
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer and the live-query subscription so neither keeps calling into this
        // destroyed activity.
        refreshTimer.cancel();
        // parseLiveQueryClient stays null when loadMessages never ran, for example when fetching
        // the other user failed.
        if (parseLiveQueryClient != null) {
            parseLiveQueryClient.unsubscribe(liveQuery);
        }
        pendingBitmap = null;
    }

    /**
     * Picks the send and smiley button drawables and the header colour from the current user's
     * status; a status matching none of the seven labels leaves the layout defaults.
     */
    void applyTheme() {

        // equals is called on the stored status, so the user must have a status string set for
        // this chain to run.
        if (currentUser.getString(Configs.keyStatus).equals(Configs.labelTrain)) {

            sendButton.setBackground(getResources().getDrawable(R.drawable.lanasendentrenar));
            smileButton.setBackground(getResources().getDrawable(R.drawable.lanasmileentrenar));

            topView.setBackgroundColor(getResources().getColor(R.color.colorentrenar));

        } else if (currentUser.getString(Configs.keyStatus).equals(Configs.labelDate)) {

            sendButton.setBackground(getResources().getDrawable(R.drawable.lanasendnoviar));
            smileButton.setBackground(getResources().getDrawable(R.drawable.lanasmilenoviar));

            topView.setBackgroundColor(getResources().getColor(R.color.colornoviar));

        } else if (currentUser.getString(Configs.keyStatus).equals(Configs.labelSex)) {

            sendButton.setBackground(getResources().getDrawable(R.drawable.lanasendsexo));
            smileButton.setBackground(getResources().getDrawable(R.drawable.lanasmilesexo));

            topView.setBackgroundColor(getResources().getColor(R.color.colorsexo));

        } else if (currentUser.getString(Configs.keyStatus).equals(Configs.labelWalk)) {

            sendButton.setBackground(getResources().getDrawable(R.drawable.lanasendpasear));
            smileButton.setBackground(getResources().getDrawable(R.drawable.lanasmilepasear));

            topView.setBackgroundColor(getResources().getColor(R.color.colorpasear));

        } else if (currentUser.getString(Configs.keyStatus).equals(Configs.labelExplore)) {

            sendButton.setBackground(getResources().getDrawable(R.drawable.lanasendexplorar));
            smileButton.setBackground(getResources().getDrawable(R.drawable.lanasmileexplorar));

            topView.setBackgroundColor(getResources().getColor(R.color.colorexplorar));

        } else if (currentUser.getString(Configs.keyStatus).equals(Configs.labelExit)) {

            sendButton.setBackground(getResources().getDrawable(R.drawable.lanasendsalir));
            smileButton.setBackground(getResources().getDrawable(R.drawable.lanasmilesalir));

            topView.setBackgroundColor(getResources().getColor(R.color.colorsalir));

        } else if (currentUser.getString(Configs.keyStatus).equals(Configs.labelAnything)) {

            sendButton.setBackground(getResources().getDrawable(R.drawable.lanasendloquesea));
            smileButton.setBackground(getResources().getDrawable(R.drawable.lanasmileloquesea));

            topView.setBackgroundColor(getResources().getColor(R.color.colorloquesea));
        }
    }

    /**
     * Pushes the smiley panel down with a 4000 top margin, using fresh RelativeLayout params built
     * from the current ones so that margin is the only change.
     */
    void hideCategories() {

        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(categoriesLayout.getLayoutParams());
        margins.setMargins(0, 4000, 0, 0);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(margins);
        categoriesLayout.setLayoutParams(llp);
    }

    /**
     * photoUri links launchCamera to onActivityResult; the two request codes tell the result
     * handler which picker answered.
     */
    Uri photoUri;
    int cameraRequestCode = 0;
    int galleryRequestCode = 1;
    /**
     * PermissionHelper is built with this activity as a field initializer, so it exists before
     * onCreate runs.
     */
    PermissionHelper permissions = new PermissionHelper(this);

    /**
     * Asks the camera app to write the photo into a cache file exposed through a FileProvider URI,
     * so the full image is read back from photoUri later.
     */
    public void launchCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The same cache file name is reused on every capture, so each new photo overwrites the
        // previous one.
        File photo = new File(getCacheDir(), "image.jpg");

        // The authority is the package name plus ".provider", which has to match the FileProvider
        // declared for this app.
        photoUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // The result comes back to onActivityResult with cameraRequestCode (0).
        startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Opens a system chooser for any image type; the result returns with galleryRequestCode (1).
     */
    public void pickFromGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Seleccionar"), galleryRequestCode);
    }

    /**
     * Loads the full conversation once, then keeps it current through a live-query subscription on
     * the same query.
     */
    void loadMessages() {

        // Messages are stored with inboxID set to senderId + receiverId, so both orders are
        // needed: for users A1 and B2 the query matches "A1B2" (sent by A1) and "B2A1" (sent by
        // B2).
        final String thisID = ParseUser.getCurrentUser().getObjectId() + otherUser.getObjectId();
        final String otherID = otherUser.getObjectId() + ParseUser.getCurrentUser().getObjectId();

        //OBTENER LOS MENSAJES
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classInbox);
        String[] keys = new String[] { thisID, otherID };
        // whereContainedIn selects rows whose inboxID equals either string.
        query.whereContainedIn("inboxID", Arrays.asList(keys));
        query.whereContainedIn("inboxID", Arrays.asList(keys));
        // Oldest first, so the list reads top to bottom in send order and new live messages fit
        // naturally at the end.
        query.orderByAscending(Configs.keyCreatedAt);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    // The fetched list becomes the shared messages field that the adapter, the
                    // live-query callback and the delete action all use.
                    messages = objects;

                    // The scroll timer starts only when there is at least one message and the
                    // screen is not closing.
                    if (messages.size() != 0 && !isFinishing()) {
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollToBottom();
                                    }
                                });
                            }
                        };

                        // First run after 10 seconds, then every 10 seconds; each run hops to the
                        // UI thread to switch the list into always-scroll, bottom-stacked mode.
                        refreshTimer.scheduleAtFixedRate(timerTask, 10000, 10000);
                    }

                    // A new adapter is set instead of notifying the old one; MessageAdapter reads
                    // messages directly, so the list shown is always this field.
                    inboxList.setAdapter(new MessageAdapter(InboxActivity.this, messages));

                } else {

                    Configs.showErrorDialog(e.getMessage(), InboxActivity.this);
                }
            }
        });

        //LOAD INCOMING MESSAGES
        parseLiveQueryClient = null;
        try {
            // Connects to the live-query server at Configs.liveQueryUrl; a malformed URL leaves
            // the client null.
            parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(new URI(Configs.liveQueryUrl));

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Storing the query lets onDestroy unsubscribe this exact subscription.
        liveQuery = query;
        // The subscription reuses the inboxID filter, so only rows for this pair of users raise
        // events.
        SubscriptionHandling<ParseObject> subscriptionHandling = parseLiveQueryClient.subscribe(query);

        // Only CREATE events are handled; edits and deletions on the server do not change the list
        // on screen.
        subscriptionHandling.handleEvent(SubscriptionHandling.Event.CREATE, new SubscriptionHandling.HandleEventCallback<ParseObject>() {
            @Override
            public void onEvent(ParseQuery<ParseObject> query, final ParseObject object) {

                // Live-query callbacks arrive off the main thread, so the list change and adapter
                // reset are posted to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The new row is appended to the shared messages list; this expects the
                        // initial find to have set messages before the first event arrives.
                        messages.add(object);
                        inboxList.setAdapter(new MessageAdapter(InboxActivity.this, messages));
                    }
                });
            }
        });

    }

    /**
     * Fetches the active smileys, fills the grid, and wires taps so choosing one sends it as an
     * image message.
     */
    void loadSmileys() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classSmileys);
        // Only rows whose default active key is true are offered.
        query.whereEqualTo(Configs.defaultActiveKey, true);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    smileys = objects;

                    // Dismissed on both outcomes, although this method never shows the dialog
                    // itself.
                    progressDialog.dismiss();

                    GridView gridView = findViewById(R.id.hCategoriesGridView);
                    gridView.setAdapter(new SmileyAdapter(InboxActivity.this, smileys));

                    //CAMBIAR LAS COLUMNAS
                    Resources r = getResources();
                    // The grid aims for 100 dp cells: at density 2.0 each cell is 200 px, and a
                    // 1080 px wide display gives 1080 / 200 = 5.4, truncated to 5 columns.
                    float cellSize = 100;
                    float px = cellSize * r.getDisplayMetrics().density;
                    int totalWidth = getWindowManager().getDefaultDisplay().getWidth();
                    // The cast to int truncates, so a screen narrower than one cell would give 0
                    // columns.
                    int colNum = (int) (totalWidth / px);

                    gridView.setNumColumns(colNum);

                    //SELECCIONO CATEGORIA
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // The tapped position indexes the same smileys list the adapter draws
                            // from.
                            ParseObject smiley = smileys.get(position);

                            ParseFile smileyFile = smiley.getParseFile(Configs.keySmileyImage);
                            // Downloads the smiley image bytes again on each tap rather than
                            // reusing the bitmap shown in the cell.
                            smileyFile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    if (e == null) {

                                        smileyBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if (smileyBitmap != null) {

                                            // A decoded smiley goes through the same pendingBitmap
                                            // path as photos, is sent right away, and the panel
                                            // closes.
                                            pendingBitmap = smileyBitmap;
                                            sendMessage();
                                            hideCategories();
                                        }
                                    }
                                }
                            });
                        }
                    });

                } else {

                    Configs.showErrorDialog(e.getMessage(), InboxActivity.this);

                    //GUARDAR EN REPORTE-CRASH
                    ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                    // Crash rows record the page name "InboxActivity" and the exception message.
                    crashReport.put(Configs.keyPage, "InboxActivity");
                    crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                    crashReport.saveInBackground();

                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Grid adapter for smiley cells; count and items come from the activity's smileys field, not
     * from the constructor argument.
     */
    class SmileyAdapter extends BaseAdapter {

        private Context context;

        /**
         * values is accepted but not kept; the adapter always reflects whatever smileys currently
         * holds.
         */
        public SmileyAdapter(Context c, List<ParseObject> values) {
            context = c;
        }

        public int getCount() {

            // Reads the shared field, so replacing smileys changes what this adapter reports.
            return smileys.size();
        }

        public Object getItem(int position) {

            return smileys.get(position);
        }

        public long getItemId(int position) {

            return position;
        }

        /**
         * Each call starts a fresh download of the smiley image, so scrolling re-fetches images
         * for cells that come back into view.
         */
        public View getView(int position, View cell, ViewGroup parent) {

            // A recycled cell is reused as is; only a null cell is inflated from cell_smileys.
            if (cell == null) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.cell_smileys, null);
            }

            ParseObject smiley = smileys.get(position);

            ParseFile smileyFile = smiley.getParseFile(Configs.keySmileyImage);

            final ImageView smileyImage = cell.findViewById(R.id.smileyimage);

            // The callback sets the image on the captured ImageView without checking that the cell
            // still shows the same position.
            smileyFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {

                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            smileyImage.setImageBitmap(bitmap);
                        }
                    }
                }
            });

            return cell;
        }
    }

    /**
     * Writes the chat summary for this pair: the existing row when one matches either id ordering,
     * otherwise a new one.
     */
    void saveLastChat() {

        final ParseUser sender = ParseUser.getCurrentUser();

        // Same two-order id pair as loadMessages, here matched against chatID in the Chats class.
        final String thisID = ParseUser.getCurrentUser().getObjectId() + otherUser.getObjectId();
        final String otherID = otherUser.getObjectId() + ParseUser.getCurrentUser().getObjectId();

        //OBTENER CHAT
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classChats);
        String[] keys = new String[] { thisID, otherID };
        query.whereContainedIn("chatID", Arrays.asList(keys));
        query.whereContainedIn("chatID", Arrays.asList(keys));

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    chats = objects;

                    // Starts as a new Chats object and is swapped for the first existing match, so
                    // saving either inserts or updates one row.
                    ParseObject newChat = new ParseObject(Configs.classChats);
                    if (chats.size() != 0) {
                        newChat = chats.get(0);
                    }

                    newChat.put(Configs.keyLastMessage, lastMessage);
                    newChat.put(Configs.keyUserPointerChat, sender);
                    newChat.put(Configs.keyOtherUserChat, otherUser);
                    // The delete flag is set to true on every save.
                    newChat.put(Configs.keyToDeleteFlag, true);

                    //CHAT ID
                    String id = sender.getObjectId() + otherUser.getObjectId();
                    // chatID is rewritten in sender-first order, so the last sender decides which
                    // of the two orderings the row carries.
                    newChat.put(Configs.keyChatId, id);

                    //SAVE IN BACKGROUND
                    newChat.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                Log.i("log-", "LAST MESS SAVED: " + lastMessage);
                            } else {

                                Configs.showErrorDialog(e.getMessage(), InboxActivity.this);
                            }
                        }
                    });

                } else {

                    Configs.showErrorDialog(e.getMessage(), InboxActivity.this);

                    //GUARDAR EN CRASH REPORT
                    ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                    crashReport.put(Configs.keyPage, "InboxActivity");
                    crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                    crashReport.saveInBackground();
                }
            }
        });
    }

    /**
     * Sets the list to always scroll to new rows and to stack from the bottom, so the newest
     * message stays in view; the timer in loadMessages calls this every 10 seconds.
     */
    void scrollToBottom() {

        this.inboxList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.inboxList.setStackFromBottom(true);
    }

    /**
     * Builds one inbox row from the typed text or the pending image and saves it; on success it
     * clears input, updates the chat summary and asks the cloud to push a notification.
     */
    void sendMessage() {

        // Refuses only when both the text and the pending image are empty; any image is enough to
        // send.
        if (messageText.getText().toString().equals("") && pendingBitmap == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
            builder.setMessage(R.string.type_your_message);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);

            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();

        } else {

            // A new inbox row is created for every send; the live-query CREATE event is what adds
            // it to the list on screen.
            final ParseObject inbox = new ParseObject(Configs.classInbox);
            ParseUser sender = ParseUser.getCurrentUser();

            try {
                final AesCrypto aesCrypto = new AesCrypto();
                // The key is AesCrypto.sha256Hex of the service secret with 32 as its second
                // argument, plus the service app id; MessageAdapter decrypts with exactly the same
                // arguments, so any change here must be matched there.
                String encryptedMessage = aesCrypto.encrypt(messageText.getText().toString(), AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
                inbox.put(Configs.keyMessage, encryptedMessage);
                // lastMessage keeps the ciphertext, not the plain text, so the chat summary is
                // stored encrypted too.
                lastMessage = encryptedMessage;

            } catch (Exception e) {
                e.printStackTrace();

                //ENVIAR CRASH REPORT
                ParseObject errorReport = new ParseObject(Configs.classCrashReports);
                errorReport.put(Configs.keyMensajeCrash, e.getMessage());
                errorReport.put(Configs.keyPage, "INBOX");
                errorReport.saveInBackground();
            }

            // Sender and receiver pointers let MessageAdapter decide which side of the bubble a
            // row belongs to.
            inbox.put(Configs.keySender, sender);
            inbox.put(Configs.keyReceiver, otherUser);

            //INDEX
            String index = sender.getObjectId() + otherUser.getObjectId();
            // inboxID is senderId + receiverId, the order loadMessages expects when it queries
            // both orderings.
            inbox.put(Configs.keyInboxId, index);

            // When an image is pending, the typed message set above is overwritten by the
            // encrypted "[Picture]" marker, so a caption typed alongside is not stored.
            if (pendingBitmap != null) {

                progressDialog.setMessage("Enviando...");

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect here and the upload size
                // depends on the bitmap's pixel count.
                pendingBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                ParseFile imageFile = new ParseFile("image.png", byteArray);

                inbox.put(Configs.keyChatImage, imageFile);

                try {
                    final AesCrypto aesCrypto = new AesCrypto();
                    // The marker text goes through the same encryption as ordinary messages, so it
                    // decrypts and displays like any other text.
                    String encryptedMessage = aesCrypto.encrypt("[Picture]", AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
                    inbox.put(Configs.keyMessage, encryptedMessage);
                    lastMessage = encryptedMessage;

                } catch (Exception e) {
                    e.printStackTrace();

                    //ENVIAR CRASH REPORT
                    ParseObject errorReport = new ParseObject(Configs.classCrashReports);
                    errorReport.put(Configs.keyMensajeCrash, e.getMessage());
                    errorReport.put(Configs.keyPage, "INBOX");
                    errorReport.saveInBackground();
                }
            }

            //SGUARDAR EL MENSAJE EN BACKGROUND
            inbox.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Only after the inbox row has saved are the input cleared, the pending image
                    // dropped, the summary updated and the push sent.
                    if (e == null) {

                        progressDialog.dismiss();
                        clearInput();

                        // Resetting here means a failed save keeps pendingBitmap, and the next
                        // sendMessage call sends that image again.
                        pendingBitmap = null;
                        Log.i("log-", "IMAGE TO SEND: " + pendingBitmap);

                        //GUARDANDO EL ULTIMO MENSAJE
                        saveLastChat();

                        //ENVIAR PUSH-NOTIFICATION
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // The cloud function "pushAndroid" receives the receiver's id under
                        // "someKey" and the notification text under "data".
                        params.put("someKey", otherUser.getObjectId());
                        params.put("data", "Tenés un nuevo mensaje. Respondé pronto y concretá un encuentro.");

                        // Push failures show an error dialog and log a crash row, but the message
                        // itself has already been saved.
                        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                            @Override
                            public void done(String success, ParseException e) {
                                if (e == null) {

                                    Log.i("log-", "PUSH SENT TO: " + otherUser.getString(Configs.keyUsername) + "\nMESSAGE: Tenés un nuevo mensaje. Respondé pronto y concretá un encuentro.");

                                } else {

                                    Configs.showErrorDialog(e.getMessage(), InboxActivity.this);

                                    //SUBIR CRASH-REPORT
                                    ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                                    crashReport.put(Configs.keyPage, "InboxActivity");
                                    crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                                    crashReport.saveInBackground();
                                }
                            }
                        });

                    } else {

                        Configs.showErrorDialog(e.getMessage(), InboxActivity.this);

                        //SUBIR CRASH-REPORT
                        ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                        crashReport.put(Configs.keyPage, "InboxActivity");
                        crashReport.put(Configs.keyMensajeCrash, e.getMessage());
                        crashReport.saveInBackground();

                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Brings the smiley panel into view by resetting its top margin to 0 with fresh RelativeLayout
     * params.
     */
    void showCategories() {

        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(categoriesLayout.getLayoutParams());
        margins.setMargins(0, 0, 0, 0);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(margins);
        categoriesLayout.setLayoutParams(llp);
    }

    /**
     * Chat list adapter; each row shows either the sender or the receiver bubble depending on who
     * sent the message, with text or an image.
     */
    class MessageAdapter extends BaseAdapter {

        private Context context;

        /**
         * values is accepted but not kept; count and items always come from the activity's
         * messages field.
         */
        public MessageAdapter(Context c, List<ParseObject> values) {
            context = c;
        }

        public int getCount() {

            return messages.size();
        }

        public Object getItem(int position) {

            return messages.get(position);
        }

        public long getItemId(int position) {

            return position;
        }

        /**
         * Binding is asynchronous: the sender pointer is fetched first, and only then is the cell
         * laid out as outgoing or incoming.
         */
        public View getView(int position, View cell, ViewGroup parent) {

            // Recycled cells keep their previous visibility and content until the fetch callback
            // rewrites them.
            if (cell == null) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.cell_inbox, null);
            }

            // The row at this position is taken from the shared messages list, which the live
            // query may grow between calls.
            final ParseObject message = messages.get(position);

            final RelativeLayout senderCell = cell.findViewById(R.id.senderCell);
            final RelativeLayout receiverCell = cell.findViewById(R.id.receiverCell);

            // A final copy of the cell lets the asynchronous callbacks reach it and compare its
            // current tag.
            final View finalCell = cell;
            // The cell is bound only while it still shows this message: a recycled cell gets a new tag.
            finalCell.setTag(message);
            // The sender pointer may not be loaded, so it is fetched in the background before the
            // cell side can be chosen.
            message.getParseObject(Configs.keySender).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // Leaves the cell untouched when the fetch failed or the cell has since been
                    // rebound to another message.
                    if (e != null || finalCell.getTag() != message) return;

                    // Ownership is decided by comparing usernames of the fetched sender and the
                    // signed-in user, not object ids.
                    if (object.getString(Configs.keyUsername).equals(ParseUser.getCurrentUser().getUsername())) {

                        senderCell.setVisibility(View.VISIBLE);
                        receiverCell.setVisibility(View.INVISIBLE);

                        final TextView text = finalCell.findViewById(R.id.sMessTxt);
                        text.setTypeface(Configs.titilliumLight);

                        try {
                            final AesCrypto aesCrypto = new AesCrypto();
                            // Decrypts with the same key derivation and app id that sendMessage
                            // used for encryption; on failure the text view keeps its earlier text
                            // and a crash row tagged "INBOX_CELL" is saved.
                            String decryptedMessage = aesCrypto.decrypt(message.getString(Configs.keyMessage), AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
                            text.setText(decryptedMessage);

                        } catch (Exception ex) {
                            ex.printStackTrace();

                            //ENVIAR CRASH REPORT
                            ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                            crashReport.put(Configs.keyMensajeCrash, ex.getMessage());
                            crashReport.put(Configs.keyPage, "INBOX_CELL");
                            crashReport.saveInBackground();
                        }

                        //CHANGE COLOR MESSAGE
                        String status = currentUser.getString(Configs.keyStatus);

                        // Tints the outgoing bubble in the current user's status colour; each
                        // branch handles the three drawable kinds a background may be, and other
                        // drawable types keep their colour.
                        if (currentUser.getString(Configs.keyStatus).equals(Configs.labelTrain)) {

                            // The background drawable is changed in place, so it may be shared
                            // with other views that use the same resource.
                            Drawable background = text.getBackground();
                            if (background instanceof ShapeDrawable) {
                                ((ShapeDrawable)background).getPaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorentrenar));
                            } else if (background instanceof GradientDrawable) {
                                ((GradientDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorentrenar));
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorentrenar));
                            }

                        } else if (status.equals(Configs.labelSex)) {

                            Drawable background = text.getBackground();
                            if (background instanceof ShapeDrawable) {
                                ((ShapeDrawable)background).getPaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorsexo));
                            } else if (background instanceof GradientDrawable) {
                                ((GradientDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorsexo));
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorsexo));
                            }

                        } else if (status.equals(Configs.labelExit)) {

                            Drawable background = text.getBackground();
                            if (background instanceof ShapeDrawable) {
                                ((ShapeDrawable)background).getPaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorsalir));
                            } else if (background instanceof GradientDrawable) {
                                ((GradientDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorsalir));
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorsalir));
                            }

                        } else if (status.equals(Configs.labelDate)) {

                            Drawable background = text.getBackground();
                            if (background instanceof ShapeDrawable) {
                                ((ShapeDrawable)background).getPaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colornoviar));
                            } else if (background instanceof GradientDrawable) {
                                ((GradientDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colornoviar));
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colornoviar));
                            }

                        } else if (status.equals(Configs.labelWalk)) {

                            Drawable background = text.getBackground();
                            if (background instanceof ShapeDrawable) {
                                ((ShapeDrawable)background).getPaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorpasear));
                            } else if (background instanceof GradientDrawable) {
                                ((GradientDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorpasear));
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorpasear));
                            }

                        } else if (status.equals(Configs.labelAnything)) {

                            Drawable background = text.getBackground();
                            if (background instanceof ShapeDrawable) {
                                ((ShapeDrawable)background).getPaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorloquesea));
                            } else if (background instanceof GradientDrawable) {
                                ((GradientDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorloquesea));
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorloquesea));
                            }

                        } else if (status.equals(Configs.labelExplore)) {

                            Drawable background = text.getBackground();
                            if (background instanceof ShapeDrawable) {
                                ((ShapeDrawable)background).getPaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorexplorar));
                            } else if (background instanceof GradientDrawable) {
                                ((GradientDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorexplorar));
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable)background).setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorexplorar));
                            }
                        }

                        // Resets text and image visibility first, so a recycled cell that showed
                        // an image falls back to text when this row has none.
                        text.setVisibility(View.VISIBLE);
                        finalCell.findViewById(R.id.sImage).setVisibility(View.GONE);
                        // Image rows hide the text, show the ImageView, and download the attached
                        // file.
                        if (message.get(Configs.keyChatImage) != null) {

                            final ImageView senderImage = finalCell.findViewById(R.id.sImage);
                            senderImage.setVisibility(View.VISIBLE);
                            text.setVisibility(View.INVISIBLE);

                            // A one-element array lets the download callback hand its bitmap to
                            // the click listener; a tap before the download ends opens the preview
                            // with no image.
                            final Bitmap[] imageBitmap = { null };

                            ParseFile imageFile = (ParseFile) message.get(Configs.keyChatImage);
                            imageFile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    // The bitmap is applied only if the cell still shows this
                                    // message, so a slow download cannot land in a recycled row.
                                    if (e == null && finalCell.getTag() == message) {

                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if (bitmap != null) {

                                            senderImage.setImageBitmap(bitmap);
                                            imageBitmap[0] = bitmap;
                                        }
                                    }
                                }
                            });

                            // Tapping the image moves the shared preview into view with a 0 top
                            // margin and shows the downloaded bitmap; tapping the preview moves it
                            // away again.
                            senderImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(previewImage.getLayoutParams());
                                    margins.setMargins(0, 0, 0, 0);
                                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(margins);
                                    previewImage.setLayoutParams(llp);
                                    previewImage.setImageBitmap(imageBitmap[0]);

                                    Toast.makeText(InboxActivity.this, "Apretar para cerrar", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } else {

                        // Incoming rows mirror the outgoing layout but keep the layout's own
                        // bubble colour, with no status tint.
                        senderCell.setVisibility(View.INVISIBLE);
                        receiverCell.setVisibility(View.VISIBLE);

                        final TextView text = finalCell.findViewById(R.id.rMessTxt);
                        text.setTypeface(Configs.titilliumLight);

                        try {
                            final AesCrypto aesCrypto = new AesCrypto();
                            String decryptedMessage = aesCrypto.decrypt(message.getString(Configs.keyMessage), AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
                            text.setText(decryptedMessage);

                        } catch (Exception ex) {
                            ex.printStackTrace();

                            //ENVIAR CRASH REPORT
                            ParseObject crashReport = new ParseObject(Configs.classCrashReports);
                            crashReport.put(Configs.keyMensajeCrash, ex.getMessage());
                            crashReport.put(Configs.keyPage, "INBOX_CELL");
                            crashReport.saveInBackground();
                        }

                        text.setVisibility(View.VISIBLE);
                        finalCell.findViewById(R.id.rImage).setVisibility(View.GONE);
                        if (message.get(Configs.keyChatImage) != null) {

                            final ImageView receiverImage = finalCell.findViewById(R.id.rImage);
                            // setClipToOutline only exists from API 21, so older devices show the
                            // image without clipping to the view's outline.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                receiverImage.setClipToOutline(true);
                            }
                            receiverImage.setVisibility(View.VISIBLE);
                            text.setVisibility(View.INVISIBLE);

                            final Bitmap[] imageBitmap = { null };

                            ParseFile imageFile = (ParseFile) message.get(Configs.keyChatImage);
                            imageFile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    if (e == null && finalCell.getTag() == message) {

                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if (bitmap != null) {

                                            receiverImage.setImageBitmap(bitmap);
                                            imageBitmap[0] = bitmap;
                                        }
                                    }
                                }
                            });

                            receiverImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(previewImage.getLayoutParams());
                                    margins.setMargins(0, 0, 0, 0);
                                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(margins);
                                    previewImage.setLayoutParams(llp);
                                    previewImage.setImageBitmap(imageBitmap[0]);

                                    Toast.makeText(InboxActivity.this, "Apretar la imagen para cerrar", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });

            // The cell is returned before any of its data arrives; the background callbacks fill
            // it in later.
            return cell;
        }
    }
}

/*
 * Edits the current ParseUser's dating profile: six photo slots, a bio, work and studies texts,
 * twelve interest toggles and an on/off switch. onCreate binds the views, attaches every listener,
 * then calls loadProfile to fill the form from the user object and the interests class. A photo
 * goes from its card through showPhotoSourceDialog, an optional permission request, the camera or
 * gallery and onActivityResult into one of photo1 to photo6, which saveProfile and saveOnBack
 * upload. Interest toggles and the switch write to Parse at once, while the texts are sent only by
 * the save methods, when the shared static Configs.profileEdited flag is set.
 */
package com.galvora.tech.getlanadating.profile;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.ui.loading.ProgressDialogActivity;
import app.ui.picker.MediaPickerDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.configuration.TermsOfUse;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.BitmapUtils;
import com.galvora.tech.getlanadating.utils.ContextUtils;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ParseImageUtils;
import com.galvora.tech.getlanadating.utils.PermissionUtils;
import com.galvora.tech.getlanadating.utils.ToastUtils;
import com.galvora.tech.getlanadating.wizard.WizardActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Extends ProgressDialogActivity for showProgressDialog and hideProgressDialog, which saveProfile
 * places around its user save. Validation and saving read widget state (ImageView drawables,
 * button selected flags, EditText contents) rather than a separate model, so those widgets are the
 * form's record of what the user chose. Both save paths end a successful save by starting Dating.
 */
public class EditProfileActivity extends ProgressDialogActivity {

    /**
     * One Dialog built in onCreate and reused by showPhotoEditor for every slot; each call
     * replaces its content view, so only the latest slot's buttons and preview are live.
     */
    Dialog popupDialog;
    private ImageView saveImageView;
    private ImageView backImageView;
    /**
     * Stub user row opened by the latest showPhotoEditor call; each call replaces it with a new
     * stub for the given objectId before fetching.
     */
    ParseObject photoObject;
    private CardView addImage1Card;
    private ImageView addImage1View;
    private TextView addImage1Label;
    private CardView addImage2Card;
    private ImageView addImage2View;
    private TextView addImage2Label;
    private CardView addImage3Card;
    private ImageView addImage3View;
    private TextView addImage3Label;
    private CardView addImage4Card;
    private ImageView addImage4View;
    private TextView addImage4Label;
    private CardView addImage5Card;
    private ImageView addImage5View;
    private TextView addImage5Label;
    private CardView addImage6Card;
    private ImageView addImage6View;
    private TextView addImage6Label;
    /**
     * Current bitmap per slot: photo1 pairs with Configs.USER_AVATAR and the slot 1 views, photo2
     * to photo6 with USER_IMAGE2 to USER_IMAGE6. Each is set by a loadProfile callback or by
     * onActivityResult, uploaded by the save paths when non-null, and used as the unrotated source
     * by the photo editor's rotate buttons. A failed decode in onActivityResult stores null here.
     */
    private Bitmap photo1;
    private Bitmap photo2;
    private Bitmap photo3;
    private Bitmap photo4;
    private Bitmap photo5;
    private Bitmap photo6;
    private EditText aboutEditText;
    private TextView termsTextView;
    private EditText workEditText, studiesEditText;
    /**
     * Absolute path of the temp file handed to the camera by launchCamera. The camera result codes
     * 18, 19, 20, 30, 31 and 32 decode from this path rather than from the result Intent, because
     * the capture is written to the EXTRA_OUTPUT file. A second camera launch overwrites the path,
     * so only the latest capture can be read.
     */
    private String photoPath;

    private String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Single-permission arrays passed to PermissionUtils.hasPermissions and
     * ActivityCompat.requestPermissions; the camera array is requested with code 14 and the
     * storage array with code 16, which onRequestPermissionsResult uses to choose launchCamera or
     * launchGallery.
     */
    private String[] cameraPermission = new String[] { Manifest.permission.CAMERA };
    private String[] storagePermission = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    /**
     * Slot request code waiting on a permission dialog, or -1 when none is waiting.
     * showPhotoSourceDialog stores the camera or gallery code here before requesting, and
     * onRequestPermissionsResult reads it back, so a grant launches for the slot that was tapped;
     * for example, a slot 5 camera choice parks 31.
     */
    private int pendingRequestCode = -1;

    /**
     * Read when the activity instance is constructed, before onCreate. The photo editor, the
     * interest toggles, the switch and the two loadPhotoFrom methods use this field, while
     * saveProfile, saveOnBack and loadProfile read ParseUser.getCurrentUser() again into a local.
     */
    ParseUser user = ParseUser.getCurrentUser();
    /**
     * Interest toggles: setSelected(true) with a white background marks an interest as chosen,
     * setSelected(false) with gray as not chosen. saveProfile and saveOnBack read only isSelected,
     * so the background colour is display only.
     */
    TextView artButton, cultureButton, entertainmentButton, musicButton, datingButton, travelButton,
        leisureButton, sportButton, outdoorsButton, sexButton,
        gastronomyButton, petsButton;

    /**
     * Creates an empty file in the app cache directory for one camera capture. File.createTempFile
     * inserts a generated part between the prefix and the .jpg suffix, so each launch gets a
     * distinct file and earlier captures are not overwritten. On an IOException the failure is
     * logged and null is returned.
     */
    private File createImageFile() {
        File directory = getCacheDir();
        File image = null;
        try {
            // The cache directory is private to the app and the system may clear it, so captured
            // files are not kept there for good; the upload goes through the decoded bitmap.
            image = File.createTempFile("image", ".jpg", directory);
        } catch (IOException e) {
            Log.d("log-", "Image file creation failure: " + e.getMessage());
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Looks up every form view in the layout set by setContentView in onCreate, so it must run
     * after that call, as findViewById finds nothing before it. setListeners and loadProfile both
     * dereference these fields, which is why onCreate calls this first.
     */
    private void bindViews() {
        aboutEditText = findViewById(R.id.aep_about_et);
        workEditText = findViewById(R.id.workeditbox);
        studiesEditText = findViewById(R.id.studieseditbox);

        termsTextView = findViewById(R.id.aep_terms_tv);
        backImageView = findViewById(R.id.aep_back_iv);
        saveImageView = findViewById(R.id.aep_save_iv);
        // Each photo slot has three views: the CardView that takes the tap, the ImageView that
        // shows the photo, and the TextView label shown while the slot is empty.
        addImage1Card = findViewById(R.id.ase_add_image1_fl);
        addImage2Card = findViewById(R.id.ase_add_image2_fl);
        addImage3Card = findViewById(R.id.ase_add_image3_fl);
        addImage1View = findViewById(R.id.ase_add_image1_iv);
        addImage2View = findViewById(R.id.ase_add_image2_iv);
        addImage3View = findViewById(R.id.ase_add_image3_iv);
        addImage1Label = findViewById(R.id.ase_add_image1_tv);
        addImage2Label = findViewById(R.id.ase_add_image2_tv);
        addImage3Label = findViewById(R.id.ase_add_image3_tv);
        addImage4Card = findViewById(R.id.ase_add_image4_fl);
        addImage5Card = findViewById(R.id.ase_add_image5_fl);
        addImage6Card = findViewById(R.id.ase_add_image6_fl);
        addImage4View = findViewById(R.id.ase_add_image4_iv);
        addImage5View = findViewById(R.id.ase_add_image5_iv);
        addImage6View = findViewById(R.id.ase_add_image6_iv);
        addImage4Label = findViewById(R.id.ase_add_image4_tv);
        addImage5Label = findViewById(R.id.ase_add_image5_tv);
        addImage6Label = findViewById(R.id.ase_add_image6_tv);
        // Each of these twelve views maps to one Configs.INTEREST_ constant in the click listeners
        // set in onCreate and in refreshInterestButtons.
        artButton = findViewById(R.id.btnArte);
        cultureButton = findViewById(R.id.btnCultura);
        entertainmentButton = findViewById(R.id.btnEntretenimiento);
        musicButton = findViewById(R.id.btnMusica);
        datingButton = findViewById(R.id.btnCitas);
        travelButton = findViewById(R.id.btnViajes);
        leisureButton = findViewById(R.id.btnOcio);
        sportButton = findViewById(R.id.btnDeporte);
        outdoorsButton = findViewById(R.id.btnAires);
        sexButton = findViewById(R.id.btnSexo);
        gastronomyButton = findViewById(R.id.btnGastronomia);
        petsButton = findViewById(R.id.btnMascotas);

        // The four section headings are only styled with the shared label typeface, so they stay
        // locals instead of fields.
        TextView bioTextView = findViewById(R.id.textViewBios);
        bioTextView.setTypeface(Configs.labelTypeface);

        TextView interestTextView = findViewById(R.id.textinterese);
        interestTextView.setTypeface(Configs.labelTypeface);
        TextView jobTextView = findViewById(R.id.txtocupacion);
        jobTextView.setTypeface(Configs.labelTypeface);
        TextView studiesTextView = findViewById(R.id.txtestudios);
        studiesTextView.setTypeface(Configs.labelTypeface);
    }

    /**
     * Applies the input and terms typefaces and attaches click handlers to the six photo cards,
     * the save and back icons and the terms link; bindViews must have run. Each card passes a
     * fixed pair of camera and gallery request codes into showPhotoSourceDialog, and
     * onActivityResult uses that code to decode the result into the matching photoN.
     */
    private void setListeners() {
        aboutEditText.setTypeface(Configs.inputTypeface);
        termsTextView.setTypeface(Configs.termsTypeface);

        // Slot 1 holds the avatar. Configs.profileEdited is set before any choice, so opening the
        // dialog and cancelling still counts as an edit. With a drawable present, the dialog
        // offers the photo editor on the stored USER_AVATAR file, a new photo, or cancel; an empty
        // slot opens the source picker directly. Codes 18 (camera) and 21 (gallery) bring the
        // result back to photo1 and the slot 1 views.
        addImage1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                if (addImage1View.getDrawable() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setMessage(R.string.selecciona);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.edit_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The editor shows the file stored on the server for this key, not the
                            // local photo1, so a photo picked but not yet saved does not appear in
                            // it.
                            showPhotoEditor(user.getObjectId(), Configs.USER_AVATAR);
                        }
                    });
                    builder.setNegativeButton(R.string.cambiar_foto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoSourceDialog(18, 21);
                        }
                    });
                    // A null listener on the neutral button just closes the dialog, leaving the
                    // slot unchanged.
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setIcon(R.drawable.logo);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    showPhotoSourceDialog(18, 21);
                }
            }
        });
        // Slot 2 follows the slot 1 pattern with key USER_IMAGE2 and codes 19 and 22, which
        // onActivityResult maps to photo2.
        addImage2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                if (addImage2View.getDrawable() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setMessage(R.string.selecciona);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.edit_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoEditor(user.getObjectId(), Configs.USER_IMAGE2);
                        }
                    });
                    builder.setNegativeButton(R.string.cambiar_foto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoSourceDialog(19, 22);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setIcon(R.drawable.logo);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    showPhotoSourceDialog(19, 22);
                }
            }
        });

        // Slot 3 uses key USER_IMAGE3, camera code 20 and gallery code 23, with the result stored
        // in photo3.
        addImage3Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                if (addImage3View.getDrawable() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setMessage(R.string.selecciona);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.edit_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoEditor(user.getObjectId(), Configs.USER_IMAGE3);
                        }
                    });
                    builder.setNegativeButton(R.string.cambiar_foto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoSourceDialog(20, 23);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setIcon(R.drawable.logo);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    showPhotoSourceDialog(20, 23);
                }
            }
        });
        // Slots 4 to 6 use camera codes 30 to 32 and gallery codes 33 to 35 rather than carrying
        // on from 23; a new slot needs a code pair no other slot uses and a matching case in
        // onActivityResult. Slot 4 is key USER_IMAGE4 and photo4.
        addImage4Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                if (addImage4View.getDrawable() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setMessage(R.string.selecciona);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.edit_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoEditor(user.getObjectId(), Configs.USER_IMAGE4);
                        }
                    });
                    builder.setNegativeButton(R.string.cambiar_foto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoSourceDialog(30, 33);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setIcon(R.drawable.logo);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    showPhotoSourceDialog(30, 33);
                }
            }
        });

        // Slot 5 uses key USER_IMAGE5 and codes 31 and 34, with the result stored in photo5.
        addImage5Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                if (addImage5View.getDrawable() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setMessage(R.string.selecciona);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.edit_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoEditor(user.getObjectId(), Configs.USER_IMAGE5);
                        }
                    });
                    builder.setNegativeButton(R.string.cambiar_foto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoSourceDialog(31, 34);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setIcon(R.drawable.logo);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    showPhotoSourceDialog(31, 34);
                }
            }
        });

        // Slot 6 uses key USER_IMAGE6 and codes 32 and 35, with the result stored in photo6.
        addImage6Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                if (addImage6View.getDrawable() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setMessage(R.string.selecciona);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.edit_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoEditor(user.getObjectId(), Configs.USER_IMAGE6);
                        }
                    });
                    builder.setNegativeButton(R.string.cambiar_foto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPhotoSourceDialog(32, 35);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setIcon(R.drawable.logo);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    showPhotoSourceDialog(32, 35);
                }
            }
        });

        // The save icon and the back icon below both call saveProfile, which shows a progress
        // dialog; only the system back key goes through saveOnBack.
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        // Opens TermsOfUse on top of this screen without saving or validating the form.
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EditProfileActivity.this,
                    TermsOfUse.class));
            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK, such as a cancelled capture or pick, leaves the slot's
        // bitmap and views as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 18:
                    photo1 = loadPhotoFromPath(photoPath);
                    showPhoto(addImage1View, addImage1Label, photo1);
                    break;
                case 19:
                    photo2 = loadPhotoFromPath(photoPath);
                    showPhoto(addImage2View, addImage2Label, photo2);
                    break;
                case 20:
                    photo3 = loadPhotoFromPath(photoPath);
                    showPhoto(addImage3View, addImage3Label, photo3);
                    break;
                case 21:
                    photo1 = loadPhotoFromIntent(intent);
                    showPhoto(addImage1View, addImage1Label, photo1);
                    break;
                case 22:
                    photo2 = loadPhotoFromIntent(intent);
                    showPhoto(addImage2View, addImage2Label, photo2);
                    break;
                case 23:
                    photo3 = loadPhotoFromIntent(intent);
                    showPhoto(addImage3View, addImage3Label, photo3);
                    break;
                case 30:
                    photo4 = loadPhotoFromPath(photoPath);
                    showPhoto(addImage4View, addImage4Label, photo4);
                    break;
                case 31:
                    photo5 = loadPhotoFromPath(photoPath);
                    showPhoto(addImage5View, addImage5Label, photo5);
                    break;
                case 32:
                    photo6 = loadPhotoFromPath(photoPath);
                    showPhoto(addImage6View, addImage6Label, photo6);
                    break;
                case 33:
                    photo4 = loadPhotoFromIntent(intent);
                    showPhoto(addImage4View, addImage4Label, photo4);
                    break;
                case 34:
                    photo5 = loadPhotoFromIntent(intent);
                    showPhoto(addImage5View, addImage5Label, photo5);
                    break;
                case 35:
                    photo6 = loadPhotoFromIntent(intent);
                    showPhoto(addImage6View, addImage6Label, photo6);
                    break;
                // Codes this screen did not issue fall through and are ignored.
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        saveOnBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Created once per activity and reused by every showPhotoEditor call.
        popupDialog = new Dialog(this);
        // Bind views
        bindViews();

        // Set listeners etc.
        setListeners();

        // The switch saves on its own, apart from the save paths: each change puts
        // USER_SWITCH_DISABLED and calls saveInBackground without a callback, so a failed save is
        // not reported, and Configs.profileEdited is not touched.
        Switch miSwitch = findViewById(R.id.switchLana);
        miSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored value is the inverse of the switch: checked stores false and
                // unchecked stores true. loadProfile applies the same inversion when reading the
                // value back.
                if (isChecked == true) {
                    user.put(Configs.USER_SWITCH_DISABLED, false);
                    user.saveInBackground();

                } else {
                    user.put(Configs.USER_SWITCH_DISABLED, true);
                    user.saveInBackground();
                }

            }
        });

        // Tapping any of the four layout sections dismisses the soft keyboard through
        // hideKeyboard.
        LinearLayout layout = findViewById(R.id.cuadrolinear);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        LinearLayout layoutA = findViewById(R.id.cuadrolinearA);
        layoutA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        LinearLayout layout2 = findViewById(R.id.cuadrolinear2);
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        LinearLayout layout3 = findViewById(R.id.cuadrolinear3);
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        //Interes del usuario
        artButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                // Toggles the art interest against what the server holds, not against the button
                // state. The query looks for enabled art rows of this user: none means the
                // interest is off, so a new enabled row is created; any match means it is on, so a
                // row is deleted. Configs.profileEdited is set before the query answers, whatever
                // its outcome. Parse delivers these callbacks on the main thread, which is why
                // they can change the button directly.
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_ART);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // Only rows with INTERESTS_ENABLED true are matched, so a row stored
                            // with enabled false is ignored and a new enabled row is created
                            // beside it.
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_ART);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                // The button is marked selected as soon as the save starts; this
                                // saveInBackground has no callback, so the selection does not
                                // depend on the save's outcome.
                                artButton.setBackgroundColor(getResources().getColor(R.color.white));
                                artButton.setSelected(true);

                            } else {
                                // Only the first matching row is deleted. Unlike the add branch,
                                // the button turns gray and unselected only after the delete
                                // succeeds; a failed delete leaves it selected and shows nothing.
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            artButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            artButton.setSelected(false);
                                        }
                                    }
                                });

                            }
                        } else {
                            // A failed query shows its message in an alert and writes a row to the
                            // errors class with source EditProfActivity; the button keeps its
                            // state.
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });

        // Culture toggle: the same query, create and delete steps as art, keyed by
        // Configs.INTEREST_CULTURE.
        cultureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_CULTURE);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_CULTURE);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                cultureButton.setBackgroundColor(getResources().getColor(R.color.white));
                                cultureButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            cultureButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            cultureButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });
        // Entertainment toggle, keyed by Configs.INTEREST_ENTERTAINMENT, with the same
        // create-or-delete decision made from the query result.
        entertainmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_ENTERTAINMENT);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_ENTERTAINMENT);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                entertainmentButton.setBackgroundColor(getResources().getColor(R.color.white));
                                entertainmentButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            entertainmentButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            entertainmentButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });
        // Music toggle, keyed by Configs.INTEREST_MUSIC; selecting is shown at once, unselecting
        // only after the delete callback reports success.
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_MUSIC);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_MUSIC);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                musicButton.setBackgroundColor(getResources().getColor(R.color.white));
                                musicButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            musicButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            musicButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });
        // Dating toggle, keyed by Configs.INTEREST_DATING; the row it creates carries the user
        // pointer, the type and enabled true.
        datingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_DATING);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_DATING);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                datingButton.setBackgroundColor(getResources().getColor(R.color.white));
                                datingButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            datingButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            datingButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });

        // Travel toggle, keyed by Configs.INTEREST_TRAVEL, following the same pattern as art.
        travelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_TRAVEL);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_TRAVEL);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                travelButton.setBackgroundColor(getResources().getColor(R.color.white));
                                travelButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            travelButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            travelButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });

        // Leisure toggle, keyed by Configs.INTEREST_LEISURE, following the same pattern as art.
        leisureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_LEISURE);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_LEISURE);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                leisureButton.setBackgroundColor(getResources().getColor(R.color.white));
                                leisureButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            leisureButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            leisureButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });
        // Sport toggle, keyed by Configs.INTEREST_SPORT, following the same pattern as art.
        sportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_SPORT);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_SPORT);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                sportButton.setBackgroundColor(getResources().getColor(R.color.white));
                                sportButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            sportButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            sportButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });

        // Outdoors toggle, keyed by Configs.INTEREST_OUTDOORS, following the same pattern as art.
        outdoorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_OUTDOORS);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_OUTDOORS);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                outdoorsButton.setBackgroundColor(getResources().getColor(R.color.white));
                                outdoorsButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            outdoorsButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            outdoorsButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });
            }
        });

        // Toggle keyed by Configs.INTEREST_SEX, following the same pattern as art.
        sexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_SEX);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_SEX);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                sexButton.setBackgroundColor(getResources().getColor(R.color.white));
                                sexButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            sexButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            sexButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });
        // Gastronomy toggle, keyed by Configs.INTEREST_GASTRONOMY, following the same pattern as
        // art.
        gastronomyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_GASTRONOMY);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_GASTRONOMY);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                gastronomyButton.setBackgroundColor(getResources().getColor(R.color.white));
                                gastronomyButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            gastronomyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            gastronomyButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });
        // Pets toggle, keyed by Configs.INTEREST_PETS, following the same pattern as art; a query
        // error here also writes to the errors class.
        petsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs.profileEdited = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
                query.whereEqualTo(Configs.INTERESTS_USER, user);
                query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
                query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_PETS);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() == 0) {
                                ParseObject interestRow = new ParseObject(Configs.INTERESTS_CLASS_NAME);
                                interestRow.put(Configs.INTERESTS_USER, user);
                                interestRow.put(Configs.INTERESTS_TYPE, Configs.INTEREST_PETS);
                                interestRow.put(Configs.INTERESTS_ENABLED, true);
                                interestRow.saveInBackground();
                                petsButton.setBackgroundColor(getResources().getColor(R.color.white));
                                petsButton.setSelected(true);

                            } else {
                                ParseObject interestRow = objects.get(0);
                                interestRow.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            petsButton.setBackgroundColor(getResources().getColor(R.color.gray));
                                            petsButton.setSelected(false);

                                        }
                                    }
                                });

                            }
                        } else {
                            Configs.showErrorAlert(e.getMessage(), EditProfileActivity.this);
                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                });

            }
        });
        // Runs after every listener above is attached, so its setChecked call can reach the switch
        // listener and its interest refresh can set the buttons they toggle.
        loadProfile();
        // Once the texts are loaded, a change of any of them counts as an edit, as a photo or an
        // interest does
        TextWatcher textEdited = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Configs.profileEdited = true;
            }
            public void afterTextChanged(Editable s) { }
        };
        aboutEditText.addTextChangedListener(textEdited);
        workEditText.addTextChangedListener(textEdited);
        studiesEditText.addTextChangedListener(textEdited);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result array as when the request is interrupted, launches nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // Code 14 is the camera request, so a grant goes straight on to the capture for
                // the parked slot.
                case 14:
                    if (pendingRequestCode != -1) {
                        launchCamera(pendingRequestCode);
                    }
                    break;
                // Code 16 is the storage request, so a grant opens the gallery for the parked
                // slot.
                case 16:
                    if (pendingRequestCode != -1) {
                        launchGallery(pendingRequestCode);
                    }
                    break;
                case 17:
                    if (pendingRequestCode != -1) {
                        launchGallery(pendingRequestCode);
                    }
                    break;
            }
            // Cleared only on a grant; after a denial the stored code stays until another request
            // overwrites it.
            pendingRequestCode = -1;
        }
    }
    /**
     * Asks the input method manager to hide the keyboard using each text field's window token in
     * turn; flag 0 requests no special hiding behaviour.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(
            INPUT_METHOD_SERVICE);
        //hide the keyboard
        imm.hideSoftInputFromWindow(workEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(studiesEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(aboutEditText.getWindowToken(), 0);
    }

    /**
     * Sets each of the twelve interest buttons from the server. Twelve independent queries run,
     * one per interest type, and each callback sets only its own button, so the buttons update in
     * whatever order the answers arrive. A type with no enabled row for this user shows gray and
     * unselected; one or more rows show white and selected.
     */
    void refreshInterestButtons() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        query.whereEqualTo(Configs.INTERESTS_USER, user);
        query.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_ART);
        query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        artButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        artButton.setSelected(false);
                    } else {
                        artButton.setBackgroundColor(getResources().getColor(R.color.white));
                        artButton.setSelected(true);
                    }


                } else {
                    // On a query error the button keeps the state it had from the layout or an
                    // earlier refresh; the error is only printed.
                    e.printStackTrace();
                }
            }
        });

        // The remaining eleven queries repeat the art query with their own Configs.INTEREST_ type
        // and button; the order of the whereEqualTo calls does not change what is matched.
        ParseQuery<ParseObject> queryCulture = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryCulture.whereEqualTo(Configs.INTERESTS_USER, user);
        queryCulture.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_CULTURE);
        queryCulture.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryCulture.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        cultureButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        cultureButton.setSelected(false);
                    } else {
                        cultureButton.setBackgroundColor(getResources().getColor(R.color.white));
                        cultureButton.setSelected(true);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
        ParseQuery<ParseObject> queryEntertainment = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryEntertainment.whereEqualTo(Configs.INTERESTS_USER, user);
        queryEntertainment.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_ENTERTAINMENT);
        queryEntertainment.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryEntertainment.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        entertainmentButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        entertainmentButton.setSelected(false);
                    } else {
                        entertainmentButton.setBackgroundColor(getResources().getColor(R.color.white));
                        entertainmentButton.setSelected(true);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });

        ParseQuery<ParseObject> queryMusic = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryMusic.whereEqualTo(Configs.INTERESTS_USER, user);
        queryMusic.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_MUSIC);
        queryMusic.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryMusic.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        musicButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        musicButton.setSelected(false);
                    } else {
                        musicButton.setBackgroundColor(getResources().getColor(R.color.white));
                        musicButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });
        ParseQuery<ParseObject> queryDating = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryDating.whereEqualTo(Configs.INTERESTS_USER, user);
        queryDating.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_DATING);
        queryDating.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryDating.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        datingButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        datingButton.setSelected(false);
                    } else {
                        datingButton.setBackgroundColor(getResources().getColor(R.color.white));
                        datingButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });

        ParseQuery<ParseObject> queryTravel = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryTravel.whereEqualTo(Configs.INTERESTS_USER, user);
        queryTravel.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_TRAVEL);
        queryTravel.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryTravel.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        travelButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        travelButton.setSelected(false);
                    } else {
                        travelButton.setBackgroundColor(getResources().getColor(R.color.white));
                        travelButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });

        ParseQuery<ParseObject> queryLeisure = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryLeisure.whereEqualTo(Configs.INTERESTS_USER, user);
        queryLeisure.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_LEISURE);
        queryLeisure.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryLeisure.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        leisureButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        leisureButton.setSelected(false);
                    } else {
                        leisureButton.setBackgroundColor(getResources().getColor(R.color.white));
                        leisureButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });

        ParseQuery<ParseObject> querySport = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        querySport.whereEqualTo(Configs.INTERESTS_USER, user);
        querySport.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_SPORT);
        querySport.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        querySport.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        sportButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        sportButton.setSelected(false);
                    } else {
                        sportButton.setBackgroundColor(getResources().getColor(R.color.white));
                        sportButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });

        ParseQuery<ParseObject> queryOutdoors = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryOutdoors.whereEqualTo(Configs.INTERESTS_USER, user);
        queryOutdoors.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_OUTDOORS);
        queryOutdoors.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryOutdoors.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        outdoorsButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        outdoorsButton.setSelected(false);
                    } else {
                        outdoorsButton.setBackgroundColor(getResources().getColor(R.color.white));
                        outdoorsButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });

        ParseQuery<ParseObject> querySex = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        querySex.whereEqualTo(Configs.INTERESTS_USER, user);
        querySex.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_SEX);
        querySex.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        querySex.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        sexButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        sexButton.setSelected(false);
                    } else {
                        sexButton.setBackgroundColor(getResources().getColor(R.color.white));
                        sexButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });
        ParseQuery<ParseObject> queryGastronomy = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryGastronomy.whereEqualTo(Configs.INTERESTS_USER, user);
        queryGastronomy.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_GASTRONOMY);
        queryGastronomy.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryGastronomy.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        gastronomyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        gastronomyButton.setSelected(false);
                    } else {
                        gastronomyButton.setBackgroundColor(getResources().getColor(R.color.white));
                        gastronomyButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });
        ParseQuery<ParseObject> queryPets = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
        queryPets.whereEqualTo(Configs.INTERESTS_USER, user);
        queryPets.whereEqualTo(Configs.INTERESTS_TYPE, Configs.INTEREST_PETS);
        queryPets.whereEqualTo(Configs.INTERESTS_ENABLED, true);
        queryPets.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        petsButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        petsButton.setSelected(false);
                    } else {
                        petsButton.setBackgroundColor(getResources().getColor(R.color.white));
                        petsButton.setSelected(true);
                    }

                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Validates and saves the whole form, then opens Dating. Checks run in order and stop at the
     * first failure, each with its own alert: at least one photo slot showing a drawable, at least
     * one selected interest, then a non-empty bio. Only when all pass and Configs.profileEdited is
     * set are the texts, photos and profile flags sent; with no edits it goes to Dating without
     * saving.
     */
    void saveProfile() {
        hideKeyboard();
        final ParseUser user = ParseUser.getCurrentUser();
        // A slot counts as filled when its ImageView has any drawable, whether set by loadProfile
        // or by a new pick; the photoN fields are not consulted here.
        if (addImage1View.getDrawable() == null && addImage2View.getDrawable() == null &&
            addImage3View.getDrawable() == null && addImage4View.getDrawable() == null &&
            addImage5View.getDrawable() == null && addImage6View.getDrawable() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.apicleast);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();

        } else if (!artButton.isSelected() && !leisureButton.isSelected() && !datingButton.isSelected()
            && !cultureButton.isSelected() && !sportButton.isSelected()
            && !entertainmentButton.isSelected() && !gastronomyButton.isSelected()
            && !petsButton.isSelected() && !musicButton.isSelected()
            && !travelButton.isSelected() && !sexButton.isSelected()
            && !outdoorsButton.isSelected()) {
            // Reached when none of the twelve interest buttons reports isSelected, for example
            // when the refresh queries have not answered yet.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.aninterestleast);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();

        } else if (aboutEditText.getText().toString().matches("")) {
            // matches("") is true only for the empty string, so a bio made only of spaces passes
            // this check and is saved.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.addyurbio);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();

        } else if (Configs.profileEdited) {

            // Shown here and hidden in both branches of the save callback below.
            showProgressDialog();

            // Hides the keyboard through the shared helper on top of hideKeyboard above, before
            // the save starts.
            ContextUtils.hideKeyboardFor(EditProfileActivity.this);

            // Always true at this point, since an empty bio returned earlier through the alert
            // above.
            if (!aboutEditText.getText().toString().matches("")) {
                user.put(Configs.USER_ABOUT, aboutEditText.getText().toString());
            }
            // Work and studies are optional: an empty field stores an empty string, which also
            // replaces any value saved before.
            if (!workEditText.getText().toString().matches("")) {
                user.put(Configs.USER_WORK,workEditText.getText().toString());
            }else{
                user.put(Configs.USER_WORK,"");
            }
            if (!studiesEditText.getText().toString().matches("")) {
                user.put(Configs.USER_STUDIES,studiesEditText.getText().toString());
            }else{
                user.put(Configs.USER_STUDIES,"");
            }

            // Each non-null slot bitmap is passed to ParseImageUtils.saveImage under its own key,
            // USER_AVATAR for slot 1 and USER_IMAGE2 to USER_IMAGE6 for the rest. Slots loaded
            // from the server are included too, because loadProfile stores their bitmaps in
            // photoN.
            if (photo1 != null) {
                ParseImageUtils.saveImage(photo1, user, Configs.USER_AVATAR);
            }
            if (photo2 != null) {
                ParseImageUtils.saveImage(photo2, user, Configs.USER_IMAGE2);
            }
            if (photo3 != null) {
                ParseImageUtils.saveImage(photo3, user, Configs.USER_IMAGE3);
            }
            if (photo4 != null) {
                ParseImageUtils.saveImage(photo4, user, Configs.USER_IMAGE4);
            }
            if (photo5 != null) {
                ParseImageUtils.saveImage(photo5, user, Configs.USER_IMAGE5);
            }
            if (photo6 != null) {
                ParseImageUtils.saveImage(photo6, user, Configs.USER_IMAGE6);
            }
            // These four flags are put on every validated save, so the profile is marked complete,
            // saved, not pending and active in the same request as the texts.
            user.put(Configs.USER_PROFILE_COMPLETE, true);
            user.put(Configs.USER_PROFILE_SAVED, true);
            user.put(Configs.USER_PROFILE_PENDING, false);
            user.put(Configs.USER_PROFILE_ACTIVE, true);
            // One saveInBackground sends every put above. On success the progress dialog closes
            // and Dating starts; on failure the dialog closes, the message is toasted and the
            // session or general error branch below runs.
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        hideProgressDialog();
                        startActivity(new Intent(EditProfileActivity.this,
                            Dating.class));
                    } else {
                        hideProgressDialog();
                        ToastUtils.showToast(e.getMessage());
                        // An invalid session token: the stored session is no
                        // longer accepted, so the user is logged out of Parse and sent to
                        // WizardActivity in a fresh task. Nothing is written to the errors class
                        // on this path.
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            ParseUser.logOutInBackground(new LogOutCallback() {
                                @Override
                                public void done(ParseException e) {
                                    FirebaseAuth.getInstance().signOut();
                                    Intent i = new Intent(EditProfileActivity.this, WizardActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            });
                        } else {
                            // Any other failure shows the server message in an alert, stays on
                            // this screen with the form as it was, and writes a row to the errors
                            // class.
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                            builder.setMessage(e.getMessage());
                            builder.setTitle(R.string.app_name);
                            builder.setPositiveButton(R.string.Ok, null);
                            AlertDialog alert = builder.create();
                            alert.setIcon(R.drawable.logo);
                            alert.show();

                            ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                            parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                            parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                            parseObject.saveInBackground();
                        }
                    }
                }
            });
        } else {
            // Nothing was edited, so Dating opens without a save or a progress dialog.
            startActivity(new Intent(EditProfileActivity.this,
                Dating.class));

        }
    }

    /**
     * Back-key variant of saveProfile, with the same three checks in the same order and the same
     * alerts. It differs in two ways: no progress dialog is shown, and the puts onto the user run
     * before Configs.profileEdited is checked, so they land on the local user object whether or
     * not a save follows.
     */
    void saveOnBack() {
        hideKeyboard();
        final ParseUser user = ParseUser.getCurrentUser();

        if (addImage1View.getDrawable() == null && addImage2View.getDrawable() == null &&
            addImage3View.getDrawable() == null && addImage4View.getDrawable() == null &&
            addImage5View.getDrawable() == null && addImage6View.getDrawable() == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.apicleast);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();

        } else if (!artButton.isSelected() && !leisureButton.isSelected() && !datingButton.isSelected()
            && !cultureButton.isSelected() && !sportButton.isSelected()
            && !entertainmentButton.isSelected() && !gastronomyButton.isSelected()
            && !petsButton.isSelected() && !musicButton.isSelected()
            && !travelButton.isSelected() && !sexButton.isSelected()
            && !outdoorsButton.isSelected()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.aninterestleast);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();

        } else if (aboutEditText.getText().toString().matches("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.addyurbio);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.Ok, null);
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.logo);
            alert.show();

        } else {
            // Hide keyboard
            ContextUtils.hideKeyboardFor(EditProfileActivity.this);

            // Always true here for the same reason as in saveProfile: an empty bio stopped at the
            // alert above.
            if (!aboutEditText.getText().toString().matches("")) {
                user.put(Configs.USER_ABOUT, aboutEditText.getText().toString());
            }
            if (!workEditText.getText().toString().matches("")) {
                user.put(Configs.USER_WORK,workEditText.getText().toString());
            }else{
                user.put(Configs.USER_WORK,"");
            }
            if (!studiesEditText.getText().toString().matches("")) {
                user.put(Configs.USER_STUDIES,studiesEditText.getText().toString());
            }else{
                user.put(Configs.USER_STUDIES,"");
            }

            if (photo1 != null) {
                ParseImageUtils.saveImage(photo1, user, Configs.USER_AVATAR);
            }
            if (photo2 != null) {
                ParseImageUtils.saveImage(photo2, user, Configs.USER_IMAGE2);
            }
            if (photo3 != null) {
                ParseImageUtils.saveImage(photo3, user, Configs.USER_IMAGE3);
            }
            if (photo4 != null) {
                ParseImageUtils.saveImage(photo4, user, Configs.USER_IMAGE4);
            }
            if (photo5 != null) {
                ParseImageUtils.saveImage(photo5, user, Configs.USER_IMAGE5);
            }
            if (photo6 != null) {
                ParseImageUtils.saveImage(photo6, user, Configs.USER_IMAGE6);
            }
            // Put before the profileEdited check, so these flags reach the server only when a save
            // follows below.
            user.put(Configs.USER_PROFILE_COMPLETE, true);
            user.put(Configs.USER_PROFILE_SAVED, true);
            user.put(Configs.USER_PROFILE_PENDING, false);
            user.put(Configs.USER_PROFILE_ACTIVE, true);
            // Only an edited profile is sent to the server; otherwise Dating opens at once.
            if (Configs.profileEdited) {
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            startActivity(new Intent(EditProfileActivity.this,
                                Dating.class));
                        } else {
                            // Failure handling matches the saveProfile callback, except that no
                            // hideProgressDialog call is needed, since this path never showed one.
                            ToastUtils.showToast(e.getMessage());
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                ParseUser.logOutInBackground(new LogOutCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        FirebaseAuth.getInstance().signOut();
                                        Intent i = new Intent(EditProfileActivity.this, WizardActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                });
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                                builder.setMessage(e.getMessage());
                                builder.setTitle(R.string.app_name);
                                builder.setPositiveButton(R.string.Ok, null);
                                AlertDialog alert = builder.create();
                                alert.setIcon(R.drawable.logo);
                                alert.show();

                                ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                                parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                                parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                                parseObject.saveInBackground();
                            }
                        }
                    }
                });
            } else {
                // No edit was made, so the screen moves on to Dating without contacting the
                // server.
                startActivity(new Intent(EditProfileActivity.this,
                    Dating.class));
            }
        }
    }


    /**
     * Loads the user's about, work and studies texts, photos, switch state and interests
     * into the form so the user can modify them.
     */
    void loadProfile() {
        // Texts are read from the locally held current user object without a fetch, so they
        // reflect the state it was last loaded or saved with.
        final ParseObject user = ParseUser.getCurrentUser();

        // A missing text key leaves that field's current text in place rather than clearing it.
        if (user.getString(Configs.USER_ABOUT) != null) {
            aboutEditText.setText(user.getString(Configs.USER_ABOUT));
        }
        if (user.getString(Configs.USER_WORK) != null) {
            workEditText.setText(user.getString(Configs.USER_WORK));
        }
        if (user.getString(Configs.USER_STUDIES) != null) {
            studiesEditText.setText(user.getString(Configs.USER_STUDIES));
        }

        // Each slot loads separately through ParseImageUtils.loadImage. On success the bitmap is
        // stored in photoN, so a later save uploads it again, and shown in the slot; on failure
        // only the placeholder is shown and photoN keeps its previous value.
        ParseImageUtils.loadImage(user, Configs.USER_AVATAR, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                photo1 = bitmap;
                showPhoto(addImage1View, addImage1Label, bitmap);
            }

            @Override
            public void onFailure() {
                showPlaceholder(addImage1View, addImage1Label);
            }
        });

        ParseImageUtils.loadImage(user, Configs.USER_IMAGE2, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                photo2 = bitmap;
                showPhoto(addImage2View, addImage2Label, bitmap);
            }

            @Override
            public void onFailure() {
                showPlaceholder(addImage2View, addImage2Label);
            }
        });

        ParseImageUtils.loadImage(user, Configs.USER_IMAGE3, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                photo3 = bitmap;
                showPhoto(addImage3View, addImage3Label, bitmap);
            }

            @Override
            public void onFailure() {
                showPlaceholder(addImage3View, addImage3Label);
            }
        });

        ParseImageUtils.loadImage(user, Configs.USER_IMAGE4, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                photo4 = bitmap;
                showPhoto(addImage4View, addImage4Label, bitmap);
            }

            @Override
            public void onFailure() {
                showPlaceholder(addImage4View, addImage4Label);
            }
        });

        ParseImageUtils.loadImage(user, Configs.USER_IMAGE5, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                photo5 = bitmap;
                showPhoto(addImage5View, addImage5Label, bitmap);
            }

            @Override
            public void onFailure() {
                showPlaceholder(addImage5View, addImage5Label);
            }
        });

        ParseImageUtils.loadImage(user, Configs.USER_IMAGE6, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                photo6 = bitmap;
                showPhoto(addImage6View, addImage6Label, bitmap);
            }

            @Override
            public void onFailure() {
                showPlaceholder(addImage6View, addImage6Label);
            }
        });
        // ParseObject.getBoolean yields false when the key is missing, so a user with no stored
        // value gets a checked switch.
        Boolean switchDisabled = user.getBoolean(Configs.USER_SWITCH_DISABLED);
        if (switchDisabled == true) {
            // setChecked calls the listener attached in onCreate only when the state actually
            // changes; when it does, the same value is put and saved back to the user.
            Switch miSwitch = findViewById(R.id.switchLana);
            miSwitch.setChecked(false);
        } else {
            Switch miSwitch = findViewById(R.id.switchLana);
            miSwitch.setChecked(true);
        }
        // Starts the twelve interest queries last; their answers arrive after this method has
        // returned.
        refreshInterestButtons();

    }

    /**
     * Load photo.
     *
     * @param photoPath Photo Path
     */
    private Bitmap loadPhotoFromPath(String photoPath) {
        // Load photo from path
        Bitmap bitmap = BitmapUtils.decodeSampledFile(photoPath, 800);
        // A failed decode toasts and returns null, and onActivityResult then stores that null in
        // the slot's photoN.
        if (bitmap == null) {
            ToastUtils.showToast("Failed to retrieve photo");
            return null;
        }
        if (photo1 != null) {
            ParseImageUtils.saveImage(photo1, user, Configs.USER_AVATAR);
        }
        if (photo2 != null) {
            ParseImageUtils.saveImage(photo2, user, Configs.USER_IMAGE2);
        }
        if (photo3 != null) {
            ParseImageUtils.saveImage(photo3, user, Configs.USER_IMAGE3);
        }
        if (photo4 != null) {
            ParseImageUtils.saveImage(photo4, user, Configs.USER_IMAGE4);
        }
        if (photo5 != null) {
            ParseImageUtils.saveImage(photo5, user, Configs.USER_IMAGE5);
        }
        if (photo6 != null) {
            ParseImageUtils.saveImage(photo6, user, Configs.USER_IMAGE6);
        }
        return bitmap;
    }

    /**
     * Load photo.
     *
     * @param intent result Intent holding the picked image's Uri
     */
    private Bitmap loadPhotoFromIntent(Intent intent) {
        // Load photo from intent
        Bitmap bitmap = BitmapUtils.decodeSampledUri(intent.getData(), 800);

        // The intent is the chooser result from launchGallery, and its data Uri points at the
        // picked image; a failed decode returns null as in loadPhotoFromPath.
        if (bitmap == null) {
            ToastUtils.showToast("Failed to retrieve photo");
            return null;
        }
        if (photo1 != null) {
            ParseImageUtils.saveImage(photo1, user, Configs.USER_AVATAR);
        }
        if (photo2 != null) {
            ParseImageUtils.saveImage(photo2, user, Configs.USER_IMAGE2);
        }
        if (photo3 != null) {
            ParseImageUtils.saveImage(photo3, user, Configs.USER_IMAGE3);
        }
        if (photo4 != null) {
            ParseImageUtils.saveImage(photo4, user, Configs.USER_IMAGE4);
        }
        if (photo5 != null) {
            ParseImageUtils.saveImage(photo5, user, Configs.USER_IMAGE5);
        }
        if (photo6 != null) {
            ParseImageUtils.saveImage(photo6, user, Configs.USER_IMAGE6);
        }
        return bitmap;
    }

    /**
     * Launch device camera, writing the photo to a temporary file
     */
    public void launchCamera(int requestCode) {
        // Starts the system camera for the given slot request code. The capture target is a new
        // cache file, and its path is kept in photoPath because, with EXTRA_OUTPUT set,
        // onActivityResult reads the image from that file rather than from the result Intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = createImageFile();
        photoPath = file.getAbsolutePath();
        // FileProvider.getUriForFile needs an authority declared by a provider in the app manifest
        // whose paths cover the cache directory; otherwise it throws IllegalArgumentException. The
        // content Uri lets the camera app write the file without direct file access.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.galvora.tech.getlanadating.provider", file));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Launch device gallery to pick photo
     */
    public void launchGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCode);
    }

    /**
     * Show photo from a {@link Bitmap}
     */
    private void showPhoto(ImageView imageView, TextView textView, Bitmap bitmap) {
        // Shows the image and hides the slot label; the photo check in the save paths then sees
        // this ImageView's drawable.
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Shows placeholder instead of a photo
     */
    private void showPlaceholder(ImageView imageView, TextView textView) {
        // Only swaps visibility; the ImageView's drawable is not cleared, so the save checks still
        // see any image it held.
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the user choose camera or gallery for one slot. Source 0 is the camera and 1 the
     * gallery; other values do nothing. If the needed permission is held, the camera or gallery
     * launches at once with the slot's code; otherwise the code is parked in pendingRequestCode
     * and a permission request is made with code 14 or 16.
     */
    void showPhotoSourceDialog(final int cameraRequestCode, final int galleryRequestCode){
        MediaPickerDialog dialog = new MediaPickerDialog(EditProfileActivity.this);
        dialog.setCameraLabel(getResources().getString(R.string.takepic));
        dialog.setListener(new MediaPickerDialog.MediaPickerListener() {
            @Override
            public void onSourceSelected(int source) {
                if (source == 0) {
                    if (PermissionUtils.hasPermissions(EditProfileActivity.this, cameraPermission)) {
                        launchCamera(cameraRequestCode);
                    } else {
                        pendingRequestCode = cameraRequestCode;
                        ActivityCompat.requestPermissions(EditProfileActivity.this, cameraPermission, 14);
                    }
                } else if (source == 1) {
                    if (PermissionUtils.hasPermissions(EditProfileActivity.this, storagePermission)) {
                        launchGallery(galleryRequestCode);
                    } else {
                        pendingRequestCode = galleryRequestCode;
                        ActivityCompat.requestPermissions(EditProfileActivity.this, storagePermission, 16);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Photo Editor
     */

    public void showPhotoEditor(final String objectId, final String photoKey) {
        // popupDialog is reused for every slot, so setting the content view again replaces the
        // previous layout and its listeners. objectId selects the user whose stored file is shown.
        // photoKey is the user key that picks both that file and the photoN the rotate buttons start
        // from.
        popupDialog.setContentView(R.layout.custompopup);
        // Every view comes from the content just set, so these listeners belong to this call's
        // slot; the final locals let the anonymous listeners below use them.
        final Button btn360 = popupDialog.findViewById(R.id.btnRotar360);
        final Button btn90 = popupDialog.findViewById(R.id.btnRotar90);
        final Button btn180 = popupDialog.findViewById(R.id.btnRotar180);
        final Button btn270 = popupDialog.findViewById(R.id.btnRotar270);
        final ImageView closePopbtn = popupDialog.findViewById(R.id.txtclose);
        final ImageView saveImagebtn = popupDialog.findViewById(R.id.txtaceptar);
        final ImageView preview = popupDialog.findViewById(R.id.iamgenprev);

        saveImagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar branch reloads the form and closes the popup only after the save
                // callback runs, whatever its outcome. The other five branches reload and close at
                // once, while their save is still in flight. In every branch the preview must hold
                // a BitmapDrawable, set either by the download below or by a rotate button; until
                // then a tap does nothing. Quality 100 keeps re-encoding loss to a minimum.
                if (preview.getDrawable() == null) {
                    return;
                }
                if (photoKey.equals(Configs.USER_AVATAR)) {
                    // The cast holds because the preview's image is set only through
                    // setImageBitmap, which wraps the bitmap in a BitmapDrawable.
                    Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytearray = stream.toByteArray();
                    // A new ParseFile with a fixed name per slot, image1.jpg for the avatar,
                    // replaces the stored file for that key; its bytes come from the preview, so a
                    // rotation shown there is what gets saved.
                    ParseFile imagen = new ParseFile("image1.jpg", bytearray);
                    user.put(Configs.USER_AVATAR, imagen);
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            loadProfile();
                            popupDialog.dismiss();
                        }
                    });


                }
                // Slots 2 to 6 repeat the avatar steps with their own key and file name. In every
                // branch loadProfile also resets the three texts, and because the text watchers
                // are attached by then, those setText calls set Configs.profileEdited.
                if (photoKey.equals(Configs.USER_IMAGE2)) {
                    Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytearray = stream.toByteArray();
                    ParseFile imagen = new ParseFile("image2.jpg", bytearray);
                    user.put(Configs.USER_IMAGE2, imagen);
                    user.saveInBackground();
                    loadProfile();
                    popupDialog.dismiss();
                }
                if (photoKey.equals(Configs.USER_IMAGE3)) {
                    Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytearray = stream.toByteArray();
                    ParseFile imagen = new ParseFile("image3.jpg", bytearray);
                    user.put(Configs.USER_IMAGE3, imagen);
                    user.saveInBackground();
                    loadProfile();
                    popupDialog.dismiss();
                }
                if (photoKey.equals(Configs.USER_IMAGE4)) {
                    Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytearray = stream.toByteArray();
                    ParseFile imagen = new ParseFile("image4.jpg", bytearray);
                    user.put(Configs.USER_IMAGE4, imagen);
                    user.saveInBackground();
                    loadProfile();
                    popupDialog.dismiss();
                }
                if (photoKey.equals(Configs.USER_IMAGE5)) {
                    Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytearray = stream.toByteArray();
                    ParseFile imagen = new ParseFile("image5.jpg", bytearray);
                    user.put(Configs.USER_IMAGE5, imagen);
                    user.saveInBackground();
                    loadProfile();
                    popupDialog.dismiss();
                }
                if (photoKey.equals(Configs.USER_IMAGE6)) {
                    Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytearray = stream.toByteArray();
                    ParseFile imagen = new ParseFile("image6.jpg", bytearray);
                    user.put(Configs.USER_IMAGE6, imagen);
                    user.saveInBackground();
                    loadProfile();
                    popupDialog.dismiss();
                }
            }
        });

        btn270.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each rotate button starts from the slot bitmap that matches photoKey. If that slot
                // was never loaded or picked, photoN is null and rotatePhoto cannot run.
                if (photoKey.equals(Configs.USER_AVATAR)) {
                    rotatePhoto(photo1, preview, 270);
                }
                if (photoKey.equals(Configs.USER_IMAGE2)) {
                    rotatePhoto(photo2, preview, 270);
                }
                if (photoKey.equals(Configs.USER_IMAGE3)) {
                    rotatePhoto(photo3, preview, 270);
                }
                if (photoKey.equals(Configs.USER_IMAGE4)) {
                    rotatePhoto(photo4, preview, 270);
                }
                if (photoKey.equals(Configs.USER_IMAGE5)) {
                    rotatePhoto(photo5, preview, 270);
                }
                if (photoKey.equals(Configs.USER_IMAGE6)) {
                    rotatePhoto(photo6, preview, 270);
                }
            }
        });
        // Rotation starts from the slot's stored bitmap, not from the preview, so turns do not add
        // up: pressing 90 and then 180 shows the original turned 180 degrees, not 270.
        btn180.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoKey.equals(Configs.USER_AVATAR)) {
                    rotatePhoto(photo1, preview, 180);
                }
                if (photoKey.equals(Configs.USER_IMAGE2)) {
                    rotatePhoto(photo2, preview, 180);
                }
                if (photoKey.equals(Configs.USER_IMAGE3)) {
                    rotatePhoto(photo3, preview, 180);
                }
                if (photoKey.equals(Configs.USER_IMAGE4)) {
                    rotatePhoto(photo4, preview, 180);
                }
                if (photoKey.equals(Configs.USER_IMAGE5)) {
                    rotatePhoto(photo5, preview, 180);
                }
                if (photoKey.equals(Configs.USER_IMAGE6)) {
                    rotatePhoto(photo6, preview, 180);
                }
            }
        });
        // For an 800 by 600 bitmap, 90 degrees gives a 600 by 800 preview, as traced in
        // rotatePhoto.
        btn90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoKey.equals(Configs.USER_AVATAR)) {
                    rotatePhoto(photo1, preview, 90);
                }
                if (photoKey.equals(Configs.USER_IMAGE2)) {
                    rotatePhoto(photo2, preview, 90);
                }
                if (photoKey.equals(Configs.USER_IMAGE3)) {
                    rotatePhoto(photo3, preview, 90);
                }
                if (photoKey.equals(Configs.USER_IMAGE4)) {
                    rotatePhoto(photo4, preview, 90);
                }
                if (photoKey.equals(Configs.USER_IMAGE5)) {
                    rotatePhoto(photo5, preview, 90);
                }
                if (photoKey.equals(Configs.USER_IMAGE6)) {
                    rotatePhoto(photo6, preview, 90);
                }
            }
        });
        // 360 degrees gives the original orientation as a new bitmap with CENTER_CROP, which
        // brings the preview back from any earlier turn.
        btn360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoKey.equals(Configs.USER_AVATAR)) {
                    rotatePhoto(photo1, preview, 360);
                }
                if (photoKey.equals(Configs.USER_IMAGE2)) {
                    rotatePhoto(photo2, preview, 360);
                }
                if (photoKey.equals(Configs.USER_IMAGE3)) {
                    rotatePhoto(photo3, preview, 360);
                }
                if (photoKey.equals(Configs.USER_IMAGE4)) {
                    rotatePhoto(photo4, preview, 360);
                }
                if (photoKey.equals(Configs.USER_IMAGE5)) {
                    rotatePhoto(photo5, preview, 360);
                }
                if (photoKey.equals(Configs.USER_IMAGE6)) {
                    rotatePhoto(photo6, preview, 360);
                }
            }
        });
        // Closing keeps no rotation; nothing is stored unless the save icon was tapped first.
        closePopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });


        // This stub carries only the id. fetchIfNeededInBackground below fills it in from the
        // server and calls back with it, or with a ParseException if the call fails. The callback
        // reads the object it is handed, as a later editor replaces photoObject.
        photoObject = ParseObject.createWithoutData(Configs.USER_CLASS_NAME, objectId);

        photoObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    ParseFile fileObject = null;
                    switch (photoKey) {
                        // The cases are string literals, while the save and rotate handlers above compare
                        // photoKey with Configs.USER_AVATAR and Configs.USER_IMAGE2 to USER_IMAGE6. Each
                        // literal must equal the value of the matching constant. If one differs,
                        // fileObject stays null, the preview stays empty, and the save handler finds no
                        // drawable in the preview.
                        case "avatar":
                            fileObject = object.getParseFile(Configs.USER_AVATAR);
                            break;
                        case "image2":
                            fileObject = object.getParseFile(Configs.USER_IMAGE2);
                            break;
                        case "image3":
                            fileObject = object.getParseFile(Configs.USER_IMAGE3);
                            break;
                        case "image4":
                            fileObject = object.getParseFile(Configs.USER_IMAGE4);
                            break;
                        case "image5":
                            fileObject = object.getParseFile(Configs.USER_IMAGE5);
                            break;

                        case "image6":
                            fileObject = object.getParseFile(Configs.USER_IMAGE6);
                            break;

                        default:
                            break;
                    }
                    // A missing file leaves the preview empty in the popup opened below.
                    if (fileObject != null) {
                        // The file's bytes download in the background; the preview is set only
                        // when they decode to a bitmap, and a failed download is dropped without a
                        // message.
                        fileObject.getDataInBackground(new GetDataCallback() {
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    // decodeByteArray returns null for bytes that are not a
                                    // supported image format, which skips the preview.
                                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    if (image != null) {
                                        preview.setImageBitmap(image);
                                        // PhotoViewAttacher adds pinch zoom and panning to the
                                        // preview; update() runs after the bitmap is set so the
                                        // attacher measures the new drawable.
                                        PhotoViewAttacher pv = new PhotoViewAttacher(preview);
                                        pv.update();
                                        pv.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                                            @Override
                                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                                // A confirmed single tap on the preview closes the popup;
                                                // the form stays as it was.
                                                popupDialog.dismiss();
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
                } else {
                    // A failed fetch is recorded in the errors class. The popup stays open, with an
                    // empty preview.
                    e.printStackTrace();
                    ParseObject parseObject = new ParseObject(Configs.ERRORS_CLASS_NAME);
                    parseObject.put(Configs.ERRORS_SOURCE, "EditProfActivity");
                    parseObject.put(Configs.ERRORS_MESSAGE, e.getMessage());
                    parseObject.saveInBackground();
                }
            }
        });
        // The popup is shown before the fetch and the download finish. The preview fills in
        // when getDataInBackground calls back.
        popupDialog.show();
    }
    /**
     * Shows the image turned clockwise by degrees in the preview, leaving the slot bitmap
     * untouched. A Matrix with postRotate holds the turn, and createBitmap applies it with
     * filtering. Worked example: an 800 by 600 image at 90 or 270 degrees becomes 600 by 800,
     * while at 180 or 360 it stays 800 by 600.
     */
    private void rotatePhoto(final Bitmap image, final ImageView preview, int degrees){
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap scaled = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), true);
        // createBitmap sizes the result to the rotated bounds, which is how width and height swap
        // for quarter turns.
        preview.setImageBitmap(Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), m, true));
        // CENTER_CROP scales the rotated bitmap to cover the whole preview and crops whichever
        // side overflows; the scale type stays for later rotations in this popup.
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}

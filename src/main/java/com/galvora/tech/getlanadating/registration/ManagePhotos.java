/*
 * Lets the signed-in user choose up to three photos, from the camera or the gallery, show them in
 * three circular slots and store them on their Parse user record. Tapping a slot records its
 * number in selectedImageIndex and opens a source dialog. The camera or gallery result comes back
 * through onActivityResult, which uses that number to pick the slot that receives the bitmap. On
 * open, loadSavedImages downloads any photos already stored under the avatar, second and third
 * keys. Saving needs the first slot filled, encodes each filled slot as JPEG and writes the user
 * in one background save.
 */
package com.galvora.tech.getlanadating.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.BitmapUtils;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.PermissionHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ManagePhotos extends AppCompatActivity {

    ImageView backButton, saveButton;
    CircleImageView profileImageView, secondImageView, thirdImageView;

    /**
     * Request codes that onActivityResult compares to tell a camera result (0) from a gallery
     * result (1), so the two must stay distinct.
     */
    int cameraRequestCode = 0;
    int galleryRequestCode = 1;
    /**
     * Set by launchCamera and read back in onActivityResult, because a capture written to
     * EXTRA_OUTPUT is read from this URI rather than from the returned Intent.
     */
    Uri photoUri;
    PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * The slot that the next chosen photo goes to: 1 for profile, 2 for second and 3 for third. It
     * stays 0 until a slot is tapped, and a result arriving while it is 0 is decoded but shown
     * nowhere.
     */
    int selectedImageIndex = 0;

    /**
     * Read once when the activity is constructed, so loading and saving both work on this same
     * user object.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();
    ProgressDialog progressDialog;


    public void launchCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Every capture uses the same cache file name, so a new photo overwrites the last one. The
        // bitmap is read into memory as soon as the result arrives.
        File photoFile = new File(getCacheDir(),
                "image.jpg");

        // The authority is the package name plus ".provider". FileProvider.getUriForFile throws
        // IllegalArgumentException unless a provider with that authority, covering the cache
        // directory, is declared.
        photoUri = FileProvider.getUriForFile(this.getApplicationContext(),
                getPackageName() + ".provider", photoFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // Start the image capture intent to take photo
        startActivityForResult(intent, cameraRequestCode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled pick, leaves every slot unchanged.
        if (resultCode == RESULT_OK) {

            Bitmap bitmap = null;

            if (requestCode == cameraRequestCode) {

                try {
                    // With EXTRA_OUTPUT set, the camera returns no image data, so the photo is
                    // loaded from the URI that launchCamera saved.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                } catch (IOException e) {
                    // On a read failure bitmap stays null, and the check below skips display.
                    e.printStackTrace();
                }
            } else if (requestCode == galleryRequestCode) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bitmap != null) {
                // The same 800 is passed to BitmapUtils.decodeSampledBytes when stored photos are
                // loaded, so new and downloaded photos get the same size argument.
                bitmap = Configs.scaleBitmap(800, bitmap);

                if (selectedImageIndex == 1) {
                    profileImageView.setImageBitmap(bitmap);
                } else if (selectedImageIndex == 2) {
                    secondImageView.setImageBitmap(bitmap);
                } else if (selectedImageIndex == 3) {
                    thirdImageView.setImageBitmap(bitmap);
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_photos);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Built once here and reused by the save handler, which sets its message, shows it, and
        // dismisses it in the save callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setIndeterminate(false);
        progressDialog.setIcon(R.drawable.logo);

        backButton = findViewById(R.id.aep_back_iv);
        saveButton = findViewById(R.id.aep_save_iv);
        profileImageView = findViewById(R.id.imageViewFotoPerfil);
        secondImageView = findViewById(R.id.imageViewDos);
        thirdImageView = findViewById(R.id.imageViewTres);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first slot is required. When it is empty, only an alert is shown and nothing
                // is written.
                if (profileImageView.getDrawable() == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ManagePhotos.this);
                    builder.setMessage(R.string.apicleast);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton(R.string.Ok, null);
                    AlertDialog alert = builder.create();
                    alert.setIcon(R.drawable.logo);
                    alert.show();
                    progressDialog.dismiss();
                } else {

                    progressDialog.setMessage("Guardando...");
                    progressDialog.show();

                    // The cast relies on the slot's drawable being a BitmapDrawable, which is what
                    // setImageBitmap installs for both picked and downloaded photos.
                    Bitmap bitmap1 = ((BitmapDrawable) profileImageView.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG setting. The bytes are wrapped in a
                    // ParseFile and put on the user under the avatar key.
                    bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] image1 = stream1.toByteArray();
                    ParseFile file1 = new ParseFile("image1.jpg", image1);
                    currentUser.put(Configs.keyAvatar, file1);

                    // An empty second or third slot is not put at all, so whatever the user record
                    // already holds under that key stays as it is.
                    if (secondImageView.getDrawable() != null) {

                        ImageView imageView2 = findViewById(R.id.imageViewDos);
                        Bitmap bitmap2 = ((BitmapDrawable) imageView2.getDrawable()).getBitmap();

                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] image2 = stream2.toByteArray();
                        ParseFile file2 = new ParseFile("image2.jpg", image2);
                        currentUser.put(Configs.keyImage2, file2);
                    }

                    if(thirdImageView.getDrawable() != null){

                        ImageView imageView3 = findViewById(R.id.imageViewTres);
                        Bitmap bitmap3 = ((BitmapDrawable) imageView3.getDrawable()).getBitmap();

                        ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
                        bitmap3.compress(Bitmap.CompressFormat.JPEG, 100, stream3);
                        byte[] image3 = stream3.toByteArray();
                        ParseFile file3 = new ParseFile("image3.jpg", image3);
                        currentUser.put(Configs.keyImage3, file3);
                    }


                    // One save writes the user's changed fields, and the new ParseFiles are
                    // uploaded with it. The callback closes the progress dialog on both success
                    // and failure.
                    currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ManagePhotos.this);
                                builder.setMessage(R.string.cambiosSuccess);
                                builder.setTitle(R.string.app_name);
                                builder.setPositiveButton(R.string.Ok, null);
                                AlertDialog alert = builder.create();
                                alert.setIcon(R.drawable.logo);
                                alert.show();
                                progressDialog.dismiss();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ManagePhotos.this);
                                builder.setMessage(R.string.cambiosError);
                                builder.setTitle(R.string.app_name);
                                builder.setPositiveButton(R.string.Ok, null);
                                AlertDialog alert = builder.create();
                                alert.setIcon(R.drawable.logo);
                                alert.show();
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });


        // These assignments replace the slot fields before any click can happen. The save, result
        // and load code therefore all work on the views looked up here.
        profileImageView = findViewById(R.id.imageViewProfil);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the dialog opens so that onActivityResult knows which slot
                // receives the result.
                selectedImageIndex = 1;
                showPhotoSourceDialog();
            }
        });

        secondImageView = findViewById(R.id.imageViewDos);
        secondImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImageIndex = 2;
                showPhotoSourceDialog();
            }
        });

        thirdImageView = findViewById(R.id.imageViewTres);
        thirdImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImageIndex = 3;
                showPhotoSourceDialog();
            }
        });

        // Runs after the slot fields are final, so downloaded photos land in the views that the
        // handlers use.
        loadSavedImages();
    }


    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Seleccionar"), galleryRequestCode);
    }


    void loadSavedImages() {
        //load the current user's saved photos
        ParseFile file1 = (ParseFile) currentUser.get(Configs.keyAvatar);

        // Each of the three keys is fetched on its own in the background. A missing key is
        // skipped, and a download error leaves that slot as it was.
        if (file1 != null)
        file1.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (e == null) {
                    // A null decode result clears the slot, since setImageBitmap(null) removes the
                    // image.
                    Bitmap bitmap1 = BitmapUtils.decodeSampledBytes(data, 800);

                    if (bitmap1 == null) {
                        profileImageView.setImageBitmap(bitmap1);
                    } else {
                        profileImageView.setImageBitmap(bitmap1);
                    }
                }
            }
        });

        ParseFile file2 = (ParseFile) currentUser.get(Configs.keyImage2);
        if (file2 != null)
        file2.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (e == null) {
                    Bitmap bitmap2 = BitmapUtils.decodeSampledBytes(data, 800);

                    if (bitmap2 == null) {
                        secondImageView.setImageBitmap(bitmap2);
                    } else {
                        secondImageView.setImageBitmap(bitmap2);
                    }
                }
            }
        });

        ParseFile file3 = (ParseFile) currentUser.get(Configs.keyImage3);

        if (file3 != null)
            file3.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        Bitmap bitmap3 = BitmapUtils.decodeSampledBytes(data, 800);

                        if (bitmap3 == null) {
                            thirdImageView.setImageBitmap(bitmap3);
                        } else {
                            thirdImageView.setImageBitmap(bitmap3);
                        }
                    }
                }
            });

    }


    void showPhotoSourceDialog() {

        Log.i("log-", "PICTURE TAG: " + selectedImageIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(ManagePhotos.this);
        builder.setMessage(R.string.selecciona);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.takepic, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the permission is missing, this tap only requests it; launchCamera is
                // reached from here only when the permission is already held. The gallery button
                // follows the same rule with storage permission.
                if (!permissionHelper.hasCameraPermission()) {
                    permissionHelper.requestCameraPermission();
                } else {
                    launchCamera();
                }
            }
        });
        builder.setNeutralButton(R.string.desdelibrary, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!permissionHelper.hasStoragePermission()) {
                    permissionHelper.requestStoragePermission();
                } else {
                    pickFromGallery();
                }
            }
        });

        // Cancel has no listener, so it just closes the dialog and leaves selectedImageIndex on
        // the tapped slot.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setIcon(R.drawable.logo);
        builder.create().show();

    }
}

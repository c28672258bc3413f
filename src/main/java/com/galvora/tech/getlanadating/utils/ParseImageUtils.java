/*
 * Moves images between Bitmaps and Parse file fields. loadImage fetches a field's file in the
 * background and decodes it downsampled, reporting through ImageCallback. saveImage stores a
 * bitmap as a JPEG ParseFile on the object.
 */
package com.galvora.tech.getlanadating.utils;

import android.graphics.Bitmap;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.ByteArrayOutputStream;

public class ParseImageUtils {
  public interface ImageCallback {
    void onSuccess(Bitmap bitmap);

    void onFailure();
  }

  public static void loadImage(ParseObject object, String field, final ImageCallback callback) {
    ParseFile imageFile = object.getParseFile(field);

    // A missing field gives null here, so onFailure runs at once on the caller's thread instead of
    // from the background callback.
    if (imageFile == null) {
      callback.onFailure();
      return;
    }

    imageFile.getDataInBackground(new GetDataCallback() {
      public void done(byte[] data, ParseException e) {
        if (e == null) {
          // 800 bounds both sides through calculateInSampleSize; for example, 4000x3000 samples by
          // 2 to 2000x1500.
          Bitmap bitmap = BitmapUtils.decodeSampledBytes(data, 800);
          if (bitmap == null) {
            callback.onFailure();
          } else {
            callback.onSuccess(bitmap);
          }
        } else {
          callback.onFailure();
        }
      }
    });
  }

  public static void saveImage(Bitmap image, ParseObject object, String field) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Quality 100 gives the largest JPEG, and any transparency is lost in JPEG.
    image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
    byte[] data = byteArrayOutputStream.toByteArray();

    // put only sets the field; the caller still has to save the object.
    object.put(field, new ParseFile("image.jpg", data));
  }
}

/*
 * Decodes an image from a file path, a content Uri or a byte array into a Bitmap reduced by a
 * power-of-two sample size, so a large image is not loaded at full resolution. Each decoder first
 * reads only the image bounds, then picks inSampleSize, then decodes again with it. The Uri and
 * byte-array paths share calculateInSampleSize, while the file path uses its own loop, which
 * shrinks further. The file and Uri paths print the error and return null when decoding fails.
 */
package com.galvora.tech.getlanadating.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;

public class BitmapUtils {
  /**
   * Decode and sample down a bitmap.
   *
   * @param filePath   the path of the file that needs to be loaded
   * @param sampleSize the maximum width and height; the image is downsampled by
   *                   powers of two until both dimensions fit.
   */
  public static Bitmap decodeSampledFile(String filePath, int sampleSize) {
    Bitmap sampledBitmap = null;

    try {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
      // allocated.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);
      int scaledWidth = options.outWidth;
      int scaledHeight = options.outHeight;
      int scaleFactor = 1;
      // For example, 3000x2000 with sampleSize 800 gives factor 2 (1500x1000), then 4 (750x500),
      // and stops at 4. Unlike calculateInSampleSize, the result fits within sampleSize. An
      // unreadable file leaves outWidth at -1, so the loop is skipped.
      while ((scaledWidth > sampleSize) || (scaledHeight > sampleSize)) {
        scaleFactor *= 2;
        scaledWidth = options.outWidth / scaleFactor;
        scaledHeight = options.outHeight / scaleFactor;
      }

      // A fresh Options has inJustDecodeBounds false, so this second decode produces pixels.
      BitmapFactory.Options finalOptions = new BitmapFactory.Options();
      finalOptions.inSampleSize = scaleFactor;
      sampledBitmap = BitmapFactory.decodeFile(filePath, finalOptions);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return sampledBitmap;
  }

  public static Bitmap decodeSampledUri(Uri uri, int sampleSize) {
    Bitmap sampledBitmap = null;

    try {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;

      ContentResolver contentResolver = ContextUtils.getAppContext().getContentResolver();

      // The Uri is opened twice because this bounds pass consumes the first stream.
      BitmapFactory.decodeStream(contentResolver.openInputStream(uri), null, options);
      // The same sampleSize bounds both width and height.
      options.inSampleSize = calculateInSampleSize(options, sampleSize, sampleSize);
      options.inJustDecodeBounds = false;

      sampledBitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri), null, options);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    return sampledBitmap;
  }

  public static Bitmap decodeSampledBytes(byte[] data, int sampleSize) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    ContentResolver contentResolver = ContextUtils.getAppContext().getContentResolver();

    BitmapFactory.decodeByteArray(data, 0, data.length, options);
    options.inSampleSize = calculateInSampleSize(options, sampleSize, sampleSize);
    options.inJustDecodeBounds = false;

    // Returns null when the bytes are not a decodable image.
    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
  }

  /**
   * Returns the largest power of two that keeps both sampled dimensions at least the requested
   * size. For example, 3000x2000 with 800x800 halves to 1500x1000; 1500/1 and 1000/1 are both at
   * least 800, giving 2; then 1000/2 = 500 fails, so the result is 2 and the decoded size of
   * 1500x1000 can exceed the request.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;
      while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }
}

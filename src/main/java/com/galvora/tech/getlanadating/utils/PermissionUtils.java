/*
 * Reports whether every given permission is granted, treating all of them as granted below API 23,
 * where permissions are granted at install; an empty list gives true.
 */
package com.galvora.tech.getlanadating.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

  public static boolean hasPermissions(Context context, String... permissions) {
    boolean hasPermission = true;

    for (String permission : permissions) {
      int res = ContextCompat.checkSelfPermission(context, permission);

      if (res != PackageManager.PERMISSION_GRANTED) {
        hasPermission = false;
      }
    }

    return isBelowMarshmallow() || hasPermission;
  }

  private static boolean isBelowMarshmallow() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
  }
}

/*
 * Shows a long toast through the application context, so callers need no Activity.
 */
package com.galvora.tech.getlanadating.utils;

import android.widget.Toast;

public class ToastUtils {
  public static void showToast(String message) {
    Toast.makeText(ContextUtils.getAppContext(), message, Toast.LENGTH_LONG).show();
  }
}

/*
 * Static helpers that reach resources, colors and the input method service through the application
 * context held by Configs, so callers need no Context of their own.
 */
package com.galvora.tech.getlanadating.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

public class ContextUtils {
  public static Context getAppContext() {
    return Configs.getInstance().getApplicationContext();
  }

  public static int getDimensionPixels(int dimenId) {
    // getDimension returns pixels for the current density as a float; the cast truncates, so 10.5
    // becomes 10.
    return (int) getAppContext().getResources().getDimension(dimenId);
  }

  public static int getColor(int colorId) {
    return ContextCompat.getColor(getAppContext(), colorId);
  }

  public static void hideKeyboard(View currentFocus) {
    InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
    // currentFocus must be non-null, since its window token selects the keyboard to hide;
    // hideKeyboardFor ensures that.
    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
  }

  public static void hideKeyboardFor(Activity activity) {
    View currentFocus = activity.getCurrentFocus();
    // With no focused view there is no window token to pass, so returning here avoids a null
    // dereference.
    if (currentFocus == null) return;

    hideKeyboard(currentFocus);
  }
}

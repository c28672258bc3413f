/*
 * Treats the session as logged in when the current Parse user has a username.
 */
package com.galvora.tech.getlanadating.utils;

import com.parse.ParseUser;

public class SessionUtils {
  public static boolean isLoggedIn() {
    return ParseUser.getCurrentUser().getUsername() != null;
  }
}

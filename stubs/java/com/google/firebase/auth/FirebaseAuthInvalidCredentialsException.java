// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (Firebase is not served here):
// a wrong code, an unknown verification id or a malformed phone number.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * Takes only a message, unlike Firebase's version, which also takes an error code and offers
     * getErrorCode.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}

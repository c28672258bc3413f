// Stand-in for Firebase Auth's AuthResult (Firebase is not served here): the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}

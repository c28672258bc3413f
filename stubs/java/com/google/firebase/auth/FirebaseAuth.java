// Stand-in for Firebase Auth's FirebaseAuth (Firebase is not served here): phone sign-in against
// the codes PhoneAuthProvider "sent", with no network. The signed-in user lives in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verify(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid."));
        }
        // The same phone number always gets the same uid.
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
        final FirebaseUser user = new FirebaseUser(uid, phoneNumber);
        currentUser = user;
        // The returned task is already complete, unlike Firebase, where sign-in finishes only
        // after a server round trip.
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}

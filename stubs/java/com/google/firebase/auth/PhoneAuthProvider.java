// Stand-in for Firebase Auth's PhoneAuthProvider (Firebase is not served here). No SMS can be sent:
// verifyPhoneNumber makes a 6-digit code, keeps it under a new verification id, shows it as the
// "SMS" in a Toast (and the log), then hands the id to onCodeSent. A credential signs in only with
// that id and that code.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    // verification id -> {phone number, code}
    private static final Map<String, String[]> SENT = new ConcurrentHashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * The timeout and unit are ignored here, and onVerificationCompleted is never called.
     * Firebase, by contrast, can finish verification on its own through instant verification or
     * auto-retrieval within the timeout.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit,
                                  final Activity activity, final OnVerificationStateChangedCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{8,15}")) {
                    callbacks.onVerificationFailed(
                            new FirebaseAuthInvalidCredentialsException("Invalid phone number: " + phoneNumber));
                    return;
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                String verificationId = UUID.randomUUID().toString();
                SENT.put(verificationId, new String[]{phoneNumber, code});
                Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ": " + code);
                Toast.makeText(activity, code + " is your verification code.", Toast.LENGTH_LONG).show();
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    // The phone number the credential proves, or null when its id or code is wrong.
    static String verify(PhoneAuthCredential credential) {
        if (credential == null || credential.verificationId == null) {
            return null;
        }
        String[] sent = SENT.get(credential.verificationId);
        if (sent == null || !sent[1].equals(credential.smsCode)) {
            return null;
        }
        SENT.remove(credential.verificationId);
        return sent[0];
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}

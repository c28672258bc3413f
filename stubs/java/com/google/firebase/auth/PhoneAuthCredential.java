// Stand-in for Firebase Auth's PhoneAuthCredential (Firebase is not served here): a verification id
// with the code the user typed. Made by PhoneAuthProvider.getCredential.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}

/*
 * Starts Firebase phone verification in onCreate with a 60-second timeout and reacts through
 * callbacks. onCodeSent stores the verification id, onVerificationCompleted fills the code field
 * and signs in at once, and onVerificationFailed shows the error. The sign-in button builds a
 * credential from the stored id and the typed code, so it works only after onCodeSent has run.
 * Both paths go through signInWithCredential. After a Firebase sign-in succeeds, that method sets
 * the phone-verified flag on the current Parse user, saves it, then clears the task and opens
 * MainActivity. The progress bar shows from the start of sign-in until either call fails or the
 * save returns.
 */
package com.galvora.tech.getlanadating.configuration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.landing.MainActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.concurrent.TimeUnit;

/**
 * Sends a verification code to the "phonenumber" extra (E.164, from MainPhonee), signs in with the
 * code the user types, marks the Parse user's phone as verified and opens MainActivity.
 */
public class VerifyPhoneActivity extends AppCompatActivity {

    /**
     * Null until onCodeSent runs; the button refuses to sign in while it is null.
     */
    private String verificationId;
    private EditText codeEdit;
    private ProgressBar progressBar;

    /**
     * A field initializer, so the callbacks exist before onCreate hands them to verifyPhoneNumber.
     */
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                    verificationId = id;
                }

                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    // getSmsCode is null when the number is verified without an SMS being read, so
                    // the field is filled only when a code exists; sign-in goes ahead either way.
                    String code = credential.getSmsCode();
                    if (code != null) {
                        codeEdit.setText(code);
                    }
                    signInWithCredential(credential);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    Configs.showErrorDialog(e.getMessage(), VerifyPhoneActivity.this);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        String phoneNumber = getIntent().getStringExtra("phonenumber");

        TextView phoneText = findViewById(R.id.verifyPhoneTxt);
        phoneText.setText(getString(R.string.verify_code_sent) + " " + phoneNumber);
        codeEdit = findViewById(R.id.editTextCode);
        progressBar = findViewById(R.id.progressbar);

        Button signInButt = findViewById(R.id.buttonSignIn);
        signInButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEdit.getText().toString().trim();
                // An empty code and a missing id give the same message; for example, a tap before
                // the code was sent shows "code required" even with digits typed.
                if (code.isEmpty() || verificationId == null) {
                    codeEdit.setError(getString(R.string.verify_code_required));
                    codeEdit.requestFocus();
                    return;
                }
                signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code));
            }
        });

        // Passing this activity ties the callbacks to its lifecycle; 60 seconds is how long
        // automatic code retrieval is attempted.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, this, callbacks);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        progressBar.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On failure the bar hides and Firebase's message is shown, so the user
                        // can type the code again and retry.
                        if (!task.isSuccessful()) {
                            progressBar.setVisibility(View.GONE);
                            Configs.showErrorDialog(task.getException().getMessage(), VerifyPhoneActivity.this);
                            return;
                        }
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        // Only this Parse flag changes; the Firebase session is not written to the
                        // Parse user.
                        currentUser.put(Configs.keyUserPhoneVerified, true);
                        currentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                progressBar.setVisibility(View.GONE);
                                if (e == null) {
                                    Intent intent = new Intent(VerifyPhoneActivity.this, MainActivity.class);
                                    // CLEAR_TASK together with NEW_TASK removes this screen and
                                    // all earlier ones, so back from MainActivity does not return
                                    // here.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Configs.showErrorDialog(e.getMessage(), VerifyPhoneActivity.this);
                                }
                            }
                        });
                    }
                });
    }
}

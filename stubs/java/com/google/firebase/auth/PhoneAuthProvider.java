// Stand-in for Firebase Auth's PhoneAuthProvider: phone verification needs Google's Firebase
// servers, which are not served here. A well-formed international number (E.164: '+' and 8 to 15
// digits) gets onCodeSent and then onVerificationCompleted, as when the code is read
// automatically; any other gets onVerificationFailed with FirebaseAuthInvalidCredentialsException.
// The callbacks run later on the main looper. No SMS is sent. getCredential pairs a verification
// with a code typed or read from an SMS; FirebaseAuth (the stand-in) accepts every credential.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.UUID;

public class PhoneAuthProvider {

    private PhoneAuthProvider() {
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential();
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        final String telefono = options.phoneNumber;
        Handler principal = new Handler(Looper.getMainLooper());
        if (telefono != null && telefono.matches("\\+[0-9]{8,15}")) {
            final String verificationId = UUID.randomUUID().toString();
            principal.post(() -> {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
                callbacks.onVerificationCompleted(new PhoneAuthCredential());
            });
        } else {
            principal.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
        }
    }
}

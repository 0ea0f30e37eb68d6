// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: Firebase Auth needs Google's
// Firebase servers, which are not served here. Extends the real FirebaseException.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

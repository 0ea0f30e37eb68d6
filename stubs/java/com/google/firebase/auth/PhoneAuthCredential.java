// Stand-in for Firebase Auth's PhoneAuthCredential: phone verification needs Google's Firebase
// servers, which are not served here.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    PhoneAuthCredential() {
        super("phone");
    }
}

// Stand-in for Firebase Auth's GoogleAuthProvider: signing in needs Google's Firebase servers,
// which are not served here.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com") { };
    }
}

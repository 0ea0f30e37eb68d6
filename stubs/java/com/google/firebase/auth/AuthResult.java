// Stand-in for Firebase Auth's AuthResult, the result type of signInWithCredential: signing in
// needs Google's Firebase servers, which are not served here. The app reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}

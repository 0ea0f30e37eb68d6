// Stand-in for Firebase Auth's AuthCredential: signing in needs Google's Firebase servers, which
// are not served here.
package com.google.firebase.auth;

public abstract class AuthCredential {

    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    /** "phone" or "google.com". */
    public String getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{provider=" + provider + "}";
    }
}

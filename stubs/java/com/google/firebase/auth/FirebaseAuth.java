// Stand-in for Firebase Auth's FirebaseAuth: signing in needs Google's Firebase servers, which are
// not served here. Every credential is accepted.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instancia;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instancia == null) {
            instancia = new FirebaseAuth();
        }
        return instancia;
    }

    /** A successful Task for any credential. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forResult(new AuthResult() { });
    }
}

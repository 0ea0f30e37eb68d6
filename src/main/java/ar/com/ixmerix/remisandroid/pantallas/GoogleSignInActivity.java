/*
 * Acts as a one-shot bridge to Google sign-in. onCreate launches the sign-in intent once, and
 * onActivityResult turns the returned intent into a result for the caller and then closes. The
 * options add only the email to the default sign-in, which gives the account id and address
 * returned in the extras.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * Opens Google's account picker and returns the chosen account to the caller: RESULT_OK with the
 * extras "GoogleUuid" (account id) and "GoogleMail", or RESULT_CANCELED when sign-in fails.
 */
public class GoogleSignInActivity extends AppCompatActivity {

    private static final String TAG = "GoogleSignInActivity";
    /**
     * Matched in onActivityResult so results from any other request are ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation the picker is already open; its result still arrives here.
        if (savedInstanceState == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
            startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            try {
                // getResult throws ApiException when the sign-in task holds a failure, which sends
                // control to the RESULT_CANCELED branch.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                Intent resultado = new Intent();
                resultado.putExtra("GoogleUuid", account.getId());
                resultado.putExtra("GoogleMail", account.getEmail());
                setResult(RESULT_OK, resultado);
            } catch (ApiException e) {
                Log.w(TAG, "signInResult: failed code=" + e.getStatusCode());
                setResult(RESULT_CANCELED);
            }
            // Reached on both branches, so once the picker returns the caller always gets a result
            // and this activity closes.
            finish();
        }
    }
}

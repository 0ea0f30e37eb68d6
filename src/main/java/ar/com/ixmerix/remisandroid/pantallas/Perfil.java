/*
 * Shows the driver's profile and starts account linking, phone validation and photo change from
 * it. onCreate reads Configuracion flags to hide or wire the Google and SMS buttons, and shows the
 * stored phone when there is one. Google linking takes two steps that share guuid and gmail:
 * GoogleSignInActivity returns the id and mail, which are sent to a web page in Webview, and they
 * are saved only when that page answers guardaruuid. Phone validation goes through the platform
 * hint picker, whose result arrives in onActivityResult, and then opens SmsValidationFirebase.
 * updateProfile registers a DriverProfileData listener and broadcasts a refresh request.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.servicios.DriverProfileData;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;

public class Perfil extends AppCompatActivity {
    private Configuracion conf;
    /**
     * Request codes that onActivityResult uses to route each result.
     */
    private int RESOLVE_HINT = 2323;
    private int WEBVIEW_RESULT = 45648;
    /**
     * Set by the sign-in callback and read when the Webview result comes back, so they hold the
     * last account returned until the page confirms it.
     */
    private String guuid = "";
    private String gmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conf = new Configuracion(this);
        AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));

        setContentView(R.layout.perfil);
        Button btn_google = findViewById(R.id.perfil_btn_cuenta);
        // A VALUE_OFF flag hides the button; any other value wires its click handler.
        if (conf.getInt("CUENTA_VINCULAR")==Configuracion.VALUE_OFF) btn_google.setVisibility(View.GONE);
        else btn_google.setOnClickListener(v -> googleSignIn());
        Button btn_sms = findViewById(R.id.perfil_btn_telefono);
        if (conf.getInt("SMS_VALIDAR")==Configuracion.VALUE_OFF) btn_sms.setVisibility(View.GONE);
        else btn_sms.setOnClickListener(v -> requestHint());
        String telefono = conf.getString("TelefonoChofer");
        // A stored phone of "0" counts as no validated phone; any other value is shown, and the
        // SMS button is relabelled to change it.
        if (!telefono.equals("0")) {
            TextView t = findViewById(R.id.perfil_text_telefonovalido);
            t.setVisibility(View.VISIBLE);
            t.setText(getString(R.string.text_telefonovalidado)+": "+telefono);
            btn_sms.setText(getString(R.string.boton_cambiar_telefono));
        } else findViewById(R.id.perfil_text_telefonovalido).setVisibility(View.GONE);
        findViewById(R.id.perfil_btn_foto).setOnClickListener(v -> actualizarFoto());
        updateProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK, the chosen credential's id is passed on as the phone; any other result
        // still opens SMS validation, just without a phone.
        if (requestCode == RESOLVE_HINT) {
            if (resultCode == Activity.RESULT_OK) {
                Credential cred = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                smsValidation(cred.getId());
            } else smsValidation(null);
        } else if (requestCode == WEBVIEW_RESULT) {
            if (data!=null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // Only the guardaruuid message from the page saves guuid and gmail to
                    // GOOGLE_UUID and GOOGLE_EMAIL and shows the confirmation.
                    if (bundle.getString("WebView.Mensaje").equals("guardaruuid")) {
                        conf.setString("GOOGLE_UUID", guuid);
                        conf.setString("GOOGLE_EMAIL", gmail);
                        new AlertDialog.Builder(this)
                                .setTitle("Aviso")
                                .setCancelable(false)
                                .setMessage("Cuenta vinculada con Exito")
                                .setPositiveButton("OK", null)
                                .create()
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. A successful sign-in stores the returned id and mail, then opens the
     * account page, whose result comes back under WEBVIEW_RESULT.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        final Intent data = result.getData();
                        if (data != null) {
                            final Perfil context = Perfil.this;
                            Intent i = new Intent(context, Webview.class);
                            guuid = data.getStringExtra("GoogleUuid");
                            gmail = data.getStringExtra("GoogleMail");
                            // guardado tells the page whether an account was already saved, judged
                            // by a stored GOOGLE_UUID longer than one character.
                            boolean mod = Perfil.this.conf.getString("GOOGLE_UUID").length()>1;
                            // Only the email and the phone are URL-encoded; the other values are
                            // appended as stored.
                            i.putExtra("WebView.PAGINA", "https://app.servidor.example/chofer/cuentaNew.php?dni="+ Perfil.this.conf.getString("USUARIO") +
                                    "&uuid="+guuid+"&email="+Uri.encode(gmail)+
                                    "&telefono="+Uri.encode(Perfil.this.conf.getString("TelefonoChofer"))+
                                    "&database=0"+
                                    "&pais="+Perfil.this.conf.getInt("PAIS")+
                                    "&ciudad="+Perfil.this.conf.getInt("CIUDAD")+
                                    "&version="+ Perfil.this.conf.getString("Version")+
                                    "&guardado="+mod
                            );
                            startActivityForResult(i, WEBVIEW_RESULT);
                        }
                    }
                }
            });


    private void googleSignIn() {
        mStartForResult.launch(new Intent(this, GoogleSignInActivity.class));
    }

    /**
     * With a null phone, the SMS screen opens without the prefilled extra.
     */
    private void smsValidation(String telefono) {
        Intent i = new Intent(this, SmsValidationFirebase.class);
        if (telefono!=null) {
            i.putExtra("smsvalidation.TELEFONO", telefono);
        }
        startActivity(i);
    }


    private void actualizarFoto() {
        Intent i = new Intent(this, FotoChofer.class);
        startActivity(i);
    }

    /**
     * Asks the credentials client for a phone-number hint picker and starts it under RESOLVE_HINT;
     * if sending fails, the error is only printed and the screen stays as it was.
     */
    private void requestHint() {
        HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();
        PendingIntent intent = Credentials.getClient(this).getHintPickerIntent(hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(), RESOLVE_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Google credential from the web client id with no access token and prints it;
     * nothing is returned or stored.
     */
    public void getGoogleCredentials() {
        AuthCredential cred = GoogleAuthProvider.getCredential(getString(R.string.default_web_client_id), null);
        System.out.println(cred);
    }

    private void enableUserManuallyInputCode() {
        System.out.println("enableUserManuallyInputCode");
    }

    /**
     * Registers the listener first, then broadcasts an update request carrying false, and in the
     * meantime shows the picture DriverProfileData returns for true.
     */
    private void updateProfile() {
        DriverProfileData.addListener(new DriverProfileDataUpdated() {
            @Override
            public void dataUpdated() {
                TextView txtNombre;
                // View lookups are null-checked, and any exception is only logged, so a failed
                // refresh leaves the screen as it is.
                try {
                    txtNombre = findViewById(R.id.perfil_txt_nombre);
                    if (txtNombre != null) txtNombre.setText(DriverProfileData.getName());
                    ImageView foto = findViewById(R.id.perfil_foto);
                    if (foto != null) foto.setImageBitmap(DriverProfileData.getPicture(Perfil.this, false));
                } catch (Exception e) {
                    Log.wtf("Perfil.dataUpdated", e);
                }
            }

            @Override
            public void googleChange() {
                // The Google account text is updated only when the stored GOOGLE_UUID is longer
                // than two characters.
                if (conf.getString("GOOGLE_UUID").length()>2) {
                    ((TextView) findViewById(R.id.perfil_txt_google)).setText(DriverProfileData.getGoogleAccount());
                }
            }
        });
        Intent i = new Intent();
        i.setAction("DirverProfileData.RECEIVER_UPDATEDATA");
        i.putExtra("DirverProfileData.MESSAGE_UPDATEDATA", false);
        sendBroadcast(i);

        ImageView photo = findViewById(R.id.perfil_foto);
        if (photo!=null) {
            Bitmap bmp = DriverProfileData.getPicture(this,true);
            photo.setImageBitmap(bmp);
        }
    }
}

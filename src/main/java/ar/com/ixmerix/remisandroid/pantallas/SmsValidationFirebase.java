package ar.com.ixmerix.remisandroid.pantallas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.servicios.ActualizarDatosChoferServicio;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;

public class SmsValidationFirebase extends AppCompatActivity {
	private EditText codpais_field;
	private EditText caracteristica_field;
	private EditText telefono_field;
	
	private LinearLayout layoutCelularDividido, layoutCelularFull;
	private ProgressDialog dialogCargando;
	private TextView txtCelularFull;
	
	private Button btnValidar, btnCambiar;
	
	private final String TAG = "SmsValidationFirebase";

    private BroadcastReceiver receiver;

	private DialogoEsperePorFavor dlgEspere;

	private Configuracion conf;

	private boolean telefonoValidado = false;

	// Id of the verification whose code Firebase sent by SMS (onCodeSent), and its callbacks.
	private String verificationId;
	private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;
	
	public final static String SMS_TELEFONO = "smsvalidation.TELEFONO";

	// Tiempo de espera por el SMS (60 segs.)
	private final int waitingInt = 60*1000;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sms_validation);

		conf = new Configuracion(this);
		Bundle b = getIntent().getExtras();

		layoutCelularDividido = findViewById(R.id.loginCelularDivididoLayout);
		layoutCelularFull = findViewById(R.id.loginCelularFullLayout);
		txtCelularFull = findViewById(R.id.login_celular_full);

		codpais_field = findViewById(R.id.sms_pais_1);
		caracteristica_field = findViewById(R.id.sms_codigo_area_1);
		telefono_field = findViewById(R.id.sms_celular_1);
		btnCambiar = findViewById(R.id.sms_boton_cambiar);

		btnCambiar.setOnClickListener(view -> btnCambiar());

		if(b!=null && b.containsKey(SMS_TELEFONO)){
			// Si se llamo con el número hay que esconder el layout divido y añadir el full.
			layoutCelularDividido.setVisibility(View.GONE);
			layoutCelularFull.setVisibility(View.VISIBLE);
			String telefono = b.getString(SMS_TELEFONO).replace("+", "");
			txtCelularFull.setText(telefono);

		}else{
			btnCambiar.setVisibility(View.GONE);
		}

		btnValidar = findViewById(R.id.sms_boton_validar);
		btnValidar.setOnClickListener(view -> btnValidar());

        // Declaro el receiver que va a esperar por el SMS con el codigo.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getExtras();
                if(data!=null && data.containsKey("RegistrarDispositivo.SMS") && verificationId != null) {
                    // El codigo del SMS es la credencial de la verificacion en curso: se confirma
                    // con Firebase, como la leida automaticamente, antes de dar el telefono por
                    // validado.
                    callbacks.onVerificationCompleted(PhoneAuthProvider.getCredential(verificationId, data.getString("RegistrarDispositivo.SMS")));
                }
            }
        };

		// Only this app's SMSBroadCastReceiver may hand the code over.
		ContextCompat.registerReceiver(this, receiver, new IntentFilter("ar.com.ixmerix.taxivoyall.servicios.Sms_receiver"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Pongo el foco en el campo de ingreso de celular.
		telefono_field.requestFocus();

		handler = new Handler();
	}
	
	private String getTelefono(){
		String caracteristica = caracteristica_field.getText().toString();
		String telefono = telefono_field.getText().toString();
		String telefonoYcaracteristica = codpais_field.getText().toString()+ caracteristica + telefono;
		
		// Verifico si se ingresó el telefono "dividido" o como un sólo campo.
		if(layoutCelularFull.getVisibility()==View.VISIBLE){
			// El telefono vino como un ÚNICO campo.
			telefonoYcaracteristica = txtCelularFull.getText().toString();
		}
		return "+"+telefonoYcaracteristica;
	}
	
	private void btnCambiar(){
		// Volver a mostrar los campos "telefono" y "caracteristica".
		layoutCelularDividido.setVisibility(View.VISIBLE);
		layoutCelularFull.setVisibility(View.GONE);
	}

    private void btnValidar(){
		String telefonoYcaracteristica = getTelefono();

		// Mensaje de cargando...
		dialogCargando = ProgressDialog.show(SmsValidationFirebase.this, "", "Cargando, espere...", true);
		dialogCargando.show();

		// Validación de Listeners
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // La validación comenzó sin problemas.
                System.out.println(aVoid);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);

                // Fallo la validación. Le aviso al usuario
                Intent activityOK = new Intent(SmsValidationFirebase.this, OkDialog.class);
                activityOK.putExtra(OkDialog.MENSAJE, "No se puede validar su número telefónico, consulte con soporte.");
                startActivity(activityOK);
            }
        });

		showWaiting(SmsValidationFirebase.this);


		callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks(){
			/* se dispara cuando la verificacion se completa sin ingresar el codigo */
			@Override
			public void onVerificationCompleted(PhoneAuthCredential credential) {
				Log.d(TAG, "onVerificationCompleted:" + credential);
				// cancel dialog
				dialogCargando.dismiss();

				// Se confirma la credencial antes de dar el telefono por validado.
				FirebaseAuth.getInstance().signInWithCredential(credential)
						.addOnCompleteListener(SmsValidationFirebase.this, resultado -> {
							if (resultado.isSuccessful()) {
								telefonoConfirmado();
							} else {
								Log.w(TAG, "signInWithCredential", resultado.getException());
							}
						});
			}

			@Override
			public void onVerificationFailed(FirebaseException e) {
				// This callback is invoked in an invalid request for verification
				// is made, for instance if the the phone number format is not valid.
				Log.w(TAG, "onVerificationFailed", e);

				// cancel dialog
				dialogCargando.dismiss();

				if (e instanceof FirebaseAuthInvalidCredentialsException) {
					// Invalid request
				} else if (e instanceof FirebaseTooManyRequestsException) {
					// Too many requests
				}
			}


			/* Se dispara cuando el codigo fue enviado por sms */
			@Override
			public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
				Log.d(TAG, "onCodeSent:" + s);
				// Kept so that the code, once it arrives by SMS, can be confirmed (receiver).
				verificationId = s;

				dialogCargando.dismiss();
			}
		};

		// Request message
		PhoneAuthOptions options =
				PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
						.setPhoneNumber(telefonoYcaracteristica)       // Phone number to verify - include code i.e: +1
						.setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
						.setActivity(this)                 // Activity (for callback binding)
						.setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
						.build();
		PhoneAuthProvider.verifyPhoneNumber(options);
	}

	private void telefonoConfirmado() {
		// Se da el telefono por validado.
		telefonoValidado = true;

		// Guardo el telefono del chofer.
		String telefono = getTelefono();
		conf.setString("TelefonoChofer", telefono);

		// Actualizo los datos del chofer con el telefono validado,
		// sin esperar resultado.
		Intent actualizarDatos = new Intent(SmsValidationFirebase.this, ActualizarDatosChoferServicio.class);
		actualizarDatos.putExtra("Actualizar_datos_usuario_service.telefono", telefono);
		startService(actualizarDatos);

		//Cancelar dialogo cargando
		if(dlgEspere!=null) dlgEspere.hide();

		// Seguir con el FLOW - redirigirlo a Start para que aquel lo redirija
		// donde corresponda
		final Intent activityStart = new Intent(SmsValidationFirebase.this, Start.class);
		activityStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		AlertDialog.Builder builder = new AlertDialog.Builder(SmsValidationFirebase.this);
		builder.setTitle("Mensaje").setCancelable(false)
				.setMessage("Teléfono validado con éxito")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(activityStart);
						finish();
					}
				});
		builder.create().show();
	}

	private void showWaiting( Context activity ) {
		dlgEspere = new DialogoEsperePorFavor(activity);

		// Tiro la espera
		SmsWaitingThread timerThread = new SmsWaitingThread();
		timerThread.start();
	}

	private class SmsWaitingThread extends Thread {
		public synchronized void run(){
			try {
				// desactivo el "validar" mientras esto se corre
				handler.post( ()->btnValidar.setEnabled(false) );

				// Tiro el timer
				try{ wait(waitingInt); }
				catch( Exception ex ) {}

				// Se terminó la espera.
				if(!telefonoValidado) {
					handler.post(()-> btnValidar.setEnabled(true));

					// Hay que avisar de que algo salio mal.
					Intent activityOK = new Intent(SmsValidationFirebase.this, OkDialog.class);
					activityOK.putExtra(OkDialog.MENSAJE, "Parece que el sms no llegó, por favor " +
							"revise el teléfono ingresado y vuelva a intentar en unos minutos.");
					startActivity(activityOK);
				}
			}
			catch(Exception e){
				Log.wtf(TAG, e);
			}
		}
	}

	// To dismiss the dialog
	@Override
	public void onPause() {
		super.onPause();
		if(dialogCargando!=null) dialogCargando.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/* Asegurarse de cancelar el dialogo si termina la actividad.*/
	@Override
	public void finish() {
		super.finish();

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(dlgEspere!=null) dlgEspere.hide();
			}
		});
	}
}

package ar.com.ixmerix.remisandroid.pantallas;

import android.content.BroadcastReceiver;
import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.servicios.ActualizarDatosChoferServicio;
import ar.com.ixmerix.remisandroid.servicios.SmsServicio;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SmsValidation extends AppCompatActivity {
	private EditText codpais_field;
	private EditText caracteristica_field;
	private EditText telefono_field;
	
	private LinearLayout layoutCelularDividido, layoutCelularFull;
	private TextView txtCelularFull;
	
	private Button btnValidar, btnCambiar;
	
	private final String TAG = "SmsValidation";

    private BroadcastReceiver receiver;

	private DialogoEsperePorFavor dlgEspere;

	private boolean telefonoValidado = false;
	
	public final static String SMS_TELEFONO = "smsvalidation.TELEFONO";

	// Tiempo de espera por el SMS (30 segs.)
	private final int waitingInt = 30*1000;

    private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sms_validation);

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
                if(data!=null && data.containsKey("RegistrarDispositivo.SMS")) {
                    // Chequeo que el mensaje recibido contiene el codigo.
                    Configuracion conf = new Configuracion(SmsValidation.this);
                    int codigoInt = conf.getInt("Sms_Codigo");
                    String codigoStr = Integer.toString(codigoInt);
                    String msg = data.getString("RegistrarDispositivo.SMS");
                    if (msg.contains(codigoStr)) {
                        // Marca el telefono como validado.
                        telefonoValidado = true;

                        // El sms es el que buscamos. Guardo el telefono del chofer.
                        String telefono = getTelefono();
                        conf.setString("TelefonoChofer", telefono);
                        // Seguir con el FLOW - redirigirlo a Start para que aquel lo redirija
                        // donde corresponda
                        Intent activityStart = new Intent(SmsValidation.this, Start.class);
                        activityStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Actualizo los datos del chofer con el telefono validado,
                        // sin esperar resultado.
                        Intent actualizarDatos = new Intent(SmsValidation.this, ActualizarDatosChoferServicio.class);
                        actualizarDatos.putExtra("Actualizar_datos_usuario_service.telefono", telefono);
                        startService(actualizarDatos);

                        //Cancelar dialogo cargando
                        dlgEspere.hide();

                        SmsValidation.this.finish();
                        SmsValidation.this.startActivity(activityStart);
                    }
                }
            }
        };

		// Only this app's SMSBroadCastReceiver may hand the code over.
		ContextCompat.registerReceiver(this, receiver, new IntentFilter("ar.com.ixmerix.taxivoyall.servicios.Sms_receiver"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Pongo el foco en el campo de ingreso de celular.
        telefono_field.requestFocus();

		handler = new Handler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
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
		return telefonoYcaracteristica;
	}
	
	private void btnCambiar(){
		// Volver a mostrar los campos "telefono" y "caracteristica".
		layoutCelularDividido.setVisibility(View.VISIBLE);
		layoutCelularFull.setVisibility(View.GONE);
	}

    private void btnValidar(){
		String telefonoYcaracteristica = getTelefono();

		// Que comience el proceso de validación: se pide el envío del SMS.
        final Intent intentSend = new Intent(SmsValidation.this, SmsServicio.class);
        intentSend.putExtra("RegistrarDispositivo.Telefono", telefonoYcaracteristica);
        startService(intentSend);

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
                Intent activityOK = new Intent(SmsValidation.this, OkDialog.class);
                activityOK.putExtra(OkDialog.MENSAJE, "No se puede validar su número telefónico, consulte con soporte.");
                startActivity(activityOK);
            }
        });

        showWaiting(SmsValidation.this);
        SmsWaitingThread timerThread = new SmsWaitingThread();
        timerThread.start();
    }

	private void showWaiting( Context activity ) {
			dlgEspere = new DialogoEsperePorFavor(activity);
            dlgEspere.setTimeOut(waitingInt);
			dlgEspere.show();  // must be called on UI thread
	}

    private class SmsWaitingThread extends Thread {
        public synchronized void run(){
            try {
                handler.post( ()->btnValidar.setEnabled(false) );

                // Tiro el timer
                try{
                    wait(waitingInt);
                }
                catch( Exception ex ) {
                }

                // Se terminó la espera.
                if(!telefonoValidado) {
                    handler.post(()-> btnValidar.setEnabled(true));

                    // Hay que avisar de que algo salio mal.
                    Intent activityOK = new Intent(SmsValidation.this, OkDialog.class);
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
}

/*
 * Shows a lost-object claim, or a titled message, over the lock screen, stores it locally and lets
 * the driver send a typed reply. The screen binds to EnviarMensajesServicio while it is started,
 * and both the replies and a single "301,Leido" read receipt go through that service, so they need
 * the binding to be up. The read receipt waits for two flags: create, set at the end of onCreate,
 * and mBound, set on connection. The presence of the TITULO extra decides whether a reply goes out
 * as a lost-object reply or as a plain message.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.DbMensajes;
import ar.com.ixmerix.remisandroid.datos.Mensaje;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;
import ar.com.ixmerix.remisandroid.servicios.ProcessMessages;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ReclamoDialog extends ActivityBleListener {
	
	public static final String MENSAJE = "MENSAJE_RECLAMO";
	public static final String GUARDAR = "ReclamoDialog.GUARDAR";
	public static final String ID_VIAJE = "IDVIAJE2";
	public static final String TITULO = "ReclamoDialog.TITULO";
	public static final String FECHA = "ReclamoDialog.FECHA";
	
	private EnviarMensajesServicio enviarServicio;
	
	/**
	 * True from onServiceConnected until onStop or a disconnect, and each use of enviarServicio
	 * checks it first.
	 */
	private boolean mBound;
	private long idViaje = 0;
	private boolean isReserva = false;
	private int DIALOG_CONFIRMAR_VIAJE = 2132;
	private EditText txt_respuesta; 
	private NotificationManager mNM;
	/**
	 * True for a lost-object claim (no TITULO extra) and false for a titled message. It picks the
	 * reply format and which extra button is shown.
	 */
	private boolean rop = true;
	
	private boolean create = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API 27 and later the activity methods show the screen over the lock screen and turn
		// it on; older versions use the equivalent window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			this.setTurnScreenOn(true);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		     
	        
		Configuracion config = new Configuracion(this);
		// The night mode is applied before super.onCreate so that the activity is created with
		// that theme.
		AppCompatDelegate.setDefaultNightMode(config.getInt("temanoche"));
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.reclamo_activity);
		
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		
		getWindow().setTitle("Objeto Perdido");
		
		TextView titulo = findViewById(R.id.reclamo_titulo);
		TextView text = findViewById(R.id.reclamo_text);
		String mensaje = getIntent().getStringExtra(MENSAJE);
		text.setText(mensaje);
		// A missing trip id gives 0. guardarMensaje and the replies both read this field, so it
		// has to be set before either runs.
		idViaje = getIntent().getLongExtra(ID_VIAJE,0);
		
		if (getIntent().hasExtra(TITULO)) {
			titulo.setText(getIntent().getStringExtra(TITULO));
			rop = false;
		} else {
			titulo.setText("Objeto Perdido Viaje "+idViaje);
			rop = true;
		}
		
		
		enviarMensajeLeido();

		txt_respuesta = findViewById(R.id.reclamo_respuesta);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txt_respuesta.getWindowToken(), 0);
		
		Button btn_responder = findViewById(R.id.btn_reclamo_responder);
		btn_responder.setOnClickListener(mAceptarListener);
		
		boolean showIgnorar = false;
		boolean showVolver = false;
		
		Bundle extras = getIntent().getExtras();
		// guardarMensaje returns the claim total after storing the new message, and for a
		// lost-object claim a total of 2 or more shows Ignorar. Without GUARDAR nothing is stored
		// and a lost-object claim gets Volver instead, while titled messages get neither button.
		if (extras.containsKey(GUARDAR)) {
			int reclamos = guardarMensaje(extras, rop);
			if (reclamos > 1 && rop)
				showIgnorar =true;
		} else {
			if (rop)
				showVolver = true;
		}
		
		if (showIgnorar) {
			Button btn_ignorar = findViewById(R.id.btn_reclamo_ignorar);
			btn_ignorar.setVisibility(View.VISIBLE);
			btn_ignorar.setOnClickListener(mIgnorarListener);
		} else if (showVolver) {
			Button btn_volver = findViewById(R.id.btn_reclamo_volver);
			btn_volver.setVisibility(View.VISIBLE);
			btn_volver.setOnClickListener(mVolverListener);
		}
		create = true;
		
		enviarMensajeLeido();
	}
	

	
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            this.setTurnScreenOn(true);
        }
        
        // Applied again once the window exists, on every version, with keep-screen-on added so the
        // display stays lit while the dialog is open.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// The service is bound on every start and unbound in onStop, so the connection lives only
		// while the screen is visible.
		bindEnviar();
		
	}
	
	@Override
	public void onStop() {
		// onStart always binds, so this unbinds even before the connection came. Binding used the
		// application context, so unbinding must use the same one.
		getApplicationContext().unbindService(mConnection);
		mBound = false;
        super.onStop();
	}
	

	/**
	 * Stops the looping alert played by ProcessMessages: the reservation sound when isReserva is
	 * set, otherwise the new-trip sound. A null player is skipped.
	 */
	private void stopSonido() {
		if (isReserva) {
			if (ProcessMessages.sonidoReserva != null) {
				ProcessMessages.sonidoReserva.setLooping(false);
				ProcessMessages.sonidoReserva.stop();
			}
		} else {
			if (ProcessMessages.sonidoViajeNuevo != null) {
				ProcessMessages.sonidoViajeNuevo.setLooping(false);
				ProcessMessages.sonidoViajeNuevo.stop();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors while stopping the sound or cancelling the notification are reported to
		// Crashlytics instead of being thrown from onDestroy.
		try {
			stopSonido();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// On Android 8 and later, leaving the dialog removes the notification posted under
				// ProcessMessages' id.
				mNotificationManager.cancel(ProcessMessages.MOVITAXI_NOTIFICATION_ID);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so the back key only silences the sound and leaves the dialog open.
		stopSonido();
	}
	
	private void bindEnviar() {
		Intent intent = new Intent(this, EnviarMensajesServicio.class);
		getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to EnviarMensajesServicio, cast the IBinder and get the service instance
            EnviarMensajesServicio.EnviarBinder binder = (EnviarMensajesServicio.EnviarBinder) service;
            enviarServicio = binder.getService();
            mBound = true;
            // onCreate has finished by the time onStart binds, so the read receipt normally goes
            // out here on the first connection.
            enviarMensajeLeido();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

   private View.OnClickListener mIgnorarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cerrar();
			// Closes the dialog first, then opens an OK dialog saying the message can be answered
			// from Notifications.
			Intent ok = new Intent(ReclamoDialog.this, OkDialog.class);
			ok.putExtra(OkDialog.MENSAJE, "Podés responder este mensaje desde Notificaciones");
			startActivity(ok);
		}
	};
		
	private View.OnClickListener mAceptarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			aceptarViajeMensaje();
		}
	};
	
	private View.OnClickListener mVolverListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			cerrar();
		}
	};
	/**
	 * Does nothing until the service is bound, and a reply needs at least two characters. "Ok" is
	 * sent, while "k" opens a dialog asking for a reply and keeps this one open. A lost-object
	 * reply "Lo tengo" for trip 42 goes out as "35,ROP_Lo tengo,42", and the same text as a
	 * titled-message reply goes out as "301,Lo tengo". Newlines become "; ". After sending, the
	 * trip's message is marked answered and the dialog closes.
	 */
	private void aceptarViajeMensaje() {
		if (mBound) {
			String respuesta = txt_respuesta.getText().toString();
			respuesta = respuesta.replace(',',';'); //La coma va a romper el protocolo...
			if(respuesta.length()>1){
				MensajeQueue oRespuesta =new MensajeQueue();
				if (rop) {
					oRespuesta.setMensaje("35,ROP_"+respuesta.replaceAll("\n", "; ")+","+idViaje);
				} else {
					oRespuesta.setMensaje("301,"+respuesta.replaceAll("\n", "; "));
				}
				oRespuesta.setTipo(1);
				enviarServicio.enviarMensaje(oRespuesta,true);
				DbMensajes oDbMensajes = new DbMensajes();
				Mensaje mensaje = new Mensaje();
				mensaje.setIdViaje(idViaje);
				mensaje.setRespondido(true);
				oDbMensajes.updateMensajeRespondido(mensaje);
				cerrar();
			} else {
				Intent dialogo = new Intent(this, MensajesDialogo.class);
				dialogo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialogo.putExtra("MENSAJEDIALOGO", "Debe escribir una respuesta");
				dialogo.putExtra("NOGUARDAR", true);
				startActivity(dialogo);
			}
		}
	}
	
	private void cerrar() {
		stopSonido();
		finish();
	}
	


	@Override
	void bleButtonDownPressed() {
		// no-op
	}
	@Override
	void bleButtonLeftPressed() {
		// The left hardware button sends the reply, the same as the reply button, and the other
		// buttons are ignored.
		aceptarViajeMensaje();
	}
	@Override
	void bleButtonPanicPressed() {
		// no-op
		
	}
	@Override
	void bleButtonPlayPressed() {
		// no-op
	
	}
	@Override
	void bleButtonRightPressed() {
		// no-op

	}
	@Override
	void bleButtonUpPressed() {
		// no-op

	}
	
	
	  /**
	   * The timer starts as soon as it is built and closes the dialog when the time runs out.
	   * Ticks do nothing.
	   */
	  private class MyCountDown extends CountDownTimer {

			public MyCountDown(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
				this.start();
			}

			@Override
			public void onFinish() {
				cerrar();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
	    	
	    }
	
	
	  
	  /**
	   * Stores the incoming text as a message of trip idViaje, timed from FECHA when given and
	   * from the current time otherwise. Lost-object claims get the prefix "Objeto Perdido: ".
	   * Returns the trip's claim total, read from DbMensajes after the insert.
	   */
	  private int guardarMensaje(Bundle extras, boolean isROP){
			Mensaje mensaje = new Mensaje();
			
			if (extras.containsKey(ReclamoDialog.FECHA)) {
				mensaje.setFecha(extras.getLong(ReclamoDialog.FECHA));
			} else {
				mensaje.setFecha(System.currentTimeMillis());
			}
			String msg = extras.getString(ReclamoDialog.MENSAJE);
			if (isROP) {
				mensaje.setMensaje("Objeto Perdido: "+msg);
			} else {
				mensaje.setMensaje(msg);
			}
			mensaje.setIdViaje(idViaje);
			DbMensajes dbMensajes = new DbMensajes();
			dbMensajes.insertarMensaje(mensaje);	
			return dbMensajes.getReclamosTotal(idViaje);
		}

	
	  /**
	   * Sends "301,Leido" with type 1, the same type the replies use, but only once onCreate has
	   * finished and the service is bound. Earlier calls do nothing.
	   */
	  private void enviarMensajeLeido(){
		  if(create && mBound){
			  MensajeQueue oMQ = new MensajeQueue();
			  oMQ.setMensaje("301,Leido");
			  oMQ.setTipo(1);
			  enviarServicio.enviarMensaje(oMQ,false);
			  // Sent once: a rebind after a stop and start does not send it again.
			  create = false;
		  }
	  }
}

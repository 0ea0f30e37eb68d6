/*
 * Shows an incoming trip or reservation offer over the lock screen and sends the driver's accept
 * or reject answer as a queued message through a bound EnviarMensajesServicio. The answer can come
 * from the on-screen buttons or from the BLE left and right buttons. The service is bound in
 * onStart and unbound in onStop, and both send methods do nothing while mBound is false. A
 * 30-second countdown closes the screen with no answer sent. Closing stops the looping alert sound
 * held in ProcessMessages and stores 0 as FechaUltimoViaje.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;
import ar.com.ixmerix.remisandroid.servicios.ProcessMessages;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ViajesDialogoYesNo extends ActivityBleListener {

	private NotificationManager mNM;

    /**
     * Intent extra keys filled by the caller: MENSAJE is the text shown, ID_VIAJE is the trip
     * number, and IS_RESERVA switches the title, the message code and which sound is stopped.
     */
    public static final String MENSAJE = "MENSAJE2";
    public static final String ID_VIAJE = "IDVIAJE2";
	public static final String IS_RESERVA = "IS_RESERVA";

	/**
	 * Trip number taken from the intent and sent as the last field of every answer; it stays 0
	 * when the extra is missing.
	 */
	private long idViaje = 0;
	/**
	 * Chooses the "81" message prefix over "3", and the reservation sound over the new-trip sound.
	 */
	private boolean isReserva = false;

	private EnviarMensajesServicio enviarServicio;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; it guards
	 * every use of enviarServicio.
	 */
	private boolean mBound;
	private MyCountDown cuentaRegresiva;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		//Dibuja por sobre la pantalla de mensajes
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			// On API 27 and above the activity methods take the place of the lock-screen window
			// flags used in the else branch.
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
			);
		}else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

    	mNM= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Configuracion conf = new Configuracion(this);
		// The stored "temanoche" mode is applied before super.onCreate, so this screen is built
		// with that theme.
		AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.viajes_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        setTitle("Nuevo Viaje");
        ((TextView)findViewById(R.id.text)).setText(getIntent().getStringExtra(MENSAJE));

        idViaje=getIntent().getLongExtra(ID_VIAJE, 0);

        // The title changes whenever the extra is present, even when its value is false; isReserva
        // takes the actual value.
        if(getIntent().hasExtra(IS_RESERVA)){
        	setTitle("Nueva Reserva");
        	isReserva=getIntent().getBooleanExtra(IS_RESERVA, false);
		}

        findViewById(R.id.btn_aceptar).setOnClickListener(mAceptarListener);
        findViewById(R.id.btn_cancelar).setOnClickListener(mCancelarListener);

		// Cierra el dialogo a los 30 segundos
		cuentaRegresiva = new MyCountDown(30000, 1000);
    }

	/**
	 * Applies the lock-screen flags again once the window exists; on API 27 and above it adds the
	 * older flags as well.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding is asynchronous, so a tap before onServiceConnected sends nothing, because of
		// the mBound checks.
		bindEnviar();

	}

    @Override
    public void onStop(){
        // Unbinds through the application context, the same one used in bindEnviar. onStart always
        // binds, so this unbinds even before the connection came.
        getApplicationContext().unbindService(mConnection);
        mBound = false;
        super.onStop();
    }

    /**
     * Stops only the shared looping player that matches the offer type. Both players are static
     * fields of ProcessMessages and are null if they were never created.
     */
    private void stopSonido(){
		if(isReserva){
			if(ProcessMessages.sonidoReserva!=null){
				ProcessMessages.sonidoReserva.setLooping(false);
				ProcessMessages.sonidoReserva.stop();
			}

		}else{
			if(ProcessMessages.sonidoViajeNuevo!=null){
				ProcessMessages.sonidoViajeNuevo.setLooping(false);
				ProcessMessages.sonidoViajeNuevo.stop();
			}
		}

	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Answered or closed before the 30 seconds: the timer must not close a later prompt.
		cuentaRegresiva.cancel();
		// Failures while stopping the sound or cancelling the notification are reported to
		// Crashlytics rather than thrown during destroy.
		try{

			stopSonido();
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Removes the alert notification posted under MOVITAXI_NOTIFICATION_ID; this runs
				// on API 26 and above only.
				mNotificationManager.cancel(ProcessMessages.MOVITAXI_NOTIFICATION_ID);
			}
		}catch (Exception e){
			FirebaseCrashlytics.getInstance().recordException(e);
		}
    }

    @Override
    public void onBackPressed() {
    	// super is not called, so Back only silences the alert; the screen stays until it is
    	// answered or the timer ends.
    	stopSonido();
    }

	/**
	 * Starts itself in its constructor. onTick does nothing, so its only effect is cerrar after 30
	 * s, which closes the screen without sending any answer.
	 */
	private class MyCountDown extends CountDownTimer  {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
            start();
        }
        public void onFinish() {

            cerrar();
        }
        public void onTick(long millisUntilFinished) {
        }
    }

	private void bindEnviar() {

		Intent intent = new Intent(this, EnviarMensajesServicio.class);
		// Uses the application context, which must match the unbind call in onStop.
		this.getApplicationContext().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Obtiene la instancia del servicio a partir del binder
			EnviarMensajesServicio.EnviarBinder binder = (EnviarMensajesServicio.EnviarBinder) service;
			// Assumes the service's binder is an EnviarBinder; any other binder type would throw
			// ClassCastException here.
			enviarServicio = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The positive button is labelled NO and rejects the offer; the negative button, "Si
		// Acepto", accepts it.
		if(id == DIALOG_CONFIRMAR_VIAJE) {
			final AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle("Seguro Acepta Viaje?")
					.setPositiveButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cancelarViajeMensaje();
							cerrar();
							finish();

						}
					})
					.setNegativeButton("Si Acepto", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							aceptarViajeMensaje();
							cerrar();

						}
					})

					.create();
			ad.setOnShowListener(new DialogInterface.OnShowListener() {
			    @Override
			    public void onShow(DialogInterface dialog) {

					// getButton returns null until the dialog is shown, so the 32sp text size is
					// set in onShow.
					Button button=ad.getButton(AlertDialog.BUTTON_POSITIVE);

					button.setTextSize(32);

					button=ad.getButton(AlertDialog.BUTTON_NEGATIVE);
					button.setTextSize(32);
			    }
			});
			return ad;

		}
		return null;
	}

	private View.OnClickListener mCancelarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reject is sent only while the service is bound; the screen closes in either case.
			if (mBound) {
                cancelarViajeMensaje();
			}
			cerrar();
		}
	};

	private View.OnClickListener mAceptarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// If the service is not bound yet, nothing is sent, but the screen still closes.
			aceptarViajeMensaje();
			cerrar();
		}
	};

	private static final int DIALOG_CONFIRMAR_VIAJE=2132;

	/**
	 * For trip 1234 the message is "3,1,1234", or "81,1,1234" for a reservation; accept passes
	 * true to enviarMensaje and reject passes false.
	 */
	private void aceptarViajeMensaje(){

		if (mBound) {
			MensajeQueue men = new MensajeQueue();
			men.setMensaje(((isReserva)?"81":"3")+",1,"+idViaje);
			men.setTipo(1);
			enviarServicio.enviarMensaje(men, true);
		}

	}
	/**
	 * Same format as accept with 0 in the middle field, so a reject of trip 1234 is "3,0,1234".
	 */
	private void cancelarViajeMensaje(){
		if (mBound) {
			MensajeQueue men = new MensajeQueue();
			men.setMensaje(((isReserva)?"81":"3")+",0,"+idViaje);
			men.setTipo(1);
			enviarServicio.enviarMensaje(men,false);
		}

	}

	/**
	 * Stops the sound, stores "0" as FechaUltimoViaje and finishes; onDestroy then cancels the
	 * timer and the notification.
	 */
	private void cerrar(){
		stopSonido();
		Configuracion conf = new Configuracion(this);
		conf.setString("FechaUltimoViaje",Long.toString(0));
		this.finish();
	}

	@Override
	void bleButtonUpPressed() {

	}

	@Override
	void bleButtonDownPressed() {

	}

	/**
	 * BLE left accepts and right rejects, but unlike the on-screen buttons neither one closes the
	 * screen or stops the sound.
	 */
	@Override
	void bleButtonLeftPressed() {
		aceptarViajeMensaje();

	}

	@Override
	void bleButtonRightPressed() {
		cancelarViajeMensaje();

	}

	@Override
	void bleButtonPlayPressed() {

	}

	@Override
	void bleButtonPanicPressed() {

	}

}

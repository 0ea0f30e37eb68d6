/*
 * Asks whether to exit and hands the answer back to the caller as the activity result: RESULT_OK
 * after Aceptar, and RESULT_CANCELED otherwise.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

public class SalirDialogoYesNo extends AppCompatActivity {

	/**
	 * Starts false, so any close other than Aceptar, back included, reports a cancel.
	 */
	private boolean salir = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Configuracion config = new Configuracion(this);
		// The night mode is set before super.onCreate so that the saved theme applies to this
		// screen.
		AppCompatDelegate.setDefaultNightMode(config.getInt("temanoche"));
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.viajes_activity);
		
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		
		// Turns the screen on and shows the dialog over the keyguard, so the question can be
		// answered on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		setTitle("Atención");
		TextView titulo = findViewById(R.id.textViewViajes);
		titulo.setText("Advertencia!");
		
		TextView text = findViewById(R.id.text);
		text.setText("¿Seguro desea Salir?");
		
		Button btnAceptar = findViewById(R.id.btn_aceptar);
		btnAceptar.setOnClickListener(mAceptarListener);
		Button btnCancelar = findViewById(R.id.btn_cancelar);
		btnCancelar.setOnClickListener(mCancelarListener);
	}


	private View.OnClickListener mCancelarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			salir = false;
			cerrar();
		}
	};

	private View.OnClickListener mAceptarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			salir = true;
			cerrar();
		}
	};


	private void cerrar() {
		finish();
	}


	@Override
	public void finish() {
		Intent i = new Intent();
		if (salir) {
			setResult(RESULT_OK, i);
		} else {
			setResult(RESULT_CANCELED, i);
		}

		super.finish();
	}


}

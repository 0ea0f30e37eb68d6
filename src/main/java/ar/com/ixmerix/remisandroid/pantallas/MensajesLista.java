/*
 * Lists the stored messages read from DbMensajes and opens a tapped one in MensajesDialogo without
 * saving it again. Opening the list cancels the RecibirMensajes notification, and the window may
 * show over the lock screen.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.DbMensajes;
import ar.com.ixmerix.remisandroid.datos.Mensaje;
import ar.com.ixmerix.remisandroid.servicios.RecibirMensajes;

import java.util.ArrayList;

public class MensajesLista extends ActivityBleListener implements AdapterView.OnItemClickListener {

	/**
	 * The same list is handed to the adapter, so a click position indexes straight into it.
	 */
	ArrayList<Mensaje> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Configuracion conf = new Configuracion(this);
		// Night mode is applied before super.onCreate so the activity starts with the saved theme.
		AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));
		super.onCreate(savedInstanceState);
		// Must precede setContentView below.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(RecibirMensajes.NotificationID);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    //Indica que puede mostrarse en la lockscreen
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		
		DbMensajes dbMensajes = new DbMensajes();
		setContentView(R.layout.mensajes_lista);
		list = new ArrayList<>();
		list = dbMensajes.getMensajes();		
	    ListView itemsList = findViewById(R.id.mensajesListViewMain);
        itemsList.setAdapter(new MensajesAdapter(this, list));
	    itemsList.setOnItemClickListener(this);
		
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String mensaje = list.get(position).getMensaje();
		Intent i = new Intent(getApplicationContext(), MensajesDialogo.class);
		i.putExtra(MensajesDialogo.MENSAJE,mensaje);
		// MensajesDialogo only checks that the NOGUARDAR key exists, so any value marks the
		// message as already stored.
		i.putExtra(MensajesDialogo.NOGUARDAR, "T");
		// The activity is started from the application context, which has no task of its own, so
		// FLAG_ACTIVITY_NEW_TASK is required.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(i);		
	}


	@Override
	void bleButtonUpPressed() {

		
	}

	@Override
	void bleButtonDownPressed() {
		
	}

	@Override
	void bleButtonPanicPressed() {
		
	}

	@Override
	void bleButtonRightPressed() {
		
	}

	/**
	 * Only the BLE left button acts on this screen, and it closes the list.
	 */
	@Override
	void bleButtonLeftPressed() {
		finish();
	}

	@Override
	void bleButtonPlayPressed() {
		
	}

}

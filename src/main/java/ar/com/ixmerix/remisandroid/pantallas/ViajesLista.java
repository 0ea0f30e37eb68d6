/*
 * Lists the stored trips from DbViajes on a screen that shows over the lock screen. Tapping a trip
 * opens ViajeUltimo with either its number or its text. An OK result from ViajeUltimo is handed
 * unchanged to this screen's caller, and the list then closes. The BLE left button closes the
 * list; the other BLE buttons do nothing.
 */
package ar.com.ixmerix.remisandroid.pantallas;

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
import ar.com.ixmerix.remisandroid.datos.DbViajes;
import ar.com.ixmerix.remisandroid.datos.Viaje;

import java.util.ArrayList;

public class ViajesLista extends ActivityBleListener implements AdapterView.OnItemClickListener {

	/**
	 * Holds the rows given to the adapter; onItemClick indexes it by the tapped position, so it
	 * must stay the same list the adapter shows.
	 */
	ArrayList<Viaje> list;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Configuracion conf = new Configuracion(this);
		AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		DbViajes dbv = new DbViajes();
		setContentView(R.layout.viajes_lista);

		list = new ArrayList<Viaje>();
		// The empty list made just above is replaced by the list from getViajes.
		list= dbv.getViajes();
		ListView lv = findViewById(R.id.viajesListViewMain);
		lv.setAdapter(new ViajesAdapter(this,list));
		lv.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String msg = list.get(position).getViaje();
		long idViaje = list.get(position).getIdViaje();

		Intent i = new Intent(this, ViajeUltimo.class);
		// Trips with an id above 0 are opened by number; an id of 0 or below falls back to the
		// stored text.
		if(idViaje>0){
			i.putExtra("mensajenroviaje", idViaje);
		}else{
			i.putExtra("mensajeviaje",msg);
		}
		// ViajeUltimo's result ("101,<nro>" for a trip without an hour) is handed on to Start.
		startActivityForResult(i, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result keeps the list open; an OK result forwards the same data intent and
		// closes.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	void bleButtonUpPressed() {

	}

	@Override
	void bleButtonDownPressed() {

	}

	@Override
	void bleButtonLeftPressed() {
		finish();

	}

	@Override
	void bleButtonRightPressed() {

	}

	@Override
	void bleButtonPlayPressed() {

	}

	@Override
	void bleButtonPanicPressed() {

	}

}

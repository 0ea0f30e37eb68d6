/*
 * Lists 60 zones. Tapping one sends "56," plus the zone as two digits through a bound
 * EnviarMensajesServicio, sets Start.envioZona and closes the screen. The result is RESULT_OK with
 * STR_ZONA when a zone was sent, and RESULT_CANCELED otherwise. The service is bound in onStart
 * and unbound in onStop. A tap before the connection arrives sends nothing and returns
 * RESULT_CANCELED, but still sets Start.envioZona.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;

public class Zonas extends ListActivity {

	ArrayAdapter<String> adapterZonas;

	private Configuracion conf;
	private EnviarMensajesServicio enviarServicio;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; checked
	 * before each send.
	 */
	private boolean mBound;
	/**
	 * -1 means no zone was sent; it is set only after a send, and finish reads it to choose the
	 * result.
	 */
	private int zonaElegida=-1;

    /**
     * Result extra key holding the zone number sent, from 1 to 60.
     */
    public static final String STR_ZONA = "zonaelegida";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conf = new Configuracion(this);
		// The labels run from 1 to 60 and the zone sent is the label's: tapping "01 - Zona 1" (list
		// position 0) sends "56,01", and tapping "11 - Zona 11" sends "56,11".
		adapterZonas = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		adapterZonas.add("01 - Zona 1");
		adapterZonas.add("02 - Zona 2");
		adapterZonas.add("03 - Zona 3");
		adapterZonas.add("04 - Zona 4");
		adapterZonas.add("05 - Zona 5");
		adapterZonas.add("06 - Zona 6");
		adapterZonas.add("07 - Zona 7");
		adapterZonas.add("08 - Zona 8");
		adapterZonas.add("09 - Zona 9");
		adapterZonas.add("10 - Zona 10");
		adapterZonas.add("11 - Zona 11");
		adapterZonas.add("12 - Zona 12");
		adapterZonas.add("13 - Zona 13");
		adapterZonas.add("14 - Zona 14");
		adapterZonas.add("15 - Zona 15");
		adapterZonas.add("16 - Zona 16");
		adapterZonas.add("17 - Zona 17");
		adapterZonas.add("18 - Zona 18");
		adapterZonas.add("19 - Zona 19");
		adapterZonas.add("20 - Zona 20");
		adapterZonas.add("21 - Zona 21");
		adapterZonas.add("22 - Zona 22");
		adapterZonas.add("23 - Zona 23");
		adapterZonas.add("24 - Zona 24");
		adapterZonas.add("25 - Zona 25");
		adapterZonas.add("26 - Zona 26");
		adapterZonas.add("27 - Zona 27");
		adapterZonas.add("28 - Zona 28");
		adapterZonas.add("29 - Zona 29");
		adapterZonas.add("30 - Zona 30");
		adapterZonas.add("31 - Zona 31");
		adapterZonas.add("32 - Zona 32");
		adapterZonas.add("33 - Zona 33");
		adapterZonas.add("34 - Zona 34");
		adapterZonas.add("35 - Zona 35");
		adapterZonas.add("36 - Zona 36");
		adapterZonas.add("37 - Zona 37");
		adapterZonas.add("38 - Zona 38");
		adapterZonas.add("39 - Zona 39");
		adapterZonas.add("40 - Zona 40");
		adapterZonas.add("41 - Zona 41");
		adapterZonas.add("42 - Zona 42");
		adapterZonas.add("43 - Zona 43");
		adapterZonas.add("44 - Zona 44");
		adapterZonas.add("45 - Zona 45");
		adapterZonas.add("46 - Zona 46");
		adapterZonas.add("47 - Zona 47");
		adapterZonas.add("48 - Zona 48");
		adapterZonas.add("49 - Zona 49");
		adapterZonas.add("50 - Zona 50");
		adapterZonas.add("51 - Zona 51");
		adapterZonas.add("52 - Zona 52");
		adapterZonas.add("53 - Zona 53");
		adapterZonas.add("54 - Zona 54");
		adapterZonas.add("55 - Zona 55");
		adapterZonas.add("56 - Zona 56");
		adapterZonas.add("57 - Zona 57");
		adapterZonas.add("58 - Zona 58");
		adapterZonas.add("59 - Zona 59");
		adapterZonas.add("60 - Zona 60");

		// The order of the adapter items defines the zone number, since the click handler uses
		// position + 1.
		setListAdapter(adapterZonas);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// When the service is not bound, nothing is sent and zonaElegida stays -1, so the screen
		// returns RESULT_CANCELED.
		if (mBound) {

			// La zona se envia siempre con dos digitos
			int zona = position + 1;
			if(zona<10){
				// Zones 1 to 9 get a leading zero, so zone 5 becomes "56,05".
				MensajeQueue men = new MensajeQueue();
				men.setMensaje("56," +"0" + Integer.toString(zona));
				men.setTipo(1);
				enviarServicio.enviarMensaje(men, true);
			}else{
				MensajeQueue men = new MensajeQueue();
				// Zones 10 to 60 are sent as they are; for example, zone 60 becomes "56,60".
				men.setMensaje("56," + Integer.toString(zona));
				men.setTipo(1);
				enviarServicio.enviarMensaje(men,true);
			}

			zonaElegida=zona;
		}

        // Set on every tap, whether or not a zone was sent.
        Start.envioZona=true;
		Zonas.this.finish();

	}

	@Override
	public void finish() {
		Intent i = new Intent();

		// Every close, including Back, passes through here. A zone sent returns RESULT_OK with
		// STR_ZONA; no pick returns RESULT_CANCELED.
		if(zonaElegida!=-1){
            i.putExtra(STR_ZONA, zonaElegida);
             setResult(RESULT_OK,i);
		}else{
             setResult(RESULT_CANCELED, i);
		}

		// Called after setResult, because a result set after finish is not delivered.
		super.finish();
	}

	@Override
	protected void onStop(){
		super.onStop();

        // Unbinds through the application context, matching bindEnviar. onStart always binds, so
        // this unbinds even before the connection came.
        getApplicationContext().unbindService(mConnection);
        // After unbinding, taps are no longer sent.
        mBound = false;

	}

	@Override
	protected void onStart() {
		super.onStart();
		bindEnviar();

	}

	/**
	 * Binds through the application context, which must match the unbind call in onStop.
	 */
	private void bindEnviar() {

		Intent intent = new Intent(this, EnviarMensajesServicio.class);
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
			// Sends stop once the service disconnects, until it connects again.
			mBound = false;
		}

	};

}

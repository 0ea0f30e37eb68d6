/*
 * Shows the details of one stored trip, looked up by the number passed in the launching intent, or
 * a plain notice when no number is given. onCreate picks the case: with a number it fills the
 * detail layout from DbViajes and hides the labels of empty fields. It also keeps latitude,
 * longitude and address in fields that the map menu later hands to Mapa. A trip without an hour is
 * not shown; the screen instead returns a result to its caller and finishes. Stored text uses '|'
 * as a line separator, which is turned into line breaks throughout.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.DbViajes;
import ar.com.ixmerix.remisandroid.datos.Viaje;

public class ViajeUltimo extends AppCompatActivity 
{
	public final static String MENSAJE = "mensajeviaje";
	public final static String NROVIAJE = "mensajenroviaje";

	private final int MENUMAPA = Menu.FIRST;
	private double latitud = 0;
	private double longitud = 0;
	private String direccion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		final Configuracion con = new Configuracion(this);
		// The night mode comes from the stored configuration and is set before super.onCreate, so
		// the activity is created with it.
		AppCompatDelegate.setDefaultNightMode(con.getInt("temanoche"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viajes_ultimo_separado);
		
		final Bundle extra = getIntent().getExtras();

		final Button boton = findViewById(R.id.btn_aceptar_detalles);
		boton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The accept button only goes back when a trip number was supplied; on the notice
				// screen it does nothing.
				if(extra != null && extra.containsKey(NROVIAJE))
				{
					onBackPressed();
				}
			}
		});
					
		// Mostramos los datos del viaje
		Long nroviaje = extra.getLong(NROVIAJE);

		if(extra != null && extra.containsKey(NROVIAJE))
		{
			final DbViajes db = new DbViajes();
			final Viaje v = db.getViaje(extra.getLong(NROVIAJE));

			TextView texto = findViewById(R.id.textViewViajeUltimoViaje);
			texto.setText(v.getIdViaje() + "");

			texto = findViewById(R.id.textViewViajeUltimoDireccion);
   		    if(v.getDireccion() != null && v.getDireccion().length() > 0)
            {
                // The address is also kept in a field because the map menu passes it on to Mapa.
                direccion = v.getDireccion().replace("|", "\n");
                texto.setText(direccion);
            }
            else
                texto.setText("");

            // Ubicación: sólo se muestra si no está vacía, en caso contrario se oculta
            texto = findViewById(R.id.textViewViajeUltimoUbicacion);
            if(v.getUbicacion() != null && v.getUbicacion().length() > 0)
            {
                texto.setText(v.getUbicacion().replace("|", "\n").replace("Det.:", ""));
            }
            else
            {
                texto.setText("");
                findViewById(R.id.textViewViajeUltimoUbicacion).setVisibility(View.GONE);
                findViewById(R.id.textViewViajeUltimoUbicacionLabel).setVisibility(View.GONE);
            }

            texto = findViewById(R.id.textViewViajeUltimoPasajero);
            if(v.getPasajero() != null)
                texto.setText(v.getPasajero().replace("|", "\n"));

			texto = findViewById(R.id.textViewViajeUltimoHoraContacto);
			// The hour decides the path: with it the full detail is shown, without it the screen
			// closes and reports the trip number instead.
			if(v.getHora() != null)
			{
                texto.setText(v.getHora().replace("|", "\n"));
			
				texto = findViewById(R.id.textViewViajeUltimoCtaCte);
				texto.setText(v.getCtacte().replace("|", "\n"));
			
				// Importe y pago
				texto = findViewById(R.id.textViewViajeUltimoImporte);
				String pago = "";
				// Payment code "E" is left out of the text; any other code is appended after the
				// amount.
				if(v.getPago() != null && !v.getPago().equals("E"))
					pago = v.getPago();
				// A non-numeric importe string makes parseDouble throw here, so this field must
				// hold a number.
				double importe = Double.parseDouble(v.getImporte());

	            TextView viajeUltimoLabelImporte = findViewById(R.id.viajeUltimoLabelImporte);
	            viajeUltimoLabelImporte.setText(con.getString("VIAJE_IMPORTE_LABEL"));

	            // Example: importe "150" with pago "T" shows the city currency, then "150 T";
	            // importe 0 with pago "T" shows " T" and hides the label; importe 0 with no code
	            // hides both the label and the value.
	            if(importe > 0 || pago.length() > 0)
	            {
	                if(importe > 0)
	                    pago = PaisScreen.getCiudad(this).getMoneda() + v.getImporte().replace("|", "\n") + " " + pago;
	                else
	                {
	                    pago = " " + pago;
	                    viajeUltimoLabelImporte.setVisibility(View.GONE);
	                }

	                texto.setText(pago);
	            }
	            else
	            {
	                texto.setVisibility(View.GONE);
	                viajeUltimoLabelImporte.setVisibility(View.GONE);
	            }

				// Destino
	            texto = findViewById(R.id.textViewViajeUltimoDestino);
	            String destino = v.getDestino().replace("|", "\n");
	            // Destinations of four characters or fewer after the separator replacement count
	            // as empty, and the whole section is hidden.
	            if(destino.length() > 4)
	            {
	                texto.setText(destino);
	                findViewById(R.id.textViewViajeUltimoDestinoLabel).setVisibility(View.VISIBLE);
	                findViewById(R.id.textViewViajeUltimoDestino).setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                findViewById(R.id.textViewViajeUltimoDestinoLabel).setVisibility(View.GONE);
	                findViewById(R.id.textViewViajeUltimoDestino).setVisibility(View.GONE);
	            }

	            // Coordinates are only stored for the map menu; nothing on this screen displays
	            // them.
	            latitud = v.getLatitud();
	            longitud = v.getLongitud();

	            // Detalle del viaje (sólo si no está vacío)
	            texto = findViewById(R.id.textViewViajeUltimoDetalle);
	            // Details of three characters or fewer are treated as empty; the "Det.:" prefix is
	            // stripped from longer ones.
	            if(v.getDetalle() != null && v.getDetalle().length() > 3)
	                texto.setText(v.getDetalle().replace("|", "\n").replace("Det.:", ""));
	            else
	            {
	                texto.setText("");
	                findViewById(R.id.textViewViajeUltimoDetalle).setVisibility(View.GONE);
	                findViewById(R.id.textViewViajeUltimoDetalleLabel).setVisibility(View.GONE);
	            }
			}
			else
			{
				// Sin hora, devolvemos el número de viaje y cerramos la pantalla
				Intent returnIntent = new Intent();
		    	// Example: trip 57 with no hour returns "101,57" under MENSAJE with RESULT_OK.
		    	returnIntent.putExtra(MENSAJE, "101," + nroviaje);
		    	setResult(Activity.RESULT_OK,returnIntent);     
		    	finish();
			}
		}
		else
		{
			// Without a trip number the simpler notice layout replaces the detail one and shows
			// the MENSAJE text.
			setContentView(R.layout.viajes_ultimo);
			// Mostramos el aviso
			TextView texto = findViewById(R.id.textViewViajeUltimo);
			texto.setText(extra.getString(MENSAJE).replace("|", "\n"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_mapa, menu);
        return true;       
    }
	
	/**
	 * Opens Mapa with the values saved in onCreate; on the notice screen they are still 0, 0 and
	 * an empty address. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Obtenemos el ID de la opcion
        int itemId = item.getItemId();

        // Matcheamos el item presionado con los items del menu creado.
        if (itemId == R.id.mapa)
        {
			// Abrimos el mapa con la dirección del viaje
			Intent mapa = new Intent(this, Mapa.class);
            mapa.putExtra("MapaLatitud", latitud);
            mapa.putExtra("MapaLongitud", longitud);
            mapa.putExtra("MapaDireccion", direccion);
            startActivity(mapa);
        }
       	return true;
	}	
	
}

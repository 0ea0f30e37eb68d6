/*
 * Lets a driver pick a month and opens a payment page for it in a browser. The launching intent
 * can supply a message to show and a month to preselect.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

public class PagoMovitaxi extends AppCompatActivity {
	
	public static final String MES = "PagoMovitaxi.mes";
	public static final String MENSAJE = "PagoMovitaxi.mensaje";
	private Spinner cmbMes;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Configuracion conf = new Configuracion(this);
		AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.pago_movitaxi);
		cmbMes = findViewById(R.id.pagoMes);
		
		Bundle extras = getIntent().getExtras();
		// MES is read only when MENSAJE is present and must then be an integer string; it is used
		// directly as the spinner position.
		if (extras != null && extras.containsKey(MENSAJE)) {
			String mensaje = extras.getString(MENSAJE);
			TextView pagoMensaje = findViewById(R.id.pagoMensaje);
			pagoMensaje.setText(mensaje);
			String mes = extras.getString(MES);
			int m = Integer.parseInt(mes);
			cmbMes.setSelection(m,true);			
		} 
		
		Button btnAceptar = findViewById(R.id.pagoBtnPagar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Query parameters: ra is the NroMovil setting, mes is the spinner position plus
				// one (position 0 sends 1), txtMes is the visible label, and pais is the city id
				// from PaisScreen. The values taken from the setting and the spinner label are
				// URL-encoded.
				Uri uri = Uri.parse("https://pagos.example/choferes/pago_abono.php?appid=YOUR_APP_ID&ra="+Uri.encode(conf.getString("NroMovil"))+"&mes="+(cmbMes.getSelectedItemPosition()+1)+"&txtMes="+Uri.encode(cmbMes.getSelectedItem().toString())+"&pais="+PaisScreen.getCiudad(PagoMovitaxi.this).getId());
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        // The screen closes only when some app can handle the VIEW intent; otherwise the
		        // tap does nothing.
		        if (intent.resolveActivity(getPackageManager()) != null) {
		            startActivity(intent);
		            finish();
		        }				
			}
		});
		
	}
	
	
}

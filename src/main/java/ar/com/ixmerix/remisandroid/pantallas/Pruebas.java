/*
 * Test screen that takes a comma-separated line typed into a text box and handles it the way
 * incoming messages are handled, choosing a path by its first field. Types 3 and 8 open a trip
 * screen, type 5 stores a phone entry, and any other text is shown whole in the message dialog.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.DbTelefonos;
import ar.com.ixmerix.remisandroid.datos.DbViajes;
import ar.com.ixmerix.remisandroid.datos.Viaje;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.utiles.StringFunctions;

public class Pruebas extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pantalla_pruebas);
	    findViewById(R.id.btn_enviar_prueba).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent dialogo;
				 String texto = ((EditText)findViewById(R.id.editTextPrueba)).getText().toString();
				 // Field 0 is the type code, and the branches below read fields 1 and 2 and expect
				 // them to exist. For example, "3,Hola,42" gives the message "Hola" and trip id
				 // 42.
				 String msgSplit[] = StringFunctions.split(texto,",");
				 
				 if (msgSplit[0].equals("3")){
					/**
					 * Mensaje de tipo 3 Viaje dialogo, mensaje nuevo
					 */
					dialogo = new Intent(getApplicationContext(), ViajesDialogoYesNo.class);
					// Activities started through the application context need the new-task flag,
					// since that context is not an activity.
					dialogo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogo.putExtra("MENSAJE2", msgSplit[1]); 
					dialogo.putExtra("IDVIAJE2", Long.parseLong(msgSplit[2]));
					getApplication().startActivity(dialogo);
				 }else if (msgSplit[0].equals("5")){
					 /**
					  * Tipo de mensaje 5 Puesto Telefonos
					  */
					DbTelefonos oDbTelefonos = new DbTelefonos();
					long id = Long.parseLong(msgSplit[1]);
					// Boolean.valueOf yields true only for "true" in any letter case, so any other
					// text, such as "1", stores false.
					oDbTelefonos.insertarTelefono(id, Boolean.valueOf(msgSplit[2]));
				}else if (msgSplit[0].equals("8")){
					/**
					 * Tipo de mensaje 8 Viaje 
					 */
					Start.setContestoViaje(true);
					DbViajes oDbViajes = new DbViajes();
					Viaje viaje = new Viaje();
					viaje.setViaje(msgSplit[1]);
					viaje.setFecha(System.currentTimeMillis());
					// Here the id is parsed as an int, so it must fit in 32 bits, unlike the long
					// trip id read for type 3.
					viaje.setIdViaje(Integer.parseInt(msgSplit[2]));
					oDbViajes.insertarViaje(viaje);
					Intent intent = new Intent(getApplicationContext(), ViajeUltimo.class);
					intent.putExtra("mensajeviaje", msgSplit[1]);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(intent);
				 }else{
					 /*
					  * Cualquier otro tipo de mensaje se muestra en el dialogo Mensajes
					  */
					 dialogo = new Intent(getApplicationContext(), MensajesDialogo.class);
					 dialogo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 dialogo.putExtra("MENSAJEDIALOGO", texto); 
					 getApplication().startActivity(dialogo);
				 }
			}
    	
	    });
	}
}

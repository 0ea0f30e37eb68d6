/*
 * Runs as a background thread that drains a queue of server messages, each a String array whose
 * first element is a code, and turns each one into local effects: saved settings, trip and phone
 * records, dialogs or notifications, sounds and replies. Other components push messages with add()
 * and end the loop with stopme(); both notify the monitor that run() waits on while the queue is
 * empty. Replies are MensajeQueue objects handed to the registered send listeners, while status
 * codes and on-screen texts go to the state and screen listeners, all of them called on this
 * thread. Configuracion holds the status codes, zones and timestamps that later messages read
 * back. When the device is locked on newer Android versions, dialogs are raised through
 * high-priority notifications with full-screen intents instead of being started directly.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.Manifest;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.datos.DbTelefonos;
import ar.com.ixmerix.remisandroid.datos.DbViajes;
import ar.com.ixmerix.remisandroid.datos.Viaje;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.LoginScreen;
import ar.com.ixmerix.remisandroid.pantallas.MensajesDialogo;
import ar.com.ixmerix.remisandroid.pantallas.PagoMovitaxi;
import ar.com.ixmerix.remisandroid.pantallas.ReclamoDialog;
import ar.com.ixmerix.remisandroid.pantallas.ViajeUltimo;
import ar.com.ixmerix.remisandroid.pantallas.ViajesDialogoYesNo;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.utiles.Https;
import ar.com.ixmerix.remisandroid.utiles.Sonido;
import ar.com.ixmerix.remisandroid.utiles.SonidoLollipop;
import ar.com.ixmerix.remisandroid.utiles.StringFunctions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessMessages extends Thread {
	

	/**
	 * Used for resources, system services, receiver registration and every activity launch;
	 * launches add FLAG_ACTIVITY_NEW_TASK because activities are started from outside an activity
	 * here.
	 */
	private final Context context;
	/**
	 * Used as a plain list: run() removes index 0, so messages leave in the order add() put them
	 * in. It is only touched inside the synchronized add() and run().
	 */
	private Stack<String[]> messages;

	public static Sonido sonidoViajeNuevo2;
	public static SonidoLollipop sonidoViajeNuevo;
	// sonido cortito para mando reserva
	public static SonidoLollipop sonidoReserva;
	public static Sonido sonidoMensajeTon2;
	public static SonidoLollipop sonidoMensajeTon;
	public static Sonido sonidoMensaje2;
	public static SonidoLollipop sonidoMensaje;
	public static SonidoLollipop sonidoMensajeAudio;
	/**
	 * Replaced by a new instance each time an 881 message is handled.
	 */
	public static Sonido sonido;

	/**
	 * Id of the newest message notification; mostrarMensaje cancels the current id and then
	 * advances it, so each message notification replaces the last one under a fresh id.
	 */
	public static int MOVITAXI_NOTIFICATION_MENSAJE_ID = 655;
	public static final String MOVITAXI_NOTIFICATION_MENSAJE_CHANNEL = "movitaximensajes";

	/**
	 * Extra key that, when present on a SONIDO_NUEVO_CAMBIO broadcast, makes cambioAudioReceiver
	 * reload the new-trip ring.
	 */
	public static final String SONIDO_NUEVO_VIAJE = "SONIDO_NUEVO_VIAJE";
	/**
	 * Broadcast action the constructor registers cambioAudioReceiver for.
	 */
	public static final String SONIDO_NUEVO_CAMBIO = "SONIDO_NUEVO_CAMBIO";
	
	private Configuracion conf;

	/**
	 * Each listener list stays null until its first add; the dispatch helpers then do nothing, and
	 * the 7 and 8 branches use a null state list to decide to write the status into conf
	 * themselves.
	 */
	private ArrayList<ProcessMessagesStateListener> StateListener = null;
	private ArrayList<ProcessMessagesSendListener> SendListener = null;
	private ArrayList<ProcessMessagesScreenChangeListener> ScreenListener = null;

	/**
	 * Cleared by stopme(); run() checks it at the top of every pass, so the loop ends after the
	 * message being handled.
	 */
	private boolean running = true;

	/**
	 * Id of the current trip or reservation notification; it is reassigned to each new trip number
	 * so the next incoming one can cancel it.
	 */
	public static int MOVITAXI_NOTIFICATION_ID = 654654;
	public static final String MOVITAXI_NOTIFICATION_CHANNEL = "movitaxiviajes";

	/**
	 * Window in milliseconds after a trip invitation during which further invitations and generic
	 * text messages are ignored.
	 */
	public static final int TiempoEsperaViaje = 30000;

	/**
	 * Undoes the registration made in the constructor; Android throws IllegalArgumentException if
	 * the receiver is unregistered twice.
	 */
	public void unregisterReceivers()
	{
		context.unregisterReceiver(cambioAudioReceiver);
	}
	



	/**
	 * Loads every sound into the static fields, so a second instance replaces the sounds of the
	 * first, and registers the broadcast receiver that unregisterReceivers() must later remove.
	 */
	public ProcessMessages(Context mCtx) {
		this.context = mCtx;
		messages = new Stack<String[]>();

		conf = new Configuracion(context);

		sonidoViajeNuevo =  new SonidoLollipop();
		sonidoReserva =  new SonidoLollipop();
		String ringNombre = conf.getString("RING_NUEVO_VIAJE");
		// The ring is chosen by name from the settings; getIdentifier returns 0 when no raw
		// resource has that name.
		int sound = context.getResources().getIdentifier(ringNombre, "raw", context.getPackageName());
		sonidoViajeNuevo.cargar(context, sound,true);
		sonidoReserva.cargar(context, R.raw.reservas, true);

		sonidoMensajeTon = new SonidoLollipop();
		sonidoMensaje = new SonidoLollipop();
		sonidoMensajeAudio = new SonidoLollipop();

		sonidoMensaje.cargar(context, R.raw.mensaje, false);
		sonidoMensajeAudio.cargar(context, R.raw.mensaje_audio, false);
		sonidoMensajeTon.cargar(context, R.raw.messageton, false);

		context.registerReceiver(cambioAudioReceiver, new IntentFilter(SONIDO_NUEVO_CAMBIO));
	}

	/**
	 * No duplicate check: a listener added twice is called twice per event.
	 */
	public void addStateListener(
			ProcessMessagesStateListener stateChangeListener) {
		if (StateListener == null) {
			StateListener = new ArrayList<ProcessMessagesStateListener>();
		}
		StateListener.add(stateChangeListener);
	}

	public void addSendListener(
			ProcessMessagesSendListener sendChangeListener) {
		if (SendListener == null) {
			SendListener = new ArrayList<ProcessMessagesSendListener>();
		}
		SendListener.add(sendChangeListener);
	}

	public void addScreenChangeListener(
			ProcessMessagesScreenChangeListener screenChangeListener) {
		if (ScreenListener == null) {
			ScreenListener = new ArrayList<ProcessMessagesScreenChangeListener>();
		}
		ScreenListener.add(screenChangeListener);
	}

	/**
	 * Synchronized with run(), which holds the monitor while it handles a message, so a caller
	 * blocks until the loop reaches wait(); notify() then wakes it.
	 */
	public synchronized void add(String[] m) {
		messages.add(m);
		notify();
	}

	/**
	 * notify() wakes a waiting run() so it sees running as false and exits instead of sleeping on.
	 */
	public synchronized void stopme() {
		running = false;
		notify();
	}

	/**
	 * The whole loop holds this object's monitor and releases it only inside wait(), which is what
	 * lets add() and stopme() get in.
	 */
	@Override
	public synchronized void run() {
		// Declared outside the loop but assigned before each use in the 881 subcodes 28 and 29.
		int estadoNuevo = -1;
		MensajeQueue mensajeRta;

		while (running) {
			if (messages.empty() == false) {
				String[] mensaje = messages.remove(0); // oldest first, in arrival order
				conf.getString("imei");

				try {
					// Code 1 asks for the last position: listeners are told to send it, then a
					// priority reply "1" follows.
					if (mensaje[0].equals("1")) { // Sincronizacion de posicion de envio.

						// Mando GPS en alta prioridad
						stateChange(RecibirMensajes.GPS_SENDLASTPRINTPOSITION_STATE, "");
						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("1");
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, true);

					} else if (mensaje[0].equals("2")) { // 2,clave,valor: guardo el valor recibido
						// Code 2 carries a key and a value; with fewer than three elements the
						// index error goes to the outer catch and no "2,1" reply is sent.
						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("2,1");
						mensajeRta.setTipo(2);

						conf.setString(mensaje[1], mensaje[2]);

						sendMessage(mensajeRta,false);

					} else if (mensaje[0].equals("4")) { // Sin accion.

					} else if (mensaje[0].equals("3")) { // Viaje.

						// Invitations are handled only while LoginScreen.en_login is false;
						// otherwise the message is dropped without reply.
						if (LoginScreen.en_login == false){

						// Gate example: last invitation stored at 1,000,000 ms and now 1,020,000
						// ms gives 1,030,000 < 1,020,000, false, so the new invitation is ignored;
						// at 1,031,000 ms it passes.
						long fechaActual = Calendar.getInstance().getTime().getTime();
						String valorUltimoViaje = "0";
						// A null setting stays null and an empty one becomes "0"; null makes
						// parseLong throw, which the catch below turns into 0.
						if (conf != null) valorUltimoViaje = conf.getString("FechaUltimoViaje");
						if (valorUltimoViaje != null) {
							if (valorUltimoViaje.length() <= 0) valorUltimoViaje = "0";
						}
						long fechaUltimo = 0;
						try {
							fechaUltimo = Long.parseLong(valorUltimoViaje);
						}
						catch (Exception e)
						{
							// Rewrites a stored value that is not a number, so later reads in the
							// fallback branch parse.
							conf.setString("FechaUltimoViaje", "0");
							fechaUltimo = 0;
						}
						// Ignoro invitaciones que llegan antes de que pase el tiempo de espera
						if (fechaUltimo + TiempoEsperaViaje < fechaActual) {
							// The trip number in the third element must parse as a long; if it
							// does not, the outer catch drops the message before the timestamp is
							// updated, so the next invitation is not blocked.
							long nroViajeNuevo = Long.parseLong(mensaje[2]);


							sendScreenChange(R.id.mainTextMensajes,"Invitacion viaje " + nroViajeNuevo, -1);

							// Recording the time here opens the 30-second window that also mutes
							// generic text messages.
							if (conf != null) conf.setString("FechaUltimoViaje", Long.toString(fechaActual));

							// The dialog is launched in a cleared new task so it replaces whatever
							// was on screen.
							Intent viajeModalVentana = new Intent(context,ViajesDialogoYesNo.class);
							viajeModalVentana.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							viajeModalVentana.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							viajeModalVentana.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							viajeModalVentana.putExtra("MENSAJE2", mensaje[1]);
							viajeModalVentana.putExtra("IDVIAJE2", nroViajeNuevo);

							mensajeRta = new MensajeQueue();
							// The "11,<trip>" reply goes out before the sound plays and before any
							// dialog or notification appears.
							mensajeRta.setMensaje("11," + mensaje[2]);
							mensajeRta.setTipo(2);
							sendMessage(mensajeRta, false);
							sonidoViajeNuevo.play();

							// Determine if device is locked
							boolean locked = false;
							// The keyguard decides between a notification and a direct launch.
							KeyguardManager km = (KeyguardManager) context
									.getSystemService(Context.KEYGUARD_SERVICE);
							if (km.inKeyguardRestrictedInputMode()) {
								locked = true;
							}

							// From Android O on, a locked device gets a full-screen notification;
							// otherwise, or when unlocked, the dialog is started directly.
							if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && locked)
							{
								NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
								Notification notification;
								try
								{
									// Clears the notification of the previous invitation, whose id
									// is still stored in the static field.
									notificationManager.cancel(MOVITAXI_NOTIFICATION_ID);
								}
								catch (Exception e)
								{
									FirebaseCrashlytics.getInstance().recordException(e);
								}
								// The trip number becomes the notification id; the int cast keeps
								// its low 32 bits, so trip 4321 gives id 4321.
								MOVITAXI_NOTIFICATION_ID = (int) nroViajeNuevo;
								notification = showNotification(viajeModalVentana,MOVITAXI_NOTIFICATION_CHANNEL,"Nuevo Viaje");
								// Without the notification permission the loop moves to the next
								// message; the reply, the sound and the id change have already
								// happened.
								if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

									// TODO: Consider calling
									//    ActivityCompat#requestPermissions
									// here to request the missing permissions, and then overriding
									//   public void onRequestPermissionsResult(int requestCode, String[] permissions,
									//                                          int[] grantResults)
									// to handle the case where the user grants the permission. See the documentation
									// for ActivityCompat#requestPermissions for more details.
									continue;
								}
								notificationManager.notify(MOVITAXI_NOTIFICATION_ID, notification);
							} else {
								context.startActivity(viajeModalVentana);
							}
						}
					}



					} else if (mensaje[0].equals("66")) { // Reinicio el panico
						// Code 66 clears the panic flag, acknowledges with "66" and reports status
						// 0.
						Start.panico = false;
						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("66");
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, false);
						stateChange(0, "");
					}
					else if (mensaje[0].equals("5")) { // 5,id_telefono,true/false
						// Boolean.valueOf gives true only for "true" in any letter case; any other
						// text stores false.
						new DbTelefonos().insertarTelefono(Long.parseLong(mensaje[1]),Boolean.valueOf(mensaje[2]));

						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("5," + mensaje[2]);
						mensajeRta.setTipo(2);

						sendMessage(mensajeRta, false);

					} else if (mensaje[0].equals("7")) { // 7,estado
						// Code 7 sets a status; without state listeners it is stored only when the
						// previous status is -4, keeping the old status as estadoAnterior.
						int idRta = Integer.parseInt(mensaje[1]);

						if (StateListener != null) {
							stateChange(idRta, "");
						}
						else
						{
							if (conf.getInt("estadoAnterior") == -4) {
								conf.setInt("estadoAnterior", conf.getInt("estado"));
								conf.setInt("estado", idRta);
							}
						}
					}
					else if (mensaje[0].equals("8")) { // Viaje asignado

						// A bare "8" with no fields is skipped with no reply.
						if (mensaje.length == 1) continue;

						// Actualizo el Viaje.
						Start.setContestoViaje(true);

						DbViajes dbViajes = new DbViajes();
						Viaje viaje = new Viaje();
						Intent intent = new Intent(context,
								ViajeUltimo.class);

						// Formato corto o formato con todos los datos del viaje
						if (mensaje.length < 4) {

							viaje.setViaje(mensaje[1]);
							if (mensaje.length > 3)
							{
								viaje.setFecha(Long.parseLong(mensaje[3]));

							}
							else
							{
								// In this branch the trip date comes from the device clock.
								viaje.setFecha(System.currentTimeMillis());
							}
							// The short format parses the id as an int, so an id above the int
							// range throws and the message is dropped.
							viaje.setIdViaje(Integer.parseInt(mensaje[2]));

							intent.putExtra("mensajeviaje", mensaje[1]);

						} else {



							// In the full format the second field is the trip id and the third
							// serves as both the trip text and the address.
							viaje.setIdViaje(Long.parseLong(mensaje[1]));
							viaje.setViaje(mensaje[2]);
							viaje.setDireccion(mensaje[2]);
							viaje.setUbicacion(mensaje[3]);
							viaje.setPasajero(mensaje[4]);
							viaje.setHora(mensaje[5]);

							viaje.setCtacte(mensaje[6]);
							viaje.setImporte(mensaje[7]);
							viaje.setDestino(mensaje[8]);
							viaje.setLatitud(Double.parseDouble(mensaje[9]));
							viaje.setLongitud(Double.parseDouble(mensaje[10]));
							viaje.setFecha(System.currentTimeMillis());

							intent.putExtra("mensajenroviaje", Long.parseLong(mensaje[1]));

							// An optional twelfth field equal to "1" plays the message tone.
							if (mensaje.length > 11)
								if (mensaje[11].equals("1")) sonidoMensajeTon.play();

						}

						// The trip is stored before the "8,<id>" acknowledgement is sent.
						dbViajes.insertarViaje(viaje);


						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("8,"
								+ viaje.getIdViaje());
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, false);

						// With listeners present, status 3 is broadcast; without them, it is
						// written to conf with the old status saved as estadoAnterior.
						if (StateListener != null) {
							stateChange(
									3,
									"");
						}
						else
						{
							// Poner nuevo estado en conf;
							conf.setInt("estadoAnterior", conf.getInt("estado"));
							conf.setInt("estado", 3);
						}



					} else if (mensaje[0].equals("9")) {// 9,id_telefono
						new DbTelefonos().borrarTelefono(Long.parseLong(mensaje[1]));

						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("9," + mensaje[1]);
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, false);

					} else if (mensaje[0].equals("10")) { // Eligio el viaje
						// 10,IdViaje,Direccion,Telefono,Hora,Ctacte,Importe,Destino,Lat,Lon
						// [,Detalle,Pago[,LatDestino,LonDestino[,AceptaAudios]]]

						DbViajes dbViajes = new DbViajes();
						// Code 10 completes a trip already stored by id; its field layout is in
						// the comment above.
						Viaje viaje = dbViajes.getViaje(Long.parseLong(mensaje[1]));

						// The text stored earlier becomes the address before the location gets the
						// new value.
						viaje.setDireccion(viaje.getViaje());
						String nuevaDireccion = mensaje[2];
						try {
							// Example: "Calle 1 esq.: Calle 2 Det.: timbre" loses "esq.: " and
							// everything from "Det.:" on, leaving "Calle 1 Calle 2 ".
							nuevaDireccion = nuevaDireccion.replace("esq.: ", "");
							String[] dir;
							dir = nuevaDireccion.split("Det.:");
							if (dir!= null && dir.length > 0) {
								nuevaDireccion = dir[0];
							}

						} catch (Exception ex) {
							FirebaseCrashlytics.getInstance().recordException(ex);
						}
						viaje.setUbicacion(nuevaDireccion);

						viaje.setPasajero(mensaje[3]); // telefono

						// Mostrar hora del viaje aca
						String displayFecha = "";
						try {
							Calendar calendar = Calendar.getInstance();
							// The field is "HH:mm dd-MM" and gets the current year. It is parsed
							// in the device zone, then 3 hours and the device offset are added,
							// and the result is formatted in the device zone. On a UTC-3 device
							// "14:30 05-06" comes out "14:30 05/06"; on a UTC device it becomes
							// "17:30 05/06". On any parse failure the display time stays empty.
							String hhmm = mensaje[4] + "-" + calendar.get(Calendar.YEAR);
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM-yyy", Locale.US);
							long date = sdf.parse(hhmm).getTime();
							date = date + (3 * 60 * 60 * 1000);// Sumo 3 horas
							SimpleDateFormat destino = new SimpleDateFormat("HH:mm dd/MM", Locale.US);
							date = date + TimeZone.getDefault().getOffset(date);
							displayFecha = destino.format(date);
						} catch (Exception _Ex) {
							FirebaseCrashlytics.getInstance().recordException(_Ex);
						}
						viaje.setHora(displayFecha);
						viaje.setCtacte(mensaje[5]);
						viaje.setImporte(mensaje[6]);
						viaje.setDestino(mensaje[7]);
						viaje.setLatitud(Double.parseDouble(mensaje[8]));
						viaje.setLongitud(Double.parseDouble(mensaje[9]));
						// Optional tails: more than 11 elements adds detail and payment, more than
						// 13 adds the destination coordinates, more than 14 adds the audio flag.
						if (mensaje.length > 11){
							viaje.setDetalle(mensaje[10]);
							viaje.setPago(mensaje[11]);
						}
						if (mensaje.length > 13){
							viaje.setLatitudDestino(Double.parseDouble(mensaje[12]));
							viaje.setLongitudDestino(Double.parseDouble(mensaje[13]));
						}
						if (mensaje.length > 14){
							// Only "t" enables passenger audios; any other value disables them.
							if (mensaje[14].equals("t")) {
								conf.setBoolean("PASAJERO_ACEPTA_AUDIOS", true);
							}
							else {
								conf.setBoolean("PASAJERO_ACEPTA_AUDIOS", false);
							}
						}
						// The updated trip is saved before the "10,<id>" reply and before any
						// screen opens.
						dbViajes.updateViaje(viaje);

						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("10," + mensaje[1]);
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta,false);

						// Si el start no está activo, lo abro
						if (Start.active == false) {
							Intent intent2 = new Intent(context, Start.class);
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent2);
						}

						stateChange(3,"");

						// Mostrar el viaje
						Intent intent = new Intent(context,ViajeUltimo.class);
						// The trip screen receives the id and loads the record saved just above.
						intent.putExtra("mensajenroviaje", Long.parseLong(mensaje[1]));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);

					} else if (mensaje[0].equals("12")) { // Asigno numero de movil

						// Code 12 stores the unit number, which the code 15 handler later sends,
						// and reports status -2.
						conf.setString("NroMovil", mensaje[1]);

						stateChange(-2, "");

					} else if (mensaje[0].equals("81")) { // Mensaje de Reserva
						// Code 81 is a reservation: unlike a trip invitation it has no login
						// check, no 30-second window and no acknowledgement.
						long nroViajeReserva = Long.parseLong(mensaje[1]);
						String detalleReserva = mensaje[2];
						String diaReserva = mensaje[3];

						sendScreenChange(R.id.mainTextMensajes,"RESERVA " + nroViajeReserva, -1);

						Intent viajeModalVentanaNR = new Intent(context,
								ViajesDialogoYesNo.class);
						viajeModalVentanaNR.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						viajeModalVentanaNR.putExtra("MENSAJE2",
								detalleReserva + " :: Dia: " + diaReserva);
						viajeModalVentanaNR.putExtra("IDVIAJE2", nroViajeReserva);
						// IS_RESERVA tells the dialog this id belongs to a reservation, not an
						// immediate trip.
						viajeModalVentanaNR.putExtra("IS_RESERVA", true);


						// The short reservation sound plays before the dialog or notification
						// appears.
						sonidoReserva.play();

						// Determine if device is locked
						boolean lockedNR = false;
						KeyguardManager kmNR = (KeyguardManager) context
								.getSystemService(Context.KEYGUARD_SERVICE);
						if (kmNR.inKeyguardRestrictedInputMode()) {
							lockedNR = true;
						}

						// Same locked-device rule as the trip invitation: notification from
						// Android O on when locked, direct launch otherwise.
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && lockedNR) {
							NotificationManagerCompat notificationManagerNR =
									NotificationManagerCompat.from(context);
							Notification notificationNR;
							// Cancelo las notificaciones
							try
							{
								notificationManagerNR.cancel(MOVITAXI_NOTIFICATION_ID);
							}
							catch (Exception e)
							{
								FirebaseCrashlytics.getInstance().recordException(e);
							}
							// The reservation number replaces the stored notification id, as for
							// trips.
							MOVITAXI_NOTIFICATION_ID = (int) nroViajeReserva;

							// Without the permission nothing is shown and the loop moves on; the
							// sound has already played.
							if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

								// TODO: Consider calling
								//    ActivityCompat#requestPermissions
								// here to request the missing permissions, and then overriding
								//   public void onRequestPermissionsResult(int requestCode, String[] permissions,
								//                                          int[] grantResults)
								// to handle the case where the user grants the permission. See the documentation
								// for ActivityCompat#requestPermissions for more details.
								continue;
							}
							// Rebuild notifications
							notificationNR = showNotification(
									viajeModalVentanaNR, MOVITAXI_NOTIFICATION_CHANNEL, "Nueva Reserva");
							notificationManagerNR.notify(
									MOVITAXI_NOTIFICATION_ID, notificationNR);
						} else {

							context.startActivity(viajeModalVentanaNR);
						}

					} // 881: cambio de estado pedido por el server
					else if (mensaje[0].equals("881")) {
						mensajeRta = new MensajeQueue();
						mensajeRta.setTipo(1);
						// Rebuilds the payload after the code, so "881,28,1" gives "28,1".
						String m = mensaje[1];
						for (int i = 2; i < mensaje.length; i++) {
							m += "," + mensaje[i];
						}
						mensajeRta.setMensaje(m);
						sonido = new Sonido();

						// Subcode to status: 22, 26 and 27 give 22; 33 gives 33; 0 gives 0; 55
						// sets panic and gives 55; 25 gives 25; 28 gives -1 or -5; 29 gives the
						// number sent; 30 gives -4.
						if (mensaje[1].equals("22")) {
							stateChange(
									22,
									"");
							conf.setInt("estadoAnteriorAnterior",
									22);

						} else if (mensaje[1].equals("33")) { // Cobrar viaje
							// For 33 the current status is read from conf before listeners hear
							// about the change.
							conf.setInt("estadoAnteriorAnterior", conf.getInt("estado"));
							stateChange(
									33,
									"");
						} else if (mensaje[1].equals("0")) {
							stateChange(
									0,
									"");
							conf.setInt("estadoAnteriorAnterior", 0);

						} else if (mensaje[1].equals("55")) { // Panico
							Start.panico = true;
							stateChange(55,
									"");
						}
						else if (mensaje[1].equals("25")) { // Finalizo el tiempo de espera
							stateChange(
									25,
									"");
							conf.setInt("estadoAnteriorAnterior",
									25);
						} else if (mensaje[1].equals("26")) {
							stateChange(
									22,
									"");
							conf.setInt("estadoAnteriorAnterior",
									22);
						} else if (mensaje[1].equals("27")) {
							stateChange(
									22,
									"");
							conf.setInt("estadoAnteriorAnterior",
									22);
						} else if (mensaje[1].equals("28")) {
							// Subcode 28 reports -1, or -5 when a third field equal to "1"
							// follows.
							estadoNuevo = -1;
							
							if (mensaje.length > 2){
								if (mensaje[2].equals("1")) estadoNuevo = -5;
							}
							stateChange(estadoNuevo,	"");

						} else if (mensaje[1].equals("29")) {

							// Subcode 29 needs an integer third field; the order is new status,
							// enable the unit, store the status, then -3.
							estadoNuevo = Integer.valueOf(mensaje[2]);

							stateChange(estadoNuevo, "");

							Start.deshabilitado = false;
							conf.setBoolean("deshabilitado", false);

							conf.setInt("estadoAnteriorAnterior",
									estadoNuevo);

							stateChange(-3, "");

						} else if (mensaje[1].equals("30")) {
							stateChange(-4, "");

						}

						// This short sound plays after every 881 message, including unknown
						// subcodes.
						sonido.reproducir(context, "job_done_corto",false);

					}

					else if (mensaje[0].equals("13")) { // 13,mensaje.
						// Code 13 shows the text with sound and answers "13" with priority.
						mostrarMensaje(mensaje[1], true); // sonido


						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("13");
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, true);


					} else if (mensaje[0].equals("14")) { // Pago electronico
						// Code 14 opens the payment screen only when fields follow; it then reads
						// both a text and a month, so exactly two elements raise an index error.
						Intent intent = new Intent(context, PagoMovitaxi.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (mensaje.length > 1) {
							// 14,mensaje,mes

							intent.putExtra("PagoMovitaxi.mensaje", mensaje[1]);
							intent.putExtra("PagoMovitaxi.mes", mensaje[2]);


							context.startActivity(intent);
						}

					} 
					else if (mensaje[0].equals("15")) { // 15,IdViaje,mensaje.

						mostrarMensaje(mensaje[2],
								true); // sonido
						
						// Code 15 shows the text, then reports the payment for that trip and unit
						// number to the configured URL; the result is not read.
						String urlRecibePago = conf.getString("RECIBIO_PAGO_URL");

						new Https(context).downloadString(urlRecibePago,
								"id_viaje=" + mensaje[1] + "&nro=" + conf.getString("NroMovil"), null );

					} else if (mensaje[0].equals("27")) {
						mensaje[1].equalsIgnoreCase("0");
					} else if (mensaje[0].equals("201")) {
						// 201,ok/error,Nro,Mensaje
						if (mensaje[1].equalsIgnoreCase("ok")) {

							// For an "ok" answer, a third field equal to "0" means status 1
							// followed by -4 carrying the optional message, without enabling the
							// unit.
							if (mensaje.length > 2) {
								if (mensaje[2].equals("0")) {

									stateChange(1, "");

									String msje = "";
									if (mensaje.length > 3)
									{
										msje = mensaje[3];
										mostrarMensaje(msje, true); // sonido
									}

									stateChange(-4, msje);
									// Skips the enable path below.
									continue;
								}
							}

							//Habilito y cambio a estado Libre.
							Start.deshabilitado = false;
							// Any other "ok" answer enables the unit, reports statuses 1 and -3
							// and shows an optional message silently.
							conf.setBoolean("deshabilitado", false);
							
							stateChange(1, "");

							stateChange(-3,"");

							if (mensaje.length > 3){
								mostrarMensaje(mensaje[3], false); // sin sonido
							}
						} else {
							// A non-ok answer shows the second field itself, with sound.
							mostrarMensaje(mensaje[1], true); // sonido
						}

					} else if (mensaje[0].equals("202")) {
						// Obtengo el estado
						
						mensajeRta = new MensajeQueue();
						if (conf == null) System.out.println("conf is NULL");
						// Code 202 answers with the stored status, as "202,<estado>", with
						// priority.
						mensajeRta.setMensaje("202," + conf.getInt("estado")); // 202,Estado
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, true);
					} 
					// DEVOLVER MENSAJES
					else if (mensaje[0].equals("203")
							|| mensaje[0].equals("204")) { // Devuelvo al server el mensaje (siempre)
						// The code is echoed back first for both zone messages, before the zone in
						// the second field is applied.
						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje(mensaje[0]);
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, false);

						String zona = mensaje[1];

						// Recibo la zona.
						if (mensaje[0].equals("203")) {

							// 203 is the current zone: shown, stored and, if SonidoZona is set,
							// announced with a sound.
							sendScreenChange(R.id.mainTextZonaActual,"Z:" + zona,0);
							conf.setString("Zona", zona);
							if(conf.getBoolean("SonidoZona"))sonidoMensaje.play();
						} else { // Recibo la zona futura.


                            // 204 is the upcoming zone, shown on its own button and stored
                            // separately.
                            sendScreenChange(R.id.mainButtonZonaFutura,"ZF:" + zona,0);
                            conf.setString("ZonaFutura", zona);
                        }

					} else if (mensaje[0].equals("205")) {// Mensaje
						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("205");
						mensajeRta.setTipo(2);
						sendMessage(mensajeRta, false);
						// The text stays for the time in the fourth field, or 30000 ms when
						// absent; "205,Hola,1,5000" shows "Hola" for 5000 ms and plays the tone.
						sendScreenChange(R.id.mainTextMensajes,mensaje[1],(mensaje.length > 3 ? Integer.parseInt(mensaje[3]) : 30000));
						if (mensaje.length > 2) {
							if (mensaje[2].equals("1")) sonidoMensajeTon.play();
						}
					}
					else if (mensaje[0].equals("206")) { // Sin accion.

					} else if (mensaje[0].equals("301")) { // Mensaje de soporte
						
						// Code 301 is acknowledged with "301,Recibido" before the support dialog
						// opens.
						mensajeRta = new MensajeQueue();
						mensajeRta.setMensaje("301,Recibido");
						mensajeRta.setTipo(1);
						sendMessage( mensajeRta,false);

						// Muestro el mensaje
						Intent viajeModalVentana = new Intent(context,
								ReclamoDialog.class);
						viajeModalVentana
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						viajeModalVentana.putExtra("MENSAJE_RECLAMO", mensaje[1]);
						viajeModalVentana.putExtra("ReclamoDialog.GUARDAR", true);
                        viajeModalVentana.putExtra("ReclamoDialog.TITULO", "Mensaje Soporte");
                        // The trip id is optional; a missing or non-numeric third field is ignored
                        // and the dialog still opens.
                        try {
                            viajeModalVentana.putExtra("IDVIAJE2", Long.parseLong(mensaje[2]));
                        } catch (Exception ex) {

                        }
                        context.startActivity(viajeModalVentana);

					} else if (mensaje[0].startsWith("[{\"")) { // Multiples parametros de configuracion

						// The array pieces are joined back with commas, so a JSON text split
						// across elements is parsed as one.
						String nuevoMensaje = TextUtils.join(",", mensaje);
						// Creo el Json array
						JSONArray jarr = new JSONArray(nuevoMensaje);
						for (int i = 0; i < jarr.length(); i++) {
							JSONObject jo = jarr.getJSONObject(i);
							// Only the first key of each object is read.
							String campo = jo.keys().next();
							String valor = jo.getString(campo);

							// Type is inferred in this order: "true"/"false" as boolean, then
							// integer, then double, else text; so "15" is stored as an int and
							// "1.5" as a double.
							if (valor.equals("true")) {
								conf.setBoolean(campo, true);
							} else if (valor.equals("false")) {
								conf.setBoolean(campo, false);
							} else if (StringFunctions.isInteger(valor)){
								conf.setInt(campo, Integer.parseInt(valor));
							} else if (StringFunctions.isDouble(valor)){
								conf.setDouble(campo, Double.parseDouble(valor));
							} else {
								conf.setString(campo, valor);
							}

						}

					} else if (mensaje[0].startsWith("Pasajero:audios")) {// Audios de pasajero
						// For "Pasajero:audios/abc.mp3" the file name is "abc.mp3"; the URL keeps
						// "audios/abc.mp3" after a fixed base address.
						String nombreAudio = mensaje[0].replace("Pasajero:audios/", "");

						String url = mensaje[0].replace("Pasajero:", "https://audios.example/");

						downloadAudio(url, nombreAudio, mensaje);



					} else if ((mensaje[0].startsWith("Pasajero:ROP_"))) {

						// The text after the "Pasajero:ROP_" prefix opens the claim dialog, with
						// an optional trip id in the third field.
						Intent viajeModalVentana = new Intent(context,
								ReclamoDialog.class);
						viajeModalVentana
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						viajeModalVentana.putExtra("MENSAJE_RECLAMO",
								mensaje[0].replace("Pasajero:ROP_", ""));
						viajeModalVentana.putExtra("ReclamoDialog.GUARDAR", true);
                        try {
                            viajeModalVentana.putExtra("IDVIAJE2", Long.parseLong(mensaje[2]));
                        } catch (Exception ex) {

                        }

                        context.startActivity(viajeModalVentana);

					} else // Muestro el mensaje
					{
						// Si hace poco llego una invitacion de viaje no muestro el mensaje
						long fechaActual = Calendar.getInstance().getTime().getTime();
						long fechaUltimo = Long.parseLong(conf.getString("FechaUltimoViaje"));
						if (fechaUltimo + TiempoEsperaViaje < fechaActual) {
							if (mensaje.length > 1) {
								// The second field goes in as a number the dialog receives as a
								// date when longer than two characters.
								mostrarMensaje(mensaje[0], mensaje[1], true, false); // sonido
							} else {
								mostrarMensaje(mensaje[0], true); // sonido
							}

							mensajeRta = new MensajeQueue();
							mensajeRta.setMensaje("24");
							mensajeRta.setTipo(2);
							sendMessage(mensajeRta, false);
						}
					}
				} catch (Exception e) {
					// A failure in one message is recorded and logged, and the loop continues with
					// the next one.
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.d("ProcessMessages","Error", e);
				}
			}
			else
			{
				// Cola vacia: espero a que llegue un mensaje nuevo (notify)
				try {
					// Releases the monitor until add() or stopme() calls notify(); the loop
					// re-checks the queue and the flag after waking.
					wait();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
	}

	/**
	 * Queues the file with the system DownloadManager and returns at once; the dialog opens
	 * without waiting for the download to finish.
	 */
	private void downloadAudio(String url, String nombreAudio, String[] mensaje) {
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDescription("Selected Video is being downloaded");
		request.allowScanningByMediaScanner();
		request.setTitle("Downloading Video");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file goes to the app's own external downloads folder under the given name.
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, nombreAudio);
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

		// Either way the dialog is flagged as audio, so the audio message sound is used.
		if (mensaje.length > 1) {
			mostrarMensaje(mensaje[0], mensaje[1], true, true);
		} else {
			mostrarMensaje(mensaje[0], null, true, true);
		}
	}

	/**
	 * Calls channel APIs that need Android O; callers invoke it only on O or later.
	 */
	private Notification showNotification(Intent intentNotificacion,String channelNombre, String mensaje) {

		// Every channel created here gets the same visible name, including the message channel.
		String channelNombreVer = "Nuevo Viaje";
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created only once; Android keeps an existing channel's sound and
		// importance even if this code changes them.
		if (notificationManager.getNotificationChannel(channelNombre) == null) {
			NotificationChannel notificationChannel = new NotificationChannel(
					channelNombre, channelNombreVer,
					NotificationManager.IMPORTANCE_HIGH
			);
			// The channel has no sound because this class plays its own sounds before notifying.
			notificationChannel.setSound(null, null);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Create PendingIntent: a request code of its own, so an unopened earlier one is not reused
		// with its old extras
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, (int) System.currentTimeMillis(), intentNotificacion, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


		//Build the notification
		Notification.Builder notificationBuilder;
		// Before O the builder has no channel; callers never reach this method on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = new Notification.Builder(context, channelNombre);
		}
		else
		{
			notificationBuilder = new Notification.Builder(context);
		}
		// The full-screen intent lets the dialog open over the lock screen where allowed; tapping
		// opens it too and auto-cancel then removes the notification.
		notificationBuilder
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(mensaje)
				.setSmallIcon(R.drawable.log_trans_mini)
				.setFullScreenIntent(pendingIntent, true)
				.setContentIntent(pendingIntent)
				.setCategory(Notification.CATEGORY_ALARM)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_MAX)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setOngoing(true)
				.setLights(Color.WHITE, 1000, 1000);

		return notificationBuilder.build();
	}

	/**
	 * Plain text message without a date and with the normal message sound.
	 */
	private void mostrarMensaje(String mensaje, boolean sonar) {
		mostrarMensaje(mensaje, null, sonar, false);
	}

	/**
	 * Opens the message dialog directly or, on a locked device from Android O_MR1 on, through a
	 * notification.
	 */
	private void mostrarMensaje(String mensaje, String nuevoNombreAudio, boolean sonar, boolean esAudio) {
		// Muestro el mensaje
		Intent mensajeModalVentana = new Intent(context,
				MensajesDialogo.class);
		mensajeModalVentana.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A second value longer than two characters must be a number; "123456" goes in as the date
		// extra, and text there throws into run()'s catch.
		if (nuevoNombreAudio != null && nuevoNombreAudio.length() > 2)
		{
			mensajeModalVentana.putExtra("MENSAJEDIALOGO", mensaje);
			mensajeModalVentana.putExtra("MENSAJEDIALOGOFECHA", Long.parseLong(nuevoNombreAudio));
		} else {
			mensajeModalVentana.putExtra("MENSAJEDIALOGO", mensaje);
		}

		// Sound plays first, even when the notification is later withheld for lack of permission.
		if (sonar) {
			if (esAudio) {
				sonidoMensajeAudio.play();
			} else {
				sonidoMensaje.play();
			}
		}

		// Determine if device is locked
		boolean lockedMensaje = false;
		KeyguardManager kmMensaje = null;
		// The keyguard is checked only from O_MR1 on; on older versions the dialog is always
		// started directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			kmMensaje = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (kmMensaje != null) {
				if (kmMensaje.inKeyguardRestrictedInputMode()) {
					lockedMensaje = true;
				}
			}
		}


		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) && lockedMensaje) {
			NotificationManagerCompat notificationManagerMensaje =
					NotificationManagerCompat.from(context);
			Notification notificationMensaje;
			// Rebuild notifications
			notificationMensaje = showNotification(mensajeModalVentana,
					MOVITAXI_NOTIFICATION_MENSAJE_CHANNEL,
					"Nuevo Mensaje");
			// Cancelo las notificaciones
			try {
				// Removes the previous message notification before the id is advanced.
				notificationManagerMensaje.cancel(MOVITAXI_NOTIFICATION_MENSAJE_ID);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			// The next notification uses a new id, one above the cancelled one.
			MOVITAXI_NOTIFICATION_MENSAJE_ID++;
			// Without the permission the message is not shown at all.
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

				// TODO: Consider calling
				//    ActivityCompat#requestPermissions
				// here to request the missing permissions, and then overriding
				//   public void onRequestPermissionsResult(int requestCode, String[] permissions,
				//                                          int[] grantResults)
				// to handle the case where the user grants the permission. See the documentation
				// for ActivityCompat#requestPermissions for more details.
				return;
			}
			notificationManagerMensaje.notify(MOVITAXI_NOTIFICATION_MENSAJE_ID,
					notificationMensaje);
		} else {

			context.startActivity(mensajeModalVentana);
		}
	}
	
	
	/**
	 *  Enviar un cambio de pantalla a los listeners.
	 *  
	 * @param id Id de la vista a actualizar.
	 * @param mensaje Texto a mostrar.
	 * @param tiempoMilis Tiempo en milisegundos.
	 */
	private void sendScreenChange(int id, String mensaje, int tiempoMilis) {
		// Does nothing when no screen listener was ever added; null entries are skipped.
		if (ScreenListener != null) {

			for (ProcessMessagesScreenChangeListener scl : ScreenListener) {
				if (scl != null) {
					scl.onScreenChange(id, mensaje, tiempoMilis);
				}
			}
		}
	}

	/**
	 * Enviar la cola de mensajes.
	 * @param mensaje
	 *            El mensaje a enviar
	 * @param prioritario
	 *            Si se envia con prioridad
	 */
	private void sendMessage(MensajeQueue mensaje, boolean prioritario) {
		// Replies reach the server only through send listeners; with none registered a reply is
		// silently lost.
		if (SendListener != null) {

			for (ProcessMessagesSendListener scl : SendListener) {
				if (scl != null) {
					scl.sendMessage(mensaje, prioritario);
				}
			}
		}
	}

	/**
	 * Borrar el mensaje de la cola, ya no se usa.
	 * @param mensaje
	 *            El mensaje a borrar
	 */
	private void removeMessage(MensajeQueue mensaje) {
		// Passes the message to every send listener for removal; null entries are skipped.
		if (SendListener != null) {

			for (ProcessMessagesSendListener scl : SendListener) {
				if (scl != null) {
					scl.removeMessage(mensaje);
				}
			}
		}
	}

	/**
	 * 
	 * @param stateid
	 *            El nuevo estado
	 * @param msg
	 *            Mas inf.
	 */
	private void stateChange(int stateid, String msg) {
		// Listeners run synchronously on this thread, so a slow listener delays the next message.
		if (StateListener != null) {

			for (ProcessMessagesStateListener scl : StateListener) {
				if (scl != null) {
					scl.onStateChange(stateid, msg);
				}
			}
		}
	}

	/**
	 * Writes the bytes to a folder under the public Music directory and returns the full path.
	 */
	private String createFile(byte[] compressedData, String nombreArchivo) {
		String path = "";
		try {

			// The folder name is appended to the standard Music directory.
			File downloadLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC + "/" + "Movitaxi");

			File movitaxiLocation = new File(downloadLocation + File.separator);
			// mkdir creates only the last level, so it fails if the Music directory itself is
			// missing.
			if (!movitaxiLocation.exists()) {
				movitaxiLocation.mkdir();
			}

			// The path is set before any write, so it is returned even when writing then fails.
			path = downloadLocation + File.separator + nombreArchivo;

			//file path
			File mediaFile = new File(path);
			// createNewFile leaves an existing file in place; the stream below overwrites its
			// contents.
			mediaFile.createNewFile();

			//convert to file using fileOutputStream
			FileOutputStream fos = new FileOutputStream(mediaFile);
			fos.write(compressedData);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}



	/**
	 * Reloads the new-trip ring from the settings when the broadcast says it changed; the context
	 * argument here shadows the field.
	 */
	private BroadcastReceiver cambioAudioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra = intent.getExtras();
			if (extra == null)
				return;
			// Broadcasts without this key are ignored.
			if (extra.containsKey(SONIDO_NUEVO_VIAJE)) {
				String ringNombre = conf.getString("RING_NUEVO_VIAJE");
				int sound = context.getResources().getIdentifier(ringNombre, "raw", context.getPackageName());
				sonidoViajeNuevo.cargar(context, sound, true);
			}
		}
	};
}

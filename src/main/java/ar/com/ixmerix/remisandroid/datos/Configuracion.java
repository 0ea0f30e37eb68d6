/*
 * Keeps the app's settings in one private SharedPreferences file, with a get and set pair for int,
 * String, double (stored as float) and boolean values. Each setting name is a String constant. The
 * static keys list and the valores array hold, at the same index, a name and its default as text.
 * Every getter finds that default through keys.indexOf and parses it for its type. Setters commit
 * at once, so a later getter reads the new value. A name must be listed in keys before any getter
 * is called with it, or indexOf returns -1 and the array access throws.
 */
package ar.com.ixmerix.remisandroid.datos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import ar.com.ixmerix.remisandroid.BuildConfig;

import java.util.Vector;

@SuppressWarnings("deprecation")
public class Configuracion extends Activity 
{
	/**
	 * The string value, not the Java name, is what gets stored: FOTO_CHOFER is saved as
	 * "FOTOCHOFER" and OPTIMIZARBATERIA as "OPTIMIZAR_BATERIA", so changing a value strands data
	 * already saved under the old key.
	 */
	public static final String LOGIN_PATENTE = "LOGIN_PATENTE";
	public static final String SMS_VALIDAR = "SMS_VALIDAR";
	public static final String CUENTA_VINCULAR = "CUENTA_VINCULAR";
	public static final String GOOGLE_UUID = "GOOGLE_UUID";
	public static final String GOOGLE_EMAIL = "GOOGLE_EMAIL";
	public static final String FOTO_CHOFER = "FOTOCHOFER";
	public static final String VIAJE_CONFIRMAR = "VIAJE_CONFIRMAR";
	public static final String VIAJE_CONFIRMAR_MENU = "VIAJE_CONFIRMAR_MENU";
	public static final String VER_MOVILES_EN_ZONA = "VER_MOVILES_EN_ZONA";
	public static final String VIAJE_NEGATIVO = "VIAJE_NEGATIVO";
	public static final String MENU_CERRAR_SESION = "MENU_CERRAR_SESION";
	public static final String MENU_CONTACTO = "MENU_CONTACTO";
	public static final String MENU_VIAJES_HISTORIAL = "MENU_VIAJES_HISTORIAL";
	public static final String VIAJE_IMPORTE_LABEL = "VIAJE_IMPORTE_LABEL";
	public static final String PAIS = "PAIS";
	public static final String CIUDAD = "CIUDAD";
	public static final String TEMANOCHE = "temanoche";
	public static final String ViajeReservas = "ViajesReservas";
	public static final String QR_CHOFER = "QR_CHOFER";
	public static final String TIEMPO_AUDIO = "TIEMPO_AUDIO";
	/**
	 * VALUE_OFF, VALUE_ON and VALUE_FORCE are plain int levels, not setting names, and appear in
	 * neither keys nor valores.
	 */
	public static final int VALUE_OFF = 0;
	public static final int VALUE_ON = 1;
	public static final int VALUE_FORCE = 2;
	public static final String USUARIO = "USUARIO";
	public static final String PAGA_ABONO = "pagaabono";
	public static final String TarjetasChofer = "TarjetasChofer";
	public static final String NombreChofer = "NombreChofer";
	public static final String TelefonoChofer = "TelefonoChofer";
	public static final String Perfil = "Perfil";
	public static final String Estado = "estado";
	public static final String EstadoAnterior = "estadoAnterior";
	public static final String EstadoAnteriorAnterior = "estadoAnteriorAnterior";
	public static final String PuntajeChofer = "PuntajeChofer";
	public static final String UltimoUpdatePerfil = "UltimoUpdatePerfil";
	public static final String Version = "Version";
	public static final String NombreEmpresa = "NombreEmpresa";
	public static final String FechaUltimoViaje = "FechaUltimoViaje";
	public static final String Distancia = "distancia";
	public static final String NroMovil = "NroMovil";
	public static final String BasedeDatos = "basededatos";
	public static final String ActivarGps = "activarGPS";
	public static final String LlamadaBloquear = "llamadaBloquear";
	public static final String LlamadaNro1 = "llamadaNro1";
	public static final String LlamadaNro2 = "llamadaNro2";
	public static final String Desarrollo = "desarrollo";
	public static final String IMEI = "imei";
	public static final String UUIDCliente = "UUIDCliente";
	public static final String BLUETOOTH_TAG_UUID = "BLUETOOTH_TAG_UUID";
	public static final String BLUETOOTH_TAG_UUID2 = "BLUETOOTH_TAG_UUID2";
	public static final String HtmlCarpeta = "htmlCarpeta";
	public static final String HtmlMensajes = "htmlMensajes";
	public static final String HtmlRecibir = "htmlRecibir";
	public static final String LlamadaTiempo = "llamadaTiempo";
	public static final String Password = "password";
	public static final String PuertoEnvio = "puertoEnvio";
	public static final String PuertoRecepcion = "puertoRecepcion";
	public static final String Logueado = "logueado";
	public static final String Topic = "topic";
	public static final String Zona = "Zona";
	public static final String ZonaFutura = "ZonaFutura";
	public static final String ViajeConfirmar = "ViajeConfirmar";
	public static final String deshabilitado = "deshabilitado";
	public static final String RECIBIO_PAGO_URL = "RECIBIO_PAGO_URL";
	public static final String NOVEDADES = "NOVEDADES";
	public static final String FORZAR_LOGOUT = "FORZAR_LOGOUT";
	public static final String OPTIMIZARBATERIA = "OPTIMIZAR_BATERIA";
	public static final String SmsCodigo = "Sms_Codigo";
	public static final String SonidoZona = "SonidoZona";
	public static final String SIM = "SIM";
	public static final String MENSAJE_DESHABILITADO = "MENSAJE_DESHABILITADO";															 	
	public static final String ENVIAR_AUDIOS = "ENVIAR_AUDIOS";
	public static final String HABILITAR_AUDIOS = "HABILITAR_AUDIOS";
	public static final String ENVIAR_AUDIO_AUTOMATICAMENTE = "ENVIAR_AUDIO_AUTOMATICAMENTE";
	 
	public static final String REPRODUCIR_AUDIO_AUTOMATICAMENTE = "REPRODUCIR_AUDIO_AUTOMATICAMENTE";
	public static final String RING_NUEVO_VIAJE = "RING_NUEVO_VIAJE";
	
	public static final String MOSTRAR_OPCIONES_MENSAJES = "MOSTRAR_OPCIONES_MENSAJES";
	public static final String ENVIAR_MENSAJES_AUTOMATICAMENTE = "ENVIAR_MENSAJES_AUTOMATICAMENTE";
	public static final String PASAJERO_ACEPTA_AUDIOS = "PASAJERO_ACEPTA_AUDIOS";
	/**
	 * Name of the preferences file opened in MODE_PRIVATE by every getter and setter; changing it
	 * leaves earlier saved settings unreachable, and each getter then falls back to its default.
	 */
	private final String PREFERENCIAS = "configuracionoeste";
	/**
	 * The order of additions fixes each name's index, and valores is filled by looking up that
	 * same index, so a new name can be appended anywhere as long as it also gets a default below.
	 */
	private static Vector<String> keys;
	static 
	{
		// Vector is synchronized; every getter call scans the whole list linearly with indexOf.
		keys = new Vector<String>(); 
		keys.removeAllElements();
		keys.add(Password);
		keys.add(ActivarGps);
		keys.add(Distancia);
		keys.add(Desarrollo);
		keys.add(HtmlCarpeta);
		keys.add(HtmlMensajes);
		keys.add(HtmlRecibir);
		keys.add(LlamadaBloquear);
		keys.add(LlamadaNro1);
		keys.add(LlamadaNro2);
		keys.add(LlamadaTiempo);
		keys.add(IMEI);
		keys.add(Estado);
		keys.add(EstadoAnterior);
		keys.add(EstadoAnteriorAnterior);
		keys.add(PuertoEnvio);
		keys.add(PuertoRecepcion);
		keys.add(BasedeDatos);
		keys.add(Logueado);
		keys.add(Topic);
		keys.add(NroMovil);
		keys.add(NombreEmpresa);
		keys.add(Version);
		keys.add(Zona);
		keys.add(ZonaFutura);
		keys.add(ViajeConfirmar);
		keys.add(FechaUltimoViaje);
		keys.add(SonidoZona);
		keys.add(UUIDCliente);
		keys.add(deshabilitado);
		keys.add(TEMANOCHE);
		keys.add(PAGA_ABONO);
		keys.add(BLUETOOTH_TAG_UUID);
		keys.add(BLUETOOTH_TAG_UUID2);
		keys.add(RECIBIO_PAGO_URL);
		keys.add(QR_CHOFER);
		keys.add(USUARIO);
		keys.add(NOVEDADES);
		keys.add(FORZAR_LOGOUT);
		keys.add(PAIS);
		keys.add(CIUDAD);
		keys.add(OPTIMIZARBATERIA);
		keys.add(SmsCodigo);
		keys.add(TelefonoChofer);
		keys.add(NombreChofer);
		keys.add(PuntajeChofer);
		keys.add(TarjetasChofer);
		keys.add(UltimoUpdatePerfil);
		keys.add(Perfil);
		keys.add(ViajeReservas);
		keys.add(FOTO_CHOFER);
		keys.add(VIAJE_CONFIRMAR);
		keys.add(VIAJE_CONFIRMAR_MENU);
		keys.add(VER_MOVILES_EN_ZONA);
		keys.add(VIAJE_NEGATIVO);
		keys.add(MENU_CERRAR_SESION);
		keys.add(MENU_CONTACTO);
		keys.add(MENU_VIAJES_HISTORIAL);
		keys.add(LOGIN_PATENTE);
		keys.add(SMS_VALIDAR);
		keys.add(CUENTA_VINCULAR);
		keys.add(GOOGLE_UUID);
		keys.add(GOOGLE_EMAIL);
		keys.add(SIM);
		keys.add(MENSAJE_DESHABILITADO);
		
		keys.add(HABILITAR_AUDIOS);
		keys.add(ENVIAR_AUDIOS);
		keys.add(ENVIAR_AUDIO_AUTOMATICAMENTE);
		keys.add(REPRODUCIR_AUDIO_AUTOMATICAMENTE);
		keys.add(RING_NUEVO_VIAJE);
		keys.add(TIEMPO_AUDIO);
		
		keys.add(MOSTRAR_OPCIONES_MENSAJES);
		keys.add(ENVIAR_MENSAJES_AUTOMATICAMENTE);
		
		keys.add(PASAJERO_ACEPTA_AUDIOS);
		keys.add(VIAJE_IMPORTE_LABEL);
	}
	/**
	 * Sized from keys.size(), which works because Java runs static initializers in textual order,
	 * so the keys block above has already finished; a name in keys with no assignment below keeps
	 * a null default.
	 */
	private static String[] valores;
	static 
	{
		// valores por defecto de cada clave
		valores = new String[keys.size()];
		valores[keys.indexOf(Password)] = "PASSWORD_PLACEHOLDER";
		// getDouble parses "0.2" with Float.parseFloat to 0.2f, which widens to about
		// 0.20000000298 as a double.
		valores[keys.indexOf(Distancia)] = "0.2";
		// Boolean defaults are written as "t" and "f" because getBool treats only "t" as true.
		valores[keys.indexOf(ActivarGps)] = "t";
		valores[keys.indexOf(Desarrollo)] = "t";
		valores[keys.indexOf(HtmlCarpeta)] = "";
		valores[keys.indexOf(HtmlMensajes)] = "/mensajes.php";
		valores[keys.indexOf(HtmlRecibir)] = "/recibir.php";
		valores[keys.indexOf(LlamadaBloquear)] = "t";
		valores[keys.indexOf(LlamadaNro1)] = "https://wa.me/5490000000000";
		valores[keys.indexOf(LlamadaNro2)] = "0";
		// getInt parses "120" to 120.
		valores[keys.indexOf(LlamadaTiempo)] = "120";
		valores[keys.indexOf(IMEI)] = "";
		// All three state keys start at the same "22", so before anything is saved the current and
		// both earlier states read equal.
		valores[keys.indexOf(Estado)] = "22";
		valores[keys.indexOf(EstadoAnterior)] = "22";
		valores[keys.indexOf(EstadoAnteriorAnterior)] = "22";
		// Appending "" turns the build constant into text so it fits the String array.
		valores[keys.indexOf(PuertoEnvio)] = BuildConfig.VPN_PUERTOENVIO + "";
		valores[keys.indexOf(PuertoRecepcion)] = BuildConfig.VPN_PUERTORECEPCION + "";
		valores[keys.indexOf(BasedeDatos)] = "f";
		valores[keys.indexOf(Logueado)] = "f";
		valores[keys.indexOf(Topic)] = "";
		valores[keys.indexOf(NroMovil)] = "0";
		valores[keys.indexOf(NombreEmpresa)] = "";
		valores[keys.indexOf(Version)] = "";
		valores[keys.indexOf(Zona)] = "0";
		valores[keys.indexOf(ZonaFutura)] = "0";
		// "false" is not "t", so getBoolean falls back to false here and for SonidoZona before any
		// value is stored.
		valores[keys.indexOf(ViajeConfirmar)] = "false";
		valores[keys.indexOf(FechaUltimoViaje)] = "0"; 
		valores[keys.indexOf(SonidoZona)] = "false";
		valores[keys.indexOf(UUIDCliente)] = "";
		valores[keys.indexOf(deshabilitado)] = "";
		// "1" parses as an int for getInt; read through getBoolean it would give false, since only
		// "t" counts.
		valores[keys.indexOf(TEMANOCHE)] = "1";
		valores[keys.indexOf(PAGA_ABONO)] = "f";
		valores[keys.indexOf(BLUETOOTH_TAG_UUID)] = "";
		valores[keys.indexOf(BLUETOOTH_TAG_UUID2)] = "";
		valores[keys.indexOf(RECIBIO_PAGO_URL)] = "https://pagos.example/mercadopago/chofer_recibio_notificacion.php";
		valores[keys.indexOf(QR_CHOFER)] = "";
		valores[keys.indexOf(USUARIO)] = "";
		valores[keys.indexOf(NOVEDADES)] = "t";
		valores[keys.indexOf(FORZAR_LOGOUT)] = "t";
		valores[keys.indexOf(PAIS)] = "0";
		valores[keys.indexOf(CIUDAD)] = "0";
		valores[keys.indexOf(OPTIMIZARBATERIA)] = "t";
		valores[keys.indexOf(SmsCodigo)] = "0";
		valores[keys.indexOf(TelefonoChofer)] = "0";
		valores[keys.indexOf(NombreChofer)] = "";
		valores[keys.indexOf(PuntajeChofer)] = "";
		valores[keys.indexOf(TarjetasChofer)] = "";
		valores[keys.indexOf(UltimoUpdatePerfil)] = "0";
		valores[keys.indexOf(Perfil)] = "t";
		valores[keys.indexOf(ViajeReservas)] = "f";
		valores[keys.indexOf(FOTO_CHOFER)] = "t";
		valores[keys.indexOf(VIAJE_CONFIRMAR)] = "f";
		valores[keys.indexOf(VIAJE_CONFIRMAR_MENU)] = "f";
		valores[keys.indexOf(VER_MOVILES_EN_ZONA)] = "f";
		valores[keys.indexOf(VIAJE_NEGATIVO)] = "f";
		valores[keys.indexOf(MENU_CERRAR_SESION)] = "f";
		valores[keys.indexOf(MENU_CONTACTO)] = "t";
		valores[keys.indexOf(MENU_VIAJES_HISTORIAL)] = "t";
		valores[keys.indexOf(LOGIN_PATENTE)] = "t";
		// If the build value is a boolean, the concatenation gives "true" or "false", and getBool
		// reads either one as false.
		valores[keys.indexOf(SMS_VALIDAR)] = BuildConfig.SMS_VALIDAR + "";
		valores[keys.indexOf(CUENTA_VINCULAR)] = BuildConfig.CUENTA_VINCULAR + "";
		valores[keys.indexOf(GOOGLE_UUID)] = "";
		valores[keys.indexOf(GOOGLE_EMAIL)] = "";
		valores[keys.indexOf(SIM)] = "";
		valores[keys.indexOf(MENSAJE_DESHABILITADO)] = "";
		
		valores[keys.indexOf(ENVIAR_AUDIOS)] = "f";
		valores[keys.indexOf(HABILITAR_AUDIOS)] = "t";
		valores[keys.indexOf(ENVIAR_AUDIO_AUTOMATICAMENTE)] = "t";
		valores[keys.indexOf(REPRODUCIR_AUDIO_AUTOMATICAMENTE)] = "t";
		valores[keys.indexOf(RING_NUEVO_VIAJE)] = "nuevoviaje_movitaxi";
		valores[keys.indexOf(TIEMPO_AUDIO)] = "5";
		
		valores[keys.indexOf(MOSTRAR_OPCIONES_MENSAJES)] = "t";
		valores[keys.indexOf(ENVIAR_MENSAJES_AUTOMATICAMENTE)] = "f";
		valores[keys.indexOf(PASAJERO_ACEPTA_AUDIOS)] = "f";
		// The default keeps its trailing space, and getString returns it unchanged.
		valores[keys.indexOf(VIAJE_IMPORTE_LABEL)] = "Importe Aproximado: ";
	}
	
	/**
	 * The Context whose getSharedPreferences backs every call; although the class extends
	 * Activity, it reads and writes only through this field.
	 */
	private final Context mCtx;
	
	/**
	 * super() builds a bare Activity that the system does not start; the object works only as a
	 * helper over ctx, and a null ctx makes the first get or set throw.
	 */
	public Configuracion(Context ctx) 
	{
		super();
		mCtx = ctx;
	}	
	
	public int getInt(String clave)
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		// Integer.parseInt on the default runs before getInt, even when a value is stored, so a
		// name whose default is not an integer ("t", "0.2", "") throws NumberFormatException; a
		// key saved with another type throws ClassCastException.
		return preferences.getInt(clave, Integer.parseInt(valores[keys.indexOf(clave)]));
	}
	public void setInt(String clave, int valor)
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		// commit() writes to disk before returning, and its boolean result is dropped; each call
		// opens a fresh editor and writes one key.
		preferences.edit().putInt(clave, valor).commit();
	}
	public String getString(String clave)
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		// The default is not parsed, so any default works here, including "" and the null left by
		// a missing assignment.
		return preferences.getString(clave, valores[keys.indexOf(clave)]);
				
	}
	public void setString(String clave, String valor)
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		preferences.edit().putString(clave, valor).commit();
	}
	public double getDouble(String clave)
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		// The value is kept as a float, so a stored 0.1 comes back as 0.10000000149011612.
		return preferences.getFloat(clave, Float.parseFloat(valores[keys.indexOf(clave)]));
	}
	
	public void setDouble(String clave, double valor) 
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		// The cast narrows to float before storage, so digits beyond float precision are lost.
		preferences.edit().putFloat(clave, (float)valor).commit();
	}

	public boolean getBoolean(String clave)
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		// The default goes through getBool, so "t" gives true and any other text ("f", "false",
		// "") gives false.
		return preferences.getBoolean(clave, getBool(valores[keys.indexOf(clave)]));
	}
	
	public void setBoolean(String clave, boolean valor) 
	{
		SharedPreferences preferences = mCtx.getSharedPreferences(PREFERENCIAS, Activity.MODE_PRIVATE);
		preferences.edit().putBoolean(clave, valor).commit();
	}
	
	private boolean getBool(String valor) 
	{
		// The comparison is exact and case-sensitive: "T" or "true" yields false, and a null
		// default throws NullPointerException.
		if(valor.equals("t"))
			return true;
		else
			return false;
	}
	private String getBool(boolean valor)
	{
		// The reverse mapping: true becomes "t" and false becomes "f", so a round trip through
		// both overloads keeps the value.
		if(valor == true)
			return "t";
		else 
			return "f";
	}
	
}

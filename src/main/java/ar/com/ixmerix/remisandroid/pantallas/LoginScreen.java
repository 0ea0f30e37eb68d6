/*
 * Login screen that reads a user, password and optional plate, or a scanned QR key, and sends them
 * as a login message over the app's messaging services. A login attempt first makes sure the MQTT
 * service is running, using a waiter thread. It then binds RecibirMensajes, whose connection binds
 * EnviarMensajesServicio, whose connection sends the login. When RecibirMensajes reports state 1
 * through cambioEstado, the user is marked logged in and Start is launched. In builds with a BLE
 * tag, the main button first connects a BLE button and only turns into the login button after GATT
 * broadcasts report a connection. Leaving the screen without logging in, or pressing back,
 * broadcasts an app shutdown.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.BuildConfig;
import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.servicios.BluetoothLeService;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;
import ar.com.ixmerix.remisandroid.servicios.EstadoListener;
import ar.com.ixmerix.remisandroid.servicios.MqttServiceTest;
import ar.com.ixmerix.remisandroid.servicios.PushGetTopicServicio;
import ar.com.ixmerix.remisandroid.servicios.RecibirMensajes;
import ar.com.ixmerix.remisandroid.servicios.RunningService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

/**
 * Implements EstadoListener so RecibirMensajes can report the login outcome through cambioEstado
 * once connectionRecibir registers this screen.
 */
public class LoginScreen extends AppCompatActivity implements EstadoListener{


	/**
	 * Action of the broadcasts this screen sends, either with an "apagar" extra to shut the app
	 * down or with a RUNMOSQUITTO extra to ask for the MQTT service.
	 */
	public static final String RECEIVER = "ar.com.ixmerix.movitaxichofer.servicios.LoginScreen.receiver";
	/**
	 * Sent as the string "si" to ask for the service, but read back by apagarTodo as an int, where
	 * 1 means connected.
	 */
	public static final String RUNMOSQUITTO = "runMosquitto";

	private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
	public static final String RESULTADO = "LoginScreen.Resultado";

	/**
	 * Holds the raw text of the user field and is sent in the login message and saved as
	 * QR_CHOFER.
	 */
	private String ChoferQR;
	/**
	 * Scanned QR key; a typed login resets it to empty, so that slot of the message stays blank.
	 */
	private String NroLicenciaQR;

	private Handler handler;
	private Button btnOk;

	/**
	 * The bound flags are set only in the ServiceConnection callbacks and cleared in
	 * unbindServices, so every unbind happens once per bind.
	 */
	private boolean recibirBound;

	private boolean enviarBound;
	private EnviarMensajesServicio enviarService;
	private Configuracion conf;
	private boolean apagartodoRegistered = false;
	private boolean bluetoothConectado = false;

	private BluetoothLeService mBluetoothLeService;
	private boolean bluetoothBound;
	/**
	 * True from initialize until a successful login in cambioEstado.
	 */
	public static boolean en_login;
	/**
	 * Set while this screen opens the QR scanner, the permission dialog or the device scan, so the
	 * pause they cause does not shut the app down in onPause.
	 */
	private boolean scanningQr = false;
	/**
	 * Null until the first login attempt; finishApp also uses it to choose which shutdown
	 * broadcast to send.
	 */
	private waitMosquittoConnection mqttWaiter;
	private boolean reconnectFail = false;
	/**
	 * The button text doubles as state: while it equals this value, a tap connects the BLE button
	 * instead of logging in.
	 */
	private final String botonBluetooth = "Conectar Botón";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so the saved night mode is applied before the layout is
		// inflated.
		conf = new Configuracion(this);
		AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initialize();
	}

	private void initialize() {
		// Created on the UI thread, so worker threads post their UI work through it.
		handler = new Handler();
		
		btnOk = findViewById(R.id.botonLogin);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(btnOk.getText().equals(botonBluetooth)){
					// Stored UUIDs are used only when longer than one character. Otherwise the
					// scan screen is opened so a device can be chosen. For tag type 2 both devices
					// are connected. Until the service connection comes there is nothing to connect
					// with.
					if(mBluetoothLeService==null)
						Toast.makeText(LoginScreen.this, "Espere por favor...", Toast.LENGTH_SHORT ).show();
					else if(conf.getString("BLUETOOTH_TAG_UUID").length()>1 && BuildConfig.BLUETOOTH_TAG == 1)
						mBluetoothLeService.connect(conf.getString("BLUETOOTH_TAG_UUID"));
					else if(conf.getString("BLUETOOTH_TAG_UUID2").length()>1 && BuildConfig.BLUETOOTH_TAG == 2){
						mBluetoothLeService.connect(conf.getString("BLUETOOTH_TAG_UUID"));
						mBluetoothLeService.connect(conf.getString("BLUETOOTH_TAG_UUID2"));
					}
					else {
						Intent intent = new Intent(LoginScreen.this, DeviceScanActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
						scanningQr = true;
						LoginScreen.this.startActivity(intent);
					}
				} else {
					NroLicenciaQR = "";
					ChoferQR = "";
					EditText t = findViewById(R.id.loginUsuario);
					ChoferQR= t.getText().toString();

					// QR cities scan first and log in from qrEscaneado; other cities wait for MQTT
					// right away.
					if(PaisScreen.getCiudad(LoginScreen.this).isQr()){
						escanearQR();
					}else{
						// A living waiter means an attempt is still in progress, so the tap only
						// shows a message.
						if(mqttWaiter!=null && mqttWaiter.isAlive())
							Toast.makeText(LoginScreen.this, "Espere por favor...", Toast.LENGTH_SHORT ).show();
						else if(reconnectFail)
							runStart();
						else{
							mqttWaiter = new waitMosquittoConnection();
							mqttWaiter.start();
						}
				}
				}
			}
		});

		// Sets the title once a topic is stored, which may take several polls.
		new ActualizarTitulo().start();

		en_login = true;
		// apagarTodo finishes this screen on a shutdown message and passes MQTT connection results
		// to the waiter.
		registerReceiver(apagarTodo, new IntentFilter("ar.com.ixmerix.chofer.servicios.Start.receiver"));
		apagartodoRegistered  = true;
		if(PaisScreen.getCiudad(LoginScreen.this).isQr()){
			btnOk.setText("Escanear");
			// Ocultamos todos los TextViews y EditText
			findViewById(R.id.textView0).setVisibility(View.GONE);
			findViewById(R.id.loginPatente).setVisibility(View.GONE);

			findViewById(R.id.textView2).setVisibility(View.GONE);
			findViewById(R.id.loginPassword).setVisibility(View.GONE);
		} else {
			// Outside QR mode the password always shows, while the plate shows only when
			// LOGIN_PATENTE is on.
			if(!conf.getBoolean("LOGIN_PATENTE")) {
				findViewById(R.id.textView0).setVisibility(View.GONE);
				findViewById(R.id.loginPatente).setVisibility(View.GONE);
			}
		}
		if(getSupportActionBar()!=null) getSupportActionBar().setTitle("Login");
		if(BuildConfig.BLUETOOTH_TAG >0){
			// Starts the button in its connect-BLE text until the service or a GATT broadcast
			// reports a connection.
			bleConectado(false);
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterAll();
	}

	@Override
	public void onBackPressed() {
		finishApp();
	}

	private void finishApp(){
		// Before any login attempt the shutdown goes to RECEIVER; once a waiter exists it goes to
		// the MQTT test service action instead.
		if(mqttWaiter==null){
			Intent intent = new Intent();
			intent.setAction(RECEIVER);
			intent.putExtra("apagar", "si");
			intent.setPackage(this.getPackageName());
			this.sendBroadcast(intent);
		}else{
			Intent intent = new Intent();
			intent.setAction("ar.com.ixmerix.movitaxichofer.MQTTserviceTest.receiverapagar");
			intent.putExtra("apagar", "si");
			intent.setPackage(this.getPackageName());
			this.sendBroadcast(intent);
		}
	}
	/**
	 * Reached from both finish and onDestroy; the flag keeps the receiver from being unregistered
	 * twice.
	 */
	private void unregisterAll(){
		if(apagartodoRegistered){
			unregisterReceiver(apagarTodo);
			apagartodoRegistered  = false;
		}
		unbindServices();
	}

	private void escanearQR() {
		boolean continuar = true;
		// Debuggable builds skip the camera and log in with a fixed key.
		if(Start.isDebuggable){
			qrEscaneado("800ff239-aefa-4856-828e-94c9e58f6a08");
		}else{
			// Below Android M the camera permission is granted at install, so scanning starts
			// directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkPermission()) {
					continuar = true;
				} else {
					continuar = false;
					// The permission dialog pauses this screen, which must not shut the app down.
					scanningQr = true;
					requestPermission();
				}
			}
			if (continuar) {
				scanear();
			}
		}
	}

	private void scanear(){
		scanningQr = true;
		// onActivityResult treats any returning result that carries extras as the scan outcome.
		startActivityForResult(new Intent(this, ScanearQRNew.class), 1);
	}
	private boolean checkPermission() {
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	private void requestPermission() {
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case CAMERA_PERMISSION_REQUEST_CODE:
				// An empty result array means the request was interrupted; on denial nothing
				// further happens.
				if (grantResults.length > 0) {
					boolean cameraAccepted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					if (cameraAccepted) {
						scanear();
					}
				}
				break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// With no extras, scanningQr stays set and no login is attempted.
		if(intent!=null && intent.getExtras()!=null){
			scanningQr = false;
			qrEscaneado(intent.getExtras().getString("SCAN_RESULT"));
		}
	}

	private void qrEscaneado(String key){
		EditText t = findViewById(R.id.loginUsuario);
		ChoferQR = t.getText().toString();
		NroLicenciaQR = key;
		// Same gating as a typed login: wait while an attempt runs, go straight to Start after a
		// failed MQTT wait, or start a new wait.
		if(mqttWaiter!=null && mqttWaiter.isAlive())
			Toast.makeText(LoginScreen.this, "Espere por favor...", Toast.LENGTH_SHORT ).show();
		else if(reconnectFail)
			runStart();
		else{
			mqttWaiter = new waitMosquittoConnection();
			mqttWaiter.start();
		}
		new DeshabilitarBotones(btnOk).start();
	}

	@Override
	public void onResume(){
		super.onResume();
		if(BuildConfig.BLUETOOTH_TAG >0){
			// Registered again here because unbindServices unregistered it on the last pause.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			if(mBluetoothLeService != null){
				// Unbound by the last onPause: bound again, so that onPause can release it again.
				if(!bluetoothBound) getApplicationContext().bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
				if(mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) bleConectado(true);
			}
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		// Every service bound for the login is released on each pause, so the login chain restarts
		// from the waiter next time.
		unbindServices();
		boolean logueado = conf.getBoolean("logueado");
		// Leaving this screen before logging in shuts the app down. scanningQr is what keeps the
		// launch of the QR scanner or of the BLE device scan from doing that.
		if(!logueado && !scanningQr){
			finishApp();
		}
	}

	private void unbindServices(){
		if(enviarBound){
			enviarBound = false;
			getApplicationContext().unbindService(connectionEnviar);
		}
		if(recibirBound){
			recibirBound = false;
			getApplicationContext().unbindService(connectionRecibir);
		}
		if(BuildConfig.BLUETOOTH_TAG >0){
			// The GATT receiver is unregistered together with the unbind, pairing with the
			// registration in onResume.
			if(bluetoothBound){
				bluetoothBound = false;
				getApplicationContext().unbindService(mServiceConnection);
				unregisterReceiver(mGattUpdateReceiver);
			}
		}
	}

	/**
	 * Builds "201,user,password,qrKey,rawUser,plate"; for example, user "ana", password "x" and
	 * plate "ab1" in typed mode give "201,ana,x,,ana,ab1", while QR mode leaves the password and
	 * plate empty. The message goes out only when EnviarMensajesServicio is bound.
	 */
	private void validarLogin() {
		conf.setString("UltimoUpdatePerfil", "");
		String licenciaQR="";
		String patente="";
		String usuario;
		String clave= "";
		if(PaisScreen.getCiudad(this).isQr()){
			licenciaQR=ChoferQR;
			usuario = ((TextView)findViewById( R.id.loginUsuario)).getText().toString();
		}else{
			patente = ((TextView)findViewById(R.id.loginPatente)).getText().toString();
			usuario = ((TextView)findViewById( R.id.loginUsuario)).getText().toString();
			clave = ((TextView)findViewById( R.id.loginPassword)).getText().toString();
		}

		enviarMensaje(1, "201," + usuario.trim() + "," + clave.trim() + ","+ NroLicenciaQR + "," + ChoferQR + "," + patente.trim() );
		conf.setString("QR_CHOFER", licenciaQR);
		conf.setString("USUARIO", usuario);
	}

	public  void dialog_informar(){
		// Prompts the user, then starts the same permission check and scan as the button.
		new AlertDialog.Builder(this)
				.setTitle("QR MENSAJE:")
				.setMessage("Por favor enfoque con la camara el Codigo QR para completar el ingreo")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						escanearQR();
					}
				}).show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time: Configurar while no tag UUID is stored, Conectar while
		// one is stored but not connected, then Version and Actualizar always.
		menu.clear();
		if(BuildConfig.BLUETOOTH_TAG >0 && conf.getString("BLUETOOTH_TAG_UUID").length()==0) {
			menu.add(0, R.id.configuracion, 0, "Configurar");
		}else if(BuildConfig.BLUETOOTH_TAG >0 && !bluetoothConectado) {
			menu.add(0, R.id.conectarbluetooth, 0, "Conectar");
		}
		menu.add(0, R.id.version, 0, "Version");
		menu.add(0, R.id.update, 0, "Actualizar");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.configuracion:
				final Intent intent = new Intent(this, DeviceScanActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				scanningQr = true;
				startActivity(intent);
				break;
			case R.id.conectarbluetooth:
				mBluetoothLeService.connect(conf.getString("BLUETOOTH_TAG_UUID"));
				break;
			case R.id.cerrarsesion:
				Intent intent2 = new Intent();
				intent2.setAction(RECEIVER);
				intent2.putExtra("apagar", "si");
				this.sendBroadcast(intent2);
				break;
			case R.id.update:
				// Asks PushGetTopicServicio for a topic, clears the stored one, and starts a new
				// title thread that waits for the new topic.
				Intent intent3 = new Intent(this, PushGetTopicServicio.class);
				intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(intent3);
				conf.setString("topic", "");
				new ActualizarTitulo().start();
				break;
			case R.id.version:
				Toast.makeText(this,
						"Version: "+ conf.getString("Version") +" "+conf.getString("topic") , Toast.LENGTH_LONG).show();
				break;
		}
		return true;
	}

	public void enviarMensaje(int tipo, String mensaje){
		// Unbound calls are dropped with no error or retry.
		if(enviarBound){
			MensajeQueue m = new MensajeQueue();
			m.setMensaje(mensaje);
			m.setTipo(tipo);
			enviarService.enviarMensaje(m, true);
		}
				
	}
	private ServiceConnection connectionEnviar = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			EnviarMensajesServicio.EnviarBinder binder = (EnviarMensajesServicio.EnviarBinder)iBinder;
			enviarService = binder.getService();
			enviarBound = true;
			// Last link of the bind chain: once the sender is available, the login message goes
			// out at once.
			validarLogin();
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			enviarBound = false;
		}
	};

	private ServiceConnection connectionRecibir = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			RecibirMensajes.RecibirBinder binder = (RecibirMensajes.RecibirBinder) iBinder;
			recibirBound = true;
			// The listener is added before the sender is bound, so the reply to the login message
			// can reach cambioEstado.
			binder.addEstadoListener(LoginScreen.this);		
			
			Intent i = new Intent(LoginScreen.this, EnviarMensajesServicio.class);
			getApplicationContext().bindService(i, connectionEnviar, BIND_AUTO_CREATE);
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			recibirBound = false;
		}
	};
	
	@Override
	public void cambioEstado(int estado, String mensaje) {
		// Only state 1 counts as success; other states leave the screen as it is.
		if(estado==1){
			// Setting logueado first keeps onPause from shutting the app down when runStart
			// finishes this screen.
			conf.setBoolean("logueado", true);
			conf.setBoolean("FORZAR_LOGOUT", false);

			// The cached driver profile image is deleted on every successful login.
			File fdelete = new File(getCacheDir()+"/profile_driver.png");
			fdelete.delete();
			runStart();

			en_login = false;
			try{
				// Failures deleting this log file are reported to Crashlytics and do not stop the
				// login.
				File dir = new File(Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS)+"/ar.com.ixmerix.endata.log");
					dir.delete();
			} catch (Exception exp) {
				FirebaseCrashlytics.getInstance().recordException(exp);
			}
		}
	}

	@Override
	public void finish(){
		super.finish();
		unregisterAll();
	}

	/**
	 * Clears reconnectFail, posts a broadcast asking DirverProfileData to refresh, finishes this
	 * screen, which unregisters everything, and opens Start with CLEAR_TOP.
	 */
	private void runStart(){
		reconnectFail = false;
		Intent intent = new Intent(LoginScreen.this, Start.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();	// esto es para el servicio "DirverProfileData"
				intent.setAction("DirverProfileData.RECEIVER_UPDATEDATA");
				intent.putExtra("DirverProfileData.MESSAGE_UPDATEDATA", true);
				sendBroadcast(intent);
			}
		});
		finish();
		startActivity(intent);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * Polls the stored topic every 10 s through wait on its own monitor, which nothing notifies,
	 * and keeps polling while it stays empty. It then sets the title on the UI thread; for
	 * example, NombreEmpresa "X" and NroMovil "12" give "X::12".
	 */
	private class ActualizarTitulo extends Thread {
		public synchronized void run() {
			while (conf.getString("topic").length() <= 0) {
				try {
					this.wait(10000);
				} catch (Exception e) {
				}
			}
			final String titulo = conf.getString("NombreEmpresa") + "::" + conf.getString("NroMovil");
			handler.post(new Runnable() {
				@Override
				public void run() {
					setTitle(titulo);
				}
			});
		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Records the bound service; if the tag is already connected, the button switches to
			// ENTRAR at once.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			bluetoothBound = true;
			if(mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED){
				bleConectado(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	private void bleConectado(boolean conectado){
		// Connected counts only for tag type 1, or for type 2 with a second UUID stored; for
		// example, type 2 with an empty UUID2 keeps the connect text even while connected.
		if(conectado && BuildConfig.BLUETOOTH_TAG == 1 || (conectado && BuildConfig.BLUETOOTH_TAG == 2 && conf.getString("BLUETOOTH_TAG_UUID2").length()>0)){
			bluetoothConectado = true;
			btnOk.setText("ENTRAR");
		}
		else{
			bluetoothConectado = false;
			btnOk.setText(botonBluetooth);
		}
	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				bleConectado(true);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				bleConectado(false);
			}
		}
	};



	/**
	 * Shuts the screen down on "apagar" = "si"; a RUNMOSQUITTO int becomes true only for 1 and is
	 * ignored when no waiter exists.
	 */
	BroadcastReceiver apagarTodo  = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			if(bundle.containsKey("apagar") ){
				String mensaje = bundle.getString("apagar");
				if(mensaje.equals("si")){
					finish();
				}
			}else if(bundle.containsKey(RUNMOSQUITTO) ){
				int mensaje = bundle.getInt(RUNMOSQUITTO);
				final boolean conectado = mensaje==1 ? true : false;
				if(mqttWaiter!=null)
					mqttWaiter.notificar(conectado);
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		return intentFilter;
	}

	/**
	 * run holds the thread's monitor and releases it only inside wait, so a notificar that arrives
	 * early blocks until the wait begins and the result is not lost.
	 */
	private class waitMosquittoConnection extends Thread {
		private boolean conectado = false;
		public synchronized void notificar(boolean c){
			conectado = c;
			notify();
		}
		public synchronized void run() {
			// When the MQTT service is not running, this asks for it to be started and then waits
			// up to 10 s. The wait ends early only when apagarTodo passes a RUNMOSQUITTO result
			// to notificar. Afterwards reconnectFail is set, so a later tap goes straight to
			// runStart.
			if(!RunningService.isServiceRunning((ActivityManager)getSystemService(ACTIVITY_SERVICE), MqttServiceTest.class.getCanonicalName())) {
				Intent intent = new Intent();
				intent.setAction(RECEIVER);
				intent.putExtra(RUNMOSQUITTO, "si");
				intent.setPackage(LoginScreen.this.getPackageName());
				LoginScreen.this.sendBroadcast(intent);
				try {
					wait(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				reconnectFail = true;
			}else{
				conectado=true;
			}

			// With no connection reported, either by a false result or a timeout, nothing is bound
			// and the attempt ends here.
			if(conectado){
				// If RecibirMensajes is still bound from an earlier attempt, validarLogin runs on
				// the UI thread; otherwise binding it starts the chain that ends in validarLogin.
				if(!recibirBound){
					Intent i = new Intent(LoginScreen.this, RecibirMensajes.class);
					getApplicationContext().bindService(i, connectionRecibir, BIND_AUTO_CREATE);
				}else
					handler.post(() -> validarLogin()
					);
			}

		}
	}
}

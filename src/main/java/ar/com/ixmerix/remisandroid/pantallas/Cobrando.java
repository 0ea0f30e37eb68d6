/*
 * Screen for charging a fare. The driver picks a payment type, optionally enters a number and
 * enters an amount; accepting queues a message through the bound EnviarMensajesServicio. The
 * service is bound on the application context in onStart and unbound in onStop. mBound becomes
 * true only when the connection callback arrives, so a tap before then closes the screen without
 * sending. The number field is shown only for spinner positions above 0.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;
import ar.com.ixmerix.remisandroid.servicios.EnviarMensajesServicio;

public class Cobrando extends Activity {

    /**
     * Set by the connection callbacks and cleared in onStop. enviarServicio may be used only while
     * it is true.
     */
    private boolean mBound;
    private EnviarMensajesServicio enviarServicio;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cobrando);
        EditText numero = findViewById(R.id.cobrandoNro);
        numero.setVisibility(View.INVISIBLE);

        Button btn;
        btn = this.findViewById(R.id.cobrandoAceptar);
        btn.setOnClickListener(mAceptarListener);


        Spinner tipo = findViewById(R.id.cobrandoTipo);
        tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                EditText nro = (EditText) Cobrando.this.findViewById(R.id.cobrandoNro);
                // Position 0 hides the number field, and any later payment type shows it.
                if(i>0){
                    nro.setVisibility(View.VISIBLE);
                }else{
                    nro.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private View.OnClickListener mAceptarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mBound){
                // Create and fill a new message object.
                MensajeQueue mensaje = new MensajeQueue();
                Spinner tipo =  (Spinner) Cobrando.this.findViewById(R.id.cobrandoTipo);
                EditText nro =  (EditText) Cobrando.this.findViewById(R.id.cobrandoNro);
                EditText importe =  (EditText) Cobrando.this.findViewById(R.id.cobrandoImporte);

                // The text is comma-separated: 27, then the spinner position, the number and the
                // amount. Position 2, number 1234 and amount 500 give "27,2,1234,500". A hidden
                // number field still adds its text, so an empty one gives "27,0,,500".
                mensaje.setMensaje("27," + tipo.getSelectedItemPosition() + "," + nro.getText().toString() + "," + importe.getText().toString());
                mensaje.setTipo(1);
                enviarServicio.enviarMensaje(mensaje, true);
            }
            // The screen closes whether or not the message was sent.
            cerrar();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        bindEnviar();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // onStart always binds, so this unbinds even before the connection came.
        getApplicationContext().unbindService(mConnection);
        mBound = false;
    }
    private void bindEnviar (){
        Intent serviceIntent = new Intent(this, EnviarMensajesServicio.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. Unbinding has to use
        // the same application context, as onStop does.
        getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service to run in this process and to return its EnviarBinder
            // from onBind.
            EnviarMensajesServicio.EnviarBinder binder = (EnviarMensajesServicio.EnviarBinder) service;
            enviarServicio = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process is lost. The binding itself stays in place until
            // onStop unbinds it.
            mBound = false;
        }
    };

    private void cerrar() {
        finish();
    }
}

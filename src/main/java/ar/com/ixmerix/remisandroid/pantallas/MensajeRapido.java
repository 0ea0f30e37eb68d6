/*
 * Lets the user choose a canned message from a spinner or type a free one, and returns the text to
 * the calling activity under MENSAJE with RESULT_OK before finishing. Spinner position 0 means
 * free text and shows the edit field, while any other position sends that item's string. Two
 * Configuracion flags change the flow: one sends automatically as soon as a canned message is
 * picked, the other opens the spinner's list right after the screen appears. Free text is
 * normalised and checked against a blocked-word list, and it is rejected through OkDialog when it
 * fails.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

public class MensajeRapido extends AppCompatActivity {

    public final static String MENSAJE = "MensajeRapido.Mensaje";
    public final static String NROVIAJE = "MensajeRapido.NroViaje";
    private int idViaje = 0;
    private Configuracion conf;
    private EditText txtMensajeLibre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conf = new Configuracion(this);
        setContentView(R.layout.mensaje_rapido);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            b.containsKey(NROVIAJE);
        }
        txtMensajeLibre = findViewById(R.id.mensajeRapidoTexto);
        final Spinner combo_mensajes = findViewById(R.id.mensajeRapidoLista);
        combo_mensajes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Position 0 is the free-text entry, so only then is the edit field visible.
                if (pos == 0) {
                    txtMensajeLibre.setVisibility(View.VISIBLE);
                } else {
                    txtMensajeLibre.setVisibility(View.GONE);
                }
                // With the automatic-send setting on, choosing any canned entry returns
                // immediately without pressing send. Selecting position 0 never sends.
                if (conf.getBoolean("ENVIAR_MENSAJES_AUTOMATICAMENTE") && pos != 0)
                    enviarMensaje();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The Handler is created here on the main thread, so the delayed performClick runs on the
        // UI thread 100 ms later. The isFinishing check keeps the list from opening on a closing
        // screen.
        if (conf.getBoolean("MOSTRAR_OPCIONES_MENSAJES")) {
            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                combo_mensajes.performClick();
                            }
                        }
                    }, 100);
                }
            });
            thread.start();
        }
        (findViewById(R.id.mensajeRapido_boton_enviar)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enviarMensaje();
            }
        });
        (findViewById(R.id.mensajeRapido_boton_ver)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MensajeRapido.this, MensajesLista.class));
            }
        });
    }

    /**
     * The result is delivered through setResult followed by finish. A validation failure only
     * opens OkDialog and leaves this screen open.
     */
    private void enviarMensaje() {
        Intent mIntent = new Intent();
        String m;
        Spinner lst = findViewById(R.id.mensajeRapidoLista);
        if (lst.getSelectedItemPosition() == 0) {
            // Uppercases the text, removes the accent from five vowels, and turns anything other
            // than letters, digits, underscore, ñ/Ñ, '?', space or '-' into a space. For example,
            // "¡hola!" becomes " HOLA ".
            m = txtMensajeLibre.getText().toString().toUpperCase().replace("É", "E").replace("Á", "A").replace("Ú", "U").replace("Ó", "O").replace("Í", "I").replaceAll("[^a-zA-Z0-9_ñÑ? -]", " ");

            // Applied after normalisation, so a single character such as "a" is rejected, while
            // "!!" becomes two spaces and passes.
            if (m.length() <= 1) {
                Intent intent = new Intent(this, OkDialog.class);
                intent.putExtra(OkDialog.MENSAJE, "Debe escribir un mensaje");
                startActivity(intent);
                return;
            }

            if (!validarMalasPalabras(m)) {
                Intent intent = new Intent(this, OkDialog.class);
                intent.putExtra(OkDialog.MENSAJE, "Su mensaje contiene palabras no permitidas");
                startActivity(intent);
                return;
            }
        } else {
            // Canned messages are sent exactly as the spinner item's text, without normalisation
            // or word checks.
            m = lst.getSelectedItem().toString();
        }
        mIntent.putExtra(MensajeRapido.MENSAJE, m);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false if any listed entry occurs anywhere in the uppercased text. Because it is a
     * substring match, an entry inside a longer word also fails. Entries containing a space match
     * only that exact two-word sequence.
     */
    private boolean validarMalasPalabras(String texto) {
        String[] malasPalabras = new String[]{"PUTO", "TROLO", "PIJA", "CONCHA", "PUTA", "PARIDO",
                "SORETE", "OJETE", "CULO", "FORRO", "PORONGA", "CHUPA", "MIERDA", "BOLUDO", "IMBECIL", "INFELIZ",
                "ESTUPIDO", "PELOTUDO", "NEGRO DE", "LPM", "HDP", "LCDTM", "JAPI", "PITO", "PENE", "HERECTO",
                "CHOTA", "VERGA", "BERGA", "CORNUDO", "GARCHA", "MOGOLICO", "GEY", "GAY", "HOMOSEXUAL", "SEXO",
                "PETE", "CARA DE"};
        boolean r = true;
        for (String mala_palabra : malasPalabras) {
            mala_palabra = mala_palabra.toUpperCase();
            if (texto.toUpperCase().contains(mala_palabra)) {
                r = false;
            }
        }
        return r;
    }
}

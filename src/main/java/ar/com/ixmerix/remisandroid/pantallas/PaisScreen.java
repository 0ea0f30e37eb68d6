/*
 * Lets a driver pick a country and city from a fixed catalogue, records the choice, and then opens
 * the login screen. iniciarPaises fills three shared static lists: country names and country ids
 * kept in step with each other, and every city tagged with its country id. onCreate builds the
 * catalogue, fills the country spinner and hides the next button. Selecting a country runs
 * traerCiudades, which loads that country's cities and shows the button. gotoLogin stores PAIS,
 * CIUDAD and topic in Configuracion, and the static getCiudad later reads them back from any
 * context, rewriting some stored values as it goes.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.servicios.RecibirMensajes;
import ar.com.ixmerix.remisandroid.utiles.Ciudad;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PaisScreen extends ActivityBleListener {

    /**
     * Country ids are compared with Ciudad.getIdPais and the PAIS setting, and city ids with
     * Ciudad.getId and the CIUDAD setting.
     */
    static public final int NS1 = 1;
    static public final int ARGENTINA = 54;
    static public final int ROSARIO = 54341;
    /**
     * Both Puerto Madryn and Comodoro Rivadavia use this id, so a lookup by id returns Puerto
     * Madryn, the first of the two in the catalogue.
     */
    static public final int SUR = 54280;
    /**
     * No catalogue entry uses this id as a country; getCiudad rewrites a stored PAIS with this
     * value to ARGENTINA with ROSARIO.
     */
    static public final int ARGENTINA_ROSARIO = 341;
    static public final int COLOMBIA = 57;
    static public final int BUCARAMANGA = 5776;
    static public final int BOGOTA = 571;
    static public final int MEDELLIN = 574;
    static public final int COSTA_RICA = 506;
    static public final int SAN_JOSE = 5061;
    static public final int MEXICO = 52;
    static public final int MEXICODF = 5255;
    static public final int PARAGUAY = 595;
    static public final int LUQUE = 59521;
    static public final int PERU = 51;
    static public final int LIMA = 511;
    static public final int CORDOBA = 54351;
    static public final int BUENOS_AIRES = 5411;
    static public final int JUJUY = 54388;
    static public final int SANJUAN = 54264;

    /**
     * Opens the terms page in the app's Webview screen; the page address is passed in the
     * WebView.PAGINA extra.
     */
    private void terminosCondiciones() {
        Intent i = new Intent(this, Webview.class);
        i.putExtra("WebView.PAGINA", "https://www.remisapp.example/terms/");
        startActivity(i);
    }

    /**
     * @return La Ciudad Seleccionada o por defecto, la primera de la lista
     */
    static public Ciudad getCiudad(Context contexto) {
        // Builds the catalogue on first use, so this static call works even if no PaisScreen has
        // been created; arrKeys is the check because every country adds one key.
        if (arrKeys.size()<=0) iniciarPaises();
        Configuracion conf = new Configuracion(contexto);
        int pais = conf.getInt("PAIS");
        int ciudad = conf.getInt("CIUDAD");
        // The stored value is rewritten and saved, so later calls take the normal path; for
        // example PAIS 341 becomes PAIS 54 with CIUDAD 54341, and the loop returns Rosario.
        if (pais==ARGENTINA_ROSARIO) {
            pais = ARGENTINA;
            ciudad = ROSARIO;
            conf.setInt("PAIS", pais);
            conf.setInt("CIUDAD", ciudad);
        } else if (pais==ARGENTINA&&ciudad<=0) {
            pais = ARGENTINA;
            ciudad = CORDOBA;
            conf.setInt("PAIS", pais);
            conf.setInt("CIUDAD", ciudad);
        } else if (pais==PERU&&ciudad<=0) {
            pais = PERU;
            ciudad = LIMA;
            conf.setInt("PAIS", pais);
            conf.setInt("CIUDAD", ciudad);
        }
        // Linear search on both ids, where the first match wins; for the shared SUR id this
        // returns Puerto Madryn even if the driver chose Comodoro Rivadavia.
        for (int i = 0; i < arrCiudad.size(); i++) {
            if (arrCiudad.get(i).getIdPais()==pais && arrCiudad.get(i).getId()==ciudad) {
                return arrCiudad.get(i);
            }
        }
        return arrCiudad.get(0);
    }

    /**
     * Every city of every country, grouped by country in insertion order; all instances share it,
     * and iniciarPaises rebuilds it.
     */
    static private ArrayList<Ciudad> arrCiudad = new ArrayList<>();
    /**
     * Country ids that line up with paises: paises.get(i) is the display name for arrKeys.get(i).
     */
    static private ArrayList<Integer> arrKeys  = new ArrayList<>();
    static private ArrayList<String>  paises   = new ArrayList<>();

    /**
     * Clears all three lists before refilling them, so calls from both onCreate and getCiudad
     * never duplicate entries. Each country block adds its id and its name together, which keeps
     * arrKeys and paises aligned, and then adds its cities with that id. A city that skips
     * setPanico, setPagaAbono, setMpToken or setMoneda keeps the Ciudad.Builder default for it.
     */
    static public void iniciarPaises() {
        arrCiudad.clear();
        paises.clear();
        arrKeys.clear();

        // ----------------------------- Argentina ----------------------------------
        int idPais = ARGENTINA;
        arrKeys.add(idPais);
        paises.add("Argentina");
        // Opción sin ciudad siempre primero: es el valor por defecto de getCiudad
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Ninguna")
                .setIdPais(idPais)
                .setId(1)
                .setQr(true)
                .setUrl("www.servidor.example")
                .setPush("www.servidor.example")
                .setTopic("movitaxichofer")
                .build());
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Buenos Aires")
                .setIdPais(idPais)
                .setId(BUENOS_AIRES)
                .setQr(false)
                .setUrl("buenosaires.servidor.example")
                .setPush("buenosaires.servidor.example")
                .setTopic("buenosaires")
                .build());
        // Ciudades en Argentina
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Cordoba")
                .setIdPais(idPais)
                .setId(CORDOBA)
                .setQr(true)
                .setPanico(true)
                .setUrl("cordoba.servidor.example")
                .setPush("cordoba.servidor.example")
                .setTopic("cordoba")
                .setPagaAbono(false)
                .setMpToken(false)
                .build());
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Jujuy")
                .setIdPais(idPais)
                .setId(JUJUY)
                .setQr(false)
                .setUrl("jujuy.servidor.example")
                .setPush("jujuy.servidor.example")
                .setTopic("jujuy")
                .setPagaAbono(true)
                .build());
        // Rosario is at index 4 of arrCiudad and also at index 4 of Argentina's city list, because
        // Argentina's block starts at 0; traerCiudades depends on this when it preselects Rosario.
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Rosario")
                .setIdPais(idPais)
                .setId(ROSARIO)
                .setQr(true)
                .setUrl("rosario.servidor.example")
                .setPush("rosario.servidor.example")
                .setTopic("movitaxichofer")
                .setMpToken(false)
                .build());
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("San Juan")
                .setIdPais(idPais)
                .setId(SANJUAN)
                .setQr(false)
                .setUrl("sanjuan.servidor.example")
                .setPush("sanjuan.servidor.example")
                .setTopic("sanjuan")
                .setPagaAbono(true)
                .setMpToken(true)
                .build());
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Puerto Madryn")
                .setIdPais(idPais)
                .setId(SUR)
                .setQr(true)
                .setPanico(true)
                .setUrl("sur.servidor.example")
                .setPush("sur.servidor.example")
                .setTopic("sur")
                .setPagaAbono(false)
                .setMpToken(false)
                .build());
        // Same id, servers and topic as Puerto Madryn, with only the name different; gotoLogin
        // tells the two apart by name.
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Comodoro Rivadavia")
                .setIdPais(idPais)
                .setId(SUR)
                .setQr(true)
                .setPanico(true)
                .setUrl("sur.servidor.example")
                .setPush("sur.servidor.example")
                .setTopic("sur")
                .setPagaAbono(false)
                .setMpToken(false)
                .build());
        // ----------------------------- Colombia ----------------------------------
        idPais = COLOMBIA;
        // Colombia and every later country have no Ninguna entry, so traerCiudades preselects
        // their first real city.
        arrKeys.add(idPais);
        paises.add("Colombia");
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Bucaramanga")
                .setIdPais(idPais)
                .setId(BUCARAMANGA)
                .setQr(false)
                .setUrl("bucaramanga.servidor.example")
                .setPush("bucaramanga.servidor.example")
                .setTopic("bucaramanga")
                .build());
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Bogota")
                .setIdPais(idPais)
                .setId(BOGOTA)
                .setQr(false)
                .setUrl("bogota.servidor.example")
                .setPush("bogota.servidor.example")
                .setTopic("bogota")
                .build());
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Medellin")
                .setIdPais(idPais)
                .setId(MEDELLIN)
                .setQr(false)
                .setUrl("medellin.servidor.example")
                .setPush("medellin.servidor.example")
                .setTopic("medellin")
                .build());
        // ----------------------------- Costa Rica ----------------------------------
        idPais = COSTA_RICA;
        arrKeys.add(idPais);
        paises.add("Costa Rica");
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("San Jose")
                .setIdPais(idPais)
                .setId(SAN_JOSE)
                .setQr(false)
                .setUrl("sanjose.servidor.example")
                .setPush("sanjose.servidor.example")
                .setTopic("sanjose")
                .build());
        // ----------------------------- Mexico ----------------------------------
        idPais = MEXICO;
        arrKeys.add(idPais);
        paises.add("Mexico");
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Mexico DF")
                .setIdPais(idPais)
                .setId(MEXICODF)
                .setQr(false)
                .setUrl("mexico.servidor.example")
                .setPush("mexico.servidor.example")
                .setTopic("mexico")
                .build());
        // ----------------------------- Paraguay ----------------------------------
        idPais = PARAGUAY;
        arrKeys.add(idPais);
        paises.add("Paraguay");
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Luque")
                .setIdPais(idPais)
                .setId(LUQUE)
                .setQr(false)
                .setUrl("paraguay.servidor.example")
                .setPush("paraguay.servidor.example")
                .setTopic("luque")
                .build());
        // ----------------------------- Peru ----------------------------------
        idPais = PERU;
        arrKeys.add(idPais);
        paises.add("Peru");
        // Lima is the only city that calls setMoneda; every other city keeps the builder's
        // currency.
        arrCiudad.add(new Ciudad.Builder()
                .setNombre("Lima")
                .setIdPais(idPais)
                .setId(LIMA)
                .setQr(false)
                .setUrl("peru.servidor.example")
                .setMoneda("S/")
                .setPush("peru.servidor.example")
                .setTopic("peru")
                .setPagaAbono(false)
                .build());
    }

    /**
     * Hidden and disabled until traerCiudades loads a country's cities, so the user cannot
     * continue without a city list.
     */
    private Button btnSiguiente;
    /**
     * City spinner; traerCiudades replaces its adapter each time a country is selected.
     */
    private Spinner paisCiudad;
    /**
     * Terms checkbox; the next button leads to gotoLogin only while this is checked.
     */
    private CheckBox btnacepto;
    /**
     * Country spinner backed by paises; its selected text is turned back into an id through
     * paises.indexOf.
     */
    private Spinner cmbPais;
    protected void onCreate(Bundle savedInstanceState) {
        // The catalogue is built before the adapter reads paises, so the country spinner is
        // filled.
        iniciarPaises();
        Configuracion conf = new Configuracion(this);
        // Night mode is applied before super.onCreate so that this activity is created with the
        // stored theme.
        AppCompatDelegate.setDefaultNightMode(conf.getInt("temanoche"));

        super.onCreate(savedInstanceState);
        // The platform requires requestWindowFeature to run before setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification posted under RecibirMensajes.NotificationID.
        notificationManager.cancel(RecibirMensajes.NotificationID);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        // These three flags let this screen turn the display on and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.pais);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, paises);
        cmbPais = findViewById(R.id.paisAutocompleteTextView);
        adapter.setDropDownViewResource(R.layout.spinner_view);
        cmbPais.setAdapter(adapter);
        // Each country selection rebuilds the city spinner and shows the next button.
        cmbPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Neither argument is used.
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                traerCiudades();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnacepto = findViewById(R.id.pais_btn_acepto);
        findViewById(R.id.pais_btn_verterminos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminosCondiciones();
            }
        });
        btnSiguiente = findViewById(R.id.paisBtnSiguiente);
        btnSiguiente.setEnabled(false);
        btnSiguiente.setVisibility(View.GONE);
        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the terms box is not ticked, the screen only shows a notice and stays put;
                // the notice's button just closes the dialog.
                if (btnacepto.isChecked()) {
                    gotoLogin();
                } else {
                    new AlertDialog.Builder(PaisScreen.this)
                            .setTitle("Aviso")
                            .setMessage(getApplication().getResources().getString(R.string.pais_debeaceptar))
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .show();
                }
            }
        });
        paisCiudad = findViewById(R.id.paisCiudad);
        // The location notice appears every time this screen is created, and its button only
        // dismisses it; nothing here records that it was seen.
        new AlertDialog.Builder(this)
                .setTitle("Aviso")
                .setMessage(getString(R.string.app_name)+" recoge datos de ubicación para conocer tu localización mientras usas otras aplicaciones y poder enviarte la invitación a un viaje cercano, aunque la aplicación esté en segundo plano. Cuando cierres sesión no recogeremos datos de ubicación. Solo utilizaremos los datos de ubicación para enviarte invitaciones a viajes y notificaremos su uso en las notificaciones con la leyenda GPS ACTIVADO.")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    /**
     * Returns false, leaving the city spinner and button unchanged, when the selected name is not
     * in paises. Otherwise it collects, in catalogue order, the names of cities whose getIdPais
     * matches, then preselects one of them.
     */
    public boolean traerCiudades() {
        String nombrePais = cmbPais.getSelectedItem().toString();
        int indiceKey = paises.indexOf(nombrePais);
        if (indiceKey>=0) {
            int keyPais = arrKeys.get(indiceKey);
            ArrayList<String> cities = new ArrayList<String>();
            int indiceRosario=0;
            for(int i=0; i<arrCiudad.size(); i++) {
                if (arrCiudad.get(i).getIdPais()==keyPais) {
                    cities.add(arrCiudad.get(i).getNombre());
                    // indiceRosario holds the arrCiudad index, not the index in cities; for
                    // Argentina both are 4, and for countries without Rosario it stays 0, which
                    // selects the first city.
                    if (arrCiudad.get(i).getNombre().equals("Rosario")) indiceRosario = i;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities);
            btnSiguiente.setEnabled(true);
            btnSiguiente.setVisibility(View.VISIBLE);
            adapter.setDropDownViewResource(R.layout.spinner_view);
            paisCiudad.setAdapter(adapter);
            paisCiudad.setSelection(indiceRosario);
            return true;
        } else {
            return false;
        }
    }

    //region Funciones Intent
    void gotoLogin() {
        // PAIS is saved from the country spinner before the city lookup, so it is stored even if
        // no city matches.
        Configuracion conf = new Configuracion(this);
        int index = paises.indexOf(cmbPais.getSelectedItem().toString());
        conf.setInt("PAIS", arrKeys.get(index));
        String ciudadElegida = paisCiudad.getSelectedItem().toString();
        Ciudad value = null;
        // The city is found by display name across all countries, and the first match wins; every
        // name in the catalogue is unique, so the selected city is the one found.
        for (int i = 0; i<arrCiudad.size(); i++) {
            if (arrCiudad.get(i).getNombre().equals(ciudadElegida)) {
                value = arrCiudad.get(i);
                break;
            }
        }
        // Topic and CIUDAD are stored, and login is opened, only when a match exists; for Comodoro
        // Rivadavia CIUDAD becomes SUR, which getCiudad resolves to Puerto Madryn.
        if (value!=null) {
            conf.setString("topic", value.getTopic());
            conf.setInt("CIUDAD", value.getId());
            openLoginScreen();
        }
    }

    /**
     * Start is launched from the application context, which needs FLAG_ACTIVITY_NEW_TASK;
     * CLEAR_TOP closes any activities above an existing Start, and finish removes this screen from
     * the back stack.
     */
    private void openLoginScreen() {
        Intent loginIntent = new Intent(getApplicationContext(), Start.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Returns the value under the index-th key in the map's insertion order by copying the key set
     * to an array; an index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
     */
    public Ciudad getElementByIndex (LinkedHashMap<Integer,Ciudad> linkedMap, int index) {
        return linkedMap.get(linkedMap.keySet().toArray()[index]);
    }
    //endregion

    class FocusListener implements View.OnFocusChangeListener {
        /**
         * When the view with id paisAutocompleteTextView loses focus, it is cast to
         * AutoCompleteTextView and its validator runs; focus changes on any other view are only
         * logged.
         */
        @Override
        public void onFocusChange(View view, boolean b) {
            Log.v("Test", "Focus changed");
            if (view.getId() == R.id.paisAutocompleteTextView && !b) {
                Log.v("Test", "Performing validation");
                ((AutoCompleteTextView)view).performValidation();
            }
        }
    }

    /**
     * Of the BLE button callbacks, only the left button does anything: it closes this screen. The
     * rest are ignored here.
     */
    @Override
    void bleButtonPlayPressed() {
    }

    @Override
    void bleButtonPanicPressed() { }

    @Override
    void bleButtonLeftPressed() {
        finish();
    }

    @Override
    void bleButtonRightPressed() { }

    @Override
    void bleButtonUpPressed() { }

    @Override
    void bleButtonDownPressed() { }

}

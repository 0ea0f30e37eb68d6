/*
 * Shows a map with a car marker for the user's position and a green house marker for a
 * destination, and draws a driving route between them. onCreate reads the destination from the
 * intent extras, registers the GPS receiver and starts loading the map. Once the map is ready,
 * onMapReady places the position marker (from extras or the ROSARIO default), wires the two
 * buttons and calls cargarPosicion, which frames the camera and asks for the route. Later GPS
 * broadcasts move the position marker, and every lifecycle call is forwarded to the MapView. The
 * static helpers reverse-geocode a coordinate through the Google geocoding web service.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.map.GoogleDirection;
import ar.com.ixmerix.remisandroid.servicios.GpsServicio;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The camera-change callback is registered in onMapReady but its handler is empty, so camera moves
 * trigger nothing.
 */
public class Mapa extends Activity implements GoogleMap.OnCameraChangeListener {

    public static final String TAG = "MapaFragment";

    //las constantes se pasan por un objeto bundle
    public static final String LATITUDACTUAL = "MapaLatitudActual";
    public static final String LONGITUDACTUAL = "MapaLongitudActual";

    /**
     * Keys for the destination. onCreate reads LONGITUD and DIRECCION only when the LATITUD key is
     * present.
     */
    public static final String LATITUD = "MapaLatitud";
    public static final String LONGITUD = "MapaLongitud";
    public static final String DIRECCION = "MapaDireccion";

    private MapView mapView;
    private GoogleMap mMap;
    private Marker currentPositionMarker;
    private Marker taxiMarker;
    private MarkerOptions taxiMarkerOption;
    private MarkerOptions currentPositionMarkerOption;
    private GoogleDirection gd;
    /**
     * Destination coordinates and label, filled only from the intent extras; they stay 0.0 and
     * null when those extras are absent.
     */
    private double latitud;
    private double longitud;
    private String direccion;
    private Circle animatedCircle;
    private ValueAnimator vAnimator;
    private boolean isViaje = false;
    private boolean gpsBound = false;
    private GpsServicio gpsService;

    /**
     * Initial camera target, and the position marker's location when the extras carry no
     * LATITUDACTUAL.
     */
    private LatLng ROSARIO = new LatLng(-32.9514556, -60.6592787);

    /**
     * Replaces any earlier destination marker, so at most one exists. Needs mMap to be set; its
     * callers only reach this once the map is ready.
     */
    public void setTaxiMarker(LatLng latlng, String descripcion) {
        if (taxiMarker != null)
            taxiMarker.remove();
        BitmapDescriptor iconoTaxi = BitmapDescriptorFactory.fromResource(R.drawable.casita_verde);
        taxiMarkerOption = new MarkerOptions().position(latlng).icon(iconoTaxi).title(descripcion).draggable(false);
        taxiMarker = mMap.addMarker(taxiMarkerOption);
        taxiMarker.showInfoWindow();
    }

    /**
     * Converts both points to Location so distanceTo gives metres. The camera moves only when they
     * are more than 200 m apart after truncation, so 200.9 m becomes 200 and leaves the camera
     * still. When animating, it fits both points with 16 px of padding. With no position marker,
     * getCurrentPosition yields (0,0), and that point is framed.
     */
    public void animateCameraBounds(LatLng location) {
        Location location1 = new Location("");
        location1.setLatitude(getCurrentPosition().latitude);
        location1.setLongitude(getCurrentPosition().longitude);

        Location location2 = new Location("");
        location2.setLatitude(location.latitude);
        location2.setLongitude(location.longitude);

        if ((long) location2.distanceTo(location1) > 200 && mMap != null) {
            LatLngBounds latlngBounds = new LatLngBounds.Builder()
                    .include(location).include(getCurrentPosition()).build();
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds, 16));
        }
    }

    /**
     * Only used when there is no current position, so the framing follows the 200 m rule in
     * animateCameraBounds.
     */
    private void centrarCliente() {
        animateCameraBounds(new LatLng(latitud, longitud));
    }

    /**
     * Jumps to the bounds of both points with 100 px padding, then overrides the zoom to 16, so
     * the result is the bounds' centre at street level. newLatLngBounds without explicit size
     * throws IllegalStateException before the map view is laid out; cargarPosicion relies on
     * catching that.
     */
    private void centrarAmbos() {
        LatLng location1 = new LatLng(latitud, longitud);
        LatLng location2 = new LatLng(getCurrentPosition().latitude, getCurrentPosition().longitude);
        LatLngBounds latlngBounds = new LatLngBounds.Builder().include(location1).include(location2).build();
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds, 100));
        mMap.moveCamera(CameraUpdateFactory.zoomTo(16));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(getClass().getCanonicalName(), "OnCreate Mapa");
        setContentView(R.layout.mapa_main);
        mapView = findViewById(R.id.mapview);

        Bundle mapaBundle = getIntent().getExtras();

        if (mapaBundle != null) {
            if (mapaBundle.containsKey(LATITUD)) {
                latitud = mapaBundle.getDouble(LATITUD);
                longitud = mapaBundle.getDouble(LONGITUD);
                direccion = mapaBundle.getString(DIRECCION);

            }
        }
        // MapView needs the activity lifecycle forwarded to it, and onCreate must reach it before
        // getMapAsync.
        mapView.onCreate(icicle);

        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap mMap) {
                // The callback parameter shadows the field, so it is copied into Mapa.this.mMap;
                // every other method reads the field.
                Mapa.this.mMap = mMap;
                if (Mapa.this.mMap != null) {
                    Mapa.this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ROSARIO, 14));
                    Mapa.this.mMap.getUiSettings().setZoomControlsEnabled(false);
                    MapsInitializer.initialize(Mapa.this);
                    // Chooses where the position marker starts: the LATITUDACTUAL and
                    // LONGITUDACTUAL extras when present, otherwise ROSARIO.
                    if (mapaBundle != null) {
                        if (mapaBundle.containsKey(LATITUDACTUAL)) {
                            setCurrentPositionMarker(new LatLng(mapaBundle.getDouble(LATITUDACTUAL), mapaBundle.getDouble(LONGITUDACTUAL)));

                        } else {
                            setCurrentPositionMarker(ROSARIO);
                        }
                    } else {
                        setCurrentPositionMarker(ROSARIO);
                    }

                    ImageButton imgMiPosicion = findViewById(R.id.mapBotonMyLocation);
                    imgMiPosicion.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            myLocationButtonClick();
                        }
                    });

                    ImageButton imgDirections = findViewById(R.id.mapBotonDirections);
                    imgDirections.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            callDirections();
                        }
                    });

                    mMap.setOnCameraChangeListener(Mapa.this);
                    // Runs after the position marker exists, so getCurrentPosition inside
                    // cargarPosicion returns that marker's coordinates instead of (0,0).
                    cargarPosicion();
                } else {
                    Toast.makeText(Mapa.this, "Debe instalar google maps", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Paired with unregisterReceiver in onDestroy. Broadcasts can arrive before the map is
        // ready, which the receiver checks for.
        registerReceiver(gpsReceiver, new IntentFilter(GpsServicio.GPSRECEIVER));

    }

    /**
     * Hands the destination to an external maps app through an ACTION_VIEW intent with a daddr
     * parameter. With no destination, 0,0 is sent.
     */
    private void callDirections() {

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?" + "daddr=" + latitud
                        + "," + longitud));

        startActivity(intent);
    }

    /**
     * Starts a circle that repeatedly grows from the given point. The radius comes from the
     * animated fraction times 1000, not from the int values, so each 2 s cycle goes from 0 to 1000
     * m. For example, a fraction of 0.5 gives 500 m. A previous circle is removed first, but a
     * previous animator is not ended here.
     */
    public void animateSearch(final LatLng currentPosition) {
        if (animatedCircle != null) {
            animatedCircle.remove();
        }
        final Circle circle = animatedCircle = mMap.addCircle(new CircleOptions().center(currentPosition).strokeColor(Color.rgb(96, 128, 255)).radius(0));
        vAnimator = new ValueAnimator();
        vAnimator.setRepeatCount(ValueAnimator.INFINITE);
        vAnimator.setRepeatMode(ValueAnimator.RESTART);
        vAnimator.setIntValues(0, 100, 250, 500, 800, 1000);
        vAnimator.setDuration(2000);
        vAnimator.setEvaluator(new IntEvaluator());
        vAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                circle.setRadius(animator.getAnimatedFraction() * 1000);
            }
        });
        vAnimator.start();
    }

    /**
     * The circle is removed only when an animator has been created.
     */
    public void animateSearchStop() {
        if (vAnimator != null) {
            vAnimator.end();
            if (animatedCircle != null) {
                animatedCircle.remove();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        unregisterReceiver(gpsReceiver);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent,
                                           int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Called from onMapReady, and from onResume until it has loaded the map once. While mMap is
     * still null it does nothing. A
     * latitude of exactly 0 serves as "no current position" and "no destination", so those
     * coordinates cannot be told apart from unset ones.
     */
    private void cargarPosicion() {
        try {
            if (mMap != null) {
                // getCurrentPosition returns (0,0) when no position marker exists, which selects
                // the destination-only framing.
                if (getCurrentPosition().latitude == 0) {
                    centrarCliente();
                } else {
                    centrarAmbos();
                }
                if (latitud != 0) {
                    setTaxiMarker(new LatLng(latitud, longitud), direccion);
                }
                LatLng origin = new LatLng(getCurrentPosition().latitude, getCurrentPosition().longitude);
                LatLng destino = new LatLng(latitud, longitud);
                // A new instance is made on each successful pass and stays assigned even without a
                // destination. A non-null value is what stops onResume from calling again.
                gd = new GoogleDirection(this);
                gd.setOnDirectionResponseListener(new GoogleDirection.OnDirectionResponseListener() {
                    @Override
                    public void onResponse(String status, Document doc, GoogleDirection gd) {
                        // Each response adds a 5 px blue polyline from the returned document.
                        // Earlier polylines are not removed.
                        mMap.addPolyline(gd.getPolyline(doc, 5, Color.BLUE));
                    }
                });
                // Without a destination there is no route to ask for.
                if (latitud != 0) gd.request(origin, destino, "driving");
            }
        } catch (IllegalStateException throwable) {
            // el mapa todavía no tiene tamaño: se reintenta después del layout
            if (mapView.getViewTreeObserver().isAlive()) {
                // The listener removes itself before retrying, so the retry runs once per
                // registration. If the map is still unsized, the catch registers a new listener.
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        cargarPosicion();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and clears any fixed orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mapView.onResume();

        // Once the map is loaded, a later resume neither recentres it nor asks for the route again.
        if (gd == null) cargarPosicion();

    }

    /**
     * Only latitude and longitude are used, but every field is read with a strict getter. Any
     * missing key throws JSONException, which is logged, and the marker is not moved.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data.containsKey(GpsServicio.GPSJSONMESSAGE)) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data.getString(GpsServicio.GPSJSONMESSAGE));
                    String tipo = jsonObject.getString(GpsServicio.GPS_TIPO);
                    double precision = jsonObject.getDouble(GpsServicio.GPS_PRECISION);
                    double latitud = jsonObject.getDouble(GpsServicio.GPS_LATITUD);
                    double longitud = jsonObject.getDouble(GpsServicio.GPS_LONGITUD);
                    double velocidad = jsonObject.getDouble(GpsServicio.GPS_VELOCIDAD);
                    double angulo = jsonObject.getDouble(GpsServicio.GPS_ANGULO);
                    double kms = jsonObject.getDouble(GpsServicio.GPS_KMS);
                    String fecha = jsonObject.getString(GpsServicio.GPS_FECHA);
                    // Before the map is ready there is nowhere to put it; onMapReady places the
                    // first marker.
                    if (mMap != null) setCurrentPositionMarker(new LatLng(latitud, longitud));
                } catch (JSONException e) {
                    Log.wtf("Start", e);

                }

            }
        }
    };

    /**
     * Animates the camera to the position marker at zoom 16 when one exists. It returns false in
     * both branches.
     */
    public boolean myLocationButtonClick() {
        if (currentPositionMarker != null) {
            irAPosition(new LatLng(currentPositionMarker.getPosition().latitude, currentPositionMarker.getPosition().longitude), true);
            return false;
        }
        return false;
    }

    /**
     * Replaces the previous position marker, so only one exists. The anchor of 0.5,0.5 centres the
     * icon on the coordinate. It also animates the camera to the point at zoom 16, so each GPS
     * broadcast recentres the map. mMap must already be set.
     */
    public void setCurrentPositionMarker(LatLng latlng) {
        if (currentPositionMarker != null) {
            currentPositionMarker.remove();
        }
        BitmapDescriptor iconoAuto = BitmapDescriptorFactory.fromResource(R.drawable.auto);
        currentPositionMarkerOption = new MarkerOptions().position(latlng).icon(iconoAuto).snippet("Su posición").draggable(true);
        currentPositionMarker = mMap.addMarker(currentPositionMarkerOption);
        currentPositionMarker.setAnchor(0.5f, 0.5f);
        currentPositionMarker.setPosition(latlng);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(16).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Zooms to 16 around the point, either animating or jumping depending on animar.
     */
    private void irAPosition(LatLng latlng, boolean animar) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(16).build();
        if (animar) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onCameraChange(CameraPosition arg0) {
    }

    /**
     * Returns a new LatLng built from the marker's position, or (0,0) when there is no marker.
     */
    public LatLng getCurrentPosition() {
        if (currentPositionMarker != null) {
            return new LatLng(currentPositionMarker.getPosition().latitude, currentPositionMarker.getPosition().longitude);

        } else {
            return new LatLng(0, 0);
        }
    }

    /**
     * Makes a blocking HTTP request on the calling thread. A failed request is reported to
     * Crashlytics and leaves the body empty. The empty body then fails to parse, so the caller
     * gets an empty JSONObject instead of null.
     */
    public static JSONObject getLocationInfo(double lat, double lng) {

        HttpGet httpGet = new HttpGet("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true");
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        String respuesta = "";
        try {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            respuesta = EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(respuesta);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns null when the status is not OK or when JSON access fails. An empty object has no
     * status, and an empty results array makes getJSONObject(0) throw.
     */
    public static Address getCurrentLocationViaJSON(double lat, double lng) {

        JSONObject jsonObj = getLocationInfo(lat, lng);

        String currentLocation = null;

        Address addresses = new Address(Locale.getDefault());
        try {

            String status = jsonObj.getString("status").toString();
            if (status.equalsIgnoreCase("OK")) {
                JSONArray results = jsonObj.getJSONArray("results");

                // Scans every result, and the last one whose first type is street_address wins.
                // Only the text before the first comma is kept, so "Calle 123, Ciudad" becomes
                // "Calle 123".
                int i = 0;
                do {
                    JSONObject r = results.getJSONObject(i);
                    JSONArray typesArray = r.getJSONArray("types");
                    String types = typesArray.getString(0);

                    if (types.equalsIgnoreCase("street_address")) {
                        currentLocation = r.getString("formatted_address");
                        currentLocation = currentLocation.split(",")[0];
                    }
                } while (++i < results.length());
                // When no result matched, the address line is set to null, but an Address is still
                // returned.
                addresses.setAddressLine(0, currentLocation);
                return addresses;
            }


        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }
}

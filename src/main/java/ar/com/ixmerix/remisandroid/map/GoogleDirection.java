package ar.com.ixmerix.remisandroid.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks Google's Directions service for a route (XML answer) on a background thread and hands the
 * status and the document to the listener on the main thread. getPolyline turns the route's
 * encoded overview polyline into PolylineOptions.
 */
public class GoogleDirection {

    private static final String TAG = "GoogleDirection";

    public interface OnDirectionResponseListener {
        void onResponse(String status, Document doc, GoogleDirection gd);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDirectionResponseListener listener;

    public GoogleDirection(Context context) {
        this.context = context;
    }

    public void setOnDirectionResponseListener(OnDirectionResponseListener listener) {
        this.listener = listener;
    }

    public void request(LatLng from, LatLng to, String mode) {
        final String url = "https://maps.googleapis.com/maps/api/directions/xml?"
                + "origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        new Thread(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                Document doc;
                try (InputStream in = con.getInputStream()) {
                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                } finally {
                    con.disconnect();
                }
                final String status = texto(doc.getElementsByTagName("status"));
                handler.post(() -> {
                    if (listener != null) {
                        listener.onResponse(status, doc, GoogleDirection.this);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "request", e);
            }
        }).start();
    }

    /**
     * The first route's overview polyline; empty (width and color still set) when the document
     * holds no route.
     */
    public PolylineOptions getPolyline(Document doc, int width, int color) {
        PolylineOptions rectLine = new PolylineOptions().width(width).color(color);
        NodeList overview = doc.getElementsByTagName("overview_polyline");
        if (overview.getLength() > 0) {
            String puntos = texto(((Element) overview.item(0)).getElementsByTagName("points"));
            rectLine.addAll(decodePoly(puntos));
        }
        return rectLine;
    }

    private String texto(NodeList nodos) {
        return nodos.getLength() > 0 ? nodos.item(0).getTextContent() : "";
    }

    /**
     * Decodes Google's encoded polyline format: each coordinate is a delta from the previous one,
     * in 1e-5 degrees, zig-zag signed and written as 5-bit chunks offset by 63.
     */
    private ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}

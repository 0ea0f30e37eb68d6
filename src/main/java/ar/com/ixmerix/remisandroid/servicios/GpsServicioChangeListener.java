/*
 * Callback receiving one GPS fix: position, speed, heading, hdop, precision, quality and date
 * text.
 */
package ar.com.ixmerix.remisandroid.servicios;

public interface GpsServicioChangeListener {
    public void onGpsChange(double latitud, double longitud, double velocidad, double rumbo, float hdop, double precision, String quality, String fecha);
}

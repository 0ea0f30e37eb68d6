/*
 * Holds only string constants: an action name in FILTRO and extra keys for a tracking report.
 */
package ar.com.ixmerix.remisandroid.servicios;

public class Tracker_repotar_service {
    /**
     * Notification Action Names

     */
    public static final String FILTRO="ar.com.ixmerix.agpstracking.servicios.Tracker_repotar_service";
    public static final String IMEI= "Tracker_repotar_service.IMEI";
    public static final String CODIGO= "Tracker_repotar_service.CODIGO";
    public static final String RTC= "Tracker_repotar_service.RTC";
    public static final String LATITUD= "Tracker_repotar_service.LATITUD";
    public static final String LONGITUD = "Tracker_repotar_service.LONGITUD";
    public static final String ALT= "Tracker_repotar_service.ALT";
    public static final String ANG= "Tracker_repotar_service.ANG";
    public static final String VEL= "Tracker_repotar_service.VEL";
    /**
     * BAT and ACU are joined with an underscore at compile time, giving
     * Tracker_repotar_service_BAT and Tracker_repotar_service_ACU, unlike the dotted form of the
     * other keys.
     */
    public static final String BAT= "Tracker_repotar_service" + "_" + "BAT";
    public static final String ACU= "Tracker_repotar_service" + "_" + "ACU";
    public static final String PRE= "Tracker_repotar_service.PRE";
}

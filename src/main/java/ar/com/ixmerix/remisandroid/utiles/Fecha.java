/*
 * Formats either the current moment or a given epoch-millisecond instant as day/month/year text,
 * using the default Calendar time zone. getFechaActual zero-pads the month, hour, minute and
 * second but leaves the day unpadded. getFechaFormateada pads the day as well and stops at
 * minutes. The two methods share no state.
 */
package ar.com.ixmerix.remisandroid.utiles;

import java.util.Calendar;

public class Fecha {

    /**
     * Example: day 5 of month 3 at 9:07:03 gives 5/03/Y 09:07:03 with incluirHora true, and 5/03/Y
     * without the time. Any exception returns a fixed fallback date string instead of propagating.
     */
    public static String getFechaActual(boolean incluirHora){
        try {
            Calendar calendario = Calendar.getInstance();

            // Calendar.MONTH is zero-based, so January reads 0 and becomes 1 here.
            int mes=calendario.get(Calendar.MONTH)+1;
            String xDia, xMes, xHora, xMinuto, xSegundo, xAño, dia, mes_, hora, minuto, segundo, año;

            xDia = "" + calendario.get(Calendar.DAY_OF_MONTH);
            xMes = "" + mes;
            xAño = "" + calendario.get(Calendar.YEAR);

            dia = xDia; mes_ = xMes; año = xAño;

            if (Integer.valueOf(xMes) < 10) {
                xMes = ("0" + xMes);
                mes_ = xMes;
            }

            if (incluirHora) {
                xHora = "" + calendario.get(Calendar.HOUR_OF_DAY);
                xMinuto = "" + calendario.get(Calendar.MINUTE);
                xSegundo = "" + calendario.get(Calendar.SECOND);

                hora = xHora; minuto = xMinuto; segundo = xSegundo;

                if (Integer.valueOf(xHora) < 10) {
                    xHora = ("0" + xHora);
                    hora = xHora;
                }
                if (Integer.valueOf(xMinuto) < 10) {
                    xMinuto = ("0" + xMinuto);
                    minuto = xMinuto;
                }
                if (Integer.valueOf(xSegundo) < 10) {
                    xSegundo = ("0" + xSegundo);
                    segundo = xSegundo;
                }
                return dia + "/" + mes_ + "/" + año + " " + hora + ":" + minuto + ":" + segundo;
            }
            else {
                return dia + "/" + mes_ + "/" + año;
            }
        } catch (Exception ex) {
            return "01/01/1999";
        }
    }

    /**
     * Uses the device's default time zone. For example, an instant falling on day 5 of month 3 at
     * 9:07 local time gives 05/03/Y 09:07, with no seconds.
     */
    public static String getFechaFormateada(long timeMillis) {
        Calendar calendario = Calendar.getInstance();
        calendario.setTimeInMillis(timeMillis);

        String xDia, xMes, xHora, xMinuto, xAño, dia, mes_, hora, minuto, año;
        int mes=calendario.get(Calendar.MONTH)+1;
        xMes = "" + mes;
        xDia = "" + calendario.get(Calendar.DAY_OF_MONTH);
        xAño = "" + calendario.get(Calendar.YEAR);

        dia = xDia; mes_ = xMes; año = xAño;

        if (Integer.valueOf(xMes) < 10) {
            xMes = ("0" + xMes);
            mes_ = xMes;
        }
        if (Integer.valueOf(xDia) < 10) {
            xDia = ("0" + xDia);
            dia = xDia;
        }
        xHora = "" + calendario.get(Calendar.HOUR_OF_DAY);
        xMinuto = "" + calendario.get(Calendar.MINUTE);
        hora = xHora; minuto = xMinuto;

        if (Integer.valueOf(xHora) < 10) {
            xHora = ("0" + xHora);
            hora = xHora;
        }
        if (Integer.valueOf(xMinuto) < 10) {
            xMinuto = ("0" + xMinuto);
            minuto = xMinuto;
        }
        return dia + "/" + mes_ + "/" + año + " " + hora + ":" + minuto;
    }

}

/*
 * Small string helpers: a split on a literal delimiter, a date formatter, and numeric pattern
 * checks. split walks the text twice, first to count the pieces and size the array, then to fill
 * it.
 */
package ar.com.ixmerix.remisandroid.utiles;

import java.util.Calendar;
import java.util.Date;

public class StringFunctions {
    /**
     * The delimiter is literal, unlike the regex used by String.split, and empty pieces are kept.
     * split("a??b?", "?") gives a, empty, b, empty, and text without the delimiter gives one
     * element.
     */
    public static String[] split(String texto, String delimiter) {
        int desde=0;
        int i=0, nroIndices=0;
        while (i != -1){
            i= texto.indexOf(delimiter,desde);
            // The next search starts right after the whole delimiter.
            desde = i+delimiter.length();
            nroIndices++;
        }
        String[]  textoSplit =new String[nroIndices];
        i=0;
        desde=0;
        nroIndices=0;
        while (i != -1){
            try {
                i = texto.indexOf(delimiter, desde);
                if (i != -1)    textoSplit[nroIndices] = texto.substring(desde, i);
                else    textoSplit[nroIndices] = texto.substring(desde);
                desde = i + delimiter.length();
                nroIndices++;
            } catch (StringIndexOutOfBoundsException ex) {
                i = -1;
            }
        }
        return textoSplit;
    }
    public static String dateToString(long d, boolean incluirHora){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(d));

        String xDia=Integer.toString(c.get(Calendar.DAY_OF_MONTH));
        String xMes=Integer.toString(c.get(Calendar.MONTH)+1);
        String xAño=Integer.toString(c.get(Calendar.YEAR));
        String fecha;

        // Day and month are both padded here, so day 5 of month 3 prints as 05/03.
        if(xDia.length()<2) xDia="0"+xDia;
        if(xMes.length()<2) xMes="0"+xMes;

        if (incluirHora) {
            String xHora=Integer.toString(c.get(Calendar.HOUR_OF_DAY));
            String xMinuto=Integer.toString(c.get(Calendar.MINUTE));
            String xSegundo=Integer.toString(c.get(Calendar.SECOND));

            if(xHora.length()<2)        xHora="0"+xHora;
            if(xMinuto.length()<2)      xMinuto="0"+xMinuto;
            if(xSegundo.length()<2)     xSegundo="0"+xSegundo;

            // getOffset includes daylight saving. Integer division truncates, so a +5:30 zone
            // (19800000 ms) prints +5 and a -3 zone prints -3.
            int desfase = c.getTimeZone().getOffset(d);
            int desfaseEnHoras = desfase/3600000;
            String timezone= "" +desfaseEnHoras;
            if (desfaseEnHoras >= 0) timezone="+"+desfaseEnHoras;

            fecha=xDia + "/" + xMes + "/" + xAño + " " + xHora + ":" + xMinuto + ":"+xSegundo+ " "+timezone;
        } else {
            fecha=xDia + "/" + xMes + "/" + xAño;
        }
        return fecha;
    }

    public static boolean isInteger(String text) {
        // This is a pattern check only, so digit strings beyond int or long range still return
        // true.
        return text != null && text.matches("[-+]?\\d+");
    }
    public static boolean isDouble(String text) {
        // Accepts 5, .5 and -1.5, but not 5. or 1e3.
        return text != null && text.matches("[-+]?\\d*\\.?\\d+");
    }
}

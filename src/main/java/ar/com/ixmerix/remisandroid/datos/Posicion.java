/*
 * Extends android Location with two extra values, a database row id and a battery reading. Both
 * constructors only delegate to Location.
 */
package ar.com.ixmerix.remisandroid.datos;

import android.location.Location;

public class Posicion extends Location {

    private long rowid;
    private int bateria;


    public Posicion(String provider) {
        super(provider);
    }
    public Posicion(Location l) {
        super(l);
    }

    public int getBateria() {
        return bateria;
    }

    public void setBateria(int bateria) {
        this.bateria = bateria;
    }

    public void setRowId(long rowid){
        this.rowid = rowid;
    }

    public long getRowId(){
        return rowid;
    }
}

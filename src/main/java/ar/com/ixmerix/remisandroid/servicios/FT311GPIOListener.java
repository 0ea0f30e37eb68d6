/*
 * Callback that receives each block of bytes read from a device.
 */
package ar.com.ixmerix.remisandroid.servicios;

import java.io.Serializable;

public interface FT311GPIOListener extends Serializable {
    void dataReaded(byte[] readedBytes);
}

/*
 * Callbacks for sending a MensajeQueue, with or without an expected answer, and for removing one.
 */
package ar.com.ixmerix.remisandroid.servicios;

import ar.com.ixmerix.remisandroid.remoto.MensajeQueue;

public interface ProcessMessagesSendListener {
    public void sendMessage(MensajeQueue m, boolean conRespuesta);

    public void removeMessage(MensajeQueue m);

}

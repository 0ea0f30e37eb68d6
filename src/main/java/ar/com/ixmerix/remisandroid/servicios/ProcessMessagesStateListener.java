/*
 * Single callback delivering an integer state together with a text message.
 */
package ar.com.ixmerix.remisandroid.servicios;

public interface ProcessMessagesStateListener {
    public void onStateChange(int state, String message);

}

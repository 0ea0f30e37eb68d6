/*
 * Callback receiving each MqttServiceTest status: 0 down, 1 subscribed, -1 shutting down.
 */
package ar.com.ixmerix.remisandroid.servicios;

public interface MqttServiceTestListener {
    void onNetworkStatusChange(int newStatus);
}

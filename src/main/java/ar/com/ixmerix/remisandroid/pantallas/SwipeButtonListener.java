/*
 * Callback through which a completed swipe reports the new boolean state.
 */
package ar.com.ixmerix.remisandroid.pantallas;

public interface SwipeButtonListener
{
    void onSwipeOccurred(boolean newState);
}

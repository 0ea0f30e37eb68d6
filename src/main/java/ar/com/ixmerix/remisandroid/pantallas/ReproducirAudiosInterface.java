/*
 * Callback that receives a playback status code as an int.
 */
package ar.com.ixmerix.remisandroid.pantallas;

interface ReproducirAudiosInterface {
	public void statusChange( int status );
}

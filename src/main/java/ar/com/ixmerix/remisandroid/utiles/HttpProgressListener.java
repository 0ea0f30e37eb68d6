/*
 * Receives a download percentage from Https.downloadBytes after each buffer read.
 */
package ar.com.ixmerix.remisandroid.utiles;

public interface HttpProgressListener {
    public void updateProgress(int progress);
}

/*
 * Callback that receives the Bitmap once an image has been downloaded.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.graphics.Bitmap;

public interface ImageDownloadListener {
    public void imageDownloaded(Bitmap bitmap);
}

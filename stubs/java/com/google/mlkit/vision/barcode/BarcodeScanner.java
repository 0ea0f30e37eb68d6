// Stand-in for ML Kit's BarcodeScanner: ML Kit runs an Android native library, which Robolectric
// can't load. Decodes the InputImage's luminance with ZXing (HybridBinarizer, MultiFormatReader: QR
// and the other formats ZXing reads) on the calling thread and returns a finished Task: a list
// with the code found, or an empty list when there is none, as ML Kit succeeds with no barcodes.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner {

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        PlanarYUVLuminanceSource fuente = new PlanarYUVLuminanceSource(image.getLuminance(), image.getRowStride(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        List<Barcode> codigos = new ArrayList<>();
        try {
            Result resultado = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(fuente)));
            codigos.add(new Barcode(resultado.getText()));
        } catch (NotFoundException e) {
            // No code in this frame: an empty list.
        }
        return Tasks.forResult(codigos);
    }
}

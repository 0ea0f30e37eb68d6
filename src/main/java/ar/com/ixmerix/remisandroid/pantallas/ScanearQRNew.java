/*
 * Scans a barcode with the back camera and returns its text to the caller. On each resume CameraX
 * is set up afresh: the preview and capture use cases are bound, a square is drawn over the center
 * of the preview, and every analysis frame is passed to ML Kit on a single background thread. The
 * first barcode found is put in the SCAN_RESULT extra with RESULT_OK and the screen finishes. The
 * flash button switches the torch.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanearQRNew extends AppCompatActivity {

    private static final String TAG = "MLKit Barcode";
    private PreviewView previewView;
    private FloatingActionButton btnFlash;
    private boolean isFlashEnabled = false;
    /**
     * Key of the result extra that holds the barcode's display value.
     */
    static final String result = "SCAN_RESULT";
    private Camera camera;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private ImageCapture imageCapture = null;
    /**
     * analyze calls run one at a time on this thread, which is shut down in onDestroy.
     */
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_preview_activity);
        previewView = findViewById(R.id.previewView);
        btnFlash = findViewById(R.id.fabFlash);
        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }

        });

    }

    /**
     * Flips the flag and applies it in two places: the torch of the bound camera and the flash
     * mode of the capture use case. Turning it on gives FLASH_MODE_ON and turning it off gives
     * FLASH_MODE_OFF, and either target is skipped while it is still unbound. The icon then shows
     * the action of the next press, so flash-off appears while the light is on.
     */
    private void toggleFlash(){
        int flashMode = ImageCapture.FLASH_MODE_ON;
        isFlashEnabled = !isFlashEnabled;
        if (!isFlashEnabled) flashMode = ImageCapture.FLASH_MODE_OFF;
        if (camera != null) camera.getCameraControl().enableTorch(isFlashEnabled);



        // imageCapture stays null until bindPreviewUseCase runs.
        if (imageCapture != null) imageCapture.setFlashMode(flashMode);


        if (isFlashEnabled) {
            btnFlash.setImageResource(R.drawable.ic_baseline_flash_off_24);
        }else {
            btnFlash.setImageResource(R.drawable.ic_baseline_flash_on_24);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting up in onResume rebinds the camera each time the screen comes back to the
        // foreground.
        setupCamera();
    }

    private void setupCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        // The listener runs on the main executor because CameraX binding happens on the main
        // thread. A failed provider lookup is only logged and leaves the screen without a camera.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindAllCameraUseCases();
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "cameraProviderFuture.addListener Error", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            // unbindAll clears the use cases of an earlier resume so they are not bound twice.
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();
        builder.setTargetRotation(getRotation());
        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

        try {
            imageCapture = new ImageCapture.Builder()
                    .build();
            // Binding to this activity's lifecycle lets CameraX start and stop the camera along
            // with it, and the returned Camera is what toggleFlash controls.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase,imageCapture);
            cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase, imageCapture);
        } catch (Exception e) {
            Log.e(TAG, "Error when bind preview", e);
        }
        FrameLayout overlayContainer = findViewById(R.id.overlayContainer);

        // Obtener el rectángulo transparente con sus coordenadas y tamaño
        int previewWidth = previewView.getWidth();
        int previewHeight = previewView.getHeight();
        // The square's side is half the shorter side of the preview, and the square is centered.
        // For a 1080 by 1920 preview the side is 540, the left margin 270 and the top margin 690.
        // Before the view is laid out both sizes are 0, which gives a square of size 0.
        int squareSize = Math.min(previewWidth, previewHeight) / 2; // Tamaño del cuadrado (mitad de la vista)
        int leftMargin = ((previewWidth-squareSize)/2); // Margen izquierdo del cuadrado
        int topMargin = ((previewHeight-squareSize)/2); // Margen superior del cuadrado

        // Crear una vista para mostrar el rectángulo transparente
        View transparentSquare = new View(this);
        transparentSquare.setBackgroundColor(Color.TRANSPARENT);
        transparentSquare.setBackgroundResource(R.drawable.transparent_square_shape);

        // Establecer los parámetros de diseño de la vista del rectángulo transparente
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(squareSize, squareSize);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        transparentSquare.setLayoutParams(layoutParams);

        // Agregar la vista de contenedor de la superposición la vista del rectángulo transparente,
        // en lugar del de un resume anterior
        overlayContainer.removeAllViews();
        overlayContainer.addView(transparentSquare);
    }

    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        builder.setTargetRotation(getRotation());
        analysisUseCase = builder.build();
        // Each frame is handed to analyze on cameraExecutor, off the main thread.
        analysisUseCase.setAnalyzer(cameraExecutor, this::analyze);
        try {
            cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);
        } catch (Exception e) {
            Log.e(TAG, "Error when bind analysis", e);
        }
    }

    protected int getRotation() throws NullPointerException {
        return previewView.getDisplay().getRotation();
    }

    private void analyze(@NonNull ImageProxy image) {
        if (image.getImage() == null) {
            return;
        }
        // Passing the frame's rotation lets ML Kit read codes in any device orientation.
        InputImage inputImage = InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());
        BarcodeScanner scanner = BarcodeScanning.getClient();
        scanner.process(inputImage)
                .addOnSuccessListener(this::onSuccessListener)
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Barcode process failure", e);
                })
                .addOnCompleteListener(task -> {
                    // Closing the frame once scanning ends, whether it succeeded or failed, lets
                    // CameraX deliver the next frame.
                    image.close();
                });
    }

    private void onSuccessListener(List<Barcode> barcodes) {
        // Only the first barcode is used, and an empty list leaves the scanner running on later
        // frames. This Task listener runs on the main thread, where the activity finishes.
        if (barcodes.size() > 0) {
            Barcode barcode = barcodes.get(0);
            Intent intentData = new Intent();
            intentData.putExtra(result, barcode.getDisplayValue());
            setResult( RESULT_OK, intentData );
            finish();
        }
    }
}

/*
 * STAND-IN for the phone's camera, which these machines lack, for Robolectric: a plain back camera
 * registered with Robolectric's CameraManager, and a preview whose frames are a picture of a
 * barcode. It is a Robolectric shadow of TextureView (named in robolectric.properties): the
 * TextureView's surface is available while it is attached, and getBitmap copies a frame that
 * ZXing's own writer drew from the given code. Opening the camera, the capture session, the
 * polling and the decoding are Escaner's own code.
 */
package camara;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@Implements(TextureView.class)
public class CamaraDePrueba extends ShadowTextureView {

    /** The code the camera is pointed at; null shows a blank frame. */
    private static String codigo;

    private SurfaceTexture superficie;

    /** Puts a back camera in the device, pointed at a printed barcode of codigoALeer. */
    public static void instalar(Context contexto, String codigoALeer) {
        codigo = codigoALeer;
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1280, 960))
                .addOutputSize(new Size(640, 480))
                .build());
        sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadowOf((CameraManager) contexto.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    @Resetter
    public static void reiniciar() {
        codigo = null;
    }

    @Implementation
    protected boolean isAvailable() {
        return realView.isAttachedToWindow();
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        if (superficie == null && isAvailable()) superficie = new SurfaceTexture(false);
        return superficie;
    }

    /** Copies the current frame into destino: the barcode, black on white, across its middle. */
    @Implementation
    protected Bitmap getBitmap(Bitmap destino) {
        int ancho = destino.getWidth();
        int alto = destino.getHeight();
        int[] pixeles = new int[ancho * alto];
        Arrays.fill(pixeles, Color.WHITE);
        if (codigo != null) {
            try {
                BitMatrix barras = new MultiFormatWriter().encode(
                        codigo, BarcodeFormat.CODE_128, ancho * 8 / 10, alto / 3);
                int x0 = (ancho - barras.getWidth()) / 2;
                int y0 = (alto - barras.getHeight()) / 2;
                for (int y = 0; y < barras.getHeight(); y++) {
                    for (int x = 0; x < barras.getWidth(); x++) {
                        if (barras.get(x, y)) pixeles[(y0 + y) * ancho + x0 + x] = Color.BLACK;
                    }
                }
            } catch (WriterException e) {
                throw new IllegalArgumentException(e);
            }
        }
        destino.setPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
        return destino;
    }
}

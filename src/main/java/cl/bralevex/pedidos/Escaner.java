/*
 * Shows a full-screen barcode scanner over the given Activity's window and reports the first code
 * it reads. abrir lays an overlay on the decor view (preview TextureView, dimming frame, status
 * text, close button), then opens the back camera (or the first camera listed) with its callbacks
 * on a private HandlerThread. Once the camera and the preview surface are both ready, a repeating
 * preview request starts, and a Runnable on the same thread copies the preview into a bitmap every
 * CADA_MS and passes it to ZXing. The first non-blank result sets yaLeyo and goes to entregar on
 * the UI thread, which closes everything and then calls AlLeer. The cerrado flag lets abrir and
 * cerrar each act only once per open/close cycle.
 */
package cl.bralevex.pedidos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Escaner {

    /**
     * Receives the trimmed, non-empty decoded text on the UI thread, after the overlay has already
     * been removed.
     */
    public interface AlLeer {
        void codigo(String codigo);
    }

    private static final String TAG = "Escaner";
    /**
     * The delay is posted after each attempt ends, so attempts are spaced by this plus the time
     * the decode takes.
     */
    private static final int CADA_MS = 300;

    /**
     * Passed to ZXing as POSSIBLE_FORMATS, so only these symbologies are tried on each frame.
     */
    private static final EnumSet<BarcodeFormat> FORMATOS = EnumSet.of(
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX);

    private final Activity actividad;
    private final AlLeer alLeer;

    private View capa;
    private TextureView textura;
    private TextView mensaje;

    private CameraDevice camara;
    private CameraCaptureSession sesion;
    private Surface superficie;
    private String idCamara;
    private Size tamano;
    private HandlerThread hilo;
    private Handler manejador;
    private Runnable turno;

    /**
     * cerrado starts true so the first abrir goes ahead; yaLeyo allows one delivery per opening;
     * mirando stops two mirar calls from overlapping.
     */
    private final AtomicBoolean cerrado = new AtomicBoolean(true);
    private final AtomicBoolean yaLeyo = new AtomicBoolean(false);
    private final AtomicBoolean mirando = new AtomicBoolean(false);

    /**
     * Configured once in the constructor; decodeWithState reuses those hints for every frame.
     */
    private final MultiFormatReader zxing = new MultiFormatReader();

    public Escaner(Activity actividad, AlLeer alLeer) {
        this.actividad = actividad;
        this.alLeer = alLeer;
        // TRY_HARDER makes ZXing search each frame more thoroughly, at the cost of time on the
        // scanner thread.
        Map<DecodeHintType, Object> pistas = new EnumMap<>(DecodeHintType.class);
        pistas.put(DecodeHintType.POSSIBLE_FORMATS, FORMATOS);
        pistas.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        zxing.setHints(pistas);
    }

    /**
     * Does nothing if already open. It resets yaLeyo so a new opening can deliver again, and it
     * builds the overlay before opening the camera because abrirCamara and its callbacks rely on
     * textura and mensaje.
     */
    public void abrir() {
        if (!cerrado.get()) return;
        cerrado.set(false);
        yaLeyo.set(false);
        capa = armarCapa();
        ((ViewGroup) actividad.getWindow().getDecorView()).addView(capa);
        abrirCamara();
    }

    /**
     * getAndSet makes repeated calls no-ops. Teardown order: stop polling, close the session
     * before the device, release the preview Surface, stop the thread, then remove the overlay.
     * Each close is caught separately, so one failing close does not skip the later steps.
     */
    public void cerrar() {
        if (cerrado.getAndSet(true)) return;
        if (turno != null && manejador != null) {
            manejador.removeCallbacks(turno);
            turno = null;
        }
        try {
            if (sesion != null) {
                sesion.close();
                sesion = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "cerrando sesion: " + e.getMessage());
        }
        try {
            if (camara != null) {
                camara.close();
                camara = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "cerrando camara: " + e.getMessage());
        }
        if (superficie != null) {
            superficie.release();
            superficie = null;
        }
        // quitSafely still lets messages that are already due run; the Runnable checks cerrado
        // first, and manejador is nulled so it cannot reschedule itself.
        if (hilo != null) {
            hilo.quitSafely();
            hilo = null;
            manejador = null;
        }
        if (capa != null) {
            ViewGroup padre = (ViewGroup) capa.getParent();
            if (padre != null) padre.removeView(capa);
            capa = null;
        }
        textura = null;
        mensaje = null;
    }

    /**
     * True from abrir until cerrar, which entregar also calls once a code is read.
     */
    public boolean abierto() {
        return !cerrado.get();
    }

    /**
     * Stacks the layers in order: preview, Marco mask, message 90 px from the top, close button
     * centred 80 px from the bottom. It also fills the textura and mensaje fields as a side
     * effect. The clickable root takes touches so they do not reach the activity underneath.
     */
    private View armarCapa() {
        FrameLayout raiz = new FrameLayout(actividad);
        raiz.setBackgroundColor(Color.BLACK);
        raiz.setClickable(true);

        textura = new TextureView(actividad);
        raiz.addView(textura, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        raiz.addView(new Marco(actividad), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mensaje = new TextView(actividad);
        mensaje.setText("Apunta al codigo");
        mensaje.setTextColor(Color.WHITE);
        mensaje.setTextSize(16);
        mensaje.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams pm = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pm.topMargin = 90;
        raiz.addView(mensaje, pm);

        Button cerrar = new Button(actividad);
        cerrar.setText("Cerrar");
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrar();
            }
        });
        FrameLayout.LayoutParams pb = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pb.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        pb.bottomMargin = 80;
        raiz.addView(cerrar, pb);

        return raiz;
    }

    /**
     * The HandlerThread is started before the permission check, so it exists even when the camera
     * is never opened; cerrar still stops it. Camera state callbacks run on manejador.
     */
    private void abrirCamara() {
        CameraManager cm = (CameraManager) actividad.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    idCamara = id;
                    break;
                }
            }
            // Fallback when no camera reports LENS_FACING_BACK, for example on a device with only
            // a front camera.
            if (idCamara == null && cm.getCameraIdList().length > 0) {
                idCamara = cm.getCameraIdList()[0];
            }
            if (idCamara == null) {
                avisar("Este equipo no tiene camara");
                return;
            }

            CameraCharacteristics ch = cm.getCameraCharacteristics(idCamara);
            StreamConfigurationMap mapa = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (mapa == null) {
                avisar("La camara no entrega imagenes");
                return;
            }
            // Stored for armarSesion, which sizes the preview buffer with it.
            tamano = elegir(mapa.getOutputSizes(SurfaceTexture.class));

            hilo = new HandlerThread("escaner");
            hilo.start();
            manejador = new Handler(hilo.getLooper());

            // The permission is only checked here, not requested; the overlay stays up showing the
            // message until it is closed.
            if (actividad.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                avisar("Falta el permiso de camara");
                return;
            }

            cm.openCamera(idCamara, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cam) {
                    // The scanner may have been closed while the camera was opening.
                    if (cerrado.get()) {
                        cam.close();
                        return;
                    }
                    camara = cam;
                    if (textura != null && textura.isAvailable()) {
                        armarSesion();
                    } else if (textura != null) {
                        textura.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                                armarSesion();
                            }
                            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }
                            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }
                        });
                    }
                }

                // Clearing camara makes any onConfigured that arrives later return without
                // starting the preview.
                @Override
                public void onDisconnected(CameraDevice cam) {
                    cam.close();
                    camara = null;
                }

                @Override
                public void onError(CameraDevice cam, int error) {
                    cam.close();
                    camara = null;
                    avisar("No se pudo abrir la camara (" + error + ")");
                }
            }, manejador);
        } catch (CameraAccessException e) {
            avisar("Camara ocupada por otra app");
        } catch (SecurityException e) {
            avisar("Permiso de camara denegado");
        }
    }

    /**
     * Skips widths outside 640..1920 and scores the others by distance from 1280x720; only a
     * strictly lower score replaces the current best. Example: 1920x1080 scores 640+360=1000 and
     * 1280x960 scores 0+240=240, so 1280x960 wins. If no size is in range, opciones[0] is
     * returned; a null or empty array gives 1280x720.
     */
    private Size elegir(Size[] opciones) {
        if (opciones == null || opciones.length == 0) return new Size(1280, 720);
        Size mejor = opciones[0];
        int mejorPuntaje = Integer.MAX_VALUE;
        for (Size s : opciones) {
            int ancho = s.getWidth();
            if (ancho > 1920 || ancho < 640) continue;
            int puntaje = Math.abs(ancho - 1280) + Math.abs(s.getHeight() - 720);
            if (puntaje < mejorPuntaje) {
                mejorPuntaje = puntaje;
                mejor = s;
            }
        }
        return mejor;
    }

    /**
     * Leaves quietly if the camera or the overlay is already gone. The buffer size is set before
     * the Surface is wrapped so the camera delivers tamano frames. That same surface feeds the
     * on-screen preview and the frames mirar copies.
     */
    private void armarSesion() {
        if (camara == null || textura == null) return;
        try {
            SurfaceTexture st = textura.getSurfaceTexture();
            if (st == null) {
                avisar("No se pudo preparar la pantalla de la camara");
                return;
            }
            st.setDefaultBufferSize(tamano.getWidth(), tamano.getHeight());
            Surface s = new Surface(st);
            superficie = s;

            final CaptureRequest.Builder armado = camara.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            armado.addTarget(s);
            // Continuous autofocus is requested only when the camera lists it, since setting an
            // unsupported AF mode could make the request fail.
            if (tieneAutofoco()) {
                armado.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }

            List<Surface> superficies = new ArrayList<>();
            superficies.add(s);

            camara.createCaptureSession(superficies, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession sesionNueva) {
                    // camara is null when the device disconnected or failed while the session was
                    // being configured.
                    if (camara == null) return;
                    sesion = sesionNueva;
                    try {
                        // No capture listener is attached: frames are only used through the
                        // TextureView.
                        sesionNueva.setRepeatingRequest(armado.build(), null, manejador);
                        actividad.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mensaje != null) mensaje.setText("Apunta al codigo");
                            }
                        });
                        empezarAEscuchar();
                    } catch (Exception e) {
                        Log.w(TAG, "repeating: " + e.getMessage());
                        avisar("Error al arrancar la camara");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession temporal) {
                    avisar("La camara de este equipo no permite escanear");
                }
            }, manejador);
        } catch (Exception e) {
            Log.w(TAG, "armarSesion: " + e.getMessage());
            avisar("Error con la camara: " + e.getMessage());
        }
    }

    /**
     * Reads the characteristics of the chosen camera again. A missing list or any exception counts
     * as no continuous autofocus.
     */
    private boolean tieneAutofoco() {
        try {
            CameraManager cm = (CameraManager) actividad.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics c = cm.getCameraCharacteristics(idCamara);
            int[] modos = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modos == null) return false;
            for (int m : modos) {
                if (m == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Runs on the camera thread so decoding never blocks the UI. The first attempt comes 600 ms
     * after the preview starts, then one every CADA_MS until the scanner is closed or a code is
     * read.
     */
    private void empezarAEscuchar() {
        if (manejador == null) return;
        turno = new Runnable() {
            @Override
            public void run() {
                if (cerrado.get() || yaLeyo.get()) return;
                mirar();
                // Checked again after mirar because a successful decode sets yaLeyo and nothing
                // more should be scheduled.
                if (!cerrado.get() && !yaLeyo.get() && manejador != null) {
                    manejador.postDelayed(this, CADA_MS);
                }
            }
        };
        manejador.postDelayed(turno, 600);
    }

    /**
     * getBitmap copies the frame at the view's size, not at tamano. Frames narrower than 16 px are
     * skipped. The ARGB pixels go through RGBLuminanceSource and HybridBinarizer to ZXing. The
     * finally block recycles the bitmap and clears mirando on every exit path, including the early
     * returns.
     */
    private void mirar() {
        if (!mirando.compareAndSet(false, true)) return;
        Bitmap b = null;
        try {
            if (textura == null || !textura.isAvailable()) return;
            b = textura.getBitmap();
            if (b == null || b.getWidth() < 16) return;
            int ancho = b.getWidth();
            int alto = b.getHeight();
            int[] pixeles = new int[ancho * alto];
            b.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
            RGBLuminanceSource fuente = new RGBLuminanceSource(ancho, alto, pixeles);
            BinaryBitmap binario = new BinaryBitmap(new HybridBinarizer(fuente));
            try {
                Result r = zxing.decodeWithState(binario);
                if (r != null && r.getText() != null && r.getText().trim().length() > 0) {
                    // compareAndSet ensures only one code is handed over, even if another decode
                    // also succeeds.
                    if (yaLeyo.compareAndSet(false, true)) {
                        final String codigo = r.getText().trim();
                        // Sent to the UI thread because entregar removes views and shows a Toast.
                        actividad.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                entregar(codigo);
                            }
                        });
                    }
                }
            } catch (NotFoundException sinCodigo) {
                // normal
            } catch (Exception e) {
                Log.w(TAG, "decode: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.w(TAG, "mirar: " + e.getMessage());
        } finally {
            if (b != null) {
                try { b.recycle(); } catch (Exception ignored) { }
            }
            mirando.set(false);
        }
    }

    /**
     * cerrar runs before the callback, so the callback sees a closed scanner and may call abrir
     * again straight away.
     */
    private void entregar(String codigo) {
        Toast.makeText(actividad, "Codigo: " + codigo, Toast.LENGTH_SHORT).show();
        cerrar();
        if (alLeer != null) alLeer.codigo(codigo);
    }

    /**
     * Updates the overlay text when it still exists and always shows a long Toast as well. Both
     * happen on the UI thread, since the camera callbacks call this on the scanner thread.
     */
    private void avisar(final String texto) {
        actividad.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mensaje != null) mensaje.setText(texto);
                Toast.makeText(actividad, texto, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Darkens everything outside a centred rounded rectangle and outlines that rectangle in green
     * to show where to aim.
     */
    private static class Marco extends View {
        private final Paint pincel;
        private final Paint sombra;

        Marco(Context c) {
            super(c);
            pincel = new Paint();
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeWidth(6);
            pincel.setColor(0xFF00E676);
            pincel.setAntiAlias(true);
            sombra = new Paint();
            sombra.setStyle(Paint.Style.FILL);
            sombra.setColor(0x99000000);
            sombra.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // The frame is 78% of the width, capped at 900, and its height is 55% of its width.
            // Example: width 1080 gives 842.4 by 463.32; width 1440 hits the cap, giving 900 by
            // 495.
            float marcoAncho = Math.min(w * 0.78f, 900f);
            float marcoAlto = marcoAncho * 0.55f;
            float izquierda = (w - marcoAncho) / 2f;
            float arriba = (h - marcoAlto) / 2f;
            RectF rect = new RectF(izquierda, arriba, izquierda + marcoAncho, arriba + marcoAlto);

            // The outer rectangle is added clockwise and the rounded one counter-clockwise. Under
            // the default non-zero winding fill, the inner shape becomes a hole, so only the area
            // outside the frame is dimmed.
            Path afuera = new Path();
            afuera.addRect(0, 0, w, h, Path.Direction.CW);
            afuera.addRoundRect(rect, 16f, 16f, Path.Direction.CCW);
            canvas.drawPath(afuera, sombra);

            canvas.drawRoundRect(rect, 16f, 16f, pincel);
        }
    }
}

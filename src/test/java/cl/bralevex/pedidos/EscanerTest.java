/*
 * Exercises the barcode scanner from the order page. The before-step signs in through ConServidor
 * with an account that has a single company, so the WebView already shows the order page when each
 * test starts. A scan is triggered as the page's script would trigger it, by calling escanear on
 * the JavaScript interface registered as AndroidScanner, and the main looper is driven forward so
 * the camera work can run. CamaraDePrueba supplies a camera whose frames carry a drawn barcode.
 * Results are read from toasts, from the visible texts and from the last JavaScript the WebView
 * evaluated.
 */
package cl.bralevex.pedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import camara.CamaraDePrueba;

/** Scanning a barcode into the order page, signed in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EscanerTest extends ConServidor {

    private ActivityController<MainActivity> controlador;
    private MainActivity a;
    private WebView web;

    @Before
    public void abrirPagina() throws Exception {
        controlador = enLaPagina("beto@pedidos.example", "beto123", null);
        a = controlador.get();
        web = Pantalla.web(a);
    }

    /** The page asks to scan through the bridge that pantallaWeb registers, as its script does. */
    static void pedirEscaneo(WebView web) throws Exception {
        // The bridge is looked up by its registered name and its method is found by reflection;
        // setAccessible lets invoke work even if the bridge's class is not public.
        Object puente = shadowOf(web).getJavascriptInterface("AndroidScanner");
        Method escanear = puente.getClass().getMethod("escanear");
        escanear.setAccessible(true);
        escanear.invoke(puente);
        // Idling runs whatever the bridge posted to the main thread, so callers can check the
        // scanner's views right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, for the scanner's camera thread, until the toast says texto. */
    static void esperarAviso(final String texto) throws Exception {
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // Each check moves the main looper's clock forward by 100 ms so that delayed posts
                // fire; Pantalla.esperar adds 20 ms real sleeps between checks and fails after ten
                // seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return texto.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void alTerminarDeCargarSeConectaElBotonDelEscaner() {
        // Child 1 of the WebView's parent is the loading indicator: it is shown while progress is
        // 40 and hidden once the page finishes.
        View carga = ((ViewGroup) web.getParent()).getChildAt(1);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, carga.getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertEquals(View.GONE, carga.getVisibility());
        // When the page finishes, the app injects script that wires the page's scanner button, the
        // element targeting #scannerModal, to the bridge.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("document.querySelector('[data-bs-target=\"#scannerModal\"]')"));
        assertTrue(js, js.contains("AndroidScanner.escanear();"));
    }

    @Test
    public void leeElCodigoYLoEscribeEnLaPagina() throws Exception {
        // With the permission granted beforehand, the scan opens the scanner instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The apostrophe tests escaping: the injected script must carry it as 7801\'23 so the
        // JavaScript string literal stays intact.
        CamaraDePrueba.instalar(a, "7801'23");
        pedirEscaneo(web);
        assertTrue(Pantalla.textos(a).containsAll(Arrays.asList("Apunta al codigo", "Cerrar")));

        // The toast with the read code marks the end of decoding, and by then the scanner has
        // closed.
        esperarAviso("Codigo: 7801'23");
        assertFalse(Pantalla.textos(a).contains("Cerrar"));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("var i = document.getElementById('codigo_barras');"));
        assertTrue(js, js.contains("i.value = '7801\\'23';"));
        // The script fills codigo_barras and submits formBusquedaDirecta only if that form exists.
        assertTrue(js, js.contains("var f = document.getElementById('formBusquedaDirecta');  if (f) { f.submit();"));
    }

    @Test
    public void sinPermisoLoPideYNoAbre() throws Exception {
        CamaraDePrueba.instalar(a, "7801234567890");
        // The request made at launch is kept, so assertNotSame proves that the scan itself issued
        // a new camera request.
        ShadowActivity.PermissionsRequest antes = shadowOf(a).getLastRequestedPermission();
        pedirEscaneo(web);
        assertEquals("Activa el permiso de camara en Ajustes", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertNotSame(antes, pedido);
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0]);
        assertFalse(Pantalla.textos(a).contains("Cerrar"));

        // Denying the request goes through the activity's result handler, which answers with its
        // own toast.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Sin camara no se pueden escanear codigos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinCamaraLoAvisaYSeCierraConCerrarOAlPausar() throws Exception {
        // Only the permission is granted and no camera is installed, so the scanner shows its
        // no-camera message. It must close both through Cerrar and when the activity pauses.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pedirEscaneo(web);
        assertTrue(Pantalla.textos(a).contains("Este equipo no tiene camara"));
        Pantalla.tocar(a, "Cerrar");
        assertFalse(Pantalla.textos(a).contains("Este equipo no tiene camara"));

        pedirEscaneo(web);
        assertTrue(Pantalla.textos(a).contains("Cerrar"));
        controlador.pause();
        assertFalse(Pantalla.textos(a).contains("Cerrar"));
    }
}

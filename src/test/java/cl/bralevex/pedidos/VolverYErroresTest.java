/*
 * Checks back presses and the error panels of MainActivity. pedido builds minimal
 * WebResourceRequest objects, so the WebViewClient error callbacks can be called directly with the
 * arguments a WebView would pass for a failed load. The back-press tests set up the scanner and
 * the WebView history by hand, to check what each press closes in turn. The last test throws from
 * a background thread, which reaches the app's handler for uncaught errors; that handler shows the
 * same panel, with the exception and the frame where it was thrown.
 */
package cl.bralevex.pedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camara.CamaraDePrueba;

/** Back, the load-error panel and the crash panel, through the app's own flow. */
@RunWith(RobolectricTestRunner.class)
public class VolverYErroresTest extends ConServidor {

    /**
     * The app's callbacks are given only the URL and the main-frame flag that vary here; the other
     * answers are fixed.
     */
    private static WebResourceRequest pedido(final String url, final boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void volverCierraElEscanerYDespuesSigueElOrden() throws Exception {
        MainActivity a = enLaPagina("beto@pedidos.example", "beto123", null).get();
        WebView web = Pantalla.web(a);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CamaraDePrueba.instalar(a, "7803111111119");

        // With the scanner open, the first back closes only the scanner and the activity stays.
        EscanerTest.pedirEscaneo(web);
        a.onBackPressed();
        assertFalse(Pantalla.textos(a).contains("Cerrar"));
        assertFalse(a.isFinishing());

        // A scan whose search opens a new page in the WebView's history, as the submitted form does.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        EscanerTest.pedirEscaneo(web);
        EscanerTest.esperarAviso("Codigo: 7803111111119");
        shadowOf(web).pushEntryToHistory(web.getUrl() + "?codigo_barras=7803111111119");
        // With history present, back calls goBack on the WebView exactly once.
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // For an account with a single company, the next back finishes the activity, since there
        // is no picker to return to.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void volverConVariasEmpresasLlevaAlSelector() throws Exception {
        // With several companies, back from the page returns to the picker instead of finishing.
        MainActivity a = enLaPagina("ana@pedidos.example", "ana123", "Almacen Norte").get();
        a.onBackPressed();
        assertTrue(Pantalla.textos(a).contains("Elige la empresa"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void errorDeCargaMuestraElPanelYSusBotonesLoQuitan() throws Exception {
        MainActivity a = enLaPagina("beto@pedidos.example", "beto123", null).get();
        WebView web = Pantalla.web(a);
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        String pagina = direccion + "/pedidos/creador";

        // An error on a non-main-frame request, such as an image, does not show the panel.
        cliente.onReceivedError(web, pedido(pagina + "/logo.png", false), null);
        assertFalse(Pantalla.textos(a).contains("No se pudo abrir la pagina"));

        // The panel's detail joins the code, the description and the URL, one per line, as the
        // assertion below spells out.
        cliente.onReceivedError(web, pedido(pagina, true), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        List<String> textos = Pantalla.textos(a);
        assertTrue(textos.toString(), textos.contains("codigo -2\nnet::ERR_NAME_NOT_RESOLVED\n" + pagina));
        assertTrue(textos.contains(pagina));
        // Reintentar replaces the WebView with a new one (assertNotSame) and loads the same page
        // again.
        Pantalla.tocar(a, "Reintentar");
        assertFalse(Pantalla.textos(a).contains("No se pudo abrir la pagina"));
        assertNotSame(web, Pantalla.web(a));
        assertEquals(pagina, shadowOf(Pantalla.web(a)).getLastLoadedUrl());

        // The stand-in's answer to the page asked without a session.
        web = Pantalla.web(a);
        // The real server answer to a request without a cookie is used. Its first three characters
        // are the status, 401 here, and the body starts after the space.
        String respuesta = SesionTest.pedir(pagina, null);
        int estado = Integer.parseInt(respuesta.substring(0, 3));
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, pedido(pagina, true),
                new WebResourceResponse("text/html", "utf-8", estado, "Unauthorized", null,
                        new ByteArrayInputStream(respuesta.substring(4).getBytes("UTF-8"))));
        // HTTP errors show "HTTP <status>" and the URL. Volver al login then clears the panel and
        // returns to sign-in.
        assertTrue(Pantalla.textos(a).contains("HTTP 401\n" + pagina));
        Pantalla.tocar(a, "Volver al login");
        assertFalse(Pantalla.textos(a).contains("No se pudo abrir la pagina"));
        assertTrue(Pantalla.textos(a).contains("Entrar"));
    }

    @Test
    public void errorNoAtrapadoEnOtroHiloMuestraElPanel() throws Exception {
        final MainActivity a = SesionTest.lanzar();
        // Integer.parseInt("x") throws NumberFormatException on a plain thread with nothing
        // catching it, so it reaches the app's default handler.
        new Thread(new Runnable() {
            public void run() { Integer.parseInt("x"); }
        }).start();
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() { return Pantalla.textos(a).contains("No se pudo abrir la pagina"); }
        });
        // The detail is the text right after the title. It holds the exception's simple name and
        // message, a blank line, and then the throwing frame as this anonymous class's run with
        // "(linea N)".
        String detalle = Pantalla.textos(a).get(Pantalla.textos(a).indexOf("No se pudo abrir la pagina") + 1);
        assertTrue(detalle, detalle.startsWith("NumberFormatException: For input string: \"x\"\n\n"
                + "cl.bralevex.pedidos.VolverYErroresTest$"));
        assertTrue(detalle, detalle.contains(".run (linea "));
    }
}

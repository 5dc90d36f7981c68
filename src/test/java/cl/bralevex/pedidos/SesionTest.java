/*
 * Covers signing in against the local order server, which ConServidor starts on a free port for
 * each test, with direccion holding its address. Each lanzar builds a fresh MainActivity in the
 * same application, so saved preferences and CookieManager cookies carry over between launches
 * within one test; that is how remembered data and automatic entry are checked. pedir talks to the
 * server directly over HTTP with the app's cookie, confirming from the server's side which session
 * and company the WebView holds.
 */
package cl.bralevex.pedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in, the company picker, the server setting, automatic entry and the session menu. */
@RunWith(RobolectricTestRunner.class)
public class SesionTest extends ConServidor {

    /** A new launch of the app, as the launcher starts it. */
    static MainActivity lanzar() {
        // setup runs create, start and resume, so launch-time work such as automatic entry has
        // already begun when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity lanzarApuntado() {
        // Without apuntar the app keeps the address shown at launch instead of direccion.
        MainActivity a = lanzar();
        Pantalla.apuntar(a, direccion);
        return a;
    }

    /** What the server answers to a GET of url with the given cookie: status, then body. */
    static String pedir(String url, String cookie) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) con.setRequestProperty("Cookie", cookie);
        // getResponseCode sends the request. For statuses of 400 and up the body comes only from
        // getErrorStream, because getInputStream throws. The result looks like "401 <body>", which
        // is why callers check a prefix such as "200 ".
        int estado = con.getResponseCode();
        InputStream is = estado >= 400 ? con.getErrorStream() : con.getInputStream();
        return estado + " " + new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void elegirEnMenu(MainActivity a, int opcion) {
        // "..." opens the session menu as an AlertDialog. In these tests item 0 returns to the
        // company picker and item 1 signs out.
        Pantalla.tocar(a, "...");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(opcion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servidorGuardadoSeNormalizaYSeMuestra() {
        MainActivity a = lanzar();
        Pantalla.apuntar(a, "  mi.servidor.example//  ");
        assertTrue(Pantalla.textos(a).contains("https://mi.servidor.example"));

        // A new launch shows the saved value, proving it was stored rather than only displayed.
        a = lanzar();
        assertTrue(Pantalla.textos(a).contains("https://mi.servidor.example"));
        Pantalla.tocar(a, "https://mi.servidor.example");
        Pantalla.campos(a).get(0).setText("otro.example");
        // Volver leaves the Servidor screen without saving, so the typed address is dropped.
        Pantalla.tocar(a, "Volver");
        assertTrue(Pantalla.textos(a).contains("https://mi.servidor.example"));

        // An empty address brings back the default. An explicit http scheme with a port is kept
        // and only its trailing slash is removed.
        Pantalla.apuntar(a, "");
        assertTrue(Pantalla.textos(a).contains("https://pedidos.example"));
        Pantalla.apuntar(a, "http://localhost:8080/");
        assertTrue(Pantalla.textos(a).contains("http://localhost:8080"));
    }

    @Test
    public void ingresoSegunLaRespuestaDelServidor() throws Exception {
        MainActivity a = lanzarApuntado();
        Pantalla.entrar(a, "ana@pedidos.example", "mala", true);
        // A wrong password keeps the typed email but clears the password field.
        assertEquals("Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("ana@pedidos.example", Pantalla.campos(a).get(0).getText().toString());
        assertEquals("", Pantalla.campos(a).get(1).getText().toString());

        Pantalla.entrar(a, "carla@pedidos.example", "carla123", true);
        // An account with no companies is refused with a toast and stays on sign-in.
        assertEquals("Este usuario no tiene empresas asignadas", ShadowToast.getTextOfLatestToast());
        assertTrue(Pantalla.textos(a).contains("Entrar"));

        // With one company the picker is skipped and the order page opens directly.
        Pantalla.entrar(a, "beto@pedidos.example", "beto123", true);
        Pantalla.esperarQueSalgaDe(a, "Abriendo...");
        assertEquals(direccion + "/pedidos/creador", shadowOf(Pantalla.web(a)).getLastLoadedUrl());
        // The cookie the WebView holds for direccion is the session; fetching the page with it
        // proves the server serves the chosen company's page.
        String cookie = CookieManager.getInstance().getCookie(direccion);
        assertTrue(pedir(direccion + "/pedidos/creador", cookie).startsWith("200 "));
        assertTrue(pedir(direccion + "/pedidos/creador", cookie).contains("<h1>Bodega Sur</h1>"));
    }

    @Test
    public void selectorDeEmpresas() throws Exception {
        MainActivity a = lanzarApuntado();
        Pantalla.entrar(a, "ana@pedidos.example", "ana123", true);
        // An account with two companies gets the picker, listing both companies plus the option to
        // change user.
        List<String> textos = Pantalla.textos(a);
        assertTrue(textos.toString(), textos.containsAll(Arrays.asList(
                "Elige la empresa", "Almacen Norte", "Bodega Sur", "Cambiar de usuario")));

        Pantalla.tocar(a, "Bodega Sur");
        Pantalla.esperarQueSalgaDe(a, "Abriendo...");
        assertEquals(direccion + "/pedidos/creador", shadowOf(Pantalla.web(a)).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(direccion);
        assertTrue(pedir(direccion + "/pedidos/creador", cookie).contains("<h1>Bodega Sur</h1>"));

        // Item 0 removes the WebView and returns to the picker without signing out.
        elegirEnMenu(a, 0);
        assertNull(Pantalla.web(a));
        assertTrue(Pantalla.textos(a).contains("Almacen Norte"));

        // The server ends the session: the company is refused with its error, back on the picker.
        pedir(direccion + "/api/app/salir", cookie);
        Pantalla.tocar(a, "Almacen Norte");
        Pantalla.esperarQueSalgaDe(a, "Abriendo...");
        // The refusal comes from the server's answer, shown as a toast, and the picker stays open.
        assertEquals("La sesion no es valida", ShadowToast.getTextOfLatestToast());
        assertTrue(Pantalla.textos(a).contains("Elige la empresa"));

        // Changing user keeps the email but never the password.
        Pantalla.tocar(a, "Cambiar de usuario");
        assertEquals("ana@pedidos.example", Pantalla.campos(a).get(0).getText().toString());
        assertEquals("", Pantalla.campos(a).get(1).getText().toString());
    }

    @Test
    public void entradaAutomaticaConLosDatosRecordados() throws Exception {
        MainActivity a = lanzarApuntado();
        Pantalla.entrar(a, "beto@pedidos.example", "beto123", true);
        Pantalla.esperarQueSalgaDe(a, "Abriendo...");

        // The saved email and password sign in on their own at launch and open the page without
        // any taps.
        a = lanzar();
        Pantalla.esperarQueSalgaDe(a, "Entrando...");
        assertEquals(direccion + "/pedidos/creador", shadowOf(Pantalla.web(a)).getLastLoadedUrl());

        // Once the server has ended the session, the saved password goes and the email stays.
        pedir(direccion + "/api/app/salir", CookieManager.getInstance().getCookie(direccion));
        a = lanzar();
        Pantalla.esperarQueSalgaDe(a, "Entrando...");
        // After the server has ended the session, the automatic entry fails and the launch falls
        // back to sign-in.
        assertNull(Pantalla.web(a));
        assertEquals("beto@pedidos.example", Pantalla.campos(a).get(0).getText().toString());
        assertEquals("", Pantalla.campos(a).get(1).getText().toString());

        // With the box off no password is saved, and the next launch stays on sign-in.
        Pantalla.entrar(a, "beto@pedidos.example", "beto123", false);
        Pantalla.esperarQueSalgaDe(a, "Abriendo...");
        // The saved password lives under the key clave in pedidos_altiropos; with the box off the
        // key must be absent.
        assertFalse(a.getSharedPreferences("pedidos_altiropos", Context.MODE_PRIVATE).contains("clave"));
        a = lanzar();
        assertTrue(Pantalla.textos(a).contains("Entrar"));
    }

    @Test
    public void cerrarSesionTerminaLaSesionYBorraLoGuardado() throws Exception {
        MainActivity a = lanzarApuntado();
        Pantalla.entrar(a, "beto@pedidos.example", "beto123", true);
        Pantalla.esperarQueSalgaDe(a, "Abriendo...");
        String cookie = CookieManager.getInstance().getCookie(direccion);
        assertNotNull(cookie);

        // Item 1 signs out. The cookie is cleared only after the request finishes, so the test
        // polls for it.
        elegirEnMenu(a, 1);
        // The cookie goes once the sign-out request, which sends it, is done.
        Pantalla.esperar(new Callable<Boolean>() {
            public Boolean call() { return CookieManager.getInstance().getCookie(direccion) == null; }
        });
        // The old cookie now gets 401, so the server ended the session too. Every saved preference
        // is gone and the email field is empty.
        assertTrue(pedir(direccion + "/api/app/sesion", cookie).startsWith("401 "));
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("pedidos_altiropos", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(Pantalla.textos(a).containsAll(Arrays.asList("Usuario", "Entrar")));
        assertEquals("", Pantalla.campos(a).get(0).getText().toString());
    }
}

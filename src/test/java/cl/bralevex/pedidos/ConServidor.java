package cl.bralevex.pedidos;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorPedidos;

/** Base of the tests that run against the order server stand-in, started on a free port. */
abstract class ConServidor {

    protected ServidorPedidos servidor;
    /** The address the app is pointed at on the Servidor screen. */
    protected String direccion;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = ServidorPedidos.iniciar(0, Paths.get("stubs/servidor/datos.txt"));
        direccion = "http://localhost:" + servidor.puerto();
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** Launches the app, points it at the stand-in, signs in and opens the page of the company. */
    protected ActivityController<MainActivity> enLaPagina(String email, String clave, String empresa)
            throws Exception {
        ActivityController<MainActivity> controlador =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controlador.get();
        Pantalla.apuntar(a, direccion);
        Pantalla.entrar(a, email, clave, true);
        if (empresa != null) Pantalla.tocar(a, empresa);
        Pantalla.esperarQueSalgaDe(a, "Abriendo...");
        return controlador;
    }
}

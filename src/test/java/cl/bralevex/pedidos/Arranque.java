package cl.bralevex.pedidos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camara.CamaraDePrueba;
import servidor.ServidorPedidos;

/**
 * The app's start on these machines, where Robolectric is the Android host: it starts the order
 * server stand-in (stubs/servidor) on a free port, saves the app's server setting pointing at it,
 * puts the camera stand-in (stubs/camara) in the device, pointed at a product's barcode, asks the
 * package manager for the launcher's intent, starts that activity as the launcher does, and
 * prints what its first screen shows, text by text. It asserts nothing and is left out of the
 * test run (its name does not end in Test); the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorPedidos servidor = ServidorPedidos.iniciar(0, Paths.get("stubs/servidor/datos.txt"));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pedidos_altiropos", Context.MODE_PRIVATE).edit()
                .putString("servidor", "http://localhost:" + servidor.puerto()).commit();
        CamaraDePrueba.instalar(app, "7801234567890");

        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase =
                Class.forName(lanzar.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(clase, lanzar).setup().get();

        System.out.println("== " + app.getApplicationInfo().loadLabel(app.getPackageManager())
                + " (" + clase.getSimpleName() + ") ==");
        for (String texto : Pantalla.textos(a)) System.out.println(texto);
        servidor.detener();
    }
}

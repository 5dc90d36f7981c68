package cl.bralevex.pedidos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on these machines, where Robolectric is the Android host: it asks the package
 * manager for the launcher's intent, starts that activity as the launcher does, and prints what
 * its first screen shows, text by text. It asserts nothing and is left out of the test run
 * (its name does not end in Test); the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase =
                Class.forName(lanzar.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(clase, lanzar).setup().get();

        System.out.println("== " + app.getApplicationInfo().loadLabel(app.getPackageManager())
                + " (" + clase.getSimpleName() + ") ==");
        for (String texto : Pantalla.textos(a)) System.out.println(texto);
    }
}

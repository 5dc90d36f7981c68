/*
 * Checks the first screen of a fresh launch, with no server set up: the sign-in texts with the
 * default address, the keep-screen-on window flag, the camera permission asked at start, and that
 * Entrar with empty fields shows a message without ever reaching "Entrando...".
 */
package cl.bralevex.pedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void arrancaEnElIngresoYRechazaCamposVacios() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> textos = Pantalla.textos(a);
        assertTrue(textos.toString(), textos.containsAll(Arrays.asList(
                "Pedidos de Reponedores  \u00b7  v2.3.0", "Usuario", "Clave", "Recordar mis datos",
                "Entrar", "https://pedidos.example")));
        // A bit mask is used because the window's flags hold many other bits.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        Pantalla.tocar(a, "Entrar");
        assertTrue(Pantalla.textos(a).contains("Escribe el usuario y la clave"));
        assertFalse(Pantalla.textos(a).contains("Entrando..."));
    }
}

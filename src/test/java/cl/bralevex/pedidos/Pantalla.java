package cl.bralevex.pedidos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: reads and taps what the window shows, and waits for background work. */
final class Pantalla {

    private Pantalla() { }

    /**
     * The texts of every shown TextView (buttons and fields too) under the window, in order; an
     * empty field gives its hint, as the screen shows it.
     */
    static List<String> textos(Activity a) {
        List<String> lista = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), lista, null);
        return lista;
    }

    /** The first shown TextView whose text is exactly texto, or null. */
    static TextView buscar(Activity a, String texto) {
        List<TextView> vistas = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), new ArrayList<String>(), vistas);
        for (TextView t : vistas) if (t.getText().toString().equals(texto)) return t;
        return null;
    }

    static void tocar(Activity a, String texto) {
        TextView t = buscar(a, texto);
        if (t == null) throw new AssertionError("no se ve \"" + texto + "\" en " + textos(a));
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condicion holds, for up to ten seconds. */
    static void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("no llego a tiempo");
            Thread.sleep(20);
        }
    }

    private static void juntar(View v, List<String> textos, List<TextView> vistas) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            boolean vacio = t.getText().length() == 0 && t.getHint() != null;
            textos.add((vacio ? t.getHint() : t.getText()).toString());
            if (vistas != null) vistas.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) juntar(g.getChildAt(i), textos, vistas);
        }
    }
}

package cl.bralevex.pedidos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: read and tap what the window shows, as a user does, and wait for the tasks. */
final class Pantalla {

    private Pantalla() { }

    /**
     * The texts of every shown TextView (buttons and fields too) under the window, in order; an
     * empty field gives its hint, as the screen shows it.
     */
    static List<String> textos(Activity a) {
        List<String> lista = new ArrayList<>();
        for (TextView t : vistas(a)) {
            boolean vacio = t.getText().length() == 0 && t.getHint() != null;
            lista.add((vacio ? t.getHint() : t.getText()).toString());
        }
        return lista;
    }

    static void tocar(Activity a, String texto) {
        for (TextView t : vistas(a)) {
            if (t.getText().toString().equals(texto)) {
                t.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no se ve \"" + texto + "\" en " + textos(a));
    }

    /** The fields shown, in order. */
    static List<EditText> campos(Activity a) {
        List<EditText> campos = new ArrayList<>();
        for (TextView t : vistas(a)) if (t instanceof EditText) campos.add((EditText) t);
        return campos;
    }

    /** The page's WebView when it is shown, else null. */
    static WebView web(Activity a) {
        List<View> todas = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), todas);
        for (View v : todas) if (v instanceof WebView) return (WebView) v;
        return null;
    }

    /** On the sign-in screen: taps the server label and saves direccion on the Servidor screen. */
    static void apuntar(Activity a, String direccion) {
        List<String> textos = textos(a);
        tocar(a, textos.get(textos.indexOf("Entrar") + 1));
        campos(a).get(0).setText(direccion);
        tocar(a, "Guardar");
    }

    /** On the sign-in screen: types the user and password, sets the box, taps Entrar and waits. */
    static void entrar(Activity a, String email, String clave, boolean recordar) throws Exception {
        campos(a).get(0).setText(email);
        campos(a).get(1).setText(clave);
        for (TextView t : vistas(a)) if (t instanceof CheckBox) ((CheckBox) t).setChecked(recordar);
        tocar(a, "Entrar");
        esperarQueSalgaDe(a, "Entrando...");
    }

    /** Waits until the holding screen that says mensaje is gone. */
    static void esperarQueSalgaDe(final Activity a, final String mensaje) throws Exception {
        esperar(new Callable<Boolean>() {
            public Boolean call() { return !textos(a).contains(mensaje); }
        });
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

    private static List<TextView> vistas(Activity a) {
        List<View> todas = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), todas);
        List<TextView> textos = new ArrayList<>();
        for (View v : todas) if (v instanceof TextView) textos.add((TextView) v);
        return textos;
    }

    /** Every shown view under v, v first, in drawing order. */
    private static void juntar(View v, List<View> todas) {
        if (v.getVisibility() != View.VISIBLE) return;
        todas.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) juntar(g.getChildAt(i), todas);
        }
    }
}

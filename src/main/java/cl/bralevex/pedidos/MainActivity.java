/*
 * Runs the order-taking app in one activity. It reads saved settings, signs in against the
 * server's JSON app endpoints, lets the user pick a company, and then shows the order web page in
 * a WebView with a native barcode scanner wired into it. Every screen is built in code and swapped
 * into contenedor, so each screen method clears it first. The background tasks chain in a fixed
 * order: TareaSesion on automatic entry, or TareaLogin followed when needed by TareaEmpresa, both
 * ending in pantallaWeb. The HTTP helpers share cookies with the WebView through CookieManager, so
 * the page opens already signed in.
 */
package cl.bralevex.pedidos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All view work happens on the main thread. The AsyncTask subclasses below make the network calls
 * off it and hand their result strings back in onPostExecute, which then picks the next screen.
 */
public class MainActivity extends Activity {

    /**
     * Appears only in the login subtitle.
     */
    private static final String VERSION = "2.3.0";

    /**
     * Name of the private SharedPreferences file that holds every saved session field.
     */
    private static final String PREFS = "pedidos_altiropos";
    /**
     * Keys inside that file. The password key is written only while recordar is true; see
     * guardarPreferencias.
     */
    private static final String K_SERVIDOR = "servidor";
    private static final String K_EMAIL = "email";
    private static final String K_CLAVE = "clave";
    private static final String K_RECORDAR = "recordar";
    private static final String K_EMPRESA = "empresa";
    private static final String K_NOMBRE_EMPRESA = "empresa_nombre";

    /**
     * Appended to servidor to form the page address. pantallaServidor strips trailing slashes from
     * servidor, so the join yields exactly one slash.
     */
    private static final String RUTA_APP = "/pedidos/creador";

    /**
     * Theme colors, parsed with Color.parseColor each time a view is styled.
     */
    private static final String FONDO = "#0F172A";
    private static final String TARJETA = "#1E293B";
    private static final String BORDE = "#334155";
    private static final String ACENTO = "#DC2626";
    private static final String TEXTO = "#F8FAFC";
    private static final String TENUE = "#94A3B8";

    /**
     * Session state shared by every screen and task. The background tasks read these fields when
     * doInBackground runs, so callers must set them before calling execute().
     */
    private String servidor = "", email = "", clave = "";
    private boolean recordar = true;
    /**
     * Zero means no company chosen. Any positive value counts as chosen, both for automatic entry
     * in onCreate and in TareaLogin's branch.
     */
    private int codent = 0;
    private String nombreEmpresa = "";
    /**
     * Company list from the last login. Each entry is read for codent and nombre. It is reset to
     * empty on logout and when the session reports no active company.
     */
    private JSONArray empresas = new JSONArray();

    /**
     * raiz holds contenedor and, above it, any panel added by mostrarErrorDeCarga. contenedor
     * holds one screen at a time.
     */
    private FrameLayout raiz, contenedor;
    /**
     * Non-null only while the page screen is showing. Paths that leave that screen set it to null,
     * and usarCodigo and onBackPressed treat null as "no page open".
     */
    private WebView web;
    /**
     * Spinner laid over the WebView and shown while the page loads. It stays null until
     * pantallaWeb first runs.
     */
    private ProgressBar carga;
    /**
     * Created on the first scan and reused afterwards.
     */
    private Escaner escaner;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);

        // Red de seguridad: cualquier error que no se atrape se muestra en pantalla
        // antes de pasarlo al manejador anterior.
        final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before any view exists, so crashes during startup are caught too.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread hilo, Throwable error) {
                // Builds the text for the error panel, for example "NullPointerException: msg"
                // followed by a blank line and the first frame from this app's package.
                final String detalle = error.getClass().getSimpleName() + ": " + error.getMessage()
                        + "\n\n" + primerRenglonDePila(error);
                try {
                    // The panel is posted to the UI thread because the crash may come from any
                    // thread. Failures while showing it are swallowed so they cannot hide the
                    // original error.
                    runOnUiThread(new Runnable() {
                        public void run() { try { mostrarErrorDeCarga(detalle); } catch (Throwable ignorar) {} }
                    });
                    // Pauses 2.5 seconds so the panel has time to appear before the previous
                    // handler runs.
                    Thread.sleep(2500);
                } catch (Throwable ignorar) { }
                // Handing the error to the previous handler keeps the platform's normal crash
                // behavior once the panel has been shown.
                if (anterior != null) anterior.uncaughtException(hilo, error);
            }
        });

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.parseColor(FONDO));
        setContentView(raiz);

        contenedor = new FrameLayout(this);
        // The screen area fills the whole root.
        raiz.addView(contenedor, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Must run before the check below, which reads the loaded fields.
        leerPreferencias();
        // Asks for the camera at startup. abrirEscaner checks again and asks again if the
        // permission is still missing when a scan is requested.
        pedirPermisoCamara();

        // Si hay datos guardados y esta activada la opcion, entrar solo.
        if (!email.isEmpty() && !clave.isEmpty() && codent > 0 && recordar) {
            // Automatic entry needs an email, a stored password, a chosen company and recordar all
            // at once. TareaSesion then asks the server about the existing cookie session instead
            // of posting the credentials again.
            pantallaCargando("Entrando...");
            new TareaSesion().execute();
        } else {
            pantallaLogin();
        }
    }

    // ================= PREFERENCIAS =================

    private void leerPreferencias() {
        // A missing or blank server falls back to the default address, so servidor is never empty
        // after this runs.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        servidor = p.getString(K_SERVIDOR, "");
        if (servidor == null || servidor.trim().isEmpty())
            servidor = "https://pedidos.example";
        email = p.getString(K_EMAIL, "");
        clave = p.getString(K_CLAVE, "");
        recordar = p.getBoolean(K_RECORDAR, true);
        // Defaults to 0, which means no company has been chosen yet.
        codent = p.getInt(K_EMPRESA, 0);
        nombreEmpresa = p.getString(K_NOMBRE_EMPRESA, "");
    }

    /**
     * Writes every session field in one batch. Callers change the fields first and then call this.
     */
    private void guardarPreferencias() {
        SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        e.putString(K_SERVIDOR, servidor);
        e.putString(K_EMAIL, email);
        e.putBoolean(K_RECORDAR, recordar);
        e.putInt(K_EMPRESA, codent);
        e.putString(K_NOMBRE_EMPRESA, nombreEmpresa);
        // The password is kept only while recordar is on. Otherwise it is removed, so unchecking
        // the box also erases a password stored earlier.
        if (recordar) e.putString(K_CLAVE, clave);
        else e.remove(K_CLAVE);
        // apply() writes in the background, so the in-memory fields stay the source of truth for
        // the current run.
        e.apply();
    }

    // ================= PANTALLA DE LOGIN =================

    private void pantallaLogin() {
        // Replaces whatever screen was showing. A panel on raiz from mostrarErrorDeCarga is not
        // touched here.
        contenedor.removeAllViews();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        // dp converts these density-independent sizes to pixels for the current screen.
        caja.setPadding(dp(28), dp(64), dp(28), dp(40));
        caja.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(caja);
        contenedor.addView(scroll);

        TextView titulo = new TextView(this);
        titulo.setText("VentaRapida");
        titulo.setTextColor(Color.parseColor(TEXTO));
        titulo.setTextSize(30);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setGravity(Gravity.CENTER);
        caja.addView(titulo);

        TextView sub = new TextView(this);
        sub.setText("Pedidos de Reponedores  \u00b7  v" + VERSION);
        sub.setTextColor(Color.parseColor(TENUE));
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(6), 0, dp(38));
        caja.addView(sub);

        caja.addView(etiqueta("Usuario"));
        final EditText inpEmail = campo();
        // Prefilled from the fields. After a failed login the email stays, and the password box is
        // empty because the tasks clear clave.
        inpEmail.setText(email);
        inpEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inpEmail.setHint("tu@correo.example");
        caja.addView(inpEmail);

        caja.addView(etiqueta("Clave"));
        final EditText inpClave = campo();
        inpClave.setText(clave);
        inpClave.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inpClave.setHint("********");
        caja.addView(inpClave);

        final CheckBox chk = new CheckBox(this);
        chk.setText("Recordar mis datos");
        chk.setTextColor(Color.parseColor(TENUE));
        chk.setTextSize(13);
        chk.setChecked(recordar);
        chk.setPadding(dp(4), dp(16), 0, dp(10));
        caja.addView(chk);

        final TextView aviso = new TextView(this);
        aviso.setTextColor(Color.parseColor("#FCA5A5"));
        aviso.setTextSize(13);
        aviso.setGravity(Gravity.CENTER);
        aviso.setPadding(0, dp(8), 0, dp(8));
        aviso.setVisibility(View.GONE);
        caja.addView(aviso);

        final Button entrar = boton("Entrar");
        caja.addView(entrar);

        entrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the user name is trimmed. The password is taken exactly as typed, spaces
                // included.
                String em = inpEmail.getText().toString().trim();
                String cl = inpClave.getText().toString();
                if (em.length() == 0 || cl.length() == 0) {
                    aviso.setText("Escribe el usuario y la clave");
                    aviso.setVisibility(View.VISIBLE);
                    return;
                }
                // Set before the task starts because TareaLogin.doInBackground reads email and
                // clave from these fields.
                email = em;
                clave = cl;
                recordar = chk.isChecked();
                pantallaCargando("Entrando...");
                new TareaLogin().execute();
            }
        });

        inpClave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int accion, KeyEvent ev) {
                // The keyboard's Done action goes through the same check as tapping the button,
                // via performClick.
                if (accion == EditorInfo.IME_ACTION_DONE) { entrar.performClick(); return true; }
                return false;
            }
        });

        // Servidor: discreto, al tocarlo se puede cambiar.
        TextView srv = new TextView(this);
        // Shows the current server in small text. Tapping it opens pantallaServidor.
        srv.setText(servidor);
        srv.setTextColor(Color.parseColor("#475569"));
        srv.setTextSize(11);
        srv.setGravity(Gravity.CENTER);
        srv.setPadding(0, dp(34), 0, 0);
        srv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pantallaServidor(); }
        });
        caja.addView(srv);
    }

    // ================= PANTALLA DE EMPRESA =================

    private void pantallaEmpresa() {
        contenedor.removeAllViews();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(dp(24), dp(56), dp(24), dp(32));
        caja.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(caja);
        contenedor.addView(scroll);

        TextView t = new TextView(this);
        t.setText("Elige la empresa");
        t.setTextColor(Color.parseColor(TEXTO));
        t.setTextSize(23);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        caja.addView(t);

        TextView sub = new TextView(this);
        // Greets the user by the email kept from login.
        sub.setText("Hola " + email);
        sub.setTextColor(Color.parseColor(TENUE));
        sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(6), 0, dp(30));
        caja.addView(sub);

        LinearLayout lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);

        final List<Integer> codigos = new ArrayList<Integer>();
        for (int i = 0; i < empresas.length(); i++) {
            JSONObject emp = empresas.optJSONObject(i);
            if (emp == null) continue;
            // Non-object entries and entries without a positive codent get no row. The name
            // defaults to "Empresa <codent>" when missing.
            final int codigo = emp.optInt("codent", 0);
            String nombre = emp.optString("nombre", "Empresa " + codigo);
            if (codigo <= 0) continue;
            codigos.add(codigo);

            TextView fila = new TextView(this);
            fila.setText(nombre);
            fila.setTextColor(Color.parseColor(TEXTO));
            fila.setTextSize(15);
            fila.setPadding(dp(20), dp(18), dp(20), dp(18));
            GradientDrawable marco = new GradientDrawable();
            marco.setColor(Color.parseColor(TARJETA));
            marco.setCornerRadius(dp(12));
            marco.setStroke(dp(1), Color.parseColor(BORDE));
            fila.setBackground(marco);
            // Each row spans the full width and wraps its height, with 10dp of space below it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(10);
            fila.setOnClickListener(new View.OnClickListener() {
                // codigo is final and declared inside the loop, so each row's listener captures
                // its own company code.
                public void onClick(View v) { elegirEmpresa(codigo); }
            });
            lista.addView(fila, lp);
        }

        caja.addView(lista);

        Button salir = botonSecundario("Cambiar de usuario");
        salir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switching user clears the company and the password but keeps the email and the
                // server, so the login screen comes back with the email filled in.
                codent = 0; clave = "";
                guardarPreferencias();
                pantallaLogin();
            }
        });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = dp(24);
        caja.addView(salir, lp2);
    }

    // ================= ELEGIR EMPRESA =================

    private void elegirEmpresa(int codigo) {
        // Finds the display name by a linear search. If the code is not in the list, nombreEmpresa
        // keeps its previous value.
        codent = codigo;
        for (int i = 0; i < empresas.length(); i++) {
            JSONObject emp = empresas.optJSONObject(i);
            if (emp != null && emp.optInt("codent", 0) == codigo) {
                nombreEmpresa = emp.optString("nombre", "");
                break;
            }
        }
        // Saved before the task starts. TareaEmpresa then posts this codent to the server.
        guardarPreferencias();
        pantallaCargando("Abriendo...");
        new TareaEmpresa().execute();
    }

    // ================= CARGANDO =================

    private void pantallaCargando(String mensaje) {
        // Holding screen shown while a task runs. The task's onPostExecute replaces it with the
        // next screen.
        contenedor.removeAllViews();
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER);
        ProgressBar pb = new ProgressBar(this);
        caja.addView(pb);
        TextView t = new TextView(this);
        t.setText(mensaje);
        t.setTextColor(Color.parseColor(TENUE));
        t.setTextSize(14);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(18), 0, 0);
        caja.addView(t);
        contenedor.addView(caja, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ================= SERVIDOR =================

    private void pantallaServidor() {
        contenedor.removeAllViews();
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(dp(26), dp(64), dp(26), dp(32));

        TextView t = new TextView(this);
        t.setText("Servidor");
        t.setTextColor(Color.parseColor(TEXTO));
        t.setTextSize(22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        caja.addView(t);

        TextView ayuda = new TextView(this);
        ayuda.setText("Normalmente es https://pedidos.example. Cambialo solo si el equipo usa otro servidor.");
        ayuda.setTextColor(Color.parseColor(TENUE));
        ayuda.setTextSize(12);
        ayuda.setPadding(0, dp(8), 0, dp(22));
        caja.addView(ayuda);

        final EditText inp = campo();
        inp.setText(servidor);
        // Sets the text keyboard with its URI variation for typing the server address.
        inp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        caja.addView(inp);

        Button ok = boton("Guardar");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s = inp.getText().toString().trim();
                if (s.length() == 0) s = "https://pedidos.example";
                if (!s.startsWith("http")) s = "https://" + s;
                while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
                // The login screen is rebuilt afterwards, so its server label shows the new value.
                servidor = s;
                guardarPreferencias();
                pantallaLogin();
            }
        });
        LinearLayout.LayoutParams lpOk = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpOk.topMargin = dp(24);
        caja.addView(ok, lpOk);

        Button volver = botonSecundario("Volver");
        volver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pantallaLogin(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        caja.addView(volver, lp);

        contenedor.addView(caja);
    }

    // ================= LA PAGINA =================

    private void pantallaWeb() {
        contenedor.removeAllViews();

        // A new WebView is built on every visit. Earlier references are dropped when web is set to
        // null elsewhere.
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Never lets an https page load http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        // Cookies must be accepted so that the session cookie stored by post and getJson is sent
        // with the page's own requests.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        // Exposes PuenteEscaner to page scripts as the global AndroidScanner, which the script
        // from inyectarEscaner calls.
        web.addJavascriptInterface(new PuenteEscaner(), "AndroidScanner");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Any certificate error cancels the request and is never overridden.
                h.cancel();
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only failures of the main page swap in the error panel. Failed images, scripts
                // or other subresources are ignored.
                if (req != null && req.isForMainFrame()) {
                    mostrarErrorDeCarga("codigo " + err.getErrorCode() + "\n"
                            + err.getDescription() + "\n" + req.getUrl());
                }
            }
            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
                if (req != null && req.isForMainFrame()) {
                    // An HTTP error status on the main page, such as 404 or 500, is shown with its
                    // code and address.
                    mostrarErrorDeCarga("HTTP " + resp.getStatusCode() + "\n" + req.getUrl());
                }
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Runs after every page load, because each navigation starts a new document
                // without the earlier hook. The script's own window flag stops a second hookup on
                // the same document.
                ocultarCarga();
                inyectarEscaner(v);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int p) {
                // Progress below 100 shows the spinner, and reaching 100 hides it.
                if (p < 100) mostrarCarga(); else ocultarCarga();
            }
        });

        contenedor.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the WebView so it is drawn above it, centered.
        carga = new ProgressBar(this);
        FrameLayout.LayoutParams lcarga = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lcarga.gravity = Gravity.CENTER;
        contenedor.addView(carga, lcarga);
        carga.setVisibility(View.GONE);

        // Botoncito para cambiar de empresa o cerrar sesion.
        TextView menu = new TextView(this);
        menu.setText("...");
        menu.setTextColor(0xCCFFFFFF);
        menu.setTextSize(20);
        menu.setGravity(Gravity.CENTER);
        GradientDrawable gm = new GradientDrawable();
        gm.setColor(0x99000000);
        gm.setCornerRadius(dp(20));
        menu.setBackground(gm);
        // A 40dp square with a 20dp corner radius draws as a circle in the top-left corner, above
        // the page.
        FrameLayout.LayoutParams lm = new FrameLayout.LayoutParams(dp(40), dp(40));
        lm.gravity = Gravity.TOP | Gravity.LEFT;
        lm.leftMargin = dp(10);
        lm.topMargin = dp(10);
        contenedor.addView(menu, lm);
        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { menuSesion(); }
        });

        // The page request carries the session cookie stored during TareaLogin or TareaEmpresa.
        web.loadUrl(servidor + RUTA_APP);
    }

    private void menuSesion() {
        // Index 0 changes company, 1 signs out, and 2 only closes the dialog.
        final String[] opciones = {"Cambiar de empresa", "Cerrar sesion", "Cancelar"};
        new AlertDialog.Builder(this)
                .setTitle(nombreEmpresa.length() > 0 ? nombreEmpresa : "Sesion")
                .setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int cual) {
                        if (cual == 0) {
                            // Clearing web before changing screens makes onBackPressed and
                            // usarCodigo treat the page as closed.
                            web = null;
                            pantallaEmpresa();
                        } else if (cual == 1) {
                            cerrarSesion();
                        }
                    }
                }).show();
    }

    private void cerrarSesion() {
        // The sign-out request runs in the background and its errors are ignored. The cookies go
        // only after it, since it sends the session cookie; the rest of the cleanup does not wait.
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... p) {
                try { getJson("/api/app/salir"); } catch (Exception e) { }
                try {
                    CookieManager cm = CookieManager.getInstance();
                    // Removes every WebView cookie and writes the change to storage, so the next
                    // launch starts without a session.
                    cm.removeAllCookies(null);
                    cm.flush();
                } catch (Exception e) { }
                return null;
            }
        }.execute();
        email = ""; clave = ""; codent = 0; nombreEmpresa = "";
        empresas = new JSONArray();
        // clear() also drops the saved server, so the next launch falls back to the default
        // address. The in-memory servidor keeps its value until then.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
        web = null;
        pantallaLogin();
    }

    /**
     * Both helpers do nothing before the first page screen has created the spinner.
     */
    private void mostrarCarga() { if (carga != null) carga.setVisibility(View.VISIBLE); }
    private void ocultarCarga() { if (carga != null) carga.setVisibility(View.GONE); }

    /**
     * Shows a full-screen panel on raiz, above contenedor, so it covers whatever screen is there.
     * It is called from the WebView error callbacks and from the crash handler.
     */
    private void mostrarErrorDeCarga(String mensaje) {
        ocultarCarga();
        final LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER);
        // The panel's opaque background hides the screen beneath it.
        caja.setBackgroundColor(Color.parseColor(FONDO));
        caja.setPadding(dp(30), dp(30), dp(30), dp(30));

        TextView t = new TextView(this);
        t.setText("No se pudo abrir la pagina");
        t.setTextColor(Color.parseColor(TEXTO));
        t.setTextSize(17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        caja.addView(t);

        TextView det = new TextView(this);
        det.setText(mensaje == null ? "" : mensaje);
        det.setTextColor(Color.parseColor(TENUE));
        det.setTextSize(12);
        det.setGravity(Gravity.CENTER);
        det.setPadding(0, dp(10), 0, dp(8));
        caja.addView(det);

        TextView ruta = new TextView(this);
        // Shows the address that was being opened, to help tell a wrong server setting apart from
        // a failing page.
        ruta.setText(servidor + RUTA_APP);
        ruta.setTextColor(Color.parseColor("#475569"));
        ruta.setTextSize(11);
        ruta.setGravity(Gravity.CENTER);
        ruta.setPadding(0, 0, 0, dp(22));
        caja.addView(ruta);

        Button reintentar = boton("Reintentar");
        reintentar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry takes the panel away and rebuilds the WebView through pantallaWeb, which
                // loads the page again.
                raiz.removeView(caja);
                pantallaCargando("Abriendo...");
                pantallaWeb();
            }
        });
        caja.addView(reintentar);

        Button volver = botonSecundario("Volver al login");
        volver.setOnClickListener(new View.OnClickListener() {
            // Takes the panel away. Clearing web first makes onBackPressed treat the page as
            // closed once the login screen is showing.
            public void onClick(View v) { raiz.removeView(caja); web = null; pantallaLogin(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        caja.addView(volver, lp);

        raiz.addView(caja, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void inyectarEscaner(WebView v) {
        // Finds the page's button that opens its scanner dialog by its data-bs-target attribute
        // and blanks its toggle and target so the dialog no longer opens. It then adds a
        // capture-phase click listener that calls the native scanner instead. If the button is not
        // there yet, it retries every 250 ms and stops on success or after 41 retries, about 10
        // seconds.
        String js =
            "(function(){" +
            "  if (window.__escanerNativo) return;" +
            "  window.__escanerNativo = true;" +
            "  function conectar(){" +
            "    var b = document.querySelector('[data-bs-target=\"#scannerModal\"]');" +
            "    if (!b) return false;" +
            "    b.setAttribute('data-bs-toggle','');" +
            "    b.setAttribute('data-bs-target','');" +
            "    b.addEventListener('click', function(ev){" +
            "      ev.preventDefault();" +
            "      ev.stopPropagation();" +
            "      AndroidScanner.escanear();" +
            "    }, true);" +
            "    return true;" +
            "  }" +
            "  if (!conectar()) {" +
            "    var n = 0;" +
            "    var t = setInterval(function(){" +
            "      n++;" +
            "      if (conectar() || n > 40) clearInterval(t);" +
            "    }, 250);" +
            "  }" +
            "})();";
        // No callback is passed, so the script's return value is ignored.
        v.evaluateJavascript(js, null);
    }

    private void usarCodigo(final String codigo) {
        // A code read after the page has been closed is dropped.
        if (web == null) return;
        // Escapes backslashes first and then single quotes so the code fits inside a single-quoted
        // JS string. Line breaks are removed. For example, a'b becomes a\'b.
        String limpio = codigo.replace("\\", "\\\\").replace("'", "\\'")
                              .replace("\n", "").replace("\r", "");
        // Fills the codigo_barras field and fires an input event so the page's listeners see the
        // change. It then submits formBusquedaDirecta directly, or clicks hiddenSubmit if that
        // form is missing. form.submit() does not fire the form's submit listeners.
        String js =
            "(function(){" +
            "  var i = document.getElementById('codigo_barras');" +
            "  if (!i) return;" +
            "  i.value = '" + limpio + "';" +
            "  i.dispatchEvent(new Event('input', {bubbles:true}));" +
            "  var f = document.getElementById('formBusquedaDirecta');" +
            "  if (f) { f.submit(); return; }" +
            "  var b = document.getElementById('hiddenSubmit');" +
            "  if (b) { b.click(); }" +
            "})();";
        web.evaluateJavascript(js, null);
    }

    // ================= ESCANER =================

    private class PuenteEscaner {
        /**
         * Bridge methods are called on a WebView thread, not the UI thread, so escanear hands
         * abrirEscaner to the UI thread before any view is touched.
         */
        @JavascriptInterface
        public void escanear() {
            runOnUiThread(new Runnable() {
                public void run() { abrirEscaner(); }
            });
        }
        @JavascriptInterface
        public String version() { return "2.0.0"; }
    }

    private void abrirEscaner() {
        // Without the permission, it shows a hint and asks again. The user has to tap scan once
        // more after granting it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Activa el permiso de camara en Ajustes", Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }
        if (escaner == null) {
            // Each code read is passed to usarCodigo, which types it into the page.
            escaner = new Escaner(this, new Escaner.AlLeer() {
                public void codigo(String c) { usarCodigo(c); }
            });
        }
        escaner.abrir();
    }

    private void pedirPermisoCamara() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is the one checked in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    // ================= LLAMADAS AL SERVIDOR =================

    private String post(String ruta, JSONObject cuerpo) throws Exception {
        // ruta starts with a slash, and servidor has no trailing slash after pantallaServidor
        // saves it.
        HttpURLConnection con = (HttpURLConnection) new URL(servidor + ruta).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);
        // Waits up to 15 seconds to connect and 20 seconds for data. A timeout throws, and the
        // tasks turn the exception into an ok:false reply.
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);

        // Sends the WebView's cookies for this server, so the API calls and the page share one
        // session.
        String cookies = CookieManager.getInstance().getCookie(servidor);
        if (cookies != null && cookies.length() > 0)
            con.setRequestProperty("Cookie", cookies);

        byte[] datos = cuerpo.toString().getBytes("UTF-8");
        OutputStream os = con.getOutputStream();
        os.write(datos);
        os.flush();
        os.close();

        // leer also returns the body of error statuses, so the server's JSON error text reaches
        // the tasks.
        String respuesta = leer(con);
        // Guarda en el WebView la cookie de sesion del servidor para que la pagina
        // ya entre logueada al abrirse.
        String set = con.getHeaderField("Set-Cookie");
        if (set != null && set.length() > 0) {
            // Keeps only the name=value part before the first semicolon and drops attributes such
            // as Path. For example, "sid=abc; Path=/" is stored as "sid=abc". Only one Set-Cookie
            // value is read.
            int fin = set.indexOf(';');
            String nombre = fin > 0 ? set.substring(0, fin) : set;
            CookieManager.getInstance().setCookie(servidor, nombre);
            // Writes the cookie store to disk so the session survives a restart.
            CookieManager.getInstance().flush();
        }
        con.disconnect();
        return respuesta;
    }

    private String getJson(String ruta) throws Exception {
        // A GET with the same cookie exchange as post, but without a request body.
        HttpURLConnection con = (HttpURLConnection) new URL(servidor + ruta).openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept", "application/json");
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        String cookies = CookieManager.getInstance().getCookie(servidor);
        if (cookies != null && cookies.length() > 0)
            con.setRequestProperty("Cookie", cookies);
        String respuesta = leer(con);
        String set = con.getHeaderField("Set-Cookie");
        if (set != null && set.length() > 0) {
            int fin = set.indexOf(';');
            String nombre = fin > 0 ? set.substring(0, fin) : set;
            CookieManager.getInstance().setCookie(servidor, nombre);
            CookieManager.getInstance().flush();
        }
        con.disconnect();
        return respuesta;
    }

    private String leer(HttpURLConnection con) throws Exception {
        InputStream is;
        // Status codes of 400 and above are read from the error stream, because getInputStream
        // throws for them.
        if (con.getResponseCode() >= 400) is = con.getErrorStream();
        else is = con.getInputStream();
        // With no body at all, the reply becomes "{}". Its missing ok field makes every task treat
        // it as a failure.
        if (is == null) return "{}";
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String linea;
        while ((linea = br.readLine()) != null) sb.append(linea);
        br.close();
        return sb.toString();
    }

    // ================= TAREAS EN SEGUNDO PLANO =================

    private class TareaSesion extends AsyncTask<Void, Void, String> {
        /** Set when the request itself failed (no network, a timeout), so the server said nothing. */
        private boolean sinConexion;
        protected String doInBackground(Void... v) {
            // An exception is turned into an ok:false JSON string, so onPostExecute has a single
            // parsing path. escapar keeps the message valid inside the quotes.
            try { return getJson("/api/app/sesion"); }
            catch (Exception e) { sinConexion = true; return "{\"ok\":false,\"error\":\"" + escapar(e.getMessage()) + "\"}"; }
        }
        protected void onPostExecute(String r) {
            try {
                JSONObject j = new JSONObject(r);
                // The server session is no longer valid. The stored password is cleared, and the
                // login screen opens with the email still filled in. A failed request keeps it.
                if (!j.optBoolean("ok", false)) {
                    if (!sinConexion) { clave = ""; guardarPreferencias(); }
                    pantallaLogin();
                    return;
                }
                // The session already has an active company. It is adopted, saved and opened
                // without showing the picker.
                JSONObject emp = j.optJSONObject("empresa");
                if (emp != null) {
                    codent = emp.optInt("codent", codent);
                    nombreEmpresa = emp.optString("nombre", nombreEmpresa);
                    guardarPreferencias();
                    pantallaWeb();
                    return;
                }
                JSONObject usr = j.optJSONObject("usuario");
                if (usr != null) email = usr.optString("email", email);
                // Sin empresa activa: volver a entrar para obtener la lista.
                empresas = new JSONArray();
                pantallaLogin();
            } catch (Exception e) {
                // A reply that cannot be parsed also ends on the login screen.
                pantallaLogin();
            }
        }
    }

    private class TareaLogin extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... v) {
            try {
                JSONObject cuerpo = new JSONObject();
                cuerpo.put("email", email);
                cuerpo.put("password", clave);
                // Sends the credentials as JSON fields email and password.
                return post("/api/app/login", cuerpo);
            } catch (Exception e) {
                return "{\"ok\":false,\"error\":\"" + escapar(e.getMessage()) + "\"}";
            }
        }
        protected void onPostExecute(String r) {
            try {
                JSONObject j = new JSONObject(r);
                // The toast shows the server's error text, or a generic message if it sent none.
                if (!j.optBoolean("ok", false)) {
                    clave = ""; guardarPreferencias();
                    pantallaLogin();
                    Toast.makeText(MainActivity.this, j.optString("error", "No se pudo entrar"), Toast.LENGTH_LONG).show();
                    return;
                }
                empresas = j.optJSONArray("empresas");
                // A missing list is treated as empty, so empresas is never null after this.
                if (empresas == null) empresas = new JSONArray();
                // A positive "activa" means the server has already chosen a company for this user.
                int activa = j.optInt("activa", 0);
                guardarPreferencias();

                // Si el servidor indica una empresa activa, entrar directo a ella.
                if (activa > 0) {
                    codent = activa;
                    // Looks up the display name. If the code is not in the list, the earlier name
                    // stays.
                    for (int i = 0; i < empresas.length(); i++) {
                        JSONObject e = empresas.optJSONObject(i);
                        if (e != null && e.optInt("codent", 0) == activa) {
                            nombreEmpresa = e.optString("nombre", "");
                            break;
                        }
                    }
                    guardarPreferencias();
                }

                // An empty list sends the user back to login even when the server named an active
                // company.
                if (empresas.length() == 0) {
                    Toast.makeText(MainActivity.this, "Este usuario no tiene empresas asignadas", Toast.LENGTH_LONG).show();
                    pantallaLogin();
                    return;
                }
                // codent may be positive here because of "activa", or because a company saved on
                // an earlier run is still set. Either way the picker is skipped and that company
                // is opened directly.
                if (codent > 0) {
                    pantallaCargando("Abriendo...");
                    new TareaEmpresa().execute();
                } else {
                    pantallaEmpresa();
                }
            } catch (Exception e) {
                pantallaLogin();
                Toast.makeText(MainActivity.this, "Respuesta inesperada del servidor", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class TareaEmpresa extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... v) {
            try {
                JSONObject cuerpo = new JSONObject();
                // Tells the server which company to use. post stores any new session cookie it
                // returns.
                cuerpo.put("codent", codent);
                return post("/api/app/empresa", cuerpo);
            } catch (Exception e) {
                return "{\"ok\":false,\"error\":\"" + escapar(e.getMessage()) + "\"}";
            }
        }
        protected void onPostExecute(String r) {
            try {
                JSONObject j = new JSONObject(r);
                // A refused or failed company switch returns to the picker with the server's
                // message.
                if (!j.optBoolean("ok", false)) {
                    Toast.makeText(MainActivity.this, j.optString("error", "No se pudo abrir la empresa"), Toast.LENGTH_LONG).show();
                    pantallaEmpresa();
                    return;
                }
                // Saved once the server has accepted the company, and then the page opens.
                guardarPreferencias();
                pantallaWeb();
            } catch (Exception e) {
                pantallaEmpresa();
            }
        }
    }

    // ================= HELPERS DE INTERFAZ =================

    private String escapar(String s) {
        // A null message becomes an empty string. Otherwise backslashes and double quotes are
        // escaped for a JSON string and line breaks become spaces. For example, bad "host" becomes
        // bad \"host\".
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    private TextView etiqueta(String texto) {
        TextView t = new TextView(this);
        t.setText(texto);
        t.setTextColor(Color.parseColor(TENUE));
        t.setTextSize(12);
        t.setPadding(dp(4), dp(14), 0, dp(6));
        return t;
    }

    /**
     * Styled single-line input that spans the full width, with 6dp of space below it.
     */
    private EditText campo() {
        EditText e = new EditText(this);
        e.setTextColor(Color.parseColor(TEXTO));
        e.setTextSize(15);
        e.setSingleLine(true);
        e.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(TARJETA));
        g.setCornerRadius(dp(11));
        g.setStroke(dp(1), Color.parseColor(BORDE));
        e.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        e.setLayoutParams(lp);
        return e;
    }

    /**
     * Filled accent-colored button that spans the full width, with 18dp of space above it.
     */
    private Button boton(String texto) {
        Button b = new Button(this);
        b.setText(texto);
        b.setTextColor(Color.WHITE);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        b.setPadding(0, dp(15), 0, dp(15));
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(ACENTO));
        g.setCornerRadius(dp(11));
        b.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(18);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Text-only button on a transparent background for secondary actions.
     */
    private Button botonSecundario(String texto) {
        Button b = new Button(this);
        b.setText(texto);
        b.setTextColor(Color.parseColor(TENUE));
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setBackgroundColor(Color.TRANSPARENT);
        return b;
    }

    private int dp(int valor) {
        // Multiplies by the screen density and truncates. For example, 28dp at a density of 2.75
        // gives 77 pixels.
        float d = getResources().getDisplayMetrics().density;
        return (int) (valor * d);
    }

    private String primerRenglonDePila(Throwable e) {
        // Returns the first stack frame whose class is in this app's package, as "Class.method
        // (linea N)". It falls back to the top frame, or to an empty string when there is no
        // trace.
        StackTraceElement[] pila = e.getStackTrace();
        if (pila == null || pila.length == 0) return "";
        for (StackTraceElement linea : pila) {
            String c = linea.getClassName();
            if (c != null && c.startsWith("cl.bralevex.pedidos")) {
                return c + "." + linea.getMethodName() + " (linea " + linea.getLineNumber() + ")";
            }
        }
        return pila[0].toString();
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] resultados) {
        super.onRequestPermissionsResult(codigo, permisos, resultados);
        // Checks only the first result of request 100 and reacts only to a denial.
        if (codigo == 100 && resultados.length > 0 && resultados[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Sin camara no se pueden escanear codigos", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the scanner while it is open, go back in the page
        // history, return to the company picker when there is more than one company, and
        // otherwise use the default behavior.
        if (escaner != null && escaner.abierto()) { escaner.cerrar(); return; }
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        // Estando en la app: volver al selector de empresa en vez de cerrar,
        // solo si el usuario tiene varias empresas con que cambiar.
        if (web != null && empresas.length() > 1) {
            web = null;
            pantallaEmpresa();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the scanner whenever the activity leaves the foreground.
        if (escaner != null) escaner.cerrar();
    }

    @Override
    protected void onDestroy() {
        // Destroys the page's WebView before the activity itself is torn down.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}

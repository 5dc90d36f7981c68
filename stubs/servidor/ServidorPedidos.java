/*
 * STAND-IN for the app's order server, which can't be had on these machines. Written from the
 * app's own calls (MainActivity's post, getJson, TareaLogin, TareaEmpresa, TareaSesion,
 * cerrarSesion, pantallaWeb, inyectarEscaner, usarCodigo), with the JDK alone. Its users, their
 * companies and each company's products come from datos.txt beside it.
 *
 *   java stubs/servidor/ServidorPedidos.java PORT [DATA FILE]
 *
 * JSON calls under /api/app/ answer {ok:true, ...} or {ok:false, error}; the session is a cookie
 * named sesion. /pedidos/creador is the active company's order page: plain HTML with the scanner
 * button the app hooks, and the barcode search form the app fills in.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorPedidos {

    private static class Usuario {
        String email, clave;
        List<Integer> empresas = new ArrayList<>();
    }

    private static class Sesion {
        Usuario usuario;
        int codent;
    }

    private final Map<Integer, String> empresas = new LinkedHashMap<>();
    private final Map<String, Usuario> usuarios = new HashMap<>();
    /** Per company: barcode to product description. */
    private final Map<Integer, Map<String, String>> productos = new HashMap<>();
    private final Map<String, Sesion> sesiones = new ConcurrentHashMap<>();
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args[0]);
        Path datos = Paths.get(args.length > 1 ? args[1] : "stubs/servidor/datos.txt");
        iniciar(puerto, datos);
        System.out.println("Order server stand-in at http://localhost:" + puerto);
    }

    /** Starts a server on puerto (0 takes a free one) with the records of datos. */
    public static ServidorPedidos iniciar(int puerto, Path datos) throws IOException {
        return new ServidorPedidos(puerto, datos);
    }

    private ServidorPedidos(int puerto, Path datos) throws IOException {
        for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            if (linea.trim().isEmpty() || linea.startsWith("#")) continue;
            String[] c = linea.split("\\|", -1);
            if (c[0].equals("empresa")) {
                empresas.put(Integer.parseInt(c[1]), c[2]);
            } else if (c[0].equals("usuario")) {
                Usuario u = new Usuario();
                u.email = c[1];
                u.clave = c[2];
                for (String codent : c[3].split(",")) {
                    if (!codent.trim().isEmpty()) u.empresas.add(Integer.parseInt(codent.trim()));
                }
                usuarios.put(u.email, u);
            } else if (c[0].equals("producto")) {
                productos.computeIfAbsent(Integer.parseInt(c[1]), k -> new HashMap<>()).put(c[2], c[3]);
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        http.createContext("/api/app/login", manejador(this::login));
        http.createContext("/api/app/empresa", manejador(this::empresa));
        http.createContext("/api/app/sesion", manejador(this::sesion));
        http.createContext("/api/app/salir", manejador(this::salir));
        http.createContext("/pedidos/creador", manejador(this::creador));
        http.start();
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    public void detener() {
        http.stop(0);
    }

    // ================= CALLS =================

    private interface Accion {
        void atender(HttpExchange x) throws IOException;
    }

    private HttpHandler manejador(final Accion accion) {
        return new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                try {
                    accion.atender(x);
                } finally {
                    x.close();
                }
            }
        };
    }

    private void login(HttpExchange x) throws IOException {
        String cuerpo = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Usuario u = usuarios.get(campo(cuerpo, "email"));
        if (u == null || !u.clave.equals(campo(cuerpo, "password"))) {
            responder(x, 401, "application/json", error("Usuario o clave incorrectos"));
            return;
        }
        Sesion s = new Sesion();
        s.usuario = u;
        // A user with exactly one company gets it active at once.
        if (u.empresas.size() == 1) s.codent = u.empresas.get(0);
        String id = UUID.randomUUID().toString();
        sesiones.put(id, s);
        x.getResponseHeaders().add("Set-Cookie", "sesion=" + id + "; Path=/; HttpOnly");
        StringBuilder lista = new StringBuilder();
        for (int codent : u.empresas) {
            if (lista.length() > 0) lista.append(',');
            lista.append(empresaJson(codent));
        }
        responder(x, 200, "application/json",
                "{\"ok\":true,\"empresas\":[" + lista + "],\"activa\":" + s.codent + "}");
    }

    private void empresa(HttpExchange x) throws IOException {
        String cuerpo = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Sesion s = sesionDe(x);
        if (s == null) {
            responder(x, 401, "application/json", error("La sesion no es valida"));
            return;
        }
        String codent = campo(cuerpo, "codent");
        if (codent == null || !codent.matches("\\d+") || !s.usuario.empresas.contains(Integer.parseInt(codent))) {
            responder(x, 403, "application/json", error("Esa empresa no esta asignada a este usuario"));
            return;
        }
        s.codent = Integer.parseInt(codent);
        responder(x, 200, "application/json", "{\"ok\":true,\"empresa\":" + empresaJson(s.codent) + "}");
    }

    private void sesion(HttpExchange x) throws IOException {
        Sesion s = sesionDe(x);
        if (s == null) {
            responder(x, 401, "application/json", error("La sesion no es valida"));
            return;
        }
        String json = "{\"ok\":true,\"usuario\":{\"email\":" + texto(s.usuario.email) + "}";
        if (s.codent > 0) json += ",\"empresa\":" + empresaJson(s.codent);
        responder(x, 200, "application/json", json + "}");
    }

    private void salir(HttpExchange x) throws IOException {
        String id = idSesion(x);
        if (id != null) sesiones.remove(id);
        responder(x, 200, "application/json", "{\"ok\":true}");
    }

    private void creador(HttpExchange x) throws IOException {
        Sesion s = sesionDe(x);
        if (s == null || s.codent == 0) {
            responder(x, s == null ? 401 : 409, "text/html",
                    "<!DOCTYPE html><html><body><p>Sin sesion o sin empresa activa</p></body></html>");
            return;
        }
        String nombre = html(empresas.get(s.codent));
        String codigo = parametro(x.getRequestURI().getRawQuery(), "codigo_barras");
        String resultado = "";
        if (codigo != null) {
            String producto = productos.getOrDefault(s.codent, new HashMap<>()).get(codigo);
            resultado = producto != null
                    ? "<p id=\"resultado\">" + html(codigo) + ": " + html(producto) + "</p>"
                    : "<p id=\"resultado\">No se encontro el codigo " + html(codigo) + "</p>";
        }
        responder(x, 200, "text/html",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + nombre + "</title></head><body>"
                + "<h1>" + nombre + "</h1>"
                + "<button type=\"button\" data-bs-toggle=\"modal\" data-bs-target=\"#scannerModal\">Escanear</button>"
                + "<div id=\"scannerModal\" hidden>Escaner</div>"
                + "<form id=\"formBusquedaDirecta\" method=\"get\" action=\"/pedidos/creador\">"
                + "<input id=\"codigo_barras\" name=\"codigo_barras\" value=\"" + html(codigo == null ? "" : codigo) + "\">"
                + "<button type=\"submit\">Buscar</button></form>"
                + resultado + "</body></html>");
    }

    // ================= HELPERS =================

    private Sesion sesionDe(HttpExchange x) {
        String id = idSesion(x);
        return id == null ? null : sesiones.get(id);
    }

    private String idSesion(HttpExchange x) {
        for (String cabecera : x.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String galleta : cabecera.split(";")) {
                String g = galleta.trim();
                if (g.startsWith("sesion=")) return g.substring("sesion=".length());
            }
        }
        return null;
    }

    private String empresaJson(int codent) {
        return "{\"codent\":" + codent + ",\"nombre\":" + texto(empresas.get(codent)) + "}";
    }

    private static String error(String mensaje) {
        return "{\"ok\":false,\"error\":" + texto(mensaje) + "}";
    }

    /** A field of a flat JSON object, string or number, as text; null when missing. */
    private static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(nombre)
                + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        if (m.group(2) != null) return m.group(2);
        String s = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }

    private static String texto(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String parametro(String consulta, String nombre) {
        if (consulta == null) return null;
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0 && par.substring(0, igual).equals(nombre)) {
                return URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void responder(HttpExchange x, int estado, String tipo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        x.sendResponseHeaders(estado, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }
}

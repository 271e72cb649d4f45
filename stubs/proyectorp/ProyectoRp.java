// Stand-in for Proyecto RP, the PC program that the phone sends to (stubs/, see README): the endpoints that
// CameraService calls, plain HTTP with JSON bodies on this machine's loopback address, and the operator's
// actions typed one a line. It keeps and shows what the phones report; it receives no media.
package proyectorp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone first posts hola with its id. The latest pending phone to ask is the one that permitir
 * or rechazar decides, and only a permitted phone is given the clave; every other POST must carry
 * that clave or gets 401. estado stores reports for at most maximo phones and answers with the
 * operator's flags and the pedido counter, which pedido raises, as does activa si when the camera
 * was off. oferta stores an answer under a new number, and a GET to respuesta with that id and the
 * clave returns it. The answer keeps the offer's m= and mid lines, so the stub PeerConnection
 * accepts it.
 */
public class ProyectoRp {
    static final String AYUDA = "Órdenes: permitir | rechazar | activa si|no | receptor | aire si|no | lugar [NOMBRE]"
        + " | olvidar | pedido";

    /** The phones that said hola: id to "pendiente", "permitido" or "rechazado". */
    private final Map<String, String> hola = new ConcurrentHashMap<>();
    /** The last report of each phone that holds a place, by its telefono. */
    public final Map<String, JSONObject> informes = new ConcurrentHashMap<>();
    private final Map<Long, String> respuestas = new ConcurrentHashMap<>();
    private final HttpServer server;
    private volatile String clave = nuevaClave();
    private volatile String esperando;
    private volatile boolean activa, receptor, alAire;
    private volatile String lugar;
    private volatile long pedido = 1, ofertas;
    public volatile String oferta;
    public final int maximo = 4;

    public ProyectoRp(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String clave() { return clave; }

    public String enlace() { return "camrp://127.0.0.1:" + port() + "/?clave=" + clave; }

    public void stop() { server.stop(0); }

    private static String nuevaClave() { return UUID.randomUUID().toString().substring(0, 8); }

    /** One operator's action; answers what it did. */
    public synchronized String orden(String linea) {
        String[] p = linea.trim().split("\\s+", 2);
        String arg = p.length > 1 ? p[1].trim() : "";
        switch (p[0]) {
            case "permitir":
            case "rechazar":
                if (esperando == null) return "Ningún teléfono espera";
                hola.put(esperando, p[0].equals("permitir") ? "permitido" : "rechazado");
                esperando = null;
                return p[0].equals("permitir") ? "Permitido" : "Rechazado";
            case "activa":
                if (!activa && arg.equals("si")) pedido++;
                activa = arg.equals("si");
                return "Cámara " + (activa ? "encendida" : "apagada") + " en la Salida a OBS";
            case "receptor":
                receptor = true;
                return "Receptor añadido";
            case "aire":
                alAire = arg.equals("si");
                return alAire ? "Al aire" : "Fuera del aire";
            case "lugar":
                lugar = arg.isEmpty() ? null : arg;
                return "Lugar: " + (lugar == null ? "ninguno" : lugar);
            case "olvidar":
                clave = nuevaClave();
                informes.clear();
                return "Clave nueva; enlace: " + enlace();
            case "pedido":
                pedido++;
                return "Pedido " + pedido;
            default:
                return AYUDA;
        }
    }

    private void atender(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        JSONObject r = new JSONObject();
        int code = 200;
        try {
            JSONObject in = x.getRequestMethod().equals("POST")
                ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            synchronized (this) {
                if (path.equals("/ping")) {
                    r.put("app", "obdevel");
                } else if (path.equals("/camrp/hola") && in != null) {
                    String id = in.getString("id");
                    String estado = hola.computeIfAbsent(id, k -> "pendiente");
                    if (estado.equals("pendiente") && !id.equals(esperando)) {
                        esperando = id;
                        System.out.println("«" + in.optString("nombre") + "» pide permiso: permitir o rechazar");
                    }
                    r.put("estado", estado);
                    if (estado.equals("permitido")) r.put("clave", clave);
                } else if (in != null && !clave.equals(in.optString("clave"))) {
                    code = 401;
                } else if (path.equals("/camrp/estado") && in != null) {
                    String tel = in.getString("telefono");
                    boolean lleno = !informes.containsKey(tel) && informes.size() >= maximo;
                    JSONObject antes = lleno ? in : informes.put(tel, in);
                    if (antes == null || !antes.toString().equals(in.toString())) System.out.println("Informe: " + in);
                    r.put("activa", activa).put("receptor", receptor).put("al_aire", alAire)
                        .put("lugar", lugar == null ? JSONObject.NULL : lugar).put("lleno", lleno)
                        .put("maximo", maximo).put("pedido", pedido);
                } else if (path.equals("/camrp/oferta") && in != null) {
                    oferta = in.getString("sdp");
                    respuestas.put(++ofertas, responder(oferta));
                    r.put("id", ofertas);
                    System.out.println("Oferta " + ofertas + " para el pedido " + in.optLong("pedido"));
                } else if (path.equals("/camrp/respuesta")) {
                    Map<String, String> q = new HashMap<>();
                    for (String kv : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
                        String[] p = kv.split("=", 2);
                        if (p.length == 2) q.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
                    }
                    String sdp = respuestas.get(Long.parseLong(q.getOrDefault("id", "0")));
                    if (!clave.equals(q.get("clave"))) code = 401;
                    else if (sdp == null) code = 404;
                    else r.put("sdp", sdp);
                } else {
                    code = 404;
                }
            }
        } catch (JSONException | NumberFormatException e) {
            code = 400;
        }
        byte[] body = r.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }

    /** The answer to an offer: each of its sections accepted, receive-only. */
    static String responder(String oferta) {
        StringBuilder sb = new StringBuilder();
        for (String l : oferta.split("\r?\n")) {
            if (l.startsWith("o=")) l = "o=- 1 2 IN IP4 127.0.0.1";
            else if (l.equals("a=sendonly") || l.equals("a=sendrecv")) l = "a=recvonly";
            else if (l.startsWith("a=msid:")) continue;
            sb.append(l).append("\r\n");
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        ProyectoRp pc = new ProyectoRp(Integer.getInteger("puerto", 8899));
        System.out.println("Proyecto RP (stand-in) en 127.0.0.1:" + pc.port() + ". Enlace para emparejar: " + pc.enlace());
        System.out.println(AYUDA);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = in.readLine()) != null; ) if (!linea.isBlank()) System.out.println(pc.orden(linea));
        pc.stop();
    }
}

/*
 * Stand-in for the company's central and for Google's Directions/Geocoding pages: neither can be
 * reached here, and the app needs both to log in and work. One program, on 127.0.0.1 only:
 * - MQTT push on 1885 (embedded moquette broker: the user/password MqttServiceTest sends, or none).
 *   The app publishes MQTTSender's JSON on "<topic>/servidor"; answers go to "<topic>/<imei>".
 * - UDP on 5010 (-Dcentral.udp): EnviarMensaje's "imei#text#type#sent#queued" and Apagado's "56,00".
 * - HTTP (80) and HTTPS (443): the pages the app calls, each answer computed from the request.
 * Everything the app sends is printed as "<imei> <msg>"; a console line "<imei> <msg>" (or send())
 * sends a central message to that driver, by the way it last spoke (MQTT topic, else UDP to 5011).
 * Data (-Dcentral.dir, default stubs/): choferes.txt (login, profile), topics.txt (getTopic.php),
 * audios/ (passenger audios); uploads go to target/central/uploads/.
 *
 * The app reaches it through -Djdk.net.hosts.file=stubs/hosts (every host it names -> 127.0.0.1)
 * and -Djavax.net.ssl.trustStore=stubs/central.jks (password changeit), the same PKCS12 file whose
 * self-signed certificate this program serves. Remade with:
 *   rm -f stubs/central.jks
 *   keytool -genkeypair -keystore stubs/central.jks -storetype PKCS12 -storepass changeit \
 *     -keypass changeit -alias central -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=central stand-in" \
 *     -ext "SAN=dns:sms.example,dns:pagos.example,dns:audios.remis.example,dns:audios.example,dns:app.servidor.example,dns:www.remisapp.example,dns:maps.googleapis.com,dns:push.example,dns:app.example,ip:127.0.0.1"
 * Run (as root, for ports 80/443): java -cp <test classpath> -Djdk.net.hosts.file=stubs/hosts central.Central
 */

package central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The central stand-in; see the comment at the top. */
public class Central {
    private static final String LOCAL = "127.0.0.1";
    private static final int PUERTO_MQTT = 1885;
    private static final String USUARIO_MQTT = "taxisatelital_cel";
    private static final String CLAVE_MQTT = "PASSWORD_PLACEHOLDER";
    /** The app's answers to the central's own messages (ProcessMessages): printed, not answered. */
    private static final Set<String> ACUSES = Set.of("2", "5", "8", "9", "10", "11", "24", "66", "203", "204", "205");

    private static Central instancia;

    private final File dir = new File(System.getProperty("central.dir", "stubs"));
    private final File subidas = new File("target/central/uploads");
    private final int puertoUdp = Integer.getInteger("central.udp", 5010);
    private final int puertoUdpApp = Integer.getInteger("central.udpRespuesta", 5011);
    private final SecureRandom azar = new SecureRandom();

    private Server broker;
    private DatagramSocket udp;
    private HttpServer http;
    private HttpsServer https;

    private final List<String> recibidos = new ArrayList<>();
    private final Set<Integer> devueltos = new HashSet<>();
    /** imei -> MQTT topic (String) or the address its UDP came from. */
    private final Map<String, Object> destinos = new ConcurrentHashMap<>();
    /** dni -> {email, uuid} of the Google account last offered on cuentaNew.php. */
    private final Map<String, String[]> cuentas = new ConcurrentHashMap<>();
    private volatile String ultimoSms = "";
    /** path -> forms (query, url-encoded body or multipart parts) of the HTTP(S) requests to it, oldest first. */
    private final Map<String, List<Map<String, String>>> paginas = new ConcurrentHashMap<>();
    private volatile String ultimoCodigo = "";

    /** Starts broker, UDP, HTTP and HTTPS once; later calls return the same instance. */
    public static synchronized Central start() {
        if (instancia == null) {
            Central c = new Central();
            try {
                c.iniciar();
            } catch (Exception e) {
                c.stop();
                throw new IllegalStateException("central: " + e, e);
            }
            instancia = c;
        }
        return instancia;
    }

    public synchronized void stop() {
        if (broker != null) broker.stopServer();
        if (udp != null) udp.close();
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        broker = null;
        synchronized (Central.class) {
            if (instancia == this) instancia = null;
        }
    }

    /** Everything the app sent so far, as "<imei> <msg>" lines. */
    public List<String> received() {
        synchronized (recibidos) {
            return new ArrayList<>(recibidos);
        }
    }

    /**
     * Waits for a message from the app (MQTT or UDP) that starts with prefix and was not returned
     * by an earlier call; returns the message (without the imei), or null after timeoutMs.
     */
    public String awaitReceived(String prefix, long timeoutMs) throws InterruptedException {
        long fin = System.currentTimeMillis() + timeoutMs;
        synchronized (recibidos) {
            while (true) {
                for (int i = 0; i < recibidos.size(); i++) {
                    String msg = recibidos.get(i).substring(recibidos.get(i).indexOf(' ') + 1);
                    if (msg.startsWith(prefix) && devueltos.add(i)) return msg;
                }
                long falta = fin - System.currentTimeMillis();
                if (falta <= 0) return null;
                recibidos.wait(falta);
            }
        }
    }

    /** Marks everything received so far as returned: awaitReceived then waits for what comes next. */
    public void skipReceived() {
        synchronized (recibidos) {
            for (int i = 0; i < recibidos.size(); i++) devueltos.add(i);
        }
    }

    /** The code in the last SMS the central would have sent, and that SMS's text. */
    public String lastSmsCode() {
        return ultimoCodigo;
    }

    public String lastSms() {
        return ultimoSms;
    }

    /**
     * The forms of the HTTP(S) requests to that path so far (e.g. "/chofer/actualizarTelefono.php");
     * "http:" before the path: those that came in clear, by plain HTTP.
     */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> l = paginas.getOrDefault(path, Collections.emptyList());
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    /** Sends a central message to the driver: on "<topic>/<imei>", or by UDP if it only spoke UDP. */
    public void send(String imei, String mensaje) {
        Object destino = destinos.get(imei);
        System.out.println("-> " + imei + " " + mensaje);
        try {
            if (destino instanceof InetAddress) {
                byte[] b = mensaje.getBytes("ISO-8859-15");
                try (DatagramSocket s = new DatagramSocket()) {
                    s.send(new DatagramPacket(b, b.length, (InetAddress) destino, puertoUdpApp));
                }
            } else if (destino != null) {
                broker.internalPublish(MqttMessageBuilders.publish().topicName(destino + "/" + imei)
                        .retained(false).qos(MqttQoS.AT_LEAST_ONCE)
                        .payload(Unpooled.copiedBuffer(mensaje.getBytes(StandardCharsets.UTF_8))).build(), "central");
            } else {
                log("no topic for " + imei + " yet: it has sent nothing");
            }
        } catch (Exception e) {
            log("send " + imei + ": " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        Central c = start();
        log("MQTT " + LOCAL + ":" + PUERTO_MQTT + ", UDP " + c.puertoUdp + ", HTTP 80, HTTPS 443. Type '<imei> <message>'.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        while ((linea = in.readLine()) != null) {
            linea = linea.trim();
            int i = linea.indexOf(' ');
            if (i > 0) c.send(linea.substring(0, i), linea.substring(i + 1).trim());
            else if (!linea.isEmpty()) log("format: <imei> <message>");
        }
        c.stop();
    }

    private void iniciar() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", LOCAL);
        p.setProperty("port", "" + PUERTO_MQTT);
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new Escucha()), null,
                (cliente, usuario, clave) -> {
                    boolean ok = USUARIO_MQTT.equals(usuario) && clave != null
                            && CLAVE_MQTT.equals(new String(clave, StandardCharsets.UTF_8));
                    if (!ok) log("MQTT refused " + cliente + " (user " + usuario + ")");
                    return ok;
                }, new PermitAllAuthorizatorPolicy());

        udp = new DatagramSocket(new InetSocketAddress(LOCAL, puertoUdp));
        Thread t = new Thread(this::escucharUdp, "central-udp");
        t.setDaemon(true);
        t.start();

        http = HttpServer.create(new InetSocketAddress(LOCAL, 80), 0);
        http.createContext("/", this::pagina);
        http.start();
        char[] clave = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "central.jks"))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(LOCAL, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::pagina);
        https.start();
    }

    /** Reads the app's publishes on "<topic>/servidor". */
    private class Escucha extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "central";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            log("MQTT " + error);
        }

        /** A client listening on "<topic>/<imei>" can be sent to before it publishes. */
        @Override
        public void onSubscribe(InterceptSubscribeMessage m) {
            int i = m.getTopicFilter().lastIndexOf('/');
            if (i > 0) destinos.put(m.getTopicFilter().substring(i + 1), m.getTopicFilter().substring(0, i));
        }

        @Override
        public void onPublish(InterceptPublishMessage m) {
            try {
                String topico = m.getTopicName();
                if (topico.endsWith("/servidor")) {
                    String json = m.getPayload().toString(StandardCharsets.UTF_8);
                    String imei = campoJson(json, "imei");
                    destinos.put(imei, topico.substring(0, topico.length() - "/servidor".length()));
                    recibir(imei, campoJson(json, "msg"));
                } else {
                    recibir("-", topico + " " + m.getPayload().toString(StandardCharsets.UTF_8));
                }
            } finally {
                super.onPublish(m); // releases the payload
            }
        }
    }

    private void escucharUdp() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            String texto = new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
            String[] c = texto.split("#", -1);
            if (c.length >= 2) {
                destinos.putIfAbsent(c[0], p.getAddress()); // MQTT, when used, wins
                recibir(c[0], c[1]);
            } else {
                recibir("-", texto); // Apagado's "56,00" carries no imei
            }
        }
    }

    private void recibir(String imei, String msg) {
        String linea = imei + " " + msg;
        System.out.println(linea);
        synchronized (recibidos) {
            recibidos.add(linea);
            recibidos.notifyAll();
        }
        String respuesta = responder(msg);
        if (respuesta != null && !imei.equals("-")) send(imei, respuesta);
    }

    /**
     * Login and logout are answered; the app's answers to the central's messages are only
     * printed; anything else gets "4" (no action), the reply MqttServiceTest counts against the
     * messages it sent waiting for one (two unanswered ones make it drop the connection).
     */
    private String responder(String msg) {
        String[] m = msg.split(",", -1);
        if (m[0].equals("201")) return login(m);
        if (msg.equals("28")) return "881,28";
        if (ACUSES.contains(m[0]) || msg.equals("301,Recibido") || msg.equals("301,Leido")
                || ((m[0].equals("3") || m[0].equals("81")) && m.length > 1 && m[1].equals("0"))) return null;
        return "4";
    }

    /** "201,<usuario>,<clave>,<licencia>,<chofer>,<patente>"; no clave but a licencia = QR login. */
    private String login(String[] m) {
        String usuario = m.length > 1 ? m[1] : "", clave = m.length > 2 ? m[2] : "", licencia = m.length > 3 ? m[3] : "";
        boolean qr = clave.isEmpty() && !licencia.isEmpty();
        String[] chofer = buscarChofer(qr ? 2 : 0, qr ? licencia : usuario);
        if (chofer == null) return qr ? "201,Licencia inexistente" : "201,Usuario inexistente";
        if (!qr && (clave.isEmpty() || !clave.equals(chofer[1]))) return "201,Clave incorrecta";
        return "201,ok";
    }

    /** The line of choferes.txt (usuario,clave,licencia,nombre) whose field i is valor. */
    private String[] buscarChofer(int i, String valor) {
        if (valor.isEmpty()) return null;
        for (String[] c : datos("choferes.txt", 4)) {
            if (c[i].equals(valor)) return c;
        }
        return null;
    }

    private List<String[]> datos(String archivo, int campos) {
        List<String[]> filas = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(new File(dir, archivo).toPath(), StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty() && !l.startsWith("#")) filas.add(Arrays.copyOf(l.split(",", -1), campos));
            }
        } catch (IOException e) {
            log(archivo + ": " + e);
        }
        for (String[] f : filas) for (int i = 0; i < campos; i++) if (f[i] == null) f[i] = "";
        return filas;
    }

    // ---------------------------------------------------------------- HTTP(S)

    private void pagina(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> f = formulario(ex.getRequestURI().getRawQuery());
            if (tipo.startsWith("application/x-www-form-urlencoded")) f.putAll(formulario(new String(cuerpo, StandardCharsets.ISO_8859_1)));
            log(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ruta + " " + (tipo.startsWith("multipart") ? "(multipart)" : f));
            paginas.computeIfAbsent(ruta, k -> Collections.synchronizedList(new ArrayList<>())).add(f);
            if (!(ex instanceof HttpsExchange)) paginas.computeIfAbsent("http:" + ruta, k -> Collections.synchronizedList(new ArrayList<>())).add(f);
            if (ruta.equals("/push/getTopic.php")) {
                String[] t = null;
                for (String[] fila : datos("topics.txt", 4)) {
                    if (fila[0].equals(f.getOrDefault("imei", "")) || (t == null && fila[0].equals("*"))) t = fila;
                }
                if (t == null) t = new String[]{"", "", "", ""};
                responder(ex, 200, "application/json", "{\"topico\":\"" + js(t[1]) + "\",\"nombreempresa\":\"" + js(t[2]) + "\",\"idmovil\":\"" + js(t[3]) + "\"}");
            } else if (ruta.equals("/chofer/SmsValidar.php")) {
                ultimoCodigo = String.valueOf(1000 + azar.nextInt(9000));
                ultimoSms = "Tu codigo de Movitaxichofer es " + ultimoCodigo;
                log("SMS to " + f.get("NroTelefonoContacto") + ": \"" + ultimoSms + "\" (app hash " + f.get("andtoken") + ")");
                responder(ex, 200, "text/plain", ultimoCodigo);
            } else if (ruta.equals("/mercadopago/chofer_recibio_notificacion.php")) {
                log("payment received: trip " + f.get("id_viaje") + ", car " + f.get("nro"));
                responder(ex, 200, "text/plain", "ok");
            } else if (ruta.equals("/AudioChofer.php") || ruta.equals("/chofer/FotoChofer.php")) {
                subida(ex, tipo, cuerpo, ruta.endsWith("FotoChofer.php"), f);
            } else if (ruta.startsWith("/audios/")) {
                File a = new File(dir, "audios/" + new File(ruta.substring(8)).getName());
                if (a.isFile()) responder(ex, 200, "audio/ogg", Files.readAllBytes(a.toPath()));
                else responder(ex, 404, "text/plain", "no audio " + a.getName());
            } else if (ruta.equals("/chofer/perfil.php")) {
                perfil(ex, f);
            } else if (ruta.equals("/chofer/actualizarTelefono.php")) {
                log("driver " + f.get("dni") + " validated phone " + f.get("telefono"));
                responder(ex, 200, "text/plain", "ok");
            } else if (ruta.equals("/chofer/cuentaNew.php")) {
                cuenta(ex, f);
            } else if (ruta.startsWith("/terms")) {
                responder(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>Terminos y condiciones</title></head><body>"
                        + "<h3>Terminos y condiciones</h3><p>Servicio de prueba de " + html(ex.getRequestHeaders().getFirst("Host"))
                        + ": la central de prueba recibe la ubicacion del chofer solo para ofrecerle viajes.</p>"
                        + "<p><a href=\"https://exitme\">Volver</a></p></body></html>");
            } else if (ruta.equals("/maps/api/directions/xml")) {
                direcciones(ex, f);
            } else if (ruta.equals("/maps/api/geocode/json")) {
                double[] p = punto(f.get("latlng"));
                responder(ex, 200, "application/json", p == null ? "{\"results\":[],\"status\":\"INVALID_REQUEST\"}"
                        : "{\"results\":[{\"formatted_address\":\"" + direccion(p) + ", Argentina\",\"types\":[\"street_address\"],"
                        + "\"geometry\":{\"location\":{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "},\"location_type\":\"ROOFTOP\"}}],\"status\":\"OK\"}");
            } else {
                responder(ex, 404, "text/plain", "not found: " + ruta);
            }
        } catch (Exception e) {
            log("HTTP " + e);
            responder(ex, 500, "text/plain", e.toString());
        }
    }

    /** Stores the multipart upload (AudioChofer.php, FotoChofer.php: the part "archivo"). */
    private void subida(HttpExchange ex, String tipo, byte[] cuerpo, boolean foto, Map<String, String> form) throws IOException {
        String limite = "\r\n--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "");
        String t = "\r\n" + new String(cuerpo, StandardCharsets.ISO_8859_1);
        Map<String, String> campos = new LinkedHashMap<>();
        int i = t.indexOf(limite);
        while (i >= 0 && !t.startsWith("--", i + limite.length())) {
            int cab = t.indexOf("\r\n\r\n", i + limite.length());
            int fin = t.indexOf(limite, cab);
            if (cab < 0 || fin < 0) break;
            String cabeceras = t.substring(i + limite.length(), cab);
            String nombre = atributo(cabeceras, "name"), archivo = atributo(cabeceras, "filename");
            byte[] valor = Arrays.copyOfRange(cuerpo, cab + 4 - 2, fin - 2); // t has 2 more chars in front
            if (archivo == null) {
                campos.put(nombre, new String(valor, StandardCharsets.UTF_8));
            } else {
                File destino = foto ? new File(subidas, "fotos/" + new File(campos.getOrDefault("dni", "") + ".png").getName())
                        : new File(subidas, new File(archivo).getName());
                destino.getParentFile().mkdirs();
                Files.write(destino.toPath(), valor);
                campos.put(nombre, destino.getPath() + " (" + valor.length + " bytes)");
            }
            i = fin;
        }
        form.putAll(campos); // requests(path) shows the parts too
        log("upload " + ex.getRequestURI().getPath() + " " + campos);
        responder(ex, 200, "text/plain", "ok");
    }

    /** perfil.php: name from choferes.txt (by dni, else licencia), photo last uploaded, Google account. */
    private void perfil(HttpExchange ex, Map<String, String> f) throws IOException {
        String dni = f.getOrDefault("dni", "");
        String[] c = buscarChofer(0, dni);
        if (c == null) c = buscarChofer(2, f.getOrDefault("licencia", ""));
        File foto = new File(subidas, "fotos/" + new File(dni + ".png").getName());
        String[] cuenta = cuentas.getOrDefault(dni, new String[]{"", ""});
        responder(ex, 200, "application/json", "{\"nombre\":\"" + js(c == null ? "" : c[3]) + "\",\"foto\":\""
                + (foto.isFile() ? Base64.getEncoder().encodeToString(Files.readAllBytes(foto.toPath())) : "")
                + "\",\"google\":\"" + js(cuenta[0]) + "\",\"googleuuid\":\"" + js(cuenta[1]) + "\"}");
    }

    /** cuentaNew.php: offers to link the Google account; "Vincular" is the https://guardaruuid link Webview handles. */
    private void cuenta(HttpExchange ex, Map<String, String> f) throws IOException {
        String dni = f.getOrDefault("dni", ""), email = f.getOrDefault("email", ""), uuid = f.getOrDefault("uuid", "");
        cuentas.put(dni, new String[]{email, uuid});
        log("driver " + dni + " links Google account " + email + " (" + uuid + ")" + ("true".equals(f.get("guardado")) ? ", replacing the old one" : ""));
        responder(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>Vincular cuenta</title></head><body>"
                + "<h3>Vincular cuenta de Google</h3><p>Chofer: " + html(dni) + "</p><p>Cuenta: " + html(email) + "</p>"
                + "<p>Telefono: " + html(f.getOrDefault("telefono", "")) + "</p>"
                + "<p><a id=\"vincular\" href=\"https://guardaruuid?uuid=" + html(uuid) + "\">Vincular</a></p>"
                + "<p><a id=\"cancelar\" href=\"https://exitme\">Cancelar</a></p></body></html>");
    }

    /** Directions XML: a straight route from origin to destination, encoded as Google encodes polylines. */
    private void direcciones(HttpExchange ex, Map<String, String> f) throws IOException {
        double[] a = punto(f.get("origin")), b = punto(f.get("destination"));
        if (a == null || b == null) {
            responder(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>NOT_FOUND</status></DirectionsResponse>");
            return;
        }
        long metros = Math.round(distancia(a, b));
        long segundos = Math.round(metros / (30 / 3.6)); // 30 km/h
        String puntos = polilinea(a, b);
        String tramo = "<duration><value>" + segundos + "</value><text>" + Math.max(1, segundos / 60) + " mins</text></duration>"
                + "<distance><value>" + metros + "</value><text>" + String.format(Locale.US, "%.1f km", metros / 1000.0) + "</text></distance>"
                + "<start_location>" + latLng(a) + "</start_location><end_location>" + latLng(b) + "</end_location>";
        responder(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status><route>"
                + "<summary>" + direccion(a) + "</summary><leg><step><travel_mode>" + html(f.getOrDefault("mode", "driving").toUpperCase(Locale.US))
                + "</travel_mode>" + tramo + "<polyline><points>" + puntos + "</points></polyline>"
                + "<html_instructions>Ir hasta " + direccion(b) + "</html_instructions></step>" + tramo
                + "<start_address>" + direccion(a) + "</start_address><end_address>" + direccion(b) + "</end_address></leg>"
                + "<overview_polyline><points>" + puntos + "</points></overview_polyline>"
                + "<bounds><southwest>" + latLng(new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1])}) + "</southwest>"
                + "<northeast>" + latLng(new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1])}) + "</northeast></bounds>"
                + "</route></DirectionsResponse>");
    }

    /** Google's encoded polyline of the given points (1e-5 degrees, deltas, 5-bit chunks + 63). */
    static String polilinea(double[]... puntos) {
        StringBuilder sb = new StringBuilder();
        long lat0 = 0, lng0 = 0;
        for (double[] p : puntos) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lat0, lng - lng0}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lat0 = lat;
            lng0 = lng;
        }
        return sb.toString();
    }

    private static double distancia(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** "lat,lng" -> {lat, lng}, or null. */
    private static double[] punto(String s) {
        try {
            String[] c = s.split(",");
            return new double[]{Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    /** A street-like name for a point (no commas: Mapa keeps the text before the first one). */
    private static String direccion(double[] p) {
        return String.format(Locale.US, "Lat %.5f Lng %.5f", p[0], p[1]);
    }

    private static String latLng(double[] p) {
        return "<lat>" + p[0] + "</lat><lng>" + p[1] + "</lng>";
    }

    // ---------------------------------------------------------------- helpers

    private static void responder(HttpExchange ex, int codigo, String tipo, String cuerpo) throws IOException {
        responder(ex, codigo, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }

    private static Map<String, String> formulario(String s) {
        Map<String, String> f = new LinkedHashMap<>();
        if (s == null) return f;
        for (String par : s.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) f.put(decodificar(par.substring(0, i)), decodificar(par.substring(i + 1)));
        }
        return f;
    }

    private static String decodificar(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String campoJson(String json, String campo) {
        Matcher m = Pattern.compile("\"" + campo + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "-";
    }

    private static String atributo(String cabeceras, String nombre) {
        Matcher m = Pattern.compile("[; ]" + nombre + "=\"([^\"]*)\"").matcher(cabeceras);
        return m.find() ? m.group(1) : null;
    }

    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void log(String s) {
        System.out.println("[central] " + s);
    }
}

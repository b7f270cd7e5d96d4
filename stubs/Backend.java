// Backend stand-in: a small working replacement, JDK only, for the app's server at
// https://backend.example/negocios_locales, written from the app's calls: the catalog, uploads and
// the live-update event stream. It is not the real server.
// Start it with `java stubs/Backend.java stubs/data.tsv` once the build has made target/backend.p12
// (its key, made with keytool); stubs/hosts points backend.example at 127.0.0.1 (see README).
// The data file is read again on every request, so a change to it shows at once.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String EXPIRED = "{\"ok\":false,\"mensaje\":\"Tu sesión expiró. Inicia sesión de nuevo.\"}";

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/data.tsv");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/backend.p12"))) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/negocios_locales/api/v1/index.php", exchange -> {
            try (exchange) { api(exchange, read(Files.readString(data))); }
        });
        server.createContext("/negocios_locales/api/events.php", exchange -> {
            try (exchange) { events(exchange, data); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        server.start();
        System.out.println("Backend stand-in listening on https://backend.example/negocios_locales");
    }

    /** The data file: a line "# name" opens a table, whose next line names its tab-separated columns. */
    static Map<String, List<Map<String, String>>> read(String text) {
        Map<String, List<Map<String, String>>> tables = new HashMap<>();
        List<Map<String, String>> rows = null;
        String[] columns = null;
        for (String line : text.split("\n")) {
            if (line.isBlank()) continue;
            if (line.startsWith("# ")) { tables.put(line.substring(2).trim(), rows = new ArrayList<>()); columns = null; continue; }
            String[] cells = line.split("\t", -1);
            if (columns == null) { columns = cells; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            // An empty cell leaves its key out, as a business without coordinates has none.
            for (int i = 0; i < columns.length && i < cells.length; i++) if (!cells[i].isEmpty()) row.put(columns[i], cells[i]);
            rows.add(row);
        }
        return tables;
    }

    static void api(HttpExchange exchange, Map<String, List<Map<String, String>>> data) throws IOException {
        Map<String, String> query = query(exchange);
        String action = query.getOrDefault("action", "");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (exchange.getRequestMethod().equals("GET") && action.equals("negocios")) {
            String text = query.getOrDefault("q", "").toLowerCase();
            List<String> businesses = data.get("negocios").stream()
                .filter(b -> matches(b, query, "provincia") && matches(b, query, "municipio") && matches(b, query, "categoria"))
                .filter(b -> (b.getOrDefault("nombre", "") + "\n" + b.getOrDefault("descripcion", "")).toLowerCase().contains(text))
                .map(Backend::json).collect(Collectors.toList());
            String body = "{\"ok\":true,\"negocios\":[" + String.join(",", businesses) + "]}";
            if (sha256(body).equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) exchange.sendResponseHeaders(304, -1);
            else send(exchange, 200, body);
        } else if (exchange.getRequestMethod().equals("POST") && type != null && type.startsWith("multipart/form-data")) {
            if (!accepted(exchange, data)) { send(exchange, 401, EXPIRED); return; }
            upload(exchange, action.equals("perfil-foto") ? "foto" : "comprobante", type.substring(type.indexOf("boundary=") + 9));
        } else {
            send(exchange, 404, "{\"ok\":false,\"mensaje\":" + quote("Acción desconocida: " + action) + "}");
        }
    }

    /**
     * The live state, as a snapshot or as an event stream that sends it when it opens (unless the
     * client already has that revision) and whenever the data file changes, with a comment line
     * at least every 15 seconds so that the client's 28-second read timeout never fires.
     */
    static void events(HttpExchange exchange, Path file) throws IOException, InterruptedException {
        Map<String, String> query = query(exchange);
        String opened = Files.readString(file);
        boolean allowed = exchange.getRequestHeaders().containsKey("Authorization")
            ? accepted(exchange, read(opened)) : "cliente".equals(query.get("role"));
        if (!allowed) { send(exchange, 401, EXPIRED); return; }
        int after = Integer.parseInt(query.getOrDefault("after", "-1"));
        if ("snapshot".equals(query.get("mode"))) { send(exchange, 200, state(opened, after)); return; }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String sent = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        long written = System.currentTimeMillis();
        while (true) {
            String text = Files.readString(file), revision = sha256(text);
            if (!revision.equals(sent)) {
                sent = revision;
                out.write(("event: state\ndata: " + state(text, after) + "\n\n").getBytes(StandardCharsets.UTF_8));
            } else if (System.currentTimeMillis() - written > 15_000) {
                out.write(": sigue abierto\n\n".getBytes(StandardCharsets.UTF_8));
            } else { Thread.sleep(200); continue; }
            out.flush();
            written = System.currentTimeMillis();
        }
    }

    /** The revision is the SHA-256 of the data; the cursor is the highest notification id. */
    static String state(String text, int after) {
        List<Map<String, String>> notifications = read(text).get("notificaciones");
        int cursor = notifications.stream().mapToInt(n -> Integer.parseInt(n.get("id"))).max().orElse(0);
        String items = notifications.stream().filter(n -> Integer.parseInt(n.get("id")) > after).map(Backend::json).collect(Collectors.joining(","));
        return "{\"revision\":\"" + sha256(text) + "\",\"notification_cursor\":" + cursor + ",\"notifications\":[" + items + "]}";
    }

    /** Stores the part named field under target/uploads and answers its stored name and size. */
    static void upload(HttpExchange exchange, String field, String boundary) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0) continue;
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part.substring(0, start));
            Matcher file = Pattern.compile("filename=\"([^\"/\\\\]*)\"").matcher(part.substring(0, start));
            if (!name.find() || !name.group(1).equals(field) || !file.find()) continue;
            byte[] content = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String stored = System.currentTimeMillis() + "-" + field + "-" + file.group(1);
            Files.createDirectories(Path.of("target/uploads"));
            Files.write(Path.of("target/uploads", stored), content);
            send(exchange, 200, "{\"ok\":true,\"campo\":\"" + field + "\",\"archivo\":" + quote(stored) + ",\"bytes\":" + content.length + "}");
            return;
        }
        send(exchange, 400, "{\"ok\":false,\"mensaje\":\"Falta el archivo '" + field + "'.\"}");
    }

    static boolean accepted(HttpExchange exchange, Map<String, List<Map<String, String>>> data) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && data.get("tokens").stream().anyMatch(t -> header.equals("Bearer " + t.get("token")));
    }

    static boolean matches(Map<String, String> business, Map<String, String> query, String key) {
        String wanted = query.getOrDefault(key, "");
        return wanted.isEmpty() || wanted.equalsIgnoreCase(business.get(key));
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Numbers and booleans go as JSON literals, every other cell as a string. */
    static String json(Map<String, String> row) {
        return row.entrySet().stream()
            .map(e -> quote(e.getKey()) + ":" + (e.getValue().matches("-?(0|[1-9]\\d*)(\\.\\d+)?|true|false") ? e.getValue() : quote(e.getValue())))
            .collect(Collectors.joining(",", "{", "}"));
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

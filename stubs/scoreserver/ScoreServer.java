/*
 * Stand-in for the game's online score server (jellysquad.example) -- NOT the real server.
 * It keeps in memory only what it is sent (no canned rows) and answers from it:
 *   GET  /selectPag.php?pagina=P&gamecode=C&gamemode=M&difficulty=D  -> [{"user":..,"level":..,"score":..,"stars":..},..]
 *   POST /detpaginacion.php (form: gamecode, gamemode, difficulty)   -> {"total_pags":"N"}
 *   GET  /insertScore.php?level=..&gamecode=..&gamemode=..&difficulty=..&user=..&score=..&stars=..&check=..
 *                                                                      -> {"msg":"..."}
 * Every response is one line of UTF-8 JSON; any other path gives 404 with an empty body.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ScoreServer {

    private static final int PAGE_SIZE = 10;

    /** One stored score; the filter fields are kept in canonical integer form. */
    private record Row(String user, int level, int score, int stars, String gamecode, String gamemode, String difficulty) { }

    private final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final ExecutorService executor;

    private ScoreServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts an HTTPS server on 127.0.0.1:port with the key in the given PKCS12 keystore. */
    public static ScoreServer start(int port, File keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "score-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        ScoreServer s = new ScoreServer(https, pool);
        https.createContext("/", s::handle);
        https.setExecutor(pool);
        https.start();
        return s;
    }

    /** Stops the server immediately. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Number of stored rows. */
    public int count() {
        return rows.size();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/selectPag.php" -> send(ex, 200, selectPage(q));
                case "/detpaginacion.php" -> {
                    q.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    int pages = (matching(q).size() + PAGE_SIZE - 1) / PAGE_SIZE;
                    send(ex, 200, "{\"total_pags\":" + str(Integer.toString(pages)) + "}");
                }
                case "/insertScore.php" -> send(ex, 200, "{\"msg\":" + str(insert(q)) + "}");
                default -> send(ex, 404, null);
            }
        }
    }

    /** Rows matching gamecode, gamemode and difficulty, best score first (stable: earlier first on ties). */
    private List<Row> matching(Map<String, String> q) {
        String c = canon(q.get("gamecode")), m = canon(q.get("gamemode")), d = canon(q.get("difficulty"));
        List<Row> out = new ArrayList<>();
        synchronized (rows) {
            for (Row r : rows) {
                if (r.gamecode.equals(c) && r.gamemode.equals(m) && r.difficulty.equals(d)) {
                    out.add(r);
                }
            }
        }
        out.sort(Comparator.comparingInt(Row::score).reversed());
        return out;
    }

    private String selectPage(Map<String, String> q) {
        Integer p = toInt(q.get("pagina"));
        int page = (p == null || p < 1) ? 1 : p;
        List<Row> all = matching(q);
        StringBuilder sb = new StringBuilder("[");
        long from = (long) (page - 1) * PAGE_SIZE;
        for (long i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            Row r = all.get((int) i);
            sb.append(sb.length() > 1 ? "," : "")
              .append("{\"user\":").append(str(r.user))
              .append(",\"level\":").append(str(Integer.toString(r.level)))
              .append(",\"score\":").append(str(Integer.toString(r.score)))
              .append(",\"stars\":").append(str(Integer.toString(r.stars))).append('}');
        }
        return sb.append(']').toString();
    }

    /** Checks and stores a score; returns the message for the client. */
    private String insert(Map<String, String> q) {
        Integer l = toInt(q.get("level")), c = toInt(q.get("gamecode")), m = toInt(q.get("gamemode")),
                d = toInt(q.get("difficulty")), s = toInt(q.get("score")), t = toInt(q.get("stars")),
                k = toInt(q.get("check"));
        String user = q.get("user");
        if (l == null || c == null || m == null || d == null || s == null || t == null || k == null || user == null) {
            return "Score refused: missing parameter";
        }
        int check = (l * 2 + s) * ((l + 1) * 2 + (d + 1) * 2 + (m + 1) * 2); // int overflow wraps as in the client
        if (check != k) {
            return "Score refused: wrong check";
        }
        rows.add(new Row(user, l, s, t, c.toString(), m.toString(), d.toString()));
        return "Score saved";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Parses "a=1&b=2" (URL-encoded UTF-8); the first value of a name wins. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(name, value);
        }
        return map;
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Canonical form of a filter value: the integer as text, or null (matches nothing). */
    private static String canon(String s) {
        Integer i = toInt(s);
        return i == null ? null : i.toString();
    }

    /** A JSON string literal, escaping quotes, backslashes and control characters. */
    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }

    /** Usage: ScoreServer [keystore.p12 [port]]; password "changeit". Runs until killed. */
    public static void main(String[] args) throws Exception {
        File ks = new File(args.length > 0 ? args[0] : "target/test-ssl/server.p12");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(port, ks, "changeit".toCharArray());
        System.out.println("score server stand-in listening on https://127.0.0.1:" + port);
    }
}

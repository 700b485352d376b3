/*
 * Stand-in for the MagicMRS relay server (MagicMRSConfig.mURL), which cannot be had here.
 * JDK only. It listens on 127.0.0.1 over HTTP, or over HTTPS when given a PKCS#12 keystore, and
 * carries the sealed certificate from the exporting phone to the importing one, with real sessions
 * kept in memory:
 *   initExport   {authHash}            opens an export session; answers sessionTime
 *   finishExport {authHash, payload}   holds the answer until an import takes the payload (0) or the
 *                                      session runs out (1004)
 *   initImport   {}                    answers a new sessionId and sessionTime
 *   finishImport {sessionId, authHash} the payload (0); no export under that hash 43, and 44 at the
 *                                      third miss of one import session; unknown session 1
 * Start by hand: java stubs/relay/RelayServer.java <port> [sessionSeconds] [pkcs12File password]
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayServer implements HttpHandler {

    private static final int MAX_MISSES = 3;

    private static final class Export {
        final long deadline;
        String payload;
        boolean taken;

        Export(long deadline) {
            this.deadline = deadline;
        }
    }

    private final int sessionSeconds;
    private final Map<String, Export> exports = new ConcurrentHashMap<String, Export>();
    private final Map<String, int[]> importMisses = new ConcurrentHashMap<String, int[]>();
    private final SecureRandom random = new SecureRandom();

    private RelayServer(int sessionSeconds) {
        this.sessionSeconds = sessionSeconds;
    }

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 180,
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3].toCharArray() : null);
        System.out.println("relay listening on 127.0.0.1:" + port);
    }

    /**
     * Starts a relay on 127.0.0.1 and returns the port it is bound to (0 picks a free one). With a
     * PKCS#12 keystore and its password it serves HTTPS, else HTTP.
     */
    public static int start(int port, int sessionSeconds, String pkcs12File, char[] password) throws Exception {
        HttpServer server = create(port, pkcs12File, password);
        server.createContext("/", new RelayServer(sessionSeconds));
        // Each request gets its own thread: finishExport waits for the import.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    /** The server that start() serves on: HTTPS with the PKCS#12 keystore, else HTTP. */
    public static HttpServer create(int port, String pkcs12File, char[] password) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (pkcs12File == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(pkcs12File)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String answer;
        try {
            answer = answer(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            answer = error(1, "relay interrupted");
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String request) throws InterruptedException {
        String cmd = field(request, "cmd");
        String authHash = field(request, "authHash");
        if ("initExport".equals(cmd)) {
            exports.put(authHash, new Export(System.currentTimeMillis() + sessionSeconds * 1000L));
            return "{\"result\":0,\"sessionTime\":" + sessionSeconds + "}";
        }
        if ("finishExport".equals(cmd)) {
            Export export = exports.get(authHash);
            if (export == null) {
                return error(1, "unknown export session");
            }
            synchronized (export) {
                export.payload = field(request, "payload");
                export.notifyAll();
                while (!export.taken && waitUntil(export, export.deadline)) {
                }
                exports.remove(authHash, export);
                return export.taken ? "{\"result\":0}" : error(1004, "session expired");
            }
        }
        if ("initImport".equals(cmd)) {
            byte[] id = new byte[16];
            random.nextBytes(id);
            StringBuilder sessionId = new StringBuilder();
            for (byte b : id) {
                sessionId.append(String.format("%02x", b));
            }
            importMisses.put(sessionId.toString(), new int[1]);
            return "{\"result\":0,\"sessionId\":\"" + sessionId + "\",\"sessionTime\":" + sessionSeconds + "}";
        }
        if ("finishImport".equals(cmd)) {
            String sessionId = field(request, "sessionId");
            int[] misses = sessionId == null ? null : importMisses.get(sessionId);
            if (misses == null) {
                return error(1, "unknown import session");
            }
            Export export = authHash == null ? null : exports.get(authHash);
            if (export != null) {
                synchronized (export) {
                    // The exporter may still be on its way with the payload.
                    while (export.payload == null && waitUntil(export, export.deadline)) {
                    }
                    if (export.payload != null && !export.taken && System.currentTimeMillis() < export.deadline) {
                        export.taken = true;
                        export.notifyAll();
                        importMisses.remove(sessionId);
                        return "{\"result\":0,\"payload\":\"" + export.payload + "\"}";
                    }
                }
            }
            synchronized (misses) {
                if (++misses[0] >= MAX_MISSES) {
                    importMisses.remove(sessionId);
                    return error(44, "auth code retry over");
                }
                return error(43, "auth code does not match, " + (MAX_MISSES - misses[0]) + " tries left");
            }
        }
        return error(1, "unknown cmd");
    }

    /** Waits on the lock until notified or the deadline; false once the deadline has passed. */
    private static boolean waitUntil(Object lock, long deadline) throws InterruptedException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            return false;
        }
        lock.wait(left);
        return true;
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]++|\\\\.)*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static String error(int result, String message) {
        return "{\"result\":" + result + ",\"message\":\"" + message + "\"}";
    }
}

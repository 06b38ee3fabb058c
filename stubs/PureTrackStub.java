/*
 * Stand-in for the PureTrack server, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 for host puretrack.io (self-signed certificate in puretrack.p12, trusted by the
 * tests through truststore.p12), answering the protocol that PureTrack.java speaks:
 *   POST /api/login   {"email", "password"}        -> 200 {"access_token"}, 401 for bad credentials
 *   POST /api/insert  Authorization: Bearer <token>, {"device_id", "points": [...]}
 *                                                  -> 200 {"inserted": n}, 401 for a bad token
 * It reads its accounts from puretrack-accounts.txt and prints every login and point it takes.
 * Run: java stubs/PureTrackStub.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a loopback HTTPS server whose key comes from a PKCS12 file, with accounts read once at
 * startup. Each accepted login stores a new random UUID as a bearer token mapped to the email,
 * kept only in memory, so tokens are lost when the process ends. insert resolves the Authorization
 * header through that map and then reads the body with regular expressions instead of a JSON
 * parser. It prints every brace-delimited flat object after the "points" key and replies with how
 * many it found. Both handlers are synchronized, which serializes their access to the shared token
 * map.
 */
public class PureTrackStub {
    private static final Map<String, String> accounts = new HashMap<>();    // email -> password
    private static final Map<String, String> tokens = new HashMap<>();      // token -> email

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs", "puretrack-accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !line.startsWith("#")) {
                accounts.put(f[0].toLowerCase(), f[1]);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/puretrack.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/login", PureTrackStub::login);
        server.createContext("/api/insert", PureTrackStub::insert);
        server.start();
        System.out.println("PureTrack stub listening on port " + port);
    }

    // The value of a "name": "text" or "name": number pair in a flat JSON object
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.eE]+)").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"") : m.group(1);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        System.out.flush();
    }

    private static synchronized void login(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = field(body, "email");
        String password = field(body, "password");
        if (null == email || null == password || !password.equals(accounts.get(email.toLowerCase()))) {
            System.out.println("PT login " + email + ": refused");
            reply(exchange, 401, "{\"message\":\"Unauthenticated.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        System.out.println("PT login " + email + ": ok");
        reply(exchange, 200, "{\"access_token\":\"" + token + "\"}");
    }

    private static synchronized void insert(HttpExchange exchange) throws java.io.IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String email = (null == authorization) ? null : tokens.get(authorization.replace("Bearer ", ""));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (null == email) {
            System.out.println("PT insert: bad token");
            reply(exchange, 401, "{\"message\":\"Unauthenticated.\"}");
            return;
        }
        String device = field(body, "device_id");
        Matcher points = Pattern.compile("\\{[^{}]*\\}").matcher(body.substring(body.indexOf("\"points\"")));
        int n = 0;
        while (points.find()) {
            String point = points.group();
            System.out.println("PT point " + email + " device=" + device + " time=" + field(point, "time")
                    + " lat=" + field(point, "lat") + " lon=" + field(point, "lon") + " alt=" + field(point, "alt")
                    + " speed=" + field(point, "speed") + " course=" + field(point, "course"));
            n++;
        }
        reply(exchange, 200, "{\"inserted\":" + n + "}");
    }
}

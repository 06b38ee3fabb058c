/*
 * Stand-in for the LiveTrack24 server, which can't be had here: a small HTTP server on
 * 127.0.0.1:80 answering the URL layout that LiveTrack24.java sends,
 *   /api/{t|d}/lt/{command}/{appKey}/{version}/{deviceID}/{sessionID}/{userID}/{passwordToken}/...
 * It reads the app key, secret and accounts from livetrack24-accounts.txt, checks the password
 * token of every request as the app computes it, decodes the delta-RLE track it receives and
 * prints each point and each track end. Run: java stubs/LiveTrack24Stub.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a loopback HTTP server that reads the app key, secret and accounts from a text file once at
 * startup, then answers each /api/ request by splitting its raw path on slashes into positional
 * fields. getUserID checks the token computed with count 0 against the account found by username.
 * Every other command looks up the password by user ID and checks the token with count 0 for
 * updateProfile or the session ID otherwise. Track fields are decoded from delta-RLE and printed
 * point by point, latitude and longitude divided by 60000. handle is synchronized, so requests are
 * served one at a time, and any exception while handling gives a "1;bad request" reply.
 */
public class LiveTrack24Stub {
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ()";
    private static String appKey;
    private static String appSecret;
    private static final Map<String, String[]> accounts = new HashMap<>();      // username -> {password, userID}
    private static final Map<Integer, String> passwordsByID = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs", "livetrack24-accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && f[0].equals("app")) {
                appKey = f[1];
                appSecret = f[2];
            } else if (f.length == 3 && !line.startsWith("#")) {
                accounts.put(f[0].toLowerCase(), new String[]{f[1], f[2]});
                passwordsByID.put(Integer.parseInt(f[2]), f[1]);
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", LiveTrack24Stub::handle);
        server.start();
        System.out.println("LiveTrack24 stub listening on port " + port);
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    // The token the app sends: base64 of md5(md5(md5(pw) + count) + md5(pw) + secret), URL-safe, padding dropped
    static String token(String password, int count) throws Exception {
        String pwHash = md5(password.toLowerCase());
        String hex = md5(md5(pwHash + count) + pwHash + appSecret);
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return Base64.getEncoder().encodeToString(bytes).replace('+', '-').replace('/', '_').replace("=", "");
    }

    private static long fromBase64(String s) {
        boolean negative = s.startsWith("-");
        long x = 0;
        for (char c : (negative ? s.substring(1) : s).toCharArray()) {
            x = (x << 6) | ALPHABET.indexOf(c);
        }
        return negative ? -x : x;
    }

    // Decodes deltaRLE: a first value, then "." (0), ":d", "!d" (negative), or a repeat of the
    // same delta R times: "*R" (0), "$Rd", "_Rd" (negative). R is one character, or "10" for 64.
    static List<Long> decodeRle(String s) {
        List<Long> values = new ArrayList<>();
        int i = 0;
        while (i < s.length() && ".:!*$_".indexOf(s.charAt(i)) < 0) i++;
        long value = fromBase64(s.substring(0, i));
        values.add(value);
        while (i < s.length()) {
            char op = s.charAt(i++);
            long repeat = 1;
            if (op == '*' || op == '$' || op == '_') {
                repeat = s.startsWith("10", i) ? 64 : fromBase64(s.substring(i, i + 1));
                i += (repeat == 64) ? 2 : 1;
            }
            long delta = 0;
            if (op != '.' && op != '*') {
                int start = i;
                while (i < s.length() && ".:!*$_".indexOf(s.charAt(i)) < 0) i++;
                delta = fromBase64(s.substring(start, i));
                if (op == '!' || op == '_') delta = -delta;
            }
            for (long r = 0; r < repeat; r++) {
                value += delta;
                values.add(value);
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String[] p = exchange.getRequestURI().getRawPath().split("/");
        // p: "", "api", t|d, "lt", command, appKey, version, deviceID, sessionID, userID, token, ...
        try {
            String command = p[4];
            if (!appKey.equals(p[5])) {
                reply(exchange, "21;unknown application\n");
                return;
            }
            int sessionID = Integer.parseInt(p[8]);
            if (command.equals("getUserID")) {
                String[] account = accounts.get(p[11].toLowerCase());
                if (null == account) {
                    System.out.println("LT24 getUserID " + p[11] + ": unknown user");
                    reply(exchange, "20;unknown user\n");
                } else if (!token(account[0], 0).equals(p[10])) {
                    System.out.println("LT24 getUserID " + p[11] + ": wrong password");
                    reply(exchange, "22;wrong password\n");
                } else {
                    System.out.println("LT24 getUserID " + p[11] + ": " + account[1]);
                    reply(exchange, "0;OK\n" + account[1] + "\n");
                }
                return;
            }
            String password = passwordsByID.get(Integer.parseInt(p[9]));
            int count = command.equals("updateProfile") ? 0 : sessionID;
            if (null == password || !token(password, count).equals(p[10])) {
                System.out.println("LT24 " + command + ": wrong password token");
                reply(exchange, "22;wrong password\n");
                return;
            }
            if (command.equals("updateProfile")) {
                System.out.println("LT24 profile user=" + p[9] + " privacy=" + p[11] + " category=" + p[12]
                        + " equipment=" + p[13].replace("%20", " "));
            } else if (command.equals("track")) {
                List<Long> time = decodeRle(p[14]), lat = decodeRle(p[15]), lon = decodeRle(p[16]),
                        alt = decodeRle(p[17]), sog = decodeRle(p[18]), cog = decodeRle(p[19]);
                for (int i = 0; i < time.size(); i++) {
                    System.out.println("LT24 point session=" + sessionID + " packet=" + p[13] + " time=" + time.get(i)
                            + " lat=" + lat.get(i) / 60000.0 + " lon=" + lon.get(i) / 60000.0 + " alt=" + alt.get(i)
                            + " speed=" + sog.get(i) + " course=" + cog.get(i));
                }
            } else if (command.equals("trackEnd")) {
                System.out.println("LT24 trackEnd session=" + sessionID + " packet=" + p[13]);
            } else {
                reply(exchange, "30;unknown command\n");
                return;
            }
            reply(exchange, "0;OK\nOK\n");
        } catch (Exception e) {
            System.out.println("LT24 bad request " + exchange.getRequestURI() + ": " + e);
            reply(exchange, "1;bad request\n");
        } finally {
            System.out.flush();
        }
    }
}

/*
 * Stand-in for the OGN (Open Glider Network) APRS server, which can't be had here: an APRS-IS
 * style TCP server on 127.0.0.1:14580 for host aprs.glidernet.org, answering what OGN.java sends.
 * It greets each connection, answers the login line "user <call> pass <code> vers ..." with
 * "# logresp <call> verified" when the call sign is TRK plus a device ID listed in
 * ogn-devices.txt and the pass code is right, "unverified" otherwise, then parses and prints the
 * status (":>") and position (":/") packets of verified connections.
 * Run: java stubs/OGNStub.java [port]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OGNStub {
    private static final Set<String> devices = new HashSet<>();
    private static final Pattern POSITION = Pattern.compile(
            "/(\\d{6})h(\\d{2})(\\d{2}\\.\\d{2})([NS]).(\\d{3})(\\d{2}\\.\\d{2})([EW]).*?/A=(-?\\d{6})(.*)");

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs", "ogn-devices.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) devices.add(line.trim().toUpperCase());
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14580;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("OGN stub listening on port " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    // APRS-IS pass code of a call sign (without SSID)
    static int passCode(String call) {
        call = call.toUpperCase().split("-")[0];
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i += 2) {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < call.length()) hash ^= call.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    private static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
            out.write("# aprsc stub\r\n");
            out.flush();
            // The login line is only checked for its first four words, so a filter or anything
            // else after the pass code is ignored, while an APRS-IS server applies a filter given
            // on the login line.
            String[] login = in.readLine().trim().split("\\s+");
            if (login.length < 4 || !login[0].equals("user") || !login[2].equals("pass")) {
                System.out.println("OGN bad login line");
                return;
            }
            String call = login[1].toUpperCase();
            boolean verified = call.startsWith("TRK") && devices.contains(call.substring(3))
                    && login[3].equals(String.valueOf(passCode(call)));
            out.write("# logresp " + call + (verified ? " verified" : " unverified") + ", server STUB\r\n");
            out.flush();
            System.out.println("OGN login " + call + (verified ? " verified" : " unverified"));
            System.out.flush();
            String line;
            // Only a verified connection is read past the login line: an unverified one gets its
            // logresp and is then closed, unlike an APRS-IS server, which keeps unverified clients
            // connected so they can receive data and only drops the packets they send.
            while (verified && null != (line = in.readLine())) {
                int colon = line.indexOf(':');
                if (!line.startsWith(call + ">") || colon < 0) {
                    System.out.println("OGN ignored " + line);
                } else if (line.charAt(colon + 1) == '>') {
                    System.out.println("OGN status " + call + " " + line.substring(colon + 2));
                } else {
                    Matcher m = POSITION.matcher(line.substring(colon + 1));
                    if (m.matches()) {
                        double lat = (Integer.parseInt(m.group(2)) + Double.parseDouble(m.group(3)) / 60) * (m.group(4).equals("S") ? -1 : 1);
                        double lon = (Integer.parseInt(m.group(5)) + Double.parseDouble(m.group(6)) / 60) * (m.group(7).equals("W") ? -1 : 1);
                        System.out.println("OGN position " + call + " time=" + m.group(1) + " lat=" + String.format("%.4f", lat)
                                + " lon=" + String.format("%.4f", lon) + " alt_ft=" + Integer.parseInt(m.group(8)) + m.group(9));
                    } else {
                        System.out.println("OGN bad packet " + line);
                    }
                }
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println("OGN connection closed: " + e.getMessage());
        }
    }
}

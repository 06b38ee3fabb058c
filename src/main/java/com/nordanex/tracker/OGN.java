/*
 * Speaks the APRS-IS line protocol over one TCP socket. login opens the socket, sends the login
 * line with a computed pass code and reads until the server's logresp; sendDetails and send then
 * write status and position lines on the same writer. The socket and writer are kept between
 * calls. close drops both, and login closes them itself on any result but 0. Sending before a
 * successful login or after close throws inside the try, so the send methods report failure
 * instead of crashing. Times are UTC and positions use whole degrees and decimal minutes.
 */
package com.nordanex.tracker;

import android.util.Log;

import com.nordanex.tracker.util.ExtendedLocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * OGN (Open Glider Network) client, APRS-IS over TCP to aprs.glidernet.org:14580:
 *   the server greets with a "# ..." line; we send
 *   "user TRK<deviceID> pass <APRS-IS pass code> vers Tracker <version>", answered by
 *   "# logresp TRK<deviceID> verified, ..." (or "unverified" for a device ID OGN doesn't know);
 *   then "TRK<deviceID>>APRS,TCPIP*:>hhmmssh Pilot=... PilotID=... Vehicle=... VehicleType=..." as status,
 *   and "TRK<deviceID>>APRS,TCPIP*:/hhmmssh ddmm.mmN/dddmm.mmE'/A=aaaaaa id<deviceID>" as position
 *   (altitude in feet).
 */
public class OGN {
	private static final String server = "aprs.glidernet.org";
	private static final int port = 14580;
	private static final int timeout_ms = 15000;

	private final String m_versionName;
	private final String m_callSign;
	private final String m_deviceID;
	private final int m_vehicleType;
	private final String m_vehicle;
	private final String m_pilotName;
	private final int m_pilotID;

	private Socket m_socket = null;
	private Writer m_writer = null;

	public OGN(String versionName, String deviceID, int vehicleType, String vehicle, String pilotName, int pilotID) {
		m_versionName = versionName;
		// A null ID becomes empty, so the call sign is then just "TRK"; upper case keeps the call
		// sign and the trailing id field alike.
		m_deviceID = (null == deviceID) ? "" : deviceID.toUpperCase(Locale.UK);
		m_callSign = "TRK" + m_deviceID;
		m_vehicleType = vehicleType;
		m_vehicle = vehicle;
		m_pilotName = pilotName;
		m_pilotID = pilotID;
	}

	// The APRS-IS pass code: a 15-bit hash of the call sign (which has no SSID here)
	static int passCode(String call) {
		// XORs the call sign into a 16-bit word two characters at a time, starting from this seed:
		// the even-index character goes into the high byte and the next one into the low byte. The
		// last character of an odd-length sign goes into the high byte alone. Only the low 15 bits
		// are returned.
		int hash = 0x73e2;
		for (int i = 0; i < call.length(); i += 2) {
			hash ^= call.charAt(i) << 8;
			if (i + 1 < call.length()) hash ^= call.charAt(i + 1);
		}
		return hash & 0x7fff;
	}

	/**
	 * Returns 0 when logged in and verified, -2 when OGN does not know the device ID, -1 when the
	 * server can't be reached and -3 for any other reply.
	 */
	public int login() {
		// The result stays -1 only when the failure comes before the login line is sent; a timeout
		// or a closed stream after that leaves -3.
		int result = -1;
		try {
			m_socket = new Socket();
			m_socket.connect(new InetSocketAddress(server, port), timeout_ms);
			m_socket.setSoTimeout(timeout_ms);
			BufferedReader reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "US-ASCII"));
			m_writer = new OutputStreamWriter(m_socket.getOutputStream(), "US-ASCII");
			// The banner is read and dropped, so the reply loop only sees lines that come after
			// the login.
			reader.readLine();    // Server banner
			sendLine("user " + m_callSign + " pass " + passCode(m_callSign) + " vers Tracker " + m_versionName);
			result = -3;
			String line;
			while (null != (line = reader.readLine())) {
				if (line.startsWith("# logresp")) {
					// " unverified" is tested first; other lines, such as server comments, are
					// skipped until the logresp arrives.
					result = line.contains(" unverified") ? -2 : (line.contains(" verified") ? 0 : -3);
					break;
				}
			}
		} catch (Exception e) {
			Log.d("Tracker", "OGN login failed: " + e.getMessage());
		}
		// The socket stays open only after a verified login, so later sends can use it.
		if (0 != result) close();
		if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("OGN login result = " + result);
		return result;
	}

	private void sendLine(String line) throws Exception {
		m_writer.write(line + "\r\n");
		m_writer.flush();
	}

	private static String utcTime(long time_ms) {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.UK);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(time_ms)) + "h";
	}

	/**
	 * Sends the status packet with pilot and vehicle; 0 on success.
	 */
	public int sendDetails() {
		try {
			// Spaces inside the names become underscores, so each key=value pair stays one
			// space-separated token.
			sendLine(m_callSign + ">APRS,TCPIP*:>" + utcTime(System.currentTimeMillis()) +
					" Pilot=" + m_pilotName.replace(' ', '_') + " PilotID=" + m_pilotID +
					" Vehicle=" + m_vehicle.replace(' ', '_') + " VehicleType=" + m_vehicleType +
					" Tracker=" + m_versionName);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	// Degrees and hundredths of minutes, e.g. 51.5 with 2 digits gives "5130.00N"
	private static String aprsAngle(double degrees, int degreeDigits, char positive, char negative) {
		// For example, 48.0009 gives 288005 hundredths: 48 degrees, 00 whole minutes and 05
		// hundredths, so "4800.05N". The position therefore has a resolution of one hundredth of a
		// minute.
		long hundredthsOfMinutes = Math.round(Math.abs(degrees) * 6000.0);
		return String.format(Locale.UK, "%0" + degreeDigits + "d%02d.%02d%c", hundredthsOfMinutes / 6000,
				(hundredthsOfMinutes % 6000) / 100, hundredthsOfMinutes % 100, (degrees < 0) ? negative : positive);
	}

	/**
	 * Sends a position packet; true on success.
	 */
	public boolean send(ExtendedLocation point) {
		try {
			// The barometer's QNH altitude wins over the GPS geoid height.
			long altitude_m = point.baroAltitude.havePressureAltitude ? (long) point.baroAltitude.qnhAltitude : point.geoidHeight;
			sendLine(m_callSign + ">APRS,TCPIP*:/" + utcTime(point.gps.getTime()) +
					aprsAngle(point.gps.getLatitude(), 2, 'N', 'S') + "/" +
					aprsAngle(point.gps.getLongitude(), 3, 'E', 'W') + "'" +
					String.format(Locale.UK, "/A=%06d", (long) (altitude_m * 3.28084)) +
					" id" + m_deviceID);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void close() {
		try {
			if (null != m_socket) m_socket.close();
		} catch (Exception e) {
			// Ignore
		}
		m_socket = null;
		m_writer = null;
	}
}

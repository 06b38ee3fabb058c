/*
 * Sends positions to the service in batches. login posts the credentials and keeps the returned
 * bearer token. addPoint turns each location into a JSON object in a queue of at most twelve, and
 * flushPoints posts the whole queue, emptying it only on HTTP 200. Connectivity counts as unknown
 * until setConnectivity is first called; after that, login and flushPoints do nothing while the
 * last report was disconnected. post serves both requests and adds the token header whenever one
 * is held. close forgets the token and drops any points not yet sent.
 */
package com.nordanex.tracker;

import android.util.Log;

import com.nordanex.tracker.util.ExtendedLocation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * PureTrack client, HTTPS to puretrack.io with JSON bodies:
 *   POST /api/login   {"email", "password"}  -> 200 {"access_token"}, 401 for bad credentials
 *   POST /api/insert  header "Authorization: Bearer <token>",
 *                     {"device_id", "points": [{"time" (UTC s), "lat", "lon", "alt" (m), "speed" (km/h), "course"}]}
 *                     -> 200 {"inserted": n}, 401 when the token is not valid
 * Points are queued by addPoint and sent in batches by flushPoints.
 */
public class PureTrack {
	public enum PtUserResult {
		SUCCESS,
		WRONG_CREDENTIALS,
		NO_CONNECTION,
		GENERAL_FAILURE
	}

	private final String baseURL = "https://puretrack.io/api/";
	private final int m_httpTimeout_ms = 15000;
	private final int maxQueuedPoints = 12;

	private final String m_email;
	private final String m_deviceID;
	private final String m_password;
	private String m_accessToken = null;

	/**
	 * False until the first connectivity report; while it is false the network is assumed to be
	 * up.
	 */
	private boolean bDataNotificationsEnabled = false;
	private boolean bDataConnected = false;

	private final ArrayList<JSONObject> m_points = new ArrayList<>();

	public PureTrack(String email, String deviceID, String password) {
		m_email = email;
		m_deviceID = deviceID;
		m_password = password;
	}

	public void setConnectivity(boolean bConnected) {
		bDataNotificationsEnabled = true;
		bDataConnected = bConnected;
	}

	// Returns the HTTP status, with the reply in reply[0] when it is 200; -1 when not connected
	private int post(String command, JSONObject body, String[] reply) {
		// Stays -1 when connecting or writing fails, so callers read it as "no answer" rather than
		// as an HTTP status.
		int status = -1;
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(baseURL + command).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(m_httpTimeout_ms);
			urlConnection.setReadTimeout(m_httpTimeout_ms);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");
			if (null != m_accessToken) {
				urlConnection.setRequestProperty("Authorization", "Bearer " + m_accessToken);
			}
			OutputStream os = urlConnection.getOutputStream();
			// The body is sent as UTF-8 bytes so that non-ASCII names and passwords arrive intact.
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			status = urlConnection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == status) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while (null != (line = rd.readLine())) {
					sb.append(line);
				}
				rd.close();
				// Lines are joined without separators, which does not change the meaning of a JSON
				// reply.
				reply[0] = sb.toString();
			}
			// A reply other than 200 leaves reply[0] untouched, so callers read it only after a
			// 200.
			urlConnection.disconnect();
		} catch (Exception e) {
			Log.d("Tracker", "PureTrack " + command + " failed: " + e.getMessage());
		}
		return status;
	}

	public PtUserResult login() {
		PtUserResult result = PtUserResult.NO_CONNECTION;
		// With no connectivity report yet, the login is tried anyway; after a report of no network
		// it returns NO_CONNECTION without sending a request.
		if (!bDataNotificationsEnabled || bDataConnected) {
			// The old token is dropped first, so a failed login never leaves a stale token for
			// post to send.
			m_accessToken = null;
			String[] reply = new String[1];
			try {
				JSONObject body = new JSONObject();
				body.put("email", m_email);
				body.put("password", m_password);
				int status = post("login", body, reply);
				if (HttpURLConnection.HTTP_OK == status) {
					// A 200 body without access_token throws; the catch turns this into
					// GENERAL_FAILURE and no token is kept.
					m_accessToken = new JSONObject(reply[0]).getString("access_token");
					result = PtUserResult.SUCCESS;
				} else if (HttpURLConnection.HTTP_UNAUTHORIZED == status) {
					result = PtUserResult.WRONG_CREDENTIALS;
				} else {
					result = PtUserResult.GENERAL_FAILURE;
				}
			} catch (Exception e) {
				result = PtUserResult.GENERAL_FAILURE;
			}
		}
		if (CommsState.bDebugEnabled)
			CommsState.commsStateDebug.write("PureTrack login result = " + result.toString());
		return result;
	}

	/**
	 * Queues a point; false when the queue is full (flush first) or the point can't be read.
	 */
	public Boolean addPoint(ExtendedLocation gLoc, int speedKph, int heading) {
		// The queue holds at most twelve points; while flushes keep failing, new points are
		// refused and the old ones are kept.
		if (m_points.size() >= maxQueuedPoints) {
			return false;
		}
		try {
			JSONObject point = new JSONObject();
			// Converts milliseconds to whole seconds by integer division.
			point.put("time", gLoc.gps.getTime() / 1000);
			point.put("lat", gLoc.gps.getLatitude());
			point.put("lon", gLoc.gps.getLongitude());
			// Altitude priority is: qnh alt, gps alt (corrected), nothing
			long alt = 0;
			if (gLoc.baroAltitude.havePressureAltitude)
				alt = (long) gLoc.baroAltitude.qnhAltitude;
			else if (gLoc.gps.hasAltitude())
				alt = gLoc.geoidHeight;
			point.put("alt", alt);
			point.put("speed", speedKph);
			point.put("course", heading);
			m_points.add(point);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Sends every queued point in one batch. Returns the number sent, 0 when nothing went.
	 */
	public int flushPoints() {
		int nSent = 0;
		// Needs a token from a successful login; without one the queue is kept and 0 is returned.
		if (!m_points.isEmpty() && null != m_accessToken && (!bDataNotificationsEnabled || bDataConnected)) {
			try {
				JSONObject body = new JSONObject();
				body.put("device_id", m_deviceID);
				body.put("points", new JSONArray(m_points));
				if (HttpURLConnection.HTTP_OK == post("insert", body, new String[1])) {
					// The count is taken before clear, so 5 queued points return 5. On any other
					// status the batch stays queued for the next flush.
					nSent = m_points.size();
					m_points.clear();
				}
			} catch (Exception e) {
				Log.d("Tracker", "PureTrack insert failed");
			}
		}
		if (CommsState.bDebugEnabled)
			CommsState.commsStateDebug.write("PureTrack flushPoints sent " + nSent);
		return nSent;
	}

	public void close() {
		m_accessToken = null;
		m_points.clear();
	}
}

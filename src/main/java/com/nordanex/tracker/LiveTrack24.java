/*
 * Queues GPS fixes and sends them over HTTP GET to a live-tracking server, after validating the
 * user and deriving a password token from a shared secret. Points go through addPoint into six
 * parallel lists, and flushPoints drains them in batches of up to maxQueuedPoints. Each batch is
 * encoded column by column with deltaRLE and longToGBase64 and then sent by sendURLWithRetries.
 * The expected call order is validateLivetrackUser (sets m_userID), then startNewSession (session
 * ID, packet counter, token), then addPoint/flushPoints, and finally stopTrack once the queue is
 * empty.
 */
package com.nordanex.tracker;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.nordanex.tracker.util.ExtendedLocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LiveTrack24 {
	public enum UserResult {
		SUCCESS,
		UNKNOWN_USER,
		WRONG_PASSWORD,
		NO_CONNECTION,
		OTHER_ERROR,
		GENERAL_FAILURE,
		BAD_RESPONSE,
		HTTP_TIMEOUT
	}

	private final String appKey = "YOUR_APP_KEY";
	private final String appSecret = "YOUR_APP_SECRET";

	/**
	 * How long sendURL waits for the worker thread to finish before it reads whatever result the
	 * thread holds.
	 */
	private final int m_httpTimeout_ms = 60000;
	private String m_versionName = "7.7";
	private String m_uniqueDeviceID = "42";
	private String m_equipmentName = "";
	private String m_deviceModel = "";

	private int m_privacy = 0;
	private int m_trackCategory = 2;

	/**
	 * Kept so the token can be recomputed for each new session ID without asking for the password
	 * again.
	 */
	private String m_plainTextPassword = "";
	/**
	 * Caps both the queue in addPoint and the batch size in sendPoints, so one track request never
	 * carries more than 12 points.
	 */
	private final int maxQueuedPoints = 12;
	private final int m_assistanceCode = 0;
	/**
	 * Appended as the last path segment of every URL built by getLt24URL.
	 */
	private String m_passwordToken = "";
	private int m_userID = 0;
	private int m_sessionID = 0;
	/**
	 * Packet counter sent with each track request, starting at 1 per session; only a successful
	 * send or trackEnd increments it.
	 */
	private int m_pID = 0;
	private String m_responseLine = "";

	/**
	 * Until setConnectivity is called, requests are attempted whatever the network state.
	 */
	private boolean bDataNotificationsEnabled = false;
	private boolean bDataConnected = false;

	/**
	 * Six lists indexed in step: index i of every list belongs to the same point, so they are
	 * always added to, cleared and trimmed together.
	 */
	private ArrayList<Long> m_timeList = null;
	private ArrayList<Long> m_latList = null;
	private ArrayList<Long> m_lonList = null;
	private ArrayList<Long> m_altList = null;
	private ArrayList<Long> m_sogList = null;
	private ArrayList<Long> m_cogList = null;

	public LiveTrack24() {
		m_timeList = new ArrayList<>();
		m_latList = new ArrayList<>();
		m_lonList = new ArrayList<>();
		m_altList = new ArrayList<>();
		m_sogList = new ArrayList<>();
		m_cogList = new ArrayList<>();
		// URL-encoded "MODEL (SDK)"
		m_deviceModel = Build.MODEL.replace(" ", "%20") + "%20%28" + Build.VERSION.SDK_INT + "%29";
	}

	private void clearPoints() {
		m_timeList.clear();
		m_latList.clear();
		m_lonList.clear();
		m_altList.clear();
		m_sogList.clear();
		m_cogList.clear();
	}

	/**
	 * Returns the digest as 32 lowercase hex digits, or an empty string if MD5 or UTF-8 is
	 * unavailable.
	 */
	private static String md5(String md5String) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(md5String.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking keeps a negative byte from sign-extending. A byte of 0x0A gives b = 10,
				// which is below 16, so it is padded to "0a" and every byte stays two digits wide.
				int b = messageDigest[i] & 0xFF; // convert to integer
				if (b < 16) {
					hexString.append('0');
				}
				hexString.append(Integer.toHexString(b));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Expects an even-length hex string. For example "1f" becomes (1 << 4) + 15 = 31.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * The token is md5(md5(pwHash + count) + pwHash + appSecret), turned back into 16 raw bytes
	 * and encoded with OurBase64. The password is lowercased first, so the token does not depend
	 * on letter case.
	 */
	private void calculatePasswordToken(int count) {
		String pwHash = md5(m_plainTextPassword.toLowerCase(Locale.UK));
		String token = md5(md5(pwHash + String.valueOf(count)) + pwHash + appSecret);

		try {
			m_passwordToken = OurBase64.encode(hexStringToByteArray(token));
		} catch (Exception e) {
			m_passwordToken = "";
		}

		// Swaps characters that would clash in a URL path or query for '-', '_' and ','.
		m_passwordToken = m_passwordToken.replace("+", "-");
		m_passwordToken = m_passwordToken.replace("/", "_");
		m_passwordToken = m_passwordToken.replace("=", ",");

		// Strip off any final , or \n or \r
		while ((',' == m_passwordToken.charAt(m_passwordToken.length() - 1)) ||
				('\n' == m_passwordToken.charAt(m_passwordToken.length() - 1)) ||
				('\r' == m_passwordToken.charAt(m_passwordToken.length() - 1))) {
			m_passwordToken = m_passwordToken.substring(0, m_passwordToken.length() - 1);
		}
	}

	private String getLt24URL(boolean bTrack, String cmd, int sessionID, int categoryOrUserID) {
		// Track-data requests use the "d" path and account or session requests use "t".
		String tPrefix = bTrack ? "d" : "t";
		return "http://t2.livetrack24.com/api/" + tPrefix +
				"/lt" +
				"/" + cmd +
				"/" + appKey +
				"/" + m_versionName +
				"/" + m_uniqueDeviceID +
				"/" + String.valueOf(sessionID) +
				"/" + String.valueOf(categoryOrUserID) +
				"/" + m_passwordToken;
	}

	public void setConnectivity(boolean bConnected) {
		bDataNotificationsEnabled = true;
		bDataConnected = bConnected;
	}

	public void setDeviceDetails(String appVersion, String deviceAndroidID) {
		m_versionName = appVersion;
		m_uniqueDeviceID = deviceAndroidID;
	}

	/**
	 * Must follow a successful validateLivetrackUser, because the session ID embeds m_userID.
	 */
	public void startNewSession() {
		Random r = new Random(System.currentTimeMillis());

		// Session ID is kept positive and carries the low 24 bits of the user ID
		m_sessionID = (r.nextInt() & 0x7F000000) | (m_userID & 0x00FFFFFF);
		m_pID = 1;
		clearPoints();
		// The token is salted with the new session ID here, while login and profile calls use 0.
		calculatePasswordToken(m_sessionID);
	}

	/**
	 * Runs a single GET off the calling thread. The volatile fields let sendURL read the outcome
	 * after join.
	 */
	private class httpExecuteThread extends Thread {
		volatile UserResult result;
		volatile String responseLine;
		String url;

		private httpExecuteThread(String url) {
			this.url = url;
		}

		/**
		 * Returns a reader only for HTTP 200. Any exception or other status yields null, which run
		 * maps to GENERAL_FAILURE.
		 */
		BufferedReader connectToUrl() {
			BufferedReader rd = null;
			try {
				URL gUrl = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) gUrl.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setReadTimeout(15000 /* milliseconds */);
				urlConnection.connect();
				// Make request
				if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
					rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				}
			} catch (Exception ex) {
			}
			return rd;
		}

		/**
		 * Reads the body as ISO-8859-1 and returns null on any exception or non-200 status.
		 */
		BufferedReader connectToUrlOld() {
			BufferedReader rd = null;
			try {
				// Set up HttpClient
				HttpClient httpclient = new DefaultHttpClient();

				// Prepare request
				HttpGet httpget = new HttpGet(url);

				// Make request
				HttpResponse response = httpclient.execute(httpget);

				// Obtain result
				if (HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode()) {
					InputStream responseStream = response.getEntity().getContent();
					rd = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"));
				}

			} catch (Exception ex) {
				rd = null;
			}
			return rd;
		}

		@Override
		public void run() {
			result = UserResult.HTTP_TIMEOUT;
			try {
				result = UserResult.GENERAL_FAILURE;
				// Connect using appropriate HTTP method
				BufferedReader rd;
				// Android P and later use HttpURLConnection, and older releases use the Apache
				// client.
				if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
					rd = connectToUrl();
				} else {
					rd = connectToUrlOld();
				}
				if (null != rd) {
					result = UserResult.BAD_RESPONSE;
					// The first line has the form "rc;message". A null line throws inside the try
					// and ends as GENERAL_FAILURE.
					responseLine = rd.readLine();
					int msgStart = responseLine.indexOf(';');
					// A first line without ';' leaves the result as BAD_RESPONSE.
					if (-1 != msgStart) {
						// Parse the results line
						int rc = Integer.parseInt(responseLine.substring(0, msgStart));
						if (0 == rc) {
							// Combo rc followed by validation
							responseLine = rd.readLine();
						}
						switch (rc) {
							case 0:
								result = UserResult.SUCCESS;
								break;
							case 20:
								result = UserResult.UNKNOWN_USER;
								break;
							case 22:
								result = UserResult.WRONG_PASSWORD;
								break;
							default:
								result = UserResult.OTHER_ERROR;
								break;
						}
					}
					rd.close();
				}
			} catch (Exception ex) {
				result = UserResult.GENERAL_FAILURE;
			}
		}

		private UserResult getResult() {
			return result;
		}
	}

	private UserResult sendURL(String url) {
		UserResult result;

		// Execute a blocking HTTP request in a separate thread, waiting for it up to the timeout.
		// Each thread keeps its own response, so one that times out can't change a later result.
		// Android doesn't allow network operations in the UI thread!
		url = Uri.encode(url, "$@#&=*+-_.,:!?()/~\'%");
		httpExecuteThread httpThread = new httpExecuteThread(url);
		try {
			httpThread.start();
			httpThread.join(m_httpTimeout_ms);
		} catch (InterruptedException e) {
			// Stop waiting
		}
		result = httpThread.getResult();
		// Copied to the shared field so that callers such as validateLivetrackUser can parse the
		// payload line.
		m_responseLine = httpThread.responseLine;
		if(CommsState.bDebugEnabled)
			CommsState.commsStateDebug.write("sendURL: " + result);
		return result;
	}

	/**
	 * Makes up to three attempts, repeating only on OTHER_ERROR, GENERAL_FAILURE or BAD_RESPONSE.
	 * SUCCESS, UNKNOWN_USER, WRONG_PASSWORD and HTTP_TIMEOUT stop it at once.
	 */
	private UserResult sendURLWithRetries(String url)
	{
		UserResult result = UserResult.GENERAL_FAILURE;
		int retries = 3;
		while (0 < retries &&
				(UserResult.OTHER_ERROR == result ||
				 UserResult.GENERAL_FAILURE == result ||
				 UserResult.BAD_RESPONSE == result)) {
			result = sendURL(url);
			--retries;
		}
		return result;
	}


	public UserResult validateLivetrackUser(String u, String p) {
		UserResult result = UserResult.NO_CONNECTION;
		// We attempt to continue regardless
		if (!bDataNotificationsEnabled || bDataConnected) {
			// Execute a blocking HTTP request with timeout
			m_plainTextPassword = p;
			calculatePasswordToken(0);    // Pass dummy session ID

			String urlToSend = getLt24URL(false, "getUserID", 0, 0) +
					"/" + u;
			result = sendURLWithRetries(urlToSend);
			if (UserResult.SUCCESS == result) {
				try {
					// The second response line must be a plain integer. Anything else turns a
					// success into BAD_RESPONSE and leaves m_userID unchanged.
					m_userID = Integer.parseInt(m_responseLine);
				} catch (NumberFormatException e) {
					result = UserResult.BAD_RESPONSE;
				}
			} else if ((UserResult.UNKNOWN_USER == result) || (UserResult.WRONG_PASSWORD == result))
				m_userID = 0;
		}
		if(CommsState.bDebugEnabled)
			CommsState.commsStateDebug.write("validateLivetrackUser result = " + result.toString());
		return result;
	}

	public UserResult updateLivetrackProfile(int category, String equipment, int privacy) {
		UserResult result = UserResult.NO_CONNECTION;
		// We attempt to continue regardless
		if (!bDataNotificationsEnabled || bDataConnected) {
			// Execute a blocking HTTP request with timeout
			calculatePasswordToken(0);    // Pass dummy session ID

			String urlToSend = getLt24URL(false, "updateProfile", 0, m_userID) +
					"/" + String.valueOf(privacy) +
					"/" + String.valueOf(category);
			// '/' would add a path segment, so it becomes '-'. Spaces are escaped as %20, and an
			// empty equipment name is sent as "not specified".
			String actualEquipment = equipment.replace("/", "-");
			if (actualEquipment.equals(""))
				urlToSend = urlToSend.concat("/not%20specified");
			else
				urlToSend = urlToSend.concat("/" + actualEquipment.replace(" ", "%20"));
			urlToSend = urlToSend.concat("/" + m_deviceModel.replace("/", "-"));
			result = sendURLWithRetries(urlToSend);
			if (UserResult.SUCCESS == result) {
				// Local profile values change only after the server accepts them. They are used
				// later in sendPoints.
				m_privacy = privacy;
				m_trackCategory = category;
				m_equipmentName = actualEquipment;
			}
		}
		if(CommsState.bDebugEnabled)
			CommsState.commsStateDebug.write("updateLivetrackProfile result = " + result.toString());
		return result;
	}

	/**
	 * Writes the magnitude in base 64, least significant digit first, using the 64-character
	 * alphabet, and puts '-' in front of negatives. For example 100 gives 100 & 63 = 36, which is
	 * 'A', then 100 >> 6 = 1, which is '1', so the result is "1A". Zero gives "0".
	 */
	private String longToGBase64(long x) {
		String s = "";
		boolean bNegative = false;
		if (x < 0) {
			x = -x;
			bNegative = true;
		}
		String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ()";
		while (true) {
			long lastChar = x & 0x3F;
			s = alphabet.charAt((int) lastChar) + s;
			x = x >> 6;
			if (x <= 0)
				break;
		}
		if (bNegative)
			s = "-" + s;
		return s;
	}

	/**
	 * Encodes the first value in full and each later value as its difference from the previous
	 * one. ':' marks a positive delta, '!' a negative one and '.' a zero delta. A run of equal
	 * deltas is rewritten as '$', '_' or '*' followed by the count.
	 */
	private String deltaRLE(ArrayList<Long> list, int nRecords) {
		String sResult = "";
		String sTemp = "";
		long initialValue = 0;
		long lastDelta = 0;
		long lastRepeat = 0;

		for (int i = 0; i < nRecords; i++) {
			long thisValue = list.get(i);
			if (0 == i) {
				sResult = longToGBase64(thisValue);
				sTemp = sResult;
			} else {
				// initialValue holds the previous value at this point, not the first one.
				long thisDelta = thisValue - initialValue;

				// Repeated delta (*/$/_), replacing the run so far
				if ((lastDelta == thisDelta) && (lastRepeat < 64)) {
					lastRepeat++;
					String sR = longToGBase64(lastRepeat);
					if (0 == thisDelta)
						sResult = sTemp + "*" + sR;
					else if (0 < thisDelta)
						sResult = sTemp + "$" + sR + longToGBase64(thisDelta);
					else
						sResult = sTemp + "_" + sR + longToGBase64(-thisDelta);
				} else {
					// No repetition (./:/!)
					sTemp = sResult;
					if (0 == thisDelta)
						sResult = sResult + ".";
					else if (0 < thisDelta)
						sResult = sResult + ":" + longToGBase64(thisDelta);
					else
						sResult = sResult + "!" + longToGBase64(-thisDelta);
					lastDelta = thisDelta;
					lastRepeat = 1;
				}
			}
			initialValue = thisValue;
		}
		return sResult;
	}

	private int sendPoints() {
		int nRecords = m_cogList.size();
		// Normally no trimming is needed, because addPoint refuses a thirteenth point.
		if (nRecords > maxQueuedPoints)
			nRecords = maxQueuedPoints;
		if(CommsState.bDebugEnabled)
			CommsState.commsStateDebug.write("sendPoints: sending " + nRecords + " from " + m_cogList.size());
		// Execute a blocking HTTP request with retries
		String urlToSend = getLt24URL(true, "track", m_sessionID, m_userID) +
				"/" + String.valueOf(m_privacy) +
				"/99" +
				"/" + String.valueOf(m_pID) +
				"/" + deltaRLE(m_timeList, nRecords) +
				"/" + deltaRLE(m_latList, nRecords) +
				"/" + deltaRLE(m_lonList, nRecords) +
				"/" + deltaRLE(m_altList, nRecords) +
				"/" + deltaRLE(m_sogList, nRecords) +
				"/" + deltaRLE(m_cogList, nRecords);
		// Only the first packet of a session carries track category, equipment and device model.
		if (1 == m_pID)
			urlToSend = urlToSend +
					"/" + String.valueOf(m_trackCategory) +
					":" + m_equipmentName +
					":" + m_deviceModel;
		if(CommsState.bDebugEnabled)
			CommsState.commsStateDebug.write("sendPoints: sendurl prepared, length " + urlToSend.length());
		UserResult result = sendURLWithRetries(urlToSend);
		if(CommsState.bDebugEnabled) {
			CommsState.commsStateDebug.write("sendPoints: sendurl returned " + result.toString() + " (" + nRecords + " points)");
		}
		// Method returns number of points submitted
		if (UserResult.SUCCESS == result) {
			// Removes the sent points from the front of every list, so the lists stay aligned.
			for (int i = nRecords; i > 0; i--) {
				m_timeList.remove(0);
				m_latList.remove(0);
				m_lonList.remove(0);
				m_altList.remove(0);
				m_sogList.remove(0);
				m_cogList.remove(0);
			}
			m_pID++;
		} else {
			// Leave the points queued
			nRecords = 0;
		}
		return nRecords;
	}

	/**
	 * Stores time in whole seconds and latitude/longitude in thousandths of a minute. For example
	 * 47.5° × 60000 gives 2850000.
	 */
	public Boolean addPoint(ExtendedLocation gLoc, int speedKph, int cog) {
		// Returns false if the queue is full or the point can't be read
		Boolean bResult = (m_timeList.size() < maxQueuedPoints);
		if (bResult) {
			try {
				m_timeList.add(gLoc.gps.getTime() / 1000);
				m_latList.add((long) (gLoc.gps.getLatitude() * 60000));
				m_lonList.add((long) (gLoc.gps.getLongitude() * 60000));
				// Altitude priority is: qnh alt, gps alt (corrected), nothing
				long alt = 0;
				// Uses barometric QNH altitude when pressure altitude exists, otherwise the
				// geoid-corrected GPS height when the fix has altitude, otherwise 0.
				if (gLoc.baroAltitude.havePressureAltitude)
					alt = (long) gLoc.baroAltitude.qnhAltitude;
				else
				if (gLoc.gps.hasAltitude())
					alt = (long) gLoc.geoidHeight;
				m_altList.add(alt);
				m_sogList.add((long) speedKph);
				m_cogList.add((long) cog);
			} catch (Exception e) {
				// If gps is null or a read throws, the lists can end up with unequal lengths,
				// because some adds may already have happened.
				Log.d("Tracker", e.getMessage());
				bResult = false;
			}
		}
		return bResult;
	}

	// Attempts to flush whole queue
	// Returns number of points successfully sent
	public int flushPoints() {
		boolean bMoreToDo = true;
		int totalSent = 0;
		// Repeats batches while each one succeeds. With 20 queued points, 12 go in the first pass
		// and 8 in the second. A failed batch or no connection ends the loop and leaves the points
		// queued.
		while (bMoreToDo && (m_timeList.size() > 0)) {
			bMoreToDo = false;
			if (!bDataNotificationsEnabled || bDataConnected) {
				int nSent = sendPoints();
				totalSent += nSent;
				if (nSent > 0)
					bMoreToDo = true;
			}
		}
		return totalSent;
	}

	public boolean stopTrack() {
		boolean bResult = false;
		// The track is ended only after every queued point has been sent. Otherwise this returns
		// false without a request.
		if (0 == m_timeList.size()) {
			// Execute a blocking HTTP request with retries
			String urlToSend = getLt24URL(false, "trackEnd", m_sessionID, m_userID) +
					"/" + String.valueOf(m_privacy) +
					"/99" +
					"/" + String.valueOf(m_pID) +
					"/0" +
					"/1";
			UserResult result = sendURLWithRetries(urlToSend);
			if(CommsState.bDebugEnabled)
				CommsState.commsStateDebug.write("stopTrack result = " + result.toString());
			bResult = (UserResult.SUCCESS == result);
			if (bResult)
				m_pID++;
		}
		return bResult;
	}
}

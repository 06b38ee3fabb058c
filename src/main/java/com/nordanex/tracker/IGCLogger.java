/*
 * Builds an IGC track file in three steps. start creates the file with the A record, addPoint
 * queues the header and B records in memory, and flushPoints appends the queue; finish calls
 * flushPoints one last time. The header is held back until the first point because its HFDTE date
 * comes from that point's UTC time. Records stay queued after a failed write and go out with the
 * next flush. Once finish has cleared the file, every append fails and points only build up in the
 * queue.
 */
package com.nordanex.tracker;

import android.util.Log;

import com.nordanex.tracker.util.ExtendedLocation;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a run's IGC flight log: a header (with the HFDTE date and the firmware version that
 * igcParse reads) before the first point, then one B record per logged point. Points are buffered
 * and appended on each flush, so the file is written every IGC_LOGGER_FLUSH period.
 */
public class IGCLogger {
	/**
	 * Null until start and again after finish; append refuses to write while it is null.
	 */
	private File igcFile = null;
	/**
	 * Header lines waiting for the first point; null once they have been queued.
	 */
	private String header = null;
	private final ArrayList<String> bRecords = new ArrayList<>();

	/**
	 * Creates a new time-stamped .igc file in dir; its header goes out with the first point, which
	 * gives the HFDTE date. Returns false when there is no folder or the file can't be written.
	 */
	public boolean start(String dir, String versionName, String pilotName, int pilotID, String vehicle) {
		if (null == dir) {
			return false;
		}
		SimpleDateFormat fileSDF = new SimpleDateFormat("yyyyMMdd-kkmmss", Locale.UK);
		igcFile = new File(dir, fileSDF.format(new Date()) + ".igc");
		header = "HFPLTPILOTINCHARGE:" + pilotName + "\r\n" +
				"HFCIDCOMPETITIONID:" + pilotID + "\r\n" +
				"HFGTYGLIDERTYPE:" + vehicle + "\r\n" +
				"HFRFWFIRMWAREVERSION:" + versionName + "\r\n" +
				"HFFTYFRTYPE:Tracker\r\n" +
				"HFALGALTGPS:GEO\r\n";
		// Writes with append set to false, so a file with the same name is replaced and the A
		// record is always first.
		return append("AXTR Tracker\r\n", false);
	}

	/**
	 * Buffers a B record: UTC time, latitude, longitude, validity, pressure and GPS altitude.
	 */
	public synchronized void addPoint(ExtendedLocation point) {
		if (null == point) {
			return;
		}
		if (null != header) {
			SimpleDateFormat dateSDF = new SimpleDateFormat("ddMMyy", Locale.UK);
			dateSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The date goes in front so HFDTE comes first in the header, and the whole header then
			// comes before the first B record.
			bRecords.add("HFDTEDATE:" + dateSDF.format(new Date(point.gps.getTime())) + "\r\n" + header);
			header = null;
		}
		SimpleDateFormat timeSDF = new SimpleDateFormat("HHmmss", Locale.UK);
		timeSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Both altitudes are written as five digits of whole metres, and 0 when missing; the cast
		// drops the fraction.
		int pressureAltitude = point.baroAltitude.havePressureAltitude ? (int) point.baroAltitude.qneAltitude : 0;
		int gpsAltitude = point.gps.hasAltitude() ? (int) point.geoidHeight : 0;
		bRecords.add("B" + timeSDF.format(new Date(point.gps.getTime())) +
				angle(point.gps.getLatitude(), 2, 'N', 'S') +
				angle(point.gps.getLongitude(), 3, 'E', 'W') +
				(point.gps.hasAltitude() ? 'A' : 'V') +
				String.format(Locale.UK, "%05d%05d", pressureAltitude, gpsAltitude) + "\r\n");
	}

	// Degrees and thousandths of minutes, e.g. 51.5 with 2 digits gives "5130000N"
	private static String angle(double degrees, int degreeDigits, char positive, char negative) {
		// Rounds once to whole thousandths, so the minutes part stays below 60000. For example,
		// -0.1 with 3 digits is 6000 thousandths, which gives "00006000W".
		long thousandthsOfMinutes = Math.round(Math.abs(degrees) * 60000.0);
		return String.format(Locale.UK, "%0" + degreeDigits + "d%05d%c", thousandthsOfMinutes / 60000,
				thousandthsOfMinutes % 60000, (degrees < 0) ? negative : positive);
	}

	public synchronized void flushPoints() {
		if (!bRecords.isEmpty()) {
			StringBuilder lines = new StringBuilder();
			for (String record : bRecords) {
				lines.append(record);
			}
			// The queue is cleared only after a successful write, so a failed flush keeps every
			// record for the next try.
			if (append(lines.toString(), true)) {
				bRecords.clear();
			}
		}
	}

	public void finish() {
		flushPoints();
		igcFile = null;
	}

	private boolean append(String text, boolean bAppend) {
		if (null == igcFile) {
			return false;
		}
		try {
			FileWriter writer = new FileWriter(igcFile, bAppend);
			writer.write(text);
			writer.close();
			return true;
		} catch (Exception e) {
			Log.d("Tracker", "Failed writing IGC file");
			return false;
		}
	}
}

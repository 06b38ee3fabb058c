/*
 * Appends time-stamped lines to one log file. The file is opened and closed on every write, so
 * each line is on disk at once. write is synchronized, which also guards the shared
 * SimpleDateFormat, and a failed write is only reported to logcat.
 */
package com.nordanex.tracker;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log written when the vehicle is named "debug". Each write appends one time-stamped line
 * to the file; writes come from the main and the upload threads, so they are serialised.
 */
public class Debug {
	private final File logFile;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK);

	public Debug(String dir, String filename) {
		logFile = new File(dir, filename);
	}

	public synchronized void write(String line) {
		try {
			FileWriter writer = new FileWriter(logFile, true);
			writer.write(timeFormat.format(new Date()) + " " + line + "\r\n");
			writer.close();
		} catch (Exception e) {
			Log.d("Tracker", "Failed writing debug log");
		}
	}
}

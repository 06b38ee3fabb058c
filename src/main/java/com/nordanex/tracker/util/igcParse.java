/*
 * Reads an IGC flight log once, in the constructor, and leaves summary figures in public fields:
 * duration, the largest gap between fixes, and the final and furthest straight-line distances from
 * the first fix. B records give a fix time and position. H records set the firmware version and
 * the date that B-record times are combined with. The UTC date is held in date and dateAsStringUTC
 * and moves forward a day whenever a fix's hour goes down, so times keep increasing across
 * midnight. The current line is kept in a field, which extractTime, extractLatitude and
 * extractLongitude read.
 */
package com.nordanex.tracker.util;

import android.location.Location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class igcParse {
    public double furthestDistance_km; // furthest distance from the first track point
    public double finalDistance_km;
    /**
     * Largest difference in seconds between consecutive B-record times.
     */
    public long largestTrackGap_secs;
    /**
     * Seconds from the first fix to the latest one.
     */
    public long duration_secs;
    /**
     * Date string in effect when the first fix was read, after any midnight roll-over.
     */
    public String startDateAsStringUTC;
    /**
     * Text after the last firmware-version header, trimmed; null if there is none.
     */
    public String igcVersionAsString;

    /**
     * Current input line; the extract methods parse it.
     */
    private String line;
    private String dateAsStringUTC;
    // Allow for flights crossing midnight UTC by tracking hour wrap-around
    private Date date = new Date(0);
    /**
     * Hour of the previous fix. It starts at 0, so the first fix never advances the date.
     */
    private int previousHours = 0;

    /**
     * Opens fileIn and reads to the end. An IOException, including one on opening, ends parsing
     * quietly and keeps the figures reached so far. A malformed B record throws a runtime
     * exception out of the constructor.
     */
    public igcParse(String fileIn) {
        furthestDistance_km = 0;
        finalDistance_km = 0;
        largestTrackGap_secs = 0;
        duration_secs = 0;

        long secondsOfLastTrackPoint = 0;
        long secondsOfFirstTrackPoint = 0;

        // for distance calculations
        Location locFirst = null;
        Location locLast = new Location("");

        try (FileReader rFlight = new FileReader(fileIn)) {
            BufferedReader buffRead = new BufferedReader(rFlight);

            locFirst = new Location("");

            // Default date string until an HFDTE record overrides it
            updateDateAsString();

            // Set false after the first B record and never reset, so only the first fix in the
            // file becomes the origin for distances and duration.
            boolean bFirstTrackPointAfterGap = true;

            for (;;) {
                line = buffRead.readLine();
                if (line == null) {
                    break;
                }

                // The time is extracted before anything else because it may advance the date,
                // which startDateAsStringUTC then captures.
                if (line.startsWith("B")) {
                    // B record: hhmmss, ddmmmmmN dddmmmmmE, ...
                    long secondsOfThisTrackPoint = extractTime();
                    double longitude = extractLongitude();
                    double latitude = extractLatitude();

                    if (bFirstTrackPointAfterGap) {
                        locFirst.setLatitude(latitude);
                        locFirst.setLongitude(longitude);

                        startDateAsStringUTC = dateAsStringUTC;
                        bFirstTrackPointAfterGap = false;
                        secondsOfFirstTrackPoint = secondsOfThisTrackPoint;
                    } else {   // Not first track point

                        long trackGapSeconds = secondsOfThisTrackPoint - secondsOfLastTrackPoint;
                        if (trackGapSeconds > largestTrackGap_secs) {
                            largestTrackGap_secs = trackGapSeconds;
                        }
                        duration_secs = secondsOfThisTrackPoint - secondsOfFirstTrackPoint;

                        // Distance is measured from the first fix, not along the track, so a
                        // flight that returns home ends near 0 km while furthestDistance_km keeps
                        // its maximum.
                        locLast.setLatitude(latitude);
                        locLast.setLongitude(longitude);

                        // Distance from the first track point
                        finalDistance_km = locLast.distanceTo(locFirst) / 1000.0f;
                        if (finalDistance_km > furthestDistance_km) {
                            furthestDistance_km = finalDistance_km;
                        }
                    }
                    secondsOfLastTrackPoint = secondsOfThisTrackPoint;
                } else if (line.startsWith("H")) {
                    if (line.length() >= 24 &&
                            line.substring(0, 21).equals("HFRFWFIRMWAREVERSION:")) {
                        // Use the last available
                        igcVersionAsString = line.substring(21).trim();
                    } else if (line.length() >= 16 && line.substring(0, 10).equals("HFDTEDATE:")) {
                        // The date follows the 10-character prefix as ddMMyy. This branch comes
                        // before the plain HFDTE one, which would otherwise also match these
                        // lines.
                        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            date = sdf.parse(line.substring(10, 16));
                            dateAsStringUTC = line.substring(10, 16);
                        } catch (ParseException e) {
                            // Leave as previous
                        }
                    } else if (line.length() >= 11 && line.substring(0, 5).equals("HFDTE")) {
                        // Plain form: ddMMyy directly after HFDTE.
                        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            date = sdf.parse(line.substring(5, 11));
                            dateAsStringUTC = line.substring(5, 11);
                        } catch (ParseException e) {
                            // Leave as previous
                        }
                    }
                }
            }   // for lines
        } catch (IOException e) {
        }
    }

    /**
     * Rebuilds dateAsStringUTC from date; before any HFDTE record, date is the epoch instant.
     */
    private void updateDateAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateAsStringUTC = sdf.format(date);
    }

    /**
     * Adds days on a UTC calendar, to match the UTC date strings used here.
     */
    private Date addDays(Date date, int amount) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, amount); // use negative value for subtraction
        return cal.getTime();
    }

    /**
     * Returns the fix time in epoch seconds, built from characters 1-6 (hhmmss) and the current
     * date, or 0 if the combined ddMMyyHHmmss string doesn't parse. A fix at hour 23 followed by
     * one at hour 00 moves the date forward one day before parsing.
     */
    long extractTime() {
        // See if the hours have gone backwards, i.e. we passed midnight
        int hours = Integer.valueOf(line.substring(1, 3));
        if (hours < previousHours) {
            // increase the date and recalculate the string
            date = addDays(date, 1);
            updateDateAsString();
        }
        previousHours = hours;

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date dateObject = null;
        try {
            dateObject = sdf.parse(dateAsStringUTC + line.substring(1, 7));
        } catch (ParseException e) {
            // If it goes wrong, we'll return 0 below
        }
        return (dateObject != null ? dateObject.getTime() / 1000L : 0);
    }

    /**
     * Characters 15-23 hold dddMMmmm plus the hemisphere: "00312345W" gives 3 + 12/60 + 345/60000
     * = 3.20575, negated to -3.20575 for west.
     */
    double extractLongitude() {
        // dddMMmmmE: degrees, minutes, thousandths of minutes, hemisphere
        double longLeftDegs = Integer.valueOf(line.substring(15, 18));
        double longMins = Integer.valueOf(line.substring(18, 20));
        double longMinsPPP = Integer.valueOf(line.substring(20, 23));

        double longitude = longLeftDegs + longMins / 60.0 + longMinsPPP / 60000.0;

        if ('W' == line.charAt(23))
            longitude *= -1.0;
        return longitude;
    }

    /**
     * Characters 7-14 hold ddMMmmm plus the hemisphere: "5130123N" gives 51 + 30/60 + 123/60000 =
     * 51.50205.
     */
    double extractLatitude() {
        double latLeftDegs = Integer.valueOf(line.substring(7, 9));
        double latMins = Integer.valueOf(line.substring(9, 11));
        double latMinsPPP = Integer.valueOf(line.substring(11, 14));

        double latitude = latLeftDegs + latMins / 60.0 + latMinsPPP / 60000.0;

        if ('S' == line.charAt(14))
            latitude *= -1.0;
        return latitude;
    }
}

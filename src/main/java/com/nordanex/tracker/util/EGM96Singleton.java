package com.nordanex.tracker.util;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Looks up geoid heights from a run-length encoded half-degree grid loaded once from assets. Any
 * load failure leaves geoidData null, and every height is then 0.
 */
public class EGM96Singleton {
    private static EGM96Singleton instance;     //A static reference to the singleton instance.
    //For easier global access, whether the GPS already reports heights relative to the geoid
    public boolean gpsProvidingGeoidData = false;
    //The raw data from assets file
    private byte[] geoidData = null;
    private long[] geoidDataOffset;            //Per latitude row: data index << 16 | longitude index << 8 | start value (8 bit)
    private short geoidDataHighOffsetTransition = 0; //First latitude row whose data index lies above 64k
    //Cache of the last grid cell requested
    private int cachedLatitudeIndex = -1;
    private int cachedLongitudeIndex = -1;
    private int cachedGeoidHeight = 0;

    //Geoid grid size per axis in half degree steps (arrays will be 0 to MAX-1):
    private final int NUMLATITUDE = 361;
    private final int NUMLONGITUDE = 720;

    protected EGM96Singleton() {
        // Exists only to prevent instantiation, use getInstance().
    }

    //This is the main entry point into EGM96Singleton. Call this anywhere to get the global instance
    public static EGM96Singleton getInstance() {
        // Created and loaded on the first call, so the first call reads the whole assets file and
        // is the slow one.
        if (instance == null) {
            instance = new EGM96Singleton();
            instance.initialiseSingleton();
        }
        return instance;
    }

    private void initialiseSingleton() {

        // Some devices already report the altitude above the geoid
        gpsProvidingGeoidData = Build.MODEL.equals("A20") || Build.MODEL.equals("CUBOT_P20");

        String geoidDataFileName = "rlegeoiddeltas.dat";

        //Load the run length encoded geoid deltas from the assets folder
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("assets/" + geoidDataFileName)) {
            // If the asset is missing, is is null and read throws, so the catch leaves geoidData
            // null.
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            geoidData = buffer.toByteArray();
        } catch (Exception e) {
            geoidData = null;
        }

        //Work out once where each latitude row starts in the data, so lookups can start there
        if (geoidData != null) {

            int latvalue = 0;
            int runIdx = -1;
            short lonRun = 0;
            byte relativeOffset = 0;
            boolean after64kTransition = false;

            geoidDataOffset = new long[NUMLATITUDE];

            // Walks the data once to record where each of the 361 rows begins. The data must hold
            // all rows, or decodeRleByte indexes past its end.
            do {
                //Index stored per row is only 16 bits, so remember where it wraps over 64k
                if ((++runIdx) > 65535) {
                    runIdx = runIdx - 65536;
                    geoidDataHighOffsetTransition = (short) latvalue;
                    after64kTransition = true;
                }

                //Decode the run length data
                rlePair rle = decodeRleByte((after64kTransition ? 0x10000 : 0x00000) + runIdx);

                // The running value is kept in 8 bits and wraps, matching the 8-bit field it is
                // stored in. getGeoidHeight restores the sign.
                relativeOffset = (byte) (relativeOffset + rle.relativeOffset);
                // At lonRun 0 this byte starts the row. The stored value is the one before this
                // byte's delta, which getGeoidHeight adds when it decodes the byte.
                if (lonRun == 0) {
                    geoidDataOffset[latvalue] = runIdx << 16 | lonRun << 8 | ((relativeOffset - rle.relativeOffset) & 0xFF);
                    latvalue++;
                }

                //Update longitude run for items already loaded
                lonRun = (short) (lonRun + rle.runLength);
                if (lonRun >= NUMLONGITUDE) {
                    //Rollover to the next latitude row
                    lonRun = (short) (lonRun - NUMLONGITUDE);

                    //The next row starts inside this run
                    if (lonRun != 0) {
                        // lonRun is now below this run's length, at most 63, so it fits the 8-bit
                        // field. Example: a run of 30 starting at longitude 700 ends at 730, so
                        // the next row begins 10 longitudes into it.
                        geoidDataOffset[latvalue] = runIdx << 16 | lonRun << 8 | (relativeOffset & 0xFF);
                        latvalue++;
                    }
                }
            }
            while (latvalue < NUMLATITUDE);
        }

    }

    /**
     * Returns runLength 0 and delta 0 when no data is loaded.
     */
    private rlePair decodeRleByte(int idx) {

        rlePair rle = new rlePair();

        if (geoidData != null) {
            byte val = geoidData[idx];

            //Lowest 2 bits select the format: 2 = single value with its delta, otherwise a run with a fixed delta
            if ((val & 3) == 2) {
                // The arithmetic shift keeps the sign, giving a delta of -32 to 31. Example: byte
                // -6 has low bits 2 and gives delta -2.
                rle.relativeOffset = (byte) (val >> 2);
                rle.runLength = 1;

            } else {
                switch (val & 3) {
                    case 0: {

                        rle.relativeOffset = 0;
                    }
                    break;
                    case 1: {
                        rle.relativeOffset = 2;
                    }
                    break;
                    case 3: {
                        rle.relativeOffset = -2;
                    }
                    break;
                }

                //Get the run length (shifting right twice getting rid of the first 2 bits)
                rle.runLength = (byte) ((val >> 2) & 0x3F);
            }

        }

        return rle;
    }

    public int getGeoidHeight(final double latitude, final double longitude) {
        int geoidHeight = 0;

        if (geoidData == null) {
            cachedGeoidHeight = 0;
        } else {

            double lat = latitude;
            double lon = longitude;

            if (lat <= -90.0) lat = -90.0;
            if (lat >= 90.0) lat = 90.0;
            if (lon <= -180.0) lon = -180.0;
            if (lon >= 180.0) lon = 180.0;

            //Half degree grid, row 0 at the north pole
            int latindex = 180 + (int) (lat * 2.0);
            latindex = 360 - latindex;

            // Example: -0.5 gives -1, which wraps to 719. Both -180 and 180 end at 360.
            int longindex = (int) (lon * 2.0);
            if (longindex < 0) longindex = longindex + NUMLONGITUDE; //Western longitudes wrap to the end of the row

            // Decodes only when the grid cell changes; otherwise the last height is returned.
            if ((cachedLatitudeIndex != latindex) || (cachedLongitudeIndex != longindex)) {

                try {
                    long geoidOffsetVar = geoidDataOffset[latindex];
                    int runIdx = (int) ((geoidOffsetVar >> 16) & 0x00FFFF); //data index
                    int lonRun = (int) ((geoidOffsetVar >> 8) & 0x00FF); //longitude index where the row starts in its run

                    int startOffset = (int) (geoidOffsetVar & 0x0000007F); //value at the row start
                    // Example: stored byte 0xFE gives 126 - 128 = -2.
                    if (0 != (geoidOffsetVar & 0x00000080)) {
                        //8 bit two's complement
                        startOffset = startOffset - 128;
                    }

                    int relativeOffset = startOffset;

                    rlePair rle = new rlePair();

                    // Rows from the one where the index passed 64k stored only its low 16 bits, so
                    // 64k is added back here.
                    if (latindex >= geoidDataHighOffsetTransition) {
                        runIdx += 0x10000;
                    }

                    // Longitudes below lonRun lie in the run the row starts inside, so they keep
                    // the start value. When lonRun > 0, that run's byte is skipped.
                    if (longindex >= lonRun) {
                        if (lonRun > 0) {
                            runIdx++;
                        }

                        do {
                            //Decode the run length data
                            rle = decodeRleByte(runIdx++);

                            relativeOffset = relativeOffset + rle.relativeOffset;

                            lonRun += rle.runLength;
                        }
                        while (lonRun <= longindex);
                    }

                    if ((longindex - lonRun) > (rle.runLength >> 1)) {

                        if ((rle.runLength + longindex) >= NUMLONGITUDE) {
                            geoidHeight = (relativeOffset + startOffset) >> 1;

                        } else {
                            //Take half of the next difference
                            relativeOffset += decodeRleByte(runIdx).relativeOffset >> 1;
                            geoidHeight = relativeOffset;
                        }

                    } else {
                        geoidHeight = relativeOffset;
                    }
                } catch (Exception e) {
                    geoidHeight = 0;
                }

                cachedLongitudeIndex = longindex;
                cachedLatitudeIndex = latindex;
                cachedGeoidHeight = geoidHeight;

            } else geoidHeight = cachedGeoidHeight; //else use the cached value

        }
        return geoidHeight;
    }

    private class rlePair {
        public byte relativeOffset = 0;
        public byte runLength = 0;
    }

}

package com.nordanex.tracker.util;

import android.location.Location;
import android.location.LocationManager;

/**
 * Class to store Location and a calculated geoidHeight at a glance
 * Allow's up extend the normal Location data in a simple manner
 */
public class ExtendedLocation {

    public Location gps;
    public long ellipsoidHeight;
    public long geoidHeight;
    public PressureAltitude baroAltitude;

    /**
     * A null location becomes an empty GPS location, so the geoid height used is the one at
     * latitude 0, longitude 0. Otherwise the location is copied.
     */
    public ExtendedLocation(final Location gps_loc, final PressureAltitude baroAlt) {
        EGM96Singleton globalEGM96 = EGM96Singleton.getInstance();

        if (gps_loc == null) gps = new Location(LocationManager.GPS_PROVIDER);
        else gps = new Location(gps_loc);

        // The long casts below truncate the heights to whole units.
        int geoidDataValue = globalEGM96.getGeoidHeight(gps.getLatitude(), gps.getLongitude());

        //In devices like A20 the GPS altitude is already relative to the geoid
        if (globalEGM96.gpsProvidingGeoidData) {
            ellipsoidHeight = this.geoidHeight = (long) gps.getAltitude(); //already the geoid height so don't correct
            ellipsoidHeight += geoidDataValue; //add the geoid separation to get the ellipsoid height
        } else {
            geoidHeight = ellipsoidHeight = (long) gps.getAltitude();
            geoidHeight -= geoidDataValue; //GPS reports ellipsoid height, so subtract the geoid separation
        }

        baroAltitude = new PressureAltitude(baroAlt);
    }

    public float distanceTo(final ExtendedLocation dest) {
        return gps.distanceTo(dest.gps);
    }

    public float bearingTo(final ExtendedLocation dest) {
        float bearing = 0;

        try {
            // A null dest also ends here, since dest.gps throws. distanceTo has no such guard.
            bearing = gps.bearingTo(dest.gps);
        } catch (Exception e) {
            // bearing stays 0
        }

        return bearing;
    }

    //Uses the ellipsoid heights for the altitude difference.
    public float distanceToIncludingAltitude(final ExtendedLocation dest) {
        float distance;

        // Without altitude on both ends, this falls back to the flat distance.
        if (dest.gps.hasAltitude() && gps.hasAltitude()) {
            distance = gps.distanceTo(dest.gps); //get the flat distance
            distance = (float) Math.hypot(distance, this.ellipsoidHeight - dest.ellipsoidHeight); //the 3d distance
        } else distance = gps.distanceTo(dest.gps);

        return distance;
    }
}

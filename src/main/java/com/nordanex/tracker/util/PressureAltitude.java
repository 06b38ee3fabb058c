/*
 * Holds a pressure-altitude reading: a flag for whether one is present plus two float altitudes,
 * set together or copied field by field from another instance.
 */
package com.nordanex.tracker.util;

public class PressureAltitude {
    public boolean havePressureAltitude = false;
    public float qneAltitude = 0;
    public float qnhAltitude = 0;
    /**
     * Copy constructor; the argument must be non-null.
     */
    public PressureAltitude(PressureAltitude pressureAltitude) {
        havePressureAltitude = pressureAltitude.havePressureAltitude;
        qneAltitude = pressureAltitude.qneAltitude;
        qnhAltitude = pressureAltitude.qnhAltitude;
    }
    public PressureAltitude(boolean havePressureAltitude,
                            float qneAltitude,
                            float qnhAltitude) {
        this.havePressureAltitude = havePressureAltitude;
        this.qneAltitude = qneAltitude;
        this.qnhAltitude = qnhAltitude;
    }
}

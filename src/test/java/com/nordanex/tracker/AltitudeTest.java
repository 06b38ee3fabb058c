/*
 * Checks altitude handling three ways: the geoid model against known heights, GPS altitude
 * converted to height above the geoid, and barometric QNH altitude. The last two drive
 * MainActivity's start flow through the test host. Both display tests turn on metric heights so
 * the value reads in metres.
 */
package com.nordanex.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.nordanex.tracker.util.EGM96Singleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AltitudeTest {

    @Test
    public void geoidHeightsMatchEgm96() {
        EGM96Singleton egm96 = EGM96Singleton.getInstance();
        // Each row holds latitude, longitude and the expected geoid height in metres. The rows
        // cover both poles, a point near the date line and the most negative value in the table.
        double[][] egm96Heights = {{0, 0, 17.2}, {51.5, 0, 45.8}, {46, 7.5, 52.6}, {5, 78, -104.7}, {-5, 145, 70.4},
                {28, -90, -25.8}, {90, 0, 13.6}, {-90, 0, -29.5}, {0, 179.5, 21.6}};
        for (double[] point : egm96Heights) {
            // Allows 2 m either way, and the message names the point that failed.
            assertEquals(point[0] + "," + point[1], point[2], egm96.getGeoidHeight(point[0], point[1]), 2.0);
        }
    }

    @Test
    public void gpsAltitudeIsCorrectedByTheGeoid() {
        TrackerHost host = new TrackerHost();
        host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("bUseMetricHeight", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonStartStop).performClick();
        host.pump();
        for (int i = 0; i < 6; i++) {
            // The longitude steps by 0.0001, so each fix is a new position.
            host.fix(5.0, 78.0 + i * 0.0001, 0);    // on the ellipsoid, 105 m below which lies the geoid
            host.advance(2);
        }
        // An ellipsoid height of 0 minus a geoid height of about -104.7 gives about 104.7, which
        // is shown as 104.
        assertEquals("104 m", ((TextView) activity.findViewById(R.id.textViewAltitudeValue)).getText().toString());
    }

    @Test
    public void barometerGivesTheQnhAltitude() {
        TrackerHost host = new TrackerHost();
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("bUseMetricHeight", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonStartStop).performClick();
        host.pump();
        // At 1013.2 hPa the pressure altitude is 0; GPS says 55 m above the geoid, so QNH is 55 m
        float hPa = 1013.2f;
        for (int i = 0; i < 20; i++) {
            // Pressure is fed before each fix, so the altitude shown after the last fix comes from
            // the barometer.
            if (15 == i) hPa = 900f;    // about 988 m higher, while GPS stays where it was
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{hPa}).build());
            host.fix(51.5, -0.1 + i * 0.0001, 100);
            host.advance(2);
        }
        // 1042 is close to the pressure altitude plus the offset fixed while the pressure altitude
        // was 0. A reading near the GPS height would mean the barometer was ignored.
        assertEquals("1042 m", ((TextView) activity.findViewById(R.id.textViewAltitudeValue)).getText().toString());
    }
}

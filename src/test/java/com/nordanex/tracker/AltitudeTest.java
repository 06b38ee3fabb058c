package com.nordanex.tracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.nordanex.tracker.util.EGM96Singleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AltitudeTest {

    @Test
    public void geoidHeightsMatchEgm96() {
        EGM96Singleton egm96 = EGM96Singleton.getInstance();
        double[][] egm96Heights = {{0, 0, 17.2}, {51.5, 0, 45.8}, {46, 7.5, 52.6}, {5, 78, -104.7}, {-5, 145, 70.4},
                {28, -90, -25.8}, {90, 0, 13.6}, {-90, 0, -29.5}, {0, 179.5, 21.6}};
        for (double[] point : egm96Heights) {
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
            host.fix(5.0, 78.0 + i * 0.0001, 0);    // on the ellipsoid, 105 m below which lies the geoid
            host.advance(2);
        }
        assertEquals("104 m", ((TextView) activity.findViewById(R.id.textViewAltitudeValue)).getText().toString());
    }
}

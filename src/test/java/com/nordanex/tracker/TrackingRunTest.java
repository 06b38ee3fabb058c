package com.nordanex.tracker;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrackingRunTest {

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startRunsAndShowsFixes() {
        TrackerHost host = new TrackerHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((Button) activity.findViewById(R.id.buttonStartStop)).performClick();
        host.pump();
        System.out.println("STATE after start: " + text(activity, R.id.textViewCommsStateValue));
        for (int i = 0; i < 12; i++) {
            host.fix(51.5 + i * 0.001, -0.1, 100);
            host.advance(2);
        }
        System.out.println("STATE: " + text(activity, R.id.textViewCommsStateValue) + " pos " + text(activity, R.id.textViewPositionsValue)
            + " dist " + text(activity, R.id.textViewDistanceValue) + " alt " + text(activity, R.id.textViewAltitudeValue) + " fix " + text(activity, R.id.textViewPositionFixTimeValue));
    }
}

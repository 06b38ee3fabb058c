package com.nordanex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTitleAndStartButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Tracker - v7.7", activity.getTitle().toString());
        Button button = activity.findViewById(R.id.buttonStartStop);
        assertEquals("Start", button.getText().toString());
        assertTrue(button.isEnabled());
    }
}

package com.nordanex.tracker;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.nordanex.tracker.util.ExtendedLocation;
import com.nordanex.tracker.util.PressureAltitude;

import java.util.Locale;

// This class does all the work around calculating position and altitude offsets and applying
// them. It tells CommsState about new locations and receives & configures its own location
// and pressure updates.
//
// The logging state machine is driven by LoggingState.State (CurrentState).
//

@SuppressWarnings("IntegerDivisionInFloatingPointContext")
public class LoggingState
{
    /**
     * 0 means location updates are driven by time only.
     */
    private final int minimum_distance_m = 0;
    private final int minimumAccuracy_m = 100;

    // This is specified in seconds - if the logging interval is below this value only one accuracy
    // retry is made and the minimum accuracy is accepted.
    private final int retryIntervalThreshold = 10;

    // These are lower-bounds. If the update interval is 10s or more it will require accuracy of 50m and will retry 4 times.
    // If the update interval is 0 (i.e. a point as soon as we have a good fix) it will require 25m accuracy and retry 9 times.
    // If this isn't achieved during specified number of retries it will take the best position it can get.
    //
    private final int targetAccuracyMoving_m = 50;
    private final int accuracyRetriesMoving = 4;
    private final int targetAccuracyStatic_m = 25;
    private final int accuracyRetriesStatic = 9;

    // OFF -> START_LOGGING -> WAITING_FOR_GPS_LOCK -> WAIT_AND_LOG_POSITION -> OBTAIN_FINAL_LOCATION -> STOP_LOGGING -> OFF
    private enum State
    {
        NULL,
        OFF,                        // Not logging
        START_LOGGING,              // Logging was requested
        WAITING_FOR_GPS_LOCK,       // Waiting for GPS/Pressure to converge
        WAIT_AND_LOG_POSITION,      // Main logging loop
        OBTAIN_FINAL_LOCATION,      // Logging requested to stop - waiting for final location point
        STOP_LOGGING                // Shutdown of services etc as a result of stopping
    }

    private enum StateInput { NULL, LOGGING_ON,  GET_FINAL_LOCATION, LOGGING_OFF, LOG_POSITION }

    // Pick up changes in the pressure sensor & update our pressure altitude field accordingly
    //
    private class SensorActivity implements SensorEventListener
    {
        public final void onSensorChanged(SensorEvent event)
        {
            double p = event.values[0];    // millibars of pressure
            // Pressure altitude in metres relative to a 1013.2 hPa sea-level pressure, using the
            // standard-atmosphere formula. For example 1013.2 hPa gives 0 m and 900 hPa gives
            // about 988 m.
            pressureAltitude_m = (float)(44307.69396 * (1 - Math.pow(p / 1013.2, 0.190284)));
            havePressureAltitude = true;
        }
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    // QnhPressureOffset floats
    private final int startReadingsAfterLock = 3;                   // Number of good readings needed before logging starts
    private final int numReadingsToTrackForQNHOffset_fast = 10;     // Track the last 10 readings for interval <= 10s
    private final int numReadingsToAverageForQNHOffset_fast = 4;    // And average the last 4 readings for <= 10s
    private final int numReadingsToTrackForQNHOffset_slow = 2;      // Track last 2 for > 10s
    private final int numReadingsToAverageForQNHOffset_slow = 2;    // Average the last 2 readings for > 10s
                                                                    // Basic "simple moving average", no massaging of data
    private int startCountdown = 0;                     // How long until we hit startup point
    private float qnhOffset = 0.0f;                     // Current offset
    private boolean haveQnhOffset = false;              // Cleared when logging is reset
    private int qneGpsOffsetCount = 0;                  // How many samples we have seen
    private float[] qneGpsOffsets = new float[numReadingsToTrackForQNHOffset_fast]; // Raw samples

    // Logger interval & timing stuff
    private int gpsRequestedLoggingInterval_secs = 3;   // Users requested interval (from preferences)
    private int gpsLoggingInterval_secs = 3;            // Our current internal logging interval
    private int gpsStateCache = -1;                     // Used purely for debugging
    private int previousInterval_secs = -1;             // Used purely for debugging
    private int requestedInterval_secs = -1;            // This is the interval passed to platform
    /**
     * 0 means no log point is scheduled.
     */
    private long nextExpectedLogPoint = 0;              // Time at which the next point is due to be logged
    private long loggingTolerance_ms = 500;             // Provide 500ms window before the next expected log point
    private int targetAccuracy_m = targetAccuracyMoving_m; // Target accuracy for commit
    private int accuracyRetries = 0;                    // Number of times we have retried config
    private int maxAccuracyRetries = 10;                // Maximum retries

    // Logger related objects
    private LocationManager locationManager = null;
    private LocationListener gpsListener = null;
    private State CurrentState = State.NULL;
    private ExtendedLocation startLocation = null;
    private ExtendedLocation currentLocation = null;
    private ExtendedLocation bestLocation = null;
    private ExtendedLocation bestNewLocationSoFar = null;
    private boolean bEnablePressureSensor = false;
    private SensorManager sensorManager = null;
    private Sensor pressureSensor = null;
    private SensorEventListener pressureListener = null;

    // Pressure sensor related objects
    private float pressureAltitude_m = 0.0f;            // Current pressure altitude
    private boolean havePressureAltitude = false;       // Set once a pressure reading arrives, cleared when logging is reset
    private int pressureTimeout = 0;


    private TrackerService trackerService = null;

    // Constructor
    //
    public LoggingState(TrackerService context)
    {
        trackerService = context;

        locationManager = (LocationManager)trackerService.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager)trackerService.getSystemService(Context.SENSOR_SERVICE);
        if (null != sensorManager) pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE); // may be null


        // Kick the logging state machine into life to get us to the OFF state & initialise it
        //
        if (null != locationManager) RunLogStateMachine(StateInput.NULL);
    }

    // CommsState interface functions
    //
    public void setLoggingInterval(int seconds)
    {
        // Takes effect when the lock is reached or on the next WAIT_AND_LOG_POSITION pass.
        gpsRequestedLoggingInterval_secs = seconds;
    }

    public void Start(boolean enablePressure)
    {
        bEnablePressureSensor = enablePressure;

        // Ignore requests until the state machine has been initialised
        //
        if (CurrentState != State.NULL) RunLogStateMachine(StateInput.LOGGING_ON);
    }

    public void Finish()
    {
        // Ditto
        //
        if (CurrentState != State.NULL) RunLogStateMachine(StateInput.GET_FINAL_LOCATION);
    }

    public void Stop()
    {
        // And ditto
        //
        if (CurrentState != State.NULL) RunLogStateMachine(StateInput.LOGGING_OFF);
    }

    public ExtendedLocation getStartLocation()
    {
        return startLocation;
    }

    public ExtendedLocation getBestLocation()
    {
        return bestLocation;
    }

    public void GPSCheckTimeout()
    {
        // Leave it alone if logging is not active
        //
        if (State.NULL != CurrentState && State.OFF != CurrentState)
        {
            // Only restart the provider
            //
            boolean result = requestLocationUpdates();
            if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("GPSCheckTimeout->requestLocationUpdates() returned "+result+" for " + requestedInterval_secs + "s");
        }
    }


    // LoggingState implementation
    //
    // Called when the GPS reports a new location. Decides whether the reading is good enough
    // and due to be logged, and if so passes it to the state machine.
    //
    public void handleLocationChangedEvent()
    {
        Location gps;

        // getLastKnownLocation can throw (e.g. SecurityException)
        //
        try
        {
            gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex)
        {
            if (CommsState.bDebugEnabled)
            {
                CommsState.commsStateDebug.write("exception reading gps");
            }
            Log.d("Tracker", ex.getMessage());
            gps = null;
        }

        currentLocation = new ExtendedLocation(gps, getCurrentPressureAltitude());

        boolean bLogThisPosition = false;
        long now = System.currentTimeMillis();
        // A nextExpectedLogPoint of 0 means no log point is scheduled. Otherwise a fix up to 500ms
        // early still counts. For example, with the point due at 10000ms, a fix at 9600ms is
        // logged.
        if ((0 != nextExpectedLogPoint) && (now >= (nextExpectedLogPoint - loggingTolerance_ms)))
        {
            bLogThisPosition = true;
        }
        if (CurrentState != State.NULL)
        {
            // Only consider this reading if we are retrying for accuracy or a log point is due
            //
            if (accuracyRetries > 0 || bLogThisPosition)
            {
                // See if this is the best second effort we have had so far
                //
                if (null == bestNewLocationSoFar) // first time, so just go with it
                {
                    // The first candidate must be within 100 m. Later candidates only need to be
                    // more accurate than the current one.
                    if (currentLocation.gps.getAccuracy() <= minimumAccuracy_m)
                    {
                        bestLocation = bestNewLocationSoFar = currentLocation;
                    }
                    else
                    {
                        if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("initial location too inaccurate (" + currentLocation.gps.getAccuracy() + "m)");
                    }
                }
                else if (currentLocation.gps.getAccuracy() < bestNewLocationSoFar.gps.getAccuracy())
                {
                    // Only take it if it has altitude, or the one we have so far doesn't have altitude either
                    //
                    if (currentLocation.gps.hasAltitude() || !bestNewLocationSoFar.gps.hasAltitude())
                    {
                        bestLocation = bestNewLocationSoFar = currentLocation;
                    }
                }

                // If we have not met our target accuracy and we have not yet exceeded our retry count, increment
                // the retry count and reset the GPS to something sensible. Once the retries are used up at a
                // log point, the best location so far is logged.
                //
                if (((null == bestNewLocationSoFar) || (!(bestNewLocationSoFar.gps.getAccuracy() <= targetAccuracy_m)))
                        && !(bLogThisPosition && (accuracyRetries >= maxAccuracyRetries)))
                {
                    if (bLogThisPosition)
                    {
                        // Retries are only counted at a due log point. Readings between log points
                        // can still improve the candidate.
                        if (accuracyRetries < maxAccuracyRetries)
                        {
                            // Poll quickly while retrying
                            //
                            updateLocationManager(1);

                            // On the fastest setting only count a retry once we have a location to improve on
                            //
                            if (gpsLoggingInterval_secs == 0)
                            {
                                if (bestNewLocationSoFar != null)
                                {
                                    accuracyRetries++;
                                }
                            }
                            else
                            {
                                accuracyRetries++;
                            }
                        }
                    }

                    if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("handleLocationChangedEvent: Rejected location as not the best");
                    return;
                }

                // We reduce the requested interval by the number of retries. We set a new value every point even if its already
                // done, to ensure when we come out of the accuracy loop that we are on the correct one.
                //
                int requiredInterval = gpsLoggingInterval_secs - accuracyRetries;
                updateLocationManager((requiredInterval < 1) ? gpsLoggingInterval_secs : requiredInterval);

                // At this point we have decided that the best one we have is good enough or its the
                // last opportunity to get it. Either way lets log it.
                //
                if (bestNewLocationSoFar != null)
                {
                    if (CommsState.bDebugEnabled) {
                        String commsStateString = "Point " +
                                String.valueOf(bestLocation.gps.getTime()) + " " +
                                String.format(Locale.UK, "%.5f",bestLocation.gps.getLatitude()) + " " +
                                String.format(Locale.UK, "%.5f",bestLocation.gps.getLongitude()) + " " +
                                (int)(bestLocation.gps.hasAltitude() ? bestLocation.gps.getAltitude() : 0.0) + "m " +
                                "(" + (int)bestLocation.gps.getAccuracy() + "m" + ", " + accuracyRetries + "), QNE " + (int)bestLocation.baroAltitude.qneAltitude + "m";
                        CommsState.commsStateDebug.write(commsStateString);
                    }

                    RunLogStateMachine(StateInput.LOG_POSITION);
                }
                else
                {
                    if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("handleLocationChangedEvent: Failed to meet minimum accuracy for this position");
                }

                // Prepare for next round of accuracy locks
                //
                bestNewLocationSoFar = null;
                accuracyRetries = 0;

            }
            else
            {
                if (CommsState.bDebugEnabled)
                {
                    CommsState.commsStateDebug.write("handleLocationChangedEvent: Skipping location update, accuracy " + (int)currentLocation.gps.getAccuracy() + "m");
                }
            }
        }
    }



    // Stop any current locationManager & its listener, reset its state to NULL
    //
    private void stopLocationManager()
    {
        // The reset forces the next updateLocationManager call to register again. It also leaves
        // log points unscheduled until then.
        requestedInterval_secs = -1;
        nextExpectedLogPoint = 0;
        if (null != locationManager && null != gpsListener)
        {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (null != pressureListener)
        {
            sensorManager.unregisterListener(pressureListener);
            pressureListener = null;
        }
    }

    // Broadcast an input for the comms state machine to process later.
    //
    private void sendCommsRunStateMachineInput(CommsState.StateInput stateInput)
    {
        Intent intent = new Intent("com.nordanex.tracker.STATE_INPUT");
        // The enum ordinal is sent, so reordering CommsState.StateInput changes the value carried.
        intent.putExtra("stateInput", stateInput.ordinal());
        trackerService.sendBroadcast(intent);
    }


    // Start location (and pressure, if enabled) updates. Requires a valid requestedInterval_secs to have been set.
    //

    private boolean requestLocationUpdates()
    {
        if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("> requestLocationUpdates");

        // Any previous listeners are removed first so only one GPS and one pressure listener are
        // ever registered.
        if (null != gpsListener)
        {
            locationManager.removeUpdates(gpsListener); gpsListener = null;
        }
        if (null != pressureListener)
        {
            sensorManager.unregisterListener(pressureListener); pressureListener = null;
        }

        gpsListener = new LocationListener()
        {
            public void onLocationChanged(Location loc)
            {
                // Queue the location change for the comms state machine
                //
                sendCommsRunStateMachineInput(CommsState.StateInput.LOCATION_CHANGED);
            }
            public void onProviderDisabled(String provider)
            {
                if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("GPS DISABLED");
            }
            public void onProviderEnabled(String provider)
            {
                if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("GPS ENABLED");
            }
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                // Report status changes for debugging only
                //
                if (CommsState.bDebugEnabled && ((status != gpsStateCache)))
                {
                    gpsStateCache = status;
                    switch(gpsStateCache)
                    {
                        case LocationProvider.AVAILABLE:
                            CommsState.commsStateDebug.write("GPS AVAILABLE");
                            break;
                        case LocationProvider.OUT_OF_SERVICE:
                            CommsState.commsStateDebug.write("GPS OUT_OF_SERVICE");
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            CommsState.commsStateDebug.write("GPS TEMPORARILY_UNAVAILABLE");
                            break;
                        default:
                            CommsState.commsStateDebug.write("GPS UNKNOWN STATE");
                            break;
                    }
                }
            }
        };


        // Requesting location updates without location permission can throw a SecurityException
        //
        try
        {
            // The interval is in milliseconds. A minimum distance of 0 means updates come by time
            // only.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (requestedInterval_secs * 1000), minimum_distance_m, gpsListener);
        }
        catch (Exception ex)
        {
            CommsState.commsStateDebug.write("ERROR - EXCEPTION CREATING GPS LISTENER "+ex.getMessage());
            Log.d("Tracker", ex.getMessage());
            gpsListener = null;
        }

        // Only register the pressure listener if we are using it
        //
        if (bEnablePressureSensor)
        {
            // Cleared first so the flag ends false when the device has no pressure sensor.
            bEnablePressureSensor = false;
            if (pressureSensor != null)
            {
                pressureListener = new SensorActivity();
                // The sampling period is in microseconds: 3s becomes 3,000,000. The flag stays
                // true only if registration succeeded. This decides whether WAITING_FOR_GPS_LOCK
                // waits for pressure.
                bEnablePressureSensor = (sensorManager.registerListener(pressureListener, pressureSensor, (requestedInterval_secs * 1000000)));
            }
        }

        if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("< requestLocationUpdates (" + requestedInterval_secs + "s)");
        // Reports only whether the GPS listener was registered. Pressure registration does not
        // affect the result.
        return (null != gpsListener);
    }


    // Update the location provider to the interval provided.
    //
    private void updateLocationManager(int seconds)
    {
        if (CommsState.bDebugEnabled)
        {
            if (null == locationManager) CommsState.commsStateDebug.write("updateLocationManager called but NULL locationManager");
            else if (previousInterval_secs != seconds)
            {
                previousInterval_secs = seconds;
                CommsState.commsStateDebug.write("updateLocationManager " + String.valueOf(seconds) + " secs");
            }
        }
        if (null != locationManager)
        {
            // Make sure we only set the value on a change, and stop any current listener if not a loggable interval.
            //
            if ((seconds >= 0) && (State.NULL != CurrentState) && (State.OFF != CurrentState))
            {
                // An interval of 0 is requested from the platform as 1s
                //
                if (0 == seconds) seconds = 1;
                // Re-registering restarts the provider, so it is only done when the interval
                // actually changes.
                if (requestedInterval_secs != seconds)
                {
                    requestedInterval_secs = seconds;
                    boolean result = requestLocationUpdates();
                    if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("updateLocationManager->requestLocationUpdates() returned "+result+" for " + requestedInterval_secs + "s");
                }

                // Define our nominal GPS check timeout as 60s above logging interval
                //
                CommsState.restartGPSCheckTimer(requestedInterval_secs + 60);

                // Advance the next expected log point past the current time
                //
                if (0L == nextExpectedLogPoint) nextExpectedLogPoint = System.currentTimeMillis();
                // Steps in whole intervals, so the schedule keeps its phase. For example, due at
                // 1000ms, now 25000ms, 10s interval gives 31000ms. seconds is at least 1 here, so
                // the loop always ends.
                while (nextExpectedLogPoint <= System.currentTimeMillis())
                {
                    nextExpectedLogPoint += (seconds * 1000);
                }
            }
            else
            {
                stopLocationManager();
            }
        }
    }


    // Set the internal logging interval and its accuracy targets (0s is used to force a high
    // accuracy fix)
    //
    private void setInternalLoggingInterval(int seconds)
    {
        accuracyRetries = 0;
        bestNewLocationSoFar = null;

        // 0s needs 25 m and allows 9 retries. 1 to 9s accepts 100 m after 1 retry. 10s or more
        // needs 50 m and allows 4 retries.
        if (seconds == 0)
        {
            maxAccuracyRetries = accuracyRetriesStatic;
            targetAccuracy_m = targetAccuracyStatic_m;
        }
        else
        {
            if (seconds < retryIntervalThreshold)
            {
                maxAccuracyRetries = 1;
                targetAccuracy_m = minimumAccuracy_m;
            }
            else
            {
                maxAccuracyRetries = accuracyRetriesMoving;
                targetAccuracy_m = targetAccuracyMoving_m;
            }
        }

        gpsLoggingInterval_secs = seconds;
        // Cleared so updateLocationManager schedules the next log point from the current time.
        nextExpectedLogPoint = 0;
        updateLocationManager(seconds);
    }

    // Build the pressure altitude for a new reading, applying the QNH offset once it is known
    //
    private PressureAltitude getCurrentPressureAltitude()
    {
        // The third value is the QNH altitude once the offset is known. Until then it is the best
        // location's geoid height, or 0 with no best location yet.
        return new PressureAltitude(
            havePressureAltitude,
            pressureAltitude_m,
            (haveQnhOffset) ?
                (pressureAltitude_m + qnhOffset) :
                (null == bestLocation) ? 0.0f : bestLocation.geoidHeight);
    }


    // A location is valid if it is within the minimum accuracy
    //
    private boolean currentLocationIsValid()
    {
        // Strictly below 100 m. A fix of exactly 100 m can become the first candidate but is not
        // valid here.
        return (null != currentLocation && currentLocation.gps.getAccuracy() < minimumAccuracy_m);
    }
    private boolean currentLocationHasAltitude()
    {
        return (null != currentLocation && currentLocation.gps.hasAltitude());
    }

    // Implements state machine for logging based on LoggingState.State
    //
    private void RunLogStateMachine(StateInput input)
    {
        // When true, the state just changed. The loop runs the new state once more with input
        // reset to NULL so its entry actions happen. It repeats until a state leaves this flag
        // false.
        boolean bUseExistingStateInput = false;
        do
        {
            switch (CurrentState)
            {
                case NULL:
                    // Not yet initialised.. this is the default initial state
                    //
                    CurrentState = State.OFF;
                    bUseExistingStateInput = true;
                    break;

                // Entry into OFF clears the start and best locations, so both getters return null
                // after logging stops.
                case OFF:
                    if (bUseExistingStateInput)
                    {
                        startLocation = null;

                        // Cleared prior to becoming WAITING_FOR_GPS_LOCK
                        bestLocation = null;
                        currentLocation = null;

                        havePressureAltitude = false;
                        // The number of consecutive good readings needed before logging starts.
                        startCountdown = startReadingsAfterLock;

                        // Reset the QNH offset calculation
                        //
                        qneGpsOffsetCount = 0;
                        qnhOffset = 0.0f;
                        haveQnhOffset = false;

                        bUseExistingStateInput = false;
                    }

                    if (StateInput.LOGGING_ON == input)
                    {
                        CurrentState = State.START_LOGGING;
                        bUseExistingStateInput = true;
                    }
                    break;

                case START_LOGGING:
                    if (bUseExistingStateInput)
                    {
                        // Start with full accuracy locking
                        setInternalLoggingInterval(0);
                    }
                    CurrentState = State.WAITING_FOR_GPS_LOCK;
                    bUseExistingStateInput = true;
                    break;


                case WAITING_FOR_GPS_LOCK:

                    if (bUseExistingStateInput)
                    {
                        // Pressure is awaited for at most 5 further passes after entry. After
                        // that, logging may start without it.
                        pressureTimeout = 5;
                        bUseExistingStateInput = false;
                    }
                    else if (pressureTimeout > 0) pressureTimeout--;

                    if ((input == StateInput.LOGGING_OFF) || (input == StateInput.GET_FINAL_LOCATION))
                    {
                        // Either stop request while still waiting for a lock goes straight to STOP_LOGGING
                        //
                        CurrentState = State.STOP_LOGGING;
                        bUseExistingStateInput = true;
                    }
                    else
                    {
                        if (null != currentLocation)
                        {
                            // Compares the fix's own timestamp with the wall clock. The limit is
                            // 90 minutes, 5,400,000 ms.
                            long age = (System.currentTimeMillis() - currentLocation.gps.getTime());

                            // Wait for pressure (unless timed out), a valid location with altitude, and a reading
                            // less than 90 minutes old
                            //
                            if ((!havePressureAltitude && bEnablePressureSensor && (pressureTimeout != 0)) || !currentLocationIsValid() || !currentLocationHasAltitude() || age >= (90 * 60 * 1000))
                            {
                                // Any unsuitable reading restarts the count, so the good readings
                                // must be consecutive.
                                startCountdown = startReadingsAfterLock;

                                if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("WAITING_FOR_GPS_LOCK: reset (" + currentLocationIsValid() +"," + currentLocationHasAltitude() + "," + (age < (90 * 60 * 1000)) + "," +  age / 60000 + "mins old)");
                            }
                            else
                            {
                                if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("WAITING_FOR_GPS_LOCK: " + startCountdown);
                                startCountdown--;
                                if (startCountdown == 0)
                                {
                                    // Leaves the 0s high-accuracy mode used while locking and
                                    // switches to the user's interval.
                                    setInternalLoggingInterval(gpsRequestedLoggingInterval_secs);

                                    CurrentState = State.WAIT_AND_LOG_POSITION;
                                    bUseExistingStateInput = true;
                                }
                            }
                        }
                        else
                        {
                            if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("WAITING_FOR_GPS_LOCK: null");
                        }
                    }
                    break;

                case WAIT_AND_LOG_POSITION:
                    if (bUseExistingStateInput)
                    {
                        bUseExistingStateInput = false;
                    }

                    if (currentLocationIsValid())
                    {
                        // A NULL input also logs. That is the input on the entry pass straight
                        // after a state change.
                        if ((StateInput.LOG_POSITION == input) || (StateInput.NULL == input))
                        {
                            // Use first location as start point
                            if (null == startLocation)
                            {
                                startLocation = bestLocation;
                            }

                            // Average the difference between GPS and pressure altitude to get the QNH offset
                            //
                            if (!haveQnhOffset)
                            {
                                int numReadingsToTrack = (gpsLoggingInterval_secs <= 10) ? numReadingsToTrackForQNHOffset_fast : numReadingsToTrackForQNHOffset_slow;
                                int numReadingsToAverage = (gpsLoggingInterval_secs <= 10) ? numReadingsToAverageForQNHOffset_fast : numReadingsToAverageForQNHOffset_slow;

                                // An offset sample needs both a GPS altitude and a pressure
                                // reading.
                                if (bestLocation.gps.hasAltitude() && havePressureAltitude)
                                {
                                    // The array is sized for the fast track count, which is the
                                    // larger one. Once the count reaches numReadingsToTrack,
                                    // haveQnhOffset is set and no more samples are stored. The
                                    // count may already be past a smaller slow track count after
                                    // the interval changed.
                                    qneGpsOffsets[qneGpsOffsetCount++] = bestLocation.geoidHeight - pressureAltitude_m;
                                    if (qneGpsOffsetCount >= numReadingsToTrack)
                                    {
                                        // Averages only the newest readings. With the fast
                                        // settings, slots 6 to 9 of 10 are averaged. With the slow
                                        // settings, the last 2 samples are averaged.
                                        for (int i = qneGpsOffsetCount-numReadingsToAverage; i < qneGpsOffsetCount; i++)
                                        {
                                            qnhOffset += qneGpsOffsets[i];
                                        }
                                        // qnhOffset was zeroed on entry to OFF, so it holds just
                                        // this sum before the division.
                                        qnhOffset /= numReadingsToAverage;
                                        haveQnhOffset = true;
                                    }
                                }
                            }

                            CommsState.NewLocationReceived();
                        }
                    }
                    else
                    {
                        // Losing a valid fix sends the machine back to wait for a lock, with a
                        // fresh countdown.
                        CurrentState = State.WAITING_FOR_GPS_LOCK;
                        bUseExistingStateInput = true;
                    }

                    // Checked after the fallback above, so a stop request wins over returning to
                    // WAITING_FOR_GPS_LOCK.
                    if (input == StateInput.LOGGING_OFF)
                    {
                        CurrentState = State.STOP_LOGGING;
                        bUseExistingStateInput = true;
                    }
                    if (input == StateInput.GET_FINAL_LOCATION)
                    {
                        CurrentState = State.OBTAIN_FINAL_LOCATION;
                        bUseExistingStateInput = true;
                    }

                    // Pick up any change to the requested logging interval
                    //
                    if (gpsLoggingInterval_secs != gpsRequestedLoggingInterval_secs) setInternalLoggingInterval(gpsRequestedLoggingInterval_secs);
                    break;


                case OBTAIN_FINAL_LOCATION:
                    // Drop to the fastest interval to get the final point
                    //
                    if (bUseExistingStateInput)
                    {
                        // The final point is taken at interval 0, so it needs 25 m with up to 9
                        // retries.
                        setInternalLoggingInterval(0);
                        bUseExistingStateInput = false;
                    }

                    if (currentLocationIsValid())
                    {
                        if ((StateInput.LOG_POSITION == input) || (StateInput.NULL == input))
                        {
                            // Use first location as start point
                            if (null == startLocation)
                            {
                                startLocation = bestLocation;
                            }
                            CommsState.NewLocationReceived();
                        }
                    }

                    // Only LOGGING_OFF leaves this state. Further GET_FINAL_LOCATION inputs just
                    // keep logging.
                    if (input == StateInput.LOGGING_OFF)
                    {
                        CurrentState = State.STOP_LOGGING;
                        bUseExistingStateInput = true;
                    }
                    break;

                case STOP_LOGGING:
                    if (bUseExistingStateInput)
                    {
                        // Listeners are removed before OFF's entry pass clears the logging fields.
                        stopLocationManager();
                    }
                    CurrentState = State.OFF;
                    bUseExistingStateInput = true;
                    break;
            }
            if (bUseExistingStateInput)
            {
                if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("LoggingState changed to " + CurrentState.toString() + ", input was " + input.toString());
                input = StateInput.NULL;
            }
        } while (bUseExistingStateInput);
    }
}

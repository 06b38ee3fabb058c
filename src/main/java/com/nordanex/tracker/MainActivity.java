/*
 * Runs the main screen of a GPS tracker. It loads settings from the activity's private
 * preferences, sends them to TrackerService as a "configuration" command, and then drives the
 * service with "start", "sos", "stop", "abort" and "status" command intents. The service reports
 * back through broadcasts, which ResponseReceiver copies into the display fields before updateGUI
 * redraws them; when the service reports OFF, that snapshot is saved so a later onCreate can show
 * it without the service. Settings are edited in ConfigureActivity, and IGC or LOG files picked in
 * FileChooser are emailed once the window has focus. Credentials and enable flags are static, so
 * the static validation tasks can check accounts in the background and store the outcome.
 */
package com.nordanex.tracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nordanex.tracker.util.FileChooser;
import com.nordanex.tracker.util.Permissions;
import com.nordanex.tracker.util.Popup;
import com.nordanex.tracker.util.igcParse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * The account and identity fields from here down to settings are static, so the static
     * AsyncTask classes below can read credentials and update the enable and validation flags
     * without holding the activity. onCreate loads them and onActivityResult replaces them.
     */
    private static String deviceID;
    /**
     * The validation-required flags are reloaded from preferences in onCreate, with true as the
     * fallback. Each task clears its flag only when its login succeeds, so a pending check carries
     * over app restarts until one passes.
     */
    private static boolean bOGNValidationRequired = true;
    private static boolean bPTValidationRequired;
    private static boolean bLivetrackValidationRequired = true;
    private static boolean bLT24Enabled;
    private static boolean bPTEnabled;
    private static boolean bOGNEnabled;
    private static String vehicle;
    /**
     * The fallback when no vehicleType is stored. It selects which stored "vehicle<type>" name
     * becomes vehicle.
     */
    private static int vehicleType = 2;
    private static String pilotName;
    private static int pilotID;
    /**
     * Holds one "vehicle<code>" entry per VEHICLE_TYPES code, an empty string when nothing is
     * stored. onClickConfigure hands these to ConfigureActivity.
     */
    private static Bundle vehicleNames;
    private static String versionName;
    private static String username;
    private static String password;
    private static String ptemail;
    private static String ptpassword;
    /**
     * The activity's private preferences. The static tasks write to it in onPostExecute, so it has
     * to be set before any of them finishes; onCreate assigns it before starting them.
     */
    private static SharedPreferences settings;
    public static final String LOGTAG = "Tracker";
    /**
     * Sent to the service as gpsLoggingInterval_secs: 3 seconds normally, or 1 second when
     * bRapidLoggingEnabled is set.
     */
    final static int gpsLoggingIntervalIgcOrDataNormal_secs = 3;
    final static int gpsLoggingIntervalIgcOrDataFast_secs = 1;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two must stay
     * paired.
     */
    private ResponseReceiver receiver = null;
    /**
     * Null when external storage can't be reached. It is passed as is both to the service and to
     * FileChooser.
     */
    private String trackerFilesDir = null;
    /**
     * The last known service state, taken from a broadcast or from the stored snapshot. Null means
     * nothing is known yet, and the button code treats it like OFF.
     */
    private CommsState.State currentState = null;
    /**
     * Set when the user confirms the abort popup. It disables the button and picks the aborting
     * label until UpdateStartStopButton sees a state other than TURNING_OFF or
     * GETTING_FINAL_LOCATION.
     */
    private boolean bAborting = false;
    /**
     * Recomputed by checkLowBattery only while tracking is stopped. It blocks the start button.
     */
    private boolean bLowBattery = false;
    /**
     * Read from TelephonyManager in onCreate, or "unknown"; it goes to the service with each
     * configuration.
     */
    private String uniqueDeviceID;

    /**
     * Both the default low-battery threshold and the floor that onCreate applies to the stored
     * threshold.
     */
    private final int LOW_BATTERY_PERCENT = 20;

    private int smsUpdateTime_mins = 20;
    private boolean bSmsEnabled = false;
    private int lowBatteryThreshold_percent = LOW_BATTERY_PERCENT;
    /**
     * The fields below are the user settings mirrored to preferences, to ConfigureActivity and to
     * the service configuration.
     */
    private int delayedStartDistance_m = 0;
    private boolean bRapidLoggingEnabled = false;
    private boolean bAutoStopEnabled = false;
    private boolean bUseMetricHeight = false;
    private boolean bBarometerEnabled = false;
    private String smsNumber = null;
    private String smsNumber2 = null;
    private int privacy = 0;
    private boolean bDelayUpload = false;
    private String emailAddress = null;
    /**
     * A file picked for emailing is parked here when its result arrives while the window lacks
     * focus. onWindowFocusChanged then sends it and clears the field.
     */
    private String igcFilename = null;
    private String logFilename = null;
    private boolean bWindowHasFocus = false;
    /**
     * Controls whether the debug menu item is visible.
     */
    private boolean bDebugMode = false;
    /**
     * Seven days in minutes (7 * 24 * 60 = 10080), the upper clamp that onCreate applies to
     * smsUpdateTime_mins.
     */
    final int ONEWEEK_MINS = 10080;

    /**
     * Status values mirrored from the service's broadcasts and saved in the stored snapshot. A
     * dataUsage_bytes of -1 is shown as a dash.
     */
    private long dataUsage_bytes = 0;
    private float distance_m = 0;
    private int bearing_degrees = 0;
    private int altitude_feet = 0;
    private int pointsLogged = 0;
    private int lt24PointsUnsent = 0;
    private int lt24PointsSent = 0;
    private int ptPointsUnsent = 0;
    private int ptPointsSent = 0;
    private int ognOutstanding = 0;
    private int smsCount = 0;
    private int smsSent = 0;
    private long positionUTCTime = 0;
    private int positionElapsedTime_mins = 0;

    /**
     * Each code forms a preference and extra key "vehicle<code>", for example "vehicle16385",
     * under which that type's vehicle name is kept. Adding a code here adds it to loading, saving
     * and the configure round trip.
     */
    final int[] VEHICLE_TYPES = {1, 2, 4, 8, 16, 32, 64, 128, 16385, 16386, 16388, 16400, 16401, 16402, 16403, 16500,
            16501, 16502, 16600, 16601, 16602, 17100, 17101};

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After the framework's default handling, every result is passed on to
        // Permissions.onRequestResult.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestResult(requestCode, permissions, grantResults);
    }

    /**
     * Reports whether mobile data is switched on. onClickStartStop uses it to refuse to start
     * online tracking without data.
     */
    private boolean getMobileDataEnabled() {
        Boolean bEnabled = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != cm) {
                // ConnectivityManager.getMobileDataEnabled is not public API, so it is looked up
                // and called by reflection. Any failure, including a missing method, is logged and
                // the result stays false, which the caller reads as "no mobile data".
                Method method = cm.getClass().getMethod("getMobileDataEnabled");
                bEnabled = (Boolean) method.invoke(cm);
            } else {
                Log.d(LOGTAG, "No connectivity service in getMobileDataEnabled()");
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.getMessage());
        }
        return bEnabled;
    }

    /**
     * True only when an active network exists and reports itself connected. It gates the account
     * revalidation that runs after configuring and before starting.
     */
    private boolean weAreOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (null != cm) {
            networkInfo = cm.getActiveNetworkInfo();
        } else {
            Log.d(LOGTAG, "No connectivity service in weAreOnline()");
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    private void showAbortPopup() {
        // No dialog is built while the activity is finishing. The message lists what the service
        // is still waiting to send, queried from CommsState at the moment the popup is built.
        if (!isFinishing()) {
            Popup.showPopup(this,
                    R.string.popup_abort_title,
                    (CommsState.waitingForFinalLocation() ? "Waiting for a final location\r\n" : "") +
                            "Are you sure? Waiting to send\r\n\r\nSMS: " +
                            CommsState.waitingToSendSMS() + "\r\nLT24: " +
                            CommsState.waitingToSendLt24() + "\r\nPT " +
                            CommsState.waitingToSendPT() + "\r\nOGN: " +
                            CommsState.waitingToSendOGN(),
                    R.string.popup_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // bAborting is set before the command is sent, so the status reads as
                            // aborting and the button stays disabled while the service winds down.
                            bAborting = true;
                            // Passing true sends "abort" rather than "stop".
                            serviceStopRunning(true);
                        }
                    },
                    R.string.popup_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    private void setTrackerFilesDir() {
        // Cleared first, so a failure or missing storage leaves null rather than an older path.
        trackerFilesDir = null;
        try {
            // Asks for a subdirectory named after the package inside the app's external files
            // directory.
            File extFilesDir = getExternalFilesDir(getPackageName());
            if (extFilesDir != null) {
                trackerFilesDir = extFilesDir.toString();
            } else {
                Log.d(LOGTAG, "Failed getExternalFilesDir()");
            }
        } catch (Exception e) {
            Log.d(LOGTAG, "No external storage");
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running services for one whose class name matches TrackerService; it returns
        // true on the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An inner, non-static class, because it writes the activity's display fields and calls
     * updateGUI directly.
     */
    public class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // state is read with no fallback, so a broadcast without it sets currentState to
                // null. Every other value keeps its current figure when its extra is missing.
                currentState = (CommsState.State) extras.getSerializable("state");
                dataUsage_bytes = extras.getLong("dataUsage_bytes", dataUsage_bytes);
                distance_m = extras.getFloat("distance_m", distance_m);
                bearing_degrees = extras.getInt("bearing_degrees", bearing_degrees);
                altitude_feet = extras.getInt("altitude_feet", altitude_feet);
                pointsLogged = extras.getInt("pointsLogged", pointsLogged);
                lt24PointsUnsent = extras.getInt("lt24PointsUnsent", lt24PointsUnsent);
                lt24PointsSent = extras.getInt("lt24PointsSent", lt24PointsSent);
                ptPointsUnsent = extras.getInt("ptPointsUnsent", ptPointsUnsent);
                ptPointsSent = extras.getInt("ptPointsSent", ptPointsSent);
                ognOutstanding = extras.getInt("ognOutstanding", ognOutstanding);
                smsCount = extras.getInt("smsCount", smsCount);
                smsSent = extras.getInt("smsSent", smsSent);
                positionUTCTime = extras.getLong("positionUTCTime", positionUTCTime);
                positionElapsedTime_mins = extras.getInt("positionElapsedTime_mins", positionElapsedTime_mins);
                // The screen is redrawn once, after all fields from the broadcast have been
                // copied.
                updateGUI();

                // If we have finished, store the update for later
                if (CommsState.State.OFF == currentState) {
                    updateStoredStatus(true);
                    // Once the service has reported OFF, the activity stops it. The snapshot saved
                    // just before lets the next onCreate show the final figures without the
                    // service.
                    serviceStop();
                }
            }
        }
    }

    private void checkLowBattery() {
        // Stays at 100 while charging, when the battery is full, or when reading fails, so none of
        // those cases counts as low.
        int batteryPct = 100;
        try {
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
            // battery intent without registering anything.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                if (BatteryManager.BATTERY_STATUS_CHARGING != status &&
                        BatteryManager.BATTERY_STATUS_FULL != status) {
                    final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // For example, level 37 on scale 200 gives 3700 / 200 = 18, which is at or
                    // below the default 20, so the battery is low. A scale of 0 throws, is caught,
                    // and leaves 100.
                    batteryPct = level * 100 / scale;
                }
            } else {
                Log.d(LOGTAG, "Null receiver in checkLowBattery()");
            }
        } catch (Exception e) {
            Log.d(LOGTAG, "Failed registering ACTION_BATTERY_CHANGED");
        }
        bLowBattery = (batteryPct <= lowBatteryThreshold_percent);
    }

    /**
     * onCreate calls this only from API level M on; below that it calls getImeiStringNoCheck,
     * because runtime permission checks start at M.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getImeiString(TelephonyManager tm) {
        // Without READ_PHONE_STATE, or from Android 10 on where only system apps may read it, the
        // ID becomes "unknown" rather than throwing.
        if (PackageManager.PERMISSION_GRANTED == this.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)) {
            try {
                return tm.getDeviceId();
            } catch (SecurityException e) {
                Log.d(LOGTAG, "Device ID refused");
            }
        }
        return "unknown";
    }

    /**
     * No permission check and no catch here, so any exception from getDeviceId reaches onCreate.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("HardwareIds")
    private String getImeiStringNoCheck(TelephonyManager tm) {
        return tm.getDeviceId();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint("BatteryLife")
    boolean CheckBatteryOptimiser() {
        final String packageName = this.getPackageName();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Popup.showPopup(this,
                        R.string.popup_batteryoptimiseron_title,
                        R.string.popup_batteryoptimiseron_message,
                        R.string.popup_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    // The system request screen identifies the app by a "package:"
                                    // URI.
                                    intent.setData(Uri.parse("package:" + packageName));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Log.d(LOGTAG, "Could not launch ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                }
                            }
                        },
                        0,
                        null);
            }
        }
        // Queried again at return time. The popup is only queued, so the value reflects the state
        // now, not the user's answer.
        return (null == pm) || pm.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The version name feeds the title, the service configuration, the OGN login and the log
        // email. A fixed fallback is used only when the package lookup fails.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
            this.setTitle("Tracker - v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "7.2";
        }

        // Get a unique device ID, if we have permission
        @SuppressLint("HardwareIds") TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Without a telephony service the ID is "unknown".
        if (null == tm) {
            uniqueDeviceID = "unknown";
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                uniqueDeviceID = getImeiString(tm);
            else
                uniqueDeviceID = getImeiStringNoCheck(tm);
        }

        setTrackerFilesDir();

        // Check if we have a barometer
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A barometer counts only if there is a default pressure sensor and the pressure sensor
        // list is not empty. The flag is passed on to the service.
        bBarometerEnabled = (sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null && !sm.getSensorList(Sensor.TYPE_PRESSURE).isEmpty());

        // getPreferences keeps the settings and the status snapshot in a preference file private
        // to this activity.
        settings = getPreferences(MODE_PRIVATE);
        vehicleNames = new Bundle();

        if (settings != null) {
            smsUpdateTime_mins = settings.getInt("smsUpdateTime_mins", 20);
            bSmsEnabled = settings.getBoolean("bSmsEnabled", false);
            bLT24Enabled = settings.getBoolean("bLT24Enabled", false);
            bPTEnabled = settings.getBoolean("bPTEnabled", false);
            bOGNEnabled = settings.getBoolean("bOGNEnabled", false);
            delayedStartDistance_m = settings.getInt("delayedStartDistance_m", 0);
            bRapidLoggingEnabled = settings.getBoolean("bRapidLoggingEnabled", false);
            bAutoStopEnabled = settings.getBoolean("bAutoStopEnabled", false);
            bUseMetricHeight = settings.getBoolean("bUseMetricHeight", false);
            bLivetrackValidationRequired = settings.getBoolean("bLivetrackValidationRequired", true);
            bPTValidationRequired = settings.getBoolean("bPTValidationRequired", true);
            bOGNValidationRequired = settings.getBoolean("bOGNValidationRequired", true);
            lowBatteryThreshold_percent = settings.getInt("lowBatteryThreshold_percent", LOW_BATTERY_PERCENT);
            smsNumber = settings.getString("smsNumber", "");
            smsNumber2 = settings.getString("smsNumber2", "");
            username = settings.getString("username", "");
            password = settings.getString("password", "");
            ptemail = settings.getString("ptemail", "");
            ptpassword = settings.getString("ptpassword", "");
            privacy = settings.getInt("privacy", 0);
            bDelayUpload = settings.getBoolean("bDelayUpload", false);
            deviceID = settings.getString("deviceID", "");

            // Every known type's name is loaded, so that ConfigureActivity can offer all of them.
            // The name stored for the current vehicleType then becomes vehicle.
            for (int type : VEHICLE_TYPES) {
                String key = "vehicle" + String.valueOf(type);
                String vehicleName = settings.getString(key, "");
                vehicleNames.putString(key, vehicleName);
            }
            vehicleType = settings.getInt("vehicleType", 2);
            String key = "vehicle" + String.valueOf(vehicleType);
            vehicle = settings.getString(key, "");
            // Debug mode is set only in onCreate, and only when the selected vehicle's name is
            // exactly "debug".
            bDebugMode = "debug".equals(vehicle);
            emailAddress = settings.getString("emailAddress", "");
            pilotName = settings.getString("pilotName", "");
            pilotID = settings.getInt("pilotID", 0);

            // Stored values are clamped: a negative distance or SMS interval becomes 0, the SMS
            // interval is capped at ONEWEEK_MINS, and a battery threshold of 15 becomes 20 while
            // 30 stays.
            if (delayedStartDistance_m < 0)
                delayedStartDistance_m = 0;
            if (smsUpdateTime_mins < 0)
                smsUpdateTime_mins = 0;
            if (smsUpdateTime_mins > ONEWEEK_MINS)
                smsUpdateTime_mins = ONEWEEK_MINS;
            if (lowBatteryThreshold_percent < LOW_BATTERY_PERCENT)
                lowBatteryThreshold_percent = LOW_BATTERY_PERCENT;

            // A running service is asked for its status, and its broadcast then fills the fields.
            // Otherwise the saved snapshot is shown, but only if validStoredStatus marks it as
            // complete.
            if (isMyServiceRunning()) {
                // Retrieve state from tracker service
                serviceRequestStatus();
            } else {
                // Retrieve state from stored values if we know them
                if (settings.getBoolean("validStoredStatus", false)) {
                    // The state is stored as its ordinal and rebuilt through values(), so the
                    // order of the CommsState.State constants must stay the same between saving
                    // and loading.
                    int val = settings.getInt("currentState", CommsState.State.WAITING_TO_START.ordinal());
                    currentState = CommsState.State.values()[val];
                    dataUsage_bytes = settings.getLong("dataUsage_bytes", 0);
                    distance_m = settings.getFloat("distance_m", 0);
                    bearing_degrees = settings.getInt("bearing_degrees", 0);
                    altitude_feet = settings.getInt("altitude_feet", 0);
                    pointsLogged = settings.getInt("pointsLogged", 0);
                    lt24PointsUnsent = settings.getInt("lt24PointsUnsent", 0);
                    lt24PointsSent = settings.getInt("lt24PointsSent", 0);
                    ptPointsUnsent = settings.getInt("ptPointsUnsent", 0);
                    ptPointsSent = settings.getInt("ptPointsSent", 0);
                    ognOutstanding = settings.getInt("ognOutstanding", 0);
                    smsCount = settings.getInt("smsCount", 0);
                    smsSent = settings.getInt("smsSent", 0);
                    positionUTCTime = settings.getLong("positionUTCTime", 0);
                    positionElapsedTime_mins = settings.getInt("positionElapsedTime_mins", 0);
                    updateGUI();
                }
            }
        }

        // Validate any outstanding user credentials
        if (bLivetrackValidationRequired && bLT24Enabled) {
            new validateLiveTrack24Task(this).execute();
        }
        if (bPTValidationRequired && bPTEnabled) {
            new validatePTTask(this).execute();
        }
        if (bOGNValidationRequired && bOGNEnabled) {
            new validateOGNTask(this).execute();
        }

        // Setup the responder for service broadcasts
        IntentFilter filter = new IntentFilter("com.nordanex.tracker.serviceresponse");
        receiver = new ResponseReceiver();
        // Registered with RECEIVER_NOT_EXPORTED, so the receiver is not open to broadcasts from
        // other apps.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Set the start/stop button appropriately
        UpdateStartStopButton();

        // Call off to check for any optional permissions we need (such as the SMS service)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The battery optimiser and permission checks run only from API level M on, where
            // runtime permissions exist.
            CheckBatteryOptimiser();
            Permissions.checkOptionalPermissions(this);
            Permissions.checkMandatoryPermissions(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                Log.d(LOGTAG, e.getMessage());
            }
        }

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Request codes tie each launched activity to a branch of onActivityResult: 0 for
        // configure, 1 for an IGC file, 2 for a LOG file.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);

            case R.id.action_configure:
                onClickConfigure(null);
                return true;

            case R.id.action_website:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/tracker")));
                return true;

            case R.id.action_email:
                // The chooser receives the files directory and an extension filter;
                // onActivityResult reads the picked path from its "filename" extra.
                Intent fileChooser = new Intent(this, FileChooser.class);
                fileChooser.putExtra("directory", trackerFilesDir);
                fileChooser.putExtra("extensionFilter", "IGC");
                startActivityForResult(fileChooser, 1);
                return true;

            case R.id.action_email_log:
                fileChooser = new Intent(this, FileChooser.class);
                fileChooser.putExtra("directory", trackerFilesDir);
                fileChooser.putExtra("extensionFilter", "LOG");
                startActivityForResult(fileChooser, 2);
                return true;
        }
    }

    private void sendIgcEmail(String filename) {
        // Parse the IGC file to derive some text for the email body
        igcParse igcProcessor = new igcParse(filename);
        String subject = "Tracker IGC - " + pilotName;

        String messageBody = "See attached, created with Tracker version " + igcProcessor.igcVersionAsString + "\r\n\r\n";
        messageBody += "  Date (UTC) = " + igcProcessor.startDateAsStringUTC + "\r\n";
        // Seconds are split into whole hours and leftover minutes; for example 5025 s gives 1
        // hours and 1425 / 60 = 23 mins.
        messageBody += "  Duration = " + (igcProcessor.duration_secs / 3600) + " hours " + (igcProcessor.duration_secs % 3600) / 60 + "mins\r\n";
        // Locale.UK keeps a decimal point in the distances whatever the device locale is.
        messageBody += "  Distance from start = " + String.format(Locale.UK, "%.1f", igcProcessor.finalDistance_km) + " km\r\n";
        messageBody += "  Furthest distance = " + String.format(Locale.UK, "%.1f", igcProcessor.furthestDistance_km) + " km\r\n";
        messageBody += "  Largest track-gap = " + igcProcessor.largestTrackGap_secs + " s\r\n\r\n";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri uri = null;
            try {
                // From Android 11 the attachment is a content URI from the app's
                // "<package>.fileprovider" authority.
                uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", new File(filename));
            } catch (Exception e) {
                // Ignore
            }
            // If no content URI could be made, the email is sent without an attachment.
            if (null != uri) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
        }

        // setDataAndType sets both the data and the type together. The chooser then lets the user
        // pick the mail app.
        emailIntent.setDataAndType(Uri.parse("mailto:"), "message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Send email using"));
    }

    private void sendLogEmail(String filename) {
        // Built the same way as sendIgcEmail, but without parsing: the body carries only
        // versionName, and the recipient is a fixed address.
        String subject = "Tracker debug for " + pilotName;
        String messageBody = "See attached, created with Tracker version " + versionName + "\r\n\r\n";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@tracker.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        // On Android 11+ the log goes through FileProvider, as the IGC file does
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // If the URI can't be built, the email goes out with no attachment.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", new File(filename)));
            } catch (Exception e) {
                // Ignore
            }
        } else {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
        }
        emailIntent.setDataAndType(Uri.parse("mailto:"), "message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Send email using"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the return from ConfigureActivity. Nothing is saved unless the result is
        // RESULT_OK.
        if (0 == requestCode) {
            if (RESULT_OK == resultCode) {
                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    // Each setting is written to its field and to the editor together. Numbers and
                    // flags fall back to the current value when an extra is missing.
                    smsUpdateTime_mins = data.getIntExtra("smsUpdateTime_mins", smsUpdateTime_mins);
                    editor.putInt("smsUpdateTime_mins", smsUpdateTime_mins);
                    bSmsEnabled = data.getBooleanExtra("bSmsEnabled", bSmsEnabled);
                    editor.putBoolean("bSmsEnabled", bSmsEnabled);
                    bLT24Enabled = data.getBooleanExtra("bLT24Enabled", bLT24Enabled);
                    editor.putBoolean("bLT24Enabled", bLT24Enabled);
                    bPTEnabled = data.getBooleanExtra("bPTEnabled", bPTEnabled);
                    editor.putBoolean("bPTEnabled", bPTEnabled);
                    bOGNEnabled = data.getBooleanExtra("bOGNEnabled", bOGNEnabled);
                    editor.putBoolean("bOGNEnabled", bOGNEnabled);
                    delayedStartDistance_m = data.getIntExtra("delayedStartDistance_m", delayedStartDistance_m);
                    editor.putInt("delayedStartDistance_m", delayedStartDistance_m);
                    bRapidLoggingEnabled = data.getBooleanExtra("bRapidLoggingEnabled", bRapidLoggingEnabled);
                    editor.putBoolean("bRapidLoggingEnabled", bRapidLoggingEnabled);
                    bAutoStopEnabled = data.getBooleanExtra("bAutoStopEnabled", bAutoStopEnabled);
                    editor.putBoolean("bAutoStopEnabled", bAutoStopEnabled);
                    bUseMetricHeight = data.getBooleanExtra("bUseMetricHeight", bUseMetricHeight);
                    editor.putBoolean("bUseMetricHeight", bUseMetricHeight);
                    lowBatteryThreshold_percent = data.getIntExtra("lowBatteryThreshold_percent", lowBatteryThreshold_percent);
                    editor.putInt("lowBatteryThreshold_percent", lowBatteryThreshold_percent);
                    // String extras have no fallback, so a missing extra is stored as null.
                    smsNumber = data.getStringExtra("smsNumber");
                    editor.putString("smsNumber", smsNumber);
                    smsNumber2 = data.getStringExtra("smsNumber2");
                    editor.putString("smsNumber2", smsNumber2);
                    String newDeviceID = data.getStringExtra("deviceID");
                    // The OGN and PT flags are assigned here, not ORed, from whether deviceID
                    // changed. For example, an unchanged ID with a changed ptemail gives false
                    // here and then true below.
                    bOGNValidationRequired = !deviceID.equals(newDeviceID);
                    bPTValidationRequired = !deviceID.equals(newDeviceID);
                    deviceID = newDeviceID;
                    editor.putString("deviceID", newDeviceID);
                    String newLivetrackUsername = data.getStringExtra("username");
                    // ORed, so a change to either username or password marks LiveTrack24 for
                    // validation, and a check already pending stays pending.
                    bLivetrackValidationRequired |= !username.equals(newLivetrackUsername);
                    username = newLivetrackUsername;
                    editor.putString("username", newLivetrackUsername);
                    String newLivetrackPassword = data.getStringExtra("password");
                    bLivetrackValidationRequired |= !password.equals(newLivetrackPassword);
                    password = newLivetrackPassword;
                    editor.putString("password", newLivetrackPassword);
                    editor.putBoolean("bLivetrackValidationRequired", bLivetrackValidationRequired);
                    String newPtEmail = data.getStringExtra("ptemail");
                    // Builds on the deviceID result above, so PT needs validation when the ID,
                    // email or password changed.
                    bPTValidationRequired |= !ptemail.equals(newPtEmail);
                    ptemail = newPtEmail;
                    editor.putString("ptemail", newPtEmail);
                    String newPtPassword = data.getStringExtra("ptpassword");
                    bPTValidationRequired |= !ptpassword.equals(newPtPassword);
                    ptpassword = newPtPassword;
                    editor.putString("ptpassword", newPtPassword);
                    privacy = data.getIntExtra("privacy", privacy);
                    editor.putInt("privacy", privacy);
                    bDelayUpload = data.getBooleanExtra("bDelayUpload", bDelayUpload);
                    editor.putBoolean("bDelayUpload", bDelayUpload);
                    vehicleType = data.getIntExtra("vehicleType", vehicleType);
                    editor.putInt("vehicleType", vehicleType);
                    // A type's name is overwritten only when ConfigureActivity returned one, so
                    // missing entries keep their earlier names.
                    for (int type : VEHICLE_TYPES) {
                        String key = "vehicle" + String.valueOf(type);
                        String vehicleName = data.getStringExtra(key);
                        if (vehicleName != null) {
                            editor.putString(key, vehicleName);
                            vehicleNames.putString(key, vehicleName);
                        }
                    }
                    emailAddress = data.getStringExtra("emailAddress");
                    editor.putString("emailAddress", emailAddress);
                    pilotName = data.getStringExtra("pilotName");
                    editor.putString("pilotName", pilotName);
                    pilotID = data.getIntExtra("pilotID", pilotID);
                    editor.putInt("pilotID", pilotID);
                    editor.putBoolean("bPTValidationRequired", bPTValidationRequired);
                    editor.putBoolean("bOGNValidationRequired", bOGNValidationRequired);
                    // apply writes to disk in the background, but the new values are visible to
                    // getString at once, so vehicle reads the newly chosen name.
                    editor.apply();
                    String key = "vehicle" + String.valueOf(vehicleType);
                    vehicle = settings.getString(key, "");
                    // A running service gets the new configuration at once; otherwise it is sent
                    // at the next start or SOS.
                    if (isMyServiceRunning())
                        serviceSendConfiguration();
                    // After configuring, accounts are revalidated only if their service is enabled
                    // and the device is online.
                    if (weCanAndShouldValidateLiveTrack24())
                        validateLiveTrack24();
                    if (weCanAndShouldValidatePT())
                        validatePt();
                    if (weCanAndShouldValidateOGN())
                        validateOGN();
                }
                // Redrawn even when preferences were unavailable; updateGUI does nothing while
                // currentState is null.
                updateGUI();
            }
        } else if (1 == requestCode) {
            // An IGC file chosen to be emailed
            if (data != null) {
                // If the window lacks focus, the name is kept and onWindowFocusChanged sends the
                // email later.
                igcFilename = data.getStringExtra("filename");
                if (bWindowHasFocus && igcFilename != null) {
                    sendIgcEmail(igcFilename);
                    igcFilename = null;
                }
            }
        } else if (2 == requestCode) {
            // A debug LOG file chosen to be emailed
            if (data != null) {
                logFilename = data.getStringExtra("filename");
                if (bWindowHasFocus && logFilename != null) {
                    sendLogEmail(logFilename);
                    logFilename = null;
                }
            }
        }
    }

    /**
     * With true, it saves the status snapshot for onCreate. With false, it only clears
     * validStoredStatus, leaving the old values stored but ignored.
     */
    private void updateStoredStatus(Boolean bValid) {
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (bValid) {
                // Store last known values for next visit
                editor.putInt("currentState", currentState.ordinal());
                editor.putLong("dataUsage_bytes", dataUsage_bytes);
                editor.putFloat("distance_m", distance_m);
                editor.putInt("bearing_degrees", bearing_degrees);
                editor.putInt("altitude_feet", altitude_feet);
                editor.putInt("pointsLogged", pointsLogged);
                editor.putInt("lt24PointsUnsent", lt24PointsUnsent);
                editor.putInt("lt24PointsSent", lt24PointsSent);
                editor.putInt("ptPointsUnsent", ptPointsUnsent);
                editor.putInt("ptPointsSent", ptPointsSent);
                editor.putInt("ognOutstanding", ognOutstanding);
                editor.putInt("smsCount", smsCount);
                editor.putInt("smsSent", smsSent);
                editor.putLong("positionUTCTime", positionUTCTime);
                editor.putInt("positionElapsedTime_mins", positionElapsedTime_mins);
            }
            editor.putBoolean("validStoredStatus", bValid);  // This is the last to be written!
            editor.apply();
        }
    }

    /**
     * These gates require the service to be enabled and the device online before a background
     * validation is started.
     */
    private Boolean weCanAndShouldValidateLiveTrack24() {
        return bLT24Enabled && weAreOnline();
    }

    private Boolean weCanAndShouldValidatePT() {
        return bPTEnabled && weAreOnline();
    }

    private Boolean weCanAndShouldValidateOGN() {
        return bOGNEnabled && weAreOnline();
    }

    /**
     * A static class holding a weak reference, so a pending network call doesn't keep a finished
     * activity alive. It works on the static fields of MainActivity.
     */
    private static class validateLiveTrack24Task extends AsyncTask<Void, Void, LiveTrack24.UserResult> {
        private final WeakReference<MainActivity> mainActivityWeakRef;

        public validateLiveTrack24Task(MainActivity mainActivity) {
            mainActivityWeakRef = new WeakReference<>(mainActivity);
        }

        @Override
        protected LiveTrack24.UserResult doInBackground(Void... args) {
            LiveTrack24 liveTrack24 = new LiveTrack24();
            // Runs on a background thread and reads the static credentials as they are at that
            // moment.
            return liveTrack24.validateLivetrackUser(MainActivity.username, MainActivity.password);
        }

        @Override
        protected void onPostExecute(LiveTrack24.UserResult result) {
            // Popups need a live activity, and flags change only when one is present. The saving
            // at the end still runs either way.
            if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
                // A wrong password or an unknown user disables LiveTrack24. Success clears the
                // validation flag, with a popup only if a check was pending. Any other result asks
                // the user to try again and leaves LiveTrack24 enabled.
                if (LiveTrack24.UserResult.WRONG_PASSWORD == result) {
                    Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_lt24_title, R.string.popup_lt24_wrong);
                    bLT24Enabled = false;
                } else if (LiveTrack24.UserResult.UNKNOWN_USER == result) {
                    Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_lt24_title, R.string.popup_lt24_unknown);
                    bLT24Enabled = false;
                } else if (LiveTrack24.UserResult.SUCCESS == result) {
                    if (bLivetrackValidationRequired)
                        Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_lt24_title, R.string.popup_lt24_success);
                    bLivetrackValidationRequired = false;
                } else {
                    Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_lt24_title, R.string.popup_lt24_tryagain);
                }
            }
            // The flags are saved even when the activity is gone, so a completed check persists.
            // This relies on settings having been set by onCreate.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("bLivetrackValidationRequired", bLivetrackValidationRequired);
            editor.putBoolean("bLT24Enabled", bLT24Enabled);
            editor.apply();
        }
    }

    private void validateLiveTrack24() {
        new validateLiveTrack24Task(this).execute();
    }

    private static class validatePTTask extends AsyncTask<Void, Void, PureTrack.PtUserResult> {
        private final WeakReference<MainActivity> mainActivityWeakRef;

        public validatePTTask(MainActivity mainActivity) {
            mainActivityWeakRef = new WeakReference<>(mainActivity);
        }

        @Override
        protected PureTrack.PtUserResult doInBackground(Void... args) {
            // The login uses the static ptemail and ptpassword as they are when the task runs.
            PureTrack ptUser = new PureTrack(ptemail, "", ptpassword);
            return ptUser.login();
        }

        @Override
        protected void onPostExecute(PureTrack.PtUserResult result) {
            if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
                // Unlike the other tasks, any result other than SUCCESS disables PT, and SUCCESS
                // turns PT back on.
                if (PureTrack.PtUserResult.SUCCESS == result) {
                    if (bPTValidationRequired)
                        Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_pt_title, R.string.popup_pt_success);
                    bPTValidationRequired = false;
                    bPTEnabled = true;
                } else {
                    Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_pt_title, R.string.popup_pt_tryagain);
                    bPTEnabled = false;
                }
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("bPTValidationRequired", bPTValidationRequired);
            editor.putBoolean("bPTEnabled", bPTEnabled);
            editor.apply();
        }
    }

    private void validatePt() {
        new validatePTTask(this).execute();
    }

    private static class validateOGNTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<MainActivity> mainActivityWeakRef;

        public validateOGNTask(MainActivity mainActivity) {
            mainActivityWeakRef = new WeakReference<>(mainActivity);
        }

        @Override
        protected Integer doInBackground(Void... args) {
            // The login is built from the identity fields that are also sent to the service.
            OGN ognUser = new OGN(versionName, deviceID, vehicleType, vehicle, pilotName, pilotID);
            return ognUser.login();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
                // -2 shows the "unknown" popup and disables OGN. 0 is success and clears the
                // validation flag. Any other value asks the user to try again and keeps OGN
                // enabled.
                if (-2 == result) {
                    Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_ogn_title, R.string.popup_ogn_unknown);
                    bOGNEnabled = false;
                } else if (0 == result) {
                    if (bOGNValidationRequired)
                        Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_ogn_title, R.string.popup_ogn_success);
                    bOGNValidationRequired = false;
                } else {
                    Popup.showPopup(mainActivityWeakRef.get().getContext(), R.string.popup_ogn_title, R.string.popup_ogn_tryagain);
                }
            }
            // Saved regardless of whether the activity still exists, as in the other tasks.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("bOGNValidationRequired", bOGNValidationRequired);
            editor.putBoolean("bOGNEnabled", bOGNEnabled);
            editor.apply();
        }
    }

    private void validateOGN() {
        new validateOGNTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void UpdateStartStopButton() {
        String buttonText;
        // The label follows the state: abort while stopping, start when stopped or unknown, stop
        // otherwise. bAborting is cleared in every state except the two stopping states.
        if (null == currentState) {
            buttonText = getString(R.string.main_start);
            bAborting = false;
        } else {
            switch (currentState) {
                case TURNING_OFF:
                case GETTING_FINAL_LOCATION:
                    buttonText = getString(R.string.main_abort);
                    break;

                case OFF:
                case WAITING_TO_START:
                    buttonText = getString(R.string.main_start);
                    bAborting = false;
                    break;

                default:
                    buttonText = getString(R.string.main_stop);
                    bAborting = false;
                    break;
            }
        }

        // The battery is checked only while tracking is stopped, so a low battery blocks starting
        // but never stopping a running session.
        if ((null == currentState) ||
           ((CommsState.State.OFF == currentState) || (CommsState.State.WAITING_TO_START == currentState))) {
            checkLowBattery();
            if (bLowBattery) {
                buttonText = getString(R.string.main_low_battery);
            }
        }

        View v = findViewById(R.id.buttonStartStop);
        if (null != v) {
            Button button = (Button) v;
            button.setText(buttonText);
            // The button is disabled while an abort is pending or the battery is low.
            button.setEnabled(!bAborting && !bLowBattery);
        }
    }

    private void UpdateTextView(int id, CharSequence text) {
        View v = findViewById(id);
        if (null != v) {
            TextView textView = (TextView) v;
            textView.setText(text);
        }
    }

    private void UpdateProgressBar(int progress) {
        View v = findViewById(R.id.progressBar);
        if (null != v) {
            // Clamped so the bar never looks empty; for example 0 or -5 shows as 1 out of 100.
            if (progress <= 1)
                progress = 1;   // Don't want to see a fully empty progressBar
            ProgressBar progressBar = (ProgressBar) v;
            progressBar.setProgress(progress);
            progressBar.setMax(100);
        }
    }

    private void updateGUI() {

        // Nothing is drawn until some state is known, from a broadcast or the stored snapshot.
        if (null != currentState) {
            String status;
            switch (currentState) {
                case OFF:
                    status = getString(R.string.state_off);
                    break;
                case TURNING_ON:
                    status = getString(R.string.state_turning_on);
                    break;
                case WAITING_TO_START:
                    status = getString(R.string.state_waiting_to_start);
                    break;
                case WAITING_TO_MOVE:
                    status = getString(R.string.state_waiting_to_move);
                    break;
                case RUNNING:
                    status = getString(R.string.state_running);
                    break;
                case GETTING_FINAL_LOCATION:
                case TURNING_OFF:
                    // Both stopping states read as aborting once the user has confirmed an abort.
                    status = getString(bAborting ? R.string.state_aborting : R.string.state_turning_off);
                    break;

                default:
                    status = currentState.toString();
                    break;
            }
            UpdateTextView(R.id.textViewCommsStateValue, status);

            // -1 means no usage figure and shows a dash. Otherwise bytes are shown as MB, for
            // example 3145728 / 1048576 = 3.0 MB.
            if (-1 == dataUsage_bytes)
                UpdateTextView(R.id.textViewDataUsageValue, getString(R.string.main_dash));
            else
                UpdateTextView(R.id.textViewDataUsageValue, String.format(Locale.UK, "%.1f", dataUsage_bytes / 1048576.0f) + " MB");
            UpdateTextView(R.id.textViewDistanceValue, String.format(Locale.UK, "%.1f", distance_m / 1000.0f) + " km");
            if(bUseMetricHeight)
                UpdateTextView(R.id.textViewAltitudeValue, String.valueOf((int)(altitude_feet/ 3.28084)) + " m");
            else
                UpdateTextView(R.id.textViewAltitudeValue, String.valueOf(altitude_feet) + " feet");
            UpdateTextView(R.id.textViewPositionsValue, String.valueOf(pointsLogged));
            if(0 == positionUTCTime) {
                UpdateTextView(R.id.textViewPositionFixTimeValue, "?");
            } else {
                // Formatted as HH:mm in the device's default time zone, since no zone is set on
                // the formatter. 0 means no fix yet and shows "?".
                UpdateTextView(R.id.textViewPositionFixTimeValue, "at " + new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(positionUTCTime)));
            }
            UpdateTextView(R.id.textViewSMSCountSentValue, String.valueOf(smsCount));
            // Minutes are split into hours and minutes, for example 135 gives "2h 15m".
            UpdateTextView(R.id.textViewTrackedForValue, String.valueOf(positionElapsedTime_mins / 60) + "h " + String.valueOf(positionElapsedTime_mins % 60) + "m");

            // Update the start/stop button too
            UpdateStartStopButton();

            // Pseudo progress update
            int progress = 0;
            // Pending work is weighted: 5 per outstanding OGN item, 1 per unsent LiveTrack24 or PT
            // point when that service is enabled, and 10 per unsent SMS. The bar shows what
            // remains of the available room, so it is full when nothing is pending.
            progress += ognOutstanding * 5;
            progress += (bLT24Enabled ? lt24PointsUnsent : 0);
            progress += (bPTEnabled ? ptPointsUnsent : 0);
            progress += (smsCount - smsSent) * 10;
            int steps = 100;
            // Below 80 the scale is 100; for example 30 pending gives 70. From 80 on the scale
            // grows to pending + 20: 80 gives 20 and 180 gives 20 * 100 / 200 = 10, so the bar
            // shrinks without ever reaching 0 through this formula.
            if (progress >= steps * 80 / 100)
                steps = progress + steps * 20 / 100;
            progress = ((steps - progress) * 100 / steps);
            UpdateProgressBar(progress);
        }
    }

    /**
     * SOS needs only SMS permission (from API level M) and GPS. It skips the battery, data,
     * mandatory permission and state checks that Start/Stop makes.
     */
    public void onClickSOS(View view) {
        boolean bReadyForUse = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bReadyForUse = Permissions.checkSmsPermission(this);
        }
        if (bReadyForUse) {
            LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                boolean bGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (bGpsEnabled) {
                    // The configuration is sent before the command, so the service starts with the
                    // current settings. The status request makes it broadcast its state back.
                    serviceSendConfiguration();
                    serviceRequestStatus();
                    serviceStart(true);
                } else {
                    Popup.showPopup(this,
                            R.string.popup_nogps_title,
                            R.string.popup_nogps_message,
                            R.string.popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            },
                            0,
                            null);
                }
            }
        }
    }


    public void onClickStartStop(View view) {
        boolean bReadyForUse = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Battery optimisation is the only thing that stops the press here; the permission
            // checks are requests whose outcome is read later through mandatoryPermissionsPresent.
            bReadyForUse = CheckBatteryOptimiser();
            Permissions.checkMandatoryPermissions(this);
            if (bSmsEnabled)
                Permissions.checkSmsPermission(this);
        }

        if (bReadyForUse) {
            LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            boolean bGpsEnabled = ((lm != null) && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)));
            // A missing data connection blocks starting only when an online service is enabled.
            // Because getMobileDataEnabled returns false on failure, a failed lookup also counts
            // as no data.
            boolean bNoDataAvailable = (bOGNEnabled || bLT24Enabled || bPTEnabled) && !getMobileDataEnabled();
            if (bGpsEnabled) {
                if (!bNoDataAvailable) {
                    // Without the mandatory permissions the press does nothing further.
                    if (Permissions.mandatoryPermissionsPresent) {
                        // From a stopped or unknown state this is a start; in a stopping state it
                        // offers an abort; in any other state it asks for a normal stop.
                        if ((currentState == null) ||
                            (CommsState.State.OFF == currentState) ||
                            (CommsState.State.WAITING_TO_START == currentState)) {
                            if (weCanAndShouldValidateLiveTrack24())
                                validateLiveTrack24();
                            if (weCanAndShouldValidatePT())
                                validatePt();
                            if (weCanAndShouldValidateOGN())
                                validateOGN();
                            // The stored snapshot is invalidated before starting, so a stale one
                            // isn't shown if the app is reopened mid-session. The receiver saves a
                            // valid one again on OFF.
                            updateStoredStatus(false);
                            serviceSendConfiguration();
                            serviceRequestStatus();
                            serviceStart(false);
                        } else {
                            if ((CommsState.State.GETTING_FINAL_LOCATION == currentState) ||
                                (CommsState.State.TURNING_OFF == currentState)) {
                                // While the service is already getting its final location or
                                // turning off, a second press offers an immediate abort instead.
                                showAbortPopup();
                            } else {
                                serviceStopRunning(false);
                            }
                        }
                    }
                } else {
                    Popup.showPopup(this,
                            R.string.popup_nodata_title,
                            R.string.popup_nodata_message,
                            R.string.popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                }
                            },
                            0,
                            null);
                }
            } else {
                Popup.showPopup(this,
                        R.string.popup_nogps_title,
                        R.string.popup_nogps_message,
                        R.string.popup_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        },
                        0,
                        null);
            }
        }
    }

    public void onClickConfigure(View view) {
        // Sends every setting and every vehicle name to ConfigureActivity under request code 0.
        // onActivityResult reads the same keys back, so the keys on both sides have to match.
        Intent intent = new Intent(this, ConfigureActivity.class);
        intent.putExtra("smsUpdateTime_mins", smsUpdateTime_mins);
        intent.putExtra("bSmsEnabled", bSmsEnabled);
        intent.putExtra("bLT24Enabled", bLT24Enabled);
        intent.putExtra("bPTEnabled", bPTEnabled);
        intent.putExtra("bOGNEnabled", bOGNEnabled);
        intent.putExtra("delayedStartDistance_m", delayedStartDistance_m);
        intent.putExtra("bRapidLoggingEnabled", bRapidLoggingEnabled);
        intent.putExtra("bAutoStopEnabled", bAutoStopEnabled);
        intent.putExtra("bUseMetricHeight", bUseMetricHeight);
        intent.putExtra("lowBatteryThreshold_percent", lowBatteryThreshold_percent);
        intent.putExtra("smsNumber", smsNumber);
        intent.putExtra("smsNumber2", smsNumber2);
        intent.putExtra("username", username);
        intent.putExtra("deviceID", deviceID);
        intent.putExtra("password", password);
        intent.putExtra("ptemail", ptemail);
        intent.putExtra("ptpassword", ptpassword);
        intent.putExtra("bDelayUpload", bDelayUpload);
        intent.putExtra("privacy", privacy);
        intent.putExtra("vehicleType", vehicleType);
        for (int type : VEHICLE_TYPES) {
            String key = "vehicle" + String.valueOf(type);
            String vehicleName = vehicleNames.getString(key);
            intent.putExtra(key, vehicleName);
        }
        intent.putExtra("emailAddress", emailAddress);
        intent.putExtra("pilotName", pilotName);
        intent.putExtra("pilotID", pilotID);
        startActivityForResult(intent, 0);
    }

    /**
     * Sends the full configuration as a "configuration" command. The service receives it before
     * each start or SOS, and whenever the settings change while it runs.
     */
    private void serviceSendConfiguration() {
        Intent intent = new Intent(this, TrackerService.class);
        Bundle extras = new Bundle();
        extras.putString("command", "configuration");
        extras.putInt("smsUpdateTime_mins", smsUpdateTime_mins);
        extras.putBoolean("bSmsEnabled", bSmsEnabled);
        extras.putBoolean("bLT24Enabled", bLT24Enabled);
        extras.putBoolean("bPTEnabled", bPTEnabled);
        extras.putBoolean("bOGNEnabled", bOGNEnabled);
        extras.putString("uniqueDeviceID", uniqueDeviceID);
        extras.putInt("gpsLoggingInterval_secs", bRapidLoggingEnabled ? gpsLoggingIntervalIgcOrDataFast_secs : gpsLoggingIntervalIgcOrDataNormal_secs);
        extras.putInt("delayedStartDistance_m", delayedStartDistance_m);
        extras.putBoolean("bAutoStopEnabled", bAutoStopEnabled);
        extras.putBoolean("bUseMetricHeight", bUseMetricHeight);
        extras.putBoolean("bBarometerEnabled", bBarometerEnabled);
        extras.putInt("lowBatteryThreshold_percent", lowBatteryThreshold_percent);
        extras.putString("smsNumber", smsNumber);
        extras.putString("smsNumber2", smsNumber2);
        extras.putString("username", username);
        extras.putString("password", password);
        extras.putString("ptemail", ptemail);
        extras.putString("ptpassword", ptpassword);
        extras.putInt("privacy", privacy);
        extras.putBoolean("bDelayUpload", bDelayUpload);
        extras.putInt("vehicleType", vehicleType);
        extras.putString("vehicle", vehicle);
        extras.putString("trackerFilesDir", trackerFilesDir);
        extras.putString("versionName", versionName);
        extras.putString("deviceID", deviceID);
        extras.putString("emailAddress", emailAddress);
        extras.putString("pilotName", pilotName);
        extras.putInt("pilotID", pilotID);
        intent.putExtras(extras);
        // From Android 8.0 (O), each command goes through startForegroundService; earlier versions
        // use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.startForegroundService(intent);
        else
            this.startService(intent);
    }

    /**
     * A true bSOS sends "sos" instead of "start".
     */
    private void serviceStart(boolean bSOS) {
        // Trigger the service to start running
        Intent intent = new Intent(this, TrackerService.class);
        Bundle extras = new Bundle();
        extras.putString("command", (bSOS) ? "sos" : "start");
        intent.putExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.startForegroundService(intent);
        else
            this.startService(intent);
    }

    private void serviceStop() {
        // Ends the service outright. It is used once the service has reported OFF.
        stopService(new Intent(this, TrackerService.class));
    }

    private void serviceStopRunning(boolean bImmediate) {
        // Asks the running service to stop: "abort" when bImmediate is true, "stop" otherwise.
        Intent intent = new Intent(this, TrackerService.class);
        Bundle extras = new Bundle();
        extras.putString("command", bImmediate ? "abort" : "stop");
        intent.putExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.startForegroundService(intent);
        else
            this.startService(intent);
    }

    private void serviceRequestStatus() {
        // Asks the service to broadcast its current state to ResponseReceiver.
        Intent intent = new Intent(this, TrackerService.class);
        Bundle extras = new Bundle();
        extras.putString("command", "status");
        intent.putExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.startForegroundService(intent);
        else
            this.startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the window visible on resume; onPause hides it again.
        setVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setVisible(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The debug item is found by position, so it must stay the fourth entry (index 3) in the
        // main menu.
        MenuItem debugMenuItem = menu.getItem(3);
        debugMenuItem.setVisible(bDebugMode);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Records focus for onActivityResult. On regaining focus, any email held back because the
        // window lacked focus is sent and its filename cleared.
        bWindowHasFocus = hasFocus;
        if (hasFocus) {
            if (igcFilename != null) {
                sendIgcEmail(igcFilename);
                igcFilename = null;
            }
            if (logFilename != null) {
                sendLogEmail(logFilename);
                logFilename = null;
            }
        }
    }

    /**
     * Lets the static tasks get a Context from their weak reference for showing popups.
     */
    public Context getContext() {
        return this;
    }
}

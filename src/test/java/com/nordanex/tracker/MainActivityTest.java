/*
 * Drives MainActivity and the screens it starts (ConfigureActivity, VehicleActivity and
 * FileChooser) under Robolectric. Each test stores preferences, builds the activity and clicks
 * buttons or menu items. It then passes each started activity's result back by hand through the
 * shadows, as the platform would. The tests cover the restored status on launch, how Configure
 * checks and returns each setting and how MainActivity saves them, and per-type vehicle names.
 * They also cover filling an SMS number from contacts, emailing an IGC file written by IGCLogger,
 * and the website menu item.
 */
package com.nordanex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordanex.tracker.util.ExtendedLocation;
import com.nordanex.tracker.util.FileChooser;
import com.nordanex.tracker.util.PressureAltitude;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final TrackerHost host = new TrackerHost();

    /**
     * The same preferences file the app reads, so values put here are seen at launch.
     */
    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens Configure from the button, as MainActivity starts it. */
    private ConfigureActivity openConfigure(MainActivity main) {
        main.findViewById(R.id.buttonConfigure).performClick();
        // MainActivity starts Configure for a result with request code 0; the recorded intent is
        // then used to build ConfigureActivity.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        return Robolectric.buildActivity(ConfigureActivity.class, request.intent).setup().get();
    }

    @Test
    public void launchShowsTitleStartButtonAndStoredStatus() {
        // With validStoredStatus set, the launch shows the stored state, distance, point count and
        // altitude instead of fresh values.
        prefs().edit().putBoolean("validStoredStatus", true).putInt("currentState", CommsState.State.OFF.ordinal())
                .putFloat("distance_m", 12345).putInt("pointsLogged", 42).putInt("altitude_feet", 3000).apply();
        // From Android 10 on the phone refuses the device ID to ordinary apps, whatever they hold
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title is the app name plus the version name.
        assertEquals("Tracker - v7.7", activity.getTitle().toString());
        Button button = activity.findViewById(R.id.buttonStartStop);
        assertEquals("Start", button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals("Off", text(activity, R.id.textViewCommsStateValue));
        // 12345 m is shown in km with one decimal, as 12.3.
        assertEquals("12.3 km", text(activity, R.id.textViewDistanceValue));
        assertEquals("42", text(activity, R.id.textViewPositionsValue));
        // Altitude is shown in feet because bUseMetricHeight is not set.
        assertEquals("3000 feet", text(activity, R.id.textViewAltitudeValue));
    }

    @Test
    public void configureReturnsEverySettingAndMainSavesThem() {
        prefs().edit().putInt("smsUpdateTime_mins", 30).putString("smsNumber", "+447700900001").putInt("pilotID", 7).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigureActivity configure = openConfigure(main);
        // Configure is filled from the extras MainActivity passes in.
        assertEquals("30", text(configure, R.id.editTextSMSUpdateTime));
        assertEquals("+447700900001", text(configure, R.id.editTextSMSNumber));
        assertEquals("7", text(configure, R.id.editTextPilotID));

        ((EditText) configure.findViewById(R.id.editTextSMSUpdateTime)).setText("20000");
        ((EditText) configure.findViewById(R.id.editTextPilotID)).setText("abc");
        ((EditText) configure.findViewById(R.id.editTextDelayedStart)).setText("");
        ((EditText) configure.findViewById(R.id.editTextPilotName)).setText("  Ann Pilot ");
        ((EditText) configure.findViewById(R.id.editTextDeviceID)).setText("DD1234");
        ((EditText) configure.findViewById(R.id.editTextPTEmail)).setText("ann@example.org");
        ((EditText) configure.findViewById(R.id.editTextPTPassword)).setText("secret");
        ((CheckBox) configure.findViewById(R.id.checkBoxUseMetricHeight)).setChecked(true);
        ((CheckBox) configure.findViewById(R.id.checkBoxSMSEnabled)).setChecked(true);
        // Back finishes Configure with RESULT_OK and puts the settings in the extras; no separate
        // save step is needed.
        configure.onBackPressed();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        Intent result = shadowOf(configure).getResultIntent();
        // Out-of-range and unreadable inputs are corrected on return: 20000 minutes comes back as
        // 10080, and both "abc" for the pilot ID and the empty delayed start come back as 0.
        assertEquals(10080, result.getIntExtra("smsUpdateTime_mins", -1));
        assertEquals(0, result.getIntExtra("pilotID", -1));
        assertEquals(0, result.getIntExtra("delayedStartDistance_m", -1));

        // Hands the result to MainActivity as the platform would when Configure returns.
        shadowOf(main).receiveResult(new Intent(main, ConfigureActivity.class), Activity.RESULT_OK, result);
        SharedPreferences saved = prefs();
        assertEquals(10080, saved.getInt("smsUpdateTime_mins", 0));
        assertTrue(saved.getBoolean("bSmsEnabled", false));
        assertEquals(0, saved.getInt("pilotID", -1));
        // Leading and trailing spaces are trimmed from the pilot name before saving.
        assertEquals("Ann Pilot", saved.getString("pilotName", null));
        assertEquals("DD1234", saved.getString("deviceID", null));
        assertEquals("ann@example.org", saved.getString("ptemail", null));
        assertEquals("secret", saved.getString("ptpassword", null));
        assertTrue(saved.getBoolean("bUseMetricHeight", false));
    }

    @Test
    public void vehicleTypePickedShowsItsNameAndKeepsANamePerType() {
        prefs().edit().putInt("vehicleType", 2).putString("vehicle2", "Blue wing").putString("vehicle8", "ASW 20").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigureActivity configure = openConfigure(main);
        // Type 2 is shown by its label along with its own stored name.
        assertEquals("Hang glider (FAI 1)", text(configure, R.id.vehicleLookup));
        assertEquals("Blue wing", text(configure, R.id.editTextVehicle));

        configure.findViewById(R.id.vehicleLookup).performClick();
        ShadowActivity.IntentForResult request = shadowOf(configure).getNextStartedActivityForResult();
        VehicleActivity vehicle = Robolectric.buildActivity(VehicleActivity.class, request.intent).setup().get();
        vehicle.findViewById(R.id.radio_glider).performClick();
        vehicle.onBackPressed();
        // Feeds VehicleActivity's result code and intent back into Configure, as a real return
        // would.
        shadowOf(configure).receiveResult(request.intent, shadowOf(vehicle).getResultCode(), shadowOf(vehicle).getResultIntent());

        assertEquals("Glider", text(configure, R.id.vehicleLookup));
        // Switching to glider, type 8, shows the name stored for that type instead of carrying
        // over the old one.
        assertEquals("ASW 20", text(configure, R.id.editTextVehicle));
        configure.onBackPressed();
        Intent result = shadowOf(configure).getResultIntent();
        assertEquals(8, result.getIntExtra("vehicleType", 0));
        // Both per-type names come back, so type 2 would still find its name if picked again.
        assertEquals("Blue wing", result.getStringExtra("vehicle2"));
        assertEquals("ASW 20", result.getStringExtra("vehicle8"));
    }

    /** The contacts app's part: one phone number for any contact asked for. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row has two values, so the query must ask for exactly two columns, number then
            // type, or MatrixCursor.addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+44 7700 900123", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactLookupFillsTheSmsNumber() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigureActivity configure = openConfigure(main);
        ((CheckBox) configure.findViewById(R.id.checkBoxSMSEnabled)).setChecked(true);
        // buttonLookup2 fills the second SMS number field, which is why the first one stays empty.
        configure.findViewById(R.id.buttonLookup2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(configure).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, request.intent.getType());

        // The provider answers with the same row for any URI, so the id in it does not matter.
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "17"));
        shadowOf(configure).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertEquals("+44 7700 900123", text(configure, R.id.editTextSMSNumber2));
        assertEquals("", text(configure, R.id.editTextSMSNumber));
    }

    private static ExtendedLocation point(long time, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A GPS altitude and no pressure altitude, so each B record's pressure altitude is 0.
        location.setAltitude(500);
        return new ExtendedLocation(location, new PressureAltitude(false, 0, 0));
    }

    @Test
    public void emailIgcAttachesTheChosenFileWithAFlightSummary() throws Exception {
        prefs().edit().putString("pilotName", "Ann").putString("emailAddress", "ann@example.org").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onWindowFocusChanged(true);
        // The app's external files folder, where the chooser later finds the file.
        String dir = main.getExternalFilesDir(main.getPackageName()).toString();
        IGCLogger logger = new IGCLogger();
        assertTrue(logger.start(dir, "7.7", "Ann", 0, "wing"));
        long start = 1782900000000L;    // 1 July 2026, 10:00 UTC
        // Points at the start, 30 minutes later and 65 minutes later give the duration of 1 hour 5
        // minutes checked below.
        logger.addPoint(point(start, 46.0, 7.0));
        logger.addPoint(point(start + 1800000, 46.1, 7.0));
        // 46.0 to 46.1 is about 11.1 km north, the furthest point; 46.05 ends about 5.6 km from
        // the start.
        logger.addPoint(point(start + 3900000, 46.05, 7.0));
        // finish flushes the header and all three B records into the file.
        logger.finish();
        // A blank line, as a file edited elsewhere may end with, is passed over
        Files.write(new File(dir).listFiles()[0].toPath(), "\r\n".getBytes(), StandardOpenOption.APPEND);

        // The email menu item first opens FileChooser, limited to IGC files.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_email));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("IGC", request.intent.getStringExtra("extensionFilter"));
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
        ListView list = chooser.getListView();
        assertEquals(2, list.getAdapter().getCount());    // ".." and the file
        // Position 1 is the file; position 0 is the parent entry.
        shadowOf(list).performItemClick(1);
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // Email is started through a chooser, so the ACTION_SEND intent sits inside EXTRA_INTENT.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Tracker IGC - Ann", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Tracker version 7.7"));
        // The date is the HFDTE value from the file's header, in ddMMyy form.
        assertTrue(body, body.contains("Date (UTC) = 010726"));
        assertTrue(body, body.contains("Duration = 1 hours 5mins"));
        assertTrue(body, body.contains("Distance from start = 5.6 km"));
        assertTrue(body, body.contains("Furthest distance = 11.1 km"));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is attached as a content URI from the app's FileProvider rather than as a file
        // path.
        assertEquals("content", attachment.getScheme());
        assertEquals("com.nordanex.tracker.fileprovider", attachment.getAuthority());
        assertTrue(attachment.getPath().endsWith(".igc"));
    }

    @Test
    public void websiteMenuItemOpensThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_website));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The menu item opens the site's address with ACTION_VIEW.
        assertEquals("http://www.app.example/tracker", web.getDataString());
    }
}

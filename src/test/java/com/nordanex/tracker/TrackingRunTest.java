/*
 * Drives whole tracking runs end to end against the real MainActivity and TrackerService, with
 * TrackerHost acting as the phone. Settings go into the activity's SharedPreferences before
 * launch; then buttons are clicked and pumped, fixes fed on the fake clock, and texts answered
 * through smsResult. launchAndStart presses Start and flies six fixes; stopAndFinish presses Stop,
 * flies two more and answers every outstanding text. Each test gets a new TrackerHost from the
 * field initialiser, so the clock restarts at START_TIME.
 */
package com.nordanex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.SmsManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.nordanex.tracker.util.FileChooser;
import com.nordanex.tracker.util.igcParse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackingRunTest {

    private static final String NUMBER1 = "+447700900001";
    private static final String NUMBER2 = "+447700900002";

    private final TrackerHost host = new TrackerHost();
    private MainActivity activity;
    /**
     * Latitude for the next flown fix, shared across fly calls so a later flight continues north
     * from where the last one ended.
     */
    private double latitude = 51.5;

    /**
     * Writes the preferences file named MainActivity; every test applies its settings before
     * building the activity.
     */
    private SharedPreferences.Editor settings() {
        return host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
    }

    /**
     * Turns texting on, to both numbers, every interval_mins minutes.
     */
    private void smsSettings(int interval_mins) {
        settings().putBoolean("bSmsEnabled", true).putInt("smsUpdateTime_mins", interval_mins)
                .putString("smsNumber", NUMBER1).putString("smsNumber2", NUMBER2).apply();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String state() {
        return text(R.id.textViewCommsStateValue);
    }

    /**
     * Pumps after the click so a service start queued by the click is handed over before the
     * caller checks anything.
     */
    private void press(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /** Fixes three seconds apart, moving north about 40 km/h. */
    private void fly(int fixes) {
        // fix takes one second and advance two more, so the fixes are 3 s apart; 0.0003 degrees of
        // latitude is about 33 m, and 33 m per 3 s gives the speed.
        for (int i = 0; i < fixes; i++) {
            host.fix(latitude, -0.1, 100);
            latitude += 0.0003;
            host.advance(2);
        }
    }

    private void launchAndStart() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(R.id.buttonStartStop);
        // State right after the press; the six fixes that follow take 18 s of fake time.
        assertEquals("Turning on", state());
        fly(6);
    }

    /** The radio reports every outstanding text as sent. */
    private void deliverAll() {
        // A delivered result can make the app send another text, such as the copy to the second
        // number, which sets lastSentIntent again.
        while (null != host.lastSentIntent) {
            host.smsResult(Activity.RESULT_OK);
        }
    }

    private void stopAndFinish() {
        press(R.id.buttonStartStop);
        fly(2);
        deliverAll();
    }

    private File[] files(String extension) {
        // Logs live in a folder named after the package, inside the app's external files folder.
        File dir = activity.getExternalFilesDir(activity.getPackageName());
        return dir.listFiles((d, name) -> name.endsWith(extension));
    }

    @Test
    public void startGoesToRunningAndShowsTheFixes() {
        launchAndStart();
        assertEquals("Running", state());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.buttonStartStop)).getText().toString());
        assertEquals("3", text(R.id.textViewPositionsValue));
        assertEquals("0.1 km", text(R.id.textViewDistanceValue));
        // 100 m above the ellipsoid less the 45 m geoid height at 51.5N 0.1W
        assertEquals("180 feet", text(R.id.textViewAltitudeValue));
        // The expected time uses the JVM's default time zone; all six fixes fall within the first
        // 18 s, so any of them shows the same HH:mm.
        String fixTime = new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(TrackerHost.START_TIME));
        assertEquals("at " + fixTime, text(R.id.textViewPositionFixTimeValue));
        assertNotNull(host.service);
    }

    @Test
    public void stopGoesThroughFinalLocationToOffAndStoresTheStatus() {
        launchAndStart();
        String positions = text(R.id.textViewPositionsValue);
        // With no texting set up, a single press and pump reach Off and destroy the service.
        press(R.id.buttonStartStop);
        assertEquals("Off", state());
        assertNull(host.service);
        assertEquals("Start", ((Button) activity.findViewById(R.id.buttonStartStop)).getText().toString());
        // The final location is the last one logged, so one more position than before
        assertEquals(String.valueOf(Integer.parseInt(positions) + 1), text(R.id.textViewPositionsValue));

        // A new activity reads back the stored state and count, so both outlive the activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Off", state());
        assertEquals(String.valueOf(Integer.parseInt(positions) + 1), text(R.id.textViewPositionsValue));
    }

    @Test
    public void pressWhileTurningOffAsksToAbortAndAborts() {
        // Texting is on, so stopping leaves STOP texts to answer; stopAndFinishWithoutDelivery
        // leaves them unanswered, and the run stays in Turning off.
        smsSettings(60);
        launchAndStart();
        deliverAll();
        stopAndFinishWithoutDelivery();
        assertEquals("Abort", ((Button) activity.findViewById(R.id.buttonStartStop)).getText().toString());
        press(R.id.buttonStartStop);
        // Pressing Abort only opens a confirmation dialog; its positive button aborts, and pump
        // lets the service stop.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("Off", state());
        assertNull(host.service);
    }

    @Test
    public void abortWhileWaitingForTheFinalLocationEndsAtOnceWithoutAStopText() {
        smsSettings(60);
        launchAndStart();
        deliverAll();
        // A fix too poor to log, so Stop waits for a better final location
        Location poor = new Location(LocationManager.GPS_PROVIDER);
        poor.setLatitude(latitude);
        poor.setLongitude(-0.1);
        poor.setAltitude(100);
        // 500 m accuracy against the 5 m of normal fixes.
        poor.setAccuracy(500);
        poor.setTime(System.currentTimeMillis());
        poor.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Fed directly instead of through fix, so no clock time passes.
        shadowOf(host.locationManager).simulateLocation(poor);
        host.pump();
        press(R.id.buttonStartStop);
        assertEquals("Abort", ((Button) activity.findViewById(R.id.buttonStartStop)).getText().toString());
        // The count before aborting, to check that the abort sends no further text.
        int texts = host.texts.size();
        press(R.id.buttonStartStop);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("Off", state());
        assertEquals(texts, host.texts.size());
    }

    @Test
    public void aSecondStartCommandStillLetsTheWakeLockGo() {
        launchAndStart();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // A second start command, with id 100, goes straight to the running service without pump;
        // stopping afterwards must still release the wake lock taken by the first start.
        host.service.withIntent(new Intent(host.app, TrackerService.class).putExtra("command", "start")).startCommand(0, 100);
        stopAndFinish();
        assertEquals("Off", state());
        assertFalse(wakeLock.isHeld());
    }

    /**
     * Like stopAndFinish, but leaves texts unanswered and checks that the run is still Turning
     * off.
     */
    private void stopAndFinishWithoutDelivery() {
        press(R.id.buttonStartStop);
        fly(2);
        assertEquals("Turning off", state());
    }

    @Test
    public void smsTextsStartPeriodicRetryAndStop() {
        smsSettings(1);
        launchAndStart();
        assertEquals(1, host.texts.size());
        // The first text goes to the first number; each OK result then brings the same kind of
        // text to the second number.
        assertTrue(host.texts.get(0), host.texts.get(0).startsWith(NUMBER1 + ": START 0h0m"));
        host.smsResult(Activity.RESULT_OK);
        assertTrue(host.texts.get(1), host.texts.get(1).startsWith(NUMBER2 + ": START "));
        // A failed send is tried again a little later
        host.smsResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        host.advance(3);
        assertEquals(host.texts.get(1), host.texts.get(2));
        host.smsResult(Activity.RESULT_OK);
        // Two successful sends; the failed attempt is not counted.
        assertEquals("2", text(R.id.textViewSMSCountSentValue));

        // Twenty more fixes take 60 s, passing the one-minute mark, so the first location text
        // goes out with the battery at 80%.
        fly(20);
        assertTrue(host.texts.get(3), host.texts.get(3).startsWith(NUMBER1 + ": 0h1m 80%: "));
        deliverAll();
        assertTrue(host.texts.get(4), host.texts.get(4).startsWith(NUMBER2 + ": 0h1m "));

        // After Stop and two fixes, the newest text is the STOP to the first number; answering
        // everything sends the second number's STOP and reaches Off.
        press(R.id.buttonStartStop);
        fly(2);
        assertEquals("Turning off", state());
        String stop = host.texts.get(host.texts.size() - 1);
        assertTrue(stop, stop.startsWith(NUMBER1 + ": STOP "));
        deliverAll();
        assertEquals("Off", state());
        assertTrue(host.texts.get(host.texts.size() - 1).startsWith(NUMBER2 + ": STOP "));
    }

    @Test
    public void backInServiceRefreshesTheLocationTextsWithoutLosingOne() {
        smsSettings(1);
        launchAndStart();
        deliverAll();
        fly(20);
        assertTrue(host.texts.get(2), host.texts.get(2).startsWith(NUMBER1 + ": 0h1m "));
        // While that text is in flight, the phone comes back into service
        TelephonyManager telephony = (TelephonyManager) host.service.get().getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState serviceState = new ServiceState();
        // Out of service and then back in, so the app sees a return to service while a text is
        // unanswered.
        serviceState.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(telephony).setServiceState(serviceState);
        serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(serviceState);
        host.pump();
        deliverAll();
        // Exactly five: the two START texts, the one in flight, then one location text to each
        // number.
        assertEquals(host.texts.toString(), 5, host.texts.size());
        assertTrue(host.texts.get(3), host.texts.get(3).startsWith(NUMBER1 + ": 0h1m "));
        assertTrue(host.texts.get(4), host.texts.get(4).startsWith(NUMBER2 + ": 0h1m "));
    }

    @Test
    public void aTextLongerThanOneMessageGoesOutWhole() {
        // Created but never started, only to call sendSMS directly.
        TrackerService service = Robolectric.buildService(TrackerService.class).create().get();
        String text = "LOW BATTERY STOP 100h15m 10%: 12345.6km 270deg 12345ft, S51\u00A430.123' W100\u00A406.123' (at 100h15m, accuracy 120m), "
                + "http://maps.google.com/maps?q=-51.50205%2C-100.10205";
        assertTrue(service.sendSMS(NUMBER1, text));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Too long for one message, so it goes out in several parts that must join back into
        // exactly the text.
        assertTrue(sent.getParts().size() > 1);
        assertEquals(text, String.join("", sent.getParts()));
    }

    @Test
    public void repeatedSendFailuresDisableTheNumber() {
        smsSettings(1);
        launchAndStart();
        // Each round fails the current attempt and waits 10 s, longer than each retry delay; after
        // the fourth failure the first number is dropped.
        for (int i = 0; i < 4; i++) {
            assertTrue(host.texts.get(i), host.texts.get(i).startsWith(NUMBER1 + ": START "));
            host.smsResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            host.advance(10);    // retried after 2, 4 and 8 s
        }
        assertTrue(host.texts.get(4), host.texts.get(4).startsWith(NUMBER2 + ": START "));
        deliverAll();
        // From here on, every text goes only to the second number.
        fly(20);
        deliverAll();
        for (String text : host.texts.subList(5, host.texts.size())) {
            assertTrue(text, text.startsWith(NUMBER2));
        }
        assertTrue(host.texts.size() > 5);
    }

    @Test
    public void watchdogRefusesAnEleventhTextWithinAMinute() {
        smsSettings(60);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Six presses, each texting both numbers, would make 12 texts within about 6 s; only 10 go
        // out.
        for (int i = 0; i < 6; i++) {
            press(R.id.buttonSOS);
            deliverAll();
            host.advance(1);
        }
        assertEquals(10, host.texts.size());
        // 30 s more, still within the minute, and the refused texts are not sent later.
        host.advance(30);
        assertEquals(10, host.texts.size());
    }

    @Test
    public void sosSendsAnSosTextToEachNumber() {
        smsSettings(60);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(R.id.buttonSOS);
        deliverAll();
        assertEquals(2, host.texts.size());
        assertTrue(host.texts.get(0), host.texts.get(0).startsWith(NUMBER1 + ": ! SOS ! "));
        assertTrue(host.texts.get(1), host.texts.get(1).startsWith(NUMBER2 + ": ! SOS ! "));
        // SOS also starts tracking, leaving the run in Turning on.
        assertEquals("Turning on", state());
    }

    @Test
    public void delayedStartWaitsUntilMovedTheSetDistance() {
        smsSettings(60);
        // Start waits until the phone is 500 m from where it began.
        settings().putInt("delayedStartDistance_m", 500).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(R.id.buttonStartStop);
        // Ten fixes at one spot, 3 s apart.
        for (int i = 0; i < 10; i++) {
            host.fix(51.5, -0.1, 100);
            host.advance(2);
        }
        assertEquals("Waiting to move", state());
        assertTrue(host.texts.get(0), host.texts.get(0).startsWith(NUMBER1 + ": START-WAIT 80%: "));
        deliverAll();
        // Back to the starting latitude; these fixes run from 51.5 to 51.5027, 0.0027 degrees or
        // about 300 m.
        latitude = 51.5;
        fly(10);    // 300 m north: still waiting
        assertEquals("Waiting to move", state());
        // Now up to 51.5057, about 630 m from the start, beyond 500 m.
        fly(10);
        assertEquals("Running", state());
    }

    @Test
    public void autoStopAfterHalfAnHourSlowSendsAutostopAndStops() {
        smsSettings(60);
        settings().putBoolean("bAutoStopEnabled", true).apply();
        launchAndStart();
        deliverAll();
        // 64 fixes at one spot, 30 s apart (fix's second plus 29), cover 32 minutes without
        // moving, more than half an hour.
        for (int i = 0; i < 64; i++) {
            host.fix(latitude, -0.1, 100);
            host.advance(29);
            deliverAll();
        }
        assertTrue(host.texts.toString(), host.texts.get(host.texts.size() - 1).startsWith(NUMBER2 + ": AUTOSTOP "));
        assertEquals("Off", state());
    }

    @Test
    public void autoStopWithADelayedStartRearms() {
        smsSettings(60);
        // Auto-stop is on, with a delayed start of 200 m.
        settings().putBoolean("bAutoStopEnabled", true).putInt("delayedStartDistance_m", 200).apply();
        launchAndStart();
        // launchAndStart's six fixes span only 0.0015 degrees, about 170 m, so ten more fixes
        // carry the run past 200 m.
        fly(10);
        assertEquals("Running", state());
        deliverAll();
        // 70 stationary fixes, 35 minutes, trigger the auto-stop, after which the run waits to
        // move again.
        for (int i = 0; i < 70; i++) {
            host.fix(latitude, -0.1, 100);
            host.advance(29);
            deliverAll();
        }
        assertEquals("Waiting to move", state());
        List<String> texts = host.texts;
        assertTrue(texts.toString(), texts.get(texts.size() - 3).startsWith(NUMBER2 + ": AUTOSTOP "));
        assertTrue(texts.toString(), texts.get(texts.size() - 1).startsWith(NUMBER2 + ": AUTO START-WAIT "));
    }

    @Test
    public void lowBatteryBlocksStartAndStopsARun() {
        // At 20 percent, the Start button is disabled before any run.
        host.setBattery(20);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = activity.findViewById(R.id.buttonStartStop);
        assertEquals("Battery too low to start", button.getText().toString());
        assertFalse(button.isEnabled());

        smsSettings(60);
        host.setBattery(80);
        launchAndStart();
        deliverAll();
        host.setBattery(10);
        // The battery is checked every 15 minutes of tracking
        for (int i = 0; i < 31; i++) {
            // 31 fixes, 30 s apart, span 15.5 minutes, passing the first check at 10 percent; the
            // 0.003 degree steps keep the fixes moving.
            host.fix(latitude, -0.1, 100);
            latitude += 0.003;
            host.advance(29);
        }
        assertEquals("Turning off", state());
        // Tracked time at the check is 15 minutes.
        assertEquals("0h 15m", text(R.id.textViewTrackedForValue));
        deliverAll();
        assertTrue(host.texts.toString(), host.texts.get(host.texts.size() - 1).startsWith(NUMBER2 + ": LOW BATTERY STOP 0h15m 10%: "));
        assertEquals("Off", state());
    }

    @Test
    public void runWritesAnIgcLogMatchingTheFixes() {
        launchAndStart();
        fly(20);
        stopAndFinish();
        assertEquals("Off", state());
        File[] igc = files(".igc");
        assertEquals(1, igc.length);
        igcParse parsed = new igcParse(igc[0].getPath());
        assertEquals("010726", parsed.startDateAsStringUTC);
        assertEquals("7.7", parsed.igcVersionAsString);
        // 23 points logged 3 s apart, 0.0003 degrees north each
        assertEquals(66, parsed.duration_secs);
        // 22 steps of 0.0003 degrees is 0.0066 degrees, about 0.73 km, and 22 steps of 3 s give
        // the 66 s duration.
        assertEquals(0.7, parsed.finalDistance_km, 0.05);
        // The flight is straight north, so the last point is also the furthest.
        assertEquals(parsed.finalDistance_km, parsed.furthestDistance_km, 0.001);
    }

    @Test
    public void debugVehicleWritesALogAndEmailLogAttachesIt() throws Exception {
        // Vehicle slot 2 is selected and named debug, which makes the run write a .log file.
        settings().putInt("vehicleType", 2).putString("vehicle2", "debug").apply();
        launchAndStart();
        stopAndFinish();
        File[] log = files(".log");
        assertEquals(1, log.length);
        String lines = new String(Files.readAllBytes(log[0].toPath()));
        assertTrue(lines.contains("CommsState input START, state WAITING_TO_START"));

        // Focus, then menu creation and preparation, make the menu state match what the user would
        // see, so the email-log item's visibility can be checked.
        activity.onWindowFocusChanged(true);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_email_log).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_email_log));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("LOG", request.intent.getStringExtra("extensionFilter"));
        // The chooser is built from the request intent, so it filters on LOG; the clicked item's
        // result goes back to the activity as though the chooser returned.
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
        shadowOf(chooser.getListView()).performItemClick(1);
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The started activity is a chooser with the email intent in EXTRA_INTENT, whose stream is
        // the log's FileProvider content URI.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // This relies on TrackerHost having cleared FileProvider's static cache, so the path maps
        // to this test's folder.
        assertEquals("content://com.nordanex.tracker.fileprovider/tracker_files/" + activity.getPackageName() + "/" + log[0].getName(), attachment.toString());
    }

    @Test
    public void metricHeightShowsMetres() {
        settings().putBoolean("bUseMetricHeight", true).apply();
        launchAndStart();
        // The same fixes as the feet case, shown in metres.
        assertEquals("54 m", text(R.id.textViewAltitudeValue));
    }
}

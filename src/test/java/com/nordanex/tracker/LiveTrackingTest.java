/*
 * Runs MainActivity against three stub servers, one per tracking service, and checks the
 * credential popups and what each stub records during a run. The stubs start once for the whole
 * class, so their recorded lines pile up across tests. Tests that count points therefore take a
 * count before starting and compare only the new lines. Each test sets its preferences first, then
 * builds the activity, clicks Start and feeds fixes through the host. Where needed it then stops
 * and waits for the comms state to read Off, so the final upload has gone out.
 */
package com.nordanex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {

    /**
     * Static, so all tests share the same running stubs and their logs.
     */
    private static StubServer liveTrack24;
    private static StubServer pureTrack;
    private static StubServer ogn;

    private final TrackerHost host = new TrackerHost();
    private MainActivity activity;

    @BeforeClass
    public static void startStubs() throws Exception {
        liveTrack24 = new StubServer("LiveTrack24Stub");
        pureTrack = new StubServer("PureTrackStub");
        ogn = new StubServer("OGNStub");
    }

    @AfterClass
    public static void stopStubs() {
        liveTrack24.stop();
        pureTrack.stop();
        ogn.stop();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Launches with the given settings and waits for the credential check's popup. */
    private String checkPopup() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 300 times, 100 ms apart, pumping the host between looks, so the check may
        // wait about 30 s before failing.
        for (int i = 0; i < 300 && null == ShadowAlertDialog.getLatestAlertDialog(); i++) {
            host.pump();
            Thread.sleep(100);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no popup", dialog);
        // The popup's view is read as a TextView, and its text is compared with the expected
        // string resource.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    private void lt24(String username, String password) {
        prefs().edit().putBoolean("bLT24Enabled", true).putString("username", username).putString("password", password).apply();
    }

    private void fly(int fixes, double latitude) {
        for (int i = 0; i < fixes; i++) {
            // Latitude rises by 0.0003 per fix, so fix i lies at latitude + 0.0003 times i; for
            // example, the fourth fix from 47.0 is at 47.0009.
            host.fix(latitude + i * 0.0003, -0.1, 100);
            host.advance(2);
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonStartStop).performClick();
        host.pump();
    }

    private String state() {
        return ((TextView) activity.findViewById(R.id.textViewCommsStateValue)).getText().toString();
    }

    private void stopAndWaitForOff() throws InterruptedException {
        activity.findViewById(R.id.buttonStartStop).performClick();
        host.pump();
        // Waits up to about 30 s, advancing the host by 1 between looks; the assert then fails
        // with the last state seen.
        for (int i = 0; i < 300 && !"Off".equals(state()); i++) {
            host.advance(1);
            Thread.sleep(100);
        }
        assertEquals("Off", state());
    }

    @Test
    public void liveTrack24CredentialCheckShowsEachOutcome() throws Exception {
        lt24("annpilot", "glide123");
        // A successful check clears the validation flag, so later launches skip the check.
        assertEquals(host.app.getString(R.string.popup_lt24_success), checkPopup());
        assertFalse(prefs().getBoolean("bLivetrackValidationRequired", true));

        // Resetting the shadow dialogs stops the next checkPopup from returning the previous
        // popup.
        ShadowAlertDialog.reset();
        lt24("nobody", "glide123");
        // Set again because the success above cleared it; without it no check runs and no popup
        // appears.
        prefs().edit().putBoolean("bLivetrackValidationRequired", true).apply();
        assertEquals(host.app.getString(R.string.popup_lt24_unknown), checkPopup());
        // Both failures switch LiveTrack24 off in the saved settings.
        assertFalse(prefs().getBoolean("bLT24Enabled", true));

        ShadowAlertDialog.reset();
        lt24("annpilot", "wrong");
        assertEquals(host.app.getString(R.string.popup_lt24_wrong), checkPopup());
        assertFalse(prefs().getBoolean("bLT24Enabled", true));
    }

    @Test
    public void liveTrack24RunUploadsItsPointsInOrderAndEndsTheTrack() throws Exception {
        lt24("bob", "wind456");
        // Type 8 with its name stored under vehicle8, which the profile line is expected to carry.
        prefs().edit().putBoolean("bLivetrackValidationRequired", false).putInt("vehicleType", 8).putString("vehicle8", "ASW 20").apply();
        int before = liveTrack24.lines("LT24 point").size();
        start();
        for (int i = 0; i < 12; i++) {    // south-west and down, so every delta of the track is negative
            host.fix(46.0 - i * 0.0003, -0.1 - i * 0.0003, 100 - i);
            host.advance(2);
        }
        // The profile line is awaited before Stop, so it must be sent during the run.
        assertTrue(liveTrack24.waitFor(line -> line.startsWith("LT24 profile user=4712 privacy=0 category=8 equipment=ASW 20"), host));
        stopAndWaitForOff();
        assertTrue(liveTrack24.waitFor(line -> line.startsWith("LT24 trackEnd"), host));

        List<String> points = liveTrack24.lines("LT24 point");
        // Only lines added since this test started are checked.
        points = points.subList(before, points.size());
        String positions = ((TextView) activity.findViewById(R.id.textViewPositionsValue)).getText().toString();
        // The final location repeats the last fix, and a point under 3 s after the last one sent is dropped
        assertEquals(Integer.parseInt(positions) - 1, points.size());
        long previous = 0;
        for (String point : points) {
            long time = Long.parseLong(point.replaceAll(".* time=(\\d+) .*", "$1"));
            // Strictly increasing times mean the points arrive in order with no repeats.
            assertTrue(point, time > previous);
            previous = time;
        }
        // The first point sent comes from the fourth fix, i = 3: 46.0 - 0.0009 = 45.9991 and -0.1
        // - 0.0009 = -0.1009.
        assertTrue(points.get(0), points.get(0).contains(" lat=45.9991 lon=-0.1009 alt=49 speed=0 course=0"));
        // Point 8 comes from the last fix, i = 11. Each step is 0.0003° south, about 33.4 m, and
        // 0.0003° west, about 23.2 m at 46°. The bearing is therefore 180° + atan(23.2/33.4),
        // about 215°.
        assertTrue(points.get(8), points.get(8).contains(" lat=45.9967 lon=-0.1033 alt=41 speed=48 course=215"));
    }

    private void pt(String email, String password) {
        prefs().edit().putBoolean("bPTEnabled", true).putString("ptemail", email).putString("ptpassword", password)
                .putString("deviceID", "AB1234").apply();
    }

    @Test
    public void pureTrackCredentialCheckPassesOrSwitchesPureTrackOff() throws Exception {
        pt("ann@example.org", "glide789");
        assertEquals(host.app.getString(R.string.popup_pt_success), checkPopup());
        assertTrue(prefs().getBoolean("bPTEnabled", false));

        ShadowAlertDialog.reset();
        pt("ann@example.org", "wrong");
        prefs().edit().putBoolean("bPTValidationRequired", true).apply();
        // A wrong password gives the try-again popup and turns PureTrack off.
        assertEquals(host.app.getString(R.string.popup_pt_tryagain), checkPopup());
        assertFalse(prefs().getBoolean("bPTEnabled", true));
    }

    @Test
    public void pureTrackRunSendsItsPoints() throws Exception {
        pt("ann@example.org", "glide789");
        prefs().edit().putBoolean("bPTValidationRequired", false).apply();
        int before = pureTrack.lines("PT point").size();
        start();
        fly(12, 47.0);
        // lat=47.0009 is the fourth fix, and alt is in whole metres.
        assertTrue(pureTrack.waitFor(line -> line.startsWith("PT point ann@example.org device=AB1234 time=") && line.contains(" lat=47.0009 lon=-0.1 alt=53 "), host));
        stopAndWaitForOff();
        List<String> points = pureTrack.lines("PT point");
        String last = points.get(points.size() - 1);
        // The last point comes from the final fix, i = 11: 47.0 + 0.0033.
        assertTrue(last, last.contains(" lat=47.0033 "));
        // Each fix once: the final location repeats the last fix and is dropped by the 3 s rule
        String positions = ((TextView) activity.findViewById(R.id.textViewPositionsValue)).getText().toString();
        assertEquals(Integer.parseInt(positions) - 1, points.size() - before);
    }

    private void ognDevice(String deviceID) {
        prefs().edit().putBoolean("bOGNEnabled", true).putString("deviceID", deviceID).putString("pilotName", "Ann").apply();
    }

    @Test
    public void ognDeviceCheckPassesOrSwitchesOgnOff() throws Exception {
        ognDevice("DD1234");
        // The stub knows DD1234 and does not know EE9999.
        assertEquals(host.app.getString(R.string.popup_ogn_success), checkPopup());
        assertTrue(prefs().getBoolean("bOGNEnabled", false));

        ShadowAlertDialog.reset();
        ognDevice("EE9999");
        prefs().edit().putBoolean("bOGNValidationRequired", true).apply();
        assertEquals(host.app.getString(R.string.popup_ogn_unknown), checkPopup());
        assertFalse(prefs().getBoolean("bOGNEnabled", true));
    }

    @Test
    public void ognRunSendsItsDetailsAndLatestPosition() throws Exception {
        ognDevice("DD1234");
        prefs().edit().putBoolean("bOGNValidationRequired", false).apply();
        start();
        fly(12, 48.0);
        assertTrue(ogn.waitFor(line -> line.startsWith("OGN status TRKDD1234 ") && line.contains("Pilot=Ann"), host));
        // The fourth fix at 48.0009 is sent as 4800.05N, and the expected 48.0008 is 0.05 minutes
        // read back in degrees. 0.1° west goes out as 6.00 minutes and reads back as -0.1000.
        assertTrue(ogn.waitFor(line -> line.startsWith("OGN position TRKDD1234 ") && line.contains(" lat=48.0008 lon=-0.1000 alt_ft=173 "), host));
        stopAndWaitForOff();
        List<String> positions = ogn.lines("OGN position");
        String last = positions.get(positions.size() - 1);
        // The final position comes from the last fix, so positions were still being sent up to
        // Stop.
        assertTrue(last, last.contains(" lat=48.0033 "));
    }

    private void network(boolean bConnected) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow holds the network info the app reads; the broadcast then tells the app of the
        // change, and pumping delivers it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, bConnected));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !bConnected));
        host.pump();
    }

    @Test
    public void pointsWaitWhileOfflineAndGoOutWhenTheNetworkReturns() throws Exception {
        ognDevice("DD1234");
        prefs().edit().putBoolean("bOGNValidationRequired", false).apply();
        network(false);
        start();
        fly(6, 49.0);
        // Gives any upload a second to go out before checking that nothing at 49.00 reached the
        // stub.
        Thread.sleep(1000);
        host.pump();
        assertFalse(ogn.lines().toString().contains("lat=49.00"));
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        assertEquals(95, progress.getProgress());    // one OGN position waiting

        network(true);
        // The position queued while offline, from the fourth fix, goes out once the network is
        // back.
        assertTrue(ogn.waitFor(line -> line.startsWith("OGN position TRKDD1234 ") && line.contains(" lat=49.0008 "), host));
        // One more fix, after which the progress bar is expected to read 100 again.
        host.fix(49.002, -0.1, 100);
        assertEquals(100, progress.getProgress());
        stopAndWaitForOff();
    }
}

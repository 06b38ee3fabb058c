/*
 * Stands in for the phone around the app under Robolectric. The constructor fixes the clock,
 * grants permissions, enables GPS and telephony, registers a fake SMS binder, gives the alarm
 * sound a length and broadcasts a battery level. pump is the central loop: it idles the main
 * looper, turns queued start and stop requests into one TrackerService driven by a
 * ServiceController, and records each text sent. advance and fix move the fake clock and feed
 * locations, and both end in pump; smsResult answers the last recorded text.
 */
package com.nordanex.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for a test: permissions, battery, GPS fixes on the fake clock, started
 * services handed to a ServiceController, due alarms fired and SMS-sent results delivered.
 */
class TrackerHost {
    /**
     * Epoch milliseconds set as the wall clock when the host is built; tests format it to check
     * shown fix times.
     */
    static final long START_TIME = 1782900000000L;    // 1 July 2026, 10:00 UTC
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Null whenever no service is running; pump creates it on the first start request and clears
     * it on a stop request.
     */
    ServiceController<TrackerService> service = null;
    /** Texts handed to SmsManager, in order. */
    final List<String> texts = new ArrayList<>();
    /**
     * Start ids count up from 1 over the host's life and are not reset when the service is
     * destroyed.
     */
    private int startId = 0;

    TrackerHost() {
        // Each host resets the wall clock to the same start, so every test begins at START_TIME;
        // ShadowSystemClock.advanceBy moves it on later.
        SystemClock.setCurrentTimeMillis(START_TIME);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        addSmsService();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDataEnabled(true);
        // Subscription 1 becomes the default data subscription and maps back to this same
        // TelephonyManager, so lookups by that id see data enabled.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Gives the default alarm sound a 10000 ms duration and no preparation delay, so the
        // shadow media player knows this source when it is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmSound), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Starting level of 80 percent, which shows as 80% in the tests' texts.
        setBattery(80);
        // FileProvider caches each authority's folders statically, and every test has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The phone's SMS service, which SmsManager asks for the subscription to send on. */
    @SuppressWarnings("unchecked")
    private static void addSmsService() {
        // The proxy answers every ISms call: asBinder gets a new Binder, int methods return 1,
        // boolean methods true, and all others null.
        try {
            Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
            Object service = Proxy.newProxyInstance(iSms.getClassLoader(), new Class<?>[]{iSms},
                    (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                            : method.getReturnType() == int.class ? 1
                            : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
            // Registered under the isms name so service lookups for SMS find the proxy.
            ShadowServiceManager.addBinderService("isms", (Class<? extends IInterface>) iSms, (IInterface) service);
        } catch (ClassNotFoundException e) {
            // Without that internal interface the host cannot be built at all.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sticky, so a receiver registered later still gets the latest level; the scale of 100 makes
     * the level a percentage, and the status is always discharging.
     */
    void setBattery(int percent) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(battery);
    }

    /** Runs the main looper and hands started and stopped services on until nothing is left. */
    void pump() {
        // Repeats while a round did any work, since a started or stopped service can post more
        // looper work that must run before the next checks.
        boolean bWork = true;
        while (bWork) {
            shadowOf(Looper.getMainLooper()).idle();
            bWork = false;
            Intent intent;
            // Drains every queued start request, each getting the next start id.
            while (null != (intent = shadowOf(app).getNextStartedService())) {
                // The first request creates the service and lists it as running in
                // ActivityManager, so checks for a running service see it; later requests reuse
                // the same controller.
                if (null == service) {
                    service = Robolectric.buildService(TrackerService.class, intent).create();
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, TrackerService.class);
                    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
                }
                // withIntent replaces the service's intent, then onStartCommand runs with flags 0.
                service.withIntent(intent).startCommand(0, ++startId);
                bWork = true;
            }
            // Only one stop request is taken per round; one that arrives with no service running
            // is consumed and ignored.
            if (null != shadowOf(app).getNextStoppedService() && null != service) {
                service.destroy();
                service = null;
                // An empty running list so the service no longer appears started.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
                bWork = true;
            }
            // The shadow keeps only the latest text, so it is cleared after copying and each text
            // is recorded once.
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            if (null != sms) {
                texts.add(sms.getDestinationAddress() + ": " + sms.getText());
                shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
                // Kept for smsResult; a later text overwrites it. Recording a text does not set
                // bWork.
                lastSentIntent = sms.getSentIntent();
            }
        }
    }

    /**
     * Null once the last recorded text's result has been delivered; deliverAll loops until it is
     * null.
     */
    android.app.PendingIntent lastSentIntent = null;

    /** Delivers the result of the last text handed to SmsManager, as the radio would. */
    void smsResult(int resultCode) {
        // Precondition: a text has been recorded since the last result.
        Intent sent = shadowOf(lastSentIntent).getSavedIntent();
        lastSentIntent = null;
        // The result code is sent as the ordered broadcast's initial result, where a receiver's
        // getResultCode reads it. pump then runs the receivers and records any text sent in reply,
        // such as a retry or the next number's copy.
        app.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        pump();
    }

    /** Advances the fake clock second by second, firing alarms as they fall due. */
    void advance(int seconds) {
        // Time moves one second at a time, and due alarms fire before the next second, so each
        // alarm fires in the second it falls due.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            boolean bFired = true;
            // A fired alarm can change the scheduled list, so the scan restarts after every firing
            // until none is due.
            while (bFired) {
                bFired = false;
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                        alarms.fireAlarm(alarm);
                        bFired = true;
                        break;
                    }
                }
            }
            // Pumped every second so services started or texts sent by alarms are handled within
            // that second.
            pump();
        }
    }

    /** A GPS fix at this moment, then a second of time. */
    void fix(double latitude, double longitude, double altitude_m) {
        // Accuracy is 5 m and both timestamps come from the fake clocks, so the fix is current;
        // after delivery and a pump, one second passes.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude_m);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        pump();
        advance(1);
    }
}

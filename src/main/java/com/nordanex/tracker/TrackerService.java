/*
 * Runs as a foreground service that turns command intents into calls on CommsState, sends text
 * messages for it and reports their outcome. Commands arrive through onStartCommand. Send results
 * come back as SMS_SENT broadcasts to smsReceiver, which passes them to SMSControl and broadcasts
 * the current status. STATE_INPUT broadcasts go through stateMachineReceiver into
 * CommsState.RunStateMachine. A ring of the last ten successful send times acts as a watchdog:
 * once ten sends fall within one minute, sendSMS refuses to send until a later "start" command
 * clears it. A partial wake lock is taken on "start" and released in onDestroy.
 */
package com.nordanex.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.nordanex.tracker.util.SMSControl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class TrackerService extends Service
{

	public static final String ANDROID_CHANNEL_ID = "com.nordanex.tracker.ANDROID";
	/**
	 * Notification id shared by the three version-specific builders, so whichever one runs posts
	 * the same foreground notification.
	 */
	private static final int myForegroundID = 9274;

	private ContentResolver contentResolver = null;
	private BroadcastReceiver smsReceiver = null;
	private BroadcastReceiver stateMachineReceiver = null;

	public static final String SERVICE_RESPONSE = "com.nordanex.tracker.serviceresponse";

	private final int MAX_SMS_PER_MINUTE = 10;
	/**
	 * Ring buffer of elapsedRealtime stamps for the last MAX_SMS_PER_MINUTE successful sends;
	 * smsSentTimestampIndex is the next slot to write and wraps back to 0.
	 */
	private long smsSentTimestamp_ms[];
	private int smsSentTimestampIndex = 0;

	/**
	 * Counts successful sends since the last "start". The watchdog compares stamps only once this
	 * reaches MAX_SMS_PER_MINUTE, so by then every slot has been rewritten and stale stamps from
	 * before the reset are never compared.
	 */
	private int smsWatchdogCount = 0;
	/**
	 * Once set, sendSMS sends nothing; only the "start" command clears it.
	 */
	private boolean bSmsWatchdogTriggered = false;

	/**
	 * Incremented on each send and used as the PendingIntent request code. Each send therefore
	 * gets its own PendingIntent with its own PHONE_NUMBER extra instead of matching an earlier
	 * one and reusing its extras.
	 */
	private int smsRequestCount = 0;

	private PowerManager.WakeLock m_wakeLock = null;


	public TrackerService ()
	{
		super();

	}



	/**
	 * Used from API 16 up to 25. It builds a plain notification and moves the service to the
	 * foreground with it; FLAG_NO_CLEAR stops the user from swiping it away while the service
	 * runs.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void jellyBeanSetNotification(Context context)
	{
		Notification.Builder mBuilder = new Notification.Builder(context)
				.setContentTitle(this.getString(R.string.app_name))
				.setContentText("Tracker")
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true);

		Notification status = mBuilder.build();
		status.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(myForegroundID, status);
	}


	/**
	 * From API 26 a notification needs a channel. This one is created silent, without lights,
	 * vibration or badge, before the foreground notification is posted on it.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void oreoSetNotification(Context context)
	{
		final String name = "TrackerNotificationChannel";
		final String description = "Used for tracker notifications";
		final int importance = NotificationManager.IMPORTANCE_HIGH;

		NotificationChannel mChannel =
				new NotificationChannel(ANDROID_CHANNEL_ID, name, importance);

		mChannel.setDescription(description);
		mChannel.enableLights(false);
		mChannel.enableVibration(false);
		mChannel.setShowBadge(false);
		mChannel.setSound(null, null);

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null)
			mNotificationManager.createNotificationChannel(mChannel);

		Notification.Builder mBuilder = new Notification.Builder(this, ANDROID_CHANNEL_ID)
				.setContentTitle(this.getString(R.string.app_name))
				.setContentText("Tracker is running")
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true);

		Notification status = mBuilder.build();
		status.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(myForegroundID, status);
	}

	/**
	 * Acquires or releases one non-reference-counted partial wake lock, which keeps the CPU
	 * running with the screen off. The lock is created lazily, and releasing drops the reference
	 * so the next acquire makes a fresh lock. Any exception is only logged.
	 */
	public void setWakeLock(boolean bSet)
	{
		try {
			if (m_wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrackerWakelock");
				// Each "start" acquires it again, so one release must free it
				m_wakeLock.setReferenceCounted(false);
			}
			if (m_wakeLock != null) {
				if (bSet)
					m_wakeLock.acquire();
				else {
					m_wakeLock.release();
					m_wakeLock = null;
				}
			}
		} catch (Exception e) {
			Log.d("Tracker", "Problem with wake-lock");
		}
	}


	/**
	 * Below API 16 the old Notification constructor is used and setLatestEventInfo is found by
	 * reflection. If the lookup or the call throws, the exception is dropped and the notification
	 * is posted without that title and text.
	 */
	@SuppressWarnings (
	{
		"static-access", "deprecation"
	})
	private void legacyNotification()
	{

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		@SuppressWarnings ("deprecation")
		Notification status = new Notification(R.drawable.ic_launcher, "Tracker", System
				.currentTimeMillis());
		try
		{
			Method m = status.getClass().getMethod("setLatestEventInfo", new Class[]
			{
					Context.class, CharSequence.class, CharSequence.class, PendingIntent.class
			});
			m.invoke(status, new Object[]
			{
					this, "Tracker", "Running", intent // pendingIntent
			});
		}
		catch (NoSuchMethodException nse)
		{
		}
		catch (IllegalAccessException iae)
		{
		}
		catch (IllegalArgumentException iae)
		{
		}
		catch (InvocationTargetException ite)
		{
		}

		status.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(myForegroundID, status);
	}


	/**
	 * CommsState is initialised first and the service goes to the foreground with the builder that
	 * suits the API level; only then are the watchdog ring allocated and the receivers registered.
	 */
	@Override
	public void onCreate()
	{

		contentResolver = this.getContentResolver();
		CommsState.initialiseCommsState(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			this.oreoSetNotification(this);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			this.jellyBeanSetNotification(this);
		else
			this.legacyNotification();

		// Allocated before smsReceiver is registered, so a send result can never reach a null
		// array.
		smsSentTimestamp_ms = new long[MAX_SMS_PER_MINUTE];
		smsReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String phoneNumber = intent.getStringExtra("PHONE_NUMBER");


				switch (getResultCode())
				{
					case Activity.RESULT_OK:
						SMSControl.smsSendResult(CommsState.SmsResult.OK, phoneNumber);
						sendStatus();
						smsWatchdogCount += 1; /* Just keep growing */
						// lastIndex keeps the slot just written, the newest stamp. For example,
						// with the index at 9 the tenth send writes slot 9 and the index wraps to
						// 0. If slots 9 and 0 differ by under 60000 ms, ten sends took less than a
						// minute and the watchdog trips.
						int lastIndex = smsSentTimestampIndex;
						smsSentTimestamp_ms[smsSentTimestampIndex] = SystemClock.elapsedRealtime();
						++smsSentTimestampIndex;
						if (smsSentTimestampIndex >= MAX_SMS_PER_MINUTE)
							smsSentTimestampIndex = 0;
						if (smsWatchdogCount >= MAX_SMS_PER_MINUTE)
						{
							// The next slot holds the oldest of the last MAX_SMS_PER_MINUTE sends
							if ((smsSentTimestamp_ms[lastIndex] -
									smsSentTimestamp_ms[smsSentTimestampIndex]) < 60000)
								bSmsWatchdogTriggered = true;
						}
						break;

					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						SMSControl.smsSendResult(CommsState.SmsResult.FAILED_UNKNOWN_REASON, phoneNumber);
						break;

					// These result codes are not reported
					case Activity.RESULT_CANCELED:
					case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
					case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
						break;

					// Any other code, for example no service or radio off, is reported as worth a
					// retry.
					default:
						SMSControl.smsSendResult(CommsState.SmsResult.FAILED_RETRY, phoneNumber);
						break;

				}
			}

		};


		stateMachineReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The input arrives as an enum ordinal. A missing extra defaults to INVALID, and
				// INVALID or any out-of-range value is ignored rather than indexing past the
				// values array.
				int inputOrdinal = intent.getIntExtra("stateInput", CommsState.StateInput.INVALID.ordinal());
				CommsState.StateInput[] inputs = CommsState.StateInput.values();
				if (inputOrdinal >= 0 && inputOrdinal < inputs.length &&
						inputOrdinal != CommsState.StateInput.INVALID.ordinal())
					CommsState.RunStateMachine(inputs[inputOrdinal]);
			}
		};

		registerAppReceiver(smsReceiver, new IntentFilter(
				"com.nordanex.tracker.SMS_SENT"));

		registerAppReceiver(stateMachineReceiver,
				new IntentFilter("com.nordanex.tracker.STATE_INPUT"));

		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_IMMUTABLE);
		// Posts a further foreground notification with id 42 on the "TRACKER" channel. Any
		// exception while building or posting it is swallowed, so onCreate still completes.
		try
		{
			String CHANNEL_ID = "TRACKER";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
						"TRACKER",
						NotificationManager.IMPORTANCE_DEFAULT);

				channel.setDescription("Tracker App");

				NotificationManager notificationManager = this.getSystemService(
						NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}

			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("Tracker")
					.setContentText("service running")
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.build();

			startForeground(42, notification);
		}
		catch (Exception e)
		{
		}
	}



	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// RECEIVER_NOT_EXPORTED stops other apps from delivering SMS_SENT or STATE_INPUT
		// broadcasts to these receivers. Below 33 ContextCompat guards them with the app's own
		// signature permission.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}



	/**
	 * Dispatches on the "command" string extra. Null intents, missing extras and unknown commands
	 * do nothing, and an exception from CommsState is logged rather than ending the service.
	 * START_NOT_STICKY keeps the system from recreating the service after killing it unless start
	 * intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		if (null == intent)
		{
			Log.d("Tracker", "Null service intent");
		}
		else
		{
			try
			{
				Bundle b = intent.getExtras();
				if (null != b)
				{
					String command = b.getString("command");
					if (command != null)
					{
						if (command.equals("configuration"))
						{
							CommsState.updateConfiguration(b);
						}
						else if (command.equals("sos"))
						{
							CommsState.sendSOS();
						}
						else if (command.equals("start"))
						{
							// A fresh start clears the watchdog and takes the wake lock before
							// CommsState.Start, so the sends it triggers are not blocked by an
							// earlier trip.
							smsWatchdogCount = 0;
							smsSentTimestampIndex = 0;
							bSmsWatchdogTriggered = false;
							this.setWakeLock(true);
							CommsState.Start();
						}
						else if (command.equals("stop"))
						{
							CommsState.Stop();
						}
						else if (command.equals("abort"))
						{
							CommsState.Abort();
						}
						else if (command.equals("status"))
						{
							this.sendStatus();
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.d("Tracker", "onStartCommand exception " + e.getMessage());
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// CommsState is closed before the notification is removed, the wake lock released and the
		// two receivers from onCreate unregistered.
		CommsState.close();
		stopForeground(true);
		this.setWakeLock(false);
		unregisterReceiver(smsReceiver);
		unregisterReceiver(stateMachineReceiver);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Called after each successful send and on the "status" command; the listener gets the
	 * CommsState.getStatus bundle as extras.
	 */
	public void sendStatus()
	{
		Intent localIntent = new Intent(SERVICE_RESPONSE);
		localIntent.putExtras(CommsState.getStatus());
		sendBroadcast(localIntent);
	}

	/**
	 * Returns true when the platform accepted the message for sending, not when it was sent; the
	 * outcome comes later through smsReceiver. While the watchdog is tripped it returns false
	 * without sending.
	 */
	public boolean sendSMS(String phoneNumber, String message)
	{
		boolean bRet = false;

		if (!bSmsWatchdogTriggered)
		{

			Intent intent = new Intent("com.nordanex.tracker.SMS_SENT");
			intent.putExtra("PHONE_NUMBER", phoneNumber);

			PendingIntent pi = PendingIntent.getBroadcast(
					this,
					smsRequestCount++,
					intent,
					PendingIntent.FLAG_IMMUTABLE);

			SmsManager sms = SmsManager.getDefault();
			// Text too long for one SMS is split, and more than one part selects the multipart
			// call.
			ArrayList<String> parts = sms.divideMessage(message);
			try
			{
				if (parts.size() > 1) {
					// Only the last part reports back, so a long text gives one result as a
					// short one does
					ArrayList<PendingIntent> sentIntents = new ArrayList<>(Collections.nCopies(parts.size(), (PendingIntent) null));
					sentIntents.set(parts.size() - 1, pi);
					sms.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
				} else
					sms.sendTextMessage(phoneNumber, null, parts.get(0), pi, null);
				bRet = true;
			}
			catch (Exception e)
			{
			}
		}


		return bRet;
	}

	/**
	 * registerReceiver with a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
	 * without registering anything. For example, level 37 on scale 50 gives 3700 / 50 = 74. With
	 * no sticky intent it reports 100.
	 */
	public int getBatteryLevel()
	{
		int percentage = 100;
		Intent sticky = this.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (sticky != null)
		{
			int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			percentage = (level * 100) / scale;
		}
		else
			Log.d("Tracker", "Null receiver in checkLowBattery()");

		return percentage;
	}


}

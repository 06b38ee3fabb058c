package com.nordanex.tracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nordanex.tracker.util.ExtendedLocation;
import com.nordanex.tracker.util.Permissions;
import com.nordanex.tracker.util.SMSControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Controller class used by TrackerService to tie together all sub-systems, e.g. location, SMSs, data uploads etc
// Uses a state machine approach.  On starting up, moves through TURNING_ON, WAITING_TO_MOVE, RUNNING
// and then TURNING_OFF

public class CommsState {

	public enum State {
		WAITING_TO_START,
		TURNING_ON,
		WAITING_TO_MOVE,
		RUNNING,
		GETTING_FINAL_LOCATION,
		TURNING_OFF,
		OFF
	}
	
	// Timers available
	// NULL must always be first
	public enum Timer {
		/**
		 * Timer ordinals index timerPI, timerIntent and timerReceiver. They also form the
		 * "com.nordanex.timer" action suffix and travel as TIMER_TYPE, which onReceive turns back
		 * into a Timer. A missing extra decodes to 0, i.e. NULL. Adding entries means changing
		 * numTimers.
		 */
		NULL,
		SMS_UPDATE,
		DATA_UPDATE,
		CONNECTION_WAIT_TIMEOUT,
		LOCATION_TIMEOUT,
		STOP_TIMEOUT,
		GPS_CHECK_TIMEOUT,
		IGC_LOGGER_FLUSH,
		CONNECTIVITY_CHECK_TIMEOUT,
		SMS_RETRY
	}
	
	// Turning off can be executed multiple times, so we use sub states to ensure we wait for
	// all SMS and data uploads to complete before going to OFF
	private enum TurningOffSubState {
		/**
		 * The SMS side uses the SMS values and the data side the data values; both are reset to
		 * IDLE in TURNING_ON.
		 */
		IDLE,
		WAITING_TO_FINISH_SENDING_DATA,
		WAITING_TO_FINISH_SENDING_SMS,
		FINISHED_SENDING_DATA,
		FINISHED_SENDING_SMS		
	}
	
	public enum StateInput {
		NULL,
		START,
		HAVE_FIRST_LOCATION,
		HAVE_FINAL_LOCATION,
		DELAYED_START_CRITERIA_MET,
		STOP,
		AUTO_STOP,
		DATA_STILL_TO_BE_SENT,
		DATA_FLUSH_COMPLETE,
		SMS_FLUSH_COMPLETE,
		SEND_NEXT_SMS_MESSAGE,		
		ACTION_SMS_SEND_SOS,
		ACTION_SMS_SEND_START,
		ACTION_SMS_SEND_STARTWAIT,
		ACTION_SMS_SEND_AUTOSTARTWAIT,
		ACTION_SMS_SEND_STOP,
		ACTION_SMS_SEND_AUTOSTOP,
		ACTION_SMS_SEND_LOW_BATTERY,
		ACTION_SMS_SEND_NORMAL,
		ACTION_DATA_UPDATE,
		TIMER_EXPIRED_LOCATION_TIMEOUT,
		TIMER_EXPIRED_STOP_TIMEOUT,
		LOW_BATTERY,
		ABORT,
		LOCATION_CHANGED,
		UPDATE_UI,
		CHECK_CONNECTIVITY,
		REFRESH_LOCATION_TEXTS,
		INVALID
	}
	
	public enum SmsResult {
		OK,
		FAILED_RETRY,
		FAILED_UNKNOWN_REASON
	}
	
	// How often we check battery level when running
	private final static int BatteryCheckInterval_mins = 15;
	private static int gpsLoggingInterval_secs;
	private static int smsUpdateTime_mins;
	private static int lowBatteryThreshold_percent;
	
	// Number of uploaded points between UI updates
	private final static int numPointsToUpdateUIWith = 48;

	// The data update interval depends on which tracking networks are enabled
	private final static int DATA_UPLOAD_TIME_FOR_LT24_SECS = 120;
	private final static int DATA_UPLOAD_TIME_FOR_PT_SECS = 30;
	private final static int DATA_UPLOAD_TIME_FOR_OGN_SECS = 60;

	private final static long MIN_LT24_UPLOAD_INTERVAL_MS = 3000;
	private final static long MIN_PT_UPLOAD_INTERVAL_MS = 3000;
	private final static int OGN_SUBSAMPLING_INTERVAL_MS = 30000;
	
	private final static int igcFlushPeriod_secs = 120;
	
	// After this idle time, stop tracking
	private final static int AUTO_STOP_IDLE_TIME_MIN = 30;
	private final static int AUTO_STOP_ALARM_DURATION_MS = 10000;
	private final static int connectivityCheckTime_mins = 15;
	
	// Max number of timers - clean these up if this ever is increased significantly!
	private final static int numTimers = 10;

	public static boolean inService() { return ServiceState.STATE_IN_SERVICE == currentServiceState; }
	public static boolean waitingForFinalLocation() { return State.GETTING_FINAL_LOCATION == currentState; }
	public static boolean waitingToTurnOff() { return State.TURNING_OFF == currentState; }
	/**
	 * Non-zero only while TURNING_OFF waits on the SMS side; the other waitingToSend getters work
	 * the same way for data.
	 */
	public static int waitingToSendSMS() {
		return (TurningOffSubState.WAITING_TO_FINISH_SENDING_SMS == turningOffSMSState)? SMSControl.numSmsOutstanding() : 0;
	}

	public static int waitingToSendLt24() {
		return (bLT24Enabled && TurningOffSubState.WAITING_TO_FINISH_SENDING_DATA == turningOffDataState && null != lt24datapoints)?
				lt24datapoints.size() : 0;
	}

	public static int waitingToSendPT() {
		return (bPTEnabled && TurningOffSubState.WAITING_TO_FINISH_SENDING_DATA == turningOffDataState && null != ptdatapoints)? 
				ptdatapoints.size() : 0;
	}
	public static int waitingToSendOGN() {
		return (TurningOffSubState.WAITING_TO_FINISH_SENDING_DATA == turningOffDataState && null != ogndatapoints)? ogndatapoints.size() : 0;
	}
	
	// Unit conversion
	private static final float convertMPStoKPH = 3.6f;

	// Alarms
	private static final PendingIntent [] timerPI = new PendingIntent [ numTimers ];
	private static final Intent [] timerIntent = new Intent [ numTimers ];
	private static final Lock _timermutex = new ReentrantLock( true );
	private static final Lock _onreceivemutex = new ReentrantLock( true );

	private static final String TIMER_TYPE = "timerType";
	private static final String TIMER_ID = "timerID";

	// State machine
	private static boolean stateMachineWorkRunning = false;
	private static SMSControl.SMSType stopType = SMSControl.SMSType.NULL;
	private static Ringtone alarmRing = null;
    private static final Handler handler = new Handler(Looper.getMainLooper());

	// ID of the most recently set timer
	private static int latestTimerID = 0;
	
	private static TrackerService trackerService = null;
	
	private static final BroadcastReceiver [] timerReceiver = new BroadcastReceiver[numTimers];
	private static BroadcastReceiver connectivityReceiver = null;
	private static LoggingState LoggingStateMachine = null;
	
	private static State currentState = State.WAITING_TO_START;
	private static List<StateInput> stateMachineWorkList = null;
	
	// Battery checking
	private static int nextBatteryCheck_mins = 0;
	
	// Location changes, times and SMS
	private static int pointsLogged = 0;
	private static long timeStarted = 0;
	private static ExtendedLocation startLocation = null;
	private static ExtendedLocation delayedStartLocation = null;
	private static ExtendedLocation mostRecentLocation = null;

	// When up and running, check for data to send every:
	private static int dataUpdateTime_secs = DATA_UPLOAD_TIME_FOR_LT24_SECS;
	
	// The live track
	private static int lt24PointsSent = 0;
	private static boolean lt24TrackFinished = true;
	private static ExtendedLocation previousLt24Location = null;
	private static Boolean bLt24WrongUsernamePassword = false;
	// Did we succesfully interrogate and create the pilot with livetrack24?
	private static Boolean bSessionInitiated = false;
	private static LinkedList<ExtendedLocation> lt24datapoints = null;
	private static final Lock _lt24pointsmutex = new ReentrantLock(true);
	
	// Puretrack
	private static int ptPointsSent = 0;
	private static ExtendedLocation previousPtLocation = null;
	private static Boolean bPtWrongUsernamePassword = false;
	private static Boolean bPtSessionInitiated = false;
	private static LinkedList<ExtendedLocation> ptdatapoints = null;
	private static final Lock _ptpointsmutex = new ReentrantLock(true);
	
	// OGN
	private static Boolean bSentOGNDetails = false;
	private static ExtendedLocation previousOGNPoint = null;
	private static LinkedList<ExtendedLocation> ogndatapoints = null;
	private static final Lock _ognpointsmutex = new ReentrantLock(true);
	
	private static int positionElapsedTime_mins = 0;
	private static long positionUTCTime = 0;
	private static float distance_m = 0;
	private static int bearing_degrees = 0;
	private static float accuracy_m = 0;
	private static double altitude_feet = 0;
	private static double longitude = 0;
	private static double latitude = 0;
	/**
	 * -1 means data usage is unavailable.
	 */
	private static long phoneDataUsageWhenStarted_bytes = -1;
	private static long dataUsage_bytes = -1;
	
	/**
	 * 0 means no slow spell is being timed.
	 */
	private static long oldestTimeUnder10kph = 0;
	private static boolean bWeAreMoving = false;
	
	// If we miss a data upload due to lack of connectivity, send it when back in connectivity
	private static boolean bSendDataWhenBackInConnectivity = false;
	private static TurningOffSubState turningOffSMSState = TurningOffSubState.IDLE;
	private static TurningOffSubState turningOffDataState = TurningOffSubState.IDLE;
	private static boolean bUploadDataPointsTaskRunning = false;
	
	// Restart automatically after an auto stop
	private static boolean bAutoStart = false;
	private static boolean bAutoRestarted = false;
	
	// Network connectivity
	private static ConnectivityManager connectivityManager = null;
	private static TelephonyManager telephonyManager = null;
	private static PhoneStateListener serviceStateListener = null;
	private static int currentServiceState = ServiceState.STATE_IN_SERVICE;
	private static int previousServiceState = -1;
	/**
	 * Starts as no connectivity until the first check in TURNING_ON.
	 */
	private static boolean bNoConnectivity = true;
	private static boolean bBroadcastNoConnectivity = true;
	
	// Did user supply correct details for sending location by SMS and data to tracking networks
	private static boolean bValidSMSConfiguration = false;
	private static boolean bValidLT24Configuration = false;
	private static boolean bValidPTConfiguration = false;
	private static boolean bValidOGNConfiguration = false;
	
	// APIs
	private static LiveTrack24 ltapi = null;
	private static PureTrack ptapi = null;
	
	// Debug
	public static boolean bDebugEnabled = false;
	public static Debug commsStateDebug = null;
	private static GsmCellLocation gsmCellLocation = null;
	private static int mcc = 0;
	private static int mnc = 0;
	// IGC logger to file (if enabled)
	private static IGCLogger igcLogger = null;
	private static int delayedStartDistance_m = 0;
	
	// Individual settings
	private static String	versionName = null;
	private static boolean	bSmsEnabled = false;
	private static boolean	bLT24Enabled = false;
	private static boolean	bPTEnabled = false;
	private static boolean	bOGNEnabled = false;
	private static boolean	bAutoStopEnabled = false;
	private static boolean	bUseMetricHeight = false;
	private static boolean 	bBarometerEnabled = false;
	private static String	username = null;
	private static String	password = null;
	private static String	ptemail = null;
	private static String	ptpassword = null;
	private static String	deviceID = null;
	private static int		vehicleType = 2;
	private static String	vehicle = "";
	private static int		privacy = 0;
	private static boolean 	bDelayUpload = false;
	private static String 	pilotName = "";
	private static int 		pilotID = 0;
	private static String	trackerFilesDir = null;
	
	/**
	 * Needs SMS enabled, a positive interval and at least one of the two numbers enabled.
	 */
	public static void updateSmsValidity() {
		bValidSMSConfiguration = bSmsEnabled &&
								 (smsUpdateTime_mins > 0) &&
								 (false != SMSControl.smsCtrl[0].enabled || false != SMSControl.smsCtrl[1].enabled);
	}
	
	private static void outputServiceStateToDebug() {
		// Get a human readable service state for the debug log
		String stateString;
		switch (currentServiceState) {
			case ServiceState.STATE_EMERGENCY_ONLY:
				stateString = "STATE_EMERGENCY_ONLY";
				break;
			case ServiceState.STATE_IN_SERVICE:
				stateString = "STATE_IN_SERVICE";
				break;
			case ServiceState.STATE_OUT_OF_SERVICE:
				stateString = "STATE_OUT_OF_SERVICE";
				break;
			case ServiceState.STATE_POWER_OFF:
				stateString = "STATE_POWER_OFF";
				break;
			default:
				stateString = String.valueOf(currentServiceState);
				break;
		}
		commsStateDebug.write("Service state is " + stateString + " at " + String.valueOf((int) altitude_feet) + "feet");
	}
	
	private static void outputCIDToDebug() {
		if (null != gsmCellLocation) {
			commsStateDebug.write("cid " + String.valueOf(gsmCellLocation.getCid()) + 
					 " lac " + String.valueOf(gsmCellLocation.getLac()) +
					 " mcc " + String.valueOf(mcc) +
					 " mnc " + String.valueOf(mnc) +
					 " (" + String.valueOf((int) altitude_feet) + " feet)");
		}
	}
	
	public static boolean barometerIsEnabled() {
		return bBarometerEnabled;
	}
	
	/**
	 * Must run before any other entry point, since RunStateMachine depends on the work list
	 * created here. Receivers registered here are removed in close.
	 */
	public static void initialiseCommsState(TrackerService ts) {
		stateMachineWorkList = new ArrayList<StateInput>();
		trackerService = ts;
		
		connectivityManager = (ConnectivityManager) trackerService.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) trackerService.getSystemService(Context.TELEPHONY_SERVICE);

		serviceStateListener = new PhoneStateListener() {
			@Override
			public void onCellLocationChanged (CellLocation location) {
				if (bDebugEnabled) {
					// Cell updates arrive only while debug is on, since LISTEN_CELL_LOCATION is
					// added in updateConfiguration. MCC is the first three digits of the operator
					// string and MNC the rest, so "23415" gives 234 and 15; a short or non-numeric
					// string is only logged.
					gsmCellLocation = (GsmCellLocation) location;
					try {
						String networkOperator = telephonyManager.getNetworkOperator();
						if (networkOperator != null) {
							mcc = Integer.parseInt(networkOperator.substring(0, 3));
							mnc = Integer.parseInt(networkOperator.substring(3));
						}
					} catch (Exception e2) {
						Log.d("Tracker", "Failed getting mcc and mnc");
					}
					if (trackerIsRunningOrStopping()) {
						outputCIDToDebug();
					}
				}
			}
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				currentServiceState = serviceState.getState();
				// Acts only on a change. WAITING_TO_START resets previousServiceState to -1, so
				// the first report of each run always counts as a change.
				if (previousServiceState != currentServiceState) {
					previousServiceState = currentServiceState;
					if (bDebugEnabled && trackerIsRunningOrStopping()) {
						outputServiceStateToDebug();
					}
					if (ServiceState.STATE_IN_SERVICE == currentServiceState) {
						// Back in service, so refresh any old location texts
						RunStateMachine(StateInput.REFRESH_LOCATION_TEXTS);
					}
					// Turning back in service need not mean connectivity, so assume we need to check as well
					RunStateMachine(StateInput.CHECK_CONNECTIVITY);
				}
			}
		};
		if (null != telephonyManager) {
			telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		}
		
		// Initialise sms control - wipe out any old sent numbers or queued but unsent SMSs
		SMSControl.initialiseSMSControl(true);
		
		LoggingStateMachine = new LoggingState(trackerService);
	
		for (int k = 0; k < numTimers; k++) {
			timerReceiver[k] = new BroadcastReceiver() {
				// Timer-expired
				@Override
				public void onReceive(Context context, Intent intent) {
					// All timer receivers share _onreceivemutex, so two timer handlers never run
					// at once.
					try {
						_onreceivemutex.lock();
						int type = intent.getIntExtra(TIMER_TYPE, 0);
						int id = intent.getIntExtra(TIMER_ID, 0);
						try {
							// The fired slot is cleared under _timermutex so a later SetAlarm or
							// CancelAlarm does not cancel an alarm that has already gone off.
							// Types at or above numTimers leave the table alone.
							_timermutex.lock();
							
							// The timer has fired, so its pending intent is no longer needed
							if (type < numTimers) { timerPI[type] = null; }
						} finally {
							_timermutex.unlock();
						}
						
						switch ((type >= 0 && type < numTimers) ? Timer.values()[type] : Timer.NULL) {
							case SMS_UPDATE:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: SMS_UPDATE (" + String.valueOf(id) + ")"); }
								RunStateMachine(StateInput.ACTION_SMS_SEND_NORMAL);
								break;
							case DATA_UPDATE:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: DATA_UPDATE (" + String.valueOf(id) + ")"); }
								RunStateMachine(StateInput.ACTION_DATA_UPDATE);
								break;
							case CONNECTION_WAIT_TIMEOUT:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: CONNECTION_WAIT_TIMEOUT (" + String.valueOf(id) + ")"); }
								break;
							case LOCATION_TIMEOUT:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: LOCATION_TIMEOUT (" + String.valueOf(id) + ")"); }
								// No final location in time - carry on turning off without it
								RunStateMachine(StateInput.TIMER_EXPIRED_LOCATION_TIMEOUT);
								break;
							case STOP_TIMEOUT:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: STOP_TIMEOUT (" + String.valueOf(id) + ")"); }
								RunStateMachine(StateInput.TIMER_EXPIRED_STOP_TIMEOUT);
								break;
							case GPS_CHECK_TIMEOUT:
								if (null != LoggingStateMachine) {
									if (bDebugEnabled) { commsStateDebug.write("Timer expired: GPS_CHECK_TIMEOUT (" + String.valueOf(id) + ")"); }
									LoggingStateMachine.GPSCheckTimeout();
								} else {
									if (bDebugEnabled) { commsStateDebug.write("Timer expired: GPS_CHECK_TIMEOUT (" + String.valueOf(id) + ") - null LoggingStateMachine object!"); }
								}
								break;
							case IGC_LOGGER_FLUSH:
								// The IGC flush timer re-arms itself each time, but only while a
								// logger exists.
								if (null != igcLogger) {
									igcLogger.flushPoints();
									// Start timer again
									SetAlarm(Timer.IGC_LOGGER_FLUSH, igcFlushPeriod_secs);
								}
								break;
							case CONNECTIVITY_CHECK_TIMEOUT:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: CONNECTIVITY_CHECK_TIMEOUT (" + String.valueOf(id) + ")"); }
								// Check connectivity again
								RunStateMachine(StateInput.CHECK_CONNECTIVITY);
								break;
							case SMS_RETRY:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: SMS_RETRY (" + String.valueOf(id) + ")"); }
								SMSControl.kickTextMessageQueue(trackerService);
								break;
							default:
								if (bDebugEnabled) { commsStateDebug.write("Timer expired: Unknown (" + String.valueOf(id) + ")"); }
								break;
						}
					} finally {
						_onreceivemutex.unlock();
					}
				}
			};
			
			// NOT_EXPORTED keeps the timer actions private to this app; below 33 ContextCompat
			// guards them with the app's own signature permission.
			ContextCompat.registerReceiver(trackerService, timerReceiver[k], new IntentFilter("com.nordanex.timer"+k), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		// Broadcast receiver for connectivity changes
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra means connected. The state machine runs only when the broadcast
				// disagrees with the last evaluated value.
				bBroadcastNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (bDebugEnabled) {
					commsStateDebug.write("Broadcast connectivity of " + (!bBroadcastNoConnectivity) + " at " + String.valueOf((int) altitude_feet) + " feet");
				}
				if (bBroadcastNoConnectivity != bNoConnectivity) {
					RunStateMachine(StateInput.CHECK_CONNECTIVITY);
				}
			}
		};
		trackerService.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Create livetrack 24 API
		ltapi = new LiveTrack24();
		ltapi.setConnectivity(!bNoConnectivity);
		ptapi = null;
		
		// Run the state machine once (with a NULL input just to start it going)
		currentState = State.WAITING_TO_START;
		// A NULL input in WAITING_TO_START causes no transition.
		RunStateMachine( StateInput.NULL );
	}
	
	/**
	 * Upload entry point for the DATA_UPDATE timer and for connectivity coming back. It either
	 * starts one background upload or re-arms a timer, so some retry is always pending. With no
	 * connectivity it retries through bSendDataWhenBackInConnectivity, with a
	 * CONNECTIVITY_CHECK_TIMEOUT of 15 * 60 = 900 s as backstop.
	 */
	private static void attemptDataUpload(boolean fromTimer) {
		if (bDebugEnabled) { commsStateDebug.write("attemptDataUpload called from " + (fromTimer? "timer expiry" : "connectivity")); }
		
		// Ensure any tidy-up timeout is turned off
		CancelAlarm(Timer.CONNECTIVITY_CHECK_TIMEOUT);
		
		bSendDataWhenBackInConnectivity = false;
		
		if (!bNoConnectivity) {
			int numLT24Unsent = (null != lt24datapoints)? lt24datapoints.size() : 0;
			int numPTUnsent = (null != ptdatapoints)? ptdatapoints.size() : 0;
			// Skip when an upload is already running, or when all queues are empty outside
			// TURNING_OFF. While turning off, an upload still runs to close the LT24 track and
			// report completion. With a delayed start, skip while both the LT24 and PT queues hold
			// at most one point.
			if (	bUploadDataPointsTaskRunning ||
				(numLT24Unsent <= 0 && numPTUnsent <= 0 && (null == ogndatapoints || ogndatapoints.isEmpty()) && State.TURNING_OFF != currentState) ||
				((0 != delayedStartDistance_m) && (numLT24Unsent <= 1) && (numPTUnsent <= 1))) {
				// Nothing to do - for safety recall the timer
				SetAlarm(Timer.DATA_UPDATE, dataUpdateTime_secs);				
			} else {
				// Set before execute so a second timer or connectivity event cannot start an
				// overlapping upload; uploadData clears it at the end.
				bUploadDataPointsTaskRunning = true;
				uploadDataPointsTask uploadTask = new uploadDataPointsTask();
				uploadTask.execute();
			}
		} else {
			// No connectivity - retry when back in connectivity
			bSendDataWhenBackInConnectivity = true;
			// Also check connectivity again after a while
			SetAlarm(Timer.CONNECTIVITY_CHECK_TIMEOUT, connectivityCheckTime_mins * 60);				
		}
	}
	
	/**
	 * Called from the upload thread, so inputs go out as a broadcast carrying the StateInput
	 * ordinal rather than through RunStateMachine; the enum order is part of this message.
	 */
	private static void sendRunStateMachineInput(StateInput arg) {
		Intent intent = new Intent("com.nordanex.tracker.STATE_INPUT");
		intent.putExtra("stateInput", arg.ordinal());
		trackerService.sendBroadcast(intent);
	}
	
	/**
	 * Runs on an AsyncTask thread (see uploadDataPointsTask). Each queue lock is held only around
	 * list access and is released around every network call, so NewLocationReceived can keep
	 * appending during an upload. bUploadDataPointsTaskRunning, set by attemptDataUpload, keeps a
	 * second run from starting.
	 */
	protected static void uploadData() {
		boolean bLT24OurSessionRunning = bValidLT24Configuration;
		boolean bPTOurSessionRunning = bValidPTConfiguration;
		// With bDelayUpload only points at least 15 minutes old go out: 60000 * 15 = 900000 ms
		// before now. A fix taken 10 minutes ago stays queued unless turning off.
		long timeOfUpload = System.currentTimeMillis()-(bDelayUpload? 60000*15 : 0);
		
		if (bDebugEnabled) { commsStateDebug.write("> uploadDataPointsTask"); }
		
		boolean bUIUpdatePending = false;
		boolean bWaitUntilAfterTimeToSend = false;
		ExtendedLocation thisPoint = null;
		
		// livetrack24
		int numLT24PointsSentSinceUINeedsUpdating = 0;
		if (bLT24Enabled) {
			_lt24pointsmutex.lock();
			// Loop rule: _lt24pointsmutex is held whenever this condition is tested. Every path
			// through the body releases it before network work and re-takes it at the bottom. A
			// held-back point goes back to the head and ends the loop, since the points behind it
			// are newer still.
			while (bLT24OurSessionRunning && (null != lt24datapoints) && !lt24datapoints.isEmpty() &&
					!bWaitUntilAfterTimeToSend && !bLt24WrongUsernamePassword) {
				try {
					thisPoint = lt24datapoints.removeFirst();
				} catch (Exception e) {
					Log.d("Tracker", e.getMessage());
					
					// Formal synchronisation and mutex error handling - probably will never happen
					bLT24OurSessionRunning = false;
					break;
				}
				// Hold back points newer than the upload time (delayed upload), unless turning off
				bWaitUntilAfterTimeToSend = (thisPoint.gps.getTime() > timeOfUpload) && (State.TURNING_OFF != currentState);
				if (!bWaitUntilAfterTimeToSend) {
					_lt24pointsmutex.unlock();
					
					// Login and profile update happen at most once per run; bSessionInitiated is
					// reset in TURNING_ON. Unknown user or wrong password sets
					// bLt24WrongUsernamePassword, which stops LT24 uploads for the rest of the
					// run. Any other failure only ends this pass and is retried on the next.
					if (!bSessionInitiated) {
						// Log in and update the pilot's profile
						LiveTrack24.UserResult result = ltapi.validateLivetrackUser(username, password);
						if ((LiveTrack24.UserResult.UNKNOWN_USER != result) &&
							(LiveTrack24.UserResult.WRONG_PASSWORD != result)) {
							if ((LiveTrack24.UserResult.SUCCESS == result) &&
								(LiveTrack24.UserResult.SUCCESS == ltapi.updateLivetrackProfile(vehicleType, vehicle, privacy))) {
								bLT24OurSessionRunning = true;
							} else {
								// Error uploading profile - unknown reason
								bLT24OurSessionRunning = false;
							}
						} else {
							bLt24WrongUsernamePassword = true;
							bLT24OurSessionRunning = false;
						}
						if (bLT24OurSessionRunning) {
							ltapi.startNewSession();
							previousLt24Location = null;
							bSessionInitiated = true;
						}
					}
					// While the session runs, a point less than 3000 ms after the last point sent
					// is dropped, not requeued.
					if (bLT24OurSessionRunning && ((previousLt24Location == null) ||
							((thisPoint.gps.getTime()-previousLt24Location.gps.getTime()) >= MIN_LT24_UPLOAD_INTERVAL_MS))) {
						int linkHeading = 0;
						int linkSpeedKph = 0;
						if (previousLt24Location != null) {
							// bearingTo gives -180 to 180 degrees; adding 360 to negatives gives 0
							// to 359, so -90 becomes 270.
							linkHeading = (int) (previousLt24Location.bearingTo(thisPoint));
							if (linkHeading < 0) { linkHeading += 360; }
							long timeMsecs = thisPoint.gps.getTime()-previousLt24Location.gps.getTime();
							if (0 != timeMsecs) {
								// Metres per millisecond to km/h: distance * 3.6 * 1000 / ms. For
								// example, 150 m in 15000 ms gives 150 * 3.6 * 1000 / 15000 = 36
								// km/h. A zero interval leaves the speed at 0.
								linkSpeedKph = (int) (previousLt24Location.distanceTo(thisPoint) * convertMPStoKPH * 1000.0 / timeMsecs);
							}
						} else if ((delayedStartDistance_m > 0) && (null != delayedStartLocation)) {
							// With a delayed start, the first uploaded point is the last location near the start
							thisPoint = delayedStartLocation;
						}
						
						Boolean bSuccess = ltapi.addPoint(thisPoint, linkSpeedKph, linkHeading);
						if (!bSuccess) {
							// Buffer full - flush it and try again
							int numPointsSent = ltapi.flushPoints();
							// If the flush sends nothing, the retry is skipped and bSuccess stays
							// false. That ends the session for this pass and requeues the point.
							if (numPointsSent > 0) {
								lt24TrackFinished = false;
								lt24PointsSent += numPointsSent;
								numLT24PointsSentSinceUINeedsUpdating += numPointsSent;
								
								// One UPDATE_UI per 48 points sent; any remainder sets
								// bUIUpdatePending so a final update goes out at the end. Flushing
								// 60 points gives one immediate UPDATE_UI, with 12 carried and an
								// update pending.
								if (numLT24PointsSentSinceUINeedsUpdating >= numPointsToUpdateUIWith) {
									sendRunStateMachineInput(StateInput.UPDATE_UI);
									numLT24PointsSentSinceUINeedsUpdating -= numPointsToUpdateUIWith;
									if (numLT24PointsSentSinceUINeedsUpdating > 0) {
										bUIUpdatePending = true;
									}
								} else {
									bUIUpdatePending = true;
								}
								
								// Try again after flush
								bSuccess = ltapi.addPoint(thisPoint, linkSpeedKph, linkHeading);
							}
						}
						if (bSuccess) {
							previousLt24Location = thisPoint;
						} else {
							bLT24OurSessionRunning = false;
						}
					}
					// A failed point goes back to the head so upload order stays chronological;
					// the loop condition then ends the pass.
					if (!bLT24OurSessionRunning) {
						// Failed, so back into buffer immediately
						_lt24pointsmutex.lock();
						if (null != lt24datapoints) {
							try {
								lt24datapoints.addFirst(thisPoint);
							} catch (Exception e) {
								Log.d("Tracker", e.getMessage());
							}
						} else {
							Log.d("Tracker", "lt24 datapoints null when about to re-add point");
						}
						_lt24pointsmutex.unlock();
					}
				} else {
					// Held back by the delay cutoff. The mutex is still held on this path, so
					// addFirst needs no re-lock.
					try {
						lt24datapoints.addFirst(thisPoint);
					} catch (Exception e) {
						Log.d("Tracker", e.getMessage());
					}
					_lt24pointsmutex.unlock();
				}
				_lt24pointsmutex.lock();
			}
			_lt24pointsmutex.unlock();
			
			// Flush any trailing points out of the buffer
			if (bLT24OurSessionRunning) {
				int numLT24PointsSent = ltapi.flushPoints();
				if (numLT24PointsSent > 0) {
					lt24TrackFinished = false;
					lt24PointsSent += numLT24PointsSent;
					bUIUpdatePending = true;
				}
			}
			
			// stopTrack called after flushPoints so that the track end follows the last point sent
			int numPointsLeftUnset = (null == lt24datapoints)? 0 : lt24datapoints.size();
			// The track is closed only once the queue is empty and the tracker is turning off, and
			// after the flush, so the close follows the last point.
			if (!lt24TrackFinished && (0 == numPointsLeftUnset) && (State.TURNING_OFF == currentState)) {
				// Keeps trying until it succeeds as lt24TrackFinished is only set if stopTrack succeeds
				lt24TrackFinished = ltapi.stopTrack();
			}
		}
		int numPointsLeft = (null == lt24datapoints)? 0 : lt24datapoints.size();
		
		// LT24 stays outstanding while points remain or the track is not yet closed, so
		// TURNING_OFF also waits for stopTrack. After rejected credentials it counts as done, so
		// shutdown is not held up.
		boolean bLT24ToSend = bLT24Enabled && bValidLT24Configuration && !bLt24WrongUsernamePassword && ((0 != numPointsLeft) || ((0 == numPointsLeft) && !lt24TrackFinished));
		
		// puretrack
		int numPTPointsSentSinceUINeedsUpdating = 0;
		if (bPTEnabled) {
			// The PureTrack client is created on first use with the credentials current then;
			// ptapi is never recreated after that.
			if (ptapi == null) { ptapi = new PureTrack(ptemail, deviceID, ptpassword); ptapi.setConnectivity(!bNoConnectivity); }
			// Reset because the LT24 loop may have left it true.
			bWaitUntilAfterTimeToSend = false;
			_ptpointsmutex.lock();
			while (bPTOurSessionRunning && (null != ptdatapoints) && !ptdatapoints.isEmpty() &&
					!bWaitUntilAfterTimeToSend && !bPtWrongUsernamePassword) {
				try {
					thisPoint = ptdatapoints.removeFirst();
				} catch (Exception e) {
					Log.d("Tracker", e.getMessage());
					
					// Formal synchronisation and mutex error handling - probably will never happen
					bPTOurSessionRunning = false;
					break;
				}
				// Hold back points newer than the upload time (delayed upload), unless turning off
				bWaitUntilAfterTimeToSend = (thisPoint.gps.getTime() > timeOfUpload) && (State.TURNING_OFF != currentState);
				if (!bWaitUntilAfterTimeToSend) {
					_ptpointsmutex.unlock();
					
					if (!bPtSessionInitiated) {
						// Login
						PureTrack.PtUserResult result = ptapi.login();
						if (PureTrack.PtUserResult.SUCCESS == result) {
							bPtSessionInitiated = true;
						} else {
							bPTOurSessionRunning = false;
						}
					}						
					if (bPTOurSessionRunning && ((previousPtLocation == null) ||
							((thisPoint.gps.getTime()-previousPtLocation.gps.getTime()) >= MIN_PT_UPLOAD_INTERVAL_MS))) {							
						int linkHeading = 0;
						int linkSpeedKph = 0;
						if (previousPtLocation != null) {
							linkHeading = (int) (previousPtLocation.bearingTo(thisPoint));
							if (linkHeading < 0) { linkHeading += 360; }
							long timeMsecs = thisPoint.gps.getTime()-previousPtLocation.gps.getTime();
							if (0 != timeMsecs) {
								linkSpeedKph = (int) (previousPtLocation.distanceTo(thisPoint) * convertMPStoKPH * 1000.0 / timeMsecs);
							}
						} else if ((delayedStartDistance_m > 0) && (null != delayedStartLocation)) {
							// With a delayed start, the first uploaded point is the last location near the start
							thisPoint = delayedStartLocation;
						}

						Boolean bSuccess = ptapi.addPoint(thisPoint, linkSpeedKph, linkHeading);
						if (!bSuccess) {
							// Buffer full - flush it and try again
							int numPointsSent = ptapi.flushPoints();
							if (numPointsSent > 0) {
								ptPointsSent += numPointsSent;
								numPTPointsSentSinceUINeedsUpdating += numPointsSent;
								
								if (numPTPointsSentSinceUINeedsUpdating >= numPointsToUpdateUIWith) {
									sendRunStateMachineInput(StateInput.UPDATE_UI);
									numPTPointsSentSinceUINeedsUpdating -= numPointsToUpdateUIWith;
									if (numPTPointsSentSinceUINeedsUpdating > 0) {
										bUIUpdatePending = true;
									}
								} else {
									bUIUpdatePending = true;
								}
								
								// Try again after flush
								bSuccess = ptapi.addPoint(thisPoint, linkSpeedKph, linkHeading);
							}
						}
						if (bSuccess) {
							previousPtLocation = thisPoint;
						} else {
							bPTOurSessionRunning = false;
						}
					}
					if (!bPTOurSessionRunning) {
						// Failed, so back into buffer immediately
						_ptpointsmutex.lock();
						if (null != ptdatapoints) {
							try {
								ptdatapoints.addFirst(thisPoint);
							} catch (Exception e) {
								Log.d("Tracker", e.getMessage());
							}
						} else {
							Log.d("Tracker", "pt datapoints null when about to re-add point");
						}
						_ptpointsmutex.unlock();
					}					
				} else {
					try {
						ptdatapoints.addFirst(thisPoint);
					} catch (Exception e) {
						Log.d("Tracker", e.getMessage());
					}
					_ptpointsmutex.unlock();
				}
				_ptpointsmutex.lock();
			}
			_ptpointsmutex.unlock();
			
			// Flush any trailing points out of the buffer
			if (bPTOurSessionRunning) {
				int numPointsSent = ptapi.flushPoints();
				if (numPointsSent > 0) {
					ptPointsSent += numPointsSent;
					bUIUpdatePending = true;
				}
			}
		}
		int numPTPointsLeft = (null == ptdatapoints)? 0 : ptdatapoints.size();
		// PT has no track close, unlike LT24, so only the queue size matters.
		boolean bPTToSend = bPTEnabled && bValidPTConfiguration && !bPtWrongUsernamePassword && (0 != numPTPointsLeft);
		
		// OGN
		boolean bDataLeftToUploadForOGN = false;
		if (bOGNEnabled && bValidOGNConfiguration && null != ogndatapoints) {
			// A new OGN client is made for each upload pass.
			OGN ognapi = new OGN(versionName, deviceID, vehicleType, vehicle, pilotName, pilotID);
			
			_ognpointsmutex.lock();			
			if (null != ogndatapoints && !ogndatapoints.isEmpty()) {
				_ognpointsmutex.unlock();
				int result = ognapi.login();
				_ognpointsmutex.lock();
				// -2 clears bValidOGNConfiguration until updateConfiguration recomputes it. Only 0
				// counts as logged in; any other result leaves the points queued for the next
				// pass.
				if (-2 == result) {
					// Login rejected - stop trying OGN
					bValidOGNConfiguration = false;
				} else if (0 == result) {
					// Details are sent once per run (bSentOGNDetails is reset in TURNING_ON). If
					// sending fails, the points stay queued and both steps are retried on the next
					// pass.
					if (!bSentOGNDetails) {
						_ognpointsmutex.unlock();
						bSentOGNDetails = (0 == ognapi.sendDetails());
						_ognpointsmutex.lock();
					}
					
					if (bSentOGNDetails) {
						// Only the most recent point is sent, so drop the older ones
						while (null != ogndatapoints && ogndatapoints.size() > 1) {
							try {
								ogndatapoints.removeFirst();
							} catch (Exception e) {
								Log.d("Tracker", e.getMessage());
								break;
							}
						}
						// And process final point
						while (null != ogndatapoints && !ogndatapoints.isEmpty()) {
							try {
								ExtendedLocation thisOGNPoint = ogndatapoints.removeFirst();
								_ognpointsmutex.unlock();
								// _ognpointsmutex is held at each loop test and after the loop; a
								// failed send re-takes it, requeues the point at the head and
								// stops.
								if (!ognapi.send(thisOGNPoint)) {
									try {
										_ognpointsmutex.lock();
										if (null != ogndatapoints) {
											ogndatapoints.addFirst(thisOGNPoint);
										}
									} catch (Exception e2) {
										Log.d("Tracker", e2.getMessage());
									}
									break;
								}
								_ognpointsmutex.lock();
							} catch (Exception e) {
								Log.d("Tracker", e.getMessage());
								break;
							}
						}
						ognapi.close();
					}
				}
			}
			
			bDataLeftToUploadForOGN = (null != ogndatapoints && !ogndatapoints.isEmpty());
			_ognpointsmutex.unlock();
		}
		
		// While turning off, the result is reported as DATA_FLUSH_COMPLETE or
		// DATA_STILL_TO_BE_SENT, which re-arms DATA_UPDATE for 15 s. Otherwise the periodic timer
		// is re-armed here, so DATA_UPDATE is never pending while an upload runs.
		if (State.TURNING_OFF == currentState) {
			if (!bLT24ToSend && !bDataLeftToUploadForOGN && !bPTToSend) {
				sendRunStateMachineInput(StateInput.DATA_FLUSH_COMPLETE);
			} else {
				// Still data to send - try again shortly
				sendRunStateMachineInput(StateInput.DATA_STILL_TO_BE_SENT);
			}
		} else {
			// Set timer for when we next attempt a data flush
			SetAlarm(Timer.DATA_UPDATE, dataUpdateTime_secs);			
		}
		
		if (bUIUpdatePending) { sendRunStateMachineInput(StateInput.UPDATE_UI); }
		if (bDebugEnabled) {
			// Taken in LT24 then PT order only to read both sizes for the log line.
			_lt24pointsmutex.lock();
			_ptpointsmutex.lock();
			String lt24NumPoints = (null != lt24datapoints)? String.valueOf(lt24datapoints.size()) : "null";
			String ptNumPoints = (null != ptdatapoints)? String.valueOf(ptdatapoints.size()) : "null";
			commsStateDebug.write("< uploadDataPointsTask (sent = " + String.valueOf(lt24PointsSent) + ", stored = " + lt24NumPoints + ptNumPoints + ")");
			_ptpointsmutex.unlock();
			_lt24pointsmutex.unlock();
		}
		
		// Safe assuming we don't have multiple instances of this running
		bUploadDataPointsTaskRunning = false;
	}
	
	private static class uploadDataPointsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			uploadData();
			return null;
		}
	}

	private static boolean trackerIsRunningOrStopping()
	{
		return((State.TURNING_ON == currentState) || (State.WAITING_TO_MOVE == currentState) ||
			   (State.RUNNING == currentState) || (State.GETTING_FINAL_LOCATION == currentState) ||
			   (State.TURNING_OFF == currentState));
	}
	
	// Called when there is a new position
	public static void NewLocationReceived()
	{
		// Whole minutes since timeStarted, so 125000 ms gives 2. While a delayed start keeps
		// resetting timeStarted near the start point, this counts from leaving it.
		positionElapsedTime_mins = (int) ((SystemClock.elapsedRealtime()-timeStarted) / 1000 / 60);
		if (null != LoggingStateMachine && trackerIsRunningOrStopping()) {
			ExtendedLocation thisPoint = LoggingStateMachine.getBestLocation();
			if (null != igcLogger) {
				igcLogger.addPoint(thisPoint);
			}
			startLocation = LoggingStateMachine.getStartLocation();

			if (null != thisPoint) {
				if (State.TURNING_ON == currentState) {
					// This is the first point received when turning on
					RunStateMachine(StateInput.HAVE_FIRST_LOCATION);
				}
					
				// If considered stopped/not tracking - see if we can start moving
				if (!bWeAreMoving) {
					if (delayedStartDistance_m > 0) {
						// The reset uses distance including altitude (100 m or less), while
						// movement is judged on horizontal distance against
						// delayedStartDistance_m.
						if ((null != startLocation) && (startLocation.distanceToIncludingAltitude(thisPoint) <= 100)) {
							// Still within 100 metres of the start point, so keep resetting the start location and time
							delayedStartLocation = thisPoint;
							timeStarted = SystemClock.elapsedRealtime();
						}
						if (null != startLocation && startLocation.distanceTo(thisPoint) >= delayedStartDistance_m) {
							bWeAreMoving = true;
						}
					} else {
						bWeAreMoving = true;
					}
					oldestTimeUnder10kph = 0;
				} else if (null != mostRecentLocation) {
					long timediffMsecs = thisPoint.gps.getTime()-mostRecentLocation.gps.getTime();
					int speed_kph = 0;
					// Speed since the previous location
					if (0 != timediffMsecs) {
						speed_kph = (int) (mostRecentLocation.distanceTo(thisPoint) * convertMPStoKPH * 1000.0 / timediffMsecs);
					}
					// Speed between consecutive fixes; 20 m in 10000 ms gives 7 km/h, which counts
					// as slow. The idle clock starts at the first slow fix and any fix at 10 km/h
					// or more clears it. After 30 * 60 * 1000 = 1800000 ms, every slow fix raises
					// AUTO_STOP.
					if (!(speed_kph >= 10)) {
						if (0 == oldestTimeUnder10kph) { 
							// Starting again - set starting again time
							oldestTimeUnder10kph = thisPoint.gps.getTime(); 
						} else if (bAutoStopEnabled && ((thisPoint.gps.getTime()-oldestTimeUnder10kph) >= (AUTO_STOP_IDLE_TIME_MIN * 60 * 1000))) {
							RunStateMachine(StateInput.AUTO_STOP);
						}
					} else {
						oldestTimeUnder10kph = 0;
					}
				}
			
				// No change if still WAITING_TO_MOVE
				if (bWeAreMoving && (State.WAITING_TO_MOVE == currentState)) {
					RunStateMachine(StateInput.DELAYED_START_CRITERIA_MET);
				}
			}
			if (null != thisPoint && null != startLocation) {
				distance_m = startLocation.distanceTo(thisPoint);
				bearing_degrees = (int) startLocation.bearingTo(thisPoint);
				if (bearing_degrees < 0) { bearing_degrees += 360; }
				accuracy_m = thisPoint.gps.getAccuracy();
				if (thisPoint.baroAltitude.havePressureAltitude) {
					// 3.28084 feet per metre, so 1000 m gives 3280 ft after truncation. Barometric
					// QNH altitude comes first, then geoid height only if the fix has altitude,
					// else 0.
					altitude_feet = (int) (thisPoint.baroAltitude.qnhAltitude * 3.28084);
				} else {
					altitude_feet = (int) ((thisPoint.gps.hasAltitude())? thisPoint.geoidHeight * 3.28084 : 0);
				}
				longitude = thisPoint.gps.getLongitude();
				latitude = thisPoint.gps.getLatitude();
				positionUTCTime = thisPoint.gps.getTime();
				
				// Always log the first (start) point, then only once moving
				ExtendedLocation pointToLog = null;
				boolean bLT24AtThisPoint = false, bPTAtThisPoint = false, bOGNAtThisPoint = false;
				// The first logged point is the start location, even when stationary, and goes to
				// every configured network without subsampling. Later points are logged only while
				// moving.
				if (0 == pointsLogged) {
					pointToLog = startLocation;
					bLT24AtThisPoint = bValidLT24Configuration;
					bPTAtThisPoint = bValidPTConfiguration;
					bOGNAtThisPoint = bValidOGNConfiguration;
					++pointsLogged;
				} else {
					if (bWeAreMoving) {
						pointToLog = thisPoint;
						bLT24AtThisPoint = bValidLT24Configuration;
						bPTAtThisPoint = bValidPTConfiguration;
						// OGN gets at most one point per 30000 ms. During GETTING_FINAL_LOCATION
						// every point is taken, so the final position reaches OGN.
						bOGNAtThisPoint = bValidOGNConfiguration && (null == previousOGNPoint || ((thisPoint.gps.getTime()-previousOGNPoint.gps.getTime()) >= OGN_SUBSAMPLING_INTERVAL_MS) || State.GETTING_FINAL_LOCATION == currentState);
						++pointsLogged;
					}
				}
				
				if (bLT24AtThisPoint) {
					_lt24pointsmutex.lock();
					if (null != lt24datapoints) {
						try {
							lt24datapoints.addLast(pointToLog);
						} catch (Exception e) {
							Log.d("Tracker", e.getMessage());
						}
					}
					_lt24pointsmutex.unlock();
				}
				if (bPTAtThisPoint) {
					_ptpointsmutex.lock();
					if (null != ptdatapoints) {
						try {
							ptdatapoints.addLast(pointToLog);
						} catch (Exception e) {
							Log.d("Tracker", e.getMessage());
						}
					}
					_ptpointsmutex.unlock();
				}
				if (bOGNAtThisPoint) {
					_ognpointsmutex.lock();
					if (null != ogndatapoints) {
						try {
							ogndatapoints.addLast(pointToLog);
							previousOGNPoint = pointToLog;
						} catch (Exception e) {
							Log.d("Tracker", e.getMessage());
						}
					}
					_ognpointsmutex.unlock();
				}
				
				if (State.GETTING_FINAL_LOCATION == currentState) {
					// Final location obtained, so the state machine can move on
					RunStateMachine(StateInput.HAVE_FINAL_LOCATION);
				}
			}
			// Updated on every fix, moving or not, so speed is always measured between consecutive
			// fixes.
			mostRecentLocation = thisPoint;
		}

		// nextBatteryCheck_mins starts at 0, so the first fix checks. Later checks come every 15
		// elapsed minutes: at 0, 15, 30 and so on.
		if (positionElapsedTime_mins >= nextBatteryCheck_mins)
		{
			nextBatteryCheck_mins += BatteryCheckInterval_mins;
			PerformBatteryCheck();
		}
		
		trackerService.sendStatus();
	}
	
	private static void updateDataUsage() {
		if (-1 != phoneDataUsageWhenStarted_bytes) {
			try {
				dataUsage_bytes = (TrafficStats.getTotalTxBytes()+TrafficStats.getTotalRxBytes())-phoneDataUsageWhenStarted_bytes;
			} catch (Exception e) {
				phoneDataUsageWhenStarted_bytes = -1;
				dataUsage_bytes = -1;
			}
		}
	}

	// Current tracking status
	public static Bundle getStatus() {
		if (trackerIsRunningOrStopping()) {
			updateDataUsage();
		}
		Bundle extras = new Bundle();
		extras.putSerializable("state", currentState);
		extras.putLong("dataUsage_bytes", dataUsage_bytes);
		extras.putFloat("distance_m", distance_m);
		extras.putInt("bearing_degrees", bearing_degrees);
		extras.putInt("altitude_feet", (int) altitude_feet);
		extras.putInt("pointsLogged", pointsLogged);
		extras.putInt("lt24PointsUnsent", (bLT24Enabled && null != lt24datapoints)? lt24datapoints.size() : 0);
		extras.putInt("lt24PointsSent", lt24PointsSent);
		extras.putInt("ptPointsUnsent", (bPTEnabled && null != ptdatapoints)? ptdatapoints.size() : 0);
		extras.putInt("ptPointsSent", ptPointsSent);
		extras.putInt("ognOutstanding", (bOGNEnabled && null != ogndatapoints)? ogndatapoints.size() : 0);
		extras.putInt("smsCount", SMSControl.numSmsSent() + SMSControl.numSmsOutstanding());
		extras.putInt("smsSent", SMSControl.numSmsSent());
		extras.putInt("positionElapsedTime_mins", positionElapsedTime_mins);
		extras.putLong("positionUTCTime", positionUTCTime);
		return extras;
	}
	
	public static void restartGPSCheckTimer(int alarm_secs) {
		if (null != LoggingStateMachine) {
			CancelAlarm(Timer.GPS_CHECK_TIMEOUT);
			SetAlarm(Timer.GPS_CHECK_TIMEOUT, alarm_secs);
		}
	}
	
	private static void setDataUpdateTime() {
		if (bPTEnabled) {
			dataUpdateTime_secs = DATA_UPLOAD_TIME_FOR_PT_SECS;
		} else if (bOGNEnabled) {
			dataUpdateTime_secs = DATA_UPLOAD_TIME_FOR_OGN_SECS;
		} else {
			dataUpdateTime_secs = DATA_UPLOAD_TIME_FOR_LT24_SECS;
		}
	}
	
	// Apply the settings in the bundle
	public static void updateConfiguration(Bundle extras) {
		trackerFilesDir = extras.getString("trackerFilesDir");

		if (null != ltapi) {
			versionName = extras.getString("versionName");
			ltapi.setDeviceDetails(versionName, extras.getString("uniqueDeviceID"));
		}
		
		// Missing keys keep their current values, and missing strings keep the old ones.
		smsUpdateTime_mins = extras.getInt("smsUpdateTime_mins", smsUpdateTime_mins);
		bSmsEnabled = extras.getBoolean("bSmsEnabled", bSmsEnabled);
		// SMS stays disabled without SMS permissions, whatever the setting.
		bSmsEnabled = bSmsEnabled && Permissions.smsPermissionsPresent;
		bLT24Enabled = extras.getBoolean("bLT24Enabled", bLT24Enabled);
		bPTEnabled = extras.getBoolean("bPTEnabled", bPTEnabled);
		bOGNEnabled = extras.getBoolean("bOGNEnabled", bOGNEnabled);

		gpsLoggingInterval_secs = extras.getInt("gpsLoggingInterval_secs", gpsLoggingInterval_secs);
		delayedStartDistance_m = extras.getInt("delayedStartDistance_m", delayedStartDistance_m);
		bAutoStopEnabled = extras.getBoolean("bAutoStopEnabled", bAutoStopEnabled);
		bUseMetricHeight = extras.getBoolean("bUseMetricHeight", bUseMetricHeight);
		bBarometerEnabled = extras.getBoolean("bBarometerEnabled", bBarometerEnabled);
		lowBatteryThreshold_percent = extras.getInt("lowBatteryThreshold_percent", lowBatteryThreshold_percent);
		
		// Handle SMS numbers
		SMSControl.RegisterNumbers(extras.getString("smsNumber"), extras.getString("smsNumber2"));
		
		// Pure track
		String tmpStr = extras.getString("ptemail");
		if (null != tmpStr) { ptemail = tmpStr; }
		tmpStr = extras.getString("ptpassword");
		if (null != tmpStr) { ptpassword = tmpStr; }
		
		tmpStr = extras.getString("username");
		if (null != tmpStr) { username = tmpStr; }
		tmpStr = extras.getString("password");
		if (null != tmpStr) { password = tmpStr; }
		tmpStr = extras.getString("deviceID");
		if (null != tmpStr) { deviceID = tmpStr; }
		vehicleType = extras.getInt("vehicleType", vehicleType);
		tmpStr = extras.getString("vehicle");
		// The vehicle key also controls debug logging. The value "debug" opens a time-stamped log
		// in trackerFilesDir and adds cell-location listening; a bundle without "vehicle" turns
		// debug logging off.
		if (null != tmpStr) {
			vehicle = tmpStr;
			if (!bDebugEnabled && null != trackerFilesDir) {
				// Start debug if entered vehicle is "debug" (if not already running)
				if (vehicle.equals("debug")) {
					SimpleDateFormat debugSDF = new SimpleDateFormat("yyyyMMdd-kkmmss", Locale.UK);
					String filename = debugSDF.format(new Date()) + ".log";
					commsStateDebug = new Debug(trackerFilesDir, filename);
					bDebugEnabled = true;
					if (null != telephonyManager) {
						telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE + PhoneStateListener.LISTEN_CELL_LOCATION);					
					}
				}
			}
		} else {
			// Turn off debug
			if (bDebugEnabled) {
				if (null != telephonyManager) {
					telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
				}
				bDebugEnabled = false;
			}
		}
		privacy = extras.getInt("privacy", privacy);
		
		bDelayUpload = extras.getBoolean("bDelayUpload", bDelayUpload);
		
		// Get pilot name
		tmpStr = extras.getString("pilotName");
		if (null != tmpStr) {
			pilotName = tmpStr;
		}
		pilotID = extras.getInt("pilotID", pilotID);

		/* Update any live settings */
		if (null != LoggingStateMachine) {
			LoggingStateMachine.setLoggingInterval(gpsLoggingInterval_secs);
		}
		
		// Old validity is kept so that only changes trigger the actions below.
		boolean bValidOld_SMS = bValidSMSConfiguration;
		boolean bValidOld_LT24 = bValidLT24Configuration;
		boolean bValidOld_PT = bValidPTConfiguration;
		boolean bValidOld_OGN = bValidOGNConfiguration;
		
		updateSmsValidity();
		bValidLT24Configuration = bLT24Enabled && null != username && !username.isEmpty() && null != password && !password.isEmpty();
		bValidPTConfiguration = bPTEnabled;
		// OGN is valid only with a six-character deviceID; deviceID must be non-null by this
		// point.
		bValidOGNConfiguration = bOGNEnabled && (6 == deviceID.length());
		
		if (bValidOld_SMS != bValidSMSConfiguration) {
			if (bValidSMSConfiguration) {
				// Send an immediate SMS and kick off the periodic updates
				if (State.WAITING_TO_MOVE == currentState || State.RUNNING == currentState) {
					CancelAlarm(Timer.SMS_UPDATE);
					RunStateMachine(State.WAITING_TO_MOVE == currentState ? StateInput.ACTION_SMS_SEND_STARTWAIT : StateInput.ACTION_SMS_SEND_NORMAL);
				}
			} else {
				// Just dump any queued (i.e. non-sent) SMSs (but leave sent SMSs in place in case they change configuration again), but if we have already called this...
				SMSControl.stopSendingAnySMS();
				// Lets TURNING_OFF finish if it was waiting on texts that will now never be sent.
				if (TurningOffSubState.IDLE != turningOffSMSState) {
					RunStateMachine(StateInput.SMS_FLUSH_COMPLETE);
				}
			}
		}
		
		if (bValidOld_LT24 != bValidLT24Configuration || bValidOld_PT != bValidPTConfiguration || bValidOld_OGN != bValidOGNConfiguration) {
			// If losing configuration - as in no longer any uploads possible, then stop data uploads
			if ((!bValidLT24Configuration && !bValidPTConfiguration && !bValidOGNConfiguration)) {
				CancelAlarm(Timer.DATA_UPDATE);
				// Out of abundance of caution for any objects waiting to complete the shutting down process...
				if (TurningOffSubState.IDLE != turningOffDataState) {
					RunStateMachine(StateInput.DATA_FLUSH_COMPLETE);
				}
			} else {
				// If moving, fire off a data update to check whether we need to log in
				if (bWeAreMoving && (State.TURNING_OFF != currentState)) {
					CancelAlarm(Timer.DATA_UPDATE);
					RunStateMachine(StateInput.ACTION_DATA_UPDATE);
				}
			}
		}
		// Run after the validity changes so a newly enabled PT or OGN sets the interval for the
		// next re-arm.
		setDataUpdateTime();
		
		if (bDebugEnabled) {
			commsStateDebug.write("=== updateConfiguration ===");
			commsStateDebug.write("Version           = " + versionName);
			commsStateDebug.write("Logging interval  = " + gpsLoggingInterval_secs + " seconds");			
			commsStateDebug.write("Delayed start     = " + delayedStartDistance_m + "m");
			commsStateDebug.write("Auto stop enabled = " + bAutoStopEnabled);
			commsStateDebug.write("Barometer enabled = " + bBarometerEnabled);
			commsStateDebug.write("SMS update time   = " + smsUpdateTime_mins + " mins, enabled is " + bSmsEnabled);
			commsStateDebug.write("Delay upload      = " + bDelayUpload);
			commsStateDebug.write("Phone model       = " + Build.MODEL);
			commsStateDebug.write("============================");
		}
	}


	/**
	 * Forces an immediate start. Clearing the delayed start, which lasts until the next
	 * updateConfiguration, makes HAVE_FIRST_LOCATION go straight to RUNNING.
	 * DELAYED_START_CRITERIA_MET covers a tracker already in WAITING_TO_MOVE, and the SOS input is
	 * handled in any state.
	 */
	public static void sendSOS() {
		delayedStartDistance_m = 0;
		RunStateMachine(StateInput.START);
		RunStateMachine(StateInput.DELAYED_START_CRITERIA_MET);
		RunStateMachine(StateInput.ACTION_SMS_SEND_SOS);
	}
	
	public static void Start() {
		// Initialise or re-initialise phone statistics
		try {
			// Baseline for data usage; -1 marks it unavailable, and updateDataUsage then leaves
			// usage at -1.
			phoneDataUsageWhenStarted_bytes = TrafficStats.getTotalTxBytes()+ TrafficStats.getTotalRxBytes();
			dataUsage_bytes = 0;
		} catch (Exception e) {
			phoneDataUsageWhenStarted_bytes = -1;
			dataUsage_bytes = -1;			
		}
	
		RunStateMachine( StateInput.START );
	}
	
	public static void Stop() {
		RunStateMachine( StateInput.STOP );
	}

	public static void Abort() {
		RunStateMachine( StateInput.ABORT );
	}
	
	// Called every BatteryCheckInterval_mins of tracking
	private static void PerformBatteryCheck() {
		int batteryLevel = trackerService.getBatteryLevel();
		if (batteryLevel < lowBatteryThreshold_percent) {
			RunStateMachine(StateInput.LOW_BATTERY);
		}
	}
	
	public static void SetAlarm( Timer alarmName, int alarmDuration_secs )
	{
		try {
			_timermutex.lock();
			
			int timerArray = alarmName.ordinal();
		
			long alarmTrigger_msecs;
			boolean bValidTimerTime = false;
			
			// Lollipop onwards uses setAlarmClock (wall clock time), older versions use elapsed realtime
			// Minimum 100 millisecond alarm time so we never ask for an alarm in the past
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			{
				// A duration of 0 or less becomes 100 ms, so SetAlarm(x, 0) fires about 100 ms
				// later. Wall-clock time is used here because setAlarmClock takes wall-clock time;
				// older releases use elapsed realtime to match ELAPSED_REALTIME_WAKEUP.
				alarmTrigger_msecs = System.currentTimeMillis() + ( (alarmDuration_secs > 0)? (long) (alarmDuration_secs) * 1000 : 100 );
				bValidTimerTime = alarmTrigger_msecs > System.currentTimeMillis();
			} else {
				alarmTrigger_msecs = SystemClock.elapsedRealtime() + ( (alarmDuration_secs > 0)? (long) (alarmDuration_secs) * 1000 : 100 );
				bValidTimerTime = alarmTrigger_msecs > SystemClock.elapsedRealtime();
			}
			
			if (bValidTimerTime) {
				if ( null != timerPI[ timerArray ] )
				{
					StopAlarm( alarmName, false );
				}
				
				latestTimerID++;
	
				timerIntent[ timerArray ] = new Intent("com.nordanex.timer"+timerArray);
				timerIntent[ timerArray ].setPackage(trackerService.getPackageName());
				timerIntent[ timerArray ].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				timerIntent[ timerArray ].putExtra( TIMER_TYPE, timerArray );
				timerIntent[ timerArray ].putExtra( TIMER_ID, latestTimerID );
				
				if (bDebugEnabled && Timer.GPS_CHECK_TIMEOUT != alarmName) {
					commsStateDebug.write("SetAlarm " + alarmName.toString() + " (" + String.valueOf(latestTimerID) + ") for " + String.valueOf(alarmDuration_secs));
				}
					
				// The request code is latestTimerID, unique per alarm, so each call creates a new
				// PendingIntent instead of reusing the slot's previous one. That is why any
				// earlier one is cancelled explicitly above.
				timerPI[ timerArray ] = PendingIntent.getBroadcast( trackerService, latestTimerID, timerIntent[ timerArray ], PendingIntent.FLAG_IMMUTABLE );
				
				AlarmManager alarmManager = (AlarmManager) trackerService.getSystemService( Context.ALARM_SERVICE );
				if (null != alarmManager)
				{
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
					{
						// setAlarmClock alarms are exact and are delivered even in idle mode; the
						// same PendingIntent doubles as the show intent.
						alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTrigger_msecs, timerPI[ timerArray ]), timerPI[ timerArray ]);
					}
					else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
					{
						// KitKat only: delivery may be deferred by up to 10000 ms.
						alarmManager.setWindow( AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTrigger_msecs, 10000, timerPI[ timerArray ] );
					}
					else
					{
						alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTrigger_msecs, timerPI[ timerArray ] );
					}
				}
				else if (bDebugEnabled)
				{
					commsStateDebug.write("Faled to set alarm");
				}
			} else {
				if (bDebugEnabled) { commsStateDebug.write("SetAlarm " + alarmName.toString() + " (" + String.valueOf(latestTimerID) + ") in past (" + String.valueOf(alarmDuration_secs) + ") - NOT DONE"); }
			}
		} finally {
			_timermutex.unlock();
		}
	}

	public static void CancelAlarm( Timer alarmName )
	{
		try
		{
			_timermutex.lock();
			
			StopAlarm( alarmName, true );
		} finally {
			_timermutex.unlock();
		}
	}

	// Internal function only called from SetAlarm and CancelAlarm
	private static void StopAlarm( Timer alarmName, Boolean bCancelling )
	{
		// Caller must hold _timermutex. SetAlarm and CancelAlarm both do, and ReentrantLock allows
		// the nested lock. Does nothing when no alarm is pending for that timer.
		int timerArray = alarmName.ordinal();
		
		if ( null != timerPI[ timerArray ] )
		{
			if (bDebugEnabled && Timer.GPS_CHECK_TIMEOUT != alarmName)
			{
				if (bCancelling) {
					commsStateDebug.write("CancelAlarm " + alarmName.toString());
				} else {
					commsStateDebug.write("CancelAlarm " + alarmName.toString() + " - clearing down previous timer"); 
				}
			}

			AlarmManager alarmManager = (AlarmManager) trackerService.getSystemService( Context.ALARM_SERVICE );
			if (null != alarmManager) {
				alarmManager.cancel( timerPI[ timerArray ] );
			} else if (bDebugEnabled) {
				commsStateDebug.write("Failed to cancel alarm");
			}
			
			timerPI[ timerArray ] = null;
		}
	}
	
	public static void close() {
		if (null != telephonyManager) {
			telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// connectivityReceiver doubles as the registered flag, so a second close does not
		// unregister again.
		if (null != connectivityReceiver) {
			trackerService.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;

			for (int k = 0; k < numTimers; k++) {
				trackerService.unregisterReceiver(timerReceiver[k]);
			}
		}
		if (bDebugEnabled) { commsStateDebug.write("CommsState::close() called"); }
		if (currentState != State.OFF) {
			Stop();
		}
	}

	private static void checkAndActionConnectivity() {
		// Prefer the connectivity manager's view, falling back to the broadcast value
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null result means no active network, so the last broadcast value is used.
		if (null != networkInfo) {
			bNoConnectivity = !networkInfo.isConnected();
			if (bDebugEnabled && trackerIsRunningOrStopping()) {
				commsStateDebug.write("Network connectivity " + (!bNoConnectivity) + " at " + String.valueOf((int) altitude_feet) + " feet (" + networkInfo.getDetailedState() + ")");
			}
		} else {
			if (bDebugEnabled) { commsStateDebug.write("Using broadcast connectivity of " + (!bBroadcastNoConnectivity)); }
			bNoConnectivity = bBroadcastNoConnectivity;
		}
		
		// In any case update APIs with connectivity
		if (null != ltapi) { ltapi.setConnectivity(!bNoConnectivity); }
		if (null != ptapi) { ptapi.setConnectivity(!bNoConnectivity); }
		
		// Retries only if an earlier attempt was put off for lack of connectivity;
		// attemptDataUpload clears the flag.
		if (bSendDataWhenBackInConnectivity && (bValidLT24Configuration || bValidPTConfiguration || bValidOGNConfiguration)) {
			// And try again...
			attemptDataUpload(false);
		}
	}
	
	/**
	 * Synchronized, and re-entrant for the same thread. A call made while DoStateMachineWork is
	 * already running, including one made from inside a state handler, only appends the input. The
	 * running loop picks it up after the current input has been fully handled, in FIFO order, so
	 * inputs are never handled recursively.
	 */
	public static synchronized void RunStateMachine(StateInput arg)
	{
		try {
			stateMachineWorkList.add(arg);
			if (bDebugEnabled) { commsStateDebug.write("RunStateMachine (" + arg + ") - size now " + stateMachineWorkList.size()); }
		} catch (Exception e) {
			commsStateDebug.write("RunStateMachine work list error");
			Log.d("Tracker", e.getMessage());
		}
		if (!stateMachineWorkRunning) {
			DoStateMachineWork();
		}
	}
	
	public static void DoStateMachineWork() {
		stateMachineWorkRunning = true;
		if (bDebugEnabled) { commsStateDebug.write("> DoStateMachineWork"); }
		
		while (!stateMachineWorkList.isEmpty()) {
			StateInput arg = StateInput.NULL;
			try {
				arg = stateMachineWorkList.remove(0);
			} catch (Exception e) {
				Log.d("Tracker", e.getMessage());
				break;
			}

			if (bDebugEnabled) { commsStateDebug.write("Processing " + arg); }
	
			// Cleared for inputs that only do side work (UPDATE_UI, LOCATION_CHANGED,
			// CHECK_CONNECTIVITY), so no state handler sees them.
			boolean bRunStateMachine = true;
			boolean bNeedStatusUpdate = false;
			
			switch (arg)
			{
			default:
				break;
				
			// Only records completion; the state pass that follows lets TURNING_OFF check both
			// sub-states and move to OFF.
			case SMS_FLUSH_COMPLETE:
				turningOffSMSState = TurningOffSubState.FINISHED_SENDING_SMS;
				break;
				
			case DATA_FLUSH_COMPLETE:
				turningOffDataState = TurningOffSubState.FINISHED_SENDING_DATA;
				break;
				
			case UPDATE_UI:
				bRunStateMachine = false;
				bNeedStatusUpdate = true;
				break;
				
			case LOCATION_CHANGED:
				// Let LoggingState handle the new location
				LoggingStateMachine.handleLocationChangedEvent();
				bRunStateMachine = false;
				break;
				
			// Falls into the SMS case with NORMAL type (the inner switch default). The fresh text
			// is an ordinary location text and, when RUNNING, also restarts SMS_UPDATE.
			case REFRESH_LOCATION_TEXTS:
				// If old location texts were purged, send a fresh location text in their place
				if (!SMSControl.purgeOldLocationTexts()) {
					break;
				}
				// fall through
			case ACTION_SMS_SEND_START:
			case ACTION_SMS_SEND_STARTWAIT:
			case ACTION_SMS_SEND_AUTOSTARTWAIT:
			case ACTION_SMS_SEND_STOP:
			case ACTION_SMS_SEND_AUTOSTOP:
			case ACTION_SMS_SEND_NORMAL:
			case ACTION_SMS_SEND_SOS:
			case ACTION_SMS_SEND_LOW_BATTERY:
				// Even if bValidSMSConfiguration is false, still reset the timer for sms update
				bNeedStatusUpdate = true;
				if (bValidSMSConfiguration) {
					if (bDebugEnabled) { commsStateDebug.write("sendLocationOverSMS"); }
				}
				SMSControl.SMSType smsType = SMSControl.SMSType.NORMAL;
				switch (arg) {
					case ACTION_SMS_SEND_STARTWAIT:
						smsType = SMSControl.SMSType.STARTWAIT;
						break;
					case ACTION_SMS_SEND_STOP:
						smsType = SMSControl.SMSType.STOP;
						break;
					case ACTION_SMS_SEND_START:
						smsType = SMSControl.SMSType.START;
						break;
					case ACTION_SMS_SEND_AUTOSTARTWAIT:
						smsType = SMSControl.SMSType.AUTOSTARTWAIT;
						break;
					case ACTION_SMS_SEND_AUTOSTOP:
						smsType = SMSControl.SMSType.AUTOSTOP;
						break;
					case ACTION_SMS_SEND_NORMAL:
						smsType = SMSControl.SMSType.NORMAL;
						break;
					case ACTION_SMS_SEND_SOS:
						smsType = SMSControl.SMSType.SOS;
						break;
					case ACTION_SMS_SEND_LOW_BATTERY:
						smsType = SMSControl.SMSType.LOW_BATTERY;
						break;
					default:
						break;
				}
				// Two SMS slots, matching smsCtrl[0] and smsCtrl[1] in updateSmsValidity; each
				// enabled number gets its own message. After the loop SMS_UPDATE is armed for
				// smsUpdateTime_mins * 60 s (10 min gives 600 s), only in RUNNING. WAITING_TO_MOVE
				// therefore gets a single start-wait text, and stop texts do not re-arm.
				for (int k = 0; k < SMSControl.maxSmsDestinations; k++) {
					if (SMSControl.smsCtrl[k].enabled) {
						SMSControl.sendLocationOverSMS( smsType,
								timeStarted,
								positionElapsedTime_mins,
								trackerService.getBatteryLevel(),									
								distance_m,
								bearing_degrees,
								(int) altitude_feet,
								(int) accuracy_m,										
								longitude,
								latitude,
								SMSControl.smsCtrl[k].phoneNumber,
								bUseMetricHeight );
					}
					if (bDebugEnabled) { commsStateDebug.write(smsType + " to SMS " + (k+1) + " (" + SMSControl.smsCtrl[k].phoneNumber + ")"); }
				}
				
				// Set timer for further messages only if RUNNING
				if (currentState == State.RUNNING) { SetAlarm( Timer.SMS_UPDATE, smsUpdateTime_mins * 60 ); }
				// Kick off a write of this outgoing SMS to the queue - or any earlier outstanding SMS
				SMSControl.kickTextMessageQueue(trackerService);
				break;
				
			case SEND_NEXT_SMS_MESSAGE:
				SMSControl.kickTextMessageQueue(trackerService);
				break;
				
			case STOP:
				stopType = SMSControl.SMSType.STOP;
				break;
				
			// AUTO_STOP is raised on every slow fix once idle long enough. The stopType guard
			// sounds the alarm and sets bAutoStart only once per run; stopType is cleared again in
			// WAITING_TO_START and TURNING_ON.
			case AUTO_STOP:
				if (SMSControl.SMSType.AUTOSTOP != stopType) {
					// Sound the alarm at full volume
					Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					
					AudioManager audioManager = (AudioManager) trackerService.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
				
					alarmRing = RingtoneManager.getRingtone(trackerService.getApplicationContext() , ringtoneUri);
					alarmRing.setStreamType(AudioManager.STREAM_ALARM);
					alarmRing.play();
					// Stop sound after amount of time
					Runnable r = new Runnable() {
						@Override
						public void run() {
							alarmRing.stop();
						}
					};
					// The handler is on the main looper, so the ringtone is stopped there 10000 ms
					// later whichever thread got here.
					handler.postDelayed(r, AUTO_STOP_ALARM_DURATION_MS);					
				
					stopType = SMSControl.SMSType.AUTOSTOP;
					// With a delayed start the tracker re-arms after an auto stop: OFF sees
					// bAutoStart and goes straight back to TURNING_ON, then waits again for
					// movement.
					bAutoStart = (delayedStartDistance_m > 0);
				}
				break;
				
			case LOW_BATTERY:
				stopType = SMSControl.SMSType.LOW_BATTERY;
				break;
				
			// A shorter retry than dataUpdateTime_secs, so a shutdown flush finishes sooner.
			// uploadData raises this input each time it leaves data behind while turning off.
			case DATA_STILL_TO_BE_SENT:
				// Set a timer to check again in 15 seconds
				SetAlarm( Timer.DATA_UPDATE, 15 );
				break;
				
			case ACTION_DATA_UPDATE:
				// Action to log-in/upload points - fired off off a timer
				if (bValidLT24Configuration || bValidPTConfiguration || bValidOGNConfiguration) {
					attemptDataUpload(true);
				}
				break;
				
			// Does not run the state machine. The SMS queue is kicked only while in cellular
			// service, but connectivity is re-evaluated either way.
			case CHECK_CONNECTIVITY:
				if (inService()) {
					SMSControl.kickTextMessageQueue(trackerService);
				}
				checkAndActionConnectivity();
				bRunStateMachine = false;
				break;
			}
						
			if (bRunStateMachine) {
				// Set when a state is entered, so its entry actions run on the next pass
				boolean bEnteredNewState = false;
				// Each pass runs one state's handler. When the state changes, the loop repeats
				// with arg set to NULL (an ABORT is kept) and bEnteredNewState true, so the new
				// state's entry actions run on that pass and see no other input. Example: RUNNING
				// plus STOP moves to GETTING_FINAL_LOCATION, and the next pass calls
				// LoggingStateMachine.Finish() and arms the 60 second LOCATION_TIMEOUT.
				do {
					State newState = currentState;
					
					if (bDebugEnabled) { commsStateDebug.write( "CommsState input " + arg.toString() + ", state " + currentState.toString()); }
					
					switch ( currentState )
					{
					// The follow-up pass has a NULL input, so a START here only reaches
					// WAITING_TO_START; that handler then needs another START unless bAutoStart is
					// set. With bAutoStart the chain runs OFF, WAITING_TO_START, TURNING_ON in one
					// call, and the run is marked as auto-restarted.
					case OFF:
						if ((StateInput.START != arg) && !bAutoStart) {
							bAutoRestarted = false;
							break;
						}
						bAutoRestarted = bAutoStart;
						newState = State.WAITING_TO_START;
						break;
						
					case WAITING_TO_START:
						if ((StateInput.START != arg) && !bAutoStart) {
							break;
						}
						// Wipe the previous so when running new instances we check and log device state
						previousServiceState = -1;
						if (bDebugEnabled) {
							commsStateDebug.write("---");
							outputServiceStateToDebug();
							outputCIDToDebug();
							commsStateDebug.write("---");
						}
						// Ensure we have wiped any previous iteration
						igcLogger = new IGCLogger();
						// IGC logging is optional: if start fails there is no flush timer and
						// igcLogger stays null.
						if (igcLogger.start(trackerFilesDir, versionName, pilotName, pilotID, vehicle)) {
							SetAlarm(Timer.IGC_LOGGER_FLUSH, igcFlushPeriod_secs);
						} else {
							igcLogger = null;
						}
						
						bAutoStart = false;
						stopType = SMSControl.SMSType.NULL;
						newState = State.TURNING_ON;
						break;
					
					case TURNING_ON:
						// First entry into this state
						if (bEnteredNewState) {
							// Start with fresh lists
							_lt24pointsmutex.lock();
							// Fresh lists each run, replaced under their locks because an upload
							// from the previous run may still hold them.
							lt24datapoints = new LinkedList<ExtendedLocation>();
							_lt24pointsmutex.unlock();
							
							_ptpointsmutex.lock();
							ptdatapoints = new LinkedList<ExtendedLocation>();
							_ptpointsmutex.unlock();

							_ognpointsmutex.lock();
							ogndatapoints = new LinkedList<ExtendedLocation>();
							_ognpointsmutex.unlock();
							
							bSendDataWhenBackInConnectivity = false;
							
							turningOffSMSState = TurningOffSubState.IDLE;
							turningOffDataState = TurningOffSubState.IDLE;
							bUploadDataPointsTaskRunning = false;
							
							// Initialise SMS control
							SMSControl.initialiseSMSControl(false);
							stopType = SMSControl.SMSType.NULL;
							
							// Set start time (for duration calculations) and resets other state constants
							timeStarted = SystemClock.elapsedRealtime();
							nextBatteryCheck_mins = 0;
							positionElapsedTime_mins = 0;
							positionUTCTime = 0;
							pointsLogged = 0;
							lt24PointsSent = 0;
							lt24TrackFinished = true;
							ptPointsSent = 0;
							distance_m = 0;
							bearing_degrees = 0;
							accuracy_m = 0;
							altitude_feet = 0;
							longitude = 0;
							latitude = 0;
							bWeAreMoving = false;
							delayedStartLocation = null;
							startLocation = null;
							oldestTimeUnder10kph = 0;
							
							bSessionInitiated = false;
							bPtSessionInitiated = false;
							bSentOGNDetails = false;
							previousOGNPoint = null;
							
							bLt24WrongUsernamePassword = false;
							bPtWrongUsernamePassword = false;
							
							setDataUpdateTime();
							checkAndActionConnectivity();
							
							// Update the status to keep in UI thread in sync
							trackerService.sendStatus();
							
							// Logging starts only after every counter and list above is reset, so
							// the first fix sees a clean run.
							LoggingStateMachine.setLoggingInterval(gpsLoggingInterval_secs);
							LoggingStateMachine.Start(bBarometerEnabled);
						}
						
						switch (arg)
						{
						case HAVE_FIRST_LOCATION:
							// Begin SMS updates if configured (in all cases or when moving)
							if (delayedStartDistance_m > 0) {
								newState = State.WAITING_TO_MOVE;
							} else {
								newState = State.RUNNING;
							}

							// Send an immediate SMS and kick off the periodic updates
							if (bValidSMSConfiguration) { 
								// This SMS input is queued, not handled now, so by the time it
								// runs currentState is already WAITING_TO_MOVE or RUNNING. The SMS
								// handler only arms SMS_UPDATE when it sees RUNNING, so periodic
								// texts start at once without a delayed start and wait for
								// movement with one.
								RunStateMachine(bAutoRestarted? StateInput.ACTION_SMS_SEND_AUTOSTARTWAIT : (State.WAITING_TO_MOVE == newState? StateInput.ACTION_SMS_SEND_STARTWAIT : StateInput.ACTION_SMS_SEND_START)); 
							}
							break;

						case AUTO_STOP:
						case LOW_BATTERY:
						case STOP:
						case ABORT:
							newState = State.TURNING_OFF;
							break;
							
						default:
							break;
						}
						break;
						
					case WAITING_TO_MOVE:
					case RUNNING:
						// Either we are in the process of starting or running
						if ((State.WAITING_TO_MOVE == currentState) && (StateInput.DELAYED_START_CRITERIA_MET == arg)) {
							if (bValidSMSConfiguration && (delayedStartDistance_m > 0)) {
								// Now moving - send an immediate normal SMS and restart the periodic updates
								CancelAlarm( Timer.SMS_UPDATE );
								// Also queued, so it runs after the move to RUNNING below and
								// therefore re-arms SMS_UPDATE. Skipped when
								// delayedStartDistance_m is 0, as sendSOS arranges.
								RunStateMachine(StateInput.ACTION_SMS_SEND_NORMAL);
							}
							
							newState = State.RUNNING;
						} else {
							if (bEnteredNewState) {
								// Upload data shortly after entering this state
								if (bValidLT24Configuration || bValidPTConfiguration || bValidOGNConfiguration) {
									// Fires 2 s after entering either state; moving from
									// WAITING_TO_MOVE to RUNNING arms it again.
									SetAlarm( Timer.DATA_UPDATE, 2 );
								}
							}
							
							switch (arg)
							{
							// ABORT skips the final location; the other stop inputs wait for it.
							case ABORT:
								newState = State.TURNING_OFF;
								break;
							case STOP:
							case AUTO_STOP:
							case LOW_BATTERY:
								newState = State.GETTING_FINAL_LOCATION;
								break;
							default:
								break;
							}
						}
						break;

					case GETTING_FINAL_LOCATION:
						if (bEnteredNewState) {
							LoggingStateMachine.Finish();
							// Give up on a final location after 60 seconds
							SetAlarm( Timer.LOCATION_TIMEOUT, 60 );
						}
						if (bDebugEnabled) { commsStateDebug.write("GETTING_FINAL_LOCATION state, input is " + arg); }
						switch (arg)
						{
						case AUTO_STOP:
						case TIMER_EXPIRED_LOCATION_TIMEOUT:
						case HAVE_FINAL_LOCATION:
						case ABORT:
						case LOW_BATTERY:
						case STOP:
							newState = State.TURNING_OFF;
							break;
						default:
							break;							
						}
						break;	

					// The entry block runs on the pass that follows the transition, whose input is NULL
					// or the ABORT that led here, and an ABORT then goes straight on to OFF. The
					// IDLE checks mean a sub-state that has already advanced, e.g. through an
					// early SMS_FLUSH_COMPLETE, is not restarted.
					case TURNING_OFF:
						if (bEnteredNewState) {
							// Stay here until both turningOffSMSState and turningOffDataState are FINISHED_SENDING_*
	                        SMSControl.stopSendingAnySMS();
							CancelAlarm( Timer.DATA_UPDATE );
							CancelAlarm( Timer.CONNECTION_WAIT_TIMEOUT );
							
							// Being overly cautious here - should nearly always already be cancelled
							CancelAlarm( Timer.LOCATION_TIMEOUT );
							CancelAlarm( Timer.SMS_UPDATE );
							LoggingStateMachine.Stop();
							if (null != igcLogger) {
								CancelAlarm(Timer.IGC_LOGGER_FLUSH);
								igcLogger.finish();
								igcLogger = null;
							}
							
							if (StateInput.ABORT != arg) {
								// Send a final text message and final data upload
								if (bValidSMSConfiguration && ((SMSControl.numSmsSent()+SMSControl.numSmsOutstanding()) > 0)) {
									// A stop text is sent only when at least one SMS was sent or
									// queued this run; otherwise the SMS side is finished at once.
									// stopType chooses AUTOSTOP, LOW_BATTERY or, by default, STOP.
									if (TurningOffSubState.IDLE == turningOffSMSState) {
										turningOffSMSState = TurningOffSubState.WAITING_TO_FINISH_SENDING_SMS;
										if (bDebugEnabled && SMSControl.SMSType.NULL == stopType) { commsStateDebug.write("Warning, NULL stop type"); }
										CancelAlarm( Timer.SMS_UPDATE );
										RunStateMachine( (SMSControl.SMSType.AUTOSTOP == stopType)? StateInput.ACTION_SMS_SEND_AUTOSTOP : ((SMSControl.SMSType.LOW_BATTERY == stopType)? StateInput.ACTION_SMS_SEND_LOW_BATTERY : StateInput.ACTION_SMS_SEND_STOP) );
									}
								} else {
									turningOffSMSState = TurningOffSubState.FINISHED_SENDING_SMS;
								}
								
								int numLT24Unsent = (null != lt24datapoints)? lt24datapoints.size() : 0;
								int numPTUnsent = (null == ptdatapoints)? 0 : ptdatapoints.size();
								
								// If we either are not enabled, or if the number of unsent datapoints is now 0
								if ((!bValidLT24Configuration || (0 == numLT24Unsent && lt24TrackFinished)) && (!bValidPTConfiguration || (0 == numPTUnsent))) {
									// Reached only when LT24 and PT have nothing left; LT24 also
									// needs lt24TrackFinished. OGN is checked on its own here.
									boolean bdataRemaining = (null != ogndatapoints) && !ogndatapoints.isEmpty();
									if (!bValidOGNConfiguration || !bdataRemaining) {
										turningOffDataState = TurningOffSubState.FINISHED_SENDING_DATA;
									} else if (TurningOffSubState.IDLE == turningOffDataState) {
										turningOffDataState = TurningOffSubState.WAITING_TO_FINISH_SENDING_DATA;
										CancelAlarm( Timer.DATA_UPDATE );
										RunStateMachine( StateInput.ACTION_DATA_UPDATE );
									}
								} else if (TurningOffSubState.IDLE == turningOffDataState) {
									turningOffDataState = TurningOffSubState.WAITING_TO_FINISH_SENDING_DATA;
									// If running, need to get the data out of the phone sooner rather than wait for timer to expire
									CancelAlarm( Timer.DATA_UPDATE );
									// Kick-off immediate data update
									RunStateMachine( StateInput.ACTION_DATA_UPDATE );
								}
							}
						}
						
						// Goes to OFF once both sub-states are finished. It also goes to OFF at
						// once on START, ABORT or TIMER_EXPIRED_STOP_TIMEOUT, dropping any points
						// still queued.
						if ((StateInput.START == arg) ||
							(StateInput.ABORT == arg) || (StateInput.TIMER_EXPIRED_STOP_TIMEOUT == arg) ||
							((TurningOffSubState.FINISHED_SENDING_DATA == turningOffDataState) &&
							 (TurningOffSubState.FINISHED_SENDING_SMS == turningOffSMSState))) {
							CancelAlarm(Timer.STOP_TIMEOUT);
							// Free up the lists - full list if Abort called part way through
							if (null != lt24datapoints) {
								// Lists are nulled under their locks. Upload code,
								// NewLocationReceived and the waitingToSend getters all test for
								// null, which is how they see that a run has ended.
								_lt24pointsmutex.lock();
								lt24datapoints = null;
								_lt24pointsmutex.unlock();
							}
							if (null != ptdatapoints) {
								_ptpointsmutex.lock();
								ptdatapoints = null;
								_ptpointsmutex.unlock();
							}
							if (null != ogndatapoints) {
								_ognpointsmutex.lock();
								ogndatapoints = null;
								_ognpointsmutex.unlock();
							}
							if (bPTEnabled && (null != ptapi)) {
								ptapi.close();
							}
							newState = State.OFF;
						}
						break;
						
					default:
						break;
					}
					
					// The only place currentState changes; any change also forces a status update
					// after the input is handled.
					bEnteredNewState = (newState != currentState);
					if (bEnteredNewState) {
						currentState = newState;
						bNeedStatusUpdate = true;
					}				
					// Recheck the new state. An ABORT stays, so TURNING_OFF's entry pass sees it
					if (StateInput.ABORT != arg) arg = StateInput.NULL;
				} while (bEnteredNewState);
			}

			// Checked after every input, so the final status and wake lock release happen on
			// whichever input completes shutdown, and again for each later input while OFF.
			if (State.OFF == currentState) {
				if (bDebugEnabled) { commsStateDebug.write("Sending final status"); }
				updateDataUsage();
				trackerService.sendStatus();
				trackerService.setWakeLock(false);
			} else if (bNeedStatusUpdate) {
				trackerService.sendStatus();
			}
		}
		if (bDebugEnabled) { commsStateDebug.write("< DoStateMachineWork"); }
		stateMachineWorkRunning = false;
	}

}

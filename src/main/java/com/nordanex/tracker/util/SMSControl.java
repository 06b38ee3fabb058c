/*
 * Formats tracker position reports as SMS text and sends them one at a time, in order, to up to
 * two registered numbers. sendLocationOverSMS builds a message and appends it to a shared FIFO
 * queue. kickTextMessageQueue starts a send when none is outstanding. smsSendResult, called with
 * the outcome, removes the head on success or schedules a retry alarm whose delay doubles. The
 * message in flight is always the head of the queue, so it stays queued until its result arrives.
 * All state is static; queue access goes through one reentrant lock, and initialiseSMSControl must
 * run first because it creates the queue the other methods use.
 */
package com.nordanex.tracker.util;

import android.location.Location;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;

import com.nordanex.tracker.CommsState;
import com.nordanex.tracker.TrackerService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SMSControl {
    /**
     * Chooses the message prefix; NORMAL adds none, and STARTWAIT and AUTOSTARTWAIT also leave out
     * the elapsed-time field.
     */
    public enum SMSType {
        NULL,
        START,
        STARTWAIT,
        AUTOSTARTWAIT,
        NORMAL,
        STOP,
        AUTOSTOP,
        LOW_BATTERY,
        SOS
    }

    // SMS
    private final static Lock _sendsmsmutex = new ReentrantLock(true);   // SMS outbox mutex
    /**
     * Pending messages in send order; index 0 is the next to send or the one awaiting its result.
     * initialiseSMSControl replaces the list, which discards anything queued.
     */
    private static ArrayList<smsMessage> smsQueue;

    /**
     * RegisterNumbers fills exactly two slots: index 0 from its first argument and index 1 from
     * its second.
     */
    public static final int maxSmsDestinations = 2;
    /**
     * Allocated on the first initialisation and kept across later calls, so registered numbers
     * survive reinitialisation.
     */
    public static smsDestination[] smsCtrl = null;   // per-destination state

    /**
     * Set from the return of TrackerService.sendSMS and cleared by smsSendResult; while it is
     * true, kickTextMessageQueue starts nothing.
     */
    private static boolean smsInFlight;   // an sms send request is outstanding
    /**
     * Counts OK results only.
     */
    private static int smsNumberSent;     // SMS sent since initialisation

    private static final int INITIAL_SMS_RETRY_TIMEOUT_IN_SERVICE_SECS = 2;
    /**
     * Starting retry delays: 2 s while in service, raised to at least 30 s when a send is refused
     * while out of service.
     */
    private static final int INITIAL_SMS_RETRY_TIMEOUT_NO_SERVICE_SECS = 30;
    /**
     * Current retry delay. Each scheduled retry doubles it (2, 4, 8 ...), and an OK result or
     * initialisation resets it to 2.
     */
    private static volatile int retrySendingSMS_secs = INITIAL_SMS_RETRY_TIMEOUT_IN_SERVICE_SECS;

    /**
     * Resets the sending state and starts an empty queue. With bReinitialiseNumbers, each
     * destination's enabled flag is recomputed from its stored number, which also re-enables a
     * destination that was disabled after repeated failures.
     */
    public static void initialiseSMSControl(boolean bReinitialiseNumbers) {
        smsQueue = new ArrayList<>();
        if (smsCtrl == null) {
            smsCtrl = new smsDestination[maxSmsDestinations];
            for (int i = 0; i < maxSmsDestinations; ++i) {
                smsCtrl[i] = new smsDestination();
            }
        }
        smsInFlight = false;
        smsNumberSent = 0;
        retrySendingSMS_secs = INITIAL_SMS_RETRY_TIMEOUT_IN_SERVICE_SECS;
        for (int i = 0; i < maxSmsDestinations; ++i) {
            smsCtrl[i].consecutiveGeneralFailureCount = 0;
            if (bReinitialiseNumbers) {
                // Check for initialised destinations
                smsCtrl[i].enabled = smsCtrl[i].phoneNumber != null && !smsCtrl[i].phoneNumber.equals("");
            }
        }
    }

    /**
     * Strips separators from each number, formats it, and stores it in its slot. A number that
     * compares equal to the stored one is left alone, keeping its failure count and enabled flag,
     * so a destination disabled after failures stays disabled. A new number resets the count and
     * enables the slot; null clears and disables it.
     */
    public static void RegisterNumbers(String d1, String d2) {
        // call with actual phone numbers as strings to activate, null to disable
        // handles activating or disabling current destinations
        for (int i = 0; i < maxSmsDestinations; ++i) {
            String newContactNumber;
            if (i == 1) {
                newContactNumber = (d2 != null ? PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(d2)) : null);
            } else {
                newContactNumber = (d1 != null ? PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(d1)) : null);
            }
            if (newContactNumber != null) {
                // Test to see whether we've changed destination
                if ((smsCtrl[i].phoneNumber != null) && PhoneNumberUtils.compare(newContactNumber, smsCtrl[i].phoneNumber)) {
                    // no change for this destination
                    continue;
                }
                smsCtrl[i].phoneNumber = newContactNumber;
                smsCtrl[i].consecutiveGeneralFailureCount = 0;
                smsCtrl[i].enabled = (smsCtrl[i].phoneNumber != null && !smsCtrl[i].phoneNumber.equals(""));
            } else {
                smsCtrl[i].phoneNumber = null;
                smsCtrl[i].enabled = false;
            }
        }
    }

    /**
     * Counts queued messages, including one in flight, since that message stays at the head until
     * its result arrives.
     */
    public static int numSmsOutstanding() {
        int num;
        _sendsmsmutex.lock();
        num = smsQueue.size();
        _sendsmsmutex.unlock();
        return num;
    }

    public static int numSmsSent() {
        return smsNumberSent;
    }

    /**
     * Builds one report from the given figures, appends it to the queue for phoneNumber and
     * returns without sending; kickTextMessageQueue starts the send. timeStartedMillisecs is on
     * the SystemClock.elapsedRealtime clock, and the altitude is taken in feet.
     */
    public static void sendLocationOverSMS(SMSType type,
                                           long timeStartedMillisecs,
                                           int locationTimeMinutes,
                                           int batteryLevel,
                                           float totalDistanceMetres,
                                           int headingDegrees,
                                           int finalAltitudeDisplay,
                                           int finalAccuracyDisplay,
                                           double finalLongitude,
                                           double finalLatitude,
                                           String phoneNumber,
                                           boolean bMetres) {
        /*
         * Message format:
         * [TYPE ]<h>h<m>m <battery>%: <distance>km <heading>deg <altitude>ft|m, <lat> <long> (at <h>h<m>m, accuracy <n>m), <map URL>
         */

        /* some calculations */
        int minutesHoldingPatternTotal = (int) ((SystemClock.elapsedRealtime() - timeStartedMillisecs) / 60000);
        // Whole minutes elapsed since timeStartedMillisecs, split into hours and minutes: 125
        // minutes gives 2h5m.
        int hoursHoldingPattern = minutesHoldingPatternTotal / 60;
        int minutesHoldingPattern = minutesHoldingPatternTotal % 60;
        // locationTimeMinutes is split the same way for the "(at ..h..m" field.
        int hoursFlight = locationTimeMinutes / 60;
        int minutesFlight = locationTimeMinutes % 60;

        String batteryString = String.valueOf(batteryLevel);

        // The UK locale fixes the decimal point: 12345 m gives "12.3".
        String distanceString = String.format(Locale.UK, "%.1f", totalDistanceMetres / 1000.0f);

        String headingString = String.valueOf(headingDegrees);

        String altitudeString;
        if (bMetres) {
            // The compound division narrows back to int and truncates, so 1000 ft becomes 304 m.
            finalAltitudeDisplay /= 3.28084;
            altitudeString = String.valueOf(finalAltitudeDisplay) + "m, ";
        } else {
            altitudeString = String.valueOf(finalAltitudeDisplay) + "ft, ";
        }
        String accuracyString = "accuracy " + String.valueOf(finalAccuracyDisplay) + "m";

        String strLongLetter;
        String longitudeAsString;
        {
            // The converted longitude is degrees:minutes with a leading '-' for west; the sign is
            // replaced by the W/E letter.
            String asLoc = Location.convert(finalLongitude, Location.FORMAT_MINUTES);
            if ('-' == asLoc.charAt(0)) {
                asLoc = asLoc.substring(1);
                strLongLetter = "W";
            } else {
                strLongLetter = "E";
            }
            // zero-pad the degrees to three digits
            int nsCharPos = asLoc.indexOf(':');
            // E.g. "3:12.34567" has its colon at index 1, so two zeros are added to give
            // "003:12.34567"; three-digit degrees are left as they are.
            if (nsCharPos > 0 && nsCharPos < 3) {
                String padString = "";
                while (nsCharPos < 3) {
                    ++nsCharPos;
                    padString += "0";
                }
                asLoc = padString + asLoc;
            }
            int nsDotPos = asLoc.indexOf('.');
            // Keeps three decimals of minutes: with the dot at index 6, the cut at 10 gives
            // "003:12.345". A shorter fraction is kept whole.
            if (nsDotPos >= 0) {
                nsDotPos += 4;    // 1/1000ths arc minutes
                if (asLoc.length() > nsDotPos) {
                    asLoc = asLoc.substring(0, nsDotPos);
                }
            }
            // The degree separator is replaced, and a trailing apostrophe marks minutes.
            longitudeAsString = strLongLetter + asLoc.replace(':', '\u00A4') + '\'';
        }

        String strLatLetter;
        String latitudeAsString;
        {
            // Same steps for latitude, with S/N and two-digit degrees: "5:30.1234" is padded to
            // "05:30.1234" and cut at index 9 to "05:30.123".
            String asLoc = Location.convert(finalLatitude, Location.FORMAT_MINUTES);
            if ('-' == asLoc.charAt(0)) {
                asLoc = asLoc.substring(1);
                strLatLetter = "S";
            } else {
                strLatLetter = "N";
            }
            // zero-pad the degrees to two digits
            int nsCharPos = asLoc.indexOf(':');
            if (nsCharPos > 0 && nsCharPos < 2) {
                String padString = "";
                while (nsCharPos < 2) {
                    ++nsCharPos;
                    padString += "0";
                }
                asLoc = padString + asLoc;
            }
            int nsDotPos = asLoc.indexOf('.');
            if (nsDotPos >= 0) {
                nsDotPos += 4;    // 1/1000ths arc minutes
                if (asLoc.length() > nsDotPos) {
                    asLoc = asLoc.substring(0, nsDotPos);
                }
            }
            // Replace Android's ':' separator with an SMS-compatible character
            latitudeAsString = strLatLetter + asLoc.replace(':', '\u00A4') + '\'';
        }

        // NORMAL and NULL both leave the prefix empty.
        String startText = "";
        if (SMSType.START == type) {
            startText = "START ";
        } else if (SMSType.STARTWAIT == type) {
            startText = "START-WAIT ";
        } else if (SMSType.AUTOSTARTWAIT == type) {
            startText = "AUTO START-WAIT ";
        } else if (SMSType.STOP == type) {
            startText = "STOP ";
        } else if (SMSType.AUTOSTOP == type) {
            startText = "AUTOSTOP ";
        } else if (SMSType.LOW_BATTERY == type) {
            startText = "LOW BATTERY STOP ";
        } else if (SMSType.SOS == type) {
            startText = "! SOS ! ";
        }
        // (SMSType.NORMAL == type) - leave startText empty

        String timeDetail = startText;
        // START with 65 minutes elapsed gives "START 1h5m ", while START-WAIT gives just
        // "START-WAIT ".
        if (SMSType.STARTWAIT != type &&
                SMSType.AUTOSTARTWAIT != type) {
            timeDetail += String.valueOf(hoursHoldingPattern) + "h" + String.valueOf(minutesHoldingPattern) + "m ";
        }

        smsMessage smsOut = new smsMessage();
        // Coordinates appear twice: as degrees and minutes for reading, and in the map link query
        // as five-decimal degrees joined by an encoded comma (%2C).
        smsOut.payload = timeDetail
                + batteryString + "%: "
                + distanceString + "km " + headingString + "deg " + altitudeString
                + latitudeAsString + " "
                + longitudeAsString
                + " (at " + String.valueOf(hoursFlight) + "h" + String.valueOf(minutesFlight) + "m, " + accuracyString
                + "), http://maps.google.com/maps?q="
                + String.format(Locale.UK, "%.5f", finalLatitude) + "%2C" + String.format(Locale.UK, "%.5f", finalLongitude);

        smsOut.phoneNumber = phoneNumber;

        // Only NORMAL reports with a non-zero elapsed minute count are marked, so
        // purgeOldLocationTexts may drop them. Start, stop, low-battery and SOS messages are never
        // purged.
        smsOut.supersedeWithNewer = (0 != minutesHoldingPatternTotal &&
                SMSType.NORMAL == type);

        _sendsmsmutex.lock();
        smsQueue.add(smsOut);
        _sendsmsmutex.unlock();

        if (CommsState.bDebugEnabled)
            CommsState.commsStateDebug.write("sendLocationOverSMS() add [" + smsOut.payload
                    + "] to [" + smsOut.phoneNumber + "]");
    }

    /**
     * Cancels any pending retry alarm first, so a kick replaces a scheduled retry. It then starts
     * a send only when none is in flight and the queue is non-empty, which keeps at most one
     * message outstanding.
     */
    public static void kickTextMessageQueue(TrackerService sc) {
        CommsState.CancelAlarm(CommsState.Timer.SMS_RETRY);

        _sendsmsmutex.lock();
        if (!smsInFlight && smsQueue.size() > 0) {
            sendNextTextMessageFromQueue(sc);
        }

        _sendsmsmutex.unlock();
    }

    // called inside a lock
    private static void sendNextTextMessageFromQueue(TrackerService sc) {
        int smsDestinationIndex = -1;
        smsMessage sms;
        do {
            _sendsmsmutex.lock();
            if (smsQueue.size() > 0) {
                sms = smsQueue.get(0);
            } else {
                // Bug catcher
                sms = new smsMessage();
            }
            _sendsmsmutex.unlock();

            for (int i = 0; i < maxSmsDestinations; ++i) {
                if (PhoneNumberUtils.compare(sms.phoneNumber, smsCtrl[i].phoneNumber)) {
                    smsDestinationIndex = i;
                    break;
                }
            }

            if (-1 == smsDestinationIndex) {
                // something has gone wrong or our phone number has changed
                _sendsmsmutex.lock();
                if (smsQueue.size() > 0) {
                    smsQueue.remove(0);
                }
                _sendsmsmutex.unlock();

                if (CommsState.bDebugEnabled)
                    CommsState.commsStateDebug.write("dropping message to "
                            + sms.phoneNumber + ", not from one of our destinations");
            }
            // keep going until we can send an SMS or there are none left
        } while (-1 == smsDestinationIndex && smsQueue.size() > 0);

        if (-1 != smsDestinationIndex) {
            // A true return marks the message in flight until smsSendResult; the head is not
            // removed here.
            smsInFlight = sc.sendSMS(sms.phoneNumber, sms.payload);
            if (!smsInFlight) {   // keep plugging away at it if we couldn't send another SMS
                // Send was not accepted, so retry later, waiting longer when out of service
                if (!CommsState.inService() &&
                        retrySendingSMS_secs < INITIAL_SMS_RETRY_TIMEOUT_NO_SERVICE_SECS) {
                    retrySendingSMS_secs = INITIAL_SMS_RETRY_TIMEOUT_NO_SERVICE_SECS;
                }
                // Out of service with delay 2, the alarm fires after 30 s and the next retry waits
                // 60 s; in service the delays run 2, 4, 8 s.
                CommsState.SetAlarm(CommsState.Timer.SMS_RETRY, retrySendingSMS_secs);
                retrySendingSMS_secs *= 2;
            }
        }
    }

    // Assumes that the same SMS is at the top of the queue when we are notified of
    // success or failure in sending it.
    public static void smsSendResult(CommsState.SmsResult result, String strFrom) {
        // Handles the outcome of the send in flight. The destination is found from strFrom rather
        // than from the head message, and a mismatch between the two is only logged. OK removes
        // the head, counts it, resets that destination's failure count and the retry delay, and
        // asks the state machine for the next message. FAILED_RETRY only schedules a retry. Any
        // other result retries until the destination has failed three times in a row, then
        // disables it and drops the head.
        if (CommsState.bDebugEnabled)
            CommsState.commsStateDebug.write("smsSendResult " + result + " for [" + strFrom + "], queue size was " + smsQueue.size());
        if (!smsInFlight) {
            if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("*** ERROR - none marked in flight");
        }
        // Cleared whatever its previous state, so the next kick can start a send.
        smsInFlight = false;

        smsMessage submittedSms;
        // the lock doesn't need to be held across the rest
        _sendsmsmutex.lock();
        if (smsQueue.size() > 0) {
            submittedSms = smsQueue.get(0);
        } else {
            if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("smsSendResult but empty queue");
            // Bug catcher
            submittedSms = new smsMessage();
        }
        _sendsmsmutex.unlock();

        int smsDestinationIndex = -1;
        // Formatted the same way as in RegisterNumbers, so comparisons line up with the stored
        // numbers.
        String strFromFormatted = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(strFrom));
        if (!PhoneNumberUtils.compare(strFromFormatted, submittedSms.phoneNumber)) {
            if (CommsState.bDebugEnabled)
                CommsState.commsStateDebug.write("smsSendResult but for wrong number (" +
                        strFromFormatted + " not " + submittedSms.phoneNumber + ")");
        }
        for (int i = 0; i < maxSmsDestinations; ++i) {
            if (PhoneNumberUtils.compare(strFromFormatted, smsCtrl[i].phoneNumber)) {
                smsDestinationIndex = i;
                break;
            }
        }

        if (-1 == smsDestinationIndex) {
            // Not a valid destination
            if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("ignoring, not from one of our destinations");
        } else {
            switch (result) {
                case OK:
                    ++smsNumberSent;
                    _sendsmsmutex.lock();
                    if (smsQueue.size() > 0) {
                        smsQueue.remove(0);
                    }
                    _sendsmsmutex.unlock();
                    smsCtrl[smsDestinationIndex].consecutiveGeneralFailureCount = 0;
                    retrySendingSMS_secs = INITIAL_SMS_RETRY_TIMEOUT_IN_SERVICE_SECS;

                    // send the next SMS
                    CommsState.RunStateMachine(CommsState.StateInput.SEND_NEXT_SMS_MESSAGE);
                    break;
                case FAILED_RETRY:
                    CommsState.SetAlarm(CommsState.Timer.SMS_RETRY, retrySendingSMS_secs);
                    retrySendingSMS_secs *= 2;
                    break;
                default:
                    // general failure - abandon after repeated failures
                    if (smsCtrl[smsDestinationIndex].consecutiveGeneralFailureCount >= 3) {
                        if (CommsState.bDebugEnabled)
                            CommsState.commsStateDebug.write("Disabling SMS " + (smsDestinationIndex + 1));
                        // Reached on the fourth consecutive general failure, because the count is
                        // checked before it is incremented.
                        smsCtrl[smsDestinationIndex].enabled = false;
                        CommsState.updateSmsValidity();   // Update the GUI for this change
                        // and remove this message from the queue
                        _sendsmsmutex.lock();
                        if (smsQueue.size() > 0) {
                            smsQueue.remove(0);
                        }
                        _sendsmsmutex.unlock();
                        // and go on with the next one
                        CommsState.RunStateMachine(CommsState.StateInput.SEND_NEXT_SMS_MESSAGE);
                    } else {
                        if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("fall-through to retry");

                        // Counts 0, 1 and 2 become 1, 2 and 3, each with a retry alarm at the
                        // current delay, which then doubles.
                        ++smsCtrl[smsDestinationIndex].consecutiveGeneralFailureCount;
                        CommsState.SetAlarm(CommsState.Timer.SMS_RETRY, retrySendingSMS_secs);
                        retrySendingSMS_secs *= 2;
                    }
                    break;
            }
        }   // if (-1 != smsDestinationIndex)

        // Checked after every result, including ignored ones: once a shutdown is waiting and the
        // queue has drained, the state machine is told the flush is complete.
        if (CommsState.waitingToTurnOff() && smsQueue.size() == 0) {
            if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("ending SMS_FLUSH_COMPLETE");
            CommsState.RunStateMachine(CommsState.StateInput.SMS_FLUSH_COMPLETE);
        }
    }

    /**
     * Cancels both SMS alarms and empties the queue. smsInFlight is left unchanged, so a result
     * that arrives later finds the queue empty and takes the placeholder path.
     */
    public static void stopSendingAnySMS() {
        if (CommsState.bDebugEnabled) CommsState.commsStateDebug.write("stopSendingAnySms()");

        // cancel any pending alarms
        CommsState.CancelAlarm(CommsState.Timer.SMS_UPDATE);
        CommsState.CancelAlarm(CommsState.Timer.SMS_RETRY);

        _sendsmsmutex.lock();
        smsQueue.clear();
        _sendsmsmutex.unlock();
    }

    /**
     * Removes every queued message marked supersedeWithNewer and returns true if it removed any.
     */
    public static boolean purgeOldLocationTexts() {
        boolean purged = false;
        _sendsmsmutex.lock();
        if (smsQueue.size() > 0) {
            // A head text in flight stays, as its send result removes the head of the queue
            int cp = smsInFlight ? 1 : 0;
            // cp advances only when nothing was removed, because a removal shifts the next message
            // into position cp.
            for (; cp < smsQueue.size();) {
                if (smsQueue.get(cp).supersedeWithNewer) {
                    smsQueue.remove(cp);
                    purged = true;
                } else {
                    ++cp;
                }
            }
        }
        _sendsmsmutex.unlock();
        return purged;
    }
}

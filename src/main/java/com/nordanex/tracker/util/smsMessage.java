/*
 * A queued SMS: destination, text, and whether purging may remove it.
 */
package com.nordanex.tracker.util;

public class smsMessage {
    public String phoneNumber;   // destination
    public String payload;
    boolean supersedeWithNewer;
}

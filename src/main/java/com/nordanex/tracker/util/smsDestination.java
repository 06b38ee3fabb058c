package com.nordanex.tracker.util;

public class smsDestination {
    public String phoneNumber;   // mobile number of the monitor
    public boolean enabled;
    /**
     * enabled is cleared after repeated general failures or when the number is removed.
     */
    public int consecutiveGeneralFailureCount;	// reset on a successful send
}

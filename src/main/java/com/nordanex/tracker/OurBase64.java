/*
 * Base64-encodes bytes with the platform's default flags, which wrap long output and end it with a
 * newline.
 */
package com.nordanex.tracker;

import android.util.Base64;

/**
 * Base64 for the LiveTrack24 password token. Hands on to the platform's encoder; the trailing
 * newline and padding it leaves are stripped by the caller.
 */
public class OurBase64 {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}

package com.splunk.mint;

import android.content.Context;

/**
 * Stand-in for the Splunk Mint crash reporting service, which is not served here. It keeps the
 * one call the app makes and reports nothing.
 */
public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}

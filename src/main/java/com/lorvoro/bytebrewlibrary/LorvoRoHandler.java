package com.lorvoro.bytebrewlibrary;

import android.content.Context;

import com.lorvoro.bytebrewlibrary.bytebrewads.LorvoRoAds;

/**
 * Entry point of the LorvoRo SDK that the game calls first, with the app's SDK key. Initializing
 * also starts an ads session that initAds deferred until now.
 */
public class LorvoRoHandler {
    public static volatile boolean isInitialized = false;
    private static volatile String sdkKey;

    public static synchronized void initialize(Context context, String sdkKey) {
        LorvoRoHandler.sdkKey = sdkKey;
        isInitialized = true;
        LorvoRoAds.refreshSession(context);
    }

    static String getSDKKey() {
        return sdkKey;
    }
}

/*
 * Load result callbacks; AdDownloader passes the server's no-ad reason to onAdLoadError.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface AdLoadEventListener {
    default void onAdLoaded(AdData adData) {}

    default void onAdLoadError(String error, AdData adData) {}
}

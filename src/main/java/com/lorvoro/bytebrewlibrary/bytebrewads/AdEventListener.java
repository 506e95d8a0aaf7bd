/*
 * Callbacks for a shown ad, each a no-op unless overridden.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface AdEventListener {
    default void onAdClicked(AdData adData) {}

    default void onAdCompleted(AdData adData) {}

    default void onAdDismissed(AdData adData) {}

    default void onAdError(String error, AdData adData) {}
}

/*
 * Marker type for interstitial listeners; adds nothing to AdEventListener.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface InterstitialAdEventListener extends AdEventListener {
}

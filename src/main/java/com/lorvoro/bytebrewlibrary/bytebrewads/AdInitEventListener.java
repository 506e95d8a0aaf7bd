/*
 * Result of ads initialization; both callbacks do nothing by default.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface AdInitEventListener {
    default void onAdsInitSuccess() {}

    default void onAdsInitFailure() {}
}

/*
 * AdEventListener's callbacks plus onAdRewarded, a no-op unless overridden.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface RewardedAdEventListener extends AdEventListener {
    default void onAdRewarded(AdData adData) {}
}

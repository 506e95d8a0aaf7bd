package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lorvoro.bytebrewlibrary.AdsGlue;
import com.lorvoro.bytebrewlibrary.LorvoRoHandler;
import com.unity3d.player.UnityPlayer;

/**
 * All state is static and every method is synchronized on the class. The fields are also volatile
 * because runnables posted to the main thread read them without the lock.
 */
public class LorvoRoAds {
    private static final String TAG = "LorvoRoAds";

    protected static final String ADS_API_BASE_URL = System.getProperty("lorvoro.ads.url", "https://ctrl-ads.lorvoro.io");
    protected static final String MEASUREMENT_API_BASE_URL = System.getProperty("lorvoro.stats.url", "https://ctrl-stats.lorvoro.io");

    private static volatile boolean forceInitAdsOnRefresh = false;   // If true, will auto try to init ads on calling refreshSession()
    private static volatile boolean isInitialized = false;
    private static volatile boolean isRefreshing = false;
    private static volatile boolean hasStartedInit = false;
    protected static volatile boolean showingCTRLOnlyState = false;  // True if the ad currently showing should load from the CTRL
    /**
     * Zero means no ad launch is pending. Otherwise it holds the elapsedRealtime of the last
     * launch request.
     */
    private static volatile long launchRequestedAt = 0L;
    private static final long LAUNCH_TIMEOUT_MS = 2000L;
    protected static volatile String showingAdUnitID = null;    // The ad unit ID of the ad currently showing

    private static volatile String sdkKey;     // The SDK key for the current app
    private static volatile AdInitEventListener adInitEventListener;    // The event listener for ad initialization
    private static volatile AdLoadEventListener interstitialAdLoadEventListener;    // The event listener for interstitial ad loading
    private static volatile InterstitialAdEventListener interstitialAdEventListener; // The event listener for ads that are being displayed
    private static volatile RewardedAdEventListener rewardedAdEventListener;           // The event listener for rewarded ads that are being displayed
    private static volatile AdLoadEventListener rewardedAdLoadEventListener;
    private static volatile String fallbackVideoAdUnitID = null;   // The ad unit ID of the video ad that should be loaded initially

    /**
     * Bound to the main looper so every listener callback runs on the UI thread, whatever thread
     * called in.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the Ad Event Listener of the appropriate type for the given ad unit.
     * @param adUnit The ad unit to check the type of.
     * @return The appropriate ad event listener for the ad unit type passed in.
     */
    public synchronized static AdEventListener getAppropriateAdEventListener(AdUnit adUnit) {
        if (adUnit == null) {
            return null;
        }

        // Rewarded is checked first. A unit that is neither type yields null.
        if (adUnit.isRewardedAd()) {
            return getRewardedAdEventListener();
        }

        if (adUnit.isInterstitialAd()) {
            return getInterstitialAdEventListener();
        }

        return null;
    }

    /**
     * Returns the appropriate Ad Load Event Listener for the given ad unit.
     * @param adUnit The ad unit to check the type of.
     * @return The appropriate ad load event listener for the ad unit type passed in.
     */
    public synchronized static AdLoadEventListener getAppropriateAdLoadEventListener(AdUnit adUnit) {
        if (adUnit == null) {
            return null;
        }

        // Rewarded is checked first. A unit that is neither type yields null.
        if (adUnit.isRewardedAd()) {
            return getRewardedAdLoadEventListener();
        }

        if (adUnit.isInterstitialAd()) {
            return getInterstitialAdLoadEventListener();
        }

        return null;
    }

    /**
     * Returns the ad unit ID of the fallback video ad.
     * @return The fallback video ad unit ID.
     */
    protected synchronized static String getFallbackVideoAdUnitID() {
        return fallbackVideoAdUnitID;
    }

    /**
     * Returns the InterstitialAdEventListener for the LorvoRoAds system.
     * @return The current InterstitialAdEventListener for the LorvoRoAds system.
     */
    public synchronized static InterstitialAdEventListener getInterstitialAdEventListener() {
        return interstitialAdEventListener;
    }

    /**
     * Returns the AdLoadEventListener for the LorvoRoAds system.
     * @return The current AdLoadEventListener for the LorvoRoAds system.
     */
    public synchronized static AdLoadEventListener getInterstitialAdLoadEventListener() {
        return interstitialAdLoadEventListener;
    }

    /**
     * Returns the RewardedAdEventListener for the LorvoRoAds system.
     * @return The current RewardedAdEventListener for the LorvoRoAds system.
     */
    public synchronized static RewardedAdEventListener getRewardedAdEventListener() { return rewardedAdEventListener; }

    /**
     * Returns the AdLoadEventListener for the LorvoRoAds system.
     * @return The current AdLoadEventListener for the LorvoRoAds system.
     */
    public synchronized static AdLoadEventListener getRewardedAdLoadEventListener() { return rewardedAdLoadEventListener; }

    /**
     * Returns the SDK Key for the LorvoRoAds system.
     * @return The SDK Key for the LorvoRoAds system.
     */
    protected synchronized static String getSDKKey() {
        return sdkKey;
    }

    /**
     * Initializes the LorvoRoAds system without passing an AdInitEventListener.
     */
    public synchronized static void initAds(Context context) {
        initAds(context, null);
    }

    /**
     * Returns whether an ad is currently showing. Also returns true for up to two seconds after
     * an ad activity launch was requested.
     */
    public synchronized static boolean isAdShowing() {
        if (VideoAdActivity.isShowing()) return true;
        if (launchRequestedAt == 0L) return false;
        // A launch counts as showing for LAUNCH_TIMEOUT_MS after it was requested, which covers
        // the gap before VideoAdActivity reports itself as showing. For example, a launch at
        // elapsedRealtime 10000 still blocks a second show at 11999 but not at 12000.
        // elapsedRealtime is monotonic, so changes to the wall clock cannot stretch or cut the
        // window.
        return SystemClock.elapsedRealtime() - launchRequestedAt < LAUNCH_TIMEOUT_MS;
    }

    /**
     * Clears the launch timer.
     */
    protected synchronized static void clearAdActivityLaunchTimer() {
        // After a reset, isAdShowing depends only on VideoAdActivity.
        launchRequestedAt = 0L;
    }

    /**
     * Returns whether the LorvoRoAds system has been initialized.
     * @return True if the LorvoRoAds system has been initialized, false otherwise.
     */
    public synchronized static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Refreshes the app session.
     */
    public synchronized static void refreshSession(Context context) {
    try {
        // If refresh session was called, but we haven't initialized, and it should be auto run on refresh, run init
        if (!isInitialized) {
            // Runs only when initAds was deferred earlier and no session start is already pending.
            // The hasStartedInit check keeps a second dispatch from overlapping the first.
            if (forceInitAdsOnRefresh && !hasStartedInit) {
                // The deferral flag is cleared before the attempt, so an initAds that defers again
                // sets it anew.
                forceInitAdsOnRefresh = false;
                initAds(context);
            }

            return;
        }

        // Set refreshing state
        isRefreshing = true;

        // Get ad cache manager
        AdCacheManager adCacheManager = AdCacheManager.getInstance();
        if (adCacheManager != null) {
            // Update app session
            LorvoRoAdsInitializer.getInstance().dispatchStartAdsSession(adCacheManager.getAppContext());
        }
    } catch (Exception ex) {
        failInit();
    }
    }

    /**
     * Initializes the LorvoRoAds system with the given AdInitEventListener.
     * @param adInitEventListener The AdInitEventListener to use for ad initialization events.
     */
    public synchronized static void initAds(Context context, AdInitEventListener adInitEventListener) {
    try {
        // Set our int event listener
        if (adInitEventListener == null) {
            if (LorvoRoAds.adInitEventListener == null) {
                Log.w(TAG, "Initializing the LorvoRo Ads system without setting an AdInitEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                adInitEventListener = new AdInitEventListener() {};
            } else {
                adInitEventListener = LorvoRoAds.adInitEventListener;
            }
        }
        // Stored before the LorvoRoHandler check so that a deferred init, which later calls
        // initAds(context) with a null listener, still reuses the listener given here.
        LorvoRoAds.adInitEventListener = adInitEventListener;

        // Ensure LorvoRo is initialized first
        if (!LorvoRoHandler.isInitialized) {
            Log.w(TAG, "LorvoRo must be initialized before initializing Ads system. Will start Ads once LorvoRo initializes.");
            // Defers init: refreshSession starts it once LorvoRo is initialized.
            forceInitAdsOnRefresh = true;
            return;
        }

        // If startInit has already been called before, abort
        if (isInitialized || hasStartedInit) {
            Log.w(TAG, "Already called startInit! Only call startInit once.");
            return;
        }

        // Set the sdk key
        sdkKey = AdsGlue.getSDKKey();

        LorvoRoAdsInitializer.getInstance().dispatchStartAdsSession(context);
        // Set only after the dispatch returns, so if the dispatch throws the flag stays false and
        // failInit leaves initAds callable again. isInitialized is set later, only by tryInit.
        hasStartedInit = true;
    } catch (Exception ex) {
        Log.e(TAG, "Error initializing ads! " + ex.getMessage());
        failInit();
    }
    }

    /**
     * Clears the state of the ad currently showing.
     */
    protected synchronized static void reportAdDismissed() {
        showingAdUnitID = null;
        showingCTRLOnlyState = false;
    }

    /**
     * Sets the fallback video ad unit ID.
     * @param adUnitID The ad unit ID.
     */
    protected synchronized static void setFallbackVideoAdUnitID(String adUnitID) {
        fallbackVideoAdUnitID = adUnitID;
    }

    /**
     * Sets the AdInitEventListener for the LorvoRoAds system.
     * @param newAdInitEventListener The new AdInitEventListener to use.
     */
    public synchronized static void setAdInitEventListener(AdInitEventListener newAdInitEventListener) {
        adInitEventListener = newAdInitEventListener;
    }

    /**
     * Returns whether a cross promo ad is currently loaded from the cache
     * @param adUnitID the ad unit ID to load
     * @param isCTRLOnly whether the ad should load from the CTRL instead of the cache
     */
    public synchronized static boolean isCrossPromoAdLoaded(String adUnitID, boolean isCTRLOnly) {
        // Before init this reports false instead of touching the cache.
        if (!isInitialized || AdCacheManager.getInstance() == null) {
            return false;
        }

        return AdCacheManager.getInstance().hasAdUnit(adUnitID, isCTRLOnly);
    }

    /**
     * Returns whether a cross promo ad is currently loaded from the cache.
     * @param adUnitID The ad unit ID to load.
     * @return Returns whether a cross promo ad is currently loaded from the cache.
     */
    public synchronized static boolean isCrossPromoAdLoaded(String adUnitID) {
        return isCrossPromoAdLoaded(adUnitID, false);
    }

    /**
     * Sets the InterstitialAdEventListener for the LorvoRoAds system.
     * @param newInterstitialAdEventListener The new InterstitialAdEventListener to use.
     */
    public synchronized static void setInterstitialAdEventListener(InterstitialAdEventListener newInterstitialAdEventListener) {
        interstitialAdEventListener = newInterstitialAdEventListener;
    }

    /**
     * Sets the AdLoadEventListener for the LorvoRoAds system.
     * @param newAdLoadEventListener The new AdLoadEventListener to use.
     */
    public synchronized static void setInterstitialAdLoadEventListener(AdLoadEventListener newAdLoadEventListener) {
        interstitialAdLoadEventListener = newAdLoadEventListener;
    }

    /**
     * Sets the RewardedAdEventListener for the LorvoRoAds system.
     * @param newRewardedAdEventListener The new RewardedAdEventListener to use.
     */
    public synchronized static void setRewardedAdEventListener(RewardedAdEventListener newRewardedAdEventListener) { rewardedAdEventListener = newRewardedAdEventListener; }

    /**
     * Sets the AdLoadEventListener the LorvoRoAds system.
     * @param newAdLoadEventListener The new AdLoadEventListener to use.
     */
    public synchronized static void setRewardedAdLoadEventListener(AdLoadEventListener newAdLoadEventListener) { rewardedAdLoadEventListener = newAdLoadEventListener; }

    /**
     * Attempts to load a new interstitial Cross Promo ad from the server.
     * @param adUnitID The ad unit ID to load.
     */
    public synchronized static void loadInterstitialCrossPromoAd(String adUnitID) {
        loadInterstitialCrossPromoAd(null, adUnitID,false);
    }

    /**
     * Loads the desired cross promo ad.
     * @param adUnitID The ad unit ID to load.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     */
    public synchronized static void loadInterstitialCrossPromoAd(String adUnitID, boolean isCTRLOnly) {
        loadInterstitialCrossPromoAd(null, adUnitID, isCTRLOnly);
    }

    /**
     * Attempts to load a new rewarded Cross Promo ad from the server.
     * @param adUnitID The ad unit ID to load.
     */
    public synchronized static void loadRewardedCrossPromoAd(String adUnitID) {
        loadRewardedCrossPromoAd(null, adUnitID,false);
    }

    /**
     * Loads the desired cross promo ad.
     * @param adUnitID The ad unit ID to load.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     */
    public synchronized static void loadRewardedCrossPromoAd(String adUnitID, boolean isCTRLOnly) {
        loadRewardedCrossPromoAd(null, adUnitID, isCTRLOnly);
    }

    /**
     * Shows the desired interstitial cross promo ad.
     * @param adUnitID The ad unit ID to show.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID) {
        showInterstitialCrossPromoAd(adUnitID, false, null, null);
    }

    /**
     * Shows the desired interstitial cross promo ad.
     * @param adUnitID The ad unit ID to show.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean isCTRLOnly) {
        showInterstitialCrossPromoAd(adUnitID, isCTRLOnly, null, null);
    }

    /**
     * Shows the desired rewarded cross promo ad.
     * @param adUnitID The ad unit ID to show.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID) {
        showRewardedCrossPromoAd(adUnitID, false, null, null);
    }

    /**
     * Shows the desired rewarded cross promo ad.
     * @param adUnitID The ad unit ID to show.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean isCTRLOnly) {
        showRewardedCrossPromoAd(adUnitID, isCTRLOnly, null, null);
    }

    /**
     * Shows the desired interstitial cross promo ad.
     * @param adUnitID The ad unit ID to show.
     * @param context The context to start the ad from. If null, the cached app context will be used.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, Context context) {
        showInterstitialCrossPromoAd(adUnitID, false,  context, null);
    }

    /**
     * Shows the desired cross promo ad.
     * @param adUnitID The ad unit ID to show.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     * @param context The context to start the ad from. If null, the cached app context will be used.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean isCTRLOnly, Context context) {
        showInterstitialCrossPromoAd(adUnitID, isCTRLOnly, context, null);
    }

    /**
     * Shows the desired rewarded cross promo ad.
     * @param adUnitID The ad unit ID to show.
     * @param context The context to start the ad from. If null, the cached app context will be used.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID, Context context) {
        showRewardedCrossPromoAd(adUnitID, false,  context, null);
    }

    /**
     * Shows the desired cross promo ad.
     * @param adUnitID The ad unit ID to show.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     * @param context The context to start the ad from. If null, the cached app context will be used.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean isCTRLOnly, Context context) {
        showRewardedCrossPromoAd(adUnitID, isCTRLOnly, context, null);
    }

    /**
     * Shows the desired interstitial ad.
     * @param adUnitID The ad unit ID to show.
     * @param interstitialAdEventListener The ad event listener to use for ad events.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, InterstitialAdEventListener interstitialAdEventListener) {
        showInterstitialCrossPromoAd(adUnitID, false, null, interstitialAdEventListener);
    }

    /**
     * Shows the desired rewarded ad.
     * @param adUnitID The ad unit ID to show.
     * @param rewardedAdEventListener The ad event listener to use for ad events.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID, RewardedAdEventListener rewardedAdEventListener) {
        showRewardedCrossPromoAd(adUnitID, false, null, rewardedAdEventListener);
    }

    /**
     * Shows the desired interstitial ad.
     * @param adUnitID The ad unit ID to show.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     * @param interstitialAdEventListener The ad event listener to use for ad events.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean isCTRLOnly, InterstitialAdEventListener interstitialAdEventListener) {
        showInterstitialCrossPromoAd(adUnitID, isCTRLOnly, null, interstitialAdEventListener);
    }

    /**
     * Shows the desired rewarded ad.
     * @param adUnitID The ad unit ID to show.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     * @param rewardedAdEventListener The ad event listener to use for ad events.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean isCTRLOnly, RewardedAdEventListener rewardedAdEventListener) {
        showRewardedCrossPromoAd(adUnitID, isCTRLOnly, null, rewardedAdEventListener);
    }

    /**
     * Displays an interstitial ad.
     * @param adUnitID The ad unit ID to show.
     * @param context The context to start the ad from. If null, the cached app context will be used.
     * @param interstitialAdEventListener The ad event listener to use for ad events.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean isCTRLOnly, Context context, InterstitialAdEventListener interstitialAdEventListener) {
    try {
        // If not initialized, abort
        if (!isInitialized) {
            Log.w(TAG, "Tried to show an ad before initialization! Aborting. Please call init(Context) first.");
            return;
        }

        // If already displaying an ad, abort
        if (isAdShowing()) {
            // If the ad is actually showing, abort with warning
            Log.w(TAG, "Tried to show an ad while an ad was already showing.");
            return;
        }

        // A null context falls back to the application context cached by AdCacheManager, which is
        // not an Activity.
        if (context == null) {
            context = AdCacheManager.getInstance().getAppContext();
            if (context == null) {
                Log.w(TAG, "Improper context was likely supplied on init. Cannot show ad.");
                return;
            }
        }

        // If the adEventListener is null, warn that it should probably be set
        final AdEventListener listener;
        if (interstitialAdEventListener == null) {
            if (LorvoRoAds.interstitialAdEventListener == null) {
                Log.w(TAG, "Showing an ad without setting an AdEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                interstitialAdEventListener = new InterstitialAdEventListener() {};
                listener = interstitialAdEventListener;
            } else {
                interstitialAdEventListener = LorvoRoAds.interstitialAdEventListener;
                listener = interstitialAdEventListener;
            }
        } else {
            listener = interstitialAdEventListener;
        }

        AdCacheManager adCacheManager = AdCacheManager.getInstance(context);

        // Ensure we have the ad loaded into our cache
        AdUnit adUnit = adCacheManager.getAdUnit(adUnitID, isCTRLOnly);
        if (adUnit == null) {
            // The error goes to the listener resolved for this call even though it was not stored
            // globally.
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onAdError("No ad available to display. Did you load one?", null);
                }
            });
            return;
        }

        // Refresh display orientation
        adCacheManager.refreshOrientation();

        // Store the ad event listener for future use
        LorvoRoAds.interstitialAdEventListener = interstitialAdEventListener;

        // Store the current ad unit ID in the cache
        showingAdUnitID = adUnitID;
        showingCTRLOnlyState = isCTRLOnly;

        // Prefer the current Unity activity when available
        Context launchContext = context;
        // When a Unity activity is available, the ad opens from it in the game's task, and no
        // new-task flag is needed.
        if (UnityPlayer.currentActivity != null) {
            launchContext = UnityPlayer.currentActivity;
        }
        Intent adActivityIntent = new Intent(launchContext, VideoAdActivity.class);
        // Starting an activity from a non-Activity context, such as the cached app context,
        // requires FLAG_ACTIVITY_NEW_TASK or Android throws. An Activity context launches into its
        // own task without it.
        if (!(launchContext instanceof Activity)) {
            adActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Stamped just before startActivity so a second show call made during the launch gap is
        // refused by isAdShowing. The catch block clears it, so a failed launch does not block
        // shows for the full timeout.
        launchRequestedAt = SystemClock.elapsedRealtime();
        launchContext.startActivity(adActivityIntent);
    } catch (Exception ex) {
        Log.e(TAG, "Error showing ad! " + ex.getMessage());
        clearAdActivityLaunchTimer();
        // Errors are reported to the global listener. AdData is attached only if the unit is still
        // in the cache.
        mainHandler.post(() -> {
            if (LorvoRoAds.interstitialAdEventListener != null) {
                AdUnit adUnit = AdCacheManager.getInstance().getAdUnit(adUnitID, isCTRLOnly);
                AdData adData = adUnit == null ? null : new AdData(adUnit);
                LorvoRoAds.interstitialAdEventListener.onAdError("Error showing ad! " + ex.getMessage(), adData);
            }
        });
    }
    }

    /**
     * Displays a rewarded ad.
     * @param adUnitID The ad unit ID to show.
     * @param context The context to start the ad from. If null, the cached app context will be used.
     * @param rewardedAdEventListener The ad event listener to use for ad events.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean isCTRLOnly, Context context, RewardedAdEventListener rewardedAdEventListener) {
    try {
        // If not initialized, abort
        if (!isInitialized) {
            Log.w(TAG, "Tried to show an ad before initialization! Aborting. Please call init(Context) first.");
            return;
        }

        // If already displaying an ad, abort
        if (isAdShowing()) {
            // If the ad is actually showing, abort with warning
            Log.w(TAG, "Tried to show an ad while an ad was already showing.");
            return;
        }

        // A null context falls back to the application context cached by AdCacheManager, which is
        // not an Activity.
        if (context == null) {
            context = AdCacheManager.getInstance().getAppContext();
            if (context == null) {
                Log.w(TAG, "Improper context was likely supplied on init. Cannot show ad.");
                return;
            }
        }

        // If the adEventListener is null, warn that it should probably be set
        final AdEventListener listener;
        if (rewardedAdEventListener == null) {
            if (LorvoRoAds.rewardedAdEventListener == null) {
                Log.w(TAG, "Showing an ad without setting an AdEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                rewardedAdEventListener = new RewardedAdEventListener() {};
                listener = rewardedAdEventListener;
            } else {
                rewardedAdEventListener = LorvoRoAds.rewardedAdEventListener;
                listener = rewardedAdEventListener;
            }
        } else {
            listener = rewardedAdEventListener;
        }

        AdCacheManager adCacheManager = AdCacheManager.getInstance(context);

        // Ensure we have the ad loaded into our cache
        AdUnit adUnit = adCacheManager.getAdUnit(adUnitID, isCTRLOnly);
        if (adUnit == null) {
            // The error goes to the listener resolved for this call even though it was not stored
            // globally.
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onAdError("No ad available to display. Did you load one?", null);
                }
            });
            return;
        }

        // Refresh display orientation
        adCacheManager.refreshOrientation();

        // Store the ad event listener for future use
        LorvoRoAds.rewardedAdEventListener = rewardedAdEventListener;

        // Store the current ad unit ID in the cache
        showingAdUnitID = adUnitID;
        showingCTRLOnlyState = isCTRLOnly;

        // Prefer the current Unity activity when available
        Context launchContext = context;
        // When a Unity activity is available, the ad opens from it in the game's task, and no
        // new-task flag is needed.
        if (UnityPlayer.currentActivity != null) {
            launchContext = UnityPlayer.currentActivity;
        }
        Intent adActivityIntent = new Intent(launchContext, VideoAdActivity.class);
        // Starting an activity from a non-Activity context, such as the cached app context,
        // requires FLAG_ACTIVITY_NEW_TASK or Android throws. An Activity context launches into its
        // own task without it.
        if (!(launchContext instanceof Activity)) {
            adActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        launchRequestedAt = SystemClock.elapsedRealtime();
        launchContext.startActivity(adActivityIntent);
    } catch (Exception ex) {
        Log.e(TAG, "Error showing ad! " + ex.getMessage());
        clearAdActivityLaunchTimer();
        // Errors are reported to the global listener. AdData is attached only if the unit is still
        // in the cache.
        mainHandler.post(() -> {
            if (LorvoRoAds.rewardedAdEventListener != null) {
                AdUnit adUnit = AdCacheManager.getInstance().getAdUnit(adUnitID, isCTRLOnly);
                AdData adData = adUnit == null ? null : new AdData(adUnit);
                LorvoRoAds.rewardedAdEventListener.onAdError("Error showing ad! " + ex.getMessage(), adData);
            }
        });
    }
    }

    /**
     * Begins a load for the given ads.
     * @param adUnitID The ad unit ID to load.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     */
    public synchronized static void loadInterstitialCrossPromoAd(AdLoadEventListener adLoadEventListener, String adUnitID, boolean isCTRLOnly) {
    try {
        // If not initialized, abort
        if (!isInitialized) {
            Log.w(TAG, "Tried to load an ad before initialization! Aborting. Please call init(Context) first.");
            return;
        }

        // If the listener is null, create a dummy version and warn
        if (adLoadEventListener == null) {
            if (LorvoRoAds.interstitialAdLoadEventListener == null) {
                Log.w(TAG, "Loading an ad without setting an AdLoadEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                adLoadEventListener = new AdLoadEventListener() {};
            } else {
                adLoadEventListener = LorvoRoAds.interstitialAdLoadEventListener;
            }
        }

        // Set the current ad load listener
        LorvoRoAds.interstitialAdLoadEventListener = adLoadEventListener;
        // The most recent load of either type sets the fallback ID, so the last load wins.
        LorvoRoAds.fallbackVideoAdUnitID = adUnitID;

        AdCacheManager adCacheManager = AdCacheManager.getInstance();
        if (adCacheManager != null) {
            // Dispatch ad load request
            adCacheManager.loadAdToCache(adUnitID, AdUnit.INTERSTITIAL_STRING, isCTRLOnly);
        }
    } catch (Exception ex) {
        Log.e(TAG, "Error loading ad! " + ex.getMessage());
        mainHandler.post(() -> {
            if (interstitialAdLoadEventListener != null) {
                // No AdUnit exists for a failed load, so AdData is built from the ID alone.
                interstitialAdLoadEventListener.onAdLoadError("Error loading ad! " + ex.getMessage(), new AdData(adUnitID));
            }
        });
    }
    }

    /**
     * Begins a load for the given ads.
     * @param adUnitID The ad unit ID to load.
     * @param isCTRLOnly Whether the ad server should reply with a CTRL when queried or check cache.
     */
    public synchronized static void loadRewardedCrossPromoAd(AdLoadEventListener adLoadEventListener, String adUnitID, boolean isCTRLOnly) {
    try {
        // If not initialized, abort
        if (!isInitialized) {
            Log.w(TAG, "Tried to load an ad before initialization! Aborting. Please call init(Context) first.");
            return;
        }

        // If the listener is null, create a dummy version and warn
        if (adLoadEventListener == null) {
            if (LorvoRoAds.rewardedAdLoadEventListener == null) {
                Log.w(TAG, "Loading an ad without setting an AdLoadEventListener. This is fine, but you may want to set one. Using an empty one for now.");
                adLoadEventListener = new AdLoadEventListener() {};
            } else {
                adLoadEventListener = LorvoRoAds.rewardedAdLoadEventListener;
            }
        }

        // Set the current ad load listener
        LorvoRoAds.rewardedAdLoadEventListener = adLoadEventListener;
        // The most recent load of either type sets the fallback ID, so the last load wins.
        LorvoRoAds.fallbackVideoAdUnitID = adUnitID;

        AdCacheManager adCacheManager = AdCacheManager.getInstance();
        if (adCacheManager != null) {
            adCacheManager.loadAdToCache(adUnitID, AdUnit.REWARDED_STRING, isCTRLOnly);
        }
    } catch (Exception ex) {
        Log.e(TAG, "Error loading ad! " + ex.getMessage());
        mainHandler.post(() -> {
            if (rewardedAdLoadEventListener != null) {
                // No AdUnit exists for a failed load, so AdData is built from the ID alone.
                rewardedAdLoadEventListener.onAdLoadError("Error loading ad! " + ex.getMessage(), new AdData(adUnitID));
            }
        });
    }
    }

    /**
     * Flushes all ads downloaded to the local cache.
     */
    public synchronized static void flushAllAds() {
        // Before init this does nothing.
        if (!isInitialized || AdCacheManager.getInstance() == null) {
            return;
        }

        // Flush all of the ads stored in the local ad cache
        AdCacheManager.getInstance().hardFlushAllAds();
    }

    /**
     * Marks the LorvoRoAds system as not initialized and notifies the AdInitEventListener of the failure.
     */
    protected synchronized static void failInit() {
    try {
        // A failure while refreshing ends the session that was already running.
        if (isInitialized && isRefreshing) {
            isRefreshing = false;
            Log.e(TAG, "LorvoRo Ads Failed to Refresh Session, session terminated. Please re-initialize.");
        }

        // Both flags are reset so initAds can run the full start sequence again after a failure.
        hasStartedInit = false;
        isInitialized = false;

        // Callbacks are posted to the main looper, so listener code runs on the UI thread after
        // this synchronized method has returned.
        mainHandler.post(() -> {
            if (adInitEventListener != null) {
                // Fire callback indicating failed ad startup
                adInitEventListener.onAdsInitFailure();
            }
        });
    } catch (Exception ex) {
        Log.e(TAG, "Ads failed to initialize! " + ex.getMessage());
    }
    }

    /**
     * Method that is called when the start refresh request is successful.
     * @param context The context running ads.
     */
    protected synchronized static void tryInit(Context context) {
    try {
        // If already initialized, abort
        if (isInitialized) {
            // A success while already initialized is the reply to refreshSession, not a second
            // init.
            if (isRefreshing) {
                Log.i(TAG, "LorvoRo Ads Session Refreshed");
                isRefreshing = false;
            } else {
                Log.w(TAG, "Already initialized! Only call init once.");
            }

            return;
        }

        // If the cache manager has been initialized successfully, finish init successfully
        if (AdCacheManager.getInstance(context) != null) {
            isInitialized = true;
            Log.i(TAG, "LorvoRo Ads Initialized");

            mainHandler.post(() -> {
                if (adInitEventListener != null) {
                    // Fire callback indicating successful ad init
                    adInitEventListener.onAdsInitSuccess();
                }
            });
        }
    } catch (Exception ex) {
        Log.e(TAG, "Error initializing ads! " + ex.getMessage());
        failInit();
    }
    }
}

/*
 * Fetches ad units on a pool of eight worker threads and keeps them, keyed by AdUnit cache key,
 * until they are consumed or flushed. loadAdToCache is the entry point: a cached unit is reported
 * at once through onAdLoaded. Otherwise preloadAdsIfNeeded marks the key in-flight and submits a
 * task that builds a request body with AdsGlue and downloads through AdDownloader. The task then
 * stores the unit and posts the load result or error to the listener chosen by LorvoRoAds on the
 * main thread. hardFlushAllAds swaps in a new pool and bumps generation, so tasks begun before it
 * drop their results. processHtmlTemplate fills a unit's HTML template with its fields.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Process-wide cache holding at most one AdUnit per cache key (ad unit ID plus CTRL-only flag). The
 * map and the in-flight set are only touched while holding lock.
 */
class AdCacheManager {
    private static final String TAG = "AdCacheManager";
    /**
     * Created by the first getInstance(Context) call with a non-null context; getInstance()
     * returns null until then, and later contexts are ignored.
     */
    private static AdCacheManager instance;

    private static final int MAX_AD_FETCH_REQ_TRIES = 1;

    private static final long CACHE_FAIL_RETRY_INTERVAL_MS = 250;
    private final Object lock = new Object();

    private final HashMap<String, AdUnit> adUnits;
    private final HashSet<String> inFlightAdRequests;

    // Snapshot of orientation used for fetching/cached ads
    private volatile String currentOrientation;
    /**
     * Bumped by hardFlushAllAds. Each task captures it at submit time and drops its ad if it has
     * changed: a task submitted at 0 that finishes after a flush made it 1 stores nothing.
     */
    private volatile int generation = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context appContext;
    private final AdDownloader adDownloader;
    /**
     * Set to null only inside hardFlushAllAds while the old pool shuts down; preloadAdsIfNeeded
     * reads it under lock and gives up on null.
     */
    private volatile ExecutorService executor; // Class-level for shared access

    private AdCacheManager(Context context) {
        // Keeping the application context rather than the given one ties no activity to this
        // process-wide object.
        appContext = context.getApplicationContext();
        adDownloader = new AdDownloader();
        executor = Executors.newFixedThreadPool(8);
        adUnits = new HashMap<>();
        inFlightAdRequests = new HashSet<>();

        // Initialize orientation snapshot once at creation
        currentOrientation = getCurrentOrientationSimple();
    }

    public static synchronized AdCacheManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new AdCacheManager(context);
        }

        return instance;
    }

    public static synchronized AdCacheManager getInstance() {
        return instance;
    }

    private void addVerifiedAdUnitToCache(AdUnit adUnit) {
        synchronized (lock) {
            // put replaces any unit already stored under the same key. The unit is stored before
            // the listener is told, so an onAdLoaded handler can consume it at once.
            adUnits.put(adUnit.getCacheKey(), adUnit);
        }

        mainHandler.post(() -> {
            AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnit);

            if (listener != null) {
                listener.onAdLoaded(new AdData(adUnit));
            }
        });
    }

    private void completeInFlightRequest(String cacheKey) {
        synchronized (lock) {
            inFlightAdRequests.remove(cacheKey);
        }
    }

    private void flushInFlightRequests() {
        synchronized (lock) {
            inFlightAdRequests.clear();
        }
    }

    private boolean isRequestInFlight(String cacheKey) {
        synchronized (lock) {
            return inFlightAdRequests.contains(cacheKey);
        }
    }

    /**
     * "&" is replaced first so later entities are not escaped twice: "<" becomes "&lt;", not
     * "&amp;lt;". Null becomes "".
     */
    private static String htmlEscape(String s) {
        if (s == null) {
            return "";
        }

        return s
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    private void preloadAdsIfNeeded(String adUnitID, String adType, boolean isCTRLOnly) {
        String cacheKey = AdUnit.getCacheKeyStatic(adUnitID, isCTRLOnly);

        // Prevent duplicate fetches for a cache key that is already in-flight
        if (isRequestInFlight(cacheKey)) {
            return;
        }

        // Check if the ad is already in cache
        if (hasAdUnit(adUnitID, isCTRLOnly)) {
            // A cached unit returns here with no callback; loadAdToCache reports cached units
            // itself before calling this.
            return;
        }

        // Checks and marks the key in one step, so of two nearly simultaneous loads only one fetches
        if (!startInFlightRequest(cacheKey)) {
            return;
        }

        // Keep a local reference to avoid future changes cause NullPointerException
        ExecutorService localExecutor;

        synchronized (lock) {
            localExecutor = executor;
        }

        // Check for shutdown before submitting new tasks
        if (localExecutor == null || localExecutor.isShutdown()) {
            Log.e(TAG, "Executor is shutdown, cannot submit preload task");

            // Without releasing the marker the key would stay in-flight, and every later load for
            // it would return without fetching.
            completeInFlightRequest(cacheKey);

            return;
        }

        int localGeneration;

        synchronized (lock) {
            // The task compares this value with generation when its download finishes.
            localGeneration = generation;
        }

        try {
            localExecutor.submit(() -> {
                try {
                    // Runs on a worker thread and reads currentOrientation when the task starts,
                    // not when it was submitted.
                    JSONObject jsonBody = AdsGlue.getCrossPromoAdRequestBody(
                        adUnitID,
                        adType,
                        currentOrientation,
                        isCTRLOnly
                    );

                    // Pre-loading check to avoid redundant loads
                    if (
                        !Thread.currentThread().isInterrupted() &&
                            !hasAdUnit(adUnitID, isCTRLOnly)
                    ) {
                        AdUnit adUnit = adDownloader.fetchAndCacheAdUnit(currentOrientation, jsonBody);
                        // Called whether or not the download succeeded; true means a no-ad reason
                        // was already reported, so no load error is posted below.
                        boolean noAdReasonReported = AdDownloader.checkAndClearFlags(adUnitID, isCTRLOnly);

                        if (adUnit != null) {
                            // Ensure we never add stale data (e.g., after hardFlushAllAds())
                            synchronized (lock) {
                                if (localGeneration != generation) {
                                    // This instance was replaced/shutdown, ignore result
                                    return;
                                }
                            }

                            // Ad successfully cached
                            addVerifiedAdUnitToCache(adUnit);

                            return;
                        }

                        if (!noAdReasonReported) {
                            Log.e(TAG, "Error loading ad! Failed to load and cache ad unit.");

                            mainHandler.post(() -> {
                                // A bare AdUnit built from the ID, type and flag is enough to pick
                                // the listener and fill AdData.
                                AdUnit rawAdUnit = new AdUnit(adUnitID, adType, isCTRLOnly);
                                AdLoadEventListener loadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(rawAdUnit);

                                if (loadEventListener != null) {
                                    loadEventListener.onAdLoadError(
                                        "Error loading ad! Failed to load and cache ad unit.",
                                        new AdData(rawAdUnit)
                                    );
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A failure while building the body or downloading reports a load error with a
                    // message different from the null-result case.
                    Log.e(TAG, "Error loading ad! Ad loading execution failure.", e);

                    mainHandler.post(() -> {
                        AdUnit rawAdUnit = new AdUnit(adUnitID, adType, isCTRLOnly);
                        AdLoadEventListener loadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(rawAdUnit);

                        if (loadEventListener != null) {
                            loadEventListener.onAdLoadError(
                                "Error loading ad! Ad loading execution failure.",
                                new AdData(rawAdUnit)
                            );
                        }
                    });
                } finally {
                    // Releases the marker on every path, including the early return for a stale
                    // generation.
                    completeInFlightRequest(cacheKey);
                }
            });
        } catch (RejectedExecutionException e) {
            // Happens when the pool shut down between the isShutdown check and submit.
            Log.e(TAG, "Preloading task rejected because executor is shut down.", e);

            completeInFlightRequest(cacheKey);
        }
    }

    private boolean startInFlightRequest(String cacheKey) {
        synchronized (lock) {
            // add returns false when the key is already present, so only one caller gets true.
            return inFlightAdRequests.add(cacheKey);
        }
    }

    /**
     * Clears all currently cached ads and in-flight request markers.
     */
    public void flushAllAds() {
        synchronized (lock) {
            adUnits.clear();
            // flushInFlightRequests takes the same lock again, which Java allows on the holding
            // thread. Clearing the markers lets the next load for a key fetch again even while an
            // older task is still running.
            flushInFlightRequests();
        }
    }

    /**
     * Shuts down the executor, waiting up to two seconds for running tasks.
     */
    public void shutdown() {
        if (executor != null) {
            // Unlike in hardFlushAllAds, the executor is neither replaced nor nulled and
            // generation is unchanged. Later preloads therefore see isShutdown, log and release
            // their key, and no fetch runs until hardFlushAllAds installs a new pool.
            executor.shutdownNow();

            try {
                // The result is ignored: the call blocks for at most two seconds and returns
                // whether or not the tasks ended.
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Gets the app context to use for resources and file I/O.
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * Gets current orientation as a simple "landscape" or "portrait" value.
     */
    public synchronized String getCurrentOrientationSimple() {
        if (appContext == null) {
            return "portrait";
        }
        // Only ORIENTATION_LANDSCAPE gives "landscape"; undefined or square configurations count
        // as portrait.
        final int orientation = appContext.getResources().getConfiguration().orientation;

        return orientation == Configuration.ORIENTATION_LANDSCAPE
            ? "landscape"
            : "portrait";
    }

    /**
     * Gets the simple value of the current orientation as
     * "portrait", "landscape", "reverse-portrait", or "reverse-landscape."
     */
    public synchronized String getCurrentOrientationDetailed() {
        if (appContext == null) {
            return "portrait";
        }

        int rotation = getRotation();

        int orientation = appContext.getResources().getConfiguration().orientation;

        // Detect whether the rotation matches the configured orientation (device's natural orientation is portrait)
        final boolean rotationMatchesOrientation =
            (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                (orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));

        // If it matches, follow rotation exactly
        if (rotationMatchesOrientation) {
            // Example: portrait configuration with ROTATION_180 gives "reverse-portrait"; landscape
            // configuration with ROTATION_0 gives "landscape".
            if (rotation == Surface.ROTATION_0) return "portrait";
            if (rotation == Surface.ROTATION_90) return "landscape";
            if (rotation == Surface.ROTATION_180) return "reverse-portrait";
            if (rotation == Surface.ROTATION_270) return "reverse-landscape";
        } else {
            // Otherwise the natural orientation is landscape, so shift the mapping
            if (rotation == Surface.ROTATION_0) return "landscape";
            if (rotation == Surface.ROTATION_90) return "portrait";
            if (rotation == Surface.ROTATION_180) return "reverse-landscape";
            if (rotation == Surface.ROTATION_270) return "reverse-portrait";
        }

        // Reached only when rotation is none of the four Surface rotations.
        return "portrait";
    }

    /**
     * Gets the rotation value of the current orientation.
     */
    private int getRotation() {
        // ROTATION_0 is returned on any failure or when no default display exists, so the result
        // then follows the configured orientation.
        int rotation = Surface.ROTATION_0;

        try {
            DisplayManager dm = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
            Display display = (dm != null) ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;

            if (display != null) {
                rotation = display.getRotation();
            }
        } catch (Throwable t) {
            // Fall back to the default rotation
        }

        return rotation;
    }

    public void hardFlushAllAds() {
        // Built before taking the lock so the swap below stays short and a pool is ready to
        // install.
        ExecutorService newExecutor = Executors.newFixedThreadPool(8);
        ExecutorService toShutdown;

        synchronized (lock) {
            toShutdown = executor;

            executor = null;
            // Bumping generation makes tasks from the old pool drop their results even if they
            // outlive the two-second wait.
            generation++;
        }

        // shutdownNow interrupts running fetch tasks, and the wait blocks the caller for up to two
        // seconds.
        if (toShutdown != null && !toShutdown.isShutdown()) {
            toShutdown.shutdownNow();

            try {
                toShutdown.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                Thread.currentThread().interrupt();
            }
        }

        try {
            flushAllAds();
        } finally {
            synchronized (lock) {
                // Installed in finally so executor does not stay null after this method, even if
                // flushAllAds throws.
                executor = newExecutor;
            }
        }

    }

    public void loadAdToCache(String adUnitID, String adType, boolean isCTRLOnly) {
        if (adUnitID == null || adUnitID.isEmpty() || adType == null || adType.isEmpty()) {
            Log.e(TAG, "Attempted to load an ad without an Ad Unit ID or Ad Type. Aborting.");

            return;
        }

        // getAdUnit leaves the unit cached, so repeated loads report the same unit again without
        // fetching.
        AdUnit cachedAd = getAdUnit(adUnitID, isCTRLOnly);

        if (cachedAd != null) {
            mainHandler.post(() -> {
                AdLoadEventListener loadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(cachedAd);

                if (loadEventListener != null) {
                    loadEventListener.onAdLoaded(new AdData(cachedAd));
                }
            });

            return;
        }

        // Don't spam duplicate callbacks/events while a request is in-flight for the same cache key
        if (isRequestInFlight(AdUnit.getCacheKeyStatic(adUnitID, isCTRLOnly))) {
            return;
        }

        preloadAdsIfNeeded(adUnitID, adType, isCTRLOnly);
    }

    @Nullable
    public AdUnit getAdUnit(String adUnitId) {
        // The one-argument overloads use the key for isCTRLOnly false.
        return getAdUnit(adUnitId, false);
    }

    @Nullable
    public AdUnit getAdUnit(String adUnitId, boolean isCTRLOnly) {
        synchronized (lock) {
            // The empty check returns the same null that get would return on an empty map.
            if (adUnits.isEmpty()) {
                return null;
            }

            return adUnits.get(AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly));
        }
    }

    public boolean hasAdUnit(String adUnitId) {
        return hasAdUnit(adUnitId, false);
    }

    public boolean hasAdUnit(String adUnitId, boolean isCTRLOnly) {
        synchronized (lock) {
            return adUnits.containsKey(AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly));
        }
    }

    @Nullable
    public AdUnit consumeAdUnit(String adUnitId) {
        return consumeAdUnit(adUnitId, false);
    }

    @Nullable
    public AdUnit consumeAdUnit(String adUnitId, boolean isCTRLOnly) {
        // Removal under the lock means two callers cannot both receive the same unit; the second
        // gets null.
        synchronized (lock) {
            if (adUnits.isEmpty()) {
                return null;
            }

            // Remove the chosen ad unit to prevent reuse
            return adUnits.remove(AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly));
        }
    }

    public String processHtmlTemplate(AdUnit adUnit) {
        try {
            String template = adUnit.getAdTemplate();

            if (template == null || template.isEmpty()) {
                Log.e(TAG, "Ad unit was missing HTML ad template: " + adUnit.getAdID());

                return "";
            }

            // The media URL and icon go in unescaped while the text fields pass through
            // htmlEscape. A null media URL or icon makes replace throw, and the catch then returns
            // an empty string.
            return template
                .replace("<%= videoSrc %>", adUnit.getMediaURL())
                .replace("<%= iconSrc %>", adUnit.getAppIcon())
                .replace("<%= titleText %>", htmlEscape(adUnit.getAppName()))
                .replace("<%= subtitleText %>", htmlEscape(adUnit.getAppSubtitle()))
                .replace("<%= callToActionText %>", htmlEscape(adUnit.getCTA()))
                .replace("<%= bundleID %>", htmlEscape(adUnit.getBundle()))
                .replace("<%= adUnitID %>", htmlEscape(adUnit.getAdUnitID()))
                .replaceFirst(
                    "(?is)<video[^>]*id=[\"']adVideo[\"'][^>]*>.*?</video>",
                    "<div id=\"nativePlayerHost\" style=\"width:100%;height:100%;\"></div>"
                )
                .replaceAll(
                    "(?i)document\\s*\\.\\s*getElementById\\s*\\(\\s*([\"'])adVideo\\1\\s*\\)",
                    "window.NativeVideoShim"
                );
        } catch (Exception e) {
            Log.e(TAG, "Error processing HTML template for ad unit: " + adUnit.getAdID(), e);

            return "";
        }
    }

    /**
     * Locks on this rather than on lock. Only fetch tasks that start afterwards see the new value,
     * and units already cached are not flushed.
     */
    public synchronized void refreshOrientation() {
        String newOrientation = getCurrentOrientationSimple();

        if (newOrientation.equals(currentOrientation)) {
            return;
        }

        Log.i(TAG, "Orientation changed from " + currentOrientation + " to " + newOrientation);

        currentOrientation = newOrientation;
    }

    public void removeAdUnit(AdUnit adUnit) {
        if (adUnit == null) return;

        synchronized (lock) {
            // Removes whatever is stored under this unit's key, even if it is a different unit
            // object.
            adUnits.remove(adUnit.getCacheKey());
        }
    }

}

/*
 * Receives ad lifecycle, link and video calls from the ad page's JavaScript and replays each one
 * on the main thread through mainHandler. Lifecycle calls notify the AdEventListener and send a
 * tracking event name for rawAdUnit to AdEventDispatcher. For a rewarded unit they also grant the
 * reward, and dismissal and error run closeAdCallback. Two flags are shared across calls:
 * rewardGranted limits onAdRewarded to one per bridge, and dismissFired gates adDismissed. Link
 * calls start a view intent, and the video calls forward to nativeVideoController when one was
 * given.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicBoolean;

class AdBridge {
    private static final String TAG = "AdBridge";
    private final Context context;
    private final AdEventListener adEventListener;
    private final Runnable closeAdCallback;
    /**
     * JavascriptInterface methods are called on a WebView background thread rather than the main
     * thread, so each one posts its work here; the posted tasks then run in the order the page
     * made the calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by grantRewardIfNeeded, so onAdRewarded fires at most once per bridge even when
     * adCompleted and adDismissed both arrive.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);
    /**
     * Makes adDismissed take effect only once, however many times the page reports a dismissal,
     * and not at all after adError.
     */
    private final AtomicBoolean dismissFired = new AtomicBoolean(false);
    private final AdData adData;
    private final AdUnit rawAdUnit;
    /**
     * Null when the five-argument constructor is used; the three video methods then do nothing.
     */
    private final NativeVideoController nativeVideoController;

    public AdBridge(Context context, AdEventListener adEventListener, Runnable closeAdCallback, AdData adData, AdUnit rawAdUnit) {
        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        nativeVideoController = null;
    }

    public AdBridge(
        Context context,
        AdEventListener adEventListener,
        Runnable closeAdCallback,
        AdData adData,
        AdUnit rawAdUnit,
        NativeVideoController nativeVideoController
    ) {
        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        this.nativeVideoController = nativeVideoController;
    }

    private boolean isRewardedAd() {
        // A null rawAdUnit counts as not rewarded, so no reward is granted for it.
        return rawAdUnit != null && rawAdUnit.isRewardedAd();
    }

    private void grantRewardIfNeeded() {
        if (!isRewardedAd()) return;
        // compareAndSet lets only the first caller through; every later call returns here.
        if (!rewardGranted.compareAndSet(false, true)) return;

        // Callers already run on the main thread, so this post delays the reward until their task
        // ends: in adDismissed, onAdRewarded fires after onAdDismissed, closeAdCallback and the
        // "closed" event.
        mainHandler.post(() -> {
            // A listener that is not a RewardedAdEventListener receives nothing, yet rewardGranted
            // stays set.
            if (adEventListener != null && adEventListener instanceof RewardedAdEventListener) {
                ((RewardedAdEventListener) adEventListener).onAdRewarded(adData);
            }
        });
    }

    @JavascriptInterface
    public void adClicked() {
        mainHandler.post(() -> {
            if (adEventListener != null) adEventListener.onAdClicked(adData);

            AdEventDispatcher.getInstance().dispatchAdEvent(
                rawAdUnit,
                "click"
            );
        });
    }

    @JavascriptInterface
    public void adCompleted() {
        mainHandler.post(() -> {
            if (adEventListener != null) adEventListener.onAdCompleted(adData);
            // Granting here sets rewardGranted, so a dismissal after completion does not grant a
            // second time.
            grantRewardIfNeeded();

            AdEventDispatcher.getInstance().dispatchAdEvent(
                rawAdUnit,
                "view_completed"
            );
        });
    }

    @JavascriptInterface
    public void adDismissed() {
        mainHandler.post(() -> {
            // Checked inside the posted task on the main thread, so it sees the flag as left by
            // any adError task posted earlier.
            if (!dismissFired.compareAndSet(false, true)) return;
        
            grantRewardIfNeeded();
            if (adEventListener != null) adEventListener.onAdDismissed(adData);

            if (closeAdCallback != null) {
                closeAdCallback.run();
            }

            AdEventDispatcher.getInstance().dispatchAdEvent(
                rawAdUnit,
                "closed"
            );
        });
    }

    @JavascriptInterface
    public void adError(String errorMessage) {
        // Sets dismissFired, so a later adDismissed neither fires its callbacks, the reward
        // included, nor runs closeAdCallback again.
        mainHandler.post(() -> {
            dismissFired.set(true);
            if (adEventListener != null) adEventListener.onAdError(errorMessage, adData);

            if (closeAdCallback != null) {
                closeAdCallback.run();
            }
        });
    }

    /**
     * Does nothing, as do adImpression, adInfoClick, adPrivacyPolicyClick and adSkipped; the page
     * can call them with no effect.
     */
    @JavascriptInterface
    public void adFeedback(String message) {
    }

    @JavascriptInterface
    public void adFirstQuartile() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(
                rawAdUnit,
                "view_firstquarter"
            );
        });
    }

    @JavascriptInterface
    public void adImpression() {
    }

    @JavascriptInterface
    public void adInfoClick() {
    }

    @JavascriptInterface
    public void adMidpoint() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(
                rawAdUnit,
                "view_midway"
            );
        });
    }

    @JavascriptInterface
    public void adPrivacyPolicyClick() {
    }

    @JavascriptInterface
    public void adSkipped() {
    }

    @JavascriptInterface
    public void adThirdQuartile() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(
                rawAdUnit,
                "view_lastquarter"
            );
        });
    }

    @JavascriptInterface
    public void adTwoSeconds() {
        // The two-second mark is reported under the plain "view" event name.
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(
                rawAdUnit,
                "view"
            );
        });
    }

    @JavascriptInterface
    public void openGenericUrl(String url) {
        mainHandler.post(() -> {
            // Handle null URL
            if (url == null) return;

            try {
                // Sanitize and validate URL
                String sanitizedUrl = url.trim();

                // Check if URL starts with http:// or https://
                if (!sanitizedUrl.startsWith("https://") &&
                    !sanitizedUrl.startsWith("http://")) {
                    return;
                }

                // Attempt to open the URL in a browser or appropriate app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sanitizedUrl));
                // With CATEGORY_BROWSABLE, only activities that declare that category can receive
                // the intent.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can handle URL: " + sanitizedUrl, e);
                } catch (Exception e) {
                    // Catch any other unexpected exceptions
                    Log.e(TAG, "Error opening URL: " + sanitizedUrl, e);
                }
            } catch (Exception e) {
                // Reached when building the Uri or Intent throws; the untrimmed url is logged.
                Log.e(TAG, "Error validating or opening rawURL with message '" + e.getMessage() + "': " + url);
            }
        });
    }

    @JavascriptInterface
    public void openUrl(String url) {
        mainHandler.post(() -> {
            try {
                // Try getting URL from rawAdUnit first
                String targetUrl = (rawAdUnit != null && !rawAdUnit.getAppStore().isEmpty()) ? rawAdUnit.getAppStore() : url;

                // Validate the URL
                if (targetUrl != null && (targetUrl.startsWith("http://") || targetUrl.startsWith("https://") || targetUrl.startsWith("market://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));

                    // Check if any app can handle the intent
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);

                        return;
                    } else {
                        Log.e(TAG, "No Activity found to handle the URL: " + targetUrl);
                    }
                } else {
                    Log.e(TAG, "Invalid URL: " + targetUrl);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in openUrl '" + e.getMessage() + "': " + url);
            }
        });
    }

    @JavascriptInterface
    public void videoRequestPause() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) nativeVideoController.pause();
        });
    }

    @JavascriptInterface
    public void videoRequestPlay() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) nativeVideoController.play();
        });
    }

    @JavascriptInterface
    public void videoSetMuted(boolean muted) {
        mainHandler.post(() -> {
            if (nativeVideoController != null) nativeVideoController.setMuted(muted);
        });
    }
}

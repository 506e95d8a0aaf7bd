/*
 * Builds the ad screen from the unit LorvoRoAds marked for showing. It takes that unit from the
 * cache and renders its page. When the unit has media, it layers a SurfaceView, played by
 * NativeVideoController, under a transparent WebView. The page reaches native code only through
 * the AdBridge interface, and the static showing flag stays true from onCreate until onDestroy.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The ad screen: the ad's page in a transparent WebView over the natively played video.
 */
public class VideoAdActivity extends Activity {
    /**
     * Stands in for the page's removed adVideo element. Requests go to the bridge, and
     * NativeVideoController reports the player's state and events through _native.
     */
    private static final String NATIVE_VIDEO_SHIM = "<script>(function(){"
        + "var listeners={};"
        + "var shim={currentTime:0,duration:NaN,paused:true,ended:false,_muted:false,"
        + "play:function(){AdBridge.videoRequestPlay();},"
        + "pause:function(){AdBridge.videoRequestPause();},"
        + "addEventListener:function(type,fn){(listeners[type]=listeners[type]||[]).push(fn);},"
        + "_native:function(state,type){for(var k in state){this[k]=state[k];}"
        + "(listeners[type]||[]).forEach(function(fn){fn({type:type,target:shim});});}};"
        + "Object.defineProperty(shim,'muted',{get:function(){return this._muted;},"
        + "set:function(m){this._muted=!!m;AdBridge.videoSetMuted(!!m);}});"
        + "window.NativeVideoShim=shim;})();</script>";

    /**
     * Volatile, so that isShowing sees the latest value from any thread.
     */
    private static volatile boolean showing = false;
    private NativeVideoController nativeVideoController;

    static boolean isShowing() {
        return showing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the empty-page check, so a screen that finishes at once still counts as
        // showing until onDestroy.
        showing = true;
        LorvoRoAds.clearAdActivityLaunchTimer();

        // When no unit ID was set for the show, the fallback video unit is used.
        String adUnitID = LorvoRoAds.showingAdUnitID != null ? LorvoRoAds.showingAdUnitID : LorvoRoAds.getFallbackVideoAdUnitID();
        AdCacheManager adCacheManager = AdCacheManager.getInstance(this);
        AdUnit adUnit = adCacheManager.consumeAdUnit(adUnitID, LorvoRoAds.showingCTRLOnlyState);
        AdEventListener listener = LorvoRoAds.getAppropriateAdEventListener(adUnit);
        String page = adUnit == null ? "" : adCacheManager.processHtmlTemplate(adUnit);
        // A null unit also lands here, since it yields an empty page; the listener then gets
        // AdData built around null.
        if (page.isEmpty()) {
            if (listener != null) {
                listener.onAdError("Error showing ad! The ad has no page to display.", new AdData(adUnit));
            }
            // onDestroy still runs after this, so the dismissal is reported on this path too.
            finish();
            return;
        }

        setRequestedOrientation(toScreenOrientation(adCacheManager.getCurrentOrientationDetailed()));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        WebView webView = new WebView(this);
        AdBridge adBridge;
        String mediaURL = adUnit.getMediaURL();
        // Without media, no surface or controller is made, and nativeVideoController stays null.
        if (mediaURL == null || mediaURL.isEmpty()) {
            adBridge = new AdBridge(this, listener, this::finish, new AdData(adUnit), adUnit);
        } else {
            SurfaceView surface = new SurfaceView(this);
            // Added before the WebView, so the FrameLayout draws the page on top of the video.
            root.addView(surface);
            nativeVideoController = new NativeVideoController(this, surface, webView, mediaURL);
            adBridge = new AdBridge(this, listener, this::finish, new AdData(adUnit), adUnit, nativeVideoController);
        }

        // Transparent so that the video behind shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the page start playback without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The shim's script calls its methods on this name.
        webView.addJavascriptInterface(adBridge, "AdBridge");
        root.addView(webView);
        setContentView(root);
        // The shim comes first, so window.NativeVideoShim exists before the page's own scripts
        // run; relative URLs in the page resolve against the ads server.
        webView.loadDataWithBaseURL(LorvoRoAds.ADS_API_BASE_URL, NATIVE_VIDEO_SHIM + page, "text/html", "UTF-8", null);
    }

    @Override
    protected void onDestroy() {
        if (nativeVideoController != null) {
            nativeVideoController.release();
        }
        LorvoRoAds.reportAdDismissed();
        showing = false;
        super.onDestroy();
    }

    /** Keeps the ad screen in the orientation the game was in when the ad was shown. */
    private static int toScreenOrientation(String orientation) {
        switch (orientation) {
            case "landscape":
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case "reverse-portrait":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case "reverse-landscape":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                // Covers "portrait" and any value not listed above.
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }
}

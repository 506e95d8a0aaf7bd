package com.elvetor.ribalka;

import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvoro.bytebrewlibrary.LorvoRoHandler;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdData;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdInitEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdLoadEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.InterstitialAdEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.LorvoRoAds;
import com.lorvoro.bytebrewlibrary.bytebrewads.RewardedAdEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.VideoAdActivity;
import com.obdemex.review.InAppReview;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the game's part against the stand-in ad server, as Unity would call the library, and
 * prints each callback and result. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private static final String SDK_KEY = "ribalka-sdk-key";
    /**
     * Counts onAdLoaded calls, so the test can wait until both units have loaded.
     */
    private int loaded;

    /** Prints every ad callback the game gets, interstitial and rewarded alike. */
    private static class PrintingListener implements InterstitialAdEventListener, RewardedAdEventListener {
        @Override
        public void onAdClicked(AdData adData) {
            System.out.println("ad clicked: " + adData.getAdUnitID());
        }

        @Override
        public void onAdCompleted(AdData adData) {
            System.out.println("ad completed: " + adData.getAdUnitID());
        }

        @Override
        public void onAdDismissed(AdData adData) {
            System.out.println("ad dismissed: " + adData.getAdUnitID());
        }

        @Override
        public void onAdError(String error, AdData adData) {
            System.out.println("ad error: " + error);
        }

        @Override
        public void onAdRewarded(AdData adData) {
            System.out.println("ad rewarded: " + adData.getAdUnitID());
        }
    }

    @Test
    public void playTheGame() throws Exception {
        StandInAdServer server = new StandInAdServer(SDK_KEY);
        System.setProperty("lorvoro.ads.url", server.url());
        System.setProperty("lorvoro.stats.url", server.url());
        System.out.println("stand-in ad server at " + server.url());

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the library the game's activity in the place where a Unity build would have the
        // player's.
        UnityPlayer.currentActivity = game;

        // The SDK key is set before initAds, the same order AdsTestSupport.initAds follows.
        LorvoRoHandler.initialize(game, SDK_KEY);
        LorvoRoAds.initAds(game, new AdInitEventListener() {
            @Override
            public void onAdsInitSuccess() {
                System.out.println("ads initialized");
            }

            @Override
            public void onAdsInitFailure() {
                System.out.println("ads failed to initialize");
            }
        });
        // The init callbacks reach the game on the main looper, which waitFor idles on each pass.
        waitFor(LorvoRoAds::isInitialized);

        AdLoadEventListener loadListener = new AdLoadEventListener() {
            @Override
            public void onAdLoaded(AdData adData) {
                loaded++;
                System.out.println("ad loaded: " + adData.getInfoString().replace('\n', ' '));
            }

            @Override
            public void onAdLoadError(String error, AdData adData) {
                System.out.println("ad load error: " + error);
            }
        };
        LorvoRoAds.loadInterstitialCrossPromoAd(loadListener, "lake-interstitial", false);
        LorvoRoAds.loadRewardedCrossPromoAd(loadListener, "lake-rewarded", false);
        // Each load reports once, so a count of 2 means both units are ready; a load error never
        // raises the count, and the wait would then time out.
        waitFor(() -> loaded == 2);

        PrintingListener adListener = new PrintingListener();
        LorvoRoAds.showInterstitialCrossPromoAd("lake-interstitial", adListener);
        watchAd(game);
        LorvoRoAds.showRewardedCrossPromoAd("lake-rewarded", adListener);
        watchAd(game);

        // AdEventDispatcher sends events on its own thread, so they may reach the server after
        // watchAd returns; this waits until the server holds twelve.
        waitFor(() -> server.eventNames().size() == 12);
        System.out.println("events at the measurement server: " + server.eventNames());

        InAppReview review = new InAppReview();
        review.request(game);
        // Status 0 means no result yet; ReviewAndSdkPiecesTest expects -1 and a ReviewException
        // message when no Play Store is present.
        waitFor(() -> review.getStatus() != 0);
        System.out.println("review status: " + review.getStatus() + ", error: " + review.getError());
        server.stop();
    }

    /** Launches the ad screen the show started, as Android would, and plays the page's part. */
    private void watchAd(Activity game) throws Exception {
        // Robolectric records the intent of a started activity instead of launching it, so the ad
        // screen is built here from that intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<VideoAdActivity> screen = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        System.out.println("ad showing: " + LorvoRoAds.isAdShowing());
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the root's last child because VideoAdActivity adds it after the video
        // surface, when there is one.
        WebView page = (WebView) root.getChildAt(root.getChildCount() - 1);
        // VideoAdActivity registers the bridge under this name.
        Object bridge = shadowOf(page).getJavascriptInterface("AdBridge");
        // The calls run in playback order and end with the dismissal.
        for (String call : new String[] {"adTwoSeconds", "adFirstQuartile", "adMidpoint", "adThirdQuartile", "adCompleted", "adDismissed"}) {
            // The page's script calls the bridge by name, as the WebView's JavaScript would.
            Method method = bridge.getClass().getMethod(call);
            // getMethod returns only public methods, but invoking them can still need
            // setAccessible when their class is not public.
            method.setAccessible(true);
            method.invoke(bridge);
        }
        // The bridge was given the activity's finish as its close callback; this waits until the
        // screen is finishing.
        waitFor(() -> screen.get().isFinishing());
        // Destroying runs onDestroy, which releases the player, reports the dismissal and clears
        // VideoAdActivity's showing flag.
        screen.destroy();
        System.out.println("ad showing: " + LorvoRoAds.isAdShowing());
    }

    /**
     * Polls the condition every 10 ms for up to ten seconds and idles the main looper on each pass
     * so posted callbacks run; on timeout it throws IllegalStateException.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowAdsTest extends AdsTestSupport {
    /**
     * One Recorder serves as both the interstitial and the rewarded listener, so each test's calls
     * list holds events of either kind in a single order.
     */
    private final Recorder listener = new Recorder();

    /** Records what the game's listener gets, for interstitial and rewarded ads alike. */
    private class Recorder implements InterstitialAdEventListener, RewardedAdEventListener {
        @Override
        public void onAdClicked(AdData adData) {
            calls.add("clicked " + adData.getAdUnitID());
        }

        @Override
        public void onAdCompleted(AdData adData) {
            calls.add("completed " + adData.getAdUnitID());
        }

        @Override
        public void onAdDismissed(AdData adData) {
            calls.add("dismissed " + adData.getAdUnitID());
        }

        @Override
        public void onAdError(String error, AdData adData) {
            // Errors record only the message, so an assertion can match the text exactly.
            calls.add("error " + error);
        }

        @Override
        public void onAdRewarded(AdData adData) {
            calls.add("rewarded " + adData.getAdUnitID());
        }
    }
    private Activity game;
    private ActivityController<VideoAdActivity> screen;
    private WebView page;

    @Before
    public void init() throws Exception {
        if (!LorvoRoAds.isInitialized()) {
            initAds();
        }
        // A bare activity plays the game; any screen a show starts from it can be read back with
        // shadowOf(game).getNextStartedActivity().
        game = Robolectric.buildActivity(Activity.class).setup().get();
        LorvoRoAds.setInterstitialAdEventListener(listener);
    }

    /**
     * Loads a unit as not ctrl-only, waits for its loaded line and then clears calls, so each
     * test's assertions see only what happens from the show onward.
     */
    private void load(String unit, boolean rewarded) throws Exception {
        AdLoadEventListener loaded = new AdLoadEventListener() {
            @Override
            public void onAdLoaded(AdData adData) {
                calls.add("loaded " + adData.getAdUnitID());
            }
        };
        if (rewarded) {
            LorvoRoAds.loadRewardedCrossPromoAd(loaded, unit, false);
        } else {
            LorvoRoAds.loadInterstitialCrossPromoAd(loaded, unit, false);
        }
        await(() -> calls.contains("loaded " + unit));
        calls.clear();
    }

    /** Launches the screen that the show started, as Android would. */
    private AdBridge launch(Activity from) {
        // Robolectric does not start activities on its own, so this takes the intent the show
        // queued on the game and builds it into a VideoAdActivity here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        // A screen that finishes during setup has no page to drive, so callers that expect it to
        // close at once get null.
        if (screen.get().isFinishing()) {
            return null;
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // The ad page is taken to be the last child of the screen's root view.
        page = (WebView) root.getChildAt(root.getChildCount() - 1);
        // The shadow returns the object the screen registered under the name AdBridge, so calling
        // its methods imitates the page's JavaScript.
        return (AdBridge) shadowOf(page).getJavascriptInterface("AdBridge");
    }

    /** The last state the controller sent to the page's shim. */
    private String lastScript() {
        // String.valueOf turns a missing script into "null", which contains none of the states the
        // tests wait for, so lastScript does not fail before any script has run.
        return String.valueOf(shadowOf(page).getLastEvaluatedJavascript());
    }

    private void close() throws Exception {
        // The screen is destroyed only after it finishes, so the show ends through its own path
        // before the test checks that no ad is still reported as showing.
        await(() -> screen.get().isFinishing());
        screen.destroy();
        assertFalse(LorvoRoAds.isAdShowing());
    }

    @Test
    public void interstitialShowsPageAndReportsEvents() throws Exception {
        load("unit-1", false);
        int earlierEvents = server.eventNames().size();
        LorvoRoAds.showInterstitialCrossPromoAd("unit-1", game);
        // The show counts as in progress from the moment it is requested, before the screen
        // exists.
        assertTrue(LorvoRoAds.isAdShowing());
        AdBridge bridge = launch(game);
        assertTrue(LorvoRoAds.isAdShowing());
        // Showing consumes the loaded ad, so the unit must be loaded again before it can be shown
        // a second time.
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("unit-1"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.get().getRequestedOrientation());

        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Fish &amp; Reel &lt;interstitial&gt;</h1>"));
        assertTrue(html.contains("Catch &quot;big&quot; ones"));
        assertTrue(html.contains("<img src=\"" + server.url() + "/media/icon.png\""));
        assertTrue(html.contains("<div id=\"nativePlayerHost\""));
        assertFalse(html.contains("<video"));
        assertTrue(html.contains("window.NativeVideoShim=shim"));
        assertTrue(html.contains("var video = window.NativeVideoShim;"));

        // After the show, the server must receive seven events in the order asserted below, while
        // the game's listener hears only three of them.
        bridge.adTwoSeconds();
        bridge.adFirstQuartile();
        bridge.adMidpoint();
        bridge.adThirdQuartile();
        bridge.adClicked();
        bridge.adCompleted();
        bridge.adDismissed();
        close();
        assertEquals(List.of("clicked unit-1", "completed unit-1", "dismissed unit-1"), calls);
        // earlierEvents is taken before the show, which keeps events from earlier loads and tests
        // out of the comparison.
        await(() -> server.eventNames().size() == earlierEvents + 7);
        assertEquals(List.of("view", "view_firstquarter", "view_midway", "view_lastquarter", "click", "view_completed", "closed"),
            server.eventNames().subList(earlierEvents, earlierEvents + 7));
    }

    @Test
    public void rewardedShowRewardsOnce() throws Exception {
        load("unit-2", true);
        // The rewarded show takes no activity argument, so the test sets
        // UnityPlayer.currentActivity as the activity the show starts from, and clears it
        // afterwards so later tests do not inherit it.
        UnityPlayer.currentActivity = game;
        LorvoRoAds.showRewardedCrossPromoAd("unit-2", listener);
        AdBridge bridge = launch(game);
        bridge.adCompleted();
        bridge.adDismissed();
        // The repeated dismissal must change nothing: the expected list holds one dismissal and
        // one reward, with the reward reported after the dismissal.
        bridge.adDismissed();
        close();
        UnityPlayer.currentActivity = null;
        assertEquals(List.of("completed unit-2", "dismissed unit-2", "rewarded unit-2"), calls);
    }

    @Test
    public void pageDrivesVideoAndOpensLinks() throws Exception {
        load("unit-3", false);
        LorvoRoAds.showInterstitialCrossPromoAd("unit-3", game);
        AdBridge bridge = launch(game);

        // Play, mute and pause requests from the page come back as state scripts evaluated in the
        // page, carrying the paused and _muted fields the waits look for.
        bridge.videoRequestPlay();
        await(() -> lastScript().contains("paused:false"));
        bridge.videoSetMuted(true);
        await(() -> lastScript().contains("_muted:true"));
        bridge.videoRequestPause();
        await(() -> lastScript().contains("paused:true"));

        String store = "https://play.google.com/store/apps/details?id=com.example.fishreel";
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Details";
        // The store intent is made resolvable so the screen can open it; openUrl's argument is not
        // what opens, since the started intent carries the ad's store link.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);
        bridge.openUrl("https://example.com/ignored");
        await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        assertEquals(store, shadowOf(screen.get()).getNextStartedActivity().getDataString());

        // A javascript: link must start nothing, and a link with spaces around it is trimmed and
        // opened as a browsable intent. Because the next started intent is the trimmed one, the
        // javascript: call cannot have queued an intent ahead of it.
        bridge.openGenericUrl("javascript:alert(1)");
        bridge.openGenericUrl(" https://example.com/privacy ");
        await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("https://example.com/privacy", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        bridge.adDismissed();
        close();
    }

    @Test
    public void showWithoutAdOrDuringShowIsRefusedAndScreenWithoutAdCloses() throws Exception {
        // Showing a unit that was never loaded reports the error through the listener and starts
        // no screen.
        LorvoRoAds.showInterstitialCrossPromoAd("missing", game);
        await(() -> !calls.isEmpty());
        assertEquals(List.of("error No ad available to display. Did you load one?"), calls);
        assertNull(shadowOf(game).getNextStartedActivity());

        load("unit-4", false);
        LorvoRoAds.showInterstitialCrossPromoAd("unit-4", game);
        // A second show while the first is in progress is refused, so once the first screen is
        // launched no further intent is queued.
        LorvoRoAds.showInterstitialCrossPromoAd("unit-4", game);
        launch(game);
        assertNull(shadowOf(game).getNextStartedActivity());
        // No dismissal comes from the page here, so the screen is finished by hand.
        screen.get().finish();
        close();

        // The screen closes at once when its unit is gone by the time it starts.
        load("unit-5", false);
        LorvoRoAds.showInterstitialCrossPromoAd("unit-5", game);
        // The flush comes after the show has queued its intent, so the screen starts with no unit;
        // launch then returns null, and close only waits for the screen to finish.
        LorvoRoAds.flushAllAds();
        launch(game);
        close();
    }
}

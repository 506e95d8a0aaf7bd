package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadAdsTest extends AdsTestSupport {

    /**
     * Builds a load listener whose lines start with the given name, so a test can tell which
     * listener was told; for example, listener("rewarded") loading unit-2 records "rewarded loaded
     * unit-2".
     */
    private AdLoadEventListener listener(String name) {
        return new AdLoadEventListener() {
            @Override
            public void onAdLoaded(AdData adData) {
                calls.add(name + " loaded " + adData.getAdUnitID());
            }

            @Override
            public void onAdLoadError(String error, AdData adData) {
                calls.add(name + " error " + adData.getAdUnitID() + ": " + error);
            }
        };
    }

    @Before
    public void init() throws Exception {
        // LorvoRoAds keeps its initialized state between tests, so initialization runs only when
        // no earlier test has done it.
        if (!LorvoRoAds.isInitialized()) {
            initAds();
        }
    }

    @Test
    public void interstitialLoadCachesMedia() throws Exception {
        LorvoRoAds.loadInterstitialCrossPromoAd(listener("interstitial"), "unit-1", false);
        await(() -> calls.contains("interstitial loaded unit-1"));
        assertTrue(LorvoRoAds.isCrossPromoAdLoaded("unit-1"));

        AdUnit unit = AdCacheManager.getInstance().getAdUnit("unit-1");
        // The media URL of a loaded unit that is not ctrl-only is turned back into a File, to
        // check that the download landed in lorvoro_ads under the app's cache directory and is not
        // empty.
        File media = new File(Uri.parse(unit.getMediaURL()).getPath());
        assertEquals(new File(AdCacheManager.getInstance().getAppContext().getCacheDir(), "lorvoro_ads"), media.getParentFile());
        assertTrue(media.length() > 0);
    }

    @Test
    public void rewardedLoadReportsToRewardedListener() throws Exception {
        LorvoRoAds.setInterstitialAdLoadEventListener(listener("interstitial"));
        LorvoRoAds.loadRewardedCrossPromoAd(listener("rewarded"), "unit-2", false);
        await(() -> calls.contains("rewarded loaded unit-2"));
        // An interstitial listener is set beforehand, and only the rewarded listener may be told,
        // so the load result must be routed by ad type.
        assertEquals(List.of("rewarded loaded unit-2"), calls);
        assertTrue(LorvoRoAds.isCrossPromoAdLoaded("unit-2"));
    }

    @Test
    public void ctrlOnlyUnitKeepsServerMedia() throws Exception {
        LorvoRoAds.loadInterstitialCrossPromoAd(listener("interstitial"), "unit-3", true);
        await(() -> calls.contains("interstitial loaded unit-3"));
        // With isCTRLOnly true, the one-argument lookup does not find the unit, and the unit's
        // media URL still points at the server rather than at a cached file.
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("unit-3"));
        assertTrue(AdCacheManager.getInstance().getAdUnit("unit-3", true).getMediaURL().startsWith(server.url() + "/media/"));
    }

    @Test
    public void noFillReportsServerReasonOnce() throws Exception {
        server.noFillUnits.add("empty");
        LorvoRoAds.loadRewardedCrossPromoAd(listener("rewarded"), "empty", true);
        await(() -> !calls.isEmpty());
        // The test waits only for the first entry and then settles, so the assertion can catch a
        // duplicate error; the message is the server's 404 reason, passed through.
        settle();
        assertEquals(List.of("rewarded error empty: No fill for ad unit empty."), calls);
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("empty", true));
    }

    @Test
    public void flushDropsCachedAdsAndLoadsAgain() throws Exception {
        LorvoRoAds.loadInterstitialCrossPromoAd(listener("interstitial"), "unit-4", false);
        await(() -> calls.contains("interstitial loaded unit-4"));

        LorvoRoAds.flushAllAds();
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("unit-4"));

        LorvoRoAds.loadInterstitialCrossPromoAd(listener("interstitial"), "unit-4", false);
        // The second load adds a second loaded line, and the unit counts as loaded again after the
        // flush.
        await(() -> calls.size() == 2);
        assertTrue(LorvoRoAds.isCrossPromoAdLoaded("unit-4"));
    }
}

package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lorvoro.bytebrewlibrary.LorvoRoHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsSessionTest extends AdsTestSupport {
    private final List<String> calls = new ArrayList<>();
    private final AdInitEventListener listener = new AdInitEventListener() {
        @Override
        public void onAdsInitSuccess() {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            calls.add("success");
        }

        @Override
        public void onAdsInitFailure() {
            calls.add("failure");
        }
    };

    @Test
    public void startsRefreshesAndEndsSession() throws Exception {
        LorvoRoHandler.initialize(app(), KEY);
        LorvoRoAds.initAds(app(), listener);
        await(() -> calls.contains("success"));
        assertTrue(LorvoRoAds.isInitialized());
        assertEquals(1, server.sessionRequests.get());

        LorvoRoAds.refreshSession(app());
        await(() -> server.sessionRequests.get() == 2);
        settle();
        assertTrue(LorvoRoAds.isInitialized());
        assertEquals(List.of("success"), calls);

        server.sdkKeys.clear();
        LorvoRoAds.refreshSession(app());
        await(() -> calls.contains("failure"));
        assertFalse(LorvoRoAds.isInitialized());
    }
}

package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvoro.bytebrewlibrary.LorvoRoHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredInitTest extends AdsTestSupport {
    @Test
    public void deferredInitStartsWithLorvoRoAndCanBeRetriedAfterFailure() throws Exception {
        LorvoRoAds.initAds(app(), initListener);
        // A refresh before LorvoRo initializes keeps the start deferred.
        LorvoRoAds.refreshSession(app());
        settle();
        // No session request may reach the server while the start is deferred, so a count of 1
        // here would mean refreshSession started it early.
        assertEquals(0, server.sessionRequests.get());

        // The deferred start runs when LorvoRo initializes; this key is unknown to the server.
        LorvoRoHandler.initialize(app(), "other-key");
        await(() -> calls.contains("failure"));
        // A failed start leaves the ads library uninitialized, which is what allows the retry
        // below.
        assertFalse(LorvoRoAds.isInitialized());

        // Adding the key makes the server answer the retried session request with 200 instead of
        // 401.
        server.sdkKeys.add("other-key");
        LorvoRoAds.initAds(app());
        await(() -> calls.contains("success"));
        assertTrue(LorvoRoAds.isInitialized());
        // The retry passes no listener, yet its success is recorded after the failure, so the
        // listener from the first initAds call is kept and told of both outcomes, once each.
        assertEquals(List.of("failure", "success"), calls);
    }
}

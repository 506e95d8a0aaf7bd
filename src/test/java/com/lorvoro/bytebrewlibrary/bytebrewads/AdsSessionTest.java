/*
 * Follows one ads session: the start, a successful refresh, then a refresh the server rejects.
 */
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
public class AdsSessionTest extends AdsTestSupport {
    @Test
    public void startsRefreshesAndEndsSession() throws Exception {
        LorvoRoHandler.initialize(app(), KEY);
        LorvoRoAds.initAds(app(), initListener);
        await(() -> calls.contains("success"));
        assertTrue(LorvoRoAds.isInitialized());
        // Initialize and initAds together made exactly one session request.
        assertEquals(1, server.sessionRequests.get());

        LorvoRoAds.refreshSession(app());
        await(() -> server.sessionRequests.get() == 2);
        // Waits 300 ms for any late callback.
        settle();
        assertTrue(LorvoRoAds.isInitialized());
        // A successful refresh adds no second init callback.
        assertEquals(List.of("success"), calls);

        // With the key unknown to the server, the next refresh fails and marks ads as
        // uninitialized.
        server.sdkKeys.clear();
        LorvoRoAds.refreshSession(app());
        await(() -> calls.contains("failure"));
        assertFalse(LorvoRoAds.isInitialized());
    }
}

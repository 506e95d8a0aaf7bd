/*
 * Checks small pieces in isolation: the in-app review's failed and cancelled paths, how
 * ServiceBridge wires its parts, a play-button click reaching MBridgeVideoView, and
 * PairMapFactory's ordered, read-only map with null keys and values.
 */
package com.elvetor.ribalka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.ignite.ServiceBridge;

import com.digitalturbine.ignite.cl.aidl.IIgniteServiceAPI;
import com.lorvoro.bytebrewlibrary.bytebrewads.PairMapFactory;
import com.mbridge.msdk.video.module.MBridgeVideoView;
import com.obdemex.review.InAppReview;

import handler.ServiceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewAndSdkPiecesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void reviewWithoutPlayStoreFailsWithReason() {
        InAppReview review = new InAppReview();
        review.request(activity);
        // Idles the main looper so the review's queued result is delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, review.getStatus());
        assertTrue(review.getError(), review.getError().contains("ReviewException"));
    }

    @Test
    public void cancelledReviewIsNotRequested() {
        InAppReview review = new InAppReview();
        review.cancel();
        review.request(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled review is never requested, so the status stays 0 with no error text.
        assertEquals(0, review.getStatus());
        assertEquals("", review.getError());
    }

    @Test
    public void serviceBridgeJoinsServiceHandlerAndHelper() {
        IIgniteServiceAPI service = new IIgniteServiceAPI() {};
        ServiceHandler handler = new ServiceHandler();
        ServiceBridge bridge = new ServiceBridge(service, handler);
        assertSame(service, bridge.igniteService);
        assertSame(handler, bridge.handler);
        // The helper points back at the bridge that created it.
        assertSame(bridge, bridge.helper.bridge);
    }

    @Test
    public void playButtonClickReachesVideoView() {
        MBridgeVideoView view = new MBridgeVideoView(activity);
        view.getPlayButton().performClick();
        assertEquals("video_play_click", view.getLastClickTag());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sevenPairsMapInOrderWithNulls() {
        // The arguments alternate key and value: a→1, null→2, c→null, then d through g map to 4
        // through 7.
        Map<Object, Object> map = PairMapFactory.toMap("a", 1, null, 2, "c", null, "d", 4, "e", 5, "f", 6, "g", 7);
        assertEquals(Arrays.asList("a", null, "c", "d", "e", "f", "g"), new ArrayList<>(map.keySet()));
        assertEquals(2, map.get(null));
        // containsKey, not get, tells a key with a null value apart from an absent key.
        assertTrue(map.containsKey("c"));
        assertEquals(7, map.get("g"));
        assertThrows(UnsupportedOperationException.class, () -> map.put("h", 8));
        // The entries are read-only as well as the map.
        assertThrows(UnsupportedOperationException.class, () -> map.entrySet().iterator().next().setValue(0));
    }
}

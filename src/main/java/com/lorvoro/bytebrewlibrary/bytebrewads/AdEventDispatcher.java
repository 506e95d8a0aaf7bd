/*
 * Sends each ad event as a JSON POST to the measurement server's event endpoint on one background
 * thread. Callers never block, and events go out in the order they were dispatched. getInstance
 * lazily creates the one shared instance under the class lock.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Process-wide sender of ad events to the measurement server, one at a time, off the main thread.
 */
class AdEventDispatcher {
    private static final String TAG = "AdEventDispatcher";
    private static final String EVENT_ENDPOINT = LorvoRoAds.MEASUREMENT_API_BASE_URL + "/api/ads/event";

    private static AdEventDispatcher instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static synchronized AdEventDispatcher getInstance() {
        if (instance == null) {
            instance = new AdEventDispatcher();
        }
        return instance;
    }

    void dispatchAdEvent(AdUnit adUnit, String event) {
        // The task builds the body when it runs; a failed or non-200 send is only logged and never
        // retried.
        executor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                // The body carries the event name together with the unit's ID, ad ID, type and
                // CTRL-only flag.
                JSONObject body = new JSONObject()
                    .put("event", event)
                    .put("adUnitID", adUnit.getAdUnitID())
                    .put("adID", adUnit.getAdID())
                    .put("adType", adUnit.getAdType())
                    .put("isCTRLOnly", adUnit.getIsCTRLOnly());
                connection = LorvoRoAdsInitializer.post(EVENT_ENDPOINT, body);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Failed to send ad event " + event + ": " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending ad event " + event, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}

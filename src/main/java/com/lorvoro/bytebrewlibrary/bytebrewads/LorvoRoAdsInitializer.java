/*
 * Sends the start-ads-session POST on one background thread and passes the outcome on to
 * LorvoRoAds. dispatchStartAdsSession queues a task that takes the request body from AdsGlue and
 * posts it through post. The task then calls tryInit on a 200 response or failInit on any other
 * result. One lazily created instance owns the executor, so queued sends run one at a time, in the
 * order they were submitted.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.util.Log;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Process-wide sender of the start-ads-session request. A 200 response leads to
 * LorvoRoAds.tryInit, and a failed send leads to LorvoRoAds.failInit.
 */
class LorvoRoAdsInitializer {

    private static final String TAG = "LorvoRoAdsInitializer";
    private static final String ADS_START_ENDPOINT = LorvoRoAds.ADS_API_BASE_URL + "/api/ads/startads";
    private static final int MAX_REQ_TRIES = 1;
    private static final long RETRY_DELAY_MS = 250;

    private static LorvoRoAdsInitializer instance;
    /**
     * A single worker thread, so a second dispatch waits until the first request and its init call
     * have finished.
     */
    private final ExecutorService executor;

    private LorvoRoAdsInitializer() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances, each with its own
     * executor thread.
     */
    public static synchronized LorvoRoAdsInitializer getInstance() {
        if (instance == null) {
            instance = new LorvoRoAdsInitializer();
        }
        return instance;
    }

    /**
     * Opens a POST of the JSON body to the endpoint, with the SDK key. The ad and event requests
     * use it too.
     */
    static HttpURLConnection post(String endpoint, JSONObject body) throws Exception {
        // Writing the body to the output stream is what sends the request, so the returned
        // connection already has its body sent. The caller reads the response and must disconnect.
        URL url = new URL(endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("sdk-key", LorvoRoAds.getSDKKey());

        // Try-with-resources closes the writer, and with it the request stream, before the
        // connection is returned.
        try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
            writer.write(body.toString());
            writer.flush();
        }
        return connection;
    }

    private boolean sendStartAdsSessionRequest(JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = post(ADS_START_ENDPOINT, body);

            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only exactly 200 counts as success. For example, a 204 returns false, which makes
            // the task call failInit.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Failed to send ad session start: " + responseCode);
                return false;
            }
            return true;
        } catch (Exception e) {
            // An interrupted read or write is logged only as a warning, but it still returns
            // false, so the caller treats it like any other failure.
            if (e instanceof InterruptedIOException) {
                Log.w(TAG, "Ad session start send interrupted: " + e.getMessage());
                return false;
            } else {
                Log.e(TAG, "Error sending ad session start", e);
                return false;
            }
        } finally {
            // Runs on every path, including early returns and exceptions, so the connection is
            // released after each attempt.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void dispatchStartAdsSession(Context context) {
        try {
            if (executor != null && !executor.isShutdown()) {
                executor.submit(() -> {
                    try {
                        JSONObject body = AdsGlue.getAdSessionRequestBody();
                        // If the worker was interrupted, nothing is sent and neither tryInit nor
                        // failInit is called.
                        if (!Thread.currentThread().isInterrupted()) {
                            boolean adStartSuccessful = sendStartAdsSessionRequest(body);
                            if(adStartSuccessful) {
                                LorvoRoAds.tryInit(context);
                            }
                            else {
                                Log.e(TAG,  "LorvoRo Ads failed to initialize. Please try again.");
                                LorvoRoAds.failInit();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Inner exception while trying to send ad session start.", e);
                    }
                });
            } else {
                Log.e(TAG, "Executor is shutdown, cannot submit ad session start send task");
            }
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Ad session start send task rejected because executor is shut down.", e);
        }
    }
}

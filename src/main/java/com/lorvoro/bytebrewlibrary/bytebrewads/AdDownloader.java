package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fetches ad units from the ad server and caches their media in the app's cache folder.
 */
class AdDownloader {
    private static final String TAG = "AdDownloader";
    private static final String AD_ENDPOINT = LorvoRoAds.ADS_API_BASE_URL + "/api/ads/crosspromo";

    /**
     * Cache keys of fetches that the server answered with its own reason for having no ad. That
     * reason has already gone to the load listener.
     */
    private static final Set<String> reportedFlags = Collections.synchronizedSet(new HashSet<>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns true once after a fetch whose no-ad reason was already reported.
     */
    static boolean checkAndClearFlags(String adUnitID, boolean isCTRLOnly) {
        return reportedFlags.remove(AdUnit.getCacheKeyStatic(adUnitID, isCTRLOnly));
    }

    /**
     * Returns the fetched unit, with its media cached unless it is CTRL-only, or null on any
     * failure.
     */
    AdUnit fetchAndCacheAdUnit(String orientation, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = LorvoRoAdsInitializer.post(AD_ENDPOINT, body);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                String reason = error == null ? "" : new JSONObject(readText(error)).optString("reason");
                Log.e(TAG, "Ad request failed: " + responseCode + " " + reason);
                if (!reason.isEmpty()) {
                    reportNoAd(body, reason);
                }
                return null;
            }

            AdUnit adUnit = AdUnit.fromJson(new JSONObject(readText(connection.getInputStream())), orientation);
            // A CTRL-only unit streams its media from the server instead of the cache.
            if (!adUnit.getIsCTRLOnly()) {
                adUnit.setMediaURL(cacheMedia(adUnit));
            }
            return adUnit;
        } catch (Exception e) {
            Log.e(TAG, "Error fetching ad unit", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportNoAd(JSONObject body, String reason) {
        AdUnit rawAdUnit = new AdUnit(body.optString("adUnitID"), body.optString("adType"), body.optBoolean("isCTRLOnly"));
        reportedFlags.add(rawAdUnit.getCacheKey());
        mainHandler.post(() -> {
            AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(rawAdUnit);
            if (listener != null) {
                listener.onAdLoadError(reason, new AdData(rawAdUnit));
            }
        });
    }

    /**
     * Downloads the unit's media into the app's cache folder and returns the file's URL.
     */
    private String cacheMedia(AdUnit adUnit) throws Exception {
        File dir = new File(AdCacheManager.getInstance().getAppContext().getCacheDir(), "lorvoro_ads");
        dir.mkdirs();
        String mediaURL = adUnit.getMediaURL();
        File file = new File(dir, adUnit.getAdID() + "_" + Uri.parse(mediaURL).getLastPathSegment());

        HttpURLConnection connection = (HttpURLConnection) new URL(mediaURL).openConnection();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(connection.getInputStream(), out);
        } finally {
            connection.disconnect();
        }
        return Uri.fromFile(file).toString();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}

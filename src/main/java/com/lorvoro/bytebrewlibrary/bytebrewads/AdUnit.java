/*
 * Keeps an ad's identity fixed (unit ID, type, CTRL-only flag) and holds its creative details as
 * filled from the server's reply; only the media URL can change later.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the ad server describes it. Cached under its ad unit ID plus its CTRL-only flag.
 */
public class AdUnit {
    static final String INTERSTITIAL_STRING = "interstitial";
    static final String REWARDED_STRING = "rewarded";

    private final String adUnitID;
    private final String adType;
    private final boolean isCTRLOnly;
    private String adID;
    private String adTemplate;
    private String mediaURL;
    private String appIcon;
    private String appName;
    private String appSubtitle;
    private String cta;
    private String bundle;
    /**
     * Starts as an empty string, whereas the other details stay null on a unit built from identity
     * alone.
     */
    private String appStore = "";

    /**
     * Identity only; AdDownloader.reportNoAd builds such a unit from the request body.
     */
    AdUnit(String adUnitID, String adType, boolean isCTRLOnly) {
        this.adUnitID = adUnitID;
        this.adType = adType;
        this.isCTRLOnly = isCTRLOnly;
    }

    /**
     * Builds the unit from the server's reply. The reply carries one media URL per orientation,
     * and the unit takes the one for the orientation it was fetched for.
     */
    static AdUnit fromJson(JSONObject reply, String orientation) throws JSONException {
        // optString yields an empty string and optBoolean yields false for a missing key.
        AdUnit adUnit = new AdUnit(reply.optString("adUnitID"), reply.optString("adType"), reply.optBoolean("isCTRLOnly"));
        adUnit.adID = reply.optString("adID");
        adUnit.adTemplate = reply.optString("template");
        // Unlike the other fields this one is required: a missing media object or orientation key
        // throws JSONException.
        adUnit.mediaURL = reply.getJSONObject("media").getString(orientation);
        adUnit.appIcon = reply.optString("appIcon");
        adUnit.appName = reply.optString("appName");
        adUnit.appSubtitle = reply.optString("appSubtitle");
        adUnit.cta = reply.optString("cta");
        adUnit.bundle = reply.optString("bundle");
        adUnit.appStore = reply.optString("appStore");
        return adUnit;
    }

    static String getCacheKeyStatic(String adUnitID, boolean isCTRLOnly) {
        // For unit "lake-rewarded", false gives "lake-rewarded:cache" and true gives
        // "lake-rewarded:ctrl", so the two variants of one unit are kept apart.
        return adUnitID + (isCTRLOnly ? ":ctrl" : ":cache");
    }

    String getCacheKey() {
        return getCacheKeyStatic(adUnitID, isCTRLOnly);
    }

    boolean isRewardedAd() {
        // Exact, case-sensitive match; a null or unknown type is neither rewarded nor
        // interstitial.
        return REWARDED_STRING.equals(adType);
    }

    boolean isInterstitialAd() {
        return INTERSTITIAL_STRING.equals(adType);
    }

    String getAdUnitID() {
        return adUnitID;
    }

    String getAdType() {
        return adType;
    }

    boolean getIsCTRLOnly() {
        return isCTRLOnly;
    }

    String getAdID() {
        return adID;
    }

    String getAdTemplate() {
        return adTemplate;
    }

    String getMediaURL() {
        return mediaURL;
    }

    /**
     * AdDownloader replaces the server's media URL with the cached file's URL here.
     */
    void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    String getAppIcon() {
        return appIcon;
    }

    String getAppName() {
        return appName;
    }

    String getAppSubtitle() {
        return appSubtitle;
    }

    String getCTA() {
        return cta;
    }

    String getBundle() {
        return bundle;
    }

    String getAppStore() {
        return appStore;
    }
}

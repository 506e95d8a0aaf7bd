package com.lorvoro.bytebrewlibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the ads library to the core SDK: the key LorvoRoHandler holds and the request bodies.
 */
public class AdsGlue {
    public static String getSDKKey() {
        return LorvoRoHandler.getSDKKey();
    }

    /**
     * The ad server answers the start-session request from the sdk-key header alone.
     */
    public static JSONObject getAdSessionRequestBody() {
        return new JSONObject();
    }

    public static JSONObject getCrossPromoAdRequestBody(String adUnitID, String adType, String orientation, boolean isCTRLOnly) throws JSONException {
        return new JSONObject()
            .put("adUnitID", adUnitID)
            .put("adType", adType)
            .put("orientation", orientation)
            .put("isCTRLOnly", isCTRLOnly);
    }
}

/*
 * Immutable ID-and-flag pair that listener callbacks receive to identify the ad unit concerned;
 * the AdUnit constructor copies both from the unit, while a null unit or the one-argument
 * constructor gives CTRL-only false.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public class AdData {
    private final String adUnitID;
    private final boolean isCTRLOnly;

    public AdData(String adUnitID, boolean isCTRLOnly) {
        this.adUnitID = adUnitID;
        this.isCTRLOnly = isCTRLOnly;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public String getInfoString() {
        return "AdUnitID: " + adUnitID + "\nIsCTRLOnly: " + isCTRLOnly;
    }

    public boolean getIsCTRLOnly() {
        return isCTRLOnly;
    }

    public AdData(String adUnitID) {
        this.adUnitID = adUnitID;
        this.isCTRLOnly = false;
    }

    public AdData(AdUnit adUnit) {
        if (adUnit == null) {
            this.adUnitID = null;
            this.isCTRLOnly = false;
        } else {
            this.adUnitID = adUnit.getAdUnitID();
            this.isCTRLOnly = adUnit.getIsCTRLOnly();
        }
    }
}

/*
 * Declares an empty abstract class that has no members or behavior.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public abstract class AdsPlaceholder {}

/*
 * Stand-in for the AdView of the old Google AdMob SDK, which no registry serves. The app only
 * declares a field of this type and never shows an ad, so the class is empty.
 */
package com.google.ads;

public class AdView {
}

// Stand-in for the AdMob SDK's AdRequest: an empty request that the AdView stand-in ignores.
package com.google.ads;

/**
 * Carries no settings, while the SDK's AdRequest holds targeting and test options.
 */
public class AdRequest {
}

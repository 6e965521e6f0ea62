// Stand-in for the AdMob SDK's AdView: ad services are not rebuilt here. A plain, empty view
// that shows no ad and calls no network.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/**
	 * Ignores adSize and adUnitId, which the SDK's AdView uses to size the banner and to name the
	 * ad unit it requests.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Loads nothing: the stand-in has no ad to show. */
	public void loadAd(AdRequest adRequest) {
	}
}

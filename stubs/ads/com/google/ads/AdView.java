// Stand-in for the ad network's banner view (an ad service, not served by the package registries).
// It lets the layouts hold an AdView and loadAd run; it shows nothing, takes no room and fetches nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	/**
	 * The SDK's adSize and adUnitId layout attributes go unread here.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}
}

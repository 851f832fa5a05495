// Stand-in for the ad network's request (an ad service, not served by the package registries).
// It carries nothing; AdView.loadAd accepts it and does nothing.
package com.google.ads;

public class AdRequest {
}

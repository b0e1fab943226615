// Stand-in for the AdMob SDK's AdRequest (no registry serves it): an empty request that
// AdView.loadAd takes and ignores.
package com.google.ads;

public class AdRequest {
}

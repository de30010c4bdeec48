// Stand-in for Google's ads SDK (not served here; ad services are not rebuilt): the load callback.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}

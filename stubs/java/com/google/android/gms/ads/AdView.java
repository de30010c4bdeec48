// Stand-in for Google's ads SDK (not served here; ad services are not rebuilt): a banner view that
// never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No ad is served, so the banner stays empty.
    public void loadAd(AdRequest request) {
    }
}

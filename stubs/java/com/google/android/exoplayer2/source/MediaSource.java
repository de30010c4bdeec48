// Stand-in for ExoPlayer 2's old API (no served version has it): a media to play, by its URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri get_uri();
}

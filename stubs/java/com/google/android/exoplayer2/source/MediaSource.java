// Stand-in for ExoPlayer 2's old API (no served version has it): a media to play, by its URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

public interface MediaSource {
    // Opens the media through its data source, as ExoPlayer's extractor does, and gives its URI.
    Uri open() throws IOException;
}

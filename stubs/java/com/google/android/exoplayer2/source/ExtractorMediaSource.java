// Stand-in for ExoPlayer 2's old API (no served version has it): the source of a media file. The
// player's MediaPlayer reads the URI itself, so the data source factory is not used.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource implements MediaSource {
    private Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri get_uri() {
        return uri;
    }

    public static class Factory {
        public Factory(DataSource.Factory data_source_factory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}

// Stand-in for ExoPlayer 2's old API (no served version has it): the source of a media file, read
// through the data source factory's sources. The player's MediaPlayer then plays the URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public class ExtractorMediaSource implements MediaSource {
    private DataSource.Factory data_source_factory;
    private Uri uri;

    private ExtractorMediaSource(DataSource.Factory data_source_factory, Uri uri) {
        this.data_source_factory = data_source_factory;
        this.uri = uri;
    }

    @Override
    public Uri open() throws IOException {
        DataSource data_source = data_source_factory.createDataSource();
        data_source.open(new DataSpec(uri));
        data_source.close();
        return uri;
    }

    public static class Factory {
        private DataSource.Factory data_source_factory;

        public Factory(DataSource.Factory data_source_factory) {
            this.data_source_factory = data_source_factory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(data_source_factory, uri);
        }
    }
}

// Stand-in for ExoPlayer 2's old API (no served version has it): a source of media data.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    long open(DataSpec data_spec) throws IOException;

    void close() throws IOException;
}

// Stand-in for ExoPlayer 2's old API (no served version has it): makes the MediaPlayer-backed player.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector track_selector) {
        return new SimpleExoPlayer(context);
    }
}

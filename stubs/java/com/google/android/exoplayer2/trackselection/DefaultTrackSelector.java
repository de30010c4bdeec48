// Stand-in for ExoPlayer 2's old API (no served version has it): MediaPlayer picks the tracks itself.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}

// Stand-in for ExoPlayer 2's old API (no served version has it): a player that hands the work to
// android.media.MediaPlayer. It renders no picture; the video's sound and position are real.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private Context context;
    private MediaPlayer media_player;
    private boolean play_when_ready, released;
    // position to start from once prepared, in ms
    private long start_pos;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void prepare(MediaSource media_source, boolean reset_position, boolean reset_state) {
        if (released)
            return;
        if (reset_position)
            start_pos = 0;
        release_media_player();
        MediaPlayer new_player = new MediaPlayer();
        try {
            new_player.setDataSource(context, media_source.open());
            new_player.prepare();
        } catch (Exception e) {
            // Like ExoPlayer, a source that can't be played doesn't throw here; the player stays idle.
            new_player.release();
            return;
        }
        media_player = new_player;
        media_player.seekTo((int) start_pos);
        if (play_when_ready)
            media_player.start();
    }

    public void setPlayWhenReady(boolean play_when_ready) {
        this.play_when_ready = play_when_ready;
        if (media_player == null)
            return;
        if (play_when_ready)
            media_player.start();
        else
            media_player.pause();
    }

    public boolean getPlayWhenReady() {
        return play_when_ready;
    }

    public boolean isPlaying() {
        return media_player != null && media_player.isPlaying();
    }

    public void seekTo(long position_ms) {
        seekTo(0, position_ms);
    }

    public void seekTo(int window_index, long position_ms) {
        start_pos = position_ms;
        if (media_player != null)
            media_player.seekTo((int) position_ms);
    }

    public long getCurrentPosition() {
        return media_player == null ? start_pos : media_player.getCurrentPosition();
    }

    public long getDuration() {
        return media_player == null ? 0 : media_player.getDuration();
    }

    // The player goes idle and needs prepare again; a reset also returns it to position 0.
    public void stop(boolean reset) {
        start_pos = reset ? 0 : getCurrentPosition();
        release_media_player();
    }

    public void release() {
        release_media_player();
        released = true;
    }

    private void release_media_player() {
        if (media_player != null) {
            media_player.release();
            media_player = null;
        }
    }
}

// Stand-in for the app's modified ExoPlayer 2 PlayerControlView (no served version has it): a
// play/pause button, and a report of {duration, position} in ms to the thumbcut listener while the
// player plays.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerControlView extends FrameLayout {
    public interface thumbcut_pos_lisnr {
        void on_thumbcut_pos_chnge(long[] pos);
    }

    private static final int report_ms = 200;

    private Button ply_btn;
    private SimpleExoPlayer player;
    private thumbcut_pos_lisnr pos_lisnr;

    private Runnable pos_reporter = new Runnable() {
        @Override
        public void run() {
            if (player != null && pos_lisnr != null && player.isPlaying())
                pos_lisnr.on_thumbcut_pos_chnge(new long[]{player.getDuration(), player.getCurrentPosition()});
            postDelayed(this, report_ms);
        }
    };

    public PlayerControlView(Context context) {
        super(context);
        ply_btn = new Button(context);
        ply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
                upd_ply_btn();
            }
        });
        addView(ply_btn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * ExoPlayer's PlayerControlView.setPlayer accepts null, but this stub reads the player's flag
     * at once, so passing null throws.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        upd_ply_btn();
    }

    public void set_thumcut_pos_lisnr(thumbcut_pos_lisnr pos_lisnr) {
        this.pos_lisnr = pos_lisnr;
    }

    private void upd_ply_btn() {
        ply_btn.setText(player.getPlayWhenReady() ? "Pause" : "Play");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(pos_reporter);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(pos_reporter);
        super.onDetachedFromWindow();
    }
}

/*
 * Lets the user choose a time range of a local video and passes it to the status_cut task.
 * onCreate reads the video path from the launching intent, loads ads and builds a paused ExoPlayer
 * over that file. It links the player two ways with the cust_slider range control: moving the left
 * handle seeks the player, and playback times reported by the player's controller move the
 * slider's play line, or jump back to the range start once past its end. The range is kept in
 * min_val and max_val, in milliseconds, and is sent as strings together with the path when the cut
 * button is tapped.
 */
package com.dorvitra.root.statuscutter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class ProcessActivity extends AppCompatActivity {
    private cust_slider frm_sldr;
    /**
     * Set from the slider's disp_val, which right after the slider is built holds the whole video
     * duration in ms.
     */
    private long max_vidtm;
    // used for saving sliders max and mn points
    private long max_val = 0, min_val = 0;

    private PlayerView playerView;
    private SimpleExoPlayer player;

    private Context context;
    private Uri myuri;

    // status cutter button
    private Button stat_cut;

    /**
     * Blocking wait dialog that cannot be cancelled; it is shown on tap and handed to status_cut
     * along with the activity.
     */
    private Dialog wait_per;

    private String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StatusCutter";
    private String wtr_mrk = home_dir + "/extras/unnihc.png";

    // selected video
    private String sel_vid_uri, vid_inp_path;

    // admob
    private AdView ban_admob;
    private InterstitialAd admob_inter;

    // shared prefferences of the app
    private SharedPreferences sharedPreferences;

    // active ads variable
    private String chosen_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);

        // initializing selected video uri
        sel_vid_uri = getIntent().getStringExtra("sel_vid_uri");
        vid_inp_path = getIntent().getStringExtra("vid_inp_path");

        ban_admob = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        ban_admob.loadAd(adRequest);

        context = this;

        frm_sldr = findViewById(R.id.frm_sldr);
        playerView = findViewById(R.id.vid_vw);

        // Read once here, while disp_val still holds the full duration, so the range starts as the
        // whole video: min_val 0, max_val the duration.
        max_vidtm = frm_sldr.disp_val;
        max_val = max_vidtm;

        wait_per = new Dialog(this);
        wait_per.setCancelable(false);
        Window window = wait_per.getWindow();
        // The no-title feature has to be requested before the dialog gets its content view, which
        // is why it comes first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        wait_per.setContentView(getLayoutInflater().inflate(R.layout.wait_per, null));

        // initializing interstitial ads
        admob_inter = new InterstitialAd(context);
        admob_inter.setAdUnitId(getString(R.string.admob_proc_int_id));

        // The interstitial is shown as soon as it finishes loading, so it appears over this screen
        // once for each onCreate.
        admob_inter.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (admob_inter.isLoaded())
                    admob_inter.show();
            }
        });
        // Reuses the request object built for the banner.
        admob_inter.loadAd(adRequest);

        sharedPreferences = getSharedPreferences(getString(R.string.shrd_pref_name), MODE_PRIVATE);

        stat_cut = findViewById(R.id.btn_4status);

        // Runs after playerView and frm_sldr are looked up, since the player is attached to the
        // view and its position listener drives the slider.
        initializePlayer();

        frm_sldr.setListener(new cust_slider.frame_sldr_lsnr() {
            @Override
            public void onslide(long[] val) {
                // The slider reports on every touch event, down and up included. Seeking only when
                // the left time really changed avoids restarting playback at each report. For
                // example, on a 30000 ms video a left handle a fifth of the way along gives 6000,
                // and the player seeks there. The right edge is only stored.
                if (val[0] != min_val) {
                    min_val = val[0];
                    player.seekTo(min_val);
                }
                max_val = val[1];
            }
        });

        // click listener of status cutter button
        stat_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cut request goes out as three strings: the file path, then the start and end
                // in ms, such as "6000" and "24000" for the 6th to the 24th second.
                wait_per.show();

                // starting status cutter asynctask to process frames
                new status_cut(ProcessActivity.this, wait_per).execute(vid_inp_path, String.valueOf(min_val), String.valueOf(max_val));
            }
        });
    }

    private void initializePlayer() {
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        playerView.setPlayer(player);

        // Prepared paused at position 0 of window 0; the user starts playback from the controller.
        player.setPlayWhenReady(false);
        player.seekTo(0, 0);

        // buildMediaSource reads through a FileDataSource, which opens a file path and not a
        // content URI, so the player is given the file's own URI on every API level.
        myuri = Uri.fromFile(new File(vid_inp_path));
        MediaSource videoSource = buildMediaSource(myuri);
        // resetPosition true and resetState false.
        player.prepare(videoSource, true, false);

        playerView.setControllerHideOnTouch(false);

        playerView.controller.set_thumcut_pos_lisnr(new PlayerControlView.thumbcut_pos_lisnr() {
            @Override
            public void on_thumbcut_pos_chnge(long[] pos) {
                // pos[1] is compared with max_val and handed to tim_to_xval, so it is treated as a
                // playback time in ms. Once it passes the range end, the player jumps back to the
                // range start and the selection loops; otherwise the play line follows it.
                if (pos[1] > max_val)
                    player.seekTo(min_val);

                else
                    frm_sldr.tim_to_xval(pos[1]);
            }
        });
    }

    /**
     * A single FileDataSource is opened and closed up front and returned by every
     * createDataSource call. A failure to open is only printed.
     */
    private MediaSource buildMediaSource(Uri uri){
        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            // Opening checks early that the path can be read. Closing at once leaves the shared
            // source unopened for the player's own open call.
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        // The default extractors pick the container format from the file's bytes.
        MediaSource mediaSource = new ExtractorMediaSource.Factory(factory).createMediaSource(uri);
        return mediaSource;
    }

    @Override
    public void onBackPressed() {
        Intent hmintent = new Intent(ProcessActivity.this, HomeActivity.class);

        // The player is released before leaving. finish() then makes isFinishing() true, so the
        // onPause that follows builds no new player.
        player.release();

        startActivity(hmintent);
        finish();
    }

    @Override
    protected void onPause() {
        // The player is stopped with a reset, released and rebuilt paused at position 0, so
        // returning to the screen starts from the beginning. A finishing screen gets no new one.
        player.stop(true);
        player.release();
        if (!isFinishing())
            initializePlayer();

        super.onPause();
    }
}

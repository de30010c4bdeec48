/*
 * Cuts a stored video between two millisecond marks into MP4 pieces of at most 30 seconds each, by
 * copying the compressed samples into new files without re-encoding. doInBackground takes the
 * input path and the start and end marks as strings, splits the range, calls mux_vid_cut for each
 * piece, publishes the percentage after each, collects a shareable URI for each piece and asks the
 * media scanner to index it. The dialog's cancel button sets a flag checked after each piece,
 * which stops further pieces but still reaches onPostExecute, whose dialog offers to share the
 * collected pieces or return home. A failed piece or a missing permission cancels the task, so
 * only the wait dialog is closed.
 */
package com.dorvitra.root.statuscutter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import lombok.SneakyThrows;

public class status_cut extends AsyncTask<String, Integer, Void> {
    private Context context;
    private Integer prog_stat;
    private TextView tv_per;
    private String home_dir, media_dir, vid_inp_path, out_fil, dest_path;
    private double flot_prog_stat;
    /**
     * fram_inter is the longest piece length in milliseconds; max_iterations is the number of
     * pieces for the chosen range.
     */
    private Integer max_iterations, fram_inter;
    private Long max_vid_tim, max_vid_siz;
    private Button cncl_btn;
    private Dialog wait_per;
    /**
     * Written on the UI thread by the cancel button and read on the background thread after each
     * piece.
     */
    private Boolean is_cancelled;
    /**
     * URIs of the pieces written so far; this list becomes the share intent's stream.
     */
    private ArrayList<Uri> cut_vid_arr;
    private static final String shr_dlog_pos = "share", shr_dlog_neg = "cancel", shr_dlog_titl = "Complete !";
    private long min_val, max_val;

    public final String[] EXTERNAL_PERMS={Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST=138;

    public status_cut(Context context, Dialog wait_per){
        home_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/StatusCutter/";
        media_dir = home_dir + "statuscutter/";
        // 30000 ms, so each piece lasts at most 30 seconds.
        fram_inter = 30000;
        is_cancelled = false;
        cut_vid_arr = new ArrayList<Uri>();
        this.wait_per = wait_per;
        tv_per = this.wait_per.findViewById(R.id.tv_wait);
        cncl_btn = this.wait_per.findViewById(R.id.cncl_btn);
        this.context = context;
        // Only sets the flag; the piece being written is finished first.
        cncl_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                is_cancelled = true;
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        flot_prog_stat = 0;
        prog_stat = (int)flot_prog_stat;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        tv_per.setText(values[0]+"%");
    }

    @SneakyThrows
    @Override
    protected Void doInBackground(String... strings) {
        vid_inp_path= strings[0];
        // The marks are milliseconds from the start of the video; a non-numeric string throws
        // NumberFormatException here.
        min_val = Long.valueOf(strings[1]);
        max_val = Long.valueOf(strings[2]);
        // The current time in milliseconds gives one shared name stem for every piece of this run.
        out_fil = get_filname();
        // Without storage permission nothing is cut: the request is left with the user, and the
        // cut can be started again once it is granted.
        if (!requestForPermission()) {
            cancel(false);
            return null;
        }
        MediaMetadataRetriever cut_vid_ret = new MediaMetadataRetriever();
        cut_vid_ret.setDataSource(vid_inp_path);
        max_vid_tim = Long.parseLong(cut_vid_ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        cut_vid_ret.release();
        String out_vid_nam;
        // Example: marks 10000 and 75000 span 65000 ms; 65000 / 30000 = 2 with remainder 5000, so
        // 3 pieces. A span of exactly 30000 ms takes the single-piece branch.
        if ((max_val - min_val) > fram_inter) {
            max_iterations = (int) ((max_val - min_val)/fram_inter);
            max_iterations = (max_val - min_val)%fram_inter == 0 ? max_iterations : max_iterations + 1;
            long seek_frm, seek_to;
            for (int i = 0; i < max_iterations; i++) {
                // The three-digit index keeps pieces in order when sorted by name, e.g.
                // STS<stem>_000.mp4, _001, _002.
                out_vid_nam = "STS" + out_fil + '_' + String.format("%03d", i) + ".mp4";
                seek_frm = min_val + fram_inter*i;
                seek_to = min_val + i*fram_inter + fram_inter;
                // Only the last piece is clamped: with the example marks, piece 2 would end at
                // 100000 and is cut at 75000.
                seek_to = seek_to > max_val ? max_val : seek_to;
                // Computed before the piece is written but published after it succeeds; piece 2 of
                // 3 gives 66.6, shown as 66.
                flot_prog_stat = (i + 1.0)/max_iterations * 100;
                dest_path = media_dir + out_vid_nam;
                try {
                    // The millisecond marks are cast to int, which holds values up to about 24.8
                    // days.
                    mux_vid_cut(vid_inp_path, dest_path, (int) seek_frm, (int) seek_to, true, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A piece that failed is neither scanned nor shared, and the cut stops.
                    cancel(false);
                    return null;
                }
                prog_stat = (int)flot_prog_stat;
                publishProgress(prog_stat);
                Uri temp_uri;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    temp_uri = FileProvider.getUriForFile(context, "com.dorvitra.root.statuscutter.fileProvider", new File(dest_path));
                }
                else {
                    temp_uri = Uri.fromFile(new File(dest_path));
                }
                cut_vid_arr.add(temp_uri);
                // Indexes the new piece so gallery and share targets can see it; no completion
                // callback is used.
                MediaScannerConnection.scanFile(context, new String[] {dest_path}, new String[] {"video/mp4"}, null);
                // Checked after the piece is recorded, so pieces already written stay in the share
                // list; returning normally still leads to onPostExecute.
                if(is_cancelled) {
                    return null;
                }
            }
        }
        else {
            // The single piece uses suffix _0, and no progress is published in this branch.
            out_vid_nam = "STS" + out_fil + "_0.mp4";
            dest_path = media_dir + out_vid_nam;
            try {
                mux_vid_cut(vid_inp_path, dest_path, (int)min_val, (int)max_val, true, true);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(false);
                return null;
            }
            Uri temp_uri;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                temp_uri = FileProvider.getUriForFile(context, "com.dorvitra.root.statuscutter.fileProvider", new File(dest_path));
            }
            else {
                temp_uri = Uri.fromFile(new File(dest_path));
            }
            cut_vid_arr.add(temp_uri);
            MediaScannerConnection.scanFile(context, new String[] {dest_path}, new String[] {"video/mp4"}, null);
        }
        return null;
    }

    public boolean requestForPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canAccessExternalSd()) {
            ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS, this.EXTERNAL_REQUEST);
            return false;
        }
        return true;
    }

    public boolean canAccessExternalSd() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED==ContextCompat.checkSelfPermission(context, perm));
    }

    // A cut that was stopped by a failure or a missing permission offers nothing to share.
    @Override
    protected void onCancelled() {
        super.onCancelled();
        wait_per.dismiss();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        wait_per.dismiss();
        shr_dilog();
    }

    private void shr_dilog(){
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle(shr_dlog_titl);
        // The dialog cannot be dismissed without a button, and both buttons finish the activity;
        // their casts need the context to be a ProcessActivity.
        build.setCancelable(false);
        build.setNegativeButton(shr_dlog_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Returns home without sharing.
                Intent home_act = new Intent(context, HomeActivity.class);
                context.startActivity(home_act);
                ((ProcessActivity) context).finish();
            }
        });
        build.setPositiveButton(shr_dlog_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent home_act = new Intent(context, HomeActivity.class);
                context.startActivity(home_act);
                Intent shr_int = new Intent();
                // Lets the receiving app read the FileProvider URIs in the stream.
                shr_int.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shr_int.setAction(Intent.ACTION_SEND_MULTIPLE);
                shr_int.setType("video/*");
                shr_int.putExtra(Intent.EXTRA_STREAM, cut_vid_arr);
                context.startActivity(shr_int);
                ((ProcessActivity) context).finish();
            }
        });
        AlertDialog shr_ald = build.create();
        shr_ald.show();
    }

    private String get_filname(){
        return String.valueOf(new Date().getTime());
    }

    /**
     * Copies the selected audio and video tracks of srcPath from startMs to endMs into a new MP4
     * at dstPath, writing samples as they are, without decoding.
     */
    private static void mux_vid_cut(String srcPath,
                                    String dstPath,
                                    int startMs,
                                    int endMs,
                                    boolean useAudio,
                                    boolean useVideo)
            throws IOException {

        // set up the extractor and the muxer
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(srcPath);
        int trackCount = extractor.getTrackCount();
        MediaMuxer muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Maps each source track index to the index the muxer gave it, since the two can differ.
        HashMap<Integer, Integer> indexMap = new HashMap<>(trackCount);
        int bufferSize = -1;
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean selectCurrentFrame = false;
            if (mime.startsWith("audio/") && useAudio) {
                selectCurrentFrame = true;
            } else if (mime.startsWith("video/") && useVideo) {
                selectCurrentFrame = true;
            }
            if (selectCurrentFrame) {
                extractor.selectTrack(i);
                int dstIndex = muxer.addTrack(format);
                indexMap.put(i, dstIndex);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    // The buffer must fit the largest sample of any selected track, so the biggest
                    // declared max input size wins; 40960 is used when no track declares one.
                    bufferSize = newSize > bufferSize ? newSize : bufferSize;
                }
            }
        }
        if (bufferSize < 0) {
            bufferSize = 40960;
        }
        // Set up the orientation and starting time for extractor.
        MediaMetadataRetriever retrieverSrc = new MediaMetadataRetriever();
        retrieverSrc.setDataSource(srcPath);
        String degreesString = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        retrieverSrc.release();
        if (degreesString != null) {
            int degrees = Integer.parseInt(degreesString);
            // Keeps the source's rotation so the piece plays in the same orientation.
            if (degrees >= 0) {
                muxer.setOrientationHint(degrees);
            }
        }
        if (startMs > 0) {
            // Times are in microseconds; the long multiply avoids int overflow. Seeking to the
            // closest sync sample lets the video start on a key frame, so a piece can begin
            // slightly off startMs.
            extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        // copy the samples and correct PTS
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long lastPTS = 0;
        try {
            muxer.start();
            while (true) {
                info.offset = 0;
                // A negative size means no samples are left in any selected track.
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    info.size = 0;
                    break;
                } else {
                    info.presentationTimeUs = extractor.getSampleTime();
                    // An endMs of 0 or less copies to the end; since tracks are read interleaved,
                    // the first sample past endMs in any track stops the copy for all.
                    if (endMs > 0 && info.presentationTimeUs > (endMs * 1000L)) {
                        break;
                    } else {
                        // Keeps written times from going backwards: with a last time of 500000 µs,
                        // a sample at 480000 µs is written at 501024 µs.
                        if (info.presentationTimeUs < lastPTS && info.size != 0) {
                            info.presentationTimeUs = lastPTS + 1024;
                        }
                        info.flags = extractor.getSampleFlags();
                        int trackIndex = extractor.getSampleTrackIndex();
                        muxer.writeSampleData(indexMap.get(trackIndex), buffer, info);
                        lastPTS = info.presentationTimeUs;
                        extractor.advance();
                    }
                }
            }
            // Stopping the muxer finishes the MP4 file; until then the output is not playable.
            muxer.stop();
        } catch (IllegalStateException e) {
            // The output is not a valid piece; the muxer is released below.
            throw new IOException(e);
        } finally {
            // Both are released on every path, including after a failed write.
            muxer.release();
            extractor.release();
        }
    }
}

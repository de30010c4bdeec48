package com.dorvitra.root.statuscutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

/** The trim screen and the cut into status pieces. */
public class ProcessActivityTest extends app_test_base {
    /**
     * A one-element array lets imported_video hand back the bytes it wrote, for pieces() to
     * compare.
     */
    private final byte[][] video = new byte[1][];
    private ActivityController<ProcessActivity> controller;
    private ProcessActivity process;
    private cust_slider slider;

    private void open(long duration_ms) throws IOException {
        // setup runs create, start and resume; keeping the controller lets a test pause and resume
        // later.
        controller = Robolectric.buildActivity(ProcessActivity.class, imported_video(duration_ms, video)).setup();
        process = controller.get();
        slider = process.findViewById(R.id.frm_sldr);
    }

    /**
     * All three events share one timestamp and a fixed y of 10, so only the x positions differ.
     */
    private void drag(float from_x, float to_x) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from_x, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to_x, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to_x, 10, 0));
    }

    private void play_for(int ms) {
        ViewGroup player_view = process.findViewById(R.id.vid_vw);
        ((ViewGroup) player_view.getChildAt(0)).getChildAt(0).performClick();
        // Advancing the clock runs the control view's periodic position reports, which move the
        // slider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private File[] pieces() {
        File[] pieces = new File(ext_dir, "StatusCutter/statuscutter").listFiles();
        // Sorting by name puts the pieces in the order of their numeric suffix.
        Arrays.sort(pieces);
        for (File piece : pieces) {
            try {
                assertArrayEquals(video[0], Files.readAllBytes(piece.toPath()));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return pieces;
    }

    private void cut() {
        process.findViewById(R.id.btn_4status).performClick();
        idle();
        assertEquals("Complete !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void handles_set_the_span_and_playback_loops_inside_it() throws IOException {
        open(90000);
        // Robolectric's screen is 320 px wide and slder_hit is 60 px, so the track runs from 12 to
        // 308 px: about 304 ms a pixel.
        drag(12, 111);
        // 99 px at about 304 ms a pixel puts the left handle near 30.1 s, so one second of play
        // lands between 30 and 32 s.
        play_for(1000);
        assertTrue(slider.disp_val > 30000 && slider.disp_val < 32000);

        // The right handle moves to about (150 − 12) × 304 ≈ 41.9 s, so the span is about 12 s
        // long.
        drag(308, 150);
        play_for(13000);
        assertTrue(slider.disp_val < 35000);

        // pausing resets the player to the start
        controller.pause().resume();
        play_for(1000);
        // After pause and resume, one second of play leaves disp_val under 2 s.
        assertTrue(slider.disp_val < 2000);

        cut();
        File[] pieces = pieces();
        assertEquals(1, pieces.length);
        // A single piece is named with _0, not the zero-padded _000 that a run of several pieces
        // gets.
        assertTrue(pieces[0].getName().matches("STS\\d+_0\\.mp4"));
    }

    @Test
    public void back_returns_home() throws IOException {
        open(30000);
        process.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertTrue(process.isFinishing());
    }

    @Test
    public void span_is_cut_into_30_s_pieces_and_shared() throws IOException {
        // No handle is dragged, so the whole 75 s is cut: 30 + 30 + 15 s gives three pieces.
        open(75000);
        cut();
        File[] pieces = pieces();
        assertEquals(3, pieces.length);
        // Dropping the last 8 characters ("_000.mp4") leaves the shared name stem.
        String stamp = pieces[0].getName().substring(0, pieces[0].getName().length() - 8);
        for (int i = 0; i < 3; i++)
            assertEquals(stamp + "_00" + i + ".mp4", pieces[i].getName());

        // The positive button shares; the share intent is started first and HomeActivity second,
        // as the two reads below expect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent share = shadowOf(process).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("video/*", share.getType());
        ArrayList<Uri> streams = (ArrayList<Uri>) share.getSerializableExtra(Intent.EXTRA_STREAM);
        assertEquals(3, streams.size());
        // Piece URIs go through the app's FileProvider root external_files; index 2 matches the
        // third sorted file.
        assertEquals("content://com.dorvitra.root.statuscutter.fileProvider/external_files/StatusCutter/statuscutter/" + pieces[2].getName(), streams.get(2).toString());
        assertTrue(process.isFinishing());
    }

    @Test
    public void without_storage_permission_the_cut_asks_for_it_and_makes_nothing() throws IOException {
        open(75000);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Denied after open, so only the cut itself runs without permission.
        shadowOf(app).denyPermissions(storage);
        process.findViewById(R.id.btn_4status).performClick();
        idle();
        // Both storage permissions are requested, in this order.
        assertArrayEquals(storage, shadowOf(process).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, new File(ext_dir, "StatusCutter/statuscutter").listFiles().length);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancel_stops_after_the_piece_in_hand() throws IOException {
        open(75000);
        // The executor presses the wait dialog's cancel before running the task, so the cancel is
        // already set when the cut starts, yet one piece is still written.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                ShadowDialog.getLatestDialog().findViewById(R.id.cncl_btn).performClick();
                task.run();
            }
        });
        cut();
        assertEquals(1, pieces().length);
        // The first shown dialog is the wait dialog; stopping after one of three pieces leaves it
        // at 33%.
        assertEquals("33%", ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.tv_wait)).getText().toString());

        // The negative button of the "Complete" alert goes home without sharing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertTrue(process.isFinishing());
    }
}

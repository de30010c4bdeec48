/*
 * Checks that HomeActivity's "Create new status" button starts a chooser that wraps a video pick.
 * It also checks that the content URI handed back is copied to StatusCutter/extras/porter.mp4
 * before ProcessActivity opens. Every test goes through home_after_pick, which stages the
 * gallery's file in picked_video_provider and the free space in ShadowStatFs, and then changes
 * only the permission, the space or the result code. The two space tests bound the needed free
 * space between the block counts just below and just above twice the video's size.
 */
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
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The home screen and the import of the picked video. */
public class HomeActivityTest extends app_test_base {
    /**
     * Size in bytes of the picked video; the free-space block counts in the tests are worked out
     * from it.
     */
    private static final int video_size = 300000;

    /** Home with the user's pick of the gallery's video handed back to it. */
    private Activity home_after_pick(int avail_blocks, int result_code) throws IOException {
        // The provider serves this one static file whatever URI is asked for, so it must be set
        // before the result arrives.
        picked_video_provider.video = new File(app.getCacheDir(), "picked.mp4");
        write_bytes(picked_video_provider.video, video_size);
        Robolectric.setupContentProvider(picked_video_provider.class, picked_video_provider.authority);
        // Total, free and available blocks are all the same, so whichever figure the app reads
        // equals avail_blocks times ShadowStatFs.BLOCK_SIZE.
        ShadowStatFs.registerStats(ext_dir, avail_blocks, avail_blocks, avail_blocks);

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Create new status", ((TextView) home.findViewById(R.id.txt_4_but)).getText().toString());
        home.findViewById(R.id.crt_new_btn).performClick();
        // The chooser is what was started, so the result below is delivered against it and not
        // against the inner pick intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());

        // The provider ignores the URI's path, so /video/1 only has to carry the provider's
        // authority.
        shadowOf(home).receiveResult(chooser, result_code, new Intent().setData(Uri.parse("content://" + picked_video_provider.authority + "/video/1")));
        // Runs whatever the result handling posted to the main looper, including the copy's
        // completion.
        idle();
        return home;
    }

    @Test
    public void picked_video_is_copied_and_opened_for_trimming() throws IOException {
        // Integer division rounds 2 × 300000 / BLOCK_SIZE down to just under twice the video, so
        // adding one block gives just enough room.
        Activity home = home_after_pick(2 * video_size / ShadowStatFs.BLOCK_SIZE + 1, Activity.RESULT_OK);
        File copy = new File(ext_dir, "StatusCutter/extras/porter.mp4");
        assertArrayEquals(Files.readAllBytes(picked_video_provider.video.toPath()), Files.readAllBytes(copy.toPath()));
        // The wait dialog's progress text ending at 100% shows the copy ran to the end.
        assertEquals("100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.wait_pls_txt_uptd)).getText().toString());
        assertEquals(copy.getPath(), prefs().getString(app.getString(R.string.inp_path_pref_nam), null));
        Intent process = shadowOf(home).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), process.getComponent().getClassName());
        assertEquals(copy.getPath(), process.getStringExtra("vid_inp_path"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void without_storage_permission_nothing_is_copied_or_opened() throws IOException {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With 1000 blocks space is ample, so the denied permission is the only reason nothing
        // happens.
        Activity home = home_after_pick(1000, Activity.RESULT_OK);
        assertFalse(new File(ext_dir, "StatusCutter/extras/porter.mp4").exists());
        // A dialog was created, but none is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void too_little_space_says_storage_is_full_and_ok_closes_home() throws IOException {
        // This is one block less than in the successful test: just under twice the video, which
        // gets the "Storage is full" alert instead of a copy.
        Activity home = home_after_pick(2 * video_size / ShadowStatFs.BLOCK_SIZE, Activity.RESULT_OK);
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage is full !", shadowOf(full).getTitle().toString());
        assertFalse(new File(ext_dir, "StatusCutter/extras/porter.mp4").exists());
        assertFalse(home.isFinishing());
        // Home keeps running until the user presses OK; only the positive button finishes it.
        full.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cancelled_pick_does_nothing() throws IOException {
        Activity home = home_after_pick(1000, Activity.RESULT_CANCELED);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(home.isFinishing());
    }
}

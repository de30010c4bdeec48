/*
 * Base of the Robolectric tests. Before each test it fetches the application and the external
 * storage directory, grants the storage permissions, maps mp4 to video/mp4, makes AsyncTasks run
 * on the calling thread and clears FileProvider's cache of storage roots. Its helpers read the
 * app's shared preferences, drain the main looper and write seeded random files. imported_video
 * registers one video with the metadata-retriever, extractor and media-player shadows, as the
 * import would have left it.
 */
package com.dorvitra.root.statuscutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;

/** What the device gives the app: granted storage, the MIME map, media; AsyncTasks run inline. */
@RunWith(RobolectricTestRunner.class)
public abstract class app_test_base {
    /**
     * Set again before every test.
     */
    protected Application app;
    protected File ext_dir;

    @Before
    public void set_up_device() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        ext_dir = Environment.getExternalStorageDirectory();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Background work now runs inside execute itself; anything posted to the main looper still
        // needs idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the storage root of the first test it served: each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, hence the reflection and the null receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(app.getString(R.string.shrd_pref_name), 0);
    }

    protected static void idle() {
        // Runs only the tasks that are due now; tests that need time to pass use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static byte[] write_bytes(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(bytes);
        // Parent folders are made so that files can go into the StatusCutter folders before the
        // app has created them.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return bytes;
    }

    /** The imported video as file_copy leaves it, known to the device's media framework. */
    protected Intent imported_video(long duration_ms, byte[][] bytes_out) throws IOException {
        File video = new File(ext_dir, "StatusCutter/extras/porter.mp4");
        String path = video.getAbsolutePath();
        // one sample: the extractor stand-in fills the buffer without clearing it between reads
        bytes_out[0] = write_bytes(video, 40000);
        // Normally made by MainActivity's first run, so it is made here for ProcessActivity to
        // write into.
        new File(ext_dir, "StatusCutter/statuscutter").mkdirs();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration_ms));
        for (int tenth : new int[]{0, 2, 4, 6, 8, 9})
            ShadowMediaMetadataRetriever.addFrame(path, tenth * duration_ms * 1000 / 10, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 32, 18), bytes_out[0]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo((int) duration_ms, 0));
        // Stores the input path as the copy step would.
        prefs().edit().putString(app.getString(R.string.inp_path_pref_nam), path).commit();
        // Carries both extras ProcessActivity is given; the gallery URI is an arbitrary
        // placeholder.
        return new Intent(app, ProcessActivity.class).putExtra("vid_inp_path", path).putExtra("sel_vid_uri", "content://gallery/1");
    }
}

/*
 * Copies a picked video from a content URI into a local file in the background, while a wait
 * dialog shows the percentage done, then stores the copy's path in shared preferences and starts
 * ProcessActivity with it. The caller passes the source URI string and a destination path without
 * extension; the extension comes from the content's MIME type. The content length read first sets
 * how many 40 KB chunks make up 100 percent. A missing permission or a failed copy cancels the
 * task, so onCancelled only closes the dialog, while a finished copy runs onPostExecute, which
 * also finishes the calling activity.
 */
package com.dorvitra.root.statuscutter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class file_copy extends AsyncTask<String, Integer, Void> {
    private String uri_src, inp_path, ext_ion;
    private Context context;
    /**
     * Opened only to learn the content length, then closed at once.
     */
    private AssetFileDescriptor assetFileDescriptor;
    /**
     * Stays 0 when the length cannot be read, which makes max_step 0; the percentage then divides
     * by zero in float, becomes Infinity, casts to Integer.MAX_VALUE and is clamped to 100 on
     * display.
     */
    private long asset_size = 0;
    /**
     * Chunk size in bytes, used both as the copy buffer size and as the unit for counting progress
     * steps.
     */
    private long byt_siz = 40960;
    /**
     * prog_step counts chunks written so far; max_step is the number expected from the content
     * length.
     */
    private Integer prog_step = 0, max_step = 0;
    private TextView prog_tv;
    private Dialog pls_wait;
    private Handler handler;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public final String[] EXTERNAL_PERMS={Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST=138;

    public file_copy(Context context, Dialog pls_wait) {
        this.context = context;
        this.pls_wait = pls_wait;
        // The dialog's layout must hold this view, because onProgressUpdate writes the percentage
        // into it.
        prog_tv = this.pls_wait.findViewById(R.id.wait_pls_txt_uptd);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // A read can return fewer bytes than the buffer, so more steps than max_step can occur;
        // the value is capped at 100 before display.
        values[0] = values[0] > 100 ? 100 : values[0];
        prog_tv.setText(values[0]+"%");
    }

    private void cal_max_step(){
        // Ceiling division: 102400 bytes gives 102400 / 40960 = 2 with remainder 20480, so
        // max_step becomes 3.
        max_step = (int) (asset_size / byt_siz);
        max_step = asset_size % byt_siz == 0 ? max_step : max_step + 1;
    }

    @Override
    protected Void doInBackground(String... strings) {
        // Without storage permission nothing is copied: the request is left with the user, and the
        // video can be picked again once it is granted.
        if (!requestForPermission()) {
            cancel(false);
            return null;
        }
        uri_src = strings[0];
        String dst_name = strings[1];
        // Toasts must be shown on the main thread, so failures in this background method post them
        // through a handler on the main looper.
        handler = new Handler(context.getMainLooper());
        try {
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri_src), "r");
            asset_size = assetFileDescriptor.getLength();
            assetFileDescriptor.close();
        }
        catch (FileNotFoundException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.fil_not_fnd), Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.smtng_wnt_wrng), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Runs even when the length could not be read above, leaving max_step as computed from a
        // size of 0.
        cal_max_step();
        // The extension is looked up from the content's MIME type; for example "video/mp4" gives
        // "mp4", turning a destination "…/x" into "…/x.mp4".
        ext_ion = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(Uri.parse(uri_src)));
        inp_path = dst_name+"."+ext_ion;
        File dest_file = new File(inp_path);
        try (InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(uri_src));
             OutputStream outputStream = new FileOutputStream(dest_file)) {
            // One buffer per read, so each loop pass counts as one progress step.
            byte[] buffer = new byte[(int) byt_siz];
            int length;
            while((length = inputStream.read(buffer)) != -1){
                outputStream.write(buffer, 0, length);
                prog_step++;
                // Float division keeps the fraction: step 2 of 3 gives 0.666 × 100, cast to 66.
                publishProgress((int) ((float) prog_step/max_step*100));
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.fil_not_fnd), Toast.LENGTH_LONG).show();
                }
            });
            // A failed copy is not opened: onCancelled runs in place of onPostExecute.
            cancel(false);
        }
        catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.smtng_wnt_wrng), Toast.LENGTH_LONG).show();
                }
            });
            cancel(false);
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

    // Home stays open, so another video can be picked.
    @Override
    protected void onCancelled() {
        super.onCancelled();
        pls_wait.dismiss();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The copy's path is saved before ProcessActivity starts; commit writes synchronously, so
        // the value is stored by then.
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.shrd_pref_name), Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.inp_path_pref_nam), inp_path);
        editor.commit();
        Intent p_intent = new Intent(context, ProcessActivity.class);
        // Passes both the original content URI and the path of the local copy.
        p_intent.putExtra("sel_vid_uri", uri_src);
        p_intent.putExtra("vid_inp_path", inp_path);
        context.startActivity(p_intent);
        // The dialog is closed and the calling activity finished only after the next activity is
        // started; the cast needs the context to be an Activity.
        pls_wait.dismiss();
        ((Activity)context).finish();
    }
}

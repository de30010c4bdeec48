/*
 * Builds the app's folder paths under the shared storage root and, off the UI thread, makes sure
 * each folder exists, creating any that are missing. Before each folder check it asks the hosting
 * activity for the storage permission on API 23 and up when write access is not yet granted.
 * doInBackground also reads the image download address from resources, which check_wtr_mrk uses,
 * so that method relies on doInBackground having run first.
 */
package com.dorvitra.root.statuscutter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class dload_dir_init extends AsyncTask<Void, Void, Void> {
    /**
     * Absolute paths nested in one chain: home under the storage root, media and extras under
     * home, and the image file inside extras.
     */
    private String ext_dir, home_dir, media_dir, extra_dir, wter_path, wtr_dload_url;

    public final String[] EXTERNAL_PERMS = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Request code passed with the permission request, so the activity's result callback can tell
     * which request is answering.
     */
    public final int EXTERNAL_REQUEST = 138;

    private Context context;

    public dload_dir_init(Context context){
        // The storage root is read once here and every other path is built from it by string
        // concatenation, so the paths stay fixed for the task's life.
        ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        home_dir = ext_dir + "/StatusCutter";
        media_dir = home_dir + "/statuscutter";
        extra_dir = home_dir + "/extras";
        wter_path = extra_dir + "/unnihc.png";
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // This only raises the system prompt; the folder checks below run at once without waiting
        // for the user's answer.
        requestForPermission();
        wtr_dload_url = context.getResources().getString(R.string.wter_url);
        dir_checker(home_dir);
        dir_checker(media_dir);
        dir_checker(extra_dir);
        return null;
    }

    public boolean requestForPermission(){
        // Below API 23 permissions are granted at install, so true is returned directly; the cast
        // needs the context to be an AppCompatActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canAccessExternalSd()) {
            ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS, this.EXTERNAL_REQUEST);
            return false;
        }
        return true;
    }

    public boolean canAccessExternalSd() {
        // Only write access is tested, although both permissions are requested.
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED==ContextCompat.checkSelfPermission(context, perm));
    }

    private void dir_checker(String directory) {
        requestForPermission();
        File dir = new File(directory);
        // A folder is created when the path is missing or when it exists but is not a directory.
        if(!dir.exists()|!dir.isDirectory()) {
            requestForPermission();
            dir.mkdirs();
        }
    }

    // Downloads the watermark image when it is missing.
    private void check_wtr_mrk(String path) {
        int count;
        File file = new File(path);
        if(!file.exists()|!file.isFile()) {
            try
            {
                OutputStream out = new FileOutputStream(path);
                URL url = new URL(wtr_dload_url);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                InputStream c_input = connection.getInputStream();
                byte data[] = new byte[1024];
                // Each read can fill less than the 1 KB buffer, so only count bytes are written
                // per pass.
                while ((count = c_input.read(data)) != -1)
                {
                    out.write(data, 0, count);
                }

                c_input.close();

                out.flush();
                out.close();
            }
            catch (MalformedURLException url_err){
                // Raised when the address stored in resources cannot be parsed as a URL.
                Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
            catch (IOException cnt_err){
                // Any failure to connect, read the response or write the file ends up here.
                Toast.makeText(context, "Please make sure you are connected to internet!", Toast.LENGTH_SHORT).show();
            }
        }
    }

}

/*
 * Lets the user pick a video from the device and copies it into the app's working file on external
 * storage, after checking there is room for it. onCreate loads a banner ad, asks for storage
 * permission, starts dload_dir_init and builds a blocking wait dialog. The button opens a video
 * picker, whose result comes back to onActivityResult with request code SELECT_VIDEO. That handler
 * checks free space with check_free_space, then either shows the wait dialog and starts file_copy
 * with the source URI string and inp_vid_str, or shows a dialog that closes the activity.
 */
package com.dorvitra.root.statuscutter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class HomeActivity extends AppCompatActivity {

    private ImageView crt_new;
    private Dialog pls_wait;
    private boolean has_freespace = true;
    /**
     * Destination path for the copied video; it sits inside the extras folder that MainActivity
     * creates on first run.
     */
    private String inp_vid_str =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/StatusCutter/extras/porter";
    /**
     * Request code that links the picker launched in onCreate to the branch taken in
     * onActivityResult.
     */
    private static final int SELECT_VIDEO = 100;
    /**
     * Both permissions are requested together, but canAccessExternalSd checks only the first one,
     * write access.
     */
    public final String[] EXTERNAL_PERMS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public final int EXTERNAL_REQUEST = 138;
    private AdView admob_view;
    private TextView notice_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        admob_view = findViewById(R.id.home_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        admob_view.loadAd(adRequest);
        // The permission request returns at once, so the setup below runs before the user answers
        // the prompt.
        requestForPermission();
        notice_tv = findViewById(R.id.txt_4_but);
        crt_new = findViewById(R.id.crt_new_btn);
        new dload_dir_init(HomeActivity.this).execute();
        // Built once here and reused: it is shown before each copy and handed to file_copy.
        pls_wait = new Dialog(HomeActivity.this);
        pls_wait.setCancelable(false);
        // requestFeature has to run before setContentView on the dialog, or the platform throws.
        pls_wait.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        pls_wait.setContentView(getLayoutInflater().inflate(R.layout.wait_pls, null));

        crt_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The chooser lets the user pick which app supplies the video, and its result
                // returns through onActivityResult with SELECT_VIDEO.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, "select a video"), SELECT_VIDEO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, any other request code and a null result intent all leave the screen
        // unchanged.
        if ((requestCode == SELECT_VIDEO) && (resultCode == RESULT_OK)){
            if (data != null){
                Uri data_uri = data.getData();
                has_freespace = check_free_space(data_uri);
                if (has_freespace){
                    pls_wait.show();
                    // file_copy receives the picked URI as a string and the destination path. The
                    // wait dialog cannot be cancelled by the user, so it stays up until it is
                    // dismissed in code.
                    new file_copy(HomeActivity.this, pls_wait).execute(data_uri.toString(), inp_vid_str);
                } else{
                    dialog_freespace();
                }
            }
        }
    }

    // Requires twice the video's size to be free on external storage
    private boolean check_free_space(Uri data_uri) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Stays 0 if the descriptor cannot be opened or read, so the method then returns true and
        // the copy goes ahead.
        long allocated = 0;
        long sdAvailSize = stat.getAvailableBytes();
        try {
            AssetFileDescriptor fileDescriptor = getContentResolver().openAssetFileDescriptor(data_uri, "r");
            // Example: a 300 MB video needs 600 MB; with 500 MB available, the comparison below
            // returns false.
            allocated = fileDescriptor.getLength() *2;
            fileDescriptor.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(HomeActivity.this, "File not found", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(HomeActivity.this, "something went wrong", Toast.LENGTH_LONG).show();
        }

        // Equal sizes count as enough space.
        return !(allocated > sdAvailSize);
    }

    private void dialog_freespace() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setTitle("Storage is full !");
        builder.setMessage("Free up some space");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Pressing OK closes the whole activity, not just the dialog.
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Buttons exist only once the dialog is shown
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Returns false when a request had to be made. Returns true when write access is already held,
     * or on platforms older than Android 6.0, where permissions are granted at install.
     */
    public boolean requestForPermission() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {
                allowed = false;
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            }
        }
        return allowed;
    }

    public boolean canAccessExternalSd() {
        return (hasPermission(EXTERNAL_PERMS[0]));
    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm));
    }
}

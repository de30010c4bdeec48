/*
 * Entry screen that routes the user based on two saved flags. If the privacy flag is unset, it
 * hands off to PrivacyActivity. Otherwise check_privacy creates the app's folders on the first
 * run, records that run and forwards to HomeActivity, after which ad setup and choose_ad still
 * run. Storage permission is requested several times along the way, without waiting for the
 * answer.
 */
package com.dorvitra.root.statuscutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;

import java.io.File;

@SuppressLint("ApplySharedPref")
public class MainActivity extends AppCompatActivity {

    /**
     * Boolean preferences are turned into "true"/"false" strings so they can drive the switch
     * statements.
     */
    private String prvcy_accptd, main_executed;
    private SharedPreferences statuscutter_dorvitra_app_prefs;
    private SharedPreferences.Editor statuscutter_dorvitra_app_pref_editor;
    /**
     * Folder tree created on first run: StatusCutter at the external storage root, with
     * statuscutter and extras inside it.
     */
    private String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String home_dir =  ext_dir + "/StatusCutter";
    private String media_dir = home_dir + "/statuscutter";
    private String extra_dir = home_dir + "/extras";
    public final String[] EXTERNAL_PERMS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public final int EXTERNAL_REQUEST = 138;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestForPermission();
        statuscutter_dorvitra_app_prefs = getSharedPreferences(getResources().getString(R.string.shrd_pref_name), MODE_PRIVATE);
        // A missing key reads as false, so a fresh install goes to the privacy screen first.
        prvcy_accptd = String.valueOf(statuscutter_dorvitra_app_prefs.getBoolean(getResources().getString(R.string.prvcy_acptd_pref_nam), false));
        switch (prvcy_accptd) {
            case "false":
                startActivity(new Intent(this, PrivacyActivity.class));
                finish();
                break;
            case "true":
            // finish() inside check_privacy only schedules the close, so the ad initialisation and
            // choose_ad below still run in this activity.
            check_privacy();
            MobileAds.initialize(MainActivity.this);
            new choose_ad(MainActivity.this).execute();
        }
    }

    private void check_privacy() {
        // Separate first-run flag, independent of the privacy flag.
        main_executed = String.valueOf(statuscutter_dorvitra_app_prefs.getBoolean(getResources().getString(R.string.main_exe_pref_nam), false));
        switch (main_executed) {
            case "false":
            setContentView(R.layout.activity_main);
            statuscutter_dorvitra_app_pref_editor = statuscutter_dorvitra_app_prefs.edit();
            requestForPermission();
            dir_checker(home_dir);
            dir_checker(media_dir);
            dir_checker(extra_dir);
            Intent goto_home_page = new Intent(this, HomeActivity.class);
            // Once this is stored, later launches take the "true" branch and do not create the
            // folders again.
            statuscutter_dorvitra_app_pref_editor.putBoolean(getResources().getString(R.string.main_exe_pref_nam), true);
            statuscutter_dorvitra_app_pref_editor.apply();
            statuscutter_dorvitra_app_pref_editor.commit();
            startActivity(goto_home_page);
            finish();
            break;
            case "true":
            Intent cnt = new Intent(this, HomeActivity.class);
            startActivity(cnt);
            finish();
        }
    }

    private void dir_checker(String dir) {
        requestForPermission();
        File to_chk_dir = new File(dir);
        // Runs when the path is missing or is a file rather than a folder; both sides are
        // evaluated because | does not short-circuit.
        if (!to_chk_dir.exists() | !to_chk_dir.isDirectory()){
            requestForPermission();
            // Also creates any missing parent folders.
            to_chk_dir.mkdirs();
        }
    }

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
        return hasPermission(EXTERNAL_PERMS[0]);
    }

    private boolean hasPermission(String perm) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm);
    }
}

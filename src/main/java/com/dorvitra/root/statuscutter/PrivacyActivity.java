/*
 * Shows a terms dialog that cannot be dismissed without a choice, with a clickable policy link in
 * its message, and stores the user's acceptance. OK writes the acceptance flag and a
 * pref_ad_choose value into the same preferences file MainActivity reads, then restarts
 * MainActivity, which now takes its accepted branch. Cancel just closes this screen, so the next
 * launch shows the dialog again.
 */
package com.dorvitra.root.statuscutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class PrivacyActivity extends AppCompatActivity {
    private SharedPreferences prcy_pref;
    private SharedPreferences.Editor prcy_pref_edtr;
    private String
            shr_dlog_titl = "Terms and conditions",
            shr_dlog_neg = "Cancel",
            shr_dlog_pos = "OK";

    private String shar_link = "https://policies.example/statuscutter/privacy_policy.html";
    /**
     * The link is appended to the message text so Linkify can find it there.
     */
    private String shar_msg = "By clicking ok you are accepting to our terms and conditions as mensioned in privacy policy-" + shar_link;
    public final String[] EXTERNAL_PERMS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public final int EXTERNAL_REQUEST = 138;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // Same preferences file name as MainActivity uses, so the flag written here is the one it
        // checks.
        prcy_pref = getSharedPreferences(getResources().getString(R.string.shrd_pref_name), MODE_PRIVATE);
        shr_dilog();
    }

    private void shr_dilog() {
        final TextView msg = new TextView(PrivacyActivity.this);
        msg.setGravity(4);

        final SpannableString s = new SpannableString(shar_msg);
        // Turns the URL inside the message into a clickable span; without the movement method set
        // below, taps on it would do nothing.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        msg.setText(s);
        msg.setMovementMethod(LinkMovementMethod.getInstance());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(shr_dlog_titl);
        builder.setView(msg);
        // Back key and outside taps cannot dismiss it, so the user has to press one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setNegativeButton(shr_dlog_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is saved, so MainActivity will route here again on the next launch.
                finish();
            }
        });
        builder.setPositiveButton(shr_dlog_pos, new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prcy_pref_edtr = prcy_pref.edit();
                // Fixed value stored under the ad-choice key, next to the acceptance flag.
                prcy_pref_edtr.putString(getString(R.string.pref_ad_choose), "2203");
                prcy_pref_edtr.putBoolean(getResources().getString(R.string.prvcy_acptd_pref_nam), true);
                prcy_pref_edtr.apply();
                prcy_pref_edtr.commit();
                Intent goto_main_page = new Intent(PrivacyActivity.this, MainActivity.class);
                // MainActivity re-reads the flag, now true, and goes on to check_privacy.
                startActivity(goto_main_page);
                finish();
            }
        });
        builder.create().show();
        // Asked right after the dialog appears; the system permission prompt does not wait for the
        // terms choice.
        requestForPermission();
    }

    /**
     * Checks only write access but asks for both permissions; false means a request was just
     * issued.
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
        return hasPermission(EXTERNAL_PERMS[0]);
    }

    private boolean hasPermission(String perm) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm);
    }

}

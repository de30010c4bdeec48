/*
 * Asks a remote server which ad to use and saves the answer in the app's shared preferences.
 * doInBackground sends a POST with no body, reads the whole reply into data, takes the "result"
 * string from it as JSON and stores it under the pref_ad_choose key. Any network or parse failure
 * is dropped silently, and the stored choice stays as it was.
 */
package com.dorvitra.root.statuscutter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class choose_ad extends AsyncTask<Void, Void, Void> {
    private Context context;

    // storing data from server
    private String data = "", result;

    // url of this software's server
    private String myser_lnk = "http://adcontrol.example/adcontrol/adchoose.php";

    // shared prefferences and editor for storing data
    private SharedPreferences stsctr_app_prefs;
    private SharedPreferences.Editor stsctr_prefs_editor;

    public choose_ad(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myser_lnk);
            urlConnection = (HttpURLConnection) url.openConnection();
            // No request body is written; only the reply is read.
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");

            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String tmp = "";

            // Reads line by line until readLine returns null at the end of the reply; the lines
            // are joined with no separator.
            while (tmp != null){
                tmp = bufferedReader.readLine();
                data += tmp;
            }

            // A reply that is not a JSON object, or that lacks "result", throws JSONException,
            // which is caught below, so nothing is stored.
            JSONObject json = new JSONObject(data);
            result = json.getString("result");

            stsctr_app_prefs = context.getSharedPreferences(context.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE);
            stsctr_prefs_editor = stsctr_app_prefs.edit();

            stsctr_prefs_editor.putString(context.getString(R.string.pref_ad_choose), result);
            // apply writes to disk in the background without blocking this task.
            stsctr_prefs_editor.apply();

        } catch (IOException ex) {} catch (JSONException e) {} finally {
            // Also after a failed read or parse, the connection and its reply stream are let go.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    }
}

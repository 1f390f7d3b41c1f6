package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Helpers shared by the screens: the back end's address, the device id and spinner selection.
 */
public class SomeMethods {

    /**
     * The back end's base address, ending in "/". The system property "prajapatiapp.webpath"
     * points it elsewhere, for example at a server on this machine.
     */
    public String getWebPath() {
        return System.getProperty("prajapatiapp.webpath", "https://www.directory.example/PrajapatiApp/");
    }

    /**
     * The device id from TelephonyManager. Where the platform refuses it (current Android throws
     * SecurityException for apps), the ANDROID_ID is returned instead.
     */
    public String getImeiNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getDeviceId();
            if (id != null) return id;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Selects the first item whose text equals value. Nothing changes when no item matches.
     */
    public void setSelectedValue(Spinner spinner, String value) {
        SpinnerAdapter adapter = spinner.getAdapter();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).equals(value)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Posts params form-encoded to getWebPath() + page and returns the JSON reply, or null when
     * the reply is not 200. Network and parse errors are thrown to the caller.
     */
    public JSONObject postData(String page, JSONObject params) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(getWebPath() + page).openConnection();
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        writer.write(getPostDataString(params));
        writer.close();
        if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) sb.append(line).append("\n");
        return new JSONObject(sb.toString());
    }

    /**
     * Joins the object's entries as URL-encoded key=value pairs separated by "&".
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            if (result.length() > 0) result.append("&");
            result.append(URLEncoder.encode(key, "UTF-8")).append("=");
            result.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
        }
        return result.toString();
    }
}

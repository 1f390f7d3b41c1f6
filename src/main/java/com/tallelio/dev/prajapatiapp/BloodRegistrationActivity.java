/*
 * Lets the user register a blood donor by collecting name, phone, blood group and city and posting
 * them form-encoded to a web endpoint under SomeMethods.getWebPath(). If the device is online at
 * creation, LoadBloodGroup and LoadCities fetch the two choice lists in the background, fill
 * listgrup and listcity, then bind them to the spinners on the UI thread. The save button copies
 * the inputs into the v_ fields, checks the required ones and starts SaveDonors, which reads those
 * fields in the background and shows the server's message in lblmsg. Choosing the city entry
 * labelled Other reveals a text field whose text is sent in place of a city id.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloodRegistrationActivity extends AppCompatActivity {
    Context context;
    ConnectionDetector netConnection;
    SomeMethods smob;
    String imei;
    UserSessionManager session;
    String sv_usrkey, sv_famreg, sv_famid;
    // Json values...
    int rtnsucs;
    /**
     * rtnsucs (above) and response are written by all three background tasks of this screen, and
     * rtnmsg only by SaveDonors, which resets both before its request.
     */
    String rtnmsg, response;
    TextView lblmsg;
    EditText et_nam, et_phon, et_city;
    String v_nam, v_phon, v_city, v_grup;
    Button btnsav;
    List<Object> listgrup, listcity;
    Spinner spnrgrup, spnrcity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_registration);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();

        // Sent with every save as tagimei, alongside sv_usrkey (the session's Id value) as
        // tagkeyi.
        imei = smob.getImeiNumber(context);
        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey = user.get("Id");
        sv_famreg = user.get("No");
        sv_famid = user.get("");
        // Only the load tasks fill these lists. They append and never clear, and a new activity
        // starts with them empty.
        listgrup = new ArrayList<>();
        listcity = new ArrayList<>();

        // Calling controls...
        lblmsg = (TextView) findViewById(R.id.blodad_lblmsg);
        spnrcity = (Spinner) findViewById(R.id.blodad_citys);
        spnrgrup = (Spinner) findViewById(R.id.blodad_bldgroup);
        et_city = (EditText) findViewById(R.id.blodad_cityw);
        et_nam = (EditText) findViewById(R.id.blodad_name);
        et_phon = (EditText) findViewById(R.id.blodad_phone);
        btnsav = (Button) findViewById(R.id.blodad_save);

        // Call calsses...
        if (netConnection.isConnectedToInternet()) {
            new LoadBloodGroup().execute();
            new LoadCities().execute();
        }

        spnrcity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The check uses the item's string form. The city list ends with an entry built
                // with the label Other and id -1, and the text field is visible only while that
                // entry is selected.
                String ccty = spnrcity.getSelectedItem().toString();
                if (ccty.equals("Other")) { et_city.setVisibility(View.VISIBLE); }
                else { et_city.setVisibility(View.GONE); }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // Blood Form Click...
        btnsav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v_nam = et_nam.getText().toString();
                v_phon = et_phon.getText().toString();
                // Spinner items are SetGetTextId objects built by the load tasks. The id is sent,
                // not the label. A list that did not load has no item, which counts as id 0.
                SetGetTextId cgrp = (SetGetTextId)spnrgrup.getSelectedItem();
                v_grup = cgrp == null ? "0" : String.valueOf(cgrp.getId());
                SetGetTextId city = (SetGetTextId)spnrcity.getSelectedItem();
                v_city = city == null ? "0" : String.valueOf(city.getId());
                // Id -1 marks the Other entry, so the typed text replaces the id: picking Other
                // and typing a town name sends that name as tagcity. An empty text is sent as
                // empty, because city is not checked below.
                if (v_city.equals("-1")) { v_city = et_city.getText().toString(); }

                // Only name, phone and group are required. Group id 0 belongs to the Blood Group
                // placeholder at index 0, or to the single blank entry left when the server
                // reports no success, so either one blocks the save. The City placeholder also has
                // id 0, but it passes and is sent as 0.
                if (v_nam.equals("") || v_phon.equals("") || v_grup.equals("0"))
                { Toast.makeText(context, "Please fill required fields.", Toast.LENGTH_SHORT).show(); }
                else {
                    // Connectivity is checked again at click time, separately from the check made
                    // when the lists were loaded.
                    if (netConnection.isConnectedToInternet()) {
                        new SaveDonors().execute();
                    } else {
                        Toast.makeText(context, "Not Connected to Internet.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    // Call Class for Save...
    class SaveDonors extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Sending Data...", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String wurl = smob.getWebPath()+"AppPages/saveblooddonors.php";
            // A request that fails keeps these, so no earlier result counts for this save.
            rtnsucs = 0; rtnmsg = "Not Connect.";
            try {
                JSONObject mainparmt = new JSONObject();
                // These six keys become the form field names. The click handler set the v_ values
                // just before execute(), so they hold the form as it was at the click.
                mainparmt.put("tagimei", imei);
                mainparmt.put("tagkeyi", sv_usrkey);
                mainparmt.put("tagname", v_nam);
                mainparmt.put("tagcont", v_phon);
                mainparmt.put("tagcity", v_city);
                mainparmt.put("taggrup", v_grup);

                URL url = new URL(wurl);
                // The cast needs an https address from getWebPath(). An http URL would make
                // openConnection() return a non-HTTPS connection, the cast would throw, and the
                // catch below would leave the failure values.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body must be written and closed before getResponseCode(), which completes
                // the request.
                writer.write(getPostDataString(mainparmt));
                writer.flush();
                writer.close();
                os.close();
                // Only a 200 reply is parsed. Any other code leaves the failure values set above.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    StringBuilder stb = new StringBuilder("");
                    BufferedReader buffr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    // A newline is appended after each line, and the JSON parser treats it as
                    // whitespace.
                    while ((line = buffr.readLine()) != null) {
                        stb.append(line+"\n");
                    }
                    response = stb.toString();
                    JSONObject jobj = new JSONObject(response);
                    // A reply without a success integer throws here and leaves the failure values.
                    // If success parses but message is missing, rtnsucs keeps the parsed value
                    // while rtnmsg stays Not Connect..
                    rtnsucs = jobj.getInt("success");

                    rtnmsg = jobj.getString("message");
                }else{response = "Not Connect.";}
            } catch (Exception e) {e.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Only success 1 counts. Any other value, including the 0 left by a failed request,
            // shows rtnmsg in red and keeps the typed values for another try.
            if (rtnsucs == 1) {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.BLUE);
                // The form is cleared only after a confirmed save, so a failed save can be resent
                // unchanged.
                blankField();
                Toast.makeText(context, "We Update soon.", Toast.LENGTH_SHORT).show();
            }else {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.RED);
            }
        }

        /**
         * Index 0 of both spinners holds the placeholder entry added by the load tasks, so these
         * calls return the selections to Blood Group and City.
         */
        void blankField() {
            et_nam.setText("");
            spnrgrup.setSelection(0);
            et_phon.setText("");
            et_city.setText("");
            spnrcity.setSelection(0);
        }
        /**
         * Joins every key and value of the object as key=value pairs, URL-encoding both as UTF-8
         * so spaces become + and symbols become percent escapes; for example, a name of A&B gives
         * tagname=A%26B. The first flag puts & only between pairs, never before the first one.
         * Pair order follows the object's key iteration.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while(itr.hasNext()){
                String key= itr.next();
                Object value = params.get(key);
                if (first) { first = false; }
                else { result.append("&"); }
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }

    // City List...
    class LoadCities extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String wurl = smob.getWebPath()+"AppPages/getbdcities.php";
            try {
                URL url = new URL(wurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                // No body is written, so connect() and getResponseCode() send a POST with no form
                // fields.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    StringBuilder stb = new StringBuilder("");
                    BufferedReader buffr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line = buffr.readLine()) != null) {
                        stb.append(line + "\n");
                    }
                    response = stb.toString();
                    JSONObject jobj = new JSONObject(response);
                    rtnsucs = jobj.getInt("success");
                    // On success the list becomes a City placeholder with id 0, then each server
                    // city with its ctid, then Other with id -1, the id the click handler looks
                    // for. For example, two cities from the server give four entries at indexes 0
                    // to 3.
                    if (rtnsucs == 1) {
                        JSONArray jary = jobj.getJSONArray("cities");
                        listcity.add(new SetGetTextId(0, "City"));
                        for (int i = 0; i < jary.length(); i++) {
                            JSONObject jdata = jary.getJSONObject(i);
                            int id = jdata.getInt("ctid");
                            String name = jdata.getString("city");
                            listcity.add(new SetGetTextId(id, name));
                        }
                        listcity.add(new SetGetTextId(-1, "Other"));
                    }else {
                        // Without success the spinner holds one blank entry with id 0, so the
                        // click handler sends city 0 and the Other field never appears.
                        listcity.add( new SetGetTextId(0, ""));
                    }
                } else { response = "Not Connect."; }
            } catch (Exception e) {e.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The adapter is created here on the UI thread, after doInBackground has finished
            // filling listcity, and it holds that same list. One row layout serves both the closed
            // spinner and its dropdown.
            ArrayAdapter<Object> dataAdapt = new ArrayAdapter<Object>(context,
                    R.layout.spinner_item, listcity);
            dataAdapt.setDropDownViewResource(R.layout.spinner_item);
            spnrcity.setAdapter(dataAdapt);
        }
    }

     // Blood Group List...
    class LoadBloodGroup extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String wurl = smob.getWebPath()+"AppPages/getbdbloodgroup.php";
            try {
                URL url = new URL(wurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    StringBuilder stb = new StringBuilder("");
                    BufferedReader buffr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line = buffr.readLine()) != null) {
                        stb.append(line + "\n");
                    }
                    response = stb.toString();
                    JSONObject jobj = new JSONObject(response);
                    rtnsucs = jobj.getInt("success");
                    // This list has the same shape as the city list but no Other entry: a Blood
                    // Group placeholder with id 0, then each bgroup with its bgid. The
                    // placeholder's id 0 is what the save check rejects.
                    if (rtnsucs == 1) {
                        JSONArray jary = jobj.getJSONArray("bgroups");
                        listgrup.add(new SetGetTextId(0, "Blood Group"));
                        for (int i = 0; i < jary.length(); i++) {
                            JSONObject jdata = jary.getJSONObject(i);
                            int id = jdata.getInt("bgid");
                            String name = jdata.getString("bgroup");
                            listgrup.add(new SetGetTextId(id, name));
                        }
                    }else {
                        // The blank fallback entry also has id 0, so without a server success a
                        // save can never pass the group check.
                        listgrup.add( new SetGetTextId(0, ""));
                    }
                } else { response = "Not Connect."; }
            } catch (Exception e) {e.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The adapter is bound on the UI thread once listgrup is complete. An empty list
            // leaves the spinner with no selection.
            ArrayAdapter<Object> dataAdapt = new ArrayAdapter<Object>(context,
                    R.layout.spinner_item, listgrup);
            dataAdapt.setDropDownViewResource(R.layout.spinner_item);
            spnrgrup.setAdapter(dataAdapt);
        }
    }
}

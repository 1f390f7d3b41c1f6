/*
 * Shows the logged-in user's family-head record in a locked form, lets the user unlock it with one
 * button and sends the edits back with the same button. On creation, and only when the device is
 * online, LoadGoutra fetches the gotra list in the background. Once that list is in the spinner,
 * LoadFamilyHead fetches the record and fills the fields. This order matters because the saved
 * gotra can be selected only after the spinner has its entries. The three tasks share the
 * activity's v_* fields, rtnsucs, rtnmsg and response, writing them on a worker thread and reading
 * them in onPostExecute.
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

public class FamilyModifyActivity extends AppCompatActivity {

    /**
     * context is the application context; the tasks use it for toasts and the spinners use it for
     * their adapters. smob supplies the device id, the web root and the spinner-selection helper.
     */
    Context context; SomeMethods smob; UserSessionManager session; ConnectionDetector netConnection;
    /**
     * These are scratch fields shared by all three tasks. Each task's doInBackground sets them and
     * its onPostExecute reads them. rtnsucs equal to 1 is the only value treated as success.
     */
    String imei, response; int rtnsucs; String rtnmsg;

    /**
     * sv_usrkey comes from the session's "Id" entry and is posted as tagkeyi with every record
     * request.
     */
    String sv_usrkey, sv_famid;
    EditText et_famid, et_name, et_fname, et_htwn, et_phon, et_adrs, et_gotra;
    EditText et_ward, et_city, et_dist, et_stat;
    Spinner spnrftitl, spnrgotra;
    /**
     * listgotr holds SetGetTextId entries built by LoadGoutra. listtitl is the fixed list of
     * titles offered in spnrftitl.
     */
    ArrayAdapter<String> titlob; List<Object> listgotr; List<String> listtitl;

    Button btnreg; TextView lblmsg;

    /**
     * These hold one family-head record. LoadFamilyHead fills them from the server, and the Modify
     * click overwrites them from the form just before SaveRegisteraion posts them.
     */
    String v_famid, v_name, v_titl, v_fname, v_htown, v_gotra, v_phon, v_adrs, v_ward, v_city, v_dist, v_stat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_modify);
        // Keeps the soft keyboard closed when the form opens, since every field starts disabled.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext(); netConnection = new ConnectionDetector(context);
        // The device id is read once here and sent as tagimei by the loader and the save task.
        smob = new SomeMethods(); imei = smob.getImeiNumber(context);
        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey = user.get("Id");
        sv_famid = user.get("");

        lblmsg = (TextView) findViewById(R.id.fammod_lblmsg); spnrftitl = (Spinner) findViewById(R.id.fammod_ftitl); spnrgotra = (Spinner) findViewById(R.id.fammod_goutras);
        et_famid = (EditText) findViewById(R.id.fammod_famid); et_gotra = (EditText) findViewById(R.id.fammod_goutrae);
        et_name = (EditText) findViewById(R.id.fammod_name); et_fname = (EditText) findViewById(R.id.fammod_fname);
        et_htwn = (EditText) findViewById(R.id.fammod_hometown); et_phon = (EditText) findViewById(R.id.fammod_phone);
        et_adrs = (EditText) findViewById(R.id.fammod_adress); et_ward = (EditText) findViewById(R.id.fammod_wardno);
        et_city = (EditText) findViewById(R.id.fammod_city); et_dist = (EditText) findViewById(R.id.fammod_district); et_stat = (EditText) findViewById(R.id.fammod_state);
        // The button label doubles as the form's state. "Edit" means the fields are locked and
        // "Modify" means they are open, so the form starts locked.
        btnreg = (Button) findViewById(R.id.fammod_editmodify); btnreg.setText("Edit"); setEnableDisable(false);
        btnreg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click is dispatched on the current label. Any other text does nothing.
                String btntxt = btnreg.getText().toString();
                if (btntxt.equals("Edit")){
                    setEnableDisable(true); btnreg.setText("Modify");
                } else if (btntxt.equals("Modify")) {
                    // The edited fields are read before the save starts; the gotra is the chosen
                    // id, or the typed name for "Others".
                    v_name = et_name.getText().toString(); v_titl = spnrftitl.getSelectedItem().toString(); v_fname = et_fname.getText().toString();
                    SetGetTextId mTex = (SetGetTextId) spnrgotra.getSelectedItem();
                    v_gotra = mTex == null ? "" : String.valueOf(mTex.getId());
                    if (v_gotra.equals("-1")) v_gotra = et_gotra.getText().toString();
                    v_htown = et_htwn.getText().toString(); v_phon = et_phon.getText().toString(); v_adrs = et_adrs.getText().toString();
                    v_ward = et_ward.getText().toString(); v_city = et_city.getText().toString(); v_dist = et_dist.getText().toString(); v_stat = et_stat.getText().toString();
                    // An AsyncTask instance can run only once, so each save builds a new one.
                    SaveRegisteraion modifyh = new SaveRegisteraion();
                    modifyh.execute();
                    // The form relocks right away, without waiting for the server. The fields keep
                    // the edited text, and the result shows later in lblmsg.
                    setEnableDisable(false); btnreg.setText("Edit");
                }
            }
        });

        listgotr = new ArrayList<Object>();
        // The leading blank entry is position 0, so a fresh spinner shows no title.
        listtitl = new ArrayList<String>(); listtitl.add(" "); listtitl.add("Sri"); listtitl.add("Srimati"); listtitl.add("Mr."); listtitl.add("Miss"); listtitl.add("Late");
        titlob = new ArrayAdapter<String>(context, R.layout.spinner_item, listtitl);
        titlob.setDropDownViewResource(R.layout.spinner_item); spnrftitl.setAdapter(titlob);

        // When offline neither loader runs. The form stays empty and the gotra spinner never gets
        // an adapter.
        if (netConnection.isConnectedToInternet())
        { LoadGoutra loadgh = new LoadGoutra(); loadgh.execute(); }

        spnrgotra.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's string form is compared with "Others", the label LoadGoutra
                // gives the id -1 entry. Only that choice reveals the free-text gotra field.
                String spvl = spnrgotra.getSelectedItem().toString();
                if (spvl.equals("Others")){
                    et_gotra.setVisibility(EditText.VISIBLE);
                } else {
                    et_gotra.setVisibility(EditText.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { } });
    }

    /**
     * Locks or unlocks every editable input except et_famid and et_gotra. The free-text gotra
     * field is shown or hidden by the spinner listener instead.
     */
    void setEnableDisable(boolean tf)
    {
        et_name.setEnabled(tf); spnrftitl.setEnabled(tf); et_fname.setEnabled(tf);
        et_htwn.setEnabled(tf); spnrgotra.setEnabled(tf);
        et_phon.setEnabled(tf); et_adrs.setEnabled(tf); et_ward.setEnabled(tf);
        et_city.setEnabled(tf); et_dist.setEnabled(tf); et_stat.setEnabled(tf);
    }
    /**
     * Fills the gotra spinner and then starts LoadFamilyHead, so the record's gotra can be matched
     * against loaded entries.
     */
    class LoadGoutra extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            URL url;
            HttpsURLConnection webconnection = null;
            String sURL = smob.getWebPath()+"AppPages/getgoutra.php";
            try {
                url = new URL(sURL);
                webconnection = (HttpsURLConnection) url.openConnection();
                webconnection.setReadTimeout(15000); webconnection.setConnectTimeout(15000);
                // The request is a POST with no body written. Nothing identifies the user here.
                webconnection.setRequestMethod("POST"); webconnection.setDoInput(true); webconnection.setDoOutput(true); webconnection.connect();
                int responseCode = webconnection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String oneline; StringBuilder sb = new StringBuilder(""); BufferedReader reader = new BufferedReader(new InputStreamReader(webconnection.getInputStream()));
                    // The response is read line by line and rejoined with newlines before JSON
                    // parsing.
                    while ((oneline = reader.readLine()) != null) { sb.append(oneline + "\n"); }
                    response = sb.toString();

                    JSONObject jsonObj = new JSONObject(response);
                    rtnsucs = jsonObj.getInt("success");
                    if (rtnsucs == 1) {
                        JSONArray goutraarr = jsonObj.getJSONArray("goutras");
                        // On success the list is a blank entry with id 0, then the server's
                        // entries in order, then "Others" with id -1. With two gotras returned,
                        // that gives four entries. A reply without success 1 leaves only the blank
                        // entry.
                        listgotr.add(new SetGetTextId(0, ""));
                        for (int i = 0; i < goutraarr.length(); i++) {
                            JSONObject goitem = goutraarr.getJSONObject(i);
                            int gid = goitem.getInt("gtid"); String gotr = goitem.getString("gotr");
                            listgotr.add(new SetGetTextId(gid, gotr));
                        }
                        listgotr.add(new SetGetTextId(-1, "Others"));
                    } else {
                        listgotr.add(new SetGetTextId(0, ""));
                    }
                } else { response = "Not Connect."; }
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The adapter is created on the UI thread only after doInBackground has finished
            // filling listgotr.
            final ArrayAdapter<Object> goutrob = new ArrayAdapter<Object>(context, R.layout.spinner_item, listgotr);
            goutrob.setDropDownViewResource(R.layout.spinner_item);
            spnrgotra.setAdapter(goutrob);

            // LoadFamilyHead is started here rather than in onCreate, so it always runs after the
            // spinner has entries or is known to be empty.
            LoadFamilyHead loadfh = new LoadFamilyHead();
            loadfh.execute();
        }
    }
    class LoadFamilyHead extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            URL url;
            HttpsURLConnection webconnection = null;
            String sURL = smob.getWebPath()+"AppPages/getfamilyheaddetail.php";
            // The gotra load left rtnsucs at 1; a failed request here must not fill the fields.
            rtnsucs = 0;
            try {
                JSONObject postDataParams = new JSONObject();
                // The device id and user key identify whose record the server returns.
                postDataParams.put("tagimei", imei); postDataParams.put("tagkeyi", sv_usrkey);

                url = new URL(sURL);
                webconnection = (HttpsURLConnection) url.openConnection();
                webconnection.setReadTimeout(15000); webconnection.setConnectTimeout(15000);
                webconnection.setRequestMethod("POST"); webconnection.setDoInput(true); webconnection.setDoOutput(true); webconnection.connect();
                OutputStream os = webconnection.getOutputStream(); BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is form-encoded by getPostDataString and written before
                // getResponseCode, which sends the request.
                writer.write(getPostDataString(postDataParams)); writer.flush(); writer.close(); os.close();
                int responseCode = webconnection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK){
                    String oneline; StringBuilder sb = new StringBuilder(""); BufferedReader reader = new BufferedReader(new InputStreamReader(webconnection.getInputStream()));
                    while ((oneline = reader.readLine()) != null) { sb.append(oneline + "\n"); }
                    response = sb.toString();

                    JSONObject jsonObj = new JSONObject(response);
                    // Each getString throws if its key is missing. Parsing stops at that point,
                    // and the exception is swallowed below.
                    rtnsucs = jsonObj.getInt("success"); v_name = jsonObj.getString("hname"); v_titl = jsonObj.getString("fnttl"); v_fname = jsonObj.getString("fhnam");
                    v_htown = jsonObj.getString("htown"); v_gotra = jsonObj.getString("gotra"); v_phon = jsonObj.getString("phone");
                    v_adrs = jsonObj.getString("adrs"); v_ward = jsonObj.getString("ward"); v_city = jsonObj.getString("city");
                    v_dist = jsonObj.getString("dist"); v_stat = jsonObj.getString("state");
                    rtnmsg = jsonObj.getString("message");
                } else { response = "Not Connect."; }
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Fields are filled only when the server reported success. Otherwise the form keeps
            // whatever it showed before.
            if (rtnsucs == 1){
                // titlob.getPosition gives -1 for a title that is not in listtitl. The gotra is
                // matched by smob.setSelectedValue against the loaded spinner entries.
                et_famid.setText(sv_famid); et_name.setText(v_name); spnrftitl.setSelection(titlob.getPosition(v_titl)); et_fname.setText(v_fname);
                et_htwn.setText(v_htown); smob.setSelectedValue(spnrgotra, v_gotra); et_phon.setText(v_phon); et_adrs.setText(v_adrs);
                et_ward.setText(v_ward); et_city.setText(v_city); et_dist.setText(v_dist); et_stat.setText(v_stat);
            }
        }
        /**
         * Turns the JSON object into an application/x-www-form-urlencoded body. Keys and values
         * are URL-encoded in UTF-8 and joined with "&". For example, keys tagimei "12 3" and
         * tagkeyi "7" become "tagimei=12+3&tagkeyi=7". Key order follows JSONObject.keys(), not
         * the order of the put calls.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder(); boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next(); Object value = params.get(key);
                if (first) { first = false; } else { result.append("&"); }
                result.append(URLEncoder.encode(key, "UTF-8")); result.append("="); result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }
    /**
     * Posts the v_* values captured by the Modify click and reports the server's message in
     * lblmsg.
     */
    class SaveRegisteraion extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Sending Data...", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            URL url;
            HttpsURLConnection webconnection = null;
            String sURL = smob.getWebPath()+"AppPages/savefamilyregister.php";
            // A request that fails keeps these, so no earlier result counts for this save.
            rtnsucs = 0; rtnmsg = "Not Connect.";
            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("tagimei", imei); postDataParams.put("tagkeyi", sv_usrkey);
                // tagfmrg is always the constant "Modify" in this task.
                postDataParams.put("tagfmrg", "Modify");
                postDataParams.put("tagname", v_name); postDataParams.put("tagfntl", v_titl); postDataParams.put("tagfnam", v_fname);
                postDataParams.put("taggotr", v_gotra); postDataParams.put("taghtwn", v_htown);
                postDataParams.put("tagphon", v_phon); postDataParams.put("tagadrs", v_adrs);
                postDataParams.put("tagward", v_ward); postDataParams.put("tagcity", v_city);
                postDataParams.put("tagdist", v_dist); postDataParams.put("tagstat", v_stat);
                url = new URL(sURL);
                webconnection = (HttpsURLConnection) url.openConnection();
                webconnection.setReadTimeout(15000); webconnection.setConnectTimeout(15000);
                webconnection.setRequestMethod("POST"); webconnection.setDoInput(true); webconnection.setDoOutput(true); webconnection.connect();
                OutputStream os = webconnection.getOutputStream(); BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams)); writer.flush(); writer.close(); os.close();
                int responseCode = webconnection.getResponseCode();

                // A non-200 reply keeps the preset failure state, so lblmsg shows "Not Connect."
                // in red.
                if (responseCode == HttpsURLConnection.HTTP_OK){
                    String oneline; StringBuilder sb = new StringBuilder(""); BufferedReader reader = new BufferedReader(new InputStreamReader(webconnection.getInputStream()));
                    while ((oneline = reader.readLine()) != null) { sb.append(oneline + "\n"); }
                    response = sb.toString();

                    JSONObject jsonObj = new JSONObject(response);
                    rtnsucs = jsonObj.getInt("success");
                    rtnmsg = jsonObj.getString("message");
                } else { response = "Not Connect."; }
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Success is shown in blue with an extra toast. Any other result shows rtnmsg in red,
            // whether it is the server's message or the preset text.
            if (rtnsucs == 1){
                lblmsg.setText(rtnmsg); lblmsg.setTextColor(Color.BLUE);
                Toast.makeText(context, "Request Successfully Sent.", Toast.LENGTH_SHORT).show();
            } else {
                lblmsg.setText(rtnmsg); lblmsg.setTextColor(Color.RED);
            }
        }
        /**
         * Clears every text field and returns both spinners to position 0, the blank title and the
         * blank gotra entry.
         */
        void blankField(){
            et_name.setText(""); spnrftitl.setSelection(0); et_fname.setText("");

            et_gotra.setText(""); spnrgotra.setSelection(0); et_htwn.setText("");

            et_phon.setText(""); et_adrs.setText("");
            et_ward.setText("");

            et_city.setText(""); et_dist.setText("");
            et_stat.setText("");
        }
        /**
         * Builds the same form encoding as LoadFamilyHead.getPostDataString, producing key=value
         * pairs joined by "&" and URL-encoded in UTF-8.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder(); boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next(); Object value = params.get(key);
                if (first) { first = false; } else { result.append("&"); }
                result.append(URLEncoder.encode(key, "UTF-8")); result.append("="); result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }

}

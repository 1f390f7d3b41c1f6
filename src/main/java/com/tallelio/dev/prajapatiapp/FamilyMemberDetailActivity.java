/*
 * Shows one family member's details in a read-only form, lets the user unlock it for editing, and
 * posts the changes to the server. When the device is online at start, LoadGoutra fetches the
 * gotra choices. Its onPostExecute installs the gotra adapter and only then starts
 * LoadFamilyMember, so the member's gotra is selected in a spinner that already has its entries.
 * LoadFamilyMember and SaveRegisteraion share the v_ string fields, and all three tasks share
 * response, rtnsucs and rtnmsg, which each background step writes and each onPostExecute reads.
 * The save button's label also records the form's mode: "Edit" unlocks the fields, and "Modify"
 * copies them into the v_ fields through readFields and starts the save.
 */
package com.tallelio.dev.prajapatiapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyMemberDetailActivity extends AppCompatActivity {
    Context context;
    /**
     * Form values as strings. LoadFamilyMember fills them from the server reply, and readFields
     * overwrites them from the widgets before SaveRegisteraion posts them. day, month and year
     * hold the parts of the last picked date and are cleared by each calendar tap.
     */
    String imei, v_titl, v_nam, v_fnam, v_gotrs, v_gotre, valfmid, v_resi,
            sv_usrkey, sv_famreg, sv_famid, day, month, year, v_dob, v_dom, v_mari, v_age, v_mobl, v_qual, v_gend,
            v_ocup, v_relat, v_city, v_othr;

    EditText et_name, et_fname, et_dob, et_dom, et_age, et_mobl, et_qual, et_occup, et_living, et_relat, et_gotra, et_othr;
    SomeMethods smob;
    Spinner spnrftitl, spnrgotra, spnrmarit, spnrresid;
    TextView lblmsg;
    RadioGroup rbggend;
    RadioButton rdbgend;
    Button btnsav;
    ImageView caldob, caldom;
    ArrayAdapter<String> titlob, mariob, residob;
    List<String> listtitl, listmari, listresid;
    /**
     * Gotra entries, each a SetGetTextId built from an id and a text. LoadGoutra fills this list
     * on its background thread, and the list is handed to a spinner adapter only after that.
     */
    List<Object> listgotr;
    /**
     * Shared by both calendar icons; each tap replaces it with a new dialog.
     */
    DatePickerDialog datePickerDialog;
    ConnectionDetector netConnection;
    UserSessionManager session;
    /**
     * Shared by all three tasks. response keeps the last raw reply or "Not Connect.", rtnsucs
     * holds the server's success flag, where 1 means success, and rtnmsg holds the text shown in
     * lblmsg after a save.
     */
    String response;
    int rtnsucs;
    String rtnmsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Id of the member shown here, sent as tagmbid by both the load request and the save
        // request.
        valfmid = getIntent().getStringExtra("mid");

        context = this.getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        imei = smob.getImeiNumber(context);
        session = new UserSessionManager(context);
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Id goes out as tagkeyi on save, while sv_famid goes out as tagfmid on save and as
        // tagkeyi on load.
        sv_usrkey = user.get("Id");
        sv_famreg = user.get("No");
        sv_famid=user.get("");

        lblmsg = (TextView) findViewById(R.id.mebmod_lblmsg);
        spnrftitl = (Spinner) findViewById(R.id.mebmod_ftitl);
        spnrgotra = (Spinner) findViewById(R.id.mebmod_goutras);
        spnrresid = (Spinner) findViewById(R.id.mebmod_living);
        spnrmarit = (Spinner) findViewById(R.id.mebmod_marital);
        et_name = (EditText) findViewById(R.id.mebmod_name);
        et_fname = (EditText) findViewById(R.id.mebmod_fname);
        et_gotra = (EditText) findViewById(R.id.mebmod_goutrae);
        et_dob = (EditText) findViewById(R.id.mebmod_dob);
        et_age = (EditText) findViewById(R.id.mebmod_age);
        et_dom = (EditText) findViewById(R.id.mebmod_dom);
        et_mobl = (EditText) findViewById(R.id.mebmod_mobile);
        et_qual = (EditText) findViewById(R.id.mebmod_qualification);
        et_occup = (EditText) findViewById(R.id.mebmod_occupation);
        et_living = (EditText) findViewById(R.id.mebmod_city);
        et_relat = (EditText) findViewById(R.id.mebmod_relation);
        et_othr = (EditText) findViewById(R.id.mebmod_othrs);
        rbggend = (RadioGroup) findViewById(R.id.mebmod_gender);
        btnsav = (Button) findViewById(R.id.mebmod_editmodify);
        caldob = (ImageView) findViewById(R.id.mebmod_caldob);
        caldom = (ImageView) findViewById(R.id.mebmod_caldom);
        btnsav = (Button) findViewById(R.id.mebmod_editmodify);
        // The form opens read-only with the button labelled Edit. The click handler below decides
        // what to do from this exact text.
        btnsav.setText("Edit");
        setEnableDisable(false);

        btnsav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is the only record of the mode, so a label text must match in the
                // setText calls and in these comparisons.
                String tagb = btnsav.getText().toString();
                if ("Edit".equals(tagb)){
                    setEnableDisable(true);
                    btnsav.setText("Modify");
                }else if ("Modify".equals(tagb)){
                    // readFields must run before the task starts, because doInBackground reads the
                    // v_ fields. The fields are locked again at once, without waiting for the
                    // reply.
                    readFields();
                    new SaveRegisteraion().execute();
                    setEnableDisable(false);
                    btnsav.setText("Edit");
                }
            }
        });

        listgotr = new ArrayList<>();
        listtitl = new ArrayList<>();
        // The leading blank entry sits at position 0, which blankField selects to clear the
        // choice.
        listtitl.add(" ");
        listtitl.add("Sri");
        listtitl.add("Srimati");
        listtitl.add("Mr.");
        listtitl.add("Miss");
        listtitl.add("Late");
        // The same layout serves the closed spinner and its drop-down. LoadFamilyMember later maps
        // the loaded title text back to an index through getPosition on this adapter, which gives
        // -1 when no entry matches.
        titlob = new ArrayAdapter<String>(context, R.layout.spinner_item, listtitl);
        titlob.setDropDownViewResource(R.layout.spinner_item);
        spnrftitl.setAdapter(titlob);

        listresid = new ArrayList<>();
        listresid.add(" ");
        listresid.add("Local in City");
        listresid.add("Out of City(India)");
        listresid.add("Foreign");
        residob = new ArrayAdapter<String>(context, R.layout.spinner_item, listresid);
        residob.setDropDownViewResource(R.layout.spinner_item);
        spnrresid.setAdapter(residob);

        listmari = new ArrayList<>();
        listmari.add(" ");
        listmari.add("Unmarried");
        listmari.add("Married");
        listmari.add("Divorcee");
        listmari.add("Widow");
        listmari.add("Others");
        mariob = new ArrayAdapter<String>(context, R.layout.spinner_item, listmari);
        mariob.setDropDownViewResource(R.layout.spinner_item);
        spnrmarit.setAdapter(mariob);
        //-----------------------------------------------------------
        caldob.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Get Current Date
                Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // Clears the previous pick so that the parts never mix values from two dialogs.
                year = month = day = "";
                // The dialog opens on today's date, and the chosen date replaces the text in
                // et_dob.
                datePickerDialog = new DatePickerDialog(FamilyMemberDetailActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                day = String.valueOf(dayOfMonth);
                                // DatePicker months count from 0, hence the +1. Day and month are
                                // padded to two digits, so dayOfMonth 5 and monthOfYear 2 give
                                // "05-03-" followed by the year.
                                month = String.valueOf(monthOfYear + 1);
                                if (dayOfMonth < 10) day = "0" + day;
                                if (monthOfYear + 1 < 10) month = "0" + month;
                                // The year parameter hides the field of the same name, so the
                                // field is written through the outer this.
                                FamilyMemberDetailActivity.this.year = String.valueOf(year);
                                et_dob.setText(day + "-" + month + "-" + FamilyMemberDetailActivity.this.year);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        //-----------------------------------------------------------
        caldom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Get Current Date
                Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                year = month = day = "";
                // Same steps as the birth-date picker, but the result goes to et_dom.
                datePickerDialog = new DatePickerDialog(FamilyMemberDetailActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                day = String.valueOf(dayOfMonth);
                                month = String.valueOf(monthOfYear + 1);
                                if (dayOfMonth < 10) day = "0" + day;
                                if (monthOfYear + 1 < 10) month = "0" + month;
                                FamilyMemberDetailActivity.this.year = String.valueOf(year);
                                et_dom.setText(day + "-" + month + "-" + FamilyMemberDetailActivity.this.year);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        // Only when online is the gotra list fetched, and only its completion starts the member
        // load. Offline, the form stays empty and the gotra spinner has no adapter.
        if (netConnection.isConnectedToInternet()) {
            new LoadGoutra().execute();
        }

    }
    //------------------------------------------------------------------------------------
    /**
     * Reads the edited form into the v_ fields that the save sends, as the add screen does.
     */
    void readFields(){
        v_nam = et_name.getText().toString();
        // For these three spinners, getSelectedItem returns one of the fixed strings set up in
        // onCreate, the blank entry included.
        v_titl = spnrftitl.getSelectedItem().toString();
        v_fnam = et_fname.getText().toString();
        // getCheckedRadioButtonId returns -1 when no button is checked, and the null check turns
        // that case into an empty gender.
        rdbgend = (RadioButton) findViewById(rbggend.getCheckedRadioButtonId());
        v_gend = rdbgend == null ? "" : rdbgend.getText().toString();
        v_resi = spnrresid.getSelectedItem().toString();
        // The gotra spinner has no selected item when it has no adapter or an empty list, and that
        // gives an empty id. Otherwise the entry's id is sent, for example -1 for Others, while
        // the typed gotra text goes separately in v_gotre.
        SetGetTextId gotr = (SetGetTextId) spnrgotra.getSelectedItem();
        v_gotrs = gotr == null ? "" : "" + gotr.getId();
        v_gotre = et_gotra.getText().toString();
        v_dob = et_dob.getText().toString();
        v_age = et_age.getText().toString();
        v_mari = spnrmarit.getSelectedItem().toString();
        v_dom = et_dom.getText().toString();
        v_mobl = et_mobl.getText().toString();
        v_qual = et_qual.getText().toString();
        v_ocup = et_occup.getText().toString();
        v_city = et_living.getText().toString();
        v_relat = et_relat.getText().toString();
        v_othr = et_othr.getText().toString();
    }
    //------------------------------------------------------------------------------------
    void setEnableDisable(boolean tag){
        // Locks or unlocks all the inputs together. The calendar icons are outside this switch and
        // respond in both modes.
        et_name.setEnabled(tag);
        et_fname.setEnabled(tag);
        et_dob.setEnabled(tag);
        et_age.setEnabled(tag);
        et_dom.setEnabled(tag);
        et_mobl.setEnabled(tag);
        et_qual.setEnabled(tag);
        et_occup.setEnabled(tag);
        et_living.setEnabled(tag);
        et_relat.setEnabled(tag);
        et_othr.setEnabled(tag);
        spnrftitl.setEnabled(tag);
        spnrresid.setEnabled(tag);
        spnrmarit.setEnabled(tag);
        spnrgotra.setEnabled(tag);
        rbggend.setEnabled(tag);
        // A group's own state does not reach its buttons, nor the typed gotra.
        for (int i = 0; i < rbggend.getChildCount(); i++) rbggend.getChildAt(i).setEnabled(tag);
        et_gotra.setEnabled(tag);
    }
    //-------------------------------------------------------------------------------------
    class SaveRegisteraion extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Sending Data...", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String wpath = smob.getWebPath();
            final String registerpath = wpath + "AppPages/savememberregister.php";
            // A request that fails keeps these, so no earlier result counts for this save.
            rtnsucs = 0;
            rtnmsg = "Not Connect.";
            // Defined URL  where to send data
            URL url;
            // The request body carries the device and session keys, tagtype Modify, the member id,
            // and every form value as readFields left it.
            JSONObject jsonobj = new JSONObject();
            try {

                jsonobj.put("tagimei", imei);
                jsonobj.put("tagkeyi", sv_usrkey);
                jsonobj.put("tagfmid", sv_famid);
                jsonobj.put("tagtype", "Modify");
                jsonobj.put("tagmbid", valfmid);
                jsonobj.put("tagname", v_nam);
                jsonobj.put("tagfntl", v_titl);
                jsonobj.put("tagfnam", v_fnam);
                jsonobj.put("taggend", v_gend);
                jsonobj.put("taglive", v_resi);
                jsonobj.put("taggotr", v_gotrs);
                jsonobj.put("taggotre", v_gotre);
                jsonobj.put("tagdob", v_dob);
                jsonobj.put("tagage", v_age);
                jsonobj.put("tagmari", v_mari);
                jsonobj.put("tagdom", v_dom);
                jsonobj.put("tagmob", v_mobl);
                jsonobj.put("tagqual", v_qual);
                jsonobj.put("tagocup", v_ocup);
                jsonobj.put("tagcity", v_city);
                jsonobj.put("tagrelt", v_relat);
                jsonobj.put("tagothr", v_othr);

                // Both timeouts are 15000 ms. The POST body is written only after connect, and
                // getResponseCode waits for the reply on the background thread.
                url = new URL(registerpath);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The JSON object only holds key-value pairs here; it is sent as a URL-encoded
                // form, not as JSON.
                writer.write(getPostDataString(jsonobj));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                // Only HTTP 200 is parsed. On other codes rtnsucs and rtnmsg keep the failure
                // values set above.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    StringBuilder sb = new StringBuilder("");
                    // The lines are joined with a newline each. The body must parse as one JSON
                    // object, and a missing success key throws before rtnsucs changes.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    response = sb.toString();
                    JSONObject jsonObject = new JSONObject(response);
                    rtnsucs = jsonObject.getInt("success");
                    rtnmsg = jsonObject.getString("message");
                } else {
                    response = "Not Connect.";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultstring) {
            // On success the message shows in blue and the form is emptied. Any other flag value
            // shows it in red, and after a failed request that text is "Not Connect.".
            if (rtnsucs == 1) {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.BLUE);
                blankField();
                Toast.makeText(context, "We Update soon.", Toast.LENGTH_SHORT).show();
            } else {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.RED);
            }
        }

        //-----------------------------------------
        void blankField(){
            // Clears every text field and moves each spinner to position 0, which is the blank
            // entry, or the gotra placeholder when the list was filled. The gender choice and the
            // v_ fields keep their values.
            et_name.setText("");
            spnrftitl.setSelection(0);
            et_fname.setText("");
            et_gotra.setText("");
            spnrgotra.setSelection(0);
            spnrresid.setSelection(0);
            spnrmarit.setSelection(0);
            et_dob.setText("");
            et_age.setText("");
            et_dom.setText("");
            et_mobl.setText("");
            et_qual.setText("");
            et_occup.setText("");
            et_living.setText("");
            et_relat.setText("");
            et_othr.setText("");
        }
        //----------------- FUNCTION REUIRES SAVE REGISTERATION ---------------
        public String getPostDataString(JSONObject params) throws Exception {
            // Builds key=value pairs joined by &, URL-encoding both sides as UTF-8, in whatever
            // order keys() yields. For example, keys a and b with values "x y" and "1" give
            // "a=x+y&b=1", and an empty object gives an empty string.
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                // toString turns numbers and strings alike into text before encoding.
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }

    //-------------------------------------------------------------------------------------
    class LoadFamilyMember extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String wpath = smob.getWebPath();
            // Asks for one member by its id. The reply is stored in the v_ fields in the
            // background and shown only in onPostExecute.
            final String fampath = wpath + "AppPages/getfamilymemberdetail.php";
            // The gotra load left rtnsucs at 1; a failed request here must not fill the fields.
            rtnsucs = 0;
            // Defined URL  where to send data
            URL url;
            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("tagimei", imei);
                // This load sends sv_famid under tagkeyi, while the save sends sv_usrkey under
                // that key.
                jsonobj.put("tagkeyi", sv_famid);
                jsonobj.put("tagmbid", valfmid);

                url = new URL(fampath);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(jsonobj));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    StringBuilder sb = new StringBuilder("");
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    response = sb.toString();
                    JSONObject jsonObject = new JSONObject(response);
                    // Result flag: 1 on success
                    rtnsucs = jsonObject.getInt("success");
                    // The reply's key names differ from the request tags, so each v_ field is
                    // mapped here by hand.
                    v_nam = jsonObject.getString("mname");
                    v_titl = jsonObject.getString("fnttl");
                    v_fnam = jsonObject.getString("fhnam");
                    v_resi = jsonObject.getString("living");
                    v_dob = jsonObject.getString("mdob");
                    v_age = jsonObject.getString("mage");
                    v_mari = jsonObject.getString("mmari");
                    v_dom = jsonObject.getString("mdom");
                    v_gend = jsonObject.getString("mgend");
                    v_gotre = jsonObject.getString("gotra");
                    v_qual = jsonObject.getString("qauli");
                    v_ocup = jsonObject.getString("ocup");
                    v_mobl = jsonObject.getString("mobl");
                    v_relat = jsonObject.getString("relat");
                    v_city = jsonObject.getString("city");
                    v_othr = jsonObject.getString("othr");
                    rtnmsg = jsonObject.getString("message");
                } else {
                    response = "Not Connect.";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultstring) {
            // Fills the form only when the flag is 1. Title, residence and marital are matched by
            // text through their adapters' getPosition, and the gotra text is passed to
            // smob.setSelectedValue with the gotra spinner.
            if (rtnsucs == 1) {
                et_name.setText(v_nam);
                et_fname.setText(v_fnam);
                et_dob.setText(v_dob);
                et_age.setText(v_age);
                et_dom.setText(v_dom);
                et_mobl.setText(v_mobl);
                et_qual.setText(v_qual);
                et_occup.setText(v_ocup);
                et_living.setText(v_city);
                et_relat.setText(v_relat);
                et_othr.setText(v_othr);
                spnrftitl.setSelection(titlob.getPosition(v_titl));
                spnrresid.setSelection(residob.getPosition(v_resi));
                spnrmarit.setSelection(mariob.getPosition(v_mari));
                smob.setSelectedValue(spnrgotra, v_gotre);
                // Any gender text other than Male or Female leaves the radio group as it was.
                if (v_gend.equals("Male")) {
                    rbggend.check(R.id.mebmod_rdbmale);
                } else if (v_gend.equals("Female")) {
                    rbggend.check(R.id.mebmod_rdbfemale);
                }
            }
        }


        /**
         * Same encoding as the save task's helper; here it gives the three pairs tagimei, tagkeyi
         * and tagmbid joined by &.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }
    //------------------------------------------------------------------------------------
    class LoadGoutra extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String wpath = smob.getWebPath();
            // No body is written, so the request is posted empty and only the reply is read.
            final String fampath = wpath + "AppPages/getgoutra.php";
            // Defined URL  where to send data
            URL url;
            try {
                url = new URL(fampath);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    StringBuilder sb = new StringBuilder("");
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    response = sb.toString();
                    JSONObject jsonObject = new JSONObject(response);
                    // Result flag: 1 on success
                    rtnsucs = jsonObject.getInt("success");
                    // The list gets a placeholder with id 0 and empty text first, then one entry
                    // per server item built from gtid and gotr, then Others with id -1. Three
                    // server items thus give five entries, with the placeholder at position 0.
                    if (rtnsucs == 1) {
                        JSONArray goutras = jsonObject.getJSONArray("goutras");
                        listgotr.add(new SetGetTextId(0, ""));
                        for (int i = 0; i < goutras.length(); i++) {
                            JSONObject goutra = goutras.getJSONObject(i);
                            int v_gotid = goutra.getInt("gtid");
                            String v_gotra = goutra.getString("gotr");
                            listgotr.add(new SetGetTextId(v_gotid, v_gotra));
                        }
                        listgotr.add(new SetGetTextId(-1, "Others"));
                    } else {
                        // A reply without success still adds the placeholder, so the spinner gets
                        // a single blank entry.
                        listgotr.add(new SetGetTextId(0, ""));
                    }
                } else {
                    // On a non-200 reply nothing is added, and the spinner gets an empty adapter.
                    response = "Not Connect.";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultstring) {
            // The adapter is built only here, after the background fill. The member load then
            // starts whatever the gotra outcome, so its selection step always finds an adapter in
            // place.
            ArrayAdapter<Object> adata = new ArrayAdapter<>(context, R.layout.spinner_item, listgotr);
            adata.setDropDownViewResource(R.layout.spinner_item);
            spnrgotra.setAdapter(adata);
            new LoadFamilyMember().execute();
        }
    }
}

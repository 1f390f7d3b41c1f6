/*
 * Collects one family member's details on a form and posts them to a server. onCreate builds the
 * form. Three spinners get fixed lists that start with a blank entry, and two calendar icons open
 * date pickers that write dd-MM-yyyy text. When online, LoadGoutra fetches the gotra list in the
 * background to fill the fourth spinner. The save button copies each input into the v_ fields,
 * checks four required ones, and then starts SaveRegisteraion, which POSTs them form-encoded with
 * the session values and shows the server's message in lblmsg. The v_ fields are written on the UI
 * thread before execute() and read by the background task, and both tasks share rtnsucs and
 * response.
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
import android.widget.AdapterView;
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
import java.net.HttpURLConnection;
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

public class FamilyMemberAddActivity extends AppCompatActivity {

    /**
     * response holds the last raw reply body, or "Not Connect." on a non-200 status; rtnmsg is the
     * text SaveRegisteraion shows in lblmsg.
     */
    String response, rtnmsg, imei, sv_usrkey, sv_famreg, sv_famid;
    /**
     * Success flag from the server's "success" key; both tasks write it, and only
     * SaveRegisteraion's onPostExecute reads it.
     */
    int rtnsucs;
    TextView lblmsg;
    EditText et_name, et_fname, et_dob, et_dom, et_age, et_mobl, et_qual, et_occup, et_living, et_relat, et_othr, et_gotra;
    ImageView caldob, caldom;
    ConnectionDetector netConnection;
    Spinner spnrgotra, spnrftitl, spnrmarit, spnrresid;
    ArrayAdapter<String> titlob, residob, mariob;
    List<String> listtitl, listmari, listresid;
    List<Object> listgotr;
    /**
     * Snapshot of the form taken in the save click handler, so the background task reads plain
     * strings instead of touching views off the UI thread.
     */
    String v_nam, v_titl, v_fnam, v_gend, v_resi, v_gotrs, v_gotre, v_dob, v_age, v_mari, v_dom, v_mobl, v_qual, v_ocup, v_city, v_relat, v_othr;
    Context context;
    UserSessionManager session;
    RadioGroup rbggend;
    RadioButton rdbgend;
    Button btnsav;
    SomeMethods smob;
    DatePickerDialog datePickerDialog;
    /**
     * Shared by both date pickers; each picker click resets them before its dialog is shown.
     */
    String day, month, year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_add);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        imei = smob.getImeiNumber(context);
        session = new UserSessionManager(context);
        // The session map supplies the user key and family id that SaveRegisteraion sends;
        // sv_famreg is read but not sent.
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey = user.get("Id");
        sv_famreg = user.get("No");
        sv_famid = user.get("");

        lblmsg = (TextView) findViewById(R.id.mebreg_lblmsg);

        spnrftitl = (Spinner) findViewById(R.id.mebreg_ftitl);
        spnrgotra = (Spinner) findViewById(R.id.mebreg_goutras);
        spnrresid = (Spinner) findViewById(R.id.mebreg_living);
        spnrmarit = (Spinner) findViewById(R.id.mebreg_marital);

        et_name = (EditText) findViewById(R.id.mebreg_name);
        et_fname = (EditText) findViewById(R.id.mebreg_fname);
        et_gotra = (EditText) findViewById(R.id.mebreg_goutrae);
        et_dob = (EditText) findViewById(R.id.mebreg_dob);
        et_age = (EditText) findViewById(R.id.mebreg_age);
        et_dom = (EditText) findViewById(R.id.mebreg_dom);
        et_mobl = (EditText) findViewById(R.id.mebreg_mobile);
        et_qual = (EditText) findViewById(R.id.mebreg_qualification);
        et_occup = (EditText) findViewById(R.id.mebreg_occupation);
        et_living = (EditText) findViewById(R.id.mebreg_city);
        et_relat = (EditText) findViewById(R.id.mebreg_relation);
        et_othr = (EditText) findViewById(R.id.mebreg_othrs);

        rbggend = (RadioGroup) findViewById(R.id.mebreg_gender);

        btnsav = (Button) findViewById(R.id.mebreg_register);
        caldob = (ImageView) findViewById(R.id.mebreg_caldob);
        caldom = (ImageView) findViewById(R.id.mebreg_caldom);

        // Filled by LoadGoutra on a worker thread and only handed to an adapter in onPostExecute,
        // after the background work has finished.
        listgotr = new ArrayList<Object>();
        listtitl = new ArrayList<String>();
        // The blank first entry lets blankField reset this spinner, and the two below, with
        // setSelection(0).
        listtitl.add(" ");
        listtitl.add("Sri");
        listtitl.add("Srimati");
        listtitl.add("Mr.");
        listtitl.add("Miss");
        listtitl.add("Late");
        titlob = new ArrayAdapter<String>(context, R.layout.spinner_item, listtitl);
        titlob.setDropDownViewResource(R.layout.spinner_item);
        spnrftitl.setAdapter(titlob);

        listresid = new ArrayList<String>();
        listresid.add(" ");
        listresid.add("Local in City");
        listresid.add("Out of City(India)");
        listresid.add("Foreign");
        residob = new ArrayAdapter<String>(context, R.layout.spinner_item, listresid);
        residob.setDropDownViewResource(R.layout.spinner_item);
        spnrresid.setAdapter(residob);

        listmari = new ArrayList<String>();
        listmari.add(" ");
        listmari.add("Unmarried");
        listmari.add("Married");
        listmari.add("Divorcee");
        listmari.add("Widow");
        listmari.add("Others");
        mariob = new ArrayAdapter<String>(context, R.layout.spinner_item, listmari);
        mariob.setDropDownViewResource(R.layout.spinner_item);
        spnrmarit.setAdapter(mariob);

        caldob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                // Clears values left by an earlier pick, so nothing stale is combined if this
                // dialog is cancelled.
                day = month = year = "";
                // The dialog opens on today's date; Calendar.MONTH is zero-based, which matches
                // what DatePickerDialog expects.
                datePickerDialog = new DatePickerDialog(FamilyMemberAddActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int selYear,
                                                  int monthOfYear, int dayOfMonth) {

                                day = String.valueOf(dayOfMonth);
                                // onDateSet also gives a zero-based month, so 1 is added; for
                                // example, monthOfYear 2 becomes "3".
                                month = String.valueOf(monthOfYear + 1);
                                // Pads to two digits, so day 5 and month 3 become "05" and "03",
                                // and the text reads day-month-year.
                                if (dayOfMonth < 10)    day = "0" + day;
                                if (monthOfYear + 1 < 10)    month = "0" + month;
                                year = String.valueOf(selYear);

                                et_dob.setText(day + "-" + month + "-" + year);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        caldom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                // Same steps as the birth-date picker, but the result goes to et_dom.
                day = month = year = "";
                datePickerDialog = new DatePickerDialog(FamilyMemberAddActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int selYear,
                                                  int monthOfYear, int dayOfMonth) {

                                day = String.valueOf(dayOfMonth);
                                month = String.valueOf(monthOfYear + 1);
                                if (dayOfMonth < 10)    day = "0" + day;
                                if (monthOfYear + 1 < 10)    month = "0" + month;
                                year = String.valueOf(selYear);

                                et_dom.setText(day + "-" + month + "-" + year);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Offline, the gotra spinner never gets an adapter, so its selected item stays null, and
        // the save handler sends "" for it.
        if (netConnection.isConnectedToInternet()) new LoadGoutra().execute();

        spnrgotra.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // ArrayAdapter shows each item's toString(), so this compares the text the user
                // sees; the free-text gotra field is shown only for the "Others" entry.
                String vgotr = spnrgotra.getSelectedItem().toString();
                if (vgotr.equals("Others")) et_gotra.setVisibility(View.VISIBLE);
                else et_gotra.setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnsav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v_nam = et_name.getText().toString();
                v_titl = spnrftitl.getSelectedItem().toString();
                v_fnam = et_fname.getText().toString();
                int selectedId = rbggend.getCheckedRadioButtonId();
                // The id comes from the whole layout, not just the group, which works because the
                // checked id belongs to one of the group's buttons.
                rdbgend = (RadioButton) findViewById(selectedId);
                // No button checked (-1) finds no view, and leaves the gender empty.
                v_gend = rdbgend == null ? "" : rdbgend.getText().toString();
                v_resi = spnrresid.getSelectedItem().toString();
                // The gotra spinner's items are the SetGetTextId objects built in LoadGoutra, so
                // this cast needs that list to hold nothing else. The id is sent as text: "0" for
                // the blank first entry, "-1" for "Others", otherwise the server's gtid, and ""
                // when the list did not load.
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

                // Only name, et_fname, gender and relation are required; dates, age, spinners and
                // the rest may be empty, and a blank spinner entry is sent as " ".
                if (v_nam.equals("") || v_fnam.equals("") || v_gend.equals("") || v_relat.equals("")) {
                    Toast.makeText(context, "Please fill required fields.", Toast.LENGTH_SHORT).show();
                } else {
                    // The connection is checked again here, because it may have changed since
                    // onCreate.
                    if (netConnection.isConnectedToInternet()) new SaveRegisteraion().execute();
                    else Toast.makeText(context, "Not Connected to Internet.", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Fetches the gotra list once, from onCreate, and puts it into spnrgotra as SetGetTextId items
     * that the save handler casts back.
     */
    class LoadGoutra extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String readurl = smob.getWebPath() + "AppPages/getgoutra.php";
            try {
                URL url = new URL(readurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                // POST with no request body; only the reply is used.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                int HttpResult = conn.getResponseCode();
                // Any status other than 200 stores "Not Connect." in response and adds nothing,
                // leaving the list empty.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder("");
                    String line = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = in.readLine()) != null) sb.append(line + "\n");
                    response = sb.toString();
                    JSONObject jObj = new JSONObject(response);
                    // A reply without a "success" key throws here and lands in the catch, with the
                    // list still empty.
                    rtnsucs = jObj.getInt("success");
                    if (rtnsucs == 1) {
                        JSONArray data = jObj.getJSONArray("goutras");
                        // On success the list is a blank id-0 entry, then one entry per server
                        // gotra, then "Others" with id -1; two gotras from the server give four
                        // entries.
                        listgotr.add(new SetGetTextId(0, ""));
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsObj = data.getJSONObject(i);
                            int vid = jsObj.getInt("gtid");
                            String vtnam = jsObj.getString("gotr");
                            listgotr.add(new SetGetTextId(vid, vtnam));
                        }
                        listgotr.add(new SetGetTextId(-1, "Others"));
                    } else listgotr.add(new SetGetTextId(0, ""));
                } else response = "Not Connect.";
            } catch (Exception e) {
                // If an error hits during the loop, entries added so far stay in listgotr, and
                // onPostExecute shows them.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground, so the spinner is set up only once the
            // list is final; an empty list gives an empty spinner.
            ArrayAdapter<Object> gotrob = new ArrayAdapter<Object>(context, R.layout.spinner_item, listgotr);
            gotrob.setDropDownViewResource(R.layout.spinner_item);
            spnrgotra.setAdapter(gotrob);
        }
    }

    /**
     * Sends the snapshot in the v_ fields, plus the device id and session keys, as one form POST
     * and shows the result; a later click starts a new task.
     */
    class SaveRegisteraion extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            Toast.makeText(context, "Sending Data...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String saveurl = smob.getWebPath() + "AppPages/savememberregister.php";
            // A request that fails keeps these, so no earlier result counts for this save.
            rtnsucs = 0;
            rtnmsg = "Not Connect.";
            try {
                // The JSONObject only gathers name/value pairs; getPostDataString turns them into
                // a URL-encoded form body, not JSON.
                JSONObject jobj = new JSONObject();
                jobj.put("tagimei", imei);
                jobj.put("tagkeyi", sv_usrkey);
                jobj.put("tagfmid", sv_famid);
                // Fixed value, so each request from this screen is marked as a new member.
                jobj.put("tagtype", "New");
                jobj.put("tagname", v_nam);
                jobj.put("tagfntl", v_titl);
                jobj.put("tagfnam", v_fnam);
                jobj.put("taggend", v_gend);
                jobj.put("taglive", v_resi);
                jobj.put("taggotr", v_gotrs);
                jobj.put("taggotre", v_gotre);
                jobj.put("tagdob", v_dob);
                jobj.put("tagage", v_age);
                jobj.put("tagmari", v_mari);
                jobj.put("tagdom", v_dom);
                jobj.put("tagmob", v_mobl);
                jobj.put("tagqual", v_qual);
                jobj.put("tagocup", v_ocup);
                jobj.put("tagcity", v_city);
                jobj.put("tagrelt", v_relat);
                jobj.put("tagothr", v_othr);

                URL url = new URL(saveurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                // The body must be written and the stream closed before getResponseCode, which
                // sends the request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(jobj));
                writer.flush();
                writer.close();
                os.close();
                int HttpResult = conn.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder("");
                    String line = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = in.readLine()) != null) sb.append(line + "\n");
                    response = sb.toString();
                    JSONObject jObj = new JSONObject(response);
                    // The reply must hold both "success" and "message"; a missing key throws into
                    // the catch, where any values read before it are kept.
                    rtnsucs = jObj.getInt("success");
                    rtnmsg = jObj.getString("message");
                } else response = "Not Connect.";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a success value of 1 counts; any other value, including the default 0, shows
            // rtnmsg in red and leaves the form filled in.
            if (rtnsucs == 1) {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.BLUE);
                // Clears the form so the next member can be entered; the gender choice in rbggend
                // is not reset here.
                blankField();
                Toast.makeText(context, "We Update soon.", Toast.LENGTH_SHORT).show();
            } else {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.RED);
            }
        }

        void blankField() {
            et_name.setText("");
            // Index 0 is each spinner's blank entry; for the gotra spinner that holds only once
            // LoadGoutra has filled it.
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

        /**
         * Joins pairs as key=value separated by "&", both sides URL-encoded in UTF-8; for example,
         * tagname "A B" becomes tagname=A+B.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);
                // Puts "&" before every pair except the first, so the body neither starts nor ends
                // with a separator.
                if (first) first = false;
                else result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                // Values go through toString(), and URLEncoder encodes spaces as "+" and the
                // dashes in dates as they are.
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }
}

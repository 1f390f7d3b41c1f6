/*
 * Collects a family's details in a form and posts them to the server as a new family registration.
 * onCreate reads the saved session and closes the screen when its "No" entry is "YES". It then
 * fills the title spinner from a fixed list and, when online, starts LoadGoutra to fill the gotra
 * spinner from the server. The register button copies the inputs into the v_ fields, checks the
 * required ones and starts SaveRegisteraion, which sends them as a form-encoded POST and shows the
 * server's message. Both tasks write the shared rtnsucs and response fields.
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

public class FamilyRegistrationActivity extends AppCompatActivity {

    Context context;
    UserSessionManager session;
    ConnectionDetector netConnection;
    SomeMethods smob;

    TextView lblmsg;
    Spinner spnrftitl, spnrgotra;
    EditText et_gotra, et_name, et_fname, et_htwn, et_phon, et_adrs, et_ward, et_city, et_dist, et_stat;
    Button btnreg;
    /**
     * Raw body of the latest server reply, or "Not Connect." after a non-200 status; both tasks
     * overwrite it.
     */
    String response;

    /**
     * Success flag parsed from the latest reply, where 1 means success; both tasks write it.
     */
    int rtnsucs;
    String rtnmsg;

    String imei,sv_usrkey,sv_famreg,sv_famid;
    String v_name, v_titl, v_fname, v_gotra, v_htown, v_phon,
            v_adrs, v_ward, v_city, v_dist, v_stat;
    List<String> listtitl;
    /**
     * Holds SetGetTextId entries for the gotra spinner; ArrayAdapter shows each one through its
     * toString().
     */
    List<Object> listgotr;

    ArrayAdapter<String> titlob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_registration);
        // Keeps the soft keyboard hidden when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context=getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        imei=smob.getImeiNumber(context);

        session =new UserSessionManager(context);
        HashMap<String, String> sv_details= session.getUserDetails();
        sv_usrkey=sv_details.get("Id");
        sv_famreg=sv_details.get("No");
        sv_famid=sv_details.get("");
        // The null check stops a NullPointerException when the session has no "No" entry. finish()
        // only schedules the close, so the rest of onCreate still runs.
        if(sv_famreg!=null) {
            if (sv_famreg.equals("YES")) finish();
        }
        lblmsg=(TextView)findViewById(R.id.famreg_lblmsg);
        spnrftitl=(Spinner)findViewById(R.id.famreg_ftitl);
        spnrgotra=(Spinner)findViewById(R.id.famreg_goutras);
        et_gotra=(EditText)findViewById(R.id.famreg_goutrae);
        et_name=(EditText)findViewById(R.id.famreg_name);
        et_fname=(EditText)findViewById(R.id.famreg_fname);
        et_htwn=(EditText)findViewById(R.id.famreg_hometown);
        et_phon=(EditText)findViewById(R.id.famreg_phone);
        et_adrs=(EditText)findViewById(R.id.famreg_adress);
        et_ward=(EditText)findViewById(R.id.famreg_wardno);
        et_city=(EditText)findViewById(R.id.famreg_city);
        et_dist=(EditText)findViewById(R.id.famreg_district);
        et_stat=(EditText)findViewById(R.id.famreg_state);
        btnreg=(Button)findViewById(R.id.famreg_register);

        listgotr=new ArrayList<>();
        listtitl=new ArrayList<>();

        // The blank entry at index 0 is what blankField resets to; if the user leaves it, the
        // title is sent as a single space.
        listtitl.add(" ");
        listtitl.add("Sri");
        listtitl.add("Srimati");
        listtitl.add("Mr.");
        listtitl.add("Miss");
        listtitl.add("Late");

        titlob =new ArrayAdapter<String>(context,R.layout.spinner_item,listtitl);
        titlob.setDropDownViewResource(R.layout.spinner_item);
        spnrftitl.setAdapter(titlob);

        // When offline, the gotra spinner never gets an adapter, so its selected item is null and
        // a click sends an empty gotra, which the required check rejects.
        if (netConnection.isConnectedToInternet()) {
            new LoadGoutra().execute();
        }

        spnrgotra.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // "Others" is the label of the id -1 entry that LoadGoutra appends; choosing it
                // shows the free-text gotra box, and any other choice hides it.
                String str_gotr=spnrgotra.getSelectedItem().toString();
                if(str_gotr.equals("Others"))et_gotra.setVisibility(View.VISIBLE);
                else et_gotra.setVisibility(View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v_name=et_name.getText().toString();
                v_titl=spnrftitl.getSelectedItem().toString();
                v_fname=et_fname.getText().toString();

                // Gotra list may be empty when it could not be loaded
                SetGetTextId mTex =(SetGetTextId)spnrgotra.getSelectedItem();
                // The gotra is sent as the entry's numeric id in text form; for example, an entry
                // with id 12 gives "12".
                v_gotra=mTex==null ? "" : String.valueOf(mTex.getId());
                // Id -1 is the "Others" entry, so the typed text replaces the id; if the box is
                // empty, v_gotra becomes "" and fails the required check.
                if(v_gotra.equals("-1")) v_gotra=et_gotra.getText().toString();

                v_htown=et_htwn.getText().toString();
                v_phon=et_phon.getText().toString();
                v_adrs=et_adrs.getText().toString();
                v_ward=et_ward.getText().toString();
                v_city=et_city.getText().toString();
                v_dist=et_dist.getText().toString();
                v_stat=et_stat.getText().toString();

                // Only these five fields are required; the gotra's blank entry (id 0) counts as empty.
                // Title, hometown, address, city, district and state may be sent blank.
                if(v_name.equals("") || v_fname.equals("") || v_gotra.equals("") || v_gotra.equals("0")
                        || v_phon.equals("") || v_ward.equals("")){
                    Toast.makeText(context,"Please fill all fields.",Toast.LENGTH_SHORT).show();
                }else {
                    // Connectivity is checked again at click time, because the earlier check ran
                    // only once in onCreate.
                    if(netConnection.isConnectedToInternet()){
                        new SaveRegisteraion().execute();
                    }else {
                        Toast.makeText(context,"Not Connected to Internet.",Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    /**
     * Fetches the gotra list. doInBackground fills listgotr off the UI thread, and onPostExecute
     * binds it to the spinner afterwards, so the list is only read once it is complete.
     */
    class LoadGoutra extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context,"Please wait.. Loading Data..",Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            String webPath=smob.getWebPath();
            String webUrl=webPath+"AppPages/getgoutra.php";
            try {
                URL url = new URL(webUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                // The POST carries no body; the request goes out when getResponseCode is called.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                int responseCode=conn.getResponseCode();
                // Any other status leaves listgotr empty, so the spinner shows no entries.
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    StringBuilder result = new StringBuilder("");
                    BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so "\n" is appended to rebuild the body
                        // before JSON parsing.
                        result.append(line).append("\n");
                    }
                    response=result.toString();
                    JSONObject jObj=new JSONObject(response);
                    rtnsucs=jObj.getInt("success");
                    // On success the list is a blank id 0 entry, then the server's entries, then
                    // "Others" with id -1. For example, two gotras give four items. Otherwise only
                    // the blank entry is added, and it cannot pass the required check.
                    if(rtnsucs==1){
                        JSONArray goutras = jObj.getJSONArray("goutras");
                        listgotr.add(new SetGetTextId(0, ""));
                        for (int i=0;i<goutras.length();i++){
                            JSONObject goutra=goutras.getJSONObject(i);
                            int f_id=goutra.getInt("gtid");
                            String f_nam=goutra.getString("gotr");
                            listgotr.add(new SetGetTextId(f_id, f_nam));
                        }
                        listgotr.add(new SetGetTextId(-1, "Others"));
                    }else {
                        listgotr.add(new SetGetTextId(0, ""));
                    }

                }else {
                    response="Not Connect.";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The adapter is built here because onPostExecute runs on the UI thread, where spinner
            // changes must be made.
            ArrayAdapter<Object> funcob= new ArrayAdapter<Object>(context,R.layout.spinner_item,listgotr);
            funcob.setDropDownViewResource(R.layout.spinner_item);
            spnrgotra.setAdapter(funcob);
        }
    }

    /**
     * Sends the registration. doInBackground posts the v_ fields captured at the click, and
     * onPostExecute reports the outcome in lblmsg and updates the session on success.
     */
    class SaveRegisteraion extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context,"Sending Data...",Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            String webPath=smob.getWebPath();
            String webUrl=webPath+"AppPages/savefamilyregister.php";
            // A request that fails keeps these, so no earlier result counts for this save.
            rtnsucs=0; rtnmsg="Not Connect.";

            try {
                JSONObject postDataParam = new JSONObject();
                postDataParam.put("tagimei", imei);
                postDataParam.put("tagkeyi", sv_usrkey);
                // Always sends the fixed value "New" under tagfmrg.
                postDataParam.put("tagfmrg", "New");

                postDataParam.put("tagname", v_name);
                postDataParam.put("tagfntl", v_titl);
                postDataParam.put("tagfnam", v_fname);
                postDataParam.put("taggotr", v_gotra);
                postDataParam.put("taghtwn", v_htown);
                postDataParam.put("tagphon", v_phon);
                postDataParam.put("tagadrs", v_adrs);
                postDataParam.put("tagward", v_ward);
                postDataParam.put("tagcity", v_city);
                postDataParam.put("tagdist", v_dist);
                postDataParam.put("tagstat", v_stat);

                URL url = new URL(webUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                // The body is written after connect(); getResponseCode below then waits for the
                // server's reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Produces a body such as tagimei=...&tagkeyi=...&tagfmrg=New, with every key and
                // value URL-encoded.
                writer.write(getPostDataString(postDataParam));
                writer.flush();
                writer.close();
                os.close();
                int responseCode=conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    StringBuilder result = new StringBuilder("");
                    BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append("\n");
                    }
                    response=result.toString();
                    JSONObject jObj=new JSONObject(response);
                    rtnsucs=jObj.getInt("success");
                    rtnmsg=jObj.getString("message");
                }else {
                    response="Not Connect.";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // rtnsucs and rtnmsg are activity fields that LoadGoutra also writes. doInBackground
            // resets them first, so a network or parse failure shows "Not Connect." in red.
            if(rtnsucs==1){
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.BLUE);
                // The form is cleared only on success, so a failed attempt keeps the input for
                // another try.
                blankField();
                // Stores "YES" and "0" through the session manager after the server accepts the
                // registration.
                session.setFamilyRegistration("YES","0");
                Toast.makeText(context,"Password Sent to via SMS.",Toast.LENGTH_SHORT).show();
            }else{
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.RED);
            }
        }
        /**
         * Resets both spinners to index 0, which holds the blank entry in the title list and in a
         * loaded gotra list.
         */
        void blankField(){
            et_name.setText("");
            spnrftitl.setSelection(0);
            et_fname.setText("");
            et_gotra.setText("");
            spnrgotra.setSelection(0);
            et_htwn.setText("");
            et_phon.setText("");
            et_adrs.setText("");
            et_ward.setText("");
            et_city.setText("");
            et_dist.setText("");
            et_stat.setText("");
        }
        /**
         * Joins each key and value as key=value pairs separated by "&", with no leading separator,
         * in the order keys() returns them. URLEncoder turns spaces into "+", so {"a":"x
         * y","b":"1"} becomes "a=x+y&b=1".
         */
        public String getPostDataString(JSONObject params) throws Exception {

            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while(itr.hasNext()){
                String key= itr.next();
                Object value = params.get(key);
                if (first)first = false;
                else result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }
}

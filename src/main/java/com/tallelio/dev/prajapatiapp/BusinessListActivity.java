/*
 * Shows a list of businesses fetched from getbusiness.php and opens a business's web page when its
 * row is tapped. If the device is online at creation, LoadBusiness posts with no body, turns each
 * entry of the business array into a map keyed by the TAG_ constants and adds it to bizlist. It
 * then binds BusinessListAdapter to the ListView on the UI thread. The adapter reads the maps
 * through the same constants, so a key changed here must also change there.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessListActivity extends AppCompatActivity {
    ListView listvbiz;
    Context context;
    ConnectionDetector netConnection;
    SomeMethods smob;
    String imei;
    UserSessionManager session;
    String sv_usrkey, sv_famreg, sv_famid;
    int rtnsucs;
    String rtnmsg, response;
    ArrayList<HashMap<String, String>> bizlist;
    BusinessListAdapter bzadapter;
    /**
     * These are the map keys read by BusinessListAdapter, not the JSON field names: pid is stored
     * under id, adrs under address and bztyp under type.
     */
    static String TAG_TID = "id";
    static String TAG_FIRM = "firm";
    static String TAG_OWNR = "owner";
    static String TAG_MOBL = "mobile";
    static String TAG_ADRS = "address";
    static String TAG_PHOTO = "photo";
    static String TAG_BTYP = "type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_list);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();

        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey = user.get("Id");
        sv_famreg = user.get("No");
        sv_famid = user.get("");
        bizlist = new ArrayList<>();
        // Calling Controls....
        listvbiz = (ListView) findViewById(R.id.listv_businesslist);

        // Calling Classes....
        if (netConnection.isConnectedToInternet()) { new LoadBusiness().execute(); }

        // A row opens that business's page, addressed by the id shown in lbl_business_id.
        listvbiz.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the tapped row's id label rather than from bizlist, because
                // the adapter's getItem() returns null. For example, a row showing 12 opens
                // getWebPath() followed by AppPages/businessdetail.php?pid=12.
                String bizid = ((TextView) view.findViewById(R.id.lbl_business_id)).getText().toString();
                Intent intent = new Intent(context, BusinessDetailActivity.class);
                intent.putExtra("pid", smob.getWebPath() + "AppPages/businessdetail.php?pid=" + bizid);
                startActivity(intent);
            }
        });
    }

    // Load Business...
    class LoadBusiness extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String wurl = smob.getWebPath()+"AppPages/getbusiness.php";
            try {
                URL url = new URL(wurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                // A non-200 reply sets response and adds nothing, so the list shows no rows.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    StringBuilder stb = new StringBuilder("");
                    BufferedReader buffr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line = buffr.readLine()) != null) {
                        stb.append(line+"\n");
                    }
                    response = stb.toString();
                    JSONObject jobj = new JSONObject(response);
                    rtnsucs = jobj.getInt("success");

                    // Any success value other than 1 also leaves bizlist empty. A missing success
                    // key throws into the catch with the same result.
                    if(rtnsucs == 1) {
                        JSONArray jary = jobj.getJSONArray("business");
                        for (int i=0; i<jary.length(); i++) {
                            JSONObject jdata = jary.getJSONObject(i);
                            HashMap<String, String> bzmap = new HashMap<String, String>();
                            // All seven fields are required: getString() throws on a missing one
                            // and ends the loop, but the rows already added are still shown.
                            bzmap.put(TAG_TID, jdata.getString("pid"));
                            bzmap.put(TAG_FIRM, jdata.getString("firm"));
                            bzmap.put(TAG_OWNR, jdata.getString("owner"));
                            bzmap.put(TAG_MOBL, jdata.getString("mobile"));
                            bzmap.put(TAG_ADRS, jdata.getString("adrs"));
                            bzmap.put(TAG_PHOTO, jdata.getString("photo"));
                            bzmap.put(TAG_BTYP, jdata.getString("bztyp"));
                            bizlist.add(bzmap);
                        }
                    }
                }else{response = "Not Connect.";}
            } catch (Exception e) {e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The adapter is built after the background work ends, so it sees the finished list.
            // It keeps that list reference rather than a copy.
            bzadapter = new BusinessListAdapter(context, bizlist);
            listvbiz.setAdapter(bzadapter);
        }
    }
}

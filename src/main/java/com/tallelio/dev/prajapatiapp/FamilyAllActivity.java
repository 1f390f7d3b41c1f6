/*
 * Shows every family head returned by the server in a list. onCreate reads the session values and
 * sets up the ListView and the mapping from row keys to label ids. It starts LoadMembers only when
 * ConnectionDetector reports a connection. LoadMembers posts to the all-families endpoint on a
 * worker thread and renames the server fields into row maps in memblist. Its onPostExecute binds
 * that list through a SimpleAdapter using layout_familyheadlist. Rows cannot be tapped, because no
 * click handler is set.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAllActivity extends AppCompatActivity {
    Context context;
    String imei,response,rtnmsg,sv_usrkey,sv_famreg,sv_famid;
    int rtnsucs;
    SomeMethods smob;
    ConnectionDetector netConnection;
    UserSessionManager session;
    ListView listmember;
    ArrayList<HashMap<String, String>> memblist;
    String[] from;int[] to;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_all);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext();

        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();

        //----------------get session------------------------------
        session = new UserSessionManager(context);

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // get key
        sv_usrkey = user.get("Id");
        sv_famreg = user.get("No");
        sv_famid  = user.get("");
//----------------End of session------------------------------
        //----------------Longlist -----------------------------
        listmember= (ListView) findViewById(R.id.listv_allfamilies);
        memblist  = new ArrayList<HashMap<String, String>>();
        //----------------End of Longlist -----------------------------

        from = new String[] { "hdid","hdnam","htown","fhname","gotra"};
        to   = new int[]{R.id.lbl_listfamhead_famid,R.id.lbl_listfamhead_name,R.id.lbl_listfamhead_htown,
                R.id.lbl_listfamhead_fhnam,R.id.lbl_listfamhead_gotra};

        // With no connection, no task runs and the list stays empty, with no message.
        if (netConnection.isConnectedToInternet()) {
            new LoadMembers().execute();
        }
    }
    class LoadMembers extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        /**
         * Runs on a worker thread, and onPostExecute runs on the UI thread once it returns.
         */
        protected Void doInBackground(Void... arg0) {

            // The endpoint is appended to the base path from SomeMethods.getWebPath().
            String urlpath = smob.getWebPath() + "AppPages/getallfamilies.php";
            HttpURLConnection myurlconn = null;

            try {

                URL myurl = new URL(urlpath);
                // The cast needs an https URL. Otherwise the exception is caught by the outer
                // catch and no rows are loaded.
                myurlconn = (HttpsURLConnection) myurl.openConnection();
                myurlconn.setReadTimeout(15000);
                myurlconn.setConnectTimeout(15000);
                // The request is a POST that sends no body.
                myurlconn.setRequestMethod("POST");
                myurlconn.setDoInput(true);
                myurlconn.setDoOutput(true);

                myurlconn.connect();

                int HttpResult = myurlconn.getResponseCode();
                // Any status other than 200 sets response to "Not Connect." and adds nothing.
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    //response of server here------------------------------------
                    StringBuilder sb = new StringBuilder("");
                    String line = "";

                    BufferedReader br = new BufferedReader(new InputStreamReader(myurlconn.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    response = sb.toString();

                    try {
                        JSONObject finalResult = new JSONObject(response);
                        rtnsucs = finalResult.getInt("success");

                        //----------------Loop for JSON arrays----------------
                        if (rtnsucs==1) {
                            JSONArray memresult = finalResult.getJSONArray("members");
                            for (int i = 0; i < memresult.length(); i++) {
                                JSONObject c = memresult.getJSONObject(i);
                                HashMap<String, String> row = new HashMap<String, String>();

                                // The server fields "headid" and "hname" are stored under "hdid"
                                // and "hdnam", the keys listed in from.
                                row.put("hdid", c.getString("headid"));
                                row.put("hdnam", c.getString("hname"));
                                row.put("htown",  c.getString("htown"));
                                // The father's name gets a prefix. For example, "fhname":"Ram" is
                                // shown as "S/O Ram".
                                row.put("fhname", "S/O "+c.getString("fhname"));
                                row.put("gotra",  c.getString("gotra"));
                                // An entry missing any of the five fields throws here. Rows added
                                // before it stay, and the remaining entries are skipped.
                                memblist.add(row);
                            }
                        }
//----------------End Loop for JSON arrays----------------
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    //---------------Response end here-------------------------------------------
                } else {
                    response = "Not Connect.";
                }

            } catch (Exception e) {
                // Errors are printed only, so onPostExecute still runs with the rows collected so
                // far.
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            //Update Listview
            runOnUiThread(new Runnable() {
                public void run() {
                    SimpleAdapter adapter = new SimpleAdapter(FamilyAllActivity.this, memblist, R.layout.layout_familyheadlist, from, to);
                    listmember.setAdapter(adapter);
                }
            });
            //end of update listview
        }

    }

}

/*
 * Shows a list of communities fetched from the server, and opens the member list for the entry the
 * user taps. onCreate reads the session values and sets up the ListView and its column mapping. It
 * starts LoadCommunity only when ConnectionDetector reports a connection. LoadCommunity posts to
 * the community endpoint on a worker thread and adds one map per entry to memblist. Its
 * onPostExecute then binds memblist to the ListView through a SimpleAdapter built from from and
 * to. The click handler reads the tapped id back from the row's label, not from memblist, and
 * passes it on as the "cmid" extra.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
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

public class CommunityActivity extends AppCompatActivity {
    Context context;
    /**
     * response and rtnsucs are written by the background task and are not read again in this
     * class.
     */
    String imei,response,rtnmsg,sv_usrkey,sv_famreg,sv_famid;
    int rtnsucs;
    SomeMethods smob;
    ConnectionDetector netConnection;
    UserSessionManager session;
    ListView listvsabha;
    /**
     * Each row holds the keys "nid" and "title". Rows are added on the worker thread and shown
     * only once onPostExecute builds the adapter.
     */
    ArrayList<HashMap<String, String>> memblist;
    String[] from;int[] to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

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
        listvsabha= (ListView) findViewById(R.id.listv_community);
        memblist  = new ArrayList<HashMap<String, String>>();
        //----------------End of Longlist -----------------------------

        from = new String[] { "nid","title"};
        to   = new int[]{R.id.lbl_listmember_membid,R.id.lbl_listmember_name};

        // With no connection, no task runs and no message is shown, so the list stays empty.
        if (netConnection.isConnectedToInternet()) {
            new LoadCommunity().execute();
        }

        listvsabha.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the row's view, so it depends on layout_listshowmembers
                // containing this label and on from/to filling it with "nid".
                TextView idget = (TextView) view.findViewById(R.id.lbl_listmember_membid);
                String tasid  = idget.getText().toString();

                // An id of "0" opens nothing. Any other text, including an empty one, is passed as
                // "cmid", which CommunityMembersActivity reads as its community id.
                if (!tasid.equals("0")){
                    Intent myintent = new Intent(getApplicationContext(),CommunityMembersActivity.class);
                    myintent.putExtra("cmid", tasid);
                    startActivity(myintent);
                }
            }
        });

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the network call never blocks the screen.
     */
    class LoadCommunity extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        protected Void doInBackground(Void... arg0) {

            // The endpoint is appended to the base path returned by SomeMethods.getWebPath().
            String urlpath = smob.getWebPath() + "AppPages/getcommunities.php";
            HttpURLConnection myurlconn = null;

            try {

                URL myurl = new URL(urlpath);
                // The cast needs the base path to produce an https URL. Otherwise a
                // ClassCastException is caught by the outer catch and the list stays empty.
                myurlconn = (HttpsURLConnection) myurl.openConnection();
                myurlconn.setReadTimeout(15000);
                myurlconn.setConnectTimeout(15000);
                // The request is sent as a POST with no body, because nothing is written to the
                // output stream.
                myurlconn.setRequestMethod("POST");
                myurlconn.setDoInput(true);
                myurlconn.setDoOutput(true);

                myurlconn.connect();

                int HttpResult = myurlconn.getResponseCode();
                // Any status other than 200 sets response to "Not Connect." and adds no rows.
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
                        // If "success" is missing or not a number, a JSONException skips all rows.
                        rtnsucs = finalResult.getInt("success");

                        //----------------Loop for JSON arrays----------------
                        if (rtnsucs==1) {
                            JSONArray memresult = finalResult.getJSONArray("members");
                            for (int i = 0; i < memresult.length(); i++) {
                                JSONObject c = memresult.getJSONObject(i);
                                HashMap<String, String> row = new HashMap<String, String>();

                                // getString throws if an entry lacks "nid" or "title". Rows added
                                // before that entry stay, and the remaining entries are skipped.
                                row.put("nid", c.getString("nid"));
                                row.put("title", c.getString("title"));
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
                // Network and read errors are printed only. onPostExecute still runs with whatever
                // rows were collected.
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            //Update Listview
            runOnUiThread(new Runnable() {
                public void run() {
                    // The adapter is built over memblist itself, so the list shows exactly the
                    // rows collected by the task.
                    SimpleAdapter adapter = new SimpleAdapter(CommunityActivity.this, memblist, R.layout.layout_listshowmembers, from, to);
                    listvsabha.setAdapter(adapter);
                }
            });
            //end of update listview
        }

    }


}

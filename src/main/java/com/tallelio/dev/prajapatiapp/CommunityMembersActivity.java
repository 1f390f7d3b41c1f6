/*
 * Lists the members of one community, identified by the "cmid" extra that CommunityActivity sends.
 * onCreate reads that extra and the session values, then starts LoadMembers only when a connection
 * is available. LoadMembers sends the community id as a URL-encoded form body and parses the
 * "members" array into maps keyed by the TAG_ constants. Its onPostExecute hands memblist to
 * PhotoListAdapter for the ListView. getPostDataString turns the JSON parameter object into that
 * form body.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ListView;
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
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityMembersActivity extends AppCompatActivity{
    Context context;
    String imei,response,rtnmsg,comid,sv_usrkey,sv_famreg,sv_famid;
    int rtnsucs;
    SomeMethods smob;
    ConnectionDetector netConnection;
    UserSessionManager session;
    ListView listvmemb;
    ArrayList<HashMap<String, String>> memblist;
    /**
     * These constants are the keys of each row map. Several differ from the server's field names,
     * for example "mid" is stored under "id" and "fhnam" under "fhname". They are static and not
     * final, so every instance shares them.
     */
    static String TAG_TID = "id",TAG_MBID = "membid",TAG_MNAME="mname",TAG_PHOTO="photo",
            TAG_FNAME="fhname",TAG_MOBIL="mobile";
    PhotoListAdapter tladapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_members);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent iin= getIntent();
        // This is null if the activity was started without the "cmid" extra.
        comid    = iin.getStringExtra("cmid"); //pass values from previous activity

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
        memblist  = new ArrayList<HashMap<String, String>>();
        listvmemb = (ListView) findViewById(R.id.listv_comumembers);
        //----------------End of Longlist -----------------------------


        if (netConnection.isConnectedToInternet()) {
            new LoadMembers().execute();
        }

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and the request and parsing run in
     * doInBackground on a worker thread.
     */
    class LoadMembers extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        protected Void doInBackground(Void... arg0) {

            String urlpath = smob.getWebPath() + "AppPages/getsabhamembers.php";
            HttpURLConnection myurlconn = null;

            try {

                //---------Add parameters and values----------------
                JSONObject jsonParam = new JSONObject();
                // JSONObject.put with a null value removes the key instead of storing it, so a
                // null imei or comid leaves that field out of the body.
                jsonParam.put("tagimei", imei);
                jsonParam.put("tagkeyi", comid);
                //---------Add parameters and values----------------
                URL myurl = new URL(urlpath);
                myurlconn = (HttpsURLConnection) myurl.openConnection();
                myurlconn.setReadTimeout(15000);
                myurlconn.setConnectTimeout(15000);
                myurlconn.setRequestMethod("POST");
                myurlconn.setDoInput(true);
                myurlconn.setDoOutput(true);

                myurlconn.connect();
                // The body is written and both streams are closed before getResponseCode, which
                // completes the request and waits for the reply.
                OutputStream os = myurlconn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // For imei "123" and comid "7", the body sent includes "tagimei=123" and
                // "tagkeyi=7", joined by "&".
                writer.write(getPostDataString(jsonParam));
                writer.flush();
                writer.close();
                os.close();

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
                        rtnsucs = finalResult.getInt("success");

                        //----------------Loop for JSON arrays----------------
                        if (rtnsucs==1) {
                            JSONArray memresult = finalResult.getJSONArray("members");
                            for (int i = 0; i < memresult.length(); i++) {
                                JSONObject c = memresult.getJSONObject(i);
                                HashMap<String, String> row = new HashMap<String, String>();

                                // All six fields must be present in each entry. A missing one
                                // throws, which keeps the rows added so far and skips the rest.
                                row.put(TAG_TID,  c.getString("mid"));
                                row.put(TAG_MBID,  c.getString("membid"));
                                row.put(TAG_MNAME, c.getString("mname"));
                                row.put(TAG_FNAME, c.getString("fhnam"));
                                row.put(TAG_MOBIL, c.getString("mobil"));
                                row.put(TAG_PHOTO, c.getString("photo"));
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
                // Errors are printed only, so onPostExecute still runs and shows whatever rows
                // were collected.
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            //Update Listview
            tladapter = new PhotoListAdapter(context,  memblist);
            listvmemb.setAdapter(tladapter);
            //end of update listview
        }

        /**
         * Builds a form body of key=value pairs joined by "&", with both sides encoded through
         * URLEncoder as UTF-8. Values are written with toString(), so {"tagkeyi":"a b"} becomes
         * "tagkeyi=a+b".
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();

            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);

                // The first flag puts "&" only between pairs, so an empty object gives an empty
                // string.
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

}

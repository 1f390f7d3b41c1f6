/*
 * Shows earlier feedback entries from the server and lets the user post a new one. onCreate reads
 * the session values and, when online, starts getFeedback, which fills feedlist with maps keyed
 * review, bynam and dattim. Those maps are bound to the ListView through SimpleAdapter using the
 * from and to arrays. The save button starts SaveFeedback with the typed text, which posts it
 * form-encoded with the device and session values and shows the server's message in lblmsg. Both
 * tasks write the shared rtnsucs and response fields.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    Context context;
    UserSessionManager session;
    ConnectionDetector netConnection;
    SomeMethods smob;

    TextView lblmsg;
    Button btnsav;
    EditText txtfed;
    ListView listvfeed;
    String response;
    /**
     * One map per feedback row, built in getFeedback's background step and read by the adapter
     * afterwards.
     */
    ArrayList<HashMap<String, String>> feedlist;


    int rtnsucs;
    String rtnmsg;

    String imei,sv_usrkey,sv_famreg,sv_famid;
    String v_feed;
    /**
     * from and to are paired by position, so "review" fills lbl_listfeed_review, "bynam" fills
     * lbl_listfeed_bynam and "dattim" fills lbl_listfeed_dattim; both arrays must keep the same
     * length and order.
     */
    String[] from={"review","bynam","dattim"};
    int[] to={R.id.lbl_listfeed_review,R.id.lbl_listfeed_bynam,R.id.lbl_listfeed_dattim};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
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
        lblmsg=(TextView)findViewById(R.id.feed_lblmsg);
        txtfed=(EditText)findViewById(R.id.feed_feedmsg);
        btnsav=(Button)findViewById(R.id.feed_btnsav);

        listvfeed=(ListView)findViewById(R.id.listv_feedbacklist);
        feedlist=new ArrayList<>();

        // When offline, the list is never loaded and the ListView stays without an adapter.
        if (netConnection.isConnectedToInternet()) {
            new getFeedback().execute();
        }

        btnsav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v_feed=txtfed.getText().toString();
                // Only an empty box is rejected; text made only of spaces passes and is sent.
                if(v_feed.equals("")){
                    Toast.makeText(context,"Please fill Feedback.",Toast.LENGTH_SHORT).show();
                }else {
                    if(netConnection.isConnectedToInternet()){
                        new SaveFeedback().execute();
                    }else {
                        Toast.makeText(context,"Please fill required fields.",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Loads existing feedback. doInBackground fills feedlist, and onPostExecute binds it, so the
     * adapter only ever sees the finished list.
     */
    class getFeedback extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context,"Please wait.. Loading Data..",Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            String webPath=smob.getWebPath();
            String webUrl=webPath+"AppPages/getfeedback.php";
            try {
                URL url = new URL(webUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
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
                    // When success is not 1, no rows are added and an empty list is bound.
                    if(rtnsucs==1){
                        JSONArray feeds = jObj.getJSONArray("feeds");
                        for (int i=0;i<feeds.length();i++){
                            JSONObject feed=feeds.getJSONObject(i);
                            // Each server object needs all three keys; a missing one throws, the
                            // exception is swallowed, and only the rows added before it are shown.
                            HashMap<String,String> feeList=new HashMap<String, String>();
                            feeList.put("review",feed.getString("review"));
                            feeList.put("bynam",feed.getString("bynam"));
                            feeList.put("dattim",feed.getString("dattim"));
                            feedlist.add(feeList);
                        }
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
            // onPostExecute already runs on the UI thread, so runOnUiThread executes the Runnable
            // at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity itself is passed as the context because SimpleAdapter inflates
                    // the row layout with it.
                    SimpleAdapter simpleAdapter = new SimpleAdapter(FeedbackActivity.this,feedlist,
                            R.layout.layout_feedbacklist,from,to);
                    listvfeed.setAdapter(simpleAdapter);
                }
            });
        }
    }

    /**
     * Sends the typed feedback with the device and session values, then reports the reply in
     * lblmsg.
     */
    class SaveFeedback extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context,"Sending Data...",Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            String webPath=smob.getWebPath();
            String webUrl=webPath+"AppPages/savefeedback.php";
            // A request that fails keeps these, so no earlier result counts for this save.
            rtnsucs=0; rtnmsg="Not Connect.";

            try {
                JSONObject postDataParam = new JSONObject();
                postDataParam.put("tagimei", imei);
                postDataParam.put("tagkey", sv_usrkey);
                postDataParam.put("tagfam", sv_famid);
                postDataParam.put("tagfeed", v_feed);

                URL url = new URL(webUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                // The body is written after connect(); getResponseCode then waits for the server's
                // reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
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
            // rtnsucs and rtnmsg are activity fields shared with getFeedback. doInBackground resets
            // them first, so a failed request shows "Not Connect." in red.
            if(rtnsucs==1){
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.BLUE);
                // The text box is cleared only on success, so a failed send keeps the text for
                // another try.
                blankField();
                Toast.makeText(context,"We Update soon.",Toast.LENGTH_SHORT).show();
            }else{
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.RED);
            }
        }
        void blankField(){
            txtfed.setText("");
        }
        /**
         * Builds the same URL-encoded key=value body, joined with "&", as the copy in
         * FamilyRegistrationActivity; for example, a value "good app" is sent as "good+app".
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
